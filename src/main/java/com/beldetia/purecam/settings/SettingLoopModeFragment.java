/*
 * Lets the user read and set a device's loop mode over a P2P link, and pick which of up to three
 * saved devices to talk to. onResume checks login, reconnects if needed, registers the data
 * listener and starts a background countdown that polls the connection for up to 30 seconds. Once
 * connected, the countdown calls DvrPost.getLoopMode. JSON replies then arrive through the
 * listener, are posted with sendHandle and applied in handleResponse. The volatile isStop flag and
 * countdownId counter are shared with the background threads, so paused or superseded countdowns
 * exit without touching the UI.
 */
package com.beldetia.purecam.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lin.OnDataReceivedListener;
import com.p2p.pppp_api.AVStreamIOHead;
import com.beldetia.p2p.parse.LoopMode;
import com.beldetia.p2p.parse.P2PBaseParseClass;
import com.beldetia.p2p.post.DvrColumn;
import com.beldetia.p2p.post.DvrPost;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.purecam.driving.DrivingFragment_MediaProjectManager;
import com.beldetia.purecam.menu.MenuUI;
import com.beldetia.storage.PureCamParameter;

import java.util.ArrayList;

import plugin.ui.method.TextViewMethod;

import util.IButton;

public class SettingLoopModeFragment extends ToastBaseFragment
{    
	public static final String TAG = "SettingLoopModeFragment";
	private NumberPicker npSelect;
	private TextView tvHint;
	
	private IButton btnOk;
	/**
	 * Written by startConnectingCountdown before each thread starts; the thread measures elapsed
	 * time against 30000 ms from this value.
	 */
	private long countdownStartTime = 0;
    /**
     * Set in onPause and cleared in onResume; background threads and setConnectionStatusColor read
     * it to stop acting while the screen is paused.
     */
    private volatile boolean isStop = false;
    /**
     * Each new countdown thread takes the next value; a thread whose own id no longer matches has
     * been replaced and returns.
     */
    private volatile int countdownId;
    private RadioGroup rgDevice;
    private RadioGroup.OnCheckedChangeListener onDIDChangeListener;
    private PureCamParameter pureCamParameter;
    private RadioButton rbDevice0, rbDevice1, rbDevice2;
    /**
     * Index i holds the button for saved device position i, matching the positions passed to
     * PureCamParameter.
     */
    private ArrayList<RadioButton> rbDevice = new ArrayList<>();
    private OnDataReceivedListener onDataReceivedListener;
    
	public static SettingLoopModeFragment newInstance()
	{
		SettingLoopModeFragment mFragment = new SettingLoopModeFragment();
		Bundle mBundle = new Bundle();
		mFragment.setArguments(mBundle);
		return mFragment;
	}
	@Override
	public void onPause() 
	{
		super.onPause();
		// Called before isStop is set, because setConnectionStatusColor does nothing once isStop
		// is true.
		setConnectionStatusColor(false);
        isStop = true;
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
	}
	@Override
	public void onResume() 
	{
		super.onResume();
		isStop = false;
		boolean mIfLoggedIn = new PureCamParameter(getActivity().getApplicationContext()).isLogin();
		// Without a login the screen only shows a toast; no listener is registered and no
		// countdown starts.
		if(!mIfLoggedIn)
		{
			setProgressDialogShow(false, false);
			showToast(R.string.about_contact_login_sign_up, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
			return;
		}
	    if (!((P2PApplication) getActivity().getApplication()).isP2PConnected())
        {
            // Reconnects to the device saved at the default position when the link is down.
            PureCamParameter pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
            ((P2PApplication) getActivity().getApplication()).reConnectP2P(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
        }
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);
        startConnectingCountdown();
	}
	
	@Override
	protected void viewDidLoad() 
	{
		npSelect = getViewById(R.id.npSelect);
		tvHint = getViewById(R.id.tvTitle);
		btnOk = getViewById(R.id.btnOk);
		// Posting defers justification until after layout, when getWidth returns the real width.
		tvHint.post(new Runnable() 
		{
			@Override
			public void run() {
				 TextViewMethod.setTextToJustify(tvHint, tvHint.getWidth());
				
			}
		});
		setNumberPicker(npSelect);
		addOnClickListener(btnOk);
		rgDevice = getViewById(R.id.rgDevice);
        rbDevice0 = getViewById(R.id.rbDevice0);
        rbDevice1 = getViewById(R.id.rbDevice1);
        rbDevice2 = getViewById(R.id.rbDevice2);
        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        setDVRName();
	}

	private void setNumberPicker(NumberPicker npSelect) 
	{
		// Picker range is 0 to length-1 and starts in the middle; with 5 entries it starts at
		// index 2.
		String[] values = getResources().getStringArray(R.array.setting_loop_mode);
		npSelect.setDisplayedValues(values);
		npSelect.setMinValue(0);
		npSelect.setMaxValue(values.length - 1);
		npSelect.setValue(values.length / 2);
		// Blocking descendant focus keeps the picker's inner text field from taking focus.
		npSelect.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}
	@Override
	protected void setListener() 
	{
        // Only JSON replies are used; video, thumbnail and audio callbacks are ignored.
        onDataReceivedListener = new OnDataReceivedListener()
        {
            @Override
            public void onVideoReceived(AVStreamIOHead streamHead, byte[] videoBuffer, int videoSize)
            {
            }

            @Override
            public void onThumbReceived(AVStreamIOHead streamHead, byte[] imageBuffer, int imageSize)
            {
            }

            @Override
            public void onJsonReceived(final AVStreamIOHead streamHead, final String jsonContent)
            {
                // Responses this screen does not handle
                if (streamHead.getCommand() == 1004
                        || streamHead.getCommand() == 1006
                        || streamHead.getCommand() == 1001)
                {
                    return;
                }
                // The callback runs off the UI thread, so handling is posted through sendHandle.
                sendHandle(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handleResponse(streamHead, jsonContent);
                    }
                });
            }

			@Override
			public void onAudioReceived(final AVStreamIOHead streamHead,
					byte[] audioBuffer, int audioSize) 
			{
			}
        };

