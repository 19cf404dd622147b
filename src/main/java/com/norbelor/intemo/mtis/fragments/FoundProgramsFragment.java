/*
 * Searches stored programs for a query off the main thread, pairs each found program with its
 * channel, and lists them by name, channel, date and start time. ShowAsyncTask fills programsList
 * and correspondingChannels in the background, then hides the loading spinner and installs
 * ProgramsAdapter, which reads both lists by the same index. Tapping a program that has not
 * started opens a dialog of reminder offsets that still fit before its start. Confirming runs
 * NotificationAddingAsyncTask, which stores the chosen interval and shows a toast. Clicks rely on
 * the search task having filled programsList first.
 */
package com.norbelor.intemo.mtis.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.MTISApplication;
import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.model.Channel;
import com.norbelor.intemo.mtis.model.ChannelAndCurrentProgramCombiner;
import com.norbelor.intemo.mtis.model.Program;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class FoundProgramsFragment extends ListFragment {

    /**
     * Spinner and message inside the list's empty view, so they only show while the adapter is
     * missing or empty.
     */
    private ProgressBar emptyPb;
    private TextView emptyTv;
    /**
     * Search results, written by ShowAsyncTask; each index matches a list row and the same index
     * in correspondingChannels.
     */
    private ArrayList<Program> programsList;
    /**
     * One channel per program at the same index; an entry is null when the channel is not in the
     * cached current-program list.
     */
    private ArrayList<Channel> correspondingChannels;

    public FoundProgramsFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments start as an empty bundle; ShowAsyncTask reads the query from this bundle under the
     * key QUERY.
     */
    public static FoundProgramsFragment newInstance() {
        FoundProgramsFragment fragment = new FoundProgramsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_found_programs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getListView only works once the view exists, which is why these lookups happen here and
        // not in onCreateView.
        emptyPb = (ProgressBar) getListView().getEmptyView().findViewById(R.id.found_programs_list_loading_progress_bar);
        emptyTv = (TextView) getListView().getEmptyView().findViewById(R.id.found_no_programs_text_view);

        // A new search runs each time the view is created.
        ShowAsyncTask st = new ShowAsyncTask();
        st.execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dt = sdf.format(cal.getTime());
        // Compares the first 16 characters of the start with the current time in the same
        // zero-padded format, so string order matches time order. For example, a start of 20:15
        // against a current time of 20:10 on the same day gives a positive result. Programs
        // already started ignore the click.
        if (programsList.get(position).getRealDateTimeStart().substring(0, 16).compareTo(dt) > 0) { // if program hasn't started yet
            Date d = null;
            try {
                d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(programsList.get(position).getRealDateTimeStart());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Whole minutes until the start, truncated; a start 50 min 30 s ahead gives 50.
            int diff = (int) ((d.getTime() - Calendar.getInstance().getTime().getTime()) / 60000);
            CharSequence[] sourceItems = {getString(R.string.notify_dialog_no),
                    getString(R.string.notify_dialog_5min), getString(R.string.notify_dialog_15min),
                    getString(R.string.notify_dialog_30min), getString(R.string.notify_dialog_45min),
                    getString(R.string.notify_dialog_1hour)};
            LinkedList<CharSequence> sl = new LinkedList<CharSequence>();
            // Starts at 1 because option 0 (no reminder) is always put first below. Option i is
            // kept only if its interval from getNotificationIntervalByChoice is less than diff, so
            // no reminder would fall before now.
            for (int i = 1; i < sourceItems.length; i++) { // filters out items to show only acceptable ones
                if (diff > DatabaseInteractor.getNotificationIntervalByChoice(i)) {
                    Log.i("Source size", sourceItems.length + "    " + i);
                    sl.add(sourceItems[i]);
                }
            }
            sl.addFirst(sourceItems[0]);
            final CharSequence[] items = sl.toArray(new CharSequence[sl.size()]);
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.notify_dialog_title))
                    .setSingleChoiceItems(items, 0, null)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Position in the filtered list, defaulting to 0 (no reminder); it is
                            // passed on as the choice index.
                            int choice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            NotificationAddingAsyncTask na = new NotificationAddingAsyncTask(position, choice);
                            na.execute();
                        }
                    }).show();
        }
    }

    /**
     * Saves a reminder for one program in the background and reports the result with a toast.
     */
    class NotificationAddingAsyncTask extends AsyncTask<Void, Void, Void> {

        int pos = -1; // index of passed program
        int choice = -1; // number from the location of clicked position in list of options
        // Taken when the task is made, so the reminder is stored and confirmed after the fragment
        // leaves its activity.
        private final Activity activity = getActivity();

        public NotificationAddingAsyncTask(int position, int i) {
            super();
            this.pos = position;
            this.choice = i;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The choice becomes an interval that is written both to the in-memory Program and to
            // the database under the program's id.
            int interval = DatabaseInteractor.getNotificationIntervalByChoice(choice);
            programsList.get(pos).setNotification(interval);
            DatabaseInteractor.setNotificationForProgram(activity, programsList.get(pos).getId(), interval);
            return null;
        }

        @Override
        protected void onPostExecute(Void notificationShowAsyncTask) {
            super.onPostExecute(notificationShowAsyncTask);
            // Choice 0 means no reminder; any other choice builds the message from two string
            // parts around the label for that choice.
            if (choice != 0)
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.notify_dialog_toast_part1) +
                        DatabaseInteractor.getResourceStringByNumber(activity, choice) + activity.getString(R.string.notify_dialog_toast_part2),
                        Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.notify_toast_no_notification), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the search and the channel lookups in the background, then fills the list on the main
     * thread.
     */
    class ShowAsyncTask extends AsyncTask<Void, Void, Void> {
        // Taken when the task is made, so the search goes on after the fragment leaves its activity.
        private final Activity activity = getActivity();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Bundle args = getArguments();
            String query = args.getString("QUERY");
            programsList = DatabaseInteractor.getProgramsForQuery(activity, query);
            // Channels are appended in program order, which keeps both lists aligned by index.
            correspondingChannels = new ArrayList<>(programsList.size());
            for (Program p : programsList) {
                correspondingChannels.add(getChannelById(p.getChannelId()));
            }
            return null;
        }

        /**
         * Linear scan over the app-wide cached list of current programs. If that cache is null, it
         * is loaded from the database and stored first, so other users of
         * MTISApplication.listContainer see it too. Returns null when no channel id matches.
         */
        private Channel getChannelById(int channelId) {
            ArrayList<ChannelAndCurrentProgramCombiner> sourceList = MTISApplication.listContainer.currentAndNextThisMinute;
            if (sourceList == null) {
                MTISApplication.listContainer.currentAndNextThisMinute = DatabaseInteractor.getCurrentProgramsList(activity);
                sourceList = MTISApplication.listContainer.currentAndNextThisMinute;
            }
            for (ChannelAndCurrentProgramCombiner c : sourceList) {
                if (c.getChannel().getChannelId() == channelId) {
                    return c.getChannel();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A fragment that has left its activity has no list to fill.
            if (getActivity() == null) {
                return;
            }
            emptyPb.setVisibility(View.GONE);
            // The message only appears if the result list is empty, since it belongs to the empty
            // view.
            emptyTv.setVisibility(View.VISIBLE);
            ArrayAdapter<Program> adapter = new ProgramsAdapter(getActivity(), R.layout.program_view, programsList);
            setListAdapter(adapter);
        }
    }

    /**
     * Binds a Program to a row showing its name, its channel name, its start date and its start
     * time.
     */
    private class ProgramsAdapter extends ArrayAdapter<Program> {
        public ProgramsAdapter(Context context, int resource, ArrayList<Program> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Program p = getItem(position);
            if (convertView == null) {
                // Rows reuse convertView when given. The layout inflated here is
                // found_program_view; getView does not use the resource passed to the constructor.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.found_program_view, null);
            }
            TextView tvfp = (TextView) convertView.findViewById(R.id.found_program);
            TextView tvfch = (TextView) convertView.findViewById(R.id.found_channel);
            TextView tvfd = (TextView) convertView.findViewById(R.id.found_date);
            TextView tvft = (TextView) convertView.findViewById(R.id.found_time);
            tvfp.setText(p.getName());
            // Uses the same position as programsList, because ShowAsyncTask builds both lists in
            // the same order. A channel missing from the cached list leaves the name empty.
            tvfch.setText(correspondingChannels.get(position) == null ? "" : correspondingChannels.get(position).getChannelName());
            Date date = null;
            try {
                // Only the date part of the start is parsed, then reformatted as day and full
                // month name, such as day 5 shown as "5" followed by the month.
                date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).
                        parse(p.getRealDateTimeStart().substring(0, 10));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String s = new SimpleDateFormat("d MMMM").format(date);
            tvfd.setText(s);
            tvft.setText(p.getTime());
            return convertView;
        }
    }

}
