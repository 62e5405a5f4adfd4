/*
 * Starts TripService for any broadcast it receives, whatever the action, using a foreground start
 * on API 26 and later. A failed start is logged and caught so the exception does not leave
 * onReceive.
 */
package com.welbenix.bydautotrip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        // A null intent is tolerated, and the action is only used in the log line.
        String act = intent == null ? null : intent.getAction();
        Log.i("BootReceiver", "수신: " + act + " → TripService 시작");
        Intent svc = new Intent(c, TripService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(svc);
            else c.startService(svc);
        } catch (Exception e) {
            Log.e("BootReceiver", "TripService 시작 실패", e);
        }
    }
}