        onDIDChangeListener = new RadioGroup.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // rbDevice0 and any unknown id map to position 0. The choice is saved as the
                // default before switching, so a later timeout retry or onResume uses the same
                // device.
                int position = 0;
                switch (checkedId)
                {
                    case R.id.rbDevice1:
                        position = 1;
                        break;

                    case R.id.rbDevice2:
                        position = 2;
                        break;

                    default:
                        break;
                }
                pureCamParameter.setPureCamDefaultPosition(position);
                switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));

            }
        };
	}
	private void startConnectingCountdown()
	{
		// The start time is recorded before the thread starts because the thread's loop condition
		// reads it.
		setProgressDialogShow(true, false, "", getResourceColor(R.color.white_base));
		countdownStartTime = System.currentTimeMillis();
		startCountdownThread();
	}
	private void startCountdownThread()
	{
		final int id = ++countdownId;
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				P2PApplication instance = getP2PApplication();
				// Checks every 500 ms, so the 30-second window gives about 60 checks.
				while (System.currentTimeMillis() - countdownStartTime < 30000 && !isStop && id == countdownId)
				{
					try 
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
					if(isStop || id != countdownId || (instance != null && instance.isP2PConnected()))
					{
						// A paused or superseded thread exits silently, even when the link is up.
						if(isStop || id != countdownId)
						{
							return;
						}
						setConnectionStatusColor(true);
						/*******Initialize Loop mode*******/
						boolean mSucceed = DvrPost.getLoopMode();
						if (!mSucceed)
						{
							// On failure the listener is detached, so later replies are not
							// handled until onResume registers it again.
							getActivity().runOnUiThread(new Runnable() 
							{
								@Override
								public void run() 
								{
									showToast(R.string.playback_connection_fail);
									setProgressDialogShow(false, false);
									((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
								}
							});
						}
						return;
					}
				}
				if(isStop || id != countdownId)
				{
					return;
				}
                // Timeout path: stops P2P, then switchP2PDest reconnects to the default device and
                // restarts the countdown. Retries therefore repeat about every 30 seconds until a
                // connection or onPause.
                instance.stopP2P();
                sendHandle(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setProgressDialogShow(false, false);
                        showToast(R.string.playback_connection_fail, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
                        switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));

                    }
                });
			}
		}).start();
	}
	public P2PApplication getP2PApplication() 
	{
        try 
        {
			// getActivity() is null once the fragment is detached; the caught exception turns that
			// case into a null return.
			return (P2PApplication) getActivity().getApplication();
		}
        catch (NullPointerException e) 
        {
			return null;
		}
	}
	/**
	 * Runs on the thread used by sendHandle. Replies 1038 and 1040 hide the progress dialog; 1039
	 * only shows a result toast; any other command is ignored.
	 */
	private void handleResponse(AVStreamIOHead streamHead, String jsonContent)
	{
		if(streamHead.getCommand() == 1038)
		{
			setProgressDialogShow(false, false);
			Gson mGson = new Gson();
			P2PBaseParseClass mP2PBaseParseClass = mGson.fromJson(jsonContent, P2PBaseParseClass.class);
			if (!mP2PBaseParseClass.isSuccess())
			{
				showToast(R.string.check_DVR);
			}
		}
		else if(streamHead.getCommand() == 1039)
		{
			Gson mGson = new Gson();
			P2PBaseParseClass mP2PBaseParseClass = mGson.fromJson(jsonContent, P2PBaseParseClass.class);
			if (mP2PBaseParseClass.isSuccess())
			{
				showToast(R.string.set_successfully);
			}
			else
			{
				showToast(R.string.check_DVR);
			}
		}
		else if(streamHead.getCommand() == 1040)
		{
			setProgressDialogShow(false, false);
			Gson mGson = new Gson();
			LoopMode mLoopMode = mGson.fromJson(jsonContent, LoopMode.class);
			// The reply's position is applied directly as the picker value, so it must fall within
			// the picker's 0 to length-1 range.
			npSelect.setValue(mLoopMode.getLoopModePosition());
		}
	}
	@Override
	protected void onClick(View v) 
	{
		if (v == btnOk) 
		{
			// The picker index is used directly as the index into LoopModeList, so that list and
			// R.array.setting_loop_mode must have the same order and length.
			boolean mSucceed = DvrPost.setLoopMode(DvrColumn.LoopMode.LoopModeList[npSelect.getValue()]);
			if (!mSucceed) 
			{
				showToast(R.string.check_DVR);
			}
		}
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.fg_setting_loop_mode;
	}
	@Override
	protected void baseViewDidAppear() 
	{
	}
	@Override
	protected void onBackPress() {
	}
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// From here on, every change of the checked button saves a new default position and
		// reconnects.
		rgDevice.setOnCheckedChangeListener(onDIDChangeListener);
	}

    /**
     * Shows a radio button with the name of each saved device
     */
    private void setDVRName()
    {
        // Clearing first keeps the list at exactly three entries when this runs again.
        rbDevice.clear();
        rbDevice.add(rbDevice0);
        rbDevice.add(rbDevice1);
        rbDevice.add(rbDevice2);

        // The default is checked before visibility is set, so a default whose slot has no device
        // stays checked while hidden.
        rbDevice.get(pureCamParameter.getPureCamDefaultPosition()).setChecked(true);
        int length = 0;
        for (int i = 0; i < rbDevice.size(); i++)
        {
            // A slot with an empty DID is hidden and made unclickable. For example, with devices
            // saved at positions 0 and 2 only, buttons 0 and 2 show and length becomes 2.
            if (pureCamParameter.getPureCamDID(i).equals(""))
            {
                rbDevice.get(i).setClickable(false);
                rbDevice.get(i).setVisibility(View.GONE);
            }
            else
            {
                length++;
                rbDevice.get(i).setClickable(true);
                rbDevice.get(i).setVisibility(View.VISIBLE);
                rbDevice.get(i).setText(pureCamParameter.getPureCamName(i));
                rbDevice.get(i).setTextColor(MenuUI.getCheckedTextStyle(getActivity().getApplicationContext()));
            }
        }
        // With no saved device the whole group becomes invisible but keeps its layout space.
        if (length <= 0)
        {
            rgDevice.setVisibility(View.INVISIBLE);
        }
    }
    private void switchP2PDest(final String did)
    {
        // An empty DID means no device is saved there, so nothing is stopped or restarted.
        if(did.equals(""))
        {
            return;
        }
        setConnectionStatusColor(false);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                /*******connect other DVR*******/
                P2PApplication p2pApplication = getP2PApplication();
                
                if (p2pApplication != null)
                {
                    p2pApplication.stopP2P();

                }
                try
                {
                    // The 150 ms pause separates stopP2P from startP2P, and this thread sleeps so
                    // the UI thread does not.
                    Thread.sleep(150);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if (p2pApplication != null)
                {
                    p2pApplication.startP2P(did);
                }

                // The countdown is started through sendHandle after startP2P returns, so polling
                // begins on the new link.
                sendHandle(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startConnectingCountdown();
                    }
                });
            }
        }).start();
    }
    private void setConnectionStatusColor(final boolean isConnect)
    {
        // While paused nothing is posted, so views are not updated after onPause.
        if(isStop)
        {
            return;
        }
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // All three buttons get the same background, whichever device is selected.
                if (isConnect)
                {
                    rbDevice0.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                    rbDevice1.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                    rbDevice2.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));

                }
                else
                {
                    rbDevice0.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                    rbDevice1.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                    rbDevice2.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                }
            }
        });
    }
}
