/*
 * Shows the channel lists in swipeable action-bar tabs, one per title in tabs, after ShowAsyncTask
 * fills that list off the UI thread. The list holds the all-channels and selected titles first,
 * then every packet name from DatabaseInteractor. Only onPostExecute builds the ViewPager adapter
 * and the tabs, so neither exists until the titles are loaded. The tab listener and the page
 * listener keep the selected tab and the shown page in step. While the activity lives, a
 * background thread checks connectivity once a second and sets one of two action-bar logos to
 * match.
 */
package com.norbelor.intemo.mtis.activities;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.fragments.ChannelsListFragment;

import java.util.LinkedList;

/**
 * Channels by packet: a tab with all channels, one with the favorites ("selected"), then one per
 * packet, each a ChannelsListFragment whose "chosen_packet" is the tab's title.
 */
public class ChannelsListTabbedActivity extends FragmentActivity implements TabListener {

    /**
     * Static and shared across instances; a new polling thread starts only while this is null.
     */
    public static Thread networkMonitoringThread;
    /**
     * Volatile because the polling thread reads it while onDestroy writes it on the UI thread;
     * once true, the loop exits after its current sleep.
     */
    private volatile boolean threadStopped = false;

    /**
     * Tab titles; a list index equals the tab position and the pager page.
     */
    private LinkedList<String> tabs = new LinkedList<String>();

    /**
     * Assigned only in onPostExecute; onTabSelected uses it, and tabs exist only once
     * onPostExecute has added them there too.
     */
    private ViewPager viewPager;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);
        // Started before the titles load, so the logo updates while the tabs are still empty.
        startNetworkMonitoringThread();

        ShowAsyncTask sa = new ShowAsyncTask();
        // doInBackground runs on a worker thread, and onPostExecute runs back on the UI thread.
        sa.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        killNetworkMonitoringThread();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_channel_tabbed, menu);
        return true;
    }

    /**
     * Public with a single MenuItem parameter, the shape a menu item's onClick attribute calls;
     * returning true marks the click as handled.
     */
    public boolean onSettingsClicked(MenuItem menuItem) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        return true;
    }

    public boolean onAboutUsClicked(MenuItem menuItem) {
        Intent intent = new Intent(this, AboutUsActivity.class);
        startActivity(intent);
        return true;
    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {
        // The tab position is also the page index, because tabs and pages come from the same list
        // in the same order.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The home button enabled in onPostExecute acts as back.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * True while connected or still connecting; with no active network getActiveNetworkInfo
     * returns null and this gives false.
     */
    private boolean networkAccessible() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null
                && netInfo.isConnectedOrConnecting();
    }

    private void startNetworkMonitoringThread() {
        // The field is static, so an instance created while another instance's thread is
        // registered starts no thread of its own.
        if (networkMonitoringThread == null) {
            networkMonitoringThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!threadStopped) {
                        try {
                            // Decided on the polling thread, then passed through runOnUiThread
                            // because action-bar views belong to the UI thread.
                            final int logo = networkAccessible() ? R.drawable.action_bar_icon : R.drawable.action_bar_icon_bw;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getActionBar().setLogo(logo);
                                }
                            });
                            // One check per second; an interrupt only ends the sleep early and is
                            // logged, and the loop goes on until threadStopped is true.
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
        // Ends the loop through this instance's flag and clears the static field so a later
        // activity can start a new thread; the thread is not interrupted or joined.
        threadStopped = true;
        if (networkMonitoringThread != null) {
            networkMonitoringThread = null;
        }
    }

    /**
     * Places a ChannelsListFragment for the tab's packet in each tab.
     */
    private class TabsPagerAdapter extends FragmentPagerAdapter {

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // The tab's title becomes the fragment's packet; with packets Basic and Sport, index 3
            // gives "Sport".
            ChannelsListFragment fragment = ChannelsListFragment.newInstance(null, null);
            fragment.getArguments().putString("chosen_packet", tabs.get(index));
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }
    }

    class ShowAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // This order fixes the positions: 0 is all channels, 1 the selected ones, and 2 onward
            // are the packet names in the order getPacketsNames returns them.
            tabs.add(getString(R.string.tab_title_all_channels));
            tabs.add(getString(R.string.tab_title_selected));
            tabs.addAll(DatabaseInteractor.getPacketsNames(ChannelsListTabbedActivity.this));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so the pager, adapter and tabs are built here once the titles
            // exist.
            viewPager = (ViewPager) findViewById(R.id.pager);
            actionBar = getActionBar();
            viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));

            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // Adding tabs in list order keeps tab i and page i on the same title.
            for (String tabName : tabs) {
                actionBar.addTab(actionBar.newTab().setText(tabName)
                        .setTabListener(ChannelsListTabbedActivity.this));
            }

            // Swiping selects the matching tab; selecting a tab moves the pager in onTabSelected.
            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    actionBar.setSelectedNavigationItem(position);
                }
            });
        }
    }
}
