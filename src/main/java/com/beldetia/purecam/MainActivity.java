/*
 * Hosts the app's main screen as fragments placed into frame containers: an info panel, a side
 * menu, main and driving content areas, and a toast strip. Intent extras choose which menu index
 * opens at start. The menu and info panels slide horizontally in opposite directions, and the
 * toast strip slides vertically. The menu flag, the toast flag and the exit flag are shared
 * between the animation, back-press and exit methods. Back press exits only on a second press
 * within about one second, and only while the main content is a register or DVR fragment.
 */
package com.beldetia.purecam;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.beldetia.purecam.about.AboutQuickTutorDialog;
import com.beldetia.purecam.info.InfoFragment;
import com.beldetia.purecam.info.ToastFragment;
import com.beldetia.purecam.menu.MenuFragment;
import com.beldetia.purecam.mydvr.MyDvrFragment;
import com.beldetia.purecam.mydvr.MyRegisterFragment;
import com.beldetia.storage.PureCamParameter;

import me.leolin.shortcutbadger.ShortcutBadger;

import plugin.app.AppLayerMethod;
import plugin.base.MaterialBaseActivity;

public class MainActivity extends MaterialBaseActivity {
    public static final String TAG = "MainActivity";

    private FrameLayout flInfo;
    private FrameLayout flMenu;
    private FrameLayout flMain;
    private FrameLayout flDriving;
    private FrameLayout flToast;
    private RelativeLayout rlParent;

    /**
     * Starts false and is flipped on every switchMenuAndInfo call; while it is true the menu and
     * info panels sit translated off screen, to the left and to the right.
     */
    private boolean isMenuOpen = false;
    /**
     * True only between start and end of a toast animation, as set by getAnimationListener;
     * switchToastMsg refuses new moves while it is set.
     */
    private boolean isToastActive = false;
    /**
     * Armed by the first qualifying back press in exitApp and cleared by a background thread after
     * about one second.
     */
    private boolean isFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();

        setInitFragment();
        setTutorialDialog();

