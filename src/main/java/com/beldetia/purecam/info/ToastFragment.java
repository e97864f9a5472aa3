/*
 * Shows short messages sent by broadcast in a panel that MainActivity switches on and off. The
 * receiver passes the message text and a duration in milliseconds to openToast, which shows the
 * text, asks MainActivity to show the panel and sets countdownMillis. A background thread counts
 * that field down in 100 ms steps and then posts a request to hide the panel. While one thread is
 * counting, a new message only resets the field, so it lengthens the current countdown instead of
 * starting another thread.
 */
package com.beldetia.purecam.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.beldetia.purecam.MainActivity;
import com.beldetia.purecam.R;

import util.base.BaseFragment;

public class ToastFragment extends BaseFragment {

    public static final String TAG = ToastFragment.class.getSimpleName();


    public static final String BUNDLE_DURATION = "bundle_duration";
    public static final String BROADCAST_SIDE_TOAST = "com.beldetia.purecam.action.sidestatus.toast";

    public static final String BUNDLE_TOAST = "bundle_toast";

    private TextView tvToast;
    private BroadcastReceiver statusReceiver;

    /**
     * Remaining display time, shared between openToast and the countdown thread; above zero means
     * a countdown is running. For example, a toast with 1000 ms left that receives a 2000 ms
     * message then has 2000 ms left.
     */
    private long countdownMillis = 0;

    public static ToastFragment newInstance() {

        Bundle args = new Bundle();

        ToastFragment fragment = new ToastFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_toast;
    }

    @Override
    public void onDestroyView() {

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
        tvToast = getViewById(R.id.tvToast);

        tvToast.setText("Hello, world!");
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction().equals(BROADCAST_SIDE_TOAST) && intent.getExtras() != null) {
                    // getLong returns 0 when BUNDLE_DURATION is missing, so a message without a
                    // duration sets the countdown to zero and it ends at once.
                    openToast(intent.getExtras().getString(BUNDLE_TOAST), intent.getExtras().getLong(BUNDLE_DURATION));
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_SIDE_TOAST);

        getActivity().registerReceiver(statusReceiver, new IntentFilter(intentFilter));
    }

    @Override
    protected void setListener() {

    }

    /**
     * 1.原本Toast是運行中 要重新秀出（overtime
     * 2.原本無Toast運行中 要秀出（重新開始秀倒數
     */
    private void openToast(String toast, long duration) {
        Log.w(TAG, "openToast: " + toast + " millis:" + duration);
        tvToast.setText(toast);
        if(getActivity() instanceof MainActivity){
            ((MainActivity) getActivity()).switchToastMsg(true);
        }
        // 如果原本已被啟動 要重新秀出
        if(countdownMillis > 0){
            countdownMillis = duration;
        }else{
            countdownMillis = duration;
            startNewCountdown();
        }
    }

    private void startNewCountdown() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass subtracts 100 after a 100 ms sleep, so the time is rounded up to a
                // multiple of 100: 250 goes to 150, then 50, then -50, about 300 ms in all.
                while (countdownMillis > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    countdownMillis -= 100;
                }


                // 隱藏
                // 先等 toast 不再顯示，逾時則放棄隱藏
                int count = 0;
                // Polls every 100 ms while isToastActive is true; after eleven such polls, about
                // 1.1 s, the thread returns without hiding the panel.
                while (isToastActive()) {
                    count++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (count > 10) {
                        return;
                    }
                }

                // The hide request is posted to the UI thread because this code runs on the
                // countdown thread.
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() instanceof MainActivity){
                            ((MainActivity) getActivity()).switchToastMsg(false);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * True whenever the activity is not a MainActivity, including when getActivity returns null;
     * otherwise MainActivity decides.
     */
    public boolean isToastActive(){
        return !(getActivity() instanceof MainActivity) || ((MainActivity) getActivity()).isToastActive();
    }
}
