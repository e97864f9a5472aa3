/*
 * Builds and drives the two-tier radial navigation menu. The first tier is an ArchedView strip
 * used as the mask of a SectorMenu, whose slices form the second tier. Both are sized from the
 * screen height against a 1080-pixel reference. Picking a first-tier item runs
 * onMenuCheckedListener. It ignores repeats, requires a login token, needs at least one stored
 * device ID for some items, and then either shows a content fragment or fills the sector with that
 * group's items, restoring the last child chosen from MenuParameter. Picking a slice runs
 * switchTier2Menu, which saves that child and opens its fragment. setListener must create both
 * listener fields before setSectorMenu and setArchedView hand them to the views.
 */
package com.beldetia.purecam.menu;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.qualarix.sectormenu.ArchedView;
import com.qualarix.sectormenu.SectorMenu;
import com.beldetia.purecam.MainActivity;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.purecam.about.AboutApFragment;
import com.beldetia.purecam.about.AboutContactUsFragment;
import com.beldetia.purecam.about.AboutFactoryResetFragment;
import com.beldetia.purecam.about.AboutMeFragment;
import com.beldetia.purecam.about.AboutOtherFragment;
import com.beldetia.purecam.about.AboutQuickTutorFragment;
import com.beldetia.purecam.about.AboutServiceFragment;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.purecam.driving.DrivingFragment_MediaProjectManager;
import com.beldetia.purecam.emergency.EmergencyContactFragment;
import com.beldetia.purecam.emergency.EmergencySosFragment;
import com.beldetia.purecam.language.LanguageMainFragment;
import com.beldetia.purecam.mydvr.MyDvrFragment;
import com.beldetia.purecam.mydvr.MyRegisterFragment;
import com.beldetia.purecam.playback.PlaybackAlbumFragment;
import com.beldetia.purecam.playback.PlaybackVideoFragment;
import com.beldetia.purecam.settings.SettingFormatFragment;
import com.beldetia.purecam.settings.SettingLoopModeFragment;
import com.beldetia.purecam.settings.SettingMicFragment;
import com.beldetia.purecam.settings.SettingParkingModeFragment;
import com.beldetia.purecam.settings.SettingResolutionFragment;
import com.beldetia.purecam.settings.SettingScreenFragment;
import com.beldetia.purecam.settings.SettingSensitivityFragment;
import com.beldetia.storage.MenuParameter;
import com.beldetia.storage.PureCamParameter;

import plugin.app.AppLayerMethod;
import plugin.base.MaterialBaseActivity;

public class MenuFragment extends ToastBaseFragment {

    public static final String TAG = "MenuFragment";

    /**
     * Display time passed to showToast for the warning shown when no device is stored.
     */
    public static final Long TOAST_DURATION_TIME = 10000L;
    /**
     * Argument key for the first-tier index to open with; it is read when the arched view is built
     * and again in the delayed call from onViewCreated.
     */
    private static final String BUNDLE_MENU_INDEX = "bundle_menu_index";

    private SectorMenu sectorMenu;
    private SectorMenu.MenuStatusListener menuStatusListener;
    private ArchedView.OnMenuCheckedListener onMenuCheckedListener;

    private PureCamParameter pureCamParameter;
    private MenuParameter menuParameter;

    /**
     * The sector spans 120 degrees starting at -60, so it is centred on 0; the arched strip uses
     * viewingAngle - 70, which is 50 degrees.
     */
    private float startAngle = -60f, viewingAngle = 120f;
    /**
     * -1 means no first-tier item has been handled yet, so the first check is never treated as a
     * repeat. switchTier2Menu also reads this field to know which group a slice belongs to.
     */
    private int archedPosition =  -1;


    @Override
    protected int getLayoutResource() {
        return R.layout.fg_menu;
    }

    /**
     * The index given here picks the first-tier entry that is highlighted and handled once the
     * view is ready.
     */
    public static MenuFragment newInstance(int menuIndex) {
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_MENU_INDEX, menuIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        // The stored language is applied again on every resume, so a change made elsewhere also
        // takes effect on this screen.
        super.onResume();

        //每次回到主畫面，都需要檢查是否有更換過語言
        AppLayerMethod.switchLanguage(getContext(),
                new PureCamParameter(getActivity().getApplicationContext()).getLanguageString());
    }

