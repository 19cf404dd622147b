/*
 * Renders each News item as a row of its date and title, turning the stored "yyyy-MM-dd" date into
 * "dd.MM.yyyy" and setting both texts bold while the item's viewed flag is 0. Recycled row views
 * are reused, so each call resets both the text and the typeface.
 */
package com.norbelor.intemo.mtis.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.model.News;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NewsAdapter extends ArrayAdapter<News> {

    public NewsAdapter(Context context, int news_view, ArrayList<News> newsList) {
        super(context, news_view, newsList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        News n = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_view, null);
        }
        // DateFormat.parse reads from the start of the text and ignores anything after the date,
        // so a stored value with a time suffix still parses; on a parse failure dateString stays
        // null and the date view is given null text.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date;
        String dateString = null;
        try {
            date = formatter.parse(n.getDate());
            formatter = new SimpleDateFormat("dd.MM.yyyy");
            dateString = formatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        TextView tvdate = (TextView) convertView.findViewById(R.id.date_text_view);
        tvdate.setText(dateString);

        TextView tvtext = (TextView) convertView.findViewById(R.id.news_item_text_view);
        tvtext.setText(n.getItem());

        // Both branches set the typeface so that a recycled row that was bold for an unread item
        // does not stay bold for a read one.
        if (n.getViewed() == 0) {
            tvdate.setTypeface(null, Typeface.BOLD);
            tvtext.setTypeface(null, Typeface.BOLD);
        } else {
            tvdate.setTypeface(null, Typeface.NORMAL);
            tvtext.setTypeface(null, Typeface.NORMAL);
        }
        return convertView;
    }
}
