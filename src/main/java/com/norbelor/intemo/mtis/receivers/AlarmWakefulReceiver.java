/*
 * Turns each alarm broadcast into a start of NotificationIntentService under a wake lock, which
 * the service releases by passing the same intent to completeWakefulIntent.
 */
package com.norbelor.intemo.mtis.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.norbelor.intemo.mtis.services.NotificationIntentService;

public class AlarmWakefulReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent notificationIntentServiceIntent = new Intent(context, NotificationIntentService.class);
        startWakefulService(context, notificationIntentServiceIntent);
    }
}
