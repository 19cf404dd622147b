/*
 * Keeps local data refreshed in the background. One worker thread, created on the first start
 * command and held in a static field, wakes every second and reads the update interval from the
 * default shared preferences. When that many minutes have passed since the stored
 * last_update_time, it calls DatabaseInteractor.updateData. A successful update stores the new
 * time and then sleeps for the whole interval. onDestroy sets a volatile stop flag that the loop
 * reads once per pass, then clears the static field so a later start creates a new thread.
 */
package com.norbelor.intemo.mtis.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.MTISApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DataUpdaterService extends Service {
    /**
     * Static, so later start commands see the running thread; null means none was started or the
     * service was destroyed.
     */
    public static Thread dataUpdatingThread;
    private volatile boolean threadStopped = false;

    public DataUpdaterService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (dataUpdatingThread == null) {
            dataUpdatingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!threadStopped) {
                            // An interval of zero or less skips updating, and so does a missing
                            // preference, which reads as -2.
                            if (Integer.parseInt(
                                        PreferenceManager.getDefaultSharedPreferences(DataUpdaterService.this).
                                                getString("pref_update_interval", "-2"))>0) {
                                if (networkAccessible()) {
                                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DataUpdaterService.this);
                                    String lastUpdateTime = sharedPref.getString("last_update_time", "2005-01-01 01:01:01");
                                    Calendar cal = Calendar.getInstance();
                                    // Moves the clock back by the interval: with interval 30 and
                                    // now 12:00:00, time becomes 11:30:00, so an update is due
                                    // once last_update_time is at or before that.
                                    cal.add(Calendar.MINUTE, Integer.parseInt(sharedPref.getString("pref_update_interval", "0")) * -1);
                                    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
                                    // String order matches time order because both sides use the
                                    // same zero-padded yyyy-MM-dd HH:mm:ss layout; the default for
                                    // a missing time is older than a current clock, so the first
                                    // due pass updates.
                                    if (time.compareTo(lastUpdateTime)>=0) {
                                        // The static flag is true only while updateData runs on
                                        // this thread.
                                        MTISApplication.nowUpdating = true;
                                        boolean updateResult = DatabaseInteractor.updateData(DataUpdaterService.this);
                                        MTISApplication.nowUpdating = false;
                                        // On failure nothing is stored and there is no long sleep,
                                        // so the next try comes one second later.
                                        if (updateResult==true) {
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            String updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                                            editor.putString("last_update_time", updateTime);
                                            editor.commit();
                                            // Interval minutes times 60,000 ms: 30 gives 1,800,000
                                            // ms, and the stop flag is not read until this sleep
                                            // ends.
                                            Thread.sleep(60 * 1000 * Integer.parseInt(sharedPref.getString("pref_update_interval", "0")));
                                        }
                                    }
                                }
                            }
                            Thread.sleep(1 * 1000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            dataUpdatingThread.start();
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dataUpdatingThread != null) {
            // The flag only asks the loop to stop; the thread ends at its next check, after any
            // sleep in progress.
            threadStopped = true;
            dataUpdatingThread = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * True while the active network is connected or connecting; false when there is no active
     * network.
     */
    private boolean networkAccessible() {

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
