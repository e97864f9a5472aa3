/*
 * Lists the contact topics from the about_contact_topic string array and reports the tapped one to
 * the target fragment. A tap builds an Intent with the topic text and its index, calls the target
 * fragment's onActivityResult with RESULT_OK and the request code given to newInstance, then
 * dismisses the dialog.
 */
package com.beldetia.purecam.about;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.beldetia.appstyle.AppStyle;
import com.beldetia.purecam.R;

import java.util.ArrayList;
import java.util.Arrays;

import plugin.dialog.ListDialogFragment;
import plugin.style.AppStyleInterface;

public class AboutContactTopicDialog extends ListDialogFragment {
    public static final String
            TAG = "AboutContactTopicDialog",
            EXTRA_DATA = "data",
            EXTRA_POSITION = "position";

    public static AboutContactTopicDialog newInstance(Fragment fragment, int requestCode) {

        Bundle args = new Bundle();

        AboutContactTopicDialog dialog = new AboutContactTopicDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, requestCode);
        return dialog;
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent();
                // Uses the list built in getDataList, so positions match the order of the resource
                // array.
                intent.putExtra(EXTRA_DATA, topic.get(position));
                intent.putExtra(EXTRA_POSITION, position);
                // The result is delivered by a direct call, not through the activity, so the
                // target fragment must still be set.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
            }
        };
    }

    @Override
    protected String getTitle() {
        return getString(R.string.about_contact_chose_topic);
    }

    /**
     * Null until getDataList fills it; it is rebuilt on every call.
     */
    private ArrayList<String> topic = null;
    @Override
    protected ArrayList<String> getDataList() {
        String[] topicArray = getActivity().getResources().getStringArray(R.array.about_contact_topic);
        topic = new ArrayList<String>(Arrays.asList(topicArray));
        return topic;
    }

    @Override
    protected AppStyleInterface getAppStyle() {
        return new AppStyle(getActivity().getApplicationContext());
    }


    @Override
    protected void baseViewDidAppear() {

    }
}
