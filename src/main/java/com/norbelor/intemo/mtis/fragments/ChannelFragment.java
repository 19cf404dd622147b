/*
 * Lists one channel's programs for one date and lets the user set a reminder on a program that has
 * not started yet. ShowLocalAsyncTask loads the programs named by the "channel_id" and
 * "chosen_date" arguments, along with the programs that already have reminders, and then installs
 * ProgramsAdapter. That adapter bolds the program airing now and shows a bell on programs with a
 * reminder. Tapping a future row opens a dialog of reminder choices, and
 * NotificationAddingAsyncTask stores the choice, reloads the reminder list and redraws the rows.
 * Both tasks write programsArrayList and notificatedPrograms off the main thread, and the adapter
 * reads them on it.
 */
package com.norbelor.intemo.mtis.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.activities.ChannelTabbedActivity;
import com.norbelor.intemo.mtis.model.Program;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

/**
 * Use the {@link ChannelFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChannelFragment extends ListFragment {

    /**
     * Replaced wholesale by ShowLocalAsyncTask; the row positions in onListItemClick and
     * NotificationAddingAsyncTask index into it.
     */
    private ArrayList<Program> programsArrayList = new ArrayList<>();
    /**
     * Set in onActivityCreated; ShowLocalAsyncTask.onPostExecute reads its empty view, so it must
     * be assigned before that callback runs.
     */
    ListView listView;

    ProgramsAdapter programsAdapter;
    /**
     * Programs that carry a reminder; ProgramsAdapter checks each row's id against it to show the
     * bell, so it must be loaded before the adapter is installed.
     */
    private ArrayList<Program> notificatedPrograms;

    /**
     * The arguments bundle starts empty, while ShowLocalAsyncTask reads "channel_id" and
     * "chosen_date" from the arguments, so those keys have to be in the bundle before the view is
     * created.
     */
    public static ChannelFragment newInstance(String param1, String param2) {
        ChannelFragment fragment = new ChannelFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ChannelFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_channel, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = getListView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ShowLocalAsyncTask st = new ShowLocalAsyncTask();
        st.execute();
    }

    /**
     * Returns the id of the program airing now on the activity's channel, or -1 if none. Times
     * compare as "yyyy-MM-dd HH:mm" strings, where text order equals time order. The start is
     * inclusive and the end exclusive; both are cut to the minute, so one running 20:30-21:00 counts
     * from 20:30 until 20:59. This is called once per visible row.
     */
    private int getCurrentProgram() {
        int currentChannelId = ((ChannelTabbedActivity) getActivity()).getChannel().getChannelId();
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String currentDateTime = date_format.format(new Date());
        for (Program p : programsArrayList) {
            if (p.getChannelId() == currentChannelId && currentDateTime.compareTo(p.getRealDateTimeStart().substring(0, 16)) >= 0
                    && p.getRealDateTimeEnd().substring(0, 16).compareTo(currentDateTime) > 0) {
                return p.getId();
            }
        }
        return -1;
    }

    class ShowLocalAsyncTask extends AsyncTask<Void, Void, Void> {
        // Taken when the task is made, so the load goes on after the fragment leaves its activity.
        private final Activity activity = getActivity();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread; both fields are replaced here and are only read once
            // onPostExecute has installed the adapter on the main thread.
            programsArrayList = DatabaseInteractor.getProgramsForChannelAndDate(activity,
                    getArguments().getInt("channel_id"),
                    getArguments().getString("chosen_date"));
            notificatedPrograms = DatabaseInteractor.getProgramsWithNotifications(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A fragment that has left its activity has no list to fill.
            if (getActivity() == null) {
                return;
            }
            // While loading, the list's empty view shows a spinner; once the data is in, the
            // spinner is hidden and the "no programs" text made visible, which ListView displays
            // only if the adapter turns out empty.
            ProgressBar emptyPb = (ProgressBar) listView.getEmptyView().findViewById(R.id.programs_list_loading_progress_bar);
            emptyPb.setVisibility(View.GONE);
            TextView emptyTv = (TextView) listView.getEmptyView().findViewById(R.id.no_programs_text_view);
            emptyTv.setVisibility(View.VISIBLE);

            programsAdapter = new ProgramsAdapter(getActivity(), R.layout.program_view, programsArrayList);
            setListAdapter(programsAdapter);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String currentDateTime = date_format.format(cal.getTime());
        // Only programs whose start, cut to the minute, is later than now get a dialog; a click on
        // a running or past program does nothing.
        if (programsArrayList.get(position).getRealDateTimeStart().substring(0, 16).compareTo(currentDateTime) > 0) {
            Date dateFormatted = null;
            try {
                dateFormatted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(programsArrayList.get(position).getRealDateTimeStart());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Whole minutes until the start, truncated: a start of 21:00:00 seen at 20:40:30 gives
            // 1,170,000 ms / 60000 = 19.
            int difference = (int) ((dateFormatted.getTime() - Calendar.getInstance().getTime().getTime()) / 60000);

            // Setting up a dialog window
            CharSequence[] sourceItems =
                    {getString(R.string.notify_dialog_no), getString(R.string.notify_dialog_5min),
                            getString(R.string.notify_dialog_15min), getString(R.string.notify_dialog_30min),
                            getString(R.string.notify_dialog_45min), getString(R.string.notify_dialog_1hour)};
            LinkedList<CharSequence> sl = new LinkedList<>();
            // Options 1 to 5 stay only when the time left exceeds their interval from
            // getNotificationIntervalByChoice, so with 19 minutes left an option stays only if its
            // interval is under 19; the "no" option is then put first whatever the time left.
            for (int i = 1; i < sourceItems.length; ++i) {
                if (difference > DatabaseInteractor.getNotificationIntervalByChoice(i)) {
                    sl.add(sourceItems[i]);
                }
            }
            sl.addFirst(sourceItems[0]);
            // The checked position in this array is later used as the choice index for
            // getNotificationIntervalByChoice and getResourceStringByNumber, so it lines up with
            // sourceItems only while the kept options are a leading run of them.
            final CharSequence[] items = sl.toArray(new CharSequence[sl.size()]);

            // The "no" entry is preselected, so pressing OK without touching the list yields
            // choice 0, while Cancel closes the dialog with nothing stored.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.notify_dialog_title))
                    .setSingleChoiceItems(items, 0, null)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Read from the dialog's own list, since the single-choice listener is
                            // null and nothing else tracks the selection.
                            int choice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            NotificationAddingAsyncTask na = new NotificationAddingAsyncTask(position, choice);
                            na.execute();
                        }
                    })
                    .show();
        }
    }

    class NotificationAddingAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Row index into programsArrayList, valid only while that list is still the one the user
         * clicked in.
         */
        int pos = -1;
        int choice = -1;
        // Taken when the task is made, so the reminder is stored and confirmed after the fragment
        // leaves its activity.
        private final Activity activity = getActivity();

        public NotificationAddingAsyncTask(int position, int choice) {
            pos = position;
            this.choice = choice;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Updates the in-memory program as well as the database, then reloads the reminder
            // list so that the bell reflects the stored state.
            int interval = DatabaseInteractor.getNotificationIntervalByChoice(choice);
            programsArrayList.get(pos).setNotification(interval);
            DatabaseInteractor.setNotificationForProgram(activity,
                    programsArrayList.get(pos).getId(),
                    interval);
            notificatedPrograms = DatabaseInteractor.getProgramsWithNotifications(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Redraws the rows against the reloaded notificatedPrograms, which shows or hides each
            // bell.
            programsAdapter.notifyDataSetChanged();
            // Choice 0 is the "no" entry and gets its own message; any other choice names its
            // interval through getResourceStringByNumber, placed between the two fixed text parts.
            if (choice != 0)
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.notify_dialog_toast_part1) +
                        DatabaseInteractor.getResourceStringByNumber(activity, choice) +
                        activity.getString(R.string.notify_dialog_toast_part2), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(activity.getApplicationContext(),
                        activity.getString(R.string.notify_toast_no_notification), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inner so that getView can call getCurrentProgram and read notificatedPrograms directly.
     */
    private class ProgramsAdapter extends ArrayAdapter<Program> {

        public ProgramsAdapter(Context context, int programs_view, ArrayList<Program> programsArrayList) {
            super(context, programs_view, programsArrayList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Program p = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.program_view, null);
            }
            boolean isBold = false;
            // At most one program matches, the first one the scan finds airing now, so only its
            // row is bold.
            if (p.getId() == getCurrentProgram()) {
                isBold = true;
            }

            TextView tvd = (TextView) convertView.findViewById(R.id.program_time_text_view);
            // Shows the first five characters of the start and of the next program's start as the
            // time span, e.g. "20:30-21:00".
            tvd.setText(p.getTime().substring(0, 5) + "-" + p.getNextProgramTime().substring(0, 5));

            TextView tvn = (TextView) convertView.findViewById(R.id.program_name_text_view);
            tvn.setText(p.getName());

            // Both branches set typefaces because rows are recycled; the current program gets bold
            // text and a bold-italic time, while the others get normal text and an italic time.
            if (isBold) {
                tvd.setTypeface(null, Typeface.BOLD_ITALIC);
                tvn.setTypeface(null, Typeface.BOLD);
            } else {
                tvd.setTypeface(null, Typeface.ITALIC);
                tvn.setTypeface(null, Typeface.NORMAL);
            }

            ImageView iv = (ImageView) convertView.findViewById(R.id.program_image_view_for_bell);
            // Visibility is set both ways for the same reason; GONE also removes the bell's space
            // from the row.
            if (isInNotificated(p, notificatedPrograms)) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Matches by id alone, with one linear scan per row; an empty reminder list shows no bells.
     */
    private boolean isInNotificated(Program p, ArrayList<Program> notificatedPrograms) {
        for (Program n : notificatedPrograms) {
            if (p.getId() == n.getId()) {
                return true;
            }
        }
        return false;
    }
}
