/*
 * START_STICKY asks the system to recreate the service after killing it; onBind returns null, so
 * it can only be started, not bound.
 */
package com.garleria.lwp.commonlib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Keep-alive service: while started it keeps the app's process alive. */
public class LwpHeartService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
