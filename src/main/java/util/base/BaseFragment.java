/*
 * Base class for screen fragments hosted by a BaseActivity and stacked by BaseNavigation. onCreate
 * applies the stored language, captures the host activity and builds a reusable spinner, caption
 * and modal dialog; onCreateView inflates the layout once and hands back the same view on later
 * calls. onCreateAnimation times the appear callbacks from the enter animation, and the
 * bViewAppear flag it sets gates the shared click listener and its cooldown. Subclasses also get
 * keyboard show and hide callbacks from a global layout listener, alert and toast helpers, and an
 * AsyncTask path where processTaskThread runs in the background and processTask receives its
 * result on the main thread.
 */
package util.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldetia.storage.PureCamParameter;

import plugin.app.AppLayerMethod;

@SuppressLint("HandlerLeak")
public abstract class BaseFragment extends Fragment {
    /**
     * Default cooldown in milliseconds after a handled click, during which further clicks through
     * the shared listener are dropped.
     */
    private static final long IGNORE_CLICK_TIME = 800;

    /**
     * Replaced in the constructor by the class name without its package (the enclosing class's
     * name for nested or anonymous subclasses).
     */
    protected String TAG = "BaseFragment";

    /**
     * Host activity; stays null when the host is not a BaseActivity, and most helpers below
     * dereference it.
     */
    protected BaseActivity main;

    /**
     * Set by BaseNavigation when this fragment is pushed onto its stack.
     */
    public BaseNavigation baseNavigation;
    /**
     * Root view, kept across onCreateView calls so a later call reuses it; cleared in onDestroy
     * only when bDestroyView is true.
     */
    public View view;

    /**
     * True until the first appear sequence runs, so baseViewWillAppear and baseViewDidAppear fire
     * once per fragment.
     */
    private boolean bFirstLoad = true;
    /**
     * Set when the enter animation ends, or at once without one, and cleared in onDestroy; clicks
     * are ignored while it is false.
     */
    private boolean bViewAppear;
    /**
     * When false, onDestroy keeps the view and skips the keyboard listener removal and
     * baseViewDestroy.
     */
    private boolean bDestroyView = true;

    private TextView mTvLoad;
    private ProgressBar mPdLoad;
    private AlertMask mAlertMask;
    protected boolean bLoading;
    private boolean bIgnoreClick;
    private BaseActivity.OnBaseAnimationStartListener onBaseAnimationStartListener;
    /**
     * Per-fragment cooldown; zero turns it off.
     */
    private long mIgnoreClickTime = IGNORE_CLICK_TIME;

    /**
     * Shared listener registered by addOnClickListener; forwards to the abstract onClick.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are dropped before the view has appeared and while a previous click's
            // cooldown is running.
            if (bViewAppear && !bIgnoreClick) {
                BaseFragment.this.onClick(v);
                // With a zero cooldown every click after appearance goes through and nothing is
                // locked.
                if (mIgnoreClickTime == 0) return;

                // E.g. with the default 800 ms, a second tap 300 ms after the first is ignored and
                // one at 900 ms is handled.
                bIgnoreClick = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bIgnoreClick = false;
                    }
                }, mIgnoreClickTime);
            }
        }
    };

    /**
     * Adapter that forwards the activity's back callback to this fragment's onBackPress.
     */
    protected BaseActivity.OnBackListener onBackListener = new BaseActivity.OnBackListener() {
        @Override
        public void onBackPress() {
            BaseFragment.this.onBackPress();
        }
    };

    /**
     * Lets addKeyboardEvent register the layout listener at most once, and tells onDestroy whether
     * to remove it.
     */
    private boolean bAddKeyboardListener;
    /**
     * Last reported keyboard state, so each show or hide callback fires only on a change.
     */
    private boolean bKeyboardShown;
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (BaseFragment.this.view == null) return;

