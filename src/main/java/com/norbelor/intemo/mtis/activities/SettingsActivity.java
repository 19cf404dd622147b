/*
 * Shows SettingsFragment as the whole window content and handles the up button by going back. Like
 * the other activities, it polls connectivity about once a second from onCreate until onDestroy
 * and swaps the action bar logo between the colour icon and the bw icon.
 */
package com.norbelor.intemo.mtis.activities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;

import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.fragments.SettingsFragment;

public class SettingsActivity extends Activity {
    /**
     * Volatile stop flag written on the UI thread in onDestroy and read by the polling loop.
     */
    private volatile boolean threadStopped = false;
    /**
     * Static, so one slot is shared by every instance of this activity. A new thread is started
     * only while it is null.
     */
    public static Thread networkMonitoringThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startNetworkMonitoringThread();

        //enabling back button
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment replaces the whole content view, so this activity needs no layout of its
        // own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        killNetworkMonitoringThread();
    }

    /**
     * Returns true only when there is an active network that is connected or connecting.
     */
    private boolean networkAccessible() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;
        return false;
    }

    /**
     * The loop checks connectivity every second and posts the logo change to the UI thread. An
     * interrupt is only logged, so only threadStopped ends the loop.
     */
    private void startNetworkMonitoringThread() {
        if (networkMonitoringThread == null) {
            networkMonitoringThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!threadStopped) {
                        try {
                            if (networkAccessible()) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        getActionBar().setLogo(R.drawable.action_bar_icon);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        getActionBar().setLogo(R.drawable.action_bar_icon_bw);
                                    }
                                });
                            }
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            networkMonitoringThread.start();
        }
    }

    private void killNetworkMonitoringThread() {
        // The loop exits after its current sleep. Clearing the static slot lets the next onCreate
        // start a new thread.
        threadStopped = true;
        if (networkMonitoringThread != null) {
            networkMonitoringThread = null;
        }
    }
}
