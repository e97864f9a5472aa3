/*
 * Adapts the string array about_contact_topic to a list widget, showing each entry in a cell_topic
 * row.
 */
package com.beldetia.purecam.about;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldetia.purecam.R;

public class TopicAdapter extends BaseAdapter{

    private Context mContext;
    private String[] topic;

    public TopicAdapter(Context context){
        mContext = context;
        topic = context.getResources().getStringArray(R.array.about_contact_topic);
    }

    @Override
    public int getCount() {
        return topic.length;
    }

    @Override
    public Object getItem(int position) {
        return topic[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since the entries have no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is and only its text is replaced; a new row is inflated only
        // when none is given.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cell_topic,null);
        }
        TextView tvTopic = (TextView)convertView.findViewById(R.id.tvTopic);
        tvTopic.setText(topic[position]);

        return convertView;
    }
}
