/*
 * Searches news for the text in the "QUERY" argument and lists the hits with NewsAdapter; tapping
 * a hit opens NewsActivity with the item's id, title, date and text as extras. The search reruns
 * in a background task on every resume, and its result replaces newsList before a new adapter is
 * installed. The empty-view spinner and text are looked up in onViewCreated, which runs before
 * onResume, so the task's onPostExecute can toggle them.
 */
package com.norbelor.intemo.mtis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.activities.NewsActivity;
import com.norbelor.intemo.mtis.adapters.NewsAdapter;
import com.norbelor.intemo.mtis.model.News;

import java.util.ArrayList;

/**
 * A simple {@link ListFragment} subclass.
 */
public class FoundNewsFragment extends ListFragment {

    private ProgressBar emptyPb;
    private TextView emptyTv;

    /**
     * Written on the background thread and handed to the adapter only in onPostExecute, on the
     * main thread.
     */
    private ArrayList<News> newsList;

    /**
     * The arguments bundle starts empty, while ShowAsyncTask reads "QUERY" from it, so that key
     * must be set before the fragment resumes.
     */
    public static FoundNewsFragment newInstance(String param1, String param2) {
        FoundNewsFragment fragment = new FoundNewsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public FoundNewsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The adapter's own entry: a reload may have replaced newsList meanwhile.
        News chosenNews = (News) l.getAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), NewsActivity.class);

        intent.putExtra("NEWS_ID", chosenNews.getNewsId());
        intent.putExtra("NEWS_ITEM", chosenNews.getItem());
        intent.putExtra("NEWS_DATE", chosenNews.getDate());
        intent.putExtra("NEWS_TEXT", chosenNews.getNewsText());

        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_found_news, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyPb = (ProgressBar) getListView().getEmptyView().findViewById(R.id.found_news_fragment_loading_progress_bar);
        emptyTv = (TextView) getListView().getEmptyView().findViewById(R.id.found_no_news_text_view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new search and installs a new adapter, so the rows reflect the
        // database as it is whenever the fragment returns to the foreground.
        ShowAsyncTask st = new ShowAsyncTask();
        st.execute();
    }

    class ShowAsyncTask extends AsyncTask<Void, Void, Void> {
        // Taken when the task is made, so the search goes on after the fragment leaves its activity.
        private final Activity activity = getActivity();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            newsList = DatabaseInteractor.getNewsForQuery(activity, getArguments().getString("QUERY"));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A fragment that has left its activity has no list to fill.
            if (getActivity() == null) {
                return;
            }

            // After the search the spinner is hidden and the "no news" text made visible; ListView
            // shows that text only when the adapter has no rows.
            emptyPb.setVisibility(View.GONE);
            emptyTv.setVisibility(View.VISIBLE);

            NewsAdapter newsAdapter = new NewsAdapter(getActivity(), R.layout.news_view, newsList);
            setListAdapter(newsAdapter);
        }
    }
}
