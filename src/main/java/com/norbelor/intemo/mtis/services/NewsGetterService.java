/*
 * Polls a news endpoint in the background and posts a notification for each news item not yet
 * marked as notified. One worker thread, created on the first start command and held in a static
 * field, fetches and parses the list through DatabaseInteractor and saves it. It then reads back
 * the not-notified items, notifies about each if the preference allows, and marks each as notified
 * on an AsyncTask. After a successful pass it waits five minutes; with no network, or after an
 * error, it tries again every second. onDestroy sets a volatile stop flag that the loop reads once
 * per pass.
 */
package com.norbelor.intemo.mtis.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.activities.NewsActivity;
import com.norbelor.intemo.mtis.activities.NewsListActivity;
import com.norbelor.intemo.mtis.activities.RootActivity;
import com.norbelor.intemo.mtis.model.News;

import java.util.ArrayList;

public class NewsGetterService extends Service {
    /**
     * Static, so later start commands reuse the running thread; onDestroy sets it back to null.
     */
    public static Thread newsGettingThread;
    private volatile boolean threadStopped = false;

    public NewsGetterService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


            if (newsGettingThread == null) {
            newsGettingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!threadStopped) {
                            if (networkAccessible()) {
                                // Any exception from fetching, saving or reading is printed and
                                // ends the pass without the five-minute wait, so the next attempt
                                // follows the one-second sleep below.
                                try {
                                    ArrayList<News> newsList = DatabaseInteractor.parseToNewsList("http://www.tvguide.example/api/news/get");
                                    DatabaseInteractor.saveNewsToDB(NewsGetterService.this, newsList);

                                    // Queried after the save, so this pass reads the database as
                                    // just updated.
                                    ArrayList<News> newNewsList = DatabaseInteractor.getNotNotifiedNews(NewsGetterService.this);
                                    for (News n : newNewsList) {
                                        // Read again for each item; it defaults to true, so
                                        // notifications stay on until the user turns them off.
                                        if (PreferenceManager.getDefaultSharedPreferences(NewsGetterService.this).
                                                getBoolean("pref_news_notifications", true)) {
                                            notifyAboutNews(n);
                                        }
                                        // Every item is marked, whether or not a notification was
                                        // shown; the write runs on the task's background thread
                                        // and may finish after the loop moves on.
                                        NotifiedSetterAsyncTask nt = new NotifiedSetterAsyncTask(n);
                                        nt.execute();
                                    }

                                    try {
                                        // A successful pass waits five minutes (300,000 ms); an
                                        // interrupt here is printed and the loop goes on.
                                        Thread.sleep(5*60*1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // An interrupt during this one-second sleep leaves the loop and ends
                            // the thread.
                            Thread.sleep(1 * 1000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            newsGettingThread.start();
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (newsGettingThread != null) {
            threadStopped = true;
            newsGettingThread = null;
        }
    }

    /**
     * Posts one notification that opens NewsActivity, passing the item's id, title, date and text
     * as extras.
     */
    private void notifyAboutNews(News n) {
        // Prepare intent which is triggered if the
        // notification is selected

        Intent resultIntent = new Intent(this, NewsActivity.class);
        resultIntent.putExtra("NEWS_ID", n.getNewsId());
        resultIntent.putExtra("NEWS_ITEM", n.getItem());
        resultIntent.putExtra("NEWS_DATE", n.getDate());
        resultIntent.putExtra("NEWS_TEXT", n.getNewsText());

        // The activities stack as root, then news list, then the item, so Back from the item leads
        // to the list and then to the root.
        Intent backIntent2 = new Intent(this, RootActivity.class);
        backIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent backIntent1 = new Intent(this, NewsListActivity.class);
        backIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The news id is the request code, so each item gets its own PendingIntent;
        // FLAG_CANCEL_CURRENT replaces one with the same id, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivities(
                        this,
                        n.getNewsId(),
                        new Intent[]{backIntent2, backIntent1, resultIntent},
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        // Build notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setSmallIcon(R.drawable.logo);
        mBuilder.setContentTitle(getString(R.string.news_notification_title));
        // The item's title is both the collapsed line and the expanded big-text body.
        mBuilder.setContentText(n.getItem());
        // Blue light, 1000 ms on and 500 ms off, where the device supports it.
        mBuilder.setLights(Color.BLUE, 1000, 500);
        mBuilder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(n.getItem()));
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // The news id is also the notification id, so a second post for the same item replaces the
        // first instead of adding another.
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationID allows you to update the notification later on.
        mNotificationManager.notify(n.getNewsId(), mBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private boolean networkAccessible() {

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Writes the notified mark for one item away from the calling thread; the pre- and
     * post-execute hooks only call super.
     */
    class NotifiedSetterAsyncTask extends AsyncTask<Void, Void, Void> {
        News n;

        public NotifiedSetterAsyncTask (News n) {
            this.n = n;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DatabaseInteractor.setNewToDBAsNotified(NewsGetterService.this, n);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
