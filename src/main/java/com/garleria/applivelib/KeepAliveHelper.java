/*
 * Stops a given service through an explicit intent; the constructor keeps nothing, so one instance
 * serves any context.
 */
package com.garleria.applivelib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

public class KeepAliveHelper {

    public KeepAliveHelper(Context context) {
    }

    public void stopKeepAlive(Context context, Class<? extends Service> serviceClass) {
        context.stopService(new Intent(context, serviceClass));
    }
}
