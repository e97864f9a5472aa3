/*
 * Lets a signed-in user view and edit the emergency contact emails and message for whichever
 * stored DVR is the default. viewDidLoad checks the token and DID. A worker runnable then fetches
 * the current contact with PureCamPost, parses it with Gson into the shared getEmergency field and
 * hands the UI updates to sendHandle. The OK button posts the edited values back the same way. Up
 * to three radio buttons pick the device: changing one stores the new default position, calls
 * reConnectP2P, clears the form and fetches again. The message is wrapped in divider markers when
 * posted, and the middle part is cut out again when loaded.
 */
package com.beldetia.purecam.emergency;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.beldetia.api.PureCamPost;
import com.beldetia.api.parse.BaseParseClass;
import com.beldetia.api.parse.GetEmergency;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.purecam.driving.DrivingFragment_MediaProjectManager;
import com.beldetia.purecam.menu.MenuUI;
import com.beldetia.storage.PureCamParameter;

import java.util.ArrayList;

import plugin.debug.DebugUtility;
import plugin.dialog.LoadingDialogFragment;

import util.IButton;

public class EmergencyContactFragment extends ToastBaseFragment {
    static public final String TAG = "EmergencyContactFragment";
    private PureCamParameter pureCamParameter;


    private TextView tvDVRName;
    private ScrollView svEmergencyContact;

    private EditText etEmail1;
    private EditText etEmail2;
    private EditText etEmail3;
    private EditText etEmailContent;

    private TextView tvEmailLength;

    private IButton btnOk;

    private RadioGroup rgDevice;
    private RadioButton rbDevice0;
    private RadioButton rbDevice1;
    private RadioButton rbDevice2;


    /**
     * Caps the message box through a LengthFilter and drives the remaining-character counter; for
     * example, 25 typed characters show 135.
     */
    private final int MESSAGE_MAX_LENGTH = 160;
    /**
     * Same marker as DIVIDER_POST with each plus escaped, because String.split takes a regular
     * expression, where a bare plus is a quantifier.
     */
    private final String DIVIDER = "-======\\+\\+\\+\\+\\+\\+======-";
    private final String DIVIDER_POST = "-======++++++======-";
    /**
     * Line break tag placed between the sections of the posted message by getPostMessage.
     */
    private final String NEWLINE = "<br />";

    private TextWatcher onTextChangedListener;
    private RadioGroup.OnCheckedChangeListener onDIDChangeListener;
    /**
     * Last parsed fetch result; the worker runnable writes it and the UI runnable it posts reads
     * it.
     */
    private GetEmergency getEmergency;
    /**
     * Filled by setDVRName in order 0 to 2, so a stored device position indexes its button
     * directly.
     */
    private ArrayList<RadioButton> rbDevice = new ArrayList<>();
    /**
     * True while paused, which makes setConnectionStatusColor return without touching the views.
     */
    private boolean isStop = false;

    public static EmergencyContactFragment newInstance() {
        Bundle args = new Bundle();
        EmergencyContactFragment fragment = new EmergencyContactFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_emergency_contact;
    }

    @Override
    protected void baseViewDidAppear() {
    }

    @Override
    protected void viewDidLoad() {
        // The text watcher attached below is built in setListener, so that method must already
        // have run.
        pureCamParameter = new PureCamParameter(getActivity());
        tvDVRName = getViewById(R.id.tvDVRName);
        svEmergencyContact = getViewById(R.id.svEmergencyContact);
        etEmail1 = getViewById(R.id.etEmail1);
        etEmail2 = getViewById(R.id.etEmail2);
        etEmail3 = getViewById(R.id.etEmail3);
        etEmailContent = getViewById(R.id.etEmailContent);
        tvEmailLength = getViewById(R.id.tvEmailLength);
        btnOk = getViewById(R.id.btnOk);


        addOnClickListener(btnOk);
        etEmailContent.setFilters(new InputFilter[]
                {
                        new InputFilter.LengthFilter(MESSAGE_MAX_LENGTH)
                });
        etEmailContent.addTextChangedListener(onTextChangedListener);

        // Shows the counter before any text arrives; the fetch sets it again after filling the
        // message box.
        setEmailLength();

        // Fetches only with both a token and a DID; otherwise checkUserData has already shown a
        // toast with the reason.
        if (checkUserData()) {
            // The progress dialog stays up until one of the sendHandle branches in
            // getEmergencyContact closes it.
            setProgressDialogShow(true, false);
            getEmergencyContact(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));

            tvDVRName.setText(getResourceString(R.string.my_dvr_aka) + ": " + pureCamParameter.getPureCamName(pureCamParameter.getPureCamDefaultPosition()));
        }

        rgDevice = getViewById(R.id.rgDevice);
        rbDevice0 = getViewById(R.id.rbDevice0);
        rbDevice1 = getViewById(R.id.rbDevice1);
        rbDevice2 = getViewById(R.id.rbDevice2);

