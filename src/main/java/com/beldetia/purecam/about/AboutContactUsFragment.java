/*
 * Contact form that sends a message on a chosen topic to the PureCam service. The topic comes
 * either from a drop-down PopupWindow under tvTopic or from an AboutContactTopicDialog result;
 * both set the label and mPosition. Send checks the login token and the inputs, shows a loading
 * dialog and queues a runnable that posts the message with the token. The runnable then maps the
 * reply status code to a toast. mPosition is shared by the topic pickers and the send runnable,
 * where it indexes the topic values.
 */
package com.beldetia.purecam.about;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.beldetia.api.PureCamColumn;
import com.beldetia.api.PureCamPost;
import com.beldetia.api.parse.BaseParseClass;
import com.beldetia.appstyle.AppStyle;
import com.beldetia.purecam.R;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.purecam.driving.DrivingFragment_MediaProjectManager;
import com.beldetia.storage.PureCamParameter;

import plugin.dialog.LoadingDialogFragment;

import util.base.Util;

@Deprecated
public class AboutContactUsFragment extends ToastBaseFragment {
    public static final String TAG = "AboutContactUsFragment";
    /**
     * Request code that onActivityResult matches for a topic picked in AboutContactTopicDialog.
     */
    public static final int REQUEST_TOPIC = 44289;

    public static AboutContactUsFragment newInstance() {
        Bundle bundle = new Bundle();
        AboutContactUsFragment fragment = new AboutContactUsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private TextView tvTopic;
    private EditText etContact;
    private Button btnSend;
    private PopupWindow popupTopic;

    private PureCamParameter pureCamParameter;

    /**
     * -1 means no topic is chosen yet; Send refuses until a picker sets it.
     */
    private int mPosition = -1;

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_about_contact_us;
    }

    @Override
    protected void viewDidLoad() {
        tvTopic = getViewById(R.id.tvTopic);
        etContact = getViewById(R.id.etContact);
        btnSend = getViewById(R.id.btnSend);

        // Posted so it runs after layout, when tvTopic has a measured width and height; read
        // earlier, both could be 0.
        tvTopic.post(new Runnable() {
            @Override
            public void run() {
                initPopupWindows(tvTopic.getWidth(), tvTopic.getHeight());
            }
        });

        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        addOnClickListener(tvTopic, btnSend);
    }

    private void initPopupWindows(int width, int height){
        ListView list = new ListView(getActivity().getApplicationContext());
        list.setAdapter(new TopicAdapter(getActivity().getApplicationContext()));

        list.setBackgroundResource(R.drawable.textbox);
        Drawable mDivider = new AppStyle(getActivity().getApplicationContext()).getDividerStyle();
        list.setDivider(mDivider);
        list.setOnItemClickListener(mTopicListener);
        list.setSelector(getActivity().getResources().getDrawable(R.drawable.listview_selector));
        // Height is one tvTopic row per topic: a 48 px high label with 5 topics gives a 240 px
        // popup; the last argument makes it focusable.
        popupTopic = new PopupWindow(list, width, height * list.getAdapter().getCount(), true);
        popupTopic.setOutsideTouchable(true);
    }

    private AdapterView.OnItemClickListener mTopicListener;

    @Override
    protected void setListener() {
        mTopicListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label text is read from the about_contact_topic array at the tapped index,
                // and mPosition keeps that same index for the send.
                String topic = getResources().getStringArray(R.array.about_contact_topic)[position];
                tvTopic.setText(topic);
                mPosition = position;
                popupTopic.dismiss();
            }
        };
    }

    @Override
    protected void onClick(View v) {
        if (tvTopic == v) {
            popupTopic.showAsDropDown(tvTopic);
        }
        else if( btnSend == v ) {

            // Login is checked first, so a logged-out user gets only this toast and no other
            // validation.
            if( pureCamParameter.getCurrentToken().equals("") ) {
                showToast(R.string.about_contact_login_sign_up, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
                return;
            }

            if (Util.isEmptyString(etContact.getText().toString())) {
                showToast(R.string.about_contact_send_note);
                return;
            } else if (mPosition == -1) {
                showToast(R.string.about_contact_chose_topic);
                return;
            }

            // The loading dialog is shown before the work is queued; each result branch below
            // dismisses it.
            LoadingDialogFragment.newInstance("").show(getFragmentManager(), "LoadingDialogFragment");
            addLoadThread(getContactUsRunnable());
        }
    }

    private Runnable getContactUsRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Reads the message text and mPosition at run time on the load thread; TOPIC_VALUE
                // turns the topic index into the value sent.
                String json = PureCamPost.postSendCustomerService(pureCamParameter.getCurrentToken(), String.valueOf(PureCamColumn.SendCustomerService.TOPIC_VALUE[mPosition]), etContact.getText().toString());
                BaseParseClass bpc = new Gson().fromJson(json, BaseParseClass.class);
                // Status 0 is treated as success.
                if (bpc.StatusCode == 0) {
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialogFragment.dismiss((AppCompatActivity) getActivity());
                            showToast(R.string.about_contact_finish);
                        }
                    });
                }
                // 41: login token no longer valid
                else if (bpc.StatusCode == 41) {
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the stored login, so the next Send stops at the token check.
                            pureCamParameter.clearLoginProfile();
                            LoadingDialogFragment.dismiss((AppCompatActivity) getActivity());
                            showToast(R.string.token_invalid);
                        }
                    });
                }
                else {
                    // Any other status code falls back to a generic error toast.
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialogFragment.dismiss((AppCompatActivity) getActivity());
                            showToast(R.string.mydvr_register_system_error);
                        }
                    });
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful topic-dialog result updates the label and mPosition; super is called
        // for every request.
        if (requestCode == REQUEST_TOPIC && resultCode == Activity.RESULT_OK) {
            String topic = data.getExtras().getString(AboutContactTopicDialog.EXTRA_DATA);
            tvTopic.setText(topic);
            mPosition = data.getExtras().getInt(AboutContactTopicDialog.EXTRA_POSITION);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void baseViewDidAppear() {
    }

    @Override
    protected void onBackPress() {
    }
}
