/*
 * Lists the programs that have a notification set and lets the user change how long before each
 * start the notification fires. onCreate starts a connectivity poll that swaps the action bar logo
 * every second, then runs ShowAsyncTask. ShowAsyncTask loads the list from DatabaseInteractor in
 * the background and installs it, together with a new adapter, on the UI thread. Tapping a future
 * program opens a dialog of lead times that still fit before its start. Confirming runs
 * NotificationUpdaterAsyncTask, which stores the interval, shows a toast and reruns ShowAsyncTask
 * so the list shows the stored state.
 */
package com.norbelor.intemo.mtis.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.model.Program;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class NotificationsActivity extends ListActivity {
    /**
     * Stop flag read by the polling loop. It is volatile so the write made on the UI thread in
     * onDestroy is seen by the polling thread.
     */
    private volatile boolean threadStopped = false;
    /**
     * Static, so one slot is shared by every instance of this activity.
     * startNetworkMonitoringThread creates a thread only while it is null, and
     * killNetworkMonitoringThread clears it.
     */
    public static Thread networkMonitoringThread;

    private ProgressBar emptyPb;
    private TextView emptyTv;
    /**
     * Backs the adapter. ShowAsyncTask replaces it as a whole, and both the click handler and
     * NotificationUpdaterAsyncTask index into it by list position, so the field and the adapter
     * have to be swapped together.
     */
    ArrayList<Program> programsLinkedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        //enabling back button
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        startNetworkMonitoringThread();


        // The list's empty view holds both a loading spinner and a "no notifications" text. They
        // are looked up once here so ShowAsyncTask can swap their visibility when loading ends.
        emptyPb = (ProgressBar) getListView().getEmptyView().findViewById(R.id.notification_activity_loading_progress_bar);
        emptyTv = (TextView) getListView().getEmptyView().findViewById(R.id.no_notifications_text_view);

        ShowAsyncTask sa = new ShowAsyncTask();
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
        Intent intent = new Intent(this, com.norbelor.intemo.mtis.activities.AboutUsActivity.class);
        startActivity(intent);
        return true;
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        final int pos = position;
        // The current time is formatted to the minute in the same fixed-width field order as the
        // first 16 characters of a program's start, so a string comparison orders them in time.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm");
        final String dt = sdf.format(cal.getTime());

        final CharSequence[] sourceItems = new CharSequence[]
        {
                getString(R.string.notify_dialog_no),
                getString(R.string.notify_dialog_5min),
                getString(R.string.notify_dialog_15min),
                getString(R.string.notify_dialog_30min),
                getString(R.string.notify_dialog_45min),
                getString(R.string.notify_dialog_1hour)
        };
        LinkedList<CharSequence> sl = new LinkedList<CharSequence>();
        // "No notification" is always option 0, so a checked position of 0 means turning the
        // notification off.
        sl.addFirst(sourceItems[0]);

        // Only programs starting after the current minute get the dialog. A program starting in
        // this minute compares equal and, like past ones, does nothing on click.
        if(programsLinkedList.get(position).getRealDateTimeStart().substring(0, 16).compareTo(dt) > 0)
        {
            Date d = null;
            try
            {
                d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(programsLinkedList.get(position).getRealDateTimeStart());
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            // Milliseconds to the start are divided by 60000, and integer division truncates
            // toward zero. For example, 17.5 minutes away gives 17.
            int minutesDiff = (int)((d.getTime() - Calendar.getInstance().getTime().getTime())/(60000));

            // Option i is kept only while the program is still more than that option's interval
            // away. For example, with minutesDiff 17, an option whose interval is 15 is kept and
            // one whose interval is 30 is dropped. Options keep their order, so a dialog position
            // equals its sourceItems index as long as the kept options form a leading run.
            for(int i = 1; i < sourceItems.length; ++i)
                if(minutesDiff > DatabaseInteractor.getNotificationIntervalByChoice(i))
                    sl.add(sourceItems[i]);

            final CharSequence[] items = sl.toArray(new CharSequence[sl.size()]);
            // Option 0 is preselected, and Cancel closes the dialog without any change.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notify_dialog_title))
                    .setSingleChoiceItems(items, 0, null)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                            // The checked position is treated as the choice index and passed to
                            // the update task along with the captured list position.
                            int choice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            NotificationUpdaterAsyncTask na = new NotificationUpdaterAsyncTask(pos, choice);
                            na.execute();
                        }
                    }).show();
        }
    }

    /**
     * Returns true only when there is an active network that is connected or connecting. With no
     * active network it returns false.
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
     * The loop checks connectivity about once a second. Because views may only be touched on the
     * UI thread, it posts either the colour logo (online) or the bw logo (offline) through
     * runOnUiThread.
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
                            // The sleep paces the loop. An interrupt is only logged and the loop
                            // goes on, so only threadStopped ends it.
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
     * Setting the flag lets the loop exit at its next check, about one second later at most.
     * Clearing the static slot lets a later start create a new thread.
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
     * Stores one program's new notification interval off the UI thread, then reports it and
     * reloads the list.
     */
    class NotificationUpdaterAsyncTask extends AsyncTask<Void, Void, Void>
    {
        int pos = -1;
        int choice = -1;

        public NotificationUpdaterAsyncTask(int position, int choice)
        {
            pos = position;
            this.choice = choice;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The same choice-to-interval mapping is used in onListItemClick to filter the
            // options, so the stored interval is the one the user saw offered.
            int interval = DatabaseInteractor.getNotificationIntervalByChoice(choice);
            // The in-memory Program is updated first, then the interval is persisted by program
            // id.
            programsLinkedList.get(pos).setNotification(interval);

            DatabaseInteractor.setNotificationForProgram(NotificationsActivity.this, programsLinkedList.get(pos).getId(), interval);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Choice 0 is "no notification" and gets its own toast. Any other choice builds its
            // message from two string parts around that choice's label.
            if(choice != 0)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.notify_dialog_toast_part1) +
                        DatabaseInteractor.getResourceStringByNumber(NotificationsActivity.this, choice) +
                        getString(R.string.notify_dialog_toast_part2),
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getString(R.string.notify_toast_no_notification),
                        Toast.LENGTH_SHORT).show();
            }
            // Reloading from the database after the save makes the list show what was actually
            // stored.
            ShowAsyncTask sa = new ShowAsyncTask();
            sa.execute();
        }
    }

    /**
     * Loads the programs that have notifications and installs them as the list's data.
     */
    class ShowAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the loaded list between the background step and onPostExecute.
         */
        ArrayList<Program> loadedList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The field and the adapter are replaced together in onPostExecute, on the UI thread.
            loadedList = DatabaseInteractor.getProgramsWithNotifications(NotificationsActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // After loading, the spinner is hidden and the "no notifications" text is shown. The
            // ListView displays this empty view only while the adapter has no items.
            emptyPb.setVisibility(View.GONE);
            emptyTv.setVisibility(View.VISIBLE);

            programsLinkedList = loadedList;
            setListAdapter(new NotificationsAdapter(NotificationsActivity.this , R.layout.notification_view, programsLinkedList));
        }
    }

    private class NotificationsAdapter extends ArrayAdapter<Program> {
        public NotificationsAdapter(Context context, int notification_view, ArrayList<Program> programsLinkedList) {
            super(context, notification_view, programsLinkedList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Get the data item for this position
            Program p = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Rows are inflated only when no recycled view is passed in, so reused rows keep
                // their layout and only their text is reset below.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.notification_view, null);
            }

            // Lookup view for data population
            TextView notifProgram = (TextView) convertView.findViewById(R.id.notif_program);
            TextView notifChannel = (TextView) convertView.findViewById(R.id.notif_channel);

            notifProgram.setText(p.getName());
            // The channel text view is filled with getPreviousProgramTime, turned into a string
            // with String.valueOf.
            notifChannel.setText(String.valueOf(p.getPreviousProgramTime()));

            TextView notifDate = (TextView) convertView.findViewById(R.id.notif_date);

            Date date;
            String s = null;
            try
            {
                // The start is parsed with seconds and reformatted as day plus full month name. If
                // parsing fails, s stays null and the date view gets null.
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(p.getRealDateTimeStart());
                s = new SimpleDateFormat("d MMMM").format(date);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            notifDate.setText(s);

            TextView notifTime = (TextView) convertView.findViewById(R.id.notif_time);
            // The first five characters of the time are shown, which is hours and minutes when the
            // time is in HH:mm:ss form.
            notifTime.setText(p.getTime().substring(0, 5));

            TextView notifNotify = (TextView) convertView.findViewById(R.id.notif_notify);

            // The label comes from the stored notification value through
            // getResourceStringByNumberInDB. This is a different lookup from the choice-index
            // lookup used for the toast.
            notifNotify.setText(DatabaseInteractor.getResourceStringByNumberInDB(NotificationsActivity.this, p.getNotification()));

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
