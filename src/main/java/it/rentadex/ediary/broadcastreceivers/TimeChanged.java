/*
 * Every received broadcast queues a TIME_CHECK sync task with default options through
 * ApiManager.addFirst.
 */
package it.rentadex.ediary.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;

public class TimeChanged extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ApiManager.addFirst(context, SyncTask.TIME_CHECK, new SyncTaskOptions());
    }
}
