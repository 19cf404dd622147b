/*
 * Displays one news item whose id, title, date and text arrive as intent extras, then records it
 * as viewed through ViewedSetterAsyncTask, started at the end of onCreate. A background thread
 * checks connectivity once a second and sets the matching action-bar logo until onDestroy stops
 * it.
 */
package com.norbelor.intemo.mtis.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.model.News;

/**
 * Shows one news item from the extras NEWS_ID, NEWS_ITEM, NEWS_DATE and NEWS_TEXT and marks it
 * viewed.
 */
public class NewsActivity extends Activity {
    /**
     * Volatile so the polling thread sees the write from onDestroy; true ends its loop.
     */
    private volatile boolean threadStopped = false;
    /**
     * Static, so all instances of this activity share it. A new thread starts only while it is
     * null.
     */
    public static Thread networkMonitoringThread;

    private News news;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        //enabling back button
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Started before the views are filled, so the logo starts updating as soon as the screen
        // opens.
        startNetworkMonitoringThread();

        Intent intent = getIntent();
        // Rebuilt from the extras NewsListActivity puts in onListItemClick; a missing NEWS_ID
        // becomes 0 and a missing text extra becomes null.
        news = new News(intent.getIntExtra("NEWS_ID", 0), intent.getStringExtra("NEWS_ITEM"),
                intent.getStringExtra("NEWS_DATE"), intent.getStringExtra("NEWS_TEXT"), 1, 1);
        ((TextView) findViewById(R.id.news_title_text_view)).setText(news.getItem());
        ((TextView) findViewById(R.id.news_date_text_view)).setText(news.getDate());
        ((TextView) findViewById(R.id.news_text_view)).setText(news.getNewsText());

        // Started after the views are filled, so the database write never delays the text; the
        // task reads the news field set above.
        ViewedSetterAsyncTask vt = new ViewedSetterAsyncTask();
        vt.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        killNetworkMonitoringThread();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_notifications, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Home acts as back, returning to the list, which reloads in onResume and so shows
                // this item as read.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public boolean onSettingsClicked(MenuItem menuItem)
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        return true;
    }

    public boolean onAboutUsClicked(MenuItem menuItem)
    {
        Intent intent = new Intent(this, AboutUsActivity.class);
        startActivity(intent);
        return true;
    }

    private boolean networkAccessible()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True while connected or connecting; false when there is no active network.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void startNetworkMonitoringThread()
    {
        // The field is static, so no thread starts while another instance's thread is still
        // registered.
        if (networkMonitoringThread == null)
        {
            networkMonitoringThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    while(!threadStopped)
                    {
                        try
                        {
                            // Decided on the background thread; setLogo goes through runOnUiThread
                            // because views belong to the UI thread.
                            final int logo = networkAccessible() ? R.drawable.action_bar_icon : R.drawable.action_bar_icon_bw;
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    getActionBar().setLogo(logo);
                                }
                            });
                            // One check per second; an interrupt is only logged and the loop
                            // continues.
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
            networkMonitoringThread.start();
        }
    }

    private void killNetworkMonitoringThread()
    {
        // Ends this instance's loop and clears the static field so the next activity can start its
        // own thread.
        threadStopped = true;
        if(networkMonitoringThread != null)
        {
            networkMonitoringThread = null;
        }
    }

    /**
     * Marks the shown item as viewed off the UI thread.
     */
    class ViewedSetterAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread with the News built in onCreate.
            DatabaseInteractor.setNewToDBAsViewed(NewsActivity.this, news);
            return null;
        }
    }
}
