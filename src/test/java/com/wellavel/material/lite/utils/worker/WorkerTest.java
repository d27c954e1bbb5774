/*
 * Runs a Worker whose action records the thread of each callback, waits until runLast has run,
 * then checks that runFirst ran off the main thread and runLast on it.
 */
package com.wellavel.material.lite.utils.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;

import com.wellavel.material.lite.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {

    @Test
    public void runsFirstInTheBackgroundThenLastOnTheMainThread() throws Exception {
        // An array, because the anonymous action can capture only effectively final locals yet
        // must hand both threads back to the test.
        final Thread[] threads = new Thread[2];
        new Worker(new WorkerAction() {
            @Override
            public void runFirst() {
                threads[0] = Thread.currentThread();
            }

            @Override
            public void runLast() {
                // Fails if runLast is called before runFirst has run.
                assertNotNull(threads[0]);
                threads[1] = Thread.currentThread();
            }
        }).execute();

        AppTestSupport.idleUntil(() -> threads[1] != null);
        assertNotEquals(Looper.getMainLooper().getThread(), threads[0]);
        assertEquals(Looper.getMainLooper().getThread(), threads[1]);
    }
}
