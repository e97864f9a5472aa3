/*
 * Shows a status line pushed to it by broadcasts while its view exists. viewDidLoad registers a
 * receiver on the activity for the status and color actions, and onDestroyView unregisters it. A
 * status broadcast that carries extras replaces the title text with its status string; a color
 * broadcast is accepted but changes nothing. setDebugView adds a long press on the title that
 * reveals a log view and starts a background loop that polls the application log until the view is
 * destroyed.
 */
package com.beldetia.purecam.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;

import util.base.BaseFragment;

public class InfoFragment extends BaseFragment {

    public static final String TAG = InfoFragment.class.getSimpleName();

    public static final String BROADCAST_SIDE_STATUS = "com.beldetia.purecam.action.sidestatus";
    public static final String BROADCAST_SIDE_COLOR = "com.beldetia.purecam.action.sidestatus.color";

    public static final String BUNDLE_STATUS = "status";

    private TextView tvHint;
    private BroadcastReceiver statusReceiver;

    private TextView tvLogMode;

    /**
     * Set in onDestroyView and read by the loop in startMonitor, which stops at its next check
     * once this is true.
     */
    private boolean isDestroy = false;

    public static InfoFragment newInstance() {

        Bundle args = new Bundle();

        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_info;
    }

    @Override
    public void onDestroyView() {
        // Setting the flag before unregistering lets the monitor loop end together with the view.
        isDestroy = true;
        getActivity().unregisterReceiver(statusReceiver);

        super.onDestroyView();
    }

    @Override
    protected void onBackPress() {

    }

    @Override
    protected void onClick(View v) {

    }

    @Override
    protected void viewDidLoad() {
        tvHint = getViewById(R.id.tvTitle);
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getString returns null when the extras lack BUNDLE_STATUS, and setText then
                // shows empty text.
                if (intent != null && intent.getAction().equals(BROADCAST_SIDE_STATUS) && intent.getExtras() != null) {
                    tvHint.setText(intent.getExtras().getString(BUNDLE_STATUS));
                } else if (intent != null && intent.getAction().equals(BROADCAST_SIDE_COLOR)) {

                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_SIDE_STATUS);
        intentFilter.addAction(BROADCAST_SIDE_COLOR);

        getActivity().registerReceiver(statusReceiver, new IntentFilter(intentFilter));

    }

    @Override
    protected void setListener() {

    }

    private void setDebugView() {
        tvLogMode = getViewById(R.id.tvLogMode);
        tvHint.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                tvLogMode.setVisibility(View.VISIBLE);
                startMonitor();
                return true;
            }
        });
    }

    private void startMonitor() {
        addLoadThread(new Runnable() {
            @Override
            public void run() {

                // Every 100 ms, posts a task to the UI thread that copies the application's
                // current log into tvLogMode. The loop ends only through isDestroy; an interrupt
                // is printed and the loop continues.
                while (!isDestroy) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            String result = ((P2PApplication) getActivity().getApplication()).getLog();
                            tvLogMode.setText(result);

                        }
                    });
                }

            }
        });
    }
}
