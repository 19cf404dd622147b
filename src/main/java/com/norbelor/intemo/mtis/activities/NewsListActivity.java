/*
 * Lists news from DatabaseInteractor.getNews through NewsAdapter. ShowAsyncTask loads on a worker
 * thread each time the activity resumes, and again when the all-news menu item switches newsType.
 * Until the first load finishes, the list's empty view shows a progress bar; after it, the empty
 * view shows a no-news text instead. A tapped row passes its item's fields as extras to
 * NewsActivity. A background thread checks connectivity once a second and sets the matching
 * action-bar logo until onDestroy.
 */
package com.norbelor.intemo.mtis.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.adapters.NewsAdapter;
import com.norbelor.intemo.mtis.model.News;

import java.util.ArrayList;

/**
 * Lists the recent news, or all of them after the "all news" menu item; unread items are bold.
 */
public class NewsListActivity extends ListActivity {
    /**
     * Volatile so the polling thread sees the write from onDestroy; true ends its loop.
     */
    private volatile boolean threadStopped = false;
    /**
     * Static, so all instances of this activity share it. A new thread starts only while it is
     * null.
     */
    public static Thread networkMonitoringThread;

    /**
     * Both sit inside the list's empty view, which the ListView shows only while the adapter has
     * no rows.
     */
    private ProgressBar emptyPb;
    private TextView emptyTv;
    /**
     * Backs the adapter, so positions from onListItemClick index into it.
     */
    ArrayList<News> newsList = new ArrayList<>();
    /**
     * The type passed to DatabaseInteractor.getNews: 0 for the recent news, 1 for all of them.
     */
    private int newsType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);

        //enabling back button
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        startNetworkMonitoringThread();

        // The layout must give the list an empty view that holds both widgets, or these lookups
        // have nothing to search.
        emptyPb = (ProgressBar) getListView().getEmptyView().findViewById(R.id.news_list_loading_progress_bar);
        emptyTv = (TextView) getListView().getEmptyView().findViewById(R.id.no_news_text_view);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloads on every resume, so an item read in NewsActivity loses its bold.
        ShowAsyncTask sa = new ShowAsyncTask();
        // Also runs on the first resume after onCreate, so this is the initial load.
        sa.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        killNetworkMonitoringThread();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_news_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public boolean onAllNewsClicked(MenuItem menuItem)
    {
        // Stays 1 for the rest of this activity's life, so later resumes also reload all the news.
        newsType = 1;
        ShowAsyncTask sa = new ShowAsyncTask();
        sa.execute();
        return true;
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

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // The position indexes newsList, the list handed to the adapter in onPostExecute.
        News chosenNews = newsList.get(position);
        Intent intent = new Intent(this, NewsActivity.class);

        // These four keys are the ones NewsActivity reads in onCreate.
        intent.putExtra("NEWS_ID", chosenNews.getNewsId());
        intent.putExtra("NEWS_ITEM", chosenNews.getItem());
        intent.putExtra("NEWS_DATE", chosenNews.getDate());
        intent.putExtra("NEWS_TEXT", chosenNews.getNewsText());

        startActivity(intent);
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
        // Ends this instance's loop and clears the static field so a later activity can start a
        // new thread.
        threadStopped = true;
        if(networkMonitoringThread != null)
        {
            networkMonitoringThread = null;
        }
    }

    class ShowAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Replaces the list reference off the UI thread rather than filling the old list.
            newsList = DatabaseInteractor.getNews(NewsListActivity.this, newsType);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The "no news" text shows only while the list is empty.
            emptyPb.setVisibility(View.GONE);
            emptyTv.setVisibility(View.VISIBLE);

            // A new adapter on every load; NewsAdapter renders each News with the news_view
            // layout.
            setListAdapter(new NewsAdapter(NewsListActivity.this, R.layout.news_view, newsList));
        }
    }
}
