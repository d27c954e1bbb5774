/*
 * Stand-in for the VPN engine's Service, which is not rebuilt here: a plain Service that can be
 * started and stopped and does nothing else. VPNActivity's Exit stops it by this name.
 */
package com.wellavel.material.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VPNServices extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
