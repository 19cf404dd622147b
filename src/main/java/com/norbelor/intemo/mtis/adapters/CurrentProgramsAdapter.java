/*
 * Fills each list row with a channel's name, its icon bitmap and a line describing what it airs
 * now, drawn from ChannelAndCurrentProgramCombiner items handed in by the caller. Rows are
 * recycled: a view is inflated only when the list offers none, and every field is set on each call
 * so a reused row never keeps text or an image from an earlier item.
 */
package com.norbelor.intemo.mtis.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.model.ChannelAndCurrentProgramCombiner;

import java.util.ArrayList;

public class CurrentProgramsAdapter extends ArrayAdapter<ChannelAndCurrentProgramCombiner> {

    Context context;

    public CurrentProgramsAdapter(Context context, int channels_view, ArrayList<ChannelAndCurrentProgramCombiner> channelsArrayList) {
        super(context, channels_view, channelsArrayList);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChannelAndCurrentProgramCombiner ch = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.channel_view, null);
        }
        TextView channelNameTextView = (TextView) convertView.findViewById(R.id.channel_name_text_view);
        channelNameTextView.setText(ch.getChannel().getChannelName());

        String tempProgram;
        if (ch.getCurrentProgram() != null) {
            // Keeps the first five characters of each time, so a start of "20:30:00", a next start
            // of "21:00:00" and the name "News" read "20:30-21:00 News"; the next program's start
            // serves as the end of this one.
            tempProgram = ch.getCurrentProgram().getTime().substring(0, 5) + "-"
                    + ch.getCurrentProgram().getNextProgramTime().substring(0, 5) + " "
                    + ch.getCurrentProgram().getName();
        } else {
            // A channel with nothing on air gets a fixed placeholder text in place of the time
            // span and name.
            tempProgram = context.getString(R.string.no_current_program_text);
        }

        TextView onAirTextView = (TextView) convertView.findViewById(R.id.on_air_text_view);
        onAirTextView.setText(tempProgram);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.channel_icon_image_view);
        imageView.setImageBitmap(ch.getChannel().getImage());
        return convertView;
    }
}