        setDVRName();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets to the not-connected frame before isStop is raised, since the call is skipped
        // once the flag is true.
        setConnectionStatusColor(false);
        isStop = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isStop = false;
    }

    @Override
    protected void onBackPress() {

    }


    /**
     * Returns true only when the token and the DID at the default position are both non-null and
     * non-empty, and toasts the first check that fails.
     */
    private boolean checkUserData() {
        //check token is valid
        if (pureCamParameter.getCurrentToken() == null || pureCamParameter.getCurrentToken().equals("")) {
            showToast(R.string.about_contact_login_sign_up, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
            return false;
        }
        //check DVR is valid
        String DID = pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition());
        if (DID == null || DID.equals("")) {
            showToast(R.string.check_DVR);
            return false;
        }

        return true;
    }

    /**
     * Status 0 fills the form and marks the device connected. Status 41 means the token was
     * rejected, and any other code shows a system error. Every branch closes the progress dialog.
     */
    private void getEmergencyContact(final String pureCamDID) {
        addLoadThread(new Runnable() {
            @Override
            public void run() {
                String response = PureCamPost.postGetEmergency(pureCamParameter.getCurrentToken(), pureCamDID);
                DebugUtility.showLog(TAG, "response:" + response);
                getEmergency = new Gson().fromJson(response, GetEmergency.class);
                if (getEmergency.StatusCode == 0) {
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            setProgressDialogShow(false, false);
                            etEmail1.setText(getEmergency.Detail.Email1);
                            etEmail2.setText(getEmergency.Detail.Email2);
                            etEmail3.setText(getEmergency.Detail.Email3);
                            etEmailContent.setText(getContentMessage(getEmergency.Detail.EmailMessage));
                            svEmergencyContact.setVisibility(View.VISIBLE);
                            setEmailLength();
                        }
                    });

                    // when call this method success change status to true
                    setConnectionStatusColor(true);
                } else if (getEmergency.StatusCode == 41) {
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            // Dropping the stored login makes later checkUserData calls stop at
                            // the token check.
                            pureCamParameter.clearLoginProfile();
                            setProgressDialogShow(false, false);
                            showToast(R.string.token_invalid);
                        }
                    });
                } else {
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            setProgressDialogShow(false, false);
                            showToast(R.string.mydvr_register_system_error);
                        }
                    });

                }
            }
        });
    }


    /**
     * Recovers what the user typed from a message built by getPostMessage. For example, "intro" +
     * marker + "help" + marker + "end" splits into three parts and yields "help". Empty input or
     * any other part count falls back to the default text. A message that contains the marker
     * itself gives five parts, and one that ends right after the closing marker gives two, because
     * split drops trailing empty strings.
     */
    private String getContentMessage(String contentStr) {
        if (contentStr == null || contentStr.equals("")) {
            return getResourceString(R.string.mydvr_emergency_email_content);
        } else {
            String[] messageSplitSet = contentStr.split(DIVIDER);
            if (messageSplitSet.length == 3) {
                return messageSplitSet[1];
            } else {
                return getResourceString(R.string.mydvr_emergency_email_content);
            }
        }
    }

    @Override
    protected void setListener() {
        // Every edit to the message box refreshes the remaining-character counter.
        onTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEmailLength();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        onDIDChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                int id;
                // Maps the checked button to a device position; an unknown id falls back to 0.
                switch (checkedId) {
                    case R.id.rbDevice0:
                        id = 0;
                        break;
                    case R.id.rbDevice1:
                        id = 1;
                        break;
                    case R.id.rbDevice2:
                        id = 2;
                        break;
                    default:
                        id = 0;
                }

                // Clears the previous device's values; if the fetch below fails, the empty first
                // email and message make sendEmergencyData refuse to post.
                etEmail1.setText("");
                etEmail2.setText("");
                etEmail3.setText("");
                etEmailContent.setText("");

                // Stores the new default position first, so checkUserData and the fetch both read
                // the newly chosen device.
                pureCamParameter.setPureCamDefaultPosition(id);
                P2PApplication mApp = (P2PApplication) getActivity().getApplication();
                mApp.reConnectP2P(pureCamParameter.getPureCamDID(id));
                // The device shows as not connected until the fetch for it succeeds.
                setConnectionStatusColor(false);
                if (checkUserData()) {
                    setProgressDialogShow(true, false);

                    String pureCamDID = pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition());
                    getEmergencyContact(pureCamDID);

                    tvDVRName.setText(getResourceString(R.string.my_dvr_aka) + ": " + pureCamParameter.getPureCamName(pureCamParameter.getPureCamDefaultPosition()));
                }
            }
        };
    }

    @Override
    protected void onClick(View v) {
        if (v == btnOk) {
            sendEmergencyData();
        }
    }


    private void sendEmergencyData() {
        final String email1 = etEmail1.getText().toString();
        final String email2 = etEmail2.getText().toString();
        final String email3 = etEmail3.getText().toString();
        final String message = etEmailContent.getText().toString();
        // Only the first email and the message are required; email2 and email3 may be empty and
        // are posted as they are.
        if (email1.equals("") || message.equals("")) {
            showToast(R.string.mydvr_emergency_star_empty);
        } else {
            // Each result branch dismisses this dialog, but only while the fragment is still
            // attached to an activity.
            LoadingDialogFragment.newInstance("").show(getFragmentManager(), "LoadingDialogFragment");
            addLoadThread(new Runnable() {
                              @Override
                              public void run() {
                                  // The DID is read again at posting time, so the post goes to the
                                  // device selected at that moment; the message goes out wrapped
                                  // by getPostMessage.
                                  String response = PureCamPost.postSetEmergencyContact(pureCamParameter.getCurrentToken(), pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()),
                                          email1, email2, email3, getPostMessage(message));
                                  DebugUtility.showLog(TAG, response);
                                  BaseParseClass resultParse = new Gson().fromJson(response, BaseParseClass.class);
                                  if (resultParse.StatusCode == 0) {
                                      sendHandle(new Runnable() {
                                          @Override
                                          public void run() {
                                              if (getActivity() != null) {
                                                  LoadingDialogFragment.dismiss((AppCompatActivity) getActivity());
                                                  showToast(R.string.set_successfully);
                                              }
                                          }
                                      });
                                  } else if (resultParse.StatusCode == 41) {
                                      sendHandle(new Runnable() {
                                          @Override
                                          public void run() {
                                              pureCamParameter.clearLoginProfile();
                                              if (getActivity() != null) {
                                                  LoadingDialogFragment.dismiss((AppCompatActivity) getActivity());
                                                  showToast(R.string.token_invalid);
                                              }
                                          }
                                      });
                                  } else {
                                      sendHandle(new Runnable() {
                                          @Override
                                          public void run() {
                                              if (getActivity() != null) {
                                                  LoadingDialogFragment.dismiss((AppCompatActivity) getActivity());
                                                  showToast(R.string.mydvr_register_system_error);
                                              }
                                          }
                                      });
                                  }
                              }
                          }
            );
        }
    }

    /**
     * Builds the intro text formatted with the user email, two line breaks, marker, message,
     * marker, three line breaks, then the closing text. Splitting this on the marker gives three
     * parts with the message in the middle, which getContentMessage relies on.
     */
    private String getPostMessage(String message) {
        return getResources().getString(R.string.mydvr_emergency_email_content_previous, pureCamParameter.getUserEmail()) + NEWLINE +
                NEWLINE + DIVIDER_POST + message + DIVIDER_POST + NEWLINE + NEWLINE + NEWLINE + getResources().getString(R.string.mydvr_emergency_email_content_end, pureCamParameter.getUserEmail());
    }

    private void setEmailLength() {
        int remain = MESSAGE_MAX_LENGTH - etEmailContent.length();
        tvEmailLength.setText(String.valueOf(remain));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on viewDidLoad having looked up rgDevice and on setListener having built
        // onDIDChangeListener.
        rgDevice.setOnCheckedChangeListener(onDIDChangeListener);
    }

    private void setDVRName() {
        rbDevice.add(rbDevice0);
        rbDevice.add(rbDevice1);
        rbDevice.add(rbDevice2);
        // The default position indexes the three-entry list, so it has to be 0, 1 or 2.
        rbDevice.get(pureCamParameter.getPureCamDefaultPosition()).setChecked(true);
        int visibleCount = 0;
        for (int i = 0; i < rbDevice.size(); i++) {
            // A slot with an empty DID is hidden and made unclickable; the other slots show their
            // stored device name.
            if (pureCamParameter.getPureCamDID(i).equals("")) {
                rbDevice.get(i).setClickable(false);
                rbDevice.get(i).setVisibility(View.GONE);
            } else {
                visibleCount++;
                rbDevice.get(i).setClickable(true);
                rbDevice.get(i).setVisibility(View.VISIBLE);
                rbDevice.get(i).setText(pureCamParameter.getPureCamName(i));
                rbDevice.get(i).setTextColor(MenuUI.getCheckedTextStyle(getActivity().getApplicationContext()));
            }
        }
        // With no device at all the whole group becomes INVISIBLE, which keeps its layout space,
        // unlike the GONE used for single buttons.
        if (visibleCount <= 0) {
            rgDevice.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * @param isConnected set device status to normal or not normal
     *                    use as get emergency call back or set
     */
    private void setConnectionStatusColor(final boolean isConnected) {
        // Skipped while paused; onResume clears the flag again.
        if (isStop) {
            return;
        }
        // Posted to the UI thread because getEmergencyContact calls this from its worker runnable.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    rbDevice0.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                    rbDevice1.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                    rbDevice2.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                } else {
                    rbDevice0.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                    rbDevice1.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                    rbDevice2.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                }
            }
        });
    }

}
