/*
 * Checks program reminders from a long-running started service. On a start command it fills the
 * shared currentAndNextThisMinute list if it is still null. It then starts one worker thread, held
 * in a static field, that loads the programs with reminders every 20 seconds and picks those whose
 * reminder time has come. It writes -1 as their reminder value and posts a notification for each.
 * The selection, reset and notification steps match NotificationIntentService. onDestroy sets a
 * volatile stop flag that the loop reads at the top of each pass.
 */
package com.norbelor.intemo.mtis.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.MTISApplication;
import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.activities.ChannelTabbedActivity;
import com.norbelor.intemo.mtis.activities.ChannelsListTabbedActivity;
import com.norbelor.intemo.mtis.activities.RootActivity;
import com.norbelor.intemo.mtis.model.Program;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NotificationService extends Service {
    /**
     * Static, so later start commands do not start a second thread while this one is set.
     */
    public static Thread notificationThread;
    private volatile boolean threadStopped = false;

    public NotificationService() {
    }

    /**
     * Returns no binder, so clients cannot bind to this service; it runs only when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Filled only while null, so later start commands keep the list already loaded.
        if (MTISApplication.listContainer.currentAndNextThisMinute == null) {
            MTISApplication.listContainer.currentAndNextThisMinute =
                    DatabaseInteractor.getCurrentProgramsList(this);
        }

        if (notificationThread == null) {
            notificationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // Read once per pass, so after onDestroy the thread may finish a
                            // 20-second sleep before it stops.
                            if (threadStopped==true) {
                                break;
                            }
                            ArrayList<Program> programsList = DatabaseInteractor.getProgramsWithNotifications(NotificationService.this);
                            ArrayList<Program> nowList = formListForThisMinute(programsList);
                            // The database reset is done before any notification is posted for
                            // this pass.
                            removeFromDB(nowList);
                            notifyAboutProgramsFromList(nowList);
                            // With a 20-second pause, a due reminder is found at most about 20
                            // seconds after its minute begins, plus the time one pass takes.
                            Thread.sleep(20 * 1000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            notificationThread.start();
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (notificationThread != null) {
            threadStopped = true;
            notificationThread = null;
        }
    }

    /**
     * Keeps each program whose minute-level start is at or before now plus its reminder offset.
     * With now 08:55 and offset 5 the limit is 09:00; a program starting at 09:00 compares equal
     * and is kept.
     */
    private ArrayList<Program> formListForThisMinute(ArrayList<Program> programsList) {
        ArrayList<Program> thisMinuteList = new ArrayList<Program>();
        for (Program p: programsList) {
            // The first 16 characters give yyyy-MM-dd HH:mm, matching the format used below, so
            // string order follows time order.
            String programDateAndTime = p.getRealDateTimeStart().substring(0, 16);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, p.getNotification());
            String newTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(cal.getTime());
            if (newTime.compareTo(programDateAndTime)>=0) {
                thisMinuteList.add(p);
            }
        }
        return thisMinuteList;
    }

    private void notifyAboutProgramsFromList(ArrayList<Program> list) {
        for (Program p: list) {
            notifyAboutProgram(p);
        }
    }

    /**
     * Builds the same notification as NotificationIntentService: tapping it opens
     * ChannelTabbedActivity over RootActivity and ChannelsListTabbedActivity.
     */
    private void notifyAboutProgram(Program p) {
        // Prepare intent which is triggered if the
        // notification is selected

        Intent resultIntent = new Intent(this, ChannelTabbedActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("CHANNEL_ID", p.getChannelId());
        resultIntent.putExtra("CHANNEL_NAME", p.getPreviousProgramTime());
        resultIntent.putExtra("CHANNEL_ICON", p.getNextProgramTime());
        resultIntent.putExtra("DATE", p.getDate());


        Intent backIntent2 = new Intent(this, RootActivity.class);
        backIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent backIntent1 = new Intent(this, ChannelsListTabbedActivity.class);
        backIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The program id is the request code, so each program has its own PendingIntent;
        // FLAG_CANCEL_CURRENT replaces one with the same id, and FLAG_ONE_SHOT lets it fire once.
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
        // Text is part1, name, part2 and the string mapped from the reminder offset, built again
        // for the expanded style.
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

        // Posting under the program id replaces any earlier notification for the same program.
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationID allows you to update the notification later on.
        mNotificationManager.notify(p.getId(), mBuilder.build());
    }

    /**
     * Writes -1 as the reminder value of every program just selected.
     */
    private void removeFromDB(ArrayList<Program> nowList) {
        for (Program p: nowList) {
            DatabaseInteractor.setNotificationForProgram(this, p.getId(), -1);
        }
    }
}
