/*
 * Stand-in for an IDE's debug hook (the IDE's log reader is not part of this app): VPNActivity
 * calls it first thing in onCreate, and this stand-in does nothing.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

    public static void onContext(Context context, String ide) {
    }
}