        // Installed only after the views and fragments are set up, so it covers uncaught
        // exceptions on any thread from this point on.
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler(getFilesDir().getPath()));
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Only runs on API 23 to 25, because getActiveNotifications needs API 23; the badge count
        // is cleared only when none of the app's notifications are still showing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            if (notifications.length == 0) {
                ShortcutBadger.removeCount(getApplicationContext());
            }
        }

        // Reapplies the stored language on every resume, so a change made elsewhere takes effect
        // when the screen returns.
        AppLayerMethod.switchLanguage(this, new PureCamParameter(getApplicationContext()).getLanguageString());
    }

    /**
     * The first-open flag is cleared before the dialog is shown, so the tutorial appears once even
     * if it is dismissed at once.
     */
    private void setTutorialDialog(){
        PureCamParameter parameter = new PureCamParameter(this);
        if (parameter.isFirstOpen()) {
            parameter.setFirstOpen(false);
            AboutQuickTutorDialog.newInstance(0, true).show(getSupportFragmentManager(), "AboutQuickTutorDialog");
        }
    }

    /**
     * Keeps exactly one of the two content containers visible and removes the fragment of the one
     * being hidden: true shows flMain and empties flDriving, false shows flDriving and empties
     * flMain; commit is asynchronous, so the removal lands after this returns.
     */
    public void switchMainContentLayout(boolean isDriving) {
        if (isDriving) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flDriving);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            flDriving.setVisibility(View.GONE);
            flMain.setVisibility(View.VISIBLE);
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flMain);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            flDriving.setVisibility(View.VISIBLE);
            flMain.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters only for placement: info first, then the menu with an index taken from extras,
     * then the toast strip. A missing extra makes getInt return 0, which matches neither 161 nor
     * 162, so the default index 2 is used.
     */
    private void setInitFragment(){
        replaceFragmentSlide(R.id.flInfo, Gravity.RIGHT, InfoFragment.newInstance(), "InfoFragment");
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getInt(BUNDLE_MENU_INDEX) == BUNDLE_MENU_VALUE_DRIVING) {
            replaceFragmentSlide(R.id.flMenu, Gravity.START, MenuFragment.newInstance(2), "MenuFragment");
            P2PApplication app = (P2PApplication) getApplication();
            // Stores the DID passed with the driving extra on the application so other screens can
            // read it.
            app.mEmergencyDID = bundle.getString(BUNDLE_DID);
            // Below API 23 onResume never clears the badge, so it is cleared here instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ShortcutBadger.removeCount(getApplicationContext());
            }
        } else if (bundle != null && bundle.getInt(BUNDLE_MENU_INDEX) == BUNDLE_MENU_VALUE_LANGUAGE) {
            replaceFragmentSlide(R.id.flMenu, Gravity.START, MenuFragment.newInstance(6), "MenuFragment");
        } else {
            replaceFragmentSlide(R.id.flMenu, Gravity.START, MenuFragment.newInstance(2), "MenuFragment");
        }
        replaceFragmentSlide(R.id.flToast, 0, ToastFragment.newInstance(), "ToastFragment");
    }

    private void initView (){
        flInfo = findViewById(R.id.flInfo);
        flMenu = findViewById(R.id.flMenu);
        flMain = findViewById(R.id.flMain);
        flDriving = findViewById(R.id.flDriving);
        flToast = findViewById(R.id.flToast);
        rlParent = findViewById(R.id.rlParent);
    }

    private boolean switchMenuAndInfo() {
        return switchMenuAndInfo(null, null, null);
    }

    /**
     * Width is read at call time; before layout it is 0 and the panels do not move. The optional
     * view is shown when the panels return to 0 and hidden when they slide away. The two extra
     * animators join the set only when both are non-null; passing just one drops it.
     */
    public boolean switchMenuAndInfo(View view, ObjectAnimator objectAnimator, ObjectAnimator objectAnimator2){
        if (isMenuOpen()){ //menu is open
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            ObjectAnimator animatorMenu = getTranslateXAni(flMenu, -flMenu.getWidth(), 0);
            ObjectAnimator animatorInfo = getTranslateXAni(flInfo, flInfo.getWidth(), 0);
            AnimatorSet animatorSet = new AnimatorSet();
            if (objectAnimator != null && objectAnimator2 != null) {
                animatorSet.playTogether(animatorMenu, animatorInfo, objectAnimator, objectAnimator2);
            } else {
                animatorSet.playTogether(animatorMenu, animatorInfo);
            }
            animatorSet.start();
        }else{//menu is close
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            ObjectAnimator animatorMenu = getTranslateXAni(flMenu, 0, -flMenu.getWidth());
            ObjectAnimator animatorInfo = getTranslateXAni(flInfo, 0, flInfo.getWidth());
            AnimatorSet animatorSet = new AnimatorSet();
            if (objectAnimator != null && objectAnimator2 != null) {
                animatorSet.playTogether(animatorMenu, animatorInfo, objectAnimator, objectAnimator2);
            } else {
                animatorSet.playTogether(animatorMenu, animatorInfo);
            }
            animatorSet.start();
        }
        // The flag flips after the animations start, and the returned value is its old state. For
        // example, the first call slides the panels away, sets the flag true and returns false.
        isMenuOpen = !isMenuOpen;
        return !isMenuOpen;
    }

    public boolean isMenuOpen(){
        return isMenuOpen;
    }

    public boolean isToastActive() {
        return isToastActive;
    }

    /**
     * Returns false and does nothing while a toast animation is still running. Showing moves
     * flToast from 0 to minus its height, and hiding moves it back to 0.
     */
    public boolean switchToastMsg(boolean isShow){
        if (isToastActive) {
            return false;
        }

        if (isShow){ // show
            ObjectAnimator animatorToastShow = getTranslateYAni(flToast, 0, -flToast.getHeight());
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(getAnimationListener());
            animatorSet.playTogether(animatorToastShow);
            animatorSet.start();
        }else{
            ObjectAnimator animatorToastHide = getTranslateYAni(flToast, -flToast.getHeight(), 0);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(getAnimationListener());
            animatorSet.playTogether(animatorToastHide);
            animatorSet.start();
        }
        return true;
    }

    private Animator.AnimatorListener getAnimationListener() {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isToastActive = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isToastActive = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flMain);
        if (fragment instanceof MyRegisterFragment || fragment instanceof MyDvrFragment){
            exitApp();
        } else{
            // On other screens back just brings the panels back if they are slid away, then resets
            // the menu selection to index 2.
            if (isMenuOpen()) {
                switchMenuAndInfo();
            }
            Fragment fragmentMenu = getSupportFragmentManager().findFragmentById(R.id.flMenu);
            if (fragmentMenu instanceof MenuFragment){
                ((MenuFragment)fragmentMenu).setCurrentlyMenuIndex(2);
            }
        }
    }

    /**
     * The first call shows a hint and arms isFinish. A second call within the one-second window
     * finishes the activity; after that, a new first press is needed.
     */
    private void exitApp(){
        if (isFinish){
            finish();
        }else{
            isFinish = true;
            Toast.makeText(this, R.string.main_exit, Toast.LENGTH_LONG).show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    isFinish = false;
                }
            }).start();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        View decorView = getWindow().getDecorView();
        // On API 19 and above, sticky immersive full screen is applied only when focus is gained.
        // Below 19 the older flags are applied on every focus change, including when focus is
        // lost.
        if (Build.VERSION.SDK_INT >= 19) {
            if (hasFocus) {
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                |View.SYSTEM_UI_FLAG_FULLSCREEN
                                |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
        else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    |View.SYSTEM_UI_FLAG_FULLSCREEN
                    |View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * Int pixel values are passed to a float translationX animator; the motion is linear and lasts
     * ANIMATION_DURATION milliseconds.
     */
    public ObjectAnimator getTranslateXAni(View view, int startValue, int endValue){
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", startValue, endValue);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(ANIMATION_DURATION);
        return animator;
    }

    /**
     * Same as getTranslateXAni but on translationY, and uses the shorter toast duration.
     */
    public ObjectAnimator getTranslateYAni(View view, int startValue, int endValue){
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", startValue, endValue);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(ANIMATION_DURATION_TOAST);
        return animator;
    }

    /**
     * Brings the panels back if they are slid away, selects menu index 2 and drops the
     * keep-screen-on flag.
     */
    public void switchToMyDVR(){
        if (isMenuOpen()) {
            switchMenuAndInfo();
        }
        Fragment fragmentMenu = getSupportFragmentManager().findFragmentById(R.id.flMenu);
        if (fragmentMenu instanceof MenuFragment){
            ((MenuFragment)fragmentMenu).setCurrentlyMenuIndex(2);
        }
        setScreenKeepOn(false);
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on this activity's window only.
     */
    public void setScreenKeepOn(boolean isKeepOn) {
        if (isKeepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Extra key whose value is matched against 161 or 162 in setInitFragment; BUNDLE_DID names the
     * extra holding the DID string.
     */
    public final static String BUNDLE_MENU_INDEX = "bundle_menu_index";
    public final static int BUNDLE_MENU_VALUE_DRIVING = 161;
    public final static int BUNDLE_MENU_VALUE_LANGUAGE = 162;
    public final static String BUNDLE_DID = "bundle_did";

    /**
     * Durations in milliseconds. They are public and not final, so a change affects every animator
     * built after it.
     */
    public static int ANIMATION_DURATION = 300;
    public static int ANIMATION_DURATION_TOAST = 150;
}
