/*
 * Starts one background full sync after a broadcast, but only when the device is online and the
 * client has a class.
 */
package it.rentadex.ediary.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.statics.ClientStatus;
import it.rentadex.ediary.statics.Utilities;

import java.util.Random;

public class BootCompleted extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                ApiManager.fullSync(context, new SyncTaskOptions());
            }
        };

        if (Utilities.isInternetConnected(context) && ClientStatus.hasClass(context)) {
            // nextInt(5000) returns 0 to 4999, so the sync waits between 5000 and 9999 ms.
            int interval = new Random().nextInt(5000) + 5000;
            // A no-argument Handler posts to the looper of the thread running onReceive.
            Handler handler = new Handler();
            handler.postDelayed(r, interval);
        }
    }
}
