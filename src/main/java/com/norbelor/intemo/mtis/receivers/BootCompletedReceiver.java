/*
 * On each broadcast it receives, sets a repeating wake-up alarm that sends AlarmWakefulReceiver a
 * broadcast every minute starting now, then starts NewsGetterService and DataUpdaterService.
 */
package com.norbelor.intemo.mtis.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norbelor.intemo.mtis.services.DataUpdaterService;
import com.norbelor.intemo.mtis.services.NewsGetterService;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmMgr;
        PendingIntent alarmPendingIntent;

        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmWakefulReceiver.class);
        // Request code 0 and no flags give the same PendingIntent on every call, so setRepeating
        // replaces the earlier alarm rather than adding a second one.
        alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60 * 1000, alarmPendingIntent);

        Intent newsGetterServiceIntent = new Intent(context, NewsGetterService.class);
        context.startService(newsGetterServiceIntent);

        Intent dataUpdaterServiceIntent = new Intent(context, DataUpdaterService.class);
        context.startService(dataUpdaterServiceIntent);
    }
}
