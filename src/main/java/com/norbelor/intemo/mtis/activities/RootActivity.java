/*
 * Home screen that lists each channel with its current program and offers buttons for channels,
 * news, search, notifications and a refresh action. onCreate adds a header in portrait, starts a
 * once-a-second connectivity poll for the action bar logo, and runs ShowLocalAsyncTask. That task
 * reuses the current-programs list cached in MTISApplication.listContainer, builds it from the
 * database when missing, and loads the main image. Refresh runs GetDataAsyncTask, which downloads
 * data when online, rebuilds the cached list on success, and then reruns ShowLocalAsyncTask. The
 * gt field ties the running refresh to this window.
 */
package com.norbelor.intemo.mtis.activities;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.MTISApplication;
import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.adapters.CurrentProgramsAdapter;
import com.norbelor.intemo.mtis.model.Channel;
import com.norbelor.intemo.mtis.model.ChannelAndCurrentProgramCombiner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RootActivity extends ListActivity
{
    /**
     * Stop flag read by the polling loop. It is volatile so the write made on the UI thread in
     * onDestroy reaches the polling thread.
     */
    private volatile boolean threadStopped = false;
    /**
     * Static, so one slot is shared by every instance of this activity. A thread is created only
     * while it is null.
     */
    public static Thread networkMonitoringThread;

    private SearchView sv;
    private MenuItem mi;

    /**
     * Points at the shared cached list that ShowLocalAsyncTask installs as adapter data.
     */
    ArrayList<ChannelAndCurrentProgramCombiner> channelCurrentAndNextProgramCombiners = new ArrayList<>();
    /**
     * Written by GetDataAsyncTask on its background thread with the result of updateData.
     */
    private boolean updateResult = false;
    private Bitmap mainImage;
    /**
     * The most recent refresh task. Its onPostExecute compares itself to this field to decide
     * whether to reload, and onDestroy nulls it.
     */
    private GetDataAsyncTask gt;

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);

        View v = getLayoutInflater().inflate(R.layout.root_header_view, null);
        // The header is attached only in portrait. In landscape it is inflated but unused, so list
        // positions do not count it there.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            getListView().addHeaderView(v, null, false);
        }

        Button b = ((Button) findViewById(R.id.channels_button));
        // Alpha 255 makes the button background fully opaque.
        b.getBackground().setAlpha(255);

        startNetworkMonitoringThread();

        ShowLocalAsyncTask sl = new ShowLocalAsyncTask();
        sl.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        killNetworkMonitoringThread();
        // A refresh still running closes its dialog with this window and leaves the reload out.
        if (gt != null) {
            // Closing the dialog here keeps it from outliving the window. Nulling gt makes that
            // task's onPostExecute skip the reload.
            gt.pd.dismiss();
            gt = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_root, menu);
        sv = (SearchView) (menu.findItem(R.id.search_view)).getActionView();
        // mi is only set once the options menu has been created, and onSearchButtonClicked expands
        // it.
        mi = menu.findItem(R.id.search_view);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search_view).getActionView();

        // Searches submitted from this view are routed to SearchResultActivity's searchable
        // configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this,SearchResultActivity.class)));

        searchView.setQueryHint(getString(R.string.search_hint));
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

    public boolean onChannelsButtonClicked(View view)
    {
        Intent intent = new Intent(this, ChannelsListTabbedActivity.class);
        startActivity(intent);
        return true;
    }

    public boolean onMtisNewsButtonClicked(View view)
    {
        Intent intent = new Intent(this, NewsListActivity.class);
        startActivity(intent);
        return true;
    }

    public boolean onSearchButtonClicked(View view)
    {
        mi.expandActionView();
        return true;
    }

    public boolean onNotificationsButtonClicked(View view)
    {
        // The logo is set to the bw icon just before leaving. While the poll is running, it resets
        // the logo within a second.
        getActionBar().setLogo(R.drawable.action_bar_icon_bw);
        Intent intent = new Intent(this, NotificationsActivity.class);
        startActivity(intent);
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    public boolean onRefreshClicked(MenuItem menuItem)
    {
        // Each refresh replaces gt, so an older task that is still running will dismiss its dialog
        // but skip its reload.
        gt = new GetDataAsyncTask();
        gt.execute();
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // The ListView's own adapter is asked for the item. In portrait it wraps the header, so a
        // position that counts the header still maps to the right channel.
        ChannelAndCurrentProgramCombiner item = (ChannelAndCurrentProgramCombiner) l.getAdapter().getItem(position);
        Channel chosenChannel = item.getChannel();
        Intent intent = new Intent(this, ChannelTabbedActivity.class);

        intent.putExtra("CHANNEL_ID", chosenChannel.getChannelId());
        intent.putExtra("CHANNEL_NAME", chosenChannel.getChannelName());
        intent.putExtra("CHANNEL_ICON", chosenChannel.getImageName());
        String date;
        // The DATE extra is the first ten characters of the current program's date. When there is
        // no current program, today's date is used in yyyy-MM-dd form.
        if(item.getCurrentProgram() != null)
            date = item.getCurrentProgram().getDate().substring(0, 10);
        else
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date dateObj = new Date();
            date = dateFormat.format(dateObj);
        }
        intent.putExtra("DATE", date);
        startActivity(intent);
    }

    /**
     * Returns true only when there is an active network that is connected or connecting.
     */
    private boolean networkAccessible()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;
        return false;
    }

    /**
     * The loop checks connectivity about once a second and posts either the colour or the bw logo
     * through runOnUiThread, because views may only change on the UI thread.
     */
    private void startNetworkMonitoringThread()
    {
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
                            if(networkAccessible())
                            {
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        getActionBar().setLogo(R.drawable.action_bar_icon);
                                    }
                                });
                            }
                            else
                            {
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        getActionBar().setLogo(R.drawable.action_bar_icon_bw);
                                    }
                                });
                            }
                            // An interrupt is only logged and the loop continues, so only
                            // threadStopped ends it.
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

    /**
     * The loop exits at its next flag check after the current sleep. Clearing the static slot lets
     * a later start create a new thread.
     */
    private void killNetworkMonitoringThread()
    {
        threadStopped = true;
        if(networkMonitoringThread != null)
        {
            networkMonitoringThread = null;
        }
    }

    /**
     * Fills the list from the cached current programs and shows the main image.
     */
    class ShowLocalAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Show current program list

            channelCurrentAndNextProgramCombiners = MTISApplication.listContainer.currentAndNextThisMinute;
            if(channelCurrentAndNextProgramCombiners == null)
            {
                MTISApplication.listContainer.currentAndNextThisMinute = DatabaseInteractor.getCurrentProgramsList(RootActivity.this);
                channelCurrentAndNextProgramCombiners = MTISApplication.listContainer.currentAndNextThisMinute;
            }

            // The main image is loaded under the "main_image" key off the UI thread, and
            // onPostExecute sets it on the image view.
            mainImage = DatabaseInteractor.loadMainImage(RootActivity.this, "main_image");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            ImageView iv = (ImageView) findViewById(R.id.main_image_image_view);
            iv.setImageBitmap(mainImage);

            ((ProgressBar) getListView().getEmptyView().findViewById(R.id.root_loading_progress_bar)).setVisibility(View.GONE);
            TextView tv = (TextView) getListView().getEmptyView().findViewById(R.id.root_no_channels_text_view_part1);
            tv.setVisibility(View.VISIBLE);
            tv = (TextView) getListView().getEmptyView().findViewById(R.id.root_no_channels_text_view_part2);
            tv.setVisibility(View.VISIBLE);

            setListAdapter(new CurrentProgramsAdapter(RootActivity.this , R.layout.root_channel_view, channelCurrentAndNextProgramCombiners));

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
        }
    }

    /**
     * Downloads fresh data behind a progress dialog, then reloads the screen if this task is still
     * the current one.
     */
    class GetDataAsyncTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // An indeterminate dialog that is dismissed either in onPostExecute or, if the window
            // goes first, in onDestroy.
            pd = ProgressDialog.show(RootActivity.this,
                    getString(R.string.start_download_dialog_title),
                    getString(R.string.start_download_dialog_message),
                    true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (networkAccessible())
            {
                // MTISApplication.nowUpdating is raised around updateData, so code elsewhere can
                // see that an update is in progress.
                MTISApplication.nowUpdating = true;
                updateResult = DatabaseInteractor.updateData(RootActivity.this);
                MTISApplication.nowUpdating = false;
                if (updateResult) {
                    // On success, the time of the update is saved in the default preferences under
                    // "last_update_time" as yyyy-MM-dd HH:mm:ss. commit writes it synchronously on
                    // this background thread.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(RootActivity.this);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    editor.putString("last_update_time", sdf.format(new Date()));
                    editor.commit();

                    // The cached list is rebuilt here, so the ShowLocalAsyncTask started
                    // afterwards shows the new data instead of the old cache.
                    MTISApplication.listContainer.currentAndNextThisMinute = DatabaseInteractor.getCurrentProgramsList(RootActivity.this);

                } else {
                    // Toasts must be shown from the UI thread, so they are posted. The same
                    // message covers both a failed update and having no network.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RootActivity.this, getString(R.string.connection_disabled_toast_string), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(RootActivity.this.getApplicationContext(),getString(R.string.connection_disabled_toast_string), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is always closed. The reload only follows when gt still points to this
            // task, which it does not after onDestroy or a newer refresh.
            pd.dismiss();
            if (gt != this) {
                return;
            }

            ShowLocalAsyncTask sl = new ShowLocalAsyncTask();
            sl.execute();
        }
    }
}
