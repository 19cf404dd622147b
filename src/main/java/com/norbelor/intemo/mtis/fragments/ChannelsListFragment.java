/*
 * Shows the channels of one tab, each with its current program, where the "chosen_packet" argument
 * picks the tab. The all-channels title lists every channel, "NULL" lists channels matching the
 * "QUERY" argument, and any other value lists the channels of the packet with that name.
 * ShowAsyncTask draws on a list cached in MTISApplication.listContainer, loads it from the
 * database only when that field is null, and then filters it by channel id. The tab titled as the
 * selected tab reloads on every resume, while the others load once when the view is created.
 * Tapping a row opens ChannelTabbedActivity for that channel.
 */
package com.norbelor.intemo.mtis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.MTISApplication;
import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.activities.ChannelTabbedActivity;
import com.norbelor.intemo.mtis.adapters.CurrentProgramsAdapter;
import com.norbelor.intemo.mtis.model.Channel;
import com.norbelor.intemo.mtis.model.ChannelAndCurrentProgramCombiner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChannelsListFragment extends ListFragment{

    /**
     * Channels shown in the list, each with its current program
     */
    private ArrayList<ChannelAndCurrentProgramCombiner> channelsArrayList = new ArrayList<>();

    /**
     * Rebuilt on every load, so each resume of the selected tab swaps in a fresh adapter.
     */
    private CurrentProgramsAdapter channelsAdapter;

    /**
     * Found in onViewCreated and used in ShowAsyncTask.onPostExecute; both loads start in or after
     * onViewCreated, so they are set by then.
     */
    private ProgressBar emptyPb;
    private TextView emptyTv;

    public static ChannelsListFragment newInstance(String param1, String param2) {
        ChannelsListFragment fragment = new ChannelsListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public ChannelsListFragment() {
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
        View v = inflater.inflate(R.layout.fragment_channels_list, container, false);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The "selected" tab reloads on every resume, the other tabs load once in onViewCreated
        if (getArguments().getString("chosen_packet").equals(getString(R.string.tab_title_selected))) {
            ShowAsyncTask st = new ShowAsyncTask();
            st.execute();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyPb = (ProgressBar) getListView().getEmptyView().findViewById(R.id.channels_list_loading_progress_bar);
        emptyTv = (TextView) getListView().getEmptyView().findViewById(R.id.no_channels_text_view);

        // The inverse of the onResume test, so a newly shown tab starts one load, never two.
        if (!getArguments().getString("chosen_packet").equals(getString(R.string.tab_title_selected))) {
            ShowAsyncTask st = new ShowAsyncTask();
            st.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    class ShowAsyncTask extends AsyncTask<Void, Void, Void> {
        // Taken when the task is made, so the load goes on after the fragment leaves its activity.
        private final Activity activity = getActivity();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The cached list is shared by every tab and every instance of this fragment; once
            // filled it is reused as is, so all tabs see the same current programs until that
            // field changes.
            ArrayList<ChannelAndCurrentProgramCombiner> sourceList = MTISApplication.listContainer.currentAndNextThisMinute;

            if (sourceList == null) {
                MTISApplication.listContainer.currentAndNextThisMinute = DatabaseInteractor.getCurrentProgramsList(activity);
                sourceList = MTISApplication.listContainer.currentAndNextThisMinute;

            }

            // The check ignores case, so "null" or "Null" also selects the search branch.
            if (!getArguments().getString("chosen_packet").equalsIgnoreCase("NULL")) {
                if (getArguments().getString("chosen_packet").equalsIgnoreCase(activity.getString(R.string.tab_title_all_channels))) {
                    // The all-channels tab takes the shared cached list itself rather than a copy.
                    channelsArrayList = sourceList;
                } else {
                    // Keeps the cached entries, in their cached order, whose channel id is among
                    // the packet's ids; contains compares boxed Integers by value and scans the id
                    // list once per channel.
                    ArrayList<Integer> channel_ids = DatabaseInteractor.getChannelIdsByPacketName(activity, getArguments().getString("chosen_packet"));
                    ArrayList<ChannelAndCurrentProgramCombiner> resultList = new ArrayList<>(sourceList.size());

                    for (ChannelAndCurrentProgramCombiner c: sourceList) {
                        if (channel_ids.contains(c.getChannel().getChannelId())) {
                            resultList.add(c);
                        }
                    }
                    channelsArrayList = resultList;
                }
            } else {
                // The same filter, with ids taken from the search text in "QUERY".
                ArrayList<Integer> channel_ids = DatabaseInteractor.getChannelIdsForQuery(activity, getArguments().getString("QUERY"));
                ArrayList<ChannelAndCurrentProgramCombiner> resultList = new ArrayList<>(sourceList.size());

                for (ChannelAndCurrentProgramCombiner c: sourceList) {
                    if (channel_ids.contains(c.getChannel().getChannelId())) {
                        resultList.add(c);
                    }
                }
                channelsArrayList = resultList;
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
            Log.i("CHANNELS", ""+ channelsArrayList);
            channelsAdapter = new CurrentProgramsAdapter(getActivity(), R.layout.channel_view, channelsArrayList);

            // After the first load the spinner is hidden and the "no channels" text made visible;
            // ListView shows that text only when the adapter is empty.
            emptyPb.setVisibility(View.GONE);
            emptyTv.setVisibility(View.VISIBLE);

            setListAdapter(channelsAdapter);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        ChannelAndCurrentProgramCombiner item = (ChannelAndCurrentProgramCombiner) (l.getAdapter()).getItem(position);
        // The adapter's own entry: a reload may have replaced channelsArrayList meanwhile.
        Channel chosenChannel = item.getChannel();
        Intent intent = new Intent(getActivity(), ChannelTabbedActivity.class);

        // The icon is passed by its image name, not as the bitmap.
        intent.putExtra("CHANNEL_ID", chosenChannel.getChannelId());
        intent.putExtra("CHANNEL_NAME", chosenChannel.getChannelName());
        intent.putExtra("CHANNEL_ICON", chosenChannel.getImageName());

        String date;
        if (item.getCurrentProgram() != null) {
            // The program's date is cut to ten characters, matching the "yyyy-MM-dd" form the
            // fallback formats from today, so a channel with nothing on air opens on the current
            // day.
            date = item.getCurrentProgram().getDate().substring(0, 10);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String currentDateandTime = sdf.format(new Date());
            date = currentDateandTime;
        }
        intent.putExtra("DATE", date);

        startActivity(intent);
    }
}
