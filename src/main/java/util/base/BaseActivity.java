/*
 * Builds an activity base class whose layout is made in code: a white container, which holds a
 * stack of fragments, stacked with a centered progress bar. A fragment stack and a map of
 * navigation objects keyed by root id work together with a current navigation id, which decides
 * where back presses go. Receivers registered through the activity are tracked so that finish can
 * unregister them. An image and video getter runs in steps: a setter stores the crop or size
 * settings and the listener, then starts the camera or a picker after a permission check.
 * onActivityResult feeds processImageResult, which may chain into a crop step and then decodes,
 * rotates, scales and delivers the result. Temporary files live in an external storage folder
 * named after the package, which onDestroy deletes.
 */
package util.base;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.hermitlinadk.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every fragment transaction here adds into the view whose id is mRootID, so that view must stay
 * in the content hierarchy that onCreate sets up.
 */
public class BaseActivity extends AppCompatActivity
{
    private static final String TAG = "BaseActivity";
    /**
     * Holds the name of the external storage folder used for the temporary photo and crop files.
     * onCreate sets it to the package name, and onDestroy deletes the folder by this name.
     */
    private String mRootDirName = "";
    /**
     * Gives the anonymous listener in pushFragment, and popFragment, a Context for loading
     * animations.
     */
    private BaseActivity mThis;
    /**
     * The screen metrics are captured once, in pixels, in onCreate; nothing in this class
     * refreshes them afterwards.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private int mDensityDpi;
    private float mDensity;
    /**
     * Outer layout set as the content view. It holds mRootView and the progress bar, and
     * getRootView returns it.
     */
    private RelativeLayout mParent;
    /**
     * Container for every fragment this class pushes; its id is mRootID.
     */
    private RelativeLayout mRootView;
    private ProgressBar mProgressBar;
    /**
     * Each registerReceiver override appends to this list, one entry per call. finish unregisters
     * every entry.
     */
    private @NonNull ArrayList<BroadcastReceiver> mReceiverAry;
    /**
     * The last element is the top of the stack; popFragment and onBackPressed both work on the
     * last index.
     */
    private @NonNull ArrayList<BaseFragment> mBaseFgtAry; //fragment stack
    /**
     * One navigation per root id. addNavigation keeps the first object registered for an id.
     */
    private @NonNull HashMap<Integer, BaseNavigation> mNvgHMap;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mThis = this;

        // Reads the pixel size and density of the default display into the screen fields.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        mDensity = dm.density;
        mDensityDpi = dm.densityDpi;

        mRootDirName = getPackageName();
        // The collections are created here, so every method that touches them needs onCreate to
        // have run first.
        mReceiverAry = new ArrayList<>();
        mBaseFgtAry = new ArrayList<>();
        mNvgHMap = new HashMap<>();

