/*
 * Runs once for each alarm broadcast that AlarmWakefulReceiver turns into a start, on the
 * IntentService worker thread. It loads the programs that have a reminder, keeps those whose
 * reminder time has come, and writes -1 as their reminder value in the database. It then posts one
 * notification per program and finally releases the wake lock the receiver took. Because the reset
 * comes before the notifications, a selected program is cleared even if posting its notification
 * fails.
 */
package com.norbelor.intemo.mtis.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.activities.ChannelTabbedActivity;
import com.norbelor.intemo.mtis.activities.ChannelsListTabbedActivity;
import com.norbelor.intemo.mtis.activities.RootActivity;
import com.norbelor.intemo.mtis.model.Program;
import com.norbelor.intemo.mtis.receivers.AlarmWakefulReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        ArrayList<Program> programsList = DatabaseInteractor.getProgramsWithNotifications(this);
        ArrayList<Program> nowList = formListForThisMinute(programsList);
        removeFromDB(nowList);
        notifyAboutProgramsFromList(nowList);

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        AlarmWakefulReceiver.completeWakefulIntent(intent);
    }

    /**
     * Keeps each program whose start, cut to the minute, is at or before now plus its reminder
     * offset in minutes. With now 19:46 and offset 15 the limit is 20:01, so a program starting at
     * 20:00 the same day is kept, and so is one that has already started.
     */
    private ArrayList<Program> formListForThisMinute(ArrayList<Program> programsList) {
        ArrayList<Program> thisMinuteList = new ArrayList<Program>();
        for (Program p: programsList) {
            // Takes the first 16 characters, the yyyy-MM-dd HH:mm part; a start string shorter
            // than that throws StringIndexOutOfBoundsException.
            String programDateAndTime = p.getRealDateTimeStart().substring(0, 16);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, p.getNotification());
            // Both strings use the same zero-padded layout, so compareTo orders them by time.
            String newTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(cal.getTime());
            if (newTime.compareTo(programDateAndTime)>=0) {
                thisMinuteList.add(p);
            }
        }
        return thisMinuteList;
    }

    private void removeFromDB(ArrayList<Program> nowList) {
        for (Program p: nowList) {
            // Writes -1 as the reminder value of each selected program.
            DatabaseInteractor.setNotificationForProgram(this, p.getId(), -1);
        }
    }

    private void notifyAboutProgramsFromList(ArrayList<Program> list) {
        for (Program p: list) {
            notifyAboutProgram(p);
        }
    }

    /**
     * Posts a notification that opens the program's channel in ChannelTabbedActivity, with
     * RootActivity and ChannelsListTabbedActivity beneath it on the back stack.
     */
    private void notifyAboutProgram(Program p) {
        // Prepare intent which is triggered if the
        // notification is selected

        Intent resultIntent = new Intent(this, ChannelTabbedActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extras carry the channel id and date, and the CHANNEL_NAME and CHANNEL_ICON keys
        // hold the program's previous and next program times.
        resultIntent.putExtra("CHANNEL_ID", p.getChannelId());
        resultIntent.putExtra("CHANNEL_NAME", p.getPreviousProgramTime());
        resultIntent.putExtra("CHANNEL_ICON", p.getNextProgramTime());
        resultIntent.putExtra("DATE", p.getDate());


        Intent backIntent2 = new Intent(this, RootActivity.class);
        backIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent backIntent1 = new Intent(this, ChannelsListTabbedActivity.class);
        backIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The program id is the request code here and the notification id below, so each program
        // gets its own entry, and a repeat for the same id replaces the earlier one.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivities(
                        this,
                        p.getId(),
                        new Intent[]{backIntent2, backIntent1, resultIntent},
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        // Build notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(resultPendingIntent);
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo);
        mBuilder.setLargeIcon(bmp);
        mBuilder.setSmallIcon(R.drawable.logo);
        mBuilder.setContentTitle(getString(R.string.program_notification_title));
        // The text is part1, the program name, part2, then the string DatabaseInteractor gives for
        // the reminder offset; the same text fills the expanded style.
        mBuilder.setContentText(getString(R.string.program_notification_text_part1) + p.getName() +
                getString(R.string.program_notification_text_part2) +
                DatabaseInteractor.getResourceStringByNumberInDB(this, p.getNotification()));
        mBuilder.setLights(Color.BLUE, 1000, 500);
        mBuilder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(
                getString(R.string.program_notification_text_part1) + p.getName() +
                        getString(R.string.program_notification_text_part2) +
                        DatabaseInteractor.getResourceStringByNumberInDB(this, p.getNotification())));

        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Wait 500 ms, then vibrate for 1000 ms.
        long[] pattern = {500, 1000};
        mBuilder.setVibrate(pattern);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationID allows you to update the notification later on.
        mNotificationManager.notify(p.getId(), mBuilder.build());
    }

}
