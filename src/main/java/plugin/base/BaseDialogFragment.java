/*
 * Provides a full-screen dialog fragment skeleton whose subclasses supply a layout, click handling
 * and lifecycle hooks. onCreateView wraps the subclass view in a RelativeLayout and adds a spacer
 * of status-bar height when the host activity is not fullscreen. It then lays a hidden loading
 * overlay, with a spinner and hint text, on top. setLoadingDialog toggles that overlay and, while
 * it shows, consumes the back key. Subclass callbacks run in a fixed order: createListener in
 * onCreate, then viewDidLoad and baseViewDidAppear in onActivityCreated, after the overlay is
 * hidden.
 */
package plugin.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hermitlinadk.R;

public abstract class BaseDialogFragment extends DialogFragment {
    private TextView tvHint;
    private RelativeLayout rlLoading;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the fragment. sendHandle relies on this to bring work from addLoadThread back to
     * that thread.
     */
    @SuppressLint("HandlerLeak")
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and the window resize is
        // skipped then.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    protected abstract void baseViewDidAppear();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with the overlay hidden and the back key released, before any subclass setup
        // runs.
        setLoadingDialog(false, "");
        viewDidLoad();
        baseViewDidAppear();
    }

    /**
     * Usable only after onCreateView has returned a view, because getView is null before that.
     */
    protected <T extends View> T getViewById(int id) {
        return getView().findViewById(id);
    }

    /**
     * Starts a new thread on each call. The runnable should hand any view updates to sendHandle
     * rather than touching views itself.
     */
    protected void addLoadThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
    }

    protected void sendHandle(Runnable mRunnable) {
        mHandler.post(mRunnable);
    }

    protected abstract void viewDidLoad();

    /**
     * A single shared listener that forwards clicks from every registered view to the subclass
     * onClick.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseDialogFragment.this.onClick(v);
        }
    };
    protected abstract void onClick(View v);

    protected void addOnClickListener(View v) {
        v.setOnClickListener(mOnClickListener);
    }

    protected void addOnClickListener(View... vs) {
        for (View v : vs)
            v.setOnClickListener(mOnClickListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A layout ID of 0 makes getCustomView supply the content. The result is first wrapped for
        // the status bar, then given the loading overlay on top.
        View view = getLayoutResource() == 0 ? getCustomView() : inflater.inflate(getLayoutResource(), container, false);
        return addLoadingProgressBar(determineWindowFlag(view));
    }

    protected abstract int getLayoutResource();

    /**
     * The default content is a blank view; subclasses that return 0 from getLayoutResource can
     * override this.
     */
    protected View getCustomView() {
        return new View(getActivity().getApplicationContext());
    }

    /**
     * Does nothing until onCreateView has created the overlay views. The hint text is set only
     * while bol is true and is cleared when hiding.
     */
    protected void setLoadingDialog(boolean bol, String s) {
        if (rlLoading == null || tvHint == null) {
            return;
        }
        if (bol) {
            rlLoading.setVisibility(View.VISIBLE);
            tvHint.setText(s);
            setHandleBackKey(bol);
        } else {
            rlLoading.setVisibility(View.GONE);
            tvHint.setText("");
            setHandleBackKey(bol);
        }
    }

    /**
     * While loading, the root view takes focus and its key listener consumes KEYCODE_BACK. Any
     * other key returns false and passes on.
     */
    private void setHandleBackKey(boolean enable) {
        if (enable) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        } else {
            getView().setFocusableInTouchMode(false);
            getView().setOnKeyListener(null);
        }
    }

    /**
     * Builds the overlay and adds it as the wrapper's last child, so it draws over the content.
     */
    private RelativeLayout addLoadingProgressBar(RelativeLayout relativeLayout) {
        rlLoading = new RelativeLayout(relativeLayout.getContext());
        // Alpha 155 of 255 gives black at about 61% opacity.
        rlLoading.setBackgroundColor(Color.argb(155, 0, 0, 0));
        // Because it is clickable and focusable, the overlay absorbs touches meant for the content
        // beneath it.
        rlLoading.setClickable(true);
        rlLoading.setFocusable(true);
        rlLoading.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ProgressBar progressBar = new ProgressBar(relativeLayout.getContext(), null, android.R.attr.progressBarStyle);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.yellow_base),
                PorterDuff.Mode.MULTIPLY);
        progressBar.setId(View.generateViewId());
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParams1);
        tvHint = new TextView(relativeLayout.getContext(), null, android.R.style.TextAppearance_Holo_Large);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The hint sits under the spinner, which is why the spinner needs a generated ID.
        layoutParams2.addRule(RelativeLayout.BELOW, progressBar.getId());
        layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, progressBar.getId());
        tvHint.setLayoutParams(layoutParams2);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        tvHint.setTextSize(20);
        tvHint.setTextColor(Color.WHITE);
        rlLoading.addView(progressBar);
        rlLoading.addView(tvHint);
        relativeLayout.addView(rlLoading);
        return relativeLayout;
    }

    /**
     * Returns a RelativeLayout holding the view. Unless the host activity window has
     * FLAG_FULLSCREEN, the view is placed below a spacer as tall as the status bar.
     */
    private RelativeLayout determineWindowFlag(View view) {
        int flag = getActivity().getWindow().getAttributes().flags;
        RelativeLayout layout = new RelativeLayout(view.getContext());
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The test is true when FLAG_FULLSCREEN is clear, meaning the status bar takes space at
        // the top.
        if ((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            LinearLayout statusBar = new LinearLayout(view.getContext());
            statusBar.setId(View.generateViewId());
            statusBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight()));
            // The spacer reuses the content's background so the strip matches it.
            statusBar.setBackground(view.getBackground());
            layout.addView(statusBar);
            // This cast holds because the view was given RelativeLayout params just above.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, statusBar.getId());
            layout.addView(view);
            return layout;
        }
        layout.addView(view);
        return layout;
    }

    /**
     * Reads the platform status_bar_height dimension. It returns 0 when that resource is absent,
     * which makes the spacer zero height.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so createListener cannot rely on views from the layout.
        createListener();
    }

    protected abstract void createListener();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setDialogLayoutParameter(dialog);
        return dialog;
    }

    /**
     * Sizes the window to the full display and centres it, with a transparent background and no
     * title.
     */
    private void setDialogLayoutParameter(Dialog dialog) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(displayMetrics.widthPixels, displayMetrics.heightPixels);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // requestFeature has to come before the dialog's content is set, which is why this runs
        // from onCreateDialog.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = 0;
        layoutParams.y = 0;
        // Applies the zeroed x and y offsets so the centred window is not shifted.
        dialog.onWindowAttributesChanged(layoutParams);
    }
}