        mRootView = new RelativeLayout(this);
        // FragmentTransaction.add targets its container by id, so the root view needs a unique
        // one. The same value marks the state in which no navigation is current.
        mRootID = View.generateViewId();
        mRootView.setId(mRootID);
        mRootView.setBackgroundColor(Color.WHITE);
        mParent = new RelativeLayout(getApplicationContext());
        mParent.addView(mRootView);
        // The bar is added after the root view, so it sits above it in drawing order. It starts
        // INVISIBLE.
        addLoadingBar(mParent);
        setContentView(mParent);
    }

    /**
     * Creates the centered, wrap-content progress bar, adds it to the given layout, and stores it
     * in mProgressBar, which setLoading needs.
     */
    private void addLoadingBar(RelativeLayout rl)
    {
        mProgressBar = new ProgressBar(getApplicationContext());
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams
                        .WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgressBar.setLayoutParams(lp);
        mProgressBar.setVisibility(View.INVISIBLE);
        rl.addView(mProgressBar);
    }

    /**
     * Crossfades between the fragment container and the spinner using alpha animations.
     * bringToFront reorders the children of mParent so that the side being shown is drawn on top.
     */
    public void setLoading(boolean bLoading)
    {
        // After the first call the bar stays VISIBLE and is hidden only through alpha 0. So this
        // branch runs on the first call, or while an ancestor is not shown, because isShown also
        // checks ancestors.
        if(!mProgressBar.isShown())
        {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        if(bLoading)
        {
            // The container vanishes at once through INVISIBLE. Fading its alpha to 0 makes the
            // later fade back in start from 0.
            mRootView.setVisibility(View.INVISIBLE);
            mRootView.animate().alpha(0.0f).setInterpolator(new AccelerateInterpolator()).start();
            mProgressBar.animate().alpha(1.0f).setInterpolator(new AccelerateInterpolator()).start();
            mProgressBar.bringToFront();
        }
        else
        {
            // Visibility returns at once while the alpha animates toward 1.
            mRootView.setVisibility(View.VISIBLE);
            mRootView.animate().alpha(1.0f).setInterpolator(new AccelerateInterpolator()).start();
            mProgressBar.animate().alpha(0.0f).setInterpolator(new AccelerateInterpolator()).start();
            mRootView.bringToFront();
        }
    }

    /**
     * Set by each setImageGetter method, which replaces any earlier listener. Every result path
     * checks it for null before calling it.
     */
    private OnImageGetterListener onImageGetterListener;
    //state is not saved
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {

    }
    /**
     * When the activity's own stack is current, the top fragment's back listener runs, and the
     * activity closes only if the stack held one fragment or none. When a navigation is current,
     * its top fragment is notified first, and handling stops there if that navigation holds more
     * than one fragment. Otherwise the root becomes current again and the root stack is handled
     * the same way. Example: a navigation with 1 fragment over a root stack of 3 notifies both top
     * fragments and keeps the activity open.
     */
    @Override
    public void onBackPressed()
    {
        // This is computed before any listener runs, so a listener that pops the stack does not
        // change whether the activity closes.
        boolean bCloseActivity = (mBaseFgtAry.size() <= 1);
        if(mNavigationRootID == mRootID)
        {
            if(mBaseFgtAry.size() > 0)
            {
                // The top fragment's onBackListener is called without a null check, so every
                // pushed fragment must have one set. Popping the fragment is left to that
                // listener.
                mBaseFgtAry.get(mBaseFgtAry.size()-1).onBackListener.onBackPress();
            }

            if(bCloseActivity)
            {
                super.onBackPressed();
            }
        }
        else
        {
            boolean bCloseNavigation = true;
            // A navigation id that is not in the map gives null, and the code then falls through
            // to the root handling below.
            BaseNavigation nvg = mNvgHMap.get(mNavigationRootID);
            if(nvg != null)
            {
                ArrayList<BaseFragment> baseFgtAry = nvg.getBaseFragments();
                bCloseNavigation = (baseFgtAry.size() <= 1);
                if(baseFgtAry.size() > 0)
                {
                    baseFgtAry.get(baseFgtAry.size()-1).onBackListener.onBackPress();
                }

                // The navigation still has fragments under its top one, so it stays current and
                // the root stack is left alone.
                if(!bCloseNavigation)
                {
                    return;
                }
            }

            // The navigation is treated as closed: later back presses go to the activity's own
            // stack.
            mNavigationRootID = mRootID;

            if(mBaseFgtAry.size() > 0)
            {
                mBaseFgtAry.get(mBaseFgtAry.size()-1).onBackListener.onBackPress();
            }

            if(bCloseActivity)
            {
                super.onBackPressed();
            }
        }
    }
    @Override
    public void finish()
    {
        // Calls super.unregisterReceiver directly, because the override would remove from
        // mReceiverAry while this loop iterates over it.
        for(BroadcastReceiver br : mReceiverAry)
        {
            super.unregisterReceiver(br);
        }
        mReceiverAry.clear();
        super.finish();
    }
    @Override
    protected void onDestroy()
    {
        // Deletes the temporary photo and crop folder only when external storage is mounted for
        // read and write.
        if(isExternalStorageEnable())
        {
            File rootDir = new File(Environment.getExternalStorageDirectory(), mRootDirName);
            if(rootDir.exists())
            {
                File[] allFiles = rootDir.listFiles();
                // Only the folder's direct files are deleted. rootDir.delete succeeds only if the
                // folder is empty afterwards.
                for(File file : allFiles)
                {
                    file.delete();
                }
                rootDir.delete();
            }
        }

        super.onDestroy();
    }

    //取代系統返回鍵
    public interface OnBackListener
    {
        public void onBackPress();
    }

    /**
     * pushFragment installs an implementation on the incoming fragment when a PUSH animation is
     * used. Its onStart slides the previous fragment out, and its onEnd removes the previous
     * fragment for jump pushes.
     */
    public interface OnBaseAnimationStartListener
    {
        public void onEnd();
        public void onStart();
    }

    //對Activity + 原生BroadcastReceiver的註冊
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler)
    {
        // The receiver is recorded before registering, so finish can unregister it later.
        // Registering the same receiver twice adds two entries.
        mReceiverAry.add(receiver);
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        mReceiverAry.add(receiver);
        return super.registerReceiver(receiver, filter);
    }
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        // Only receivers tracked in mReceiverAry reach the platform call. A receiver registered
        // through an overload that is not overridden here is not in the list, so this call ignores
        // it.
        if(mReceiverAry.remove(receiver))
        {
            super.unregisterReceiver(receiver);
        }
    }

    /**
     * The camera writes its photo to this file inside the package-named folder, and the crop step
     * writes to the file below.
     */
    private @NonNull final String TEMP_PHOTO_NAME = "image.jpg";
    private @NonNull final String TEMP_CROP_NAME = "image_crop.jpg";

    /**
     * These codes tell results apart in processImageResult. Camera video and picked video share
     * REQUEST_CODE_VIDEO.
     */
    private @NonNull final int REQUEST_CODE_IMAGE_CAMERA = 0xf500;
    private @NonNull final int REQUEST_CODE_IMAGE_GALLERY = 0xf501;
    private @NonNull final int REQUEST_CODE_IMAGE_CROP = 0xf502;
    private @NonNull final int REQUEST_CODE_VIDEO = 0xf503;

    //all navigationRootID
    private int mRootID = 0;
    //current navigationRootID
    private int mNavigationRootID = 0;
    //update navigationRootID to mRootID
    public void moveToRoot()
    {
        mNavigationRootID = mRootID;
    }

    //new navigation in current navigationRootID
    public void addNavigation(@NonNull BaseNavigation baseNvg)
    {
        int nvgRootID = baseNvg.getRootID();
        BaseNavigation nvg = mNvgHMap.get(nvgRootID);
        if(nvg == null)
        {
            mNvgHMap.put(nvgRootID, baseNvg);
        }
        mNavigationRootID = nvgRootID;
    }
    //remove navigation
    public void removeNavigation(@NonNull BaseNavigation baseNvg)
    {
        int nvgRootID = baseNvg.getRootID();
        mNvgHMap.remove(nvgRootID);
        moveToRoot();
    }
    //update navigationRootID for the navigation
    public void moveToNavigation(@NonNull BaseNavigation baseNvg)
    {
        mNavigationRootID = baseNvg.getRootID();
    }

    //new fragment in navigationRootID
    public void pushFragment(@NonNull BaseFragment baseFgt, boolean animated)
    {
        pushFragment(baseFgt, animated ? ViewAnimation.AnimationType.PUSH : ViewAnimation.AnimationType.NONE, ViewAnimation.Direction.RIGHT, false);
    }
    public void pushFragment(@NonNull BaseFragment baseFgt, ViewAnimation.AnimationType type, ViewAnimation.Direction direction)
    {
        pushFragment(baseFgt, type, direction, false);
    }
    //new fragment in navigationRootID and remove the previous one immediately
    public void pushFragmentJump(@NonNull BaseFragment baseFgt, boolean animated)
    {
        pushFragment(baseFgt, animated ? ViewAnimation.AnimationType.PUSH : ViewAnimation.AnimationType.NONE, ViewAnimation.Direction.RIGHT, true);
    }
    public void pushFragmentJump(@NonNull BaseFragment baseFgt, ViewAnimation.AnimationType type, ViewAnimation.Direction direction)
    {
        pushFragment(baseFgt, type, direction, true);
    }
    /**
     * Pushes onto mBaseFgtAry and adds into mRootView whatever navigation is current, then makes
     * the root current. With a PUSH animation, the previous fragment's slide-out and any jump
     * removal are deferred to the listener. Otherwise a jump removes the previous fragment right
     * after the add.
     */
    private void pushFragment(@NonNull final BaseFragment curFgt, ViewAnimation.AnimationType type, final ViewAnimation.Direction direction, final boolean bJump)
    {
        // The fragment is appended first, so the previous fragment is the second-to-last element.
        mBaseFgtAry.add(curFgt);
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction ft = mgr.beginTransaction();

        int nEnterAnimation = ViewAnimation.getEnterAnimID(type, direction);
        // The previous fragment gets a matching exit animation only for a PUSH that has a non-zero
        // enter animation.
        final boolean isUsePreviousAnimation = (type == ViewAnimation.AnimationType.PUSH) && (nEnterAnimation != 0);
        if(nEnterAnimation != 0)
        {
            // The exit animation is 0 because the previous fragment is not removed in this
            // transaction. Its slide-out is set on its view by the listener instead.
            ft.setCustomAnimations(nEnterAnimation, 0);
        }

        BaseFragment preFgt = null;
        if(mBaseFgtAry.size() >= 2)
        {
            preFgt = mBaseFgtAry.get(mBaseFgtAry.size() - 2);
        }

        final BaseFragment previousFgt = preFgt;
        if(isUsePreviousAnimation)
        {
            curFgt.setOnBaseAnimationStartListener(new OnBaseAnimationStartListener()
            {
                @Override
                public void onStart()
                {
                    if(previousFgt != null)
                    {
                        int nPrevAnimation;
                        // The previous view leaves on the side opposite the direction. Pushing
                        // from RIGHT, the default, uses left_out, and TOP uses bottom_out.
                        switch(direction)
                        {
                            case TOP:
                                nPrevAnimation = R.anim.bottom_out;
                                break;
                            case LEFT:
                                nPrevAnimation = R.anim.right_out;
                                break;
                            case BOTTOM:
                                nPrevAnimation = R.anim.top_out;
                                break;
                            case RIGHT:
                            default:
                                nPrevAnimation = R.anim.left_out;
                                break;
                        }
                        Animation animation = AnimationUtils.loadAnimation(mThis, nPrevAnimation);
                        previousFgt.getView().setAnimation(animation);
                    }
                }

                @Override
                public void onEnd()
                {
                    // For a jump, the previous fragment leaves only after the animation ends, so
                    // it stays visible while it slides out.
                    if(bJump && previousFgt != null)
                    {
                        mBaseFgtAry.remove(previousFgt);

                        FragmentManager mgr = getSupportFragmentManager();
                        FragmentTransaction ft = mgr.beginTransaction();
                        ft.remove(previousFgt);
                        ft.commitAllowingStateLoss();
                    }
                }
            });
        }
        else
        {
            // Clears any listener left from an earlier push of the same fragment, so it cannot
            // remove or animate a stale previous fragment.
            curFgt.setOnBaseAnimationStartListener(null);
        }

        // The new fragment is added on top of the previous one, which stays in the container.
        // commitAllowingStateLoss lets the commit run even after the state has been saved.
        ft.add(mRootView.getId(), curFgt);
        ft.commitAllowingStateLoss();

        // Without the deferred listener, a jump removes the previous fragment at once, in its own
        // transaction.
        if(bJump && previousFgt != null && !isUsePreviousAnimation)
        {
            mBaseFgtAry.remove(previousFgt);

            mgr = getSupportFragmentManager();
            ft = mgr.beginTransaction();
            ft.remove(previousFgt);
            ft.commitAllowingStateLoss();
        }

        moveToRoot();
    }
    //pop the top fragment in navigationRootID
    public void popFragment(boolean animated)
    {
        popFragment(animated ? ViewAnimation.AnimationType.PUSH : ViewAnimation.AnimationType.NONE, ViewAnimation.Direction.RIGHT);
    }
    /**
     * Leaves at least one fragment in the stack. The top is taken out of the list first, so the
     * fragment left on top is the one animated back in.
     */
    public void popFragment(ViewAnimation.AnimationType type, ViewAnimation.Direction direction)
    {
        if(mBaseFgtAry.size() <= 1)
        {
            //mRootID at least one fragment
            return;
        }

        BaseFragment curFgt = mBaseFgtAry.get(mBaseFgtAry.size()-1);
        mBaseFgtAry.remove(curFgt);

        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction ft = mgr.beginTransaction();

        int nExitAnimation = ViewAnimation.getExitAnimID(type, direction);
        if(nExitAnimation != 0)
        {
            // Only the exit animation is set, because this transaction only removes a fragment.
            ft.setCustomAnimations(0, nExitAnimation);

            if(type == ViewAnimation.AnimationType.PUSH)
            {
                BaseFragment previousFgt = mBaseFgtAry.size() > 0 ? mBaseFgtAry.get(mBaseFgtAry.size() - 1) : null;
                if(previousFgt != null)
                {
                    int nPrevAnimation;
                    // The revealed fragment enters from the side opposite the direction. RIGHT,
                    // the default, uses left_in.
                    switch(direction)
                    {
                        case TOP:
                            nPrevAnimation = R.anim.bottom_in;
                            break;
                        case LEFT:
                            nPrevAnimation = R.anim.right_in;
                            break;
                        case BOTTOM:
                            nPrevAnimation = R.anim.top_in;
                            break;
                        case RIGHT:
                        default:
                            nPrevAnimation = R.anim.left_in;
                            break;
                    }
                    Animation animation = AnimationUtils.loadAnimation(mThis, nPrevAnimation);
                    // The view is checked because a fragment whose view has not been created has
                    // none to animate.
                    if (previousFgt.getView() != null)
                    {
                        previousFgt.getView().setAnimation(animation);
                    }
                }
            }

        }
        ft.remove(curFgt);
        ft.commitAllowingStateLoss();
    }
    /**
     * Returns the field itself, not a copy, so changes made by callers change the stack directly.
     */
    public @NonNull ArrayList<BaseFragment> getBaseFragments()
    {
        return mBaseFgtAry;
    }
    //remove the certain fragment in navigationRootID, force remove
    public void removeFragment(int nIndex)
    {
        if(nIndex >= 0 && nIndex < mBaseFgtAry.size())
        {
            BaseFragment curFgt = mBaseFgtAry.get(nIndex);
            FragmentManager mgr = getSupportFragmentManager();
            FragmentTransaction ft = mgr.beginTransaction();
            ft.remove(curFgt);
            ft.commitAllowingStateLoss();
            mBaseFgtAry.remove(nIndex);
        }
    }
    //remove all the fragments in navigationRootID
    public void removeAllFragments()
    {
        // Removes from the top down, one transaction per fragment, then empties the list. With an
        // empty stack, the next back press on the root closes the activity without calling any
        // listener.
        for(int i = mBaseFgtAry.size()-1; i >= 0; i--)
        {
            BaseFragment curFgt = mBaseFgtAry.get(i);
            FragmentManager mgr = getSupportFragmentManager();
            FragmentTransaction ft = mgr.beginTransaction();
            ft.remove(curFgt);
            ft.commitAllowingStateLoss();
        }
        mBaseFgtAry.clear();
    }
    //remove all navigation, except mRootID
    public void removeAllNavigation()
    {
        mNvgHMap.clear();
        moveToRoot();
    }
    //get the view of activity after setContentView
    public RelativeLayout getRootView()
    {
        return mParent;
    }
    //device's screen width
    public int getScreenWidth()
    {
        return mScreenWidth;
    }
    //device's screen height
    public int getScreenHeight()
    {
        return mScreenHeight;
    }
    //device's screen density
    public int getScreenDensityDpi()
    {
        return mDensityDpi;
    }
    /**
     * Scale factor equal to densityDpi divided by 160; for example, 320 dpi gives 2.0.
     */
    public float getDensity()
    {
        return mDensity;
    }

    public final String getResourceString(int resID)
    {
        return getResources().getString(resID);
    }
    /**
     * The argument is a color resource id, not a color value.
     */
    public final int getResourceColor(int resID)
    {
        return getResources().getColor(resID);
    }

    //soft keyboard pans or resizes the window
    public void setSoftInputModePan()
    {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
    public void setSoftInputModeResize()
    {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    //show keyboard
    public void showKeyboard(EditText et)
    {
        // A null field is ignored. Focus is requested before the call so the input method targets
        // this field.
        if(et == null)
        {
            return;
        }

        et.requestFocus();
        InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); //获取InputMethodManager实例
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }
    //hide keyboard
    public void hideKeyboard(EditText et)
    {
        if(et == null)
        {
            return;
        }

        // Focus is cleared first, then the keyboard is hidden through the field's window token.
        et.clearFocus();
        InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); //获取InputMethodManager实例
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }
    //return true if external storage is mounted for read and write
    public boolean isExternalStorageEnable()
    {
        // Only MEDIA_MOUNTED counts; storage mounted read-only returns false.
        String state = Environment.getExternalStorageState();
        if(state.equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }

        return false;
    }
    //check network is enabled
    public boolean isNetworkEnabled()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Any active network info counts as enabled; its connected state is not checked.
        if(networkInfo != null)
        {
            return true;
        }
        return false;
    }
    //check location is enabled
    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Either the GPS provider or the network provider being enabled is enough.
        boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isGPS || isNetwork) {
          return true;
        } else {
          return false;
        }
    }

    //set color of status bar
    public void setStatusBarColor(int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            // Clearing the translucent flag and drawing system bar backgrounds are needed for
            // setStatusBarColor to show.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(color));
        }
    }

    //check the package is installed
    public boolean isAppInstalled(String packageName)
    {
        PackageManager pm = getPackageManager();
        try
        {
            // The lookup throws NameNotFoundException when the package is absent, which maps to
            // false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
    //launch another app, returns null if it has no launch intent
    public Intent intentApp(String packageName, Bundle bundle)
    {
        // Returns null when the package has no launch intent, and in that case nothing is started.
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if(intent != null)
        {
            if(bundle != null)
            {
                intent.putExtras(bundle);
            }
            startActivity(intent);
        }
        return intent;
    }
    public void intentSendEmail(String email)
    {
        // Opens an email composer addressed to the raw string appended after mailto:.
        Uri uri = Uri.parse("mailto:" + email);
        startActivity(new Intent(Intent.ACTION_SENDTO, uri));
    }
    public void intentDial(String phone)
    {
        // Opens the dialer with the number filled in; it does not place the call.
        Uri uri = Uri.parse("tel:" + phone);
        startActivity(new Intent(Intent.ACTION_DIAL, uri));
    }
    public void intentWeb(String url)
    {
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    public void intentMap(double latitude, double longitude)
    {
        // Builds a geo URI from the two doubles; for example, 25.5 and 121.0 give geo:25.5,121.0.
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    public void intentLocationSetting()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }
    public void intentShare(String text)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        startActivity(intent);
    }
    public void intentShare(String text, ArrayList<Uri> uriList)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        // The wildcard type lets the streams in uriList be of any kind alongside the text.
        intent.setType("*/*");
        startActivity(intent);
    }

    //capture a picture (.jpg)
    private File getTempPhotoFile()
    {
        // Creates only the package-named folder, one level under the storage root. The returned
        // file may not exist yet.
        File rootFile = new File(Environment.getExternalStorageDirectory(), mRootDirName);
        if(!rootFile.exists())
        {
            rootFile.mkdir();
        }
        return new File(rootFile, TEMP_PHOTO_NAME);
    }
    //crop the cropped picture after selected
    private Uri getTempCropUri()
    {
        // Gives the file URI that the crop step writes to and that processImageResult reads back.
        File rootFile = new File(Environment.getExternalStorageDirectory(), mRootDirName);
        if(!rootFile.exists())
        {
            rootFile.mkdir();
        }
        return Uri.fromFile(new File(rootFile, TEMP_CROP_NAME));
    }

    /**
     * Set to true only by setImageGetterCrop. It makes camera and gallery results go through the
     * crop step.
     */
    private boolean bImageCrop = false;
    /**
     * Target size of the result; 0 means no scaling. Only both values being positive turns on
     * getZoomBitmap and the crop aspect ratio.
     */
    private int mCropWidth;
    private int mCropHeight;
    /**
     * Holds the larger target side; for example, 800 by 600 gives 800. A value of 0 turns off
     * subsampled decoding.
     */
    private int mImageGetterSampleMinPixel = 0;
    public enum ImageGetterMode
    {
        cameraImage,
        cameraVideo,
        selectImage,
        selectVideo
    }

    /**
     * onImage serves both the camera and gallery paths. onVideo gets an open stream, a thumbnail
     * that may be null and a file name that may be null.
     */
    public interface OnImageGetterListener
    {
        public void onImage(Bitmap bitmap);
        public void onVideo(InputStream is, Bitmap thumbnail, String strFileName);
        public void onImageError();
        public void onVideoError();
    }

    //all return mode have no size limit
    public boolean setImageGetter(ImageGetterMode mode, OnImageGetterListener listener)
    {
        bImageCrop = false;
        mCropWidth = 0;
        mCropHeight = 0;
        mImageGetterSampleMinPixel = 0;
        onImageGetterListener = listener;

        return startImageGetter(mode);
    }
    //e.g. targetWidth:targetHeight = 4:3
    //image only, scaled to fit the target size
    public boolean setImageGetterSize(ImageGetterMode mode, int targetWidth, int targetHeight, OnImageGetterListener listener)
    {
        bImageCrop = false;
        mCropWidth = targetWidth;
        mCropHeight = targetHeight;
        mImageGetterSampleMinPixel = mCropWidth <= mCropHeight ? mCropHeight : mCropWidth;
        onImageGetterListener = listener;

        if(mode == ImageGetterMode.cameraImage || mode == ImageGetterMode.selectImage)
        {
            return startImageGetter(mode);
        }
        else
        {
            return false;
        }
    }
    //e.g. targetWidth:targetHeight = 4:3
    //mode have size limit, fixed aspect ratio
    public boolean setImageGetterCrop(ImageGetterMode mode, int targetWidth, int targetHeight, OnImageGetterListener listener)
    {
        bImageCrop = true;
        mCropWidth = targetWidth;
        mCropHeight = targetHeight;
        mImageGetterSampleMinPixel = mCropWidth <= mCropHeight ? mCropHeight : mCropWidth;
        onImageGetterListener = listener;

        if(mode == ImageGetterMode.cameraImage || mode == ImageGetterMode.selectImage)
        {
            return startImageGetter(mode);
        }
        else
        {
            return false;
        }
    }

    //start the camera or picker for the mode
    private boolean startImageGetter(ImageGetterMode mode)
    {
        // Every mode, including picking, needs both the camera and storage permissions.
        if(!checkCameraPermission())
        {
            return false;
        }

        Intent intent;
        switch(mode)
        {
            case cameraImage:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT the camera writes the full photo to the temporary file, and
                // processImageResult reads it from there rather than from the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempPhotoFile()));
                startActivityForResult(intent, REQUEST_CODE_IMAGE_CAMERA);
                return true;
            case selectImage:
                intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_CODE_IMAGE_GALLERY);
                return true;
            case cameraVideo:
                // No output location is given, so the recorded video's URI comes back in the
                // result intent.
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                startActivityForResult(intent, REQUEST_CODE_VIDEO);
                return true;
            case selectVideo:
                intent = new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                // A picked video is handled like a camera video, under REQUEST_CODE_VIDEO.
                startActivityForResult(intent, REQUEST_CODE_VIDEO);
                return true;
            default:
                return true;
        }
    }

    /**
     * Hands the source image to the system crop action and has it write a JPEG to the temporary
     * crop file. return-data is false, so the result is read from that file and not from intent
     * extras. The aspect extras are set only when both target sides are positive.
     */
    private void setImageCropIntent(Uri uri)
    {
        Uri imageUri = getTempCropUri();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        if(mCropWidth > 0 && mCropHeight > 0)
        {
            intent.putExtra("aspectX", mCropWidth);
            intent.putExtra("aspectY", mCropHeight);
        }
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_CODE_IMAGE_CROP);
    }

    private final static int REQUEST_CODE_PERMISSION_CAMERA = 0xf514;
    /**
     * The order matters: checkCameraPermission reads index 0 as the camera permission and index 1
     * as the storage permission.
     */
    private static final String[] REQUEST_CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Below Android M, permissions are granted at install time. Otherwise the method returns the
     * current state, and any request it makes is answered later in onRequestPermissionsResult.
     */
    private boolean checkCameraPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean bResult = (checkSelfPermission(REQUEST_CAMERA_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) &&
                    (checkSelfPermission(REQUEST_CAMERA_PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED);
            if(!bResult)
            {
                requestPermissions(REQUEST_CAMERA_PERMISSIONS, REQUEST_CODE_PERMISSION_CAMERA);
            }
            return bResult;
        }
        else
        {
            return true;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera request code is handled here and not passed on. Every other code goes to each
        // fragment in the root stack, then to each navigation's fragments.
        if(requestCode == REQUEST_CODE_PERMISSION_CAMERA)
        {
            boolean bResult = grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            //trans to all fragments
            for(BaseFragment base : mBaseFgtAry)
            {
                base.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

            for (Map.Entry<Integer, BaseNavigation> entry : mNvgHMap.entrySet())
            {
                ArrayList<BaseFragment> fgtArray = entry.getValue().getBaseFragments();
                for(BaseFragment fgt : fgtArray)
                {
                    fgt.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a finished getter is handled; a cancelled one reports nothing.
        if(resultCode == RESULT_OK)
        {
            processImageResult(requestCode, data);
        }
    }

    //for getImage
    private void processImageResult(int requestCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_IMAGE_CAMERA:
                File imagePath = getTempPhotoFile();
                // When cropping, the temporary photo is kept until the crop result arrives, and
                // that branch deletes it.
                if(bImageCrop)
                {
                    if(imagePath.exists())
                    {
                        setImageCropIntent(Uri.fromFile(imagePath));
                    }
                    else
                    {
                        if(onImageGetterListener != null)
                        {
                            onImageGetterListener.onImageError();
                        }
                    }
                }
                else
                {
                    Matrix matrix = null;
                    // Stays NORMAL when the EXIF data cannot be read, so the photo is delivered
                    // unrotated.
                    int orientation = ExifInterface.ORIENTATION_NORMAL;
                    try
                    {
                        ExifInterface exif = new ExifInterface(imagePath.getAbsolutePath());
                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    int nRotate = 0;
                    boolean needRotate = true;
                    // Only the three plain rotations turn the bitmap; mirrored and transposed
                    // orientations fall to default. Example: ROTATE_90 becomes postRotate(90).
                    switch (orientation)
                    {
                        default:
                        case ExifInterface.ORIENTATION_UNDEFINED:
                        case ExifInterface.ORIENTATION_NORMAL:
                            nRotate = 0;
                            needRotate = false;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            nRotate = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            nRotate = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            nRotate = 270;
                            break;
                    }

                    Bitmap bitmap = null;
                    try
                    {
                        // Subsampled decoding runs only when a target size was set, to limit
                        // memory before scaling.
                        if(mImageGetterSampleMinPixel > 0)
                        {
                            bitmap = getInSampleSizeBitmap(Uri.fromFile(imagePath));
                        }
                        else
                        {
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(imagePath));
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    if (bitmap != null)
                    {
                        if(needRotate)
                        {
                            matrix = new Matrix();
                            matrix.postRotate(nRotate);
                            // A non-zero rotation always yields a new bitmap, so the source is
                            // recycled and replaced.
                            Bitmap rotaBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            bitmap.recycle();
                            bitmap = rotaBitmap;
                        }
                    }

                    if (bitmap != null)
                    {
                        // Scaling applies only when both target sides are positive.
                        if (mCropWidth > 0 && mCropHeight > 0)
                        {
                            bitmap = getZoomBitmap(bitmap);
                        }

                        if (onImageGetterListener != null)
                        {
                            onImageGetterListener.onImage(bitmap);
                        }
                    }
                    else
                    {
                        if (onImageGetterListener != null)
                        {
                            onImageGetterListener.onImageError();
                        }
                    }

                    // The temporary photo is removed after delivery or after an error.
                    imagePath.delete();
                }
                break;
            case REQUEST_CODE_IMAGE_CROP:
                // The crop output is read from the temporary crop file, which return-data false
                // makes the only source.
                Uri cropUri = getTempCropUri();

                Bitmap bitmap = null;
                try
                {
                    if (mImageGetterSampleMinPixel > 0)
                    {
                        bitmap = getInSampleSizeBitmap(cropUri);
                    }
                    else
                    {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), cropUri);
                    }
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                if (bitmap != null)
                {
                    if (mCropWidth > 0 && mCropHeight > 0)
                    {
                        bitmap = getZoomBitmap(bitmap);
                    }

                    if (onImageGetterListener != null)
                    {
                        onImageGetterListener.onImage(bitmap);
                    }
                }
                else
                {
                    if (onImageGetterListener != null)
                    {
                        onImageGetterListener.onImageError();
                    }
                }

                //clear temp file
                File fileTemp = getTempPhotoFile();
                if (fileTemp.exists())
                {
                    fileTemp.delete();
                }

                File fileCropSource = new File(cropUri.getPath());
                if (fileCropSource.exists())
                {
                    fileCropSource.delete();
                }
                break;
            case REQUEST_CODE_IMAGE_GALLERY:
                // The picked image's content URI comes in the result intent. A null URI reports an
                // image error.
                Uri uriGallery = data.getData();
                if (uriGallery != null)
                {
                    if(bImageCrop)
                    {
                        // The content URI goes straight to the crop action.
                        setImageCropIntent(uriGallery);
                    }
                    else
                    {
                        Matrix matrixGallery = null;
                        int orientationGallery = ExifInterface.ORIENTATION_NORMAL;
                        try
                        {
                            // EXIF needs a file path, so the gallery content URI is resolved
                            // through the MediaStore DATA column first. Without a path the
                            // orientation stays NORMAL.
                            String pathGallery = getPathFromURI(uriGallery);
                            if (pathGallery != null)
                            {
                                File fileGallery = new File(pathGallery);
                                ExifInterface exif = new ExifInterface(fileGallery.getAbsolutePath());
                                orientationGallery = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                        int nRotateGallery = 0;
                        boolean needRotateGallery = true;
                        // Uses the same mapping as the camera path: only 90, 180 and 270 rotate
                        // the bitmap.
                        switch (orientationGallery)
                        {
                            default:
                                case ExifInterface.ORIENTATION_UNDEFINED:
                                case ExifInterface.ORIENTATION_NORMAL:
                                nRotateGallery = 0;
                                needRotateGallery = false;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                nRotateGallery = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                nRotateGallery = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                nRotateGallery = 270;
                                break;
                        }

                        Bitmap bitmapGallery = null;
                        try
                        {
                            // The gallery image is decoded from its content URI, with subsampling
                            // when a target size is set.
                            if (mImageGetterSampleMinPixel > 0)
                            {
                                bitmapGallery = getInSampleSizeBitmap(uriGallery);
                            }
                            else
                            {
                                bitmapGallery = MediaStore.Images.Media.getBitmap(getContentResolver(), uriGallery);
                            }
                        }
                        catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        if (bitmapGallery != null)
                        {
                            if (needRotateGallery)
                            {
                                matrixGallery = new Matrix();
                                matrixGallery.postRotate(nRotateGallery);
                                Bitmap rotaBitmap = Bitmap.createBitmap(bitmapGallery, 0, 0, bitmapGallery.getWidth(), bitmapGallery.getHeight(), matrixGallery, true);
                                bitmapGallery.recycle();
                                bitmapGallery = rotaBitmap;
                            }
                        }

                        if (bitmapGallery != null)
                        {
                            if (mCropWidth > 0 && mCropHeight > 0)
                            {
                                bitmapGallery = getZoomBitmap(bitmapGallery);
                            }

                            if (onImageGetterListener != null)
                            {
                                onImageGetterListener.onImage(bitmapGallery);
                            }
                        }
                        else
                        {
                            if (onImageGetterListener != null)
                            {
                                onImageGetterListener.onImageError();
                            }
                        }
                    }
                }
                else
                {
                    if(onImageGetterListener != null)
                    {
                        onImageGetterListener.onImageError();
                    }
                }
                break;
            // Handles both camera-recorded and picked videos.
            case REQUEST_CODE_VIDEO:
                ContentResolver contentResolver = getContentResolver();
                Uri contentUri = data.getData();
                // Only a MediaStore video URI (.../video/media/<id>) has a thumbnail; others get null.
                int nMediaIndex = contentUri.toString().indexOf("video/media/");
                // Example: a URI ending in video/media/42 gives an index for that marker, and
                // adding 12, the marker's length, leaves 42 as the thumbnail id.
                Bitmap bitThumbnail = nMediaIndex == -1 ? null : MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
                        Integer.valueOf(contentUri.toString().substring(nMediaIndex + 12)),
                        MediaStore.Images.Thumbnails.MINI_KIND, new BitmapFactory.Options());

                Cursor cursor = null;
                String path = null;
                try
                {
                    // The DATA column is queried only to learn the file name passed to the
                    // listener.
                    cursor = contentResolver.query(contentUri, new String[] { MediaStore.Video.Media.DATA }, null, null, null);
                    // A file URI gives no cursor, and a provider may have no DATA column; then
                    // the name stays null.
                    int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    if (column_index != -1 && cursor.moveToFirst())
                        path = cursor.getString(column_index);
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }

                // Keeps only the part after the last slash; for example, /storage/x/DCIM/clip.mp4
                // becomes clip.mp4.
                if (path != null && !path.equals(""))
                {
                    int nIndexStart = path.lastIndexOf("/");
                    if (nIndexStart != -1)
                    {
                        path = path.substring(nIndexStart + 1);
                    }
                }
                InputStream input = null;
                try
                {
                    // The listener receives this open stream; nothing in this class closes it.
                    input = contentResolver.openInputStream(contentUri);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }

                if(input != null)
                {
                    if(onImageGetterListener != null)
                    {
                        onImageGetterListener.onVideo(input, bitThumbnail, path);
                    }
                }
                else
                {
                    if (onImageGetterListener != null)
                    {
                        onImageGetterListener.onVideoError();
                    }
                }
                break;
        }
    }
    /**
     * Resolves a content URI to a file path for reading EXIF data.
     */
    private String getPathFromURI( Uri contentUri)
    {
        // Reads the DATA column of the first row of the query, or null without a row or column.
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null );
        if (cursor == null) return null;
        String real_path = null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index != -1 && cursor.moveToFirst())
            real_path = cursor.getString(column_index);
        cursor.close();
        return real_path;
    }
    /**
     * Decodes in two passes. The first reads only the bounds; the second decodes with a sample
     * size based on the larger side divided by mImageGetterSampleMinPixel. Example: 4000 by 3000
     * with 800 gives 5, which the decoder may round down to a power of two. 1000 by 700 gives
     * round(1.25), which is 1, so the full size is kept.
     */
    private Bitmap getInSampleSizeBitmap(Uri fileUri) throws FileNotFoundException
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(fileUri);
        BitmapFactory.decodeStream(in, null, options);
        int nHeight = options.outHeight;
        int nWidth = options.outWidth;
        // A sample size of 1 decodes at full size; this is kept when the image already fits the
        // limit.
        options.inSampleSize = 1;
        if(nHeight > mImageGetterSampleMinPixel || (nWidth > mImageGetterSampleMinPixel && mImageGetterSampleMinPixel > 0))
        {
            if (nWidth > nHeight)
            {
                float fScaleWidth = (float)nWidth / mImageGetterSampleMinPixel;
                options.inSampleSize = Math.round(fScaleWidth);
            }
            else
            {
                float fScaleHeight = (float)nHeight / mImageGetterSampleMinPixel;
                options.inSampleSize = Math.round(fScaleHeight);
            }
        }
        // The first pass consumed the stream, so a new one is opened for the real decode.
        options.inJustDecodeBounds = false;
        in = getContentResolver().openInputStream(fileUri);
        return BitmapFactory.decodeStream(in,null,options);
    }
    /**
     * Scales the bitmap to fit within mCropWidth by mCropHeight while keeping its aspect ratio,
     * and enlarges small images too. Example: 1000 by 750 with a target of 800 by 600 becomes 800
     * by 600. 1000 by 1000 first gives 800 by 800, then is limited by height to 600 by 600.
     */
    private Bitmap getZoomBitmap(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The bitmap is returned unchanged when one side already matches its target and the other
        // side fits.
        if(width == mCropWidth && height <= mCropHeight)
        {
            return bitmap;
        }
        else if(height == mCropHeight && width <= mCropWidth)
        {
            return bitmap;
        }

        int newWidth = mCropWidth;
        int newHeight = (int) ((float)newWidth / width * height);
        if(newHeight > mCropHeight)
        {
            newWidth = (int) (newWidth * ((float)mCropHeight/ newHeight));
            newHeight = mCropHeight;
        }

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // Returns a new scaled bitmap; the input bitmap is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
}