            // r receives the window's visible display frame; only its top edge is used below.
            Rect r = new Rect();
            Window window = main.getWindow();
            View decorView = window.getDecorView();
            decorView.getWindowVisibleDisplayFrame(r);
            int visibleTopArea = r.top;
            // Screen height minus the visible top and this fragment's measured height is the space
            // the view does not fill, which grows when the view shrinks while the keyboard is up.
            int heightDiff = main.getScreenHeight() - visibleTopArea - BaseFragment.this.view.getMeasuredHeight();
            // Threshold is 9% of screen height; e.g. on a 2000 px screen a gap over 180 px counts
            // as the keyboard shown, and 180 or less as hidden.
            if (heightDiff > (int) (main.getScreenHeight() * 0.09f)) {
                if (!bKeyboardShown) {
                    bKeyboardShown = true;
                    keyboardDidShown();
                }
            } else {
                if (bKeyboardShown) {
                    bKeyboardShown = false;
                    keyboardDidHidden();
                }
            }
        }
    };

    /**
     * Strips the package from the class name; e.g. a.b.MainFragment gives MainFragment, and an
     * anonymous subclass declared in a.b.Host gives Host.
     */
    protected String getClassName() {
        String _strCName = "";
        Class mClass = this.getClass();
        Class enclsClass = mClass.getEnclosingClass();
        if (enclsClass != null) {
            _strCName = enclsClass.getName();
        } else {
            _strCName = mClass.getName();
        }
        // lastIndexOf returns -1 when there is no dot, so the whole name is kept.
        return _strCName.substring(_strCName.lastIndexOf(".") + 1);
    }

    /**
     * Handler on the thread that creates the fragment; it only queues the runnables posted below
     * and handles no messages itself.
     */
    @SuppressLint("HandlerLeak")
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public BaseFragment() {
        // Runs during construction, so TAG holds the concrete subclass's name rather than the
        // default.
        TAG = getClassName();
    }

    protected <T extends View> T getViewById(int resId) {
        // Only valid after onCreateView has set view; the return type is inferred from the caller.
        return this.view.findViewById(resId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The language is switched first, before the superclass creation and before any view of
        // this fragment is inflated.
        PureCamParameter pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        String language = pureCamParameter.getLanguageString();
        AppLayerMethod.switchLanguage(getContext(), language);
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // Only a BaseActivity host is kept; otherwise main stays null.
        if (activity instanceof BaseActivity) {
            this.main = (BaseActivity) getActivity();
        }
        // setListener runs before the loading widgets exist and before any view is inflated.
        setListener();

        // Spinner and caption are built once here and attached only when setProgressDialogShow
        // shows them; the generated id lets the caption sit below the spinner.
        mPdLoad = new ProgressBar(main);
        mPdLoad.setId(View.generateViewId());
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mPdLoad.setLayoutParams(rlp);

        mTvLoad = new TextView(main);
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.BELOW, mPdLoad.getId());
        // Margin is in raw pixels.
        rlp.topMargin = 15;
        mTvLoad.setLayoutParams(rlp);

        // Modal dialog shown when setProgressDialogShow is called with bPost; not cancelable
        // unless setProgressDialogCancelable changes it.
        mAlertMask = new AlertMask(main);
        mAlertMask.setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //reuse the view that was already created
        if (this.view != null) {
            return view;
        }
        // -1 means no layout; the superclass then supplies the view, which by default is null.
        if (getLayoutResource() != -1) {
            this.view = inflater.inflate(getLayoutResource(), container, false);
            // A clickable root consumes touches, so they do not reach fragments stacked beneath it
            // in the same container.
            this.view.setClickable(true);
        } else {
            this.view = super.onCreateView(inflater, container, savedInstanceState);
        }
        return this.view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // viewDidLoad runs synchronously each time a view is created; viewDidPost is posted to the
        // view's queue, so it runs after the current pass of main-thread work.
        viewDidLoad();
        view.post(new Runnable() {
            @Override
            public void run() {
                viewDidPost();
            }
        });
    }

    /**
     * Times the appear callbacks from the enter animation; with nextAnim 0 it returns null and the
     * fragment appears without animation, while exit transitions leave the flags untouched.
     */
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation anim = null;
        if (nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(main, nextAnim);
        }
        if (enter) {
            if (anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Will-appear fires at animation start and did-appear only at its end,
                        // both only on the first appearance.
                        if (bFirstLoad) {
                            baseViewWillAppear();
                        }
                        // BaseNavigation's listener starts the outgoing fragment's animation here.
                        if (onBaseAnimationStartListener != null) {
                            onBaseAnimationStartListener.onStart();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (onBaseAnimationStartListener != null) {
                            onBaseAnimationStartListener.onEnd();
                        }

                        // Clicks are accepted only from here on.
                        bViewAppear = true;

                        if (bFirstLoad) {
                            bFirstLoad = false;
                            baseViewDidAppear();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                // Without an animation both appear callbacks run at once, will-appear first.
                bViewAppear = true;
                if (bFirstLoad) {
                    bFirstLoad = false;

                    baseViewWillAppear();
                    baseViewDidAppear();
                }
            }
        }
        return anim;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        bViewAppear = false;
        if (this.view != null) {
            // The view is detached from its parent before it is dropped or kept.
            ViewParent parent = this.view.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(this.view);
            }
            // With setFragmentDestroyView(false) the view, the keyboard listener and
            // baseViewDestroy are all left in place.
            if (bDestroyView) {
                if (bAddKeyboardListener) {
                    // The keyboard listener is removed only here, and only when the view is
                    // dropped. The view is detached by now and would hand out a new observer of
                    // its own, so the listener is removed from the window's observer it joined.
                    main.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
                }
                this.view = null;
                // baseViewDestroy runs only when the view is actually dropped.
                baseViewDestroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clears the activity-level loading state whenever the view is torn down, even if
        // setLoading was never called.
        main.setLoading(false);
        super.onDestroyView();
    }

    /**
     * Return a layout resource id, or -1 to fall back to the superclass view.
     */
    protected abstract int getLayoutResource();

    /**
     * Called from onCreate before any view exists; main is already set if the host is a
     * BaseActivity.
     */
    protected abstract void setListener();

    /**
     * Receives clicks from views registered with addOnClickListener once they pass the appear
     * check and cooldown.
     */
    protected abstract void onClick(View v);

    /**
     * Reached through onBackListener.
     */
    protected abstract void onBackPress();

    /**
     * Called each time onViewCreated runs, with view already set.
     */
    protected abstract void viewDidLoad();

    protected void viewDidPost() {

    }

    /**
     * Called once, when the first enter animation ends or at once when there is none.
     */
    protected abstract void baseViewDidAppear();

    /**
     * Called once, at the start of the first enter animation or just before baseViewDidAppear when
     * there is none.
     */
    protected void baseViewWillAppear() {

    }

    protected void baseViewReAppear() {

    }

    /**
     * Called from onDestroy after the view is dropped.
     */
    protected void baseViewDestroy() {

    }

    /**
     * Inflates with no parent, so the root's XML layout params are not applied and the caller must
     * attach the view.
     */
    protected View getViewLoad(int resId) {
        LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(resId, null);
    }

    protected void addOnClickListener(View v) {
        v.setOnClickListener(onClickListener);
    }

    /**
     * All views share one listener and therefore one cooldown.
     */
    protected void addOnClickListener(View... v) {
        for (View view : v) {
            view.setOnClickListener(onClickListener);
        }
    }

    /**
     * Pass false before destruction to keep the view and skip baseViewDestroy in onDestroy.
     */
    protected void setFragmentDestroyView(boolean bDestroyView) {
        this.bDestroyView = bDestroyView;
    }

    protected boolean isViewAppear() {
        return bViewAppear;
    }

    /**
     * Needs view, so call it from viewDidLoad or later; repeated calls register only once.
     */
    protected void addKeyboardEvent() {
        if (!bAddKeyboardListener) {
            bAddKeyboardListener = true;
            view.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }
    }

    protected void keyboardDidShown() {
    }

    protected void keyboardDidHidden() {
    }

    protected final String getResourceString(int resId) {
        return main.getResources().getString(resId);
    }

    protected final int getResourceColor(int resId) {
        int color;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = ContextCompat.getColor(main, resId);
        } else {
            //noinspection deprecation
            color = main.getResources().getColor(resId);
        }
        return color;
    }

////////////////////////////////////////////////////////////////////////////////
//Keyboard
////////////////////////////////////////////////////////////////////////////////

    public void showKeyboard(EditText etInput) {
        // Delegates to the host activity.
        main.showKeyboard(etInput);
    }

    public void hideKeyboard(EditText etInput) {
        main.hideKeyboard(etInput);
    }

////////////////////////////////////////////////////////////////////////////////
//Alert & Toast
////////////////////////////////////////////////////////////////////////////////

    public void setLoading(boolean bLoading) {
        // The local flag is kept for subclasses; the activity owns the visible state.
        this.bLoading = bLoading;
        main.setLoading(bLoading);
    }

    /**
     * setProgressDialogShow(bShow,bPost,"");
     */
    public void setProgressDialogShow(boolean bShow, boolean bPost) {
        setProgressDialogShow(bShow, bPost, "");
    }

    /**
     * setProgressDialogShow(bShow,bPost,msg,0);
     */
    public void setProgressDialogShow(boolean bShow, boolean bPost, String msg) {
        setProgressDialogShow(bShow, bPost, msg, 0);
    }

    /**
     * Spinner and caption are added to this fragment's root, so view must be a ViewGroup, and a
     * RelativeLayout for the centring rules to apply; each is first detached because a view can
     * have only one parent.
     */
    public void setProgressDialogShow(final boolean bShow, boolean bPost, String msg, @ColorInt int color) {
        if (bShow) {
            if (mPdLoad.getParent() != null) {
                ((ViewGroup) mPdLoad.getParent()).removeView(mPdLoad);
            }
            ((ViewGroup) view).addView(mPdLoad);

            if (mTvLoad.getParent() != null) {
                ((ViewGroup) mTvLoad.getParent()).removeView(mTvLoad);
            }
            mTvLoad.setText(msg);
            // A color of 0 keeps the caption's current color, so fully transparent black cannot be
            // set this way.
            if (color != 0) {
                mTvLoad.setTextColor(color);
            }
            ((ViewGroup) view).addView(mTvLoad);
        } else {
            if (mPdLoad.getParent() != null) {
                ((ViewGroup) mPdLoad.getParent()).removeView(mPdLoad);
            }
            if (mTvLoad.getParent() != null) {
                ((ViewGroup) mTvLoad.getParent()).removeView(mTvLoad);
            }
        }

        // Without bPost only the inline spinner changes and the modal dialog is left as it is.
        if (!bPost) {
            return;
        }

        // Showing or dismissing the dialog is posted, so it happens after the current main-thread
        // work rather than immediately.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bShow) {
                    mAlertMask.show();
                } else {
                    mAlertMask.dismiss();
                }
            }
        });
    }

    public void setProgressDialogCancelable(boolean bCancelable) {
        mAlertMask.setCancelable(bCancelable);
    }

    public void setProgressDialogMessage(String msg) {

    }

    /**
     * Plain AlertDialog with no content, used only as a modal mask over the screen.
     */
    private class AlertMask extends AlertDialog {
        protected AlertMask(Context context) {
            super(context);
        }
    }

    public AlertDialog showAlert(String title, String message) {
        return showAlert(title, message, null, null, null);
    }

    public AlertDialog showAlert(int strTitle, int strMessage) {
        return showAlert(strTitle, strMessage, 0, 0, null);
    }

    public AlertDialog showAlert(String title, String message, String buttonNeutral) {
        return showAlert(title, message, buttonNeutral, null, null);
    }

    public AlertDialog showAlert(int strTitle, int strMessage, int strButtonNeutral) {
        return showAlert(strTitle, strMessage, strButtonNeutral, 0, null);
    }

    /**
     * Ids of 0 or less skip that part; setCancelable(false) means only a button, or code holding
     * the returned dialog, can close it.
     */
    public AlertDialog showAlert(int strTitle, int strMessage, int strButtonNeutral, int strButtonPositive, DialogInterface.OnClickListener positive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        if (strTitle > 0) {
            builder.setTitle(strTitle);
        }
        if (strMessage > 0) {
            builder.setMessage(strMessage);
        }
        builder.setCancelable(false);
        if (strButtonNeutral > 0) {
            // The neutral button has no listener, so pressing it only dismisses the dialog.
            builder.setNeutralButton(strButtonNeutral, null);
        }
        if (strButtonPositive > 0) {
            builder.setPositiveButton(strButtonPositive, positive);
        }

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * null skips a part; unlike the id variant this one leaves the dialog cancelable.
     */
    public AlertDialog showAlert(String title, String message, String buttonNeutral, String buttonPositive, DialogInterface.OnClickListener positive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (buttonNeutral != null) {
            builder.setNeutralButton(buttonNeutral, null);
        }
        if (buttonPositive != null) {
            builder.setPositiveButton(buttonPositive, positive);
        }

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public void showToast(String message, boolean longToast) {
        Toast.makeText(main, message, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public void showToast(int message, boolean longToast) {
        Toast.makeText(main, message, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

////////////////////////////////////////////////////////////////////////////////
//Tasks
////////////////////////////////////////////////////////////////////////////////

    protected void processTask(int action, Object result) {
    }

    /**
     * Runs on the AsyncTask worker thread; the default returns its input, so processTask receives
     * the parameter itself.
     */
    protected Object processTaskThread(int action, Object object) {
        return object;
    }

    /**
     * Runs r on the handler's thread after delay ms; nothing here removes pending runnables when
     * the fragment is destroyed.
     */
    public void performRunnable(final Runnable r, long delay) {
        mHandler.postDelayed(r, delay);
    }

    /**
     * cmd travels as a string and is parsed back in doInBackground; each call creates a new task
     * on AsyncTask's default executor.
     */
    protected void addLoadTask(int cmd, Object parameter) {
        LoadTask mLoadTask = new LoadTask();
        mLoadTask.execute(String.valueOf(cmd), parameter);
    }

    protected void addLoadThread(Runnable run) {
        // Plain thread with no tie to the lifecycle; post results back with sendHandle.
        Thread thread = new Thread(run);
        thread.start();
    }

    protected void sendHandle(Runnable run) {
        mHandler.post(run);
    }

    protected void sendHandleDelayed(Runnable run, long delay) {
        mHandler.postDelayed(run, delay);
    }

    /**
     * action is written in doInBackground and read in onPostExecute; AsyncTask orders these two
     * steps, so the main thread sees the value.
     */
    protected class LoadTask extends AsyncTask<Object, Void, Object> {
        private int action = 0;

        @Override
        protected Object doInBackground(Object... params) {
            // params[0] must be the string form of an int; params[1] is passed on as is.
            action = Integer.valueOf((String) params[0]);
            return processTaskThread(action, params[1]);
        }

        @Override
        protected void onPostExecute(Object object) {
            processTask(action, object);
        }
    }

    /**
     * Set by BaseNavigation before the fragment is added and read in the enter animation
     * callbacks.
     */
    public void setOnBaseAnimationStartListener(BaseActivity.OnBaseAnimationStartListener onBaseAnimationStartListener) {
        this.onBaseAnimationStartListener = onBaseAnimationStartListener;
    }

    /**
     * 0 turns off the click cooldown; the new value applies from the next handled click.
     */
    public void setIgnoreClickTime(long time) {
        mIgnoreClickTime = time;
    }
}
