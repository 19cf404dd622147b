/*
 * Serves searches: onCreate reads the query of an ACTION_SEARCH intent and at once builds three
 * fixed tabs and pages for channels, programs and news. Each page is a fragment that receives the
 * query under "QUERY". Tabs and pager are tied both ways: onTabSelected moves the pager, and the
 * page listener selects the tab. A background thread checks connectivity once a second and sets
 * the matching action-bar logo until onDestroy stops it.
 */
package com.norbelor.intemo.mtis.activities;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.fragments.ChannelsListFragment;
import com.norbelor.intemo.mtis.fragments.FoundNewsFragment;
import com.norbelor.intemo.mtis.fragments.FoundProgramsFragment;

/**
 * Searchable activity: shows the channels, programs and news found for the query of an
 * ACTION_SEARCH intent, one tab each.
 */
public class SearchResultActivity extends FragmentActivity implements TabListener {

    /**
     * Static and shared across instances; a new polling thread starts only while this is null.
     */
    public static Thread networkMonitoringThread;
    /**
     * Volatile so the polling thread sees the write from onDestroy; true ends its loop.
     */
    private volatile boolean threadStopped = false;

    private ViewPager viewPager;
    private ActionBar actionBar;

    /**
     * Stays empty when the intent is not ACTION_SEARCH, so every page then gets "" as its query;
     * an ACTION_SEARCH intent without the extra leaves it null.
     */
    private String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);
        startNetworkMonitoringThread();

        Intent intent = getIntent();
        // The constant comes first, so a null action gives false instead of throwing.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
        }

        // Built directly in onCreate, with no background load, because the set of pages is fixed.
        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();
        // viewPager and its adapter are set before any tab is added, so onTabSelected can already
        // use them.
        viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tab positions match the pages of TabsPagerAdapter.getItem
        for (int title : new int[]{R.string.tab_title_channels, R.string.tab_title_programs, R.string.tab_title_news}) {
            // The int overload of setText, which takes a string resource id.
            actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
        }

        // Swiping selects the matching tab; selecting a tab moves the pager in onTabSelected.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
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
        // Tab positions 0 to 2 are the same as the adapter's page indexes.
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
            // Home acts as back.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private boolean networkAccessible() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True while connected or connecting; false when there is no active network.
        return netInfo != null
                && netInfo.isConnectedOrConnecting();
    }

    private void startNetworkMonitoringThread() {
        // The field is static, so no thread starts while another instance's thread is still
        // registered.
        if (networkMonitoringThread == null) {
            networkMonitoringThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!threadStopped) {
                        try {
                            // Decided on the background thread; setLogo goes through runOnUiThread
                            // because views belong to the UI thread.
                            final int logo = networkAccessible() ? R.drawable.action_bar_icon : R.drawable.action_bar_icon_bw;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getActionBar().setLogo(logo);
                                }
                            });
                            // One check per second; an interrupt is only logged and the loop
                            // continues.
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
        // Ends this instance's loop and clears the static field so a later activity can start a
        // new thread.
        threadStopped = true;
        if (networkMonitoringThread != null) {
            networkMonitoringThread = null;
        }
    }

    /**
     * Channels, programs and news found for the query, in the order of the tabs.
     */
    private class TabsPagerAdapter extends FragmentPagerAdapter {

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            Fragment fragment;
            // Index 0 is channels and 1 is programs; any other index gives news, so 2 is news.
            if (index == 0) {
                fragment = ChannelsListFragment.newInstance(null, null);
                // "NULL" puts the channels list in search mode
                fragment.getArguments().putString("chosen_packet", "NULL");
            } else if (index == 1) {
                fragment = FoundProgramsFragment.newInstance();
            } else {
                fragment = FoundNewsFragment.newInstance(null, null);
            }
            // Added after the branch, so every page gets the query; each newInstance must return a
            // fragment with an arguments bundle, because putString is called on it directly.
            fragment.getArguments().putString("QUERY", query);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three, matching the three tabs added in onCreate.
            return 3;
        }
    }
}