    @Override
    protected void viewDidLoad() {
        // The parameter objects are created here because the menu listeners read the token, the
        // device IDs and the remembered children from them.
        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        menuParameter = new MenuParameter(getActivity().getApplicationContext());

        float tempWidth, tempHeight, tempMenuHeight;
        int num_Width, num_Height, num_Menu_Padding;

        // The width starts from the height, not the screen width, so the menu scales with height
        // alone.
        tempHeight = getScreenInfoHeight();
        tempWidth = tempHeight;

        // Width is 550/1080 of the height: a 1080 px screen gives 550, and a 720 px screen gives
        // 366 after truncation from 366.67.
        tempWidth = 550f * tempWidth;
        tempWidth = tempWidth / 1080f;
        num_Width = (int) tempWidth;

        num_Height = (int) tempHeight;

        // Top and bottom padding is 100/1080 of the height, which is 100 px at 1080 and 66 px at
        // 720.
        tempMenuHeight = 100f * tempHeight;
        tempMenuHeight = tempMenuHeight / 1080f;
        num_Menu_Padding = (int ) tempMenuHeight;

        // The sector menu has to exist before setArchedView, because that method attaches the
        // strip to sectorMenu as its mask.
        setSectorMenu(num_Width, num_Height, num_Menu_Padding);

        // The arched item length stays a float: 120 at 1080 and 80 at 720.
        tempMenuHeight = 120f * tempHeight;
        tempMenuHeight = tempMenuHeight / 1080f;
        setArchedView(tempMenuHeight);
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void onBackPress() {

    }

    @Override
    protected void onClick(View v) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A background thread waits 500 ms and then passes the first-tier handler to sendHandle,
        // so the starting entry's action runs after the views are built. If the sleep is
        // interrupted, the trace is only printed and the call still happens.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // getArguments must not be null here; newInstance always sets them.
                        onMenuCheckedListener.onMenuChecked(getArguments().getInt(BUNDLE_MENU_INDEX));
                    }
                });
            }
        }).start();

    }

    /**
     * Builds the first-tier strip with the tier-1 icons, a 50-degree angle and the given item
     * length, then makes it the sector menu's mask. The index selected here only sets the
     * highlight; the delayed call in onViewCreated is what triggers the action for it.
     */
    private void setArchedView(float itemLength) {
        Log.w(TAG, "setArchedView: ");

        ArchedView archedView = new ArchedView.Builder(getActivity().getApplicationContext(), viewingAngle - 70, itemLength)
                .setMenu(MenuUI.getTier1MenuIcon())
                .setMenuIconProportion(1f) //圖示的比例
                .setArchedStyle(
                        getResourceColor(R.color.menu_fill),
                        getResourceColor(R.color.menu_frame),
                        getResourceColor(R.color.menu_frame_selected))
                .build();

        archedView.setOnMenuCheckedListener(onMenuCheckedListener);
        sectorMenu.setArchedMask(archedView);

        archedView.setSelectedPosition(getArguments().getInt(BUNDLE_MENU_INDEX), false);
    }

    private void setSectorMenu(int width, int height, int menuPadding) {
        RelativeLayout rlParent = getViewById(R.id.rlParent);

        // The placeholder icons are replaced by switchMenu when a group with sub-items is picked.
        // At most 7 slices are shown, and the menu is anchored at the left centre.
        sectorMenu = new SectorMenu.Builder(getActivity().getApplicationContext())
                .setStartAngle(startAngle)
                .setViewingAngle(viewingAngle)
                .setLimitDisplaySize(7)
                .setGravity(SectorMenu.Gravity.LEFT_CENTER)
                .setSectorStyle(
                        getResourceColor(R.color.menu_tier2_frame),
                        getResourceColor(R.color.menu_tier2_fill),
                        getResourceColor(R.color.menu_tier2_frame_selected),
                        getResourceColor(R.color.menu_tier2_fill_selected))
                .setMenuIconProportion(0.8f)
                .setShadow(true, 10f)
                //放一個預設menu，待會會被換
                .setMenuIcons(MenuUI.getPlayBackMenuIcon())
                .openByAnimation(true)
                .build();

        sectorMenu.setPadding(0, menuPadding, 0, menuPadding);
        sectorMenu.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // Index 0 puts the menu first among rlParent's children, so it is drawn under the others.
        rlParent.addView(sectorMenu, 0);
        sectorMenu.setMenuStatusListener(menuStatusListener);
    }

    @Override
    protected void setListener() {
        // Only onItemSelected has an action: it forwards the slice position to switchTier2Menu.
        menuStatusListener = new SectorMenu.MenuStatusListener() {
            @Override
            public void open() {
            }

            @Override
            public void close() {
            }

            @Override
            public void onItemSelected(int position) {
                switchTier2Menu(position);
            }
        };

        // Handles a first-tier pick. Picking the same position twice is ignored, except for MYDVR,
        // which always runs again. This lets it switch between the register screen and the device
        // screen after the token changes. archedPosition is updated before the login check, so it
        // holds the new position even when the alert is shown.
        onMenuCheckedListener = new ArchedView.OnMenuCheckedListener() {
            @Override
            public void onMenuChecked(int position) {
                if (position != SideMenu1.MYDVR && position == archedPosition) {
                    // 判斷mask是否重複
                    return;
                } else {
                    archedPosition = position;
                }


                //判斷是否登入
                if ((position != SideMenu1.MYDVR) && (pureCamParameter.getCurrentToken().equals(""))) {
                    alert();
                    return;
                }



                // Counts the non-empty device ID slots from 0 to MYDVR_MAX-1. Only zero versus
                // non-zero matters: DRIVING, PLAYBACK and SETTINGS need at least one stored ID,
                // and with none they show a toast and redirect to MYDVR.
                int count_did = 0;
                for(int i = 0; i < MyDvrFragment.MYDVR_MAX; i++) {
                    if(!pureCamParameter.getPureCamDID(i).equals("")) {
                        count_did += 1;
                    }
                }
                switch (position) {
                    case SideMenu1.DRIVING:
                        //驾驶模式
                        if(count_did > 0) {
                            getApplication().sendSideStatus(R.string.menu_driving);
                            // Driving is shown in the separate flDriving container, which also
                            // switches MainActivity to its non-main layout.
                            replaceContentFragment(R.id.flDriving, DrivingFragment_MediaProjectManager.newInstance(), "DrivingFragment_M");
                            sectorMenu.close();
                            ((MainActivity)getActivity()).setScreenKeepOn(true);
                        } else {
                            showToast(R.string.playback_connection_fail, TOAST_DURATION_TIME);
                            // The redirect cannot loop: the MYDVR branch never redirects again and
                            // always passes the repeat guard.
                            setCurrentlyMenuIndex(SideMenu1.MYDVR);
                        }



                        break;
                    case SideMenu1.PLAYBACK:
                        //播放模式
                        if(count_did > 0) {
                            getApplication().sendSideStatus(R.string.menu_playback);
                            // Fills the sector with this group's icons and restores the slice
                            // saved for this group; archedPosition already equals position at this
                            // point.
                            sectorMenu.switchMenu(MenuUI.getPlayBackMenuIcon(), menuParameter.getArchedMenuChild(archedPosition), true);
                            ((MainActivity)getActivity()).setScreenKeepOn(true);

                        } else {
                            showToast(R.string.playback_connection_fail, TOAST_DURATION_TIME);
                            setCurrentlyMenuIndex(SideMenu1.MYDVR);
                        }



                        break;
                    case SideMenu1.MYDVR:
                        //mydvr首頁


                        getApplication().sendSideStatus(R.string.menu_mydvr);
                        // The token is checked again here, because MYDVR is the only entry that
                        // gets through without a login.
                        if (pureCamParameter.getCurrentToken().equals("")) {
                            replaceContentFragment(MyRegisterFragment.newInstance(), "MyRegisterFragment");
                        } else {
                            replaceContentFragment(MyDvrFragment.newInstance(), "MyDvrFragment");
                        }
                        sectorMenu.close();
                        ((MainActivity)getActivity()).setScreenKeepOn(false);
                        break;
                    case SideMenu1.SETTINGS:
                        //設定

                        if(count_did > 0) {
                            getApplication().sendSideStatus(R.string.menu_setting);
                            sectorMenu.switchMenu(MenuUI.getSettingsMenuIcon(), menuParameter.getArchedMenuChild(archedPosition), true);
                            ((MainActivity)getActivity()).setScreenKeepOn(false);
                        } else {
                            showToast(R.string.playback_connection_fail, TOAST_DURATION_TIME);
                            setCurrentlyMenuIndex(SideMenu1.MYDVR);
                        }


                        break;
                    case SideMenu1.ABOUT:
                        getApplication().sendSideStatus(R.string.menu_about);
                        sectorMenu.switchMenu(MenuUI.getAboutMenuIcon(), menuParameter.getArchedMenuChild(archedPosition), true);
                        ((MainActivity)getActivity()).setScreenKeepOn(false);
                        break;
                    case SideMenu1.CONTACT:
                        getApplication().sendSideStatus(R.string.menu_emergency_contact);
                        sectorMenu.switchMenu(MenuUI.getEmergencyMenuIcon(), menuParameter.getArchedMenuChild(archedPosition), true);
                        ((MainActivity)getActivity()).setScreenKeepOn(false);
                        break;
                    case SideMenu1.LANGUAGE:
                        getApplication().sendSideStatus(R.string.menu_language);
                        replaceContentFragment(LanguageMainFragment.newInstance(), "LanguageMainFragment");
                        sectorMenu.close();
                        ((MainActivity)getActivity()).setScreenKeepOn(false);
                        break;
                }
            }
        };
    }

    private void switchTier2Menu(int position) {
        // The child is saved for the current group before dispatching, so reopening that group
        // restores the same slice. A group with no sub-menu, such as -1, only logs a warning.
        menuParameter.setArchedMenuChild(archedPosition, position);
        switch (archedPosition) {
            case SideMenu1.PLAYBACK:
                setPlaybackMenu(position);
                break;
            case SideMenu1.SETTINGS:
                setSettingMenu(position);
                break;
            case SideMenu1.ABOUT:
                setAboutMenu(position);
                break;
            case SideMenu1.CONTACT:
                setEmergencyMenu(position);
                break;
            default:
                Log.w(TAG, "switchTier2Menu error position:" + position);
                break;
        }
    }

    private void setPlaybackMenu(int position) {
        // Positions that match no case are ignored, and the same holds in the three dispatchers
        // below.
        switch (position) {
            case SideMenu2.Playback.VIDEO:
                getApplication().sendSideStatus(R.string.menu_playback_video);
                replaceContentFragment(PlaybackVideoFragment.newInstance(), "PlaybackVideoFragment");
                break;
            case SideMenu2.Playback.ALBUM:
                getApplication().sendSideStatus(R.string.menu_playback_album);
                replaceContentFragment(PlaybackAlbumFragment.newInstance(), "PlaybackAlbumFragment");
                break;
        }
    }

    private void setSettingMenu(int position) {
        switch (position) {
            case SideMenu2.Settings.RESOLUTION:
                getApplication().sendSideStatus(R.string.menu_setting_resolution);
                replaceContentFragment(SettingResolutionFragment.newInstance(), "SettingResolution");
                break;
            case SideMenu2.Settings.MIC:
                getApplication().sendSideStatus(R.string.menu_setting_microphone);
                replaceContentFragment(SettingMicFragment.newInstance(), "SettingMicFragment");
                break;
            case SideMenu2.Settings.SENSITIVITY:
                getApplication().sendSideStatus(R.string.menu_setting_sensitivity);
                replaceContentFragment(SettingSensitivityFragment.newInstance(), "SettingSensitivityFragment");
                break;
            case SideMenu2.Settings.PARKING_MODE:
                getApplication().sendSideStatus(R.string.menu_setting_parking_mode);
                replaceContentFragment(SettingParkingModeFragment.newInstance(), "SettingParkingModeFragment");
                break;
            case SideMenu2.Settings.SCREEN_OFF:
                getApplication().sendSideStatus(R.string.menu_setting_screen_off);
                replaceContentFragment(SettingScreenFragment.newInstance(), "SettingScreenFragment");
                break;
            case SideMenu2.Settings.LOOP_MODE:
                getApplication().sendSideStatus(R.string.menu_setting_loop_mode);
                replaceContentFragment(SettingLoopModeFragment.newInstance(), "SettingLoopModeFragment");
                break;
            case SideMenu2.Settings.FORMAT:
                getApplication().sendSideStatus(R.string.menu_setting_format_sd);
                replaceContentFragment(SettingFormatFragment.newInstance(), "SettingFormatFragment");
                break;
        }
    }

    private void setAboutMenu(int position) {
        switch (position) {
            case SideMenu2.About.ABOUT_ME:
                getApplication().sendSideStatus(R.string.menu_about_me);
                replaceContentFragment(AboutMeFragment.newInstance(), "AboutMeFragment");
                break;
            case SideMenu2.About.QUICK_TUTOR:
                getApplication().sendSideStatus(R.string.menu_about_quick_tutor);
                replaceContentFragment(AboutQuickTutorFragment.newInstance(), "SettingQuickTutorFragment");
                break;
            case SideMenu2.About.TERMS_OF_SERVICE:
                getApplication().sendSideStatus(R.string.menu_about_terms_of_service);
                replaceContentFragment(AboutServiceFragment.newInstance(), "AboutServiceFragment");
                break;
            case SideMenu2.About.CONTACT_US:
                getApplication().sendSideStatus(R.string.menu_about_contact_us);
                replaceContentFragment(AboutContactUsFragment.newInstance(), "AboutContactUsFragment");
                break;
            case SideMenu2.About.OTHER:
                getApplication().sendSideStatus(R.string.menu_about_other);
                replaceContentFragment(AboutOtherFragment.newInstance(), "AboutOtherFragment");
                break;
            case SideMenu2.About.AP:
                getApplication().sendSideStatus(R.string.menu_emergency_ap);
                replaceContentFragment(AboutApFragment.newInstance(), "EmergencyApFragment");
                break;
            case SideMenu2.About.FACTORY:
                getApplication().sendSideStatus(R.string.menu_factory);
                replaceContentFragment(AboutFactoryResetFragment.newInstance(), "AboutFactoryResetFragment");
                break;
        }
    }

    public void setEmergencyMenu(int position) {
        switch (position) {
            case SideMenu2.Emergency.CONTACT:
                getApplication().sendSideStatus(R.string.menu_emergency_contact);
                replaceContentFragment(EmergencyContactFragment.newInstance(), "EmergencyContactFragment");
                break;
            case SideMenu2.Emergency.SOS:
                getApplication().sendSideStatus(R.string.menu_emergency_sos);
                replaceContentFragment(EmergencySosFragment.newInstance(), EmergencySosFragment.TAG);
                break;
        }
    }

    /**
     * Moves the arched highlight and then calls the handler itself, so the change acts as if the
     * user had picked that entry.
     */
    public  void setCurrentlyMenuIndex(int position){
        sectorMenu.getArchedMask().setSelectedPosition(position, false);
        onMenuCheckedListener.onMenuChecked(position);
    }

    private P2PApplication getApplication(){
        return (P2PApplication)getActivity().getApplication();
    }

    /**
     * Fragments shown without a container id go to flMain.
     */
    private void replaceContentFragment(Fragment fragment, String tag){
        replaceContentFragment(R.id.flMain, fragment, tag);
    }

    /**
     * flMain switches MainActivity to the main layout and flDriving to the other; any other id
     * leaves the layout as it is. The fragment then slides in from the top.
     */
    private void replaceContentFragment(int id, Fragment fragment, String tag){
        if(id == R.id.flMain){
            ((MainActivity)getActivity()).switchMainContentLayout(true);
        }else if(id == R.id.flDriving) {
            ((MainActivity)getActivity()).switchMainContentLayout(false);
        }
        ((MaterialBaseActivity) getActivity()).replaceFragmentSlide(id, Gravity.TOP, fragment, tag);
    }

    /**
     * On API 17+, getRealSize gives the full display size, including system bar areas. Older
     * versions use the deprecated getHeight. Only the height is returned.
     */
    public int getScreenInfoHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = 0, screenHeight = 0;
        int statusBarHeight = 0;
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point size = new Point();
            display.getRealSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = display.getWidth();  // deprecated
            screenHeight = display.getHeight();  // deprecated
        }

        int resourceId2 = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId2 > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId2);
        }

        return screenHeight;
    }

    /**
     * The dialog cannot be cancelled, so its single button is the only way to close it, and that
     * button sends the user to MYDVR.
     */
    private void alert() {
        AlertDialog.Builder alertDialog = null;
        // From API 21 the dialog uses the platform Material alert theme; older versions use the
        // activity's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        }else {
             alertDialog = new AlertDialog.Builder(getActivity());
        }
        alertDialog.setMessage(getString(R.string.ALERT_LOGIN_REGISTER_FIRST))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setCurrentlyMenuIndex(SideMenu1.MYDVR);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }
}
