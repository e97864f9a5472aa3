/*
 * Tests the app's shell by starting it through AppHost.start and checking which fragment fills
 * each frame of MainActivity. Menu entries are chosen by index through AppHost.choose. Being
 * logged in is simulated by writing a current token to PureCamParameter before the start. With no
 * dashcam bound, entries that need one are refused, and entries that need a login are refused
 * without a token. Screen titles are read from the status strip's tvTitle in flInfo, and French
 * strings are resolved independently of the app to check the language switch.
 */
package com.beldetia.purecam;

import static com.beldetia.purecam.AppHost.choose;
import static com.beldetia.purecam.AppHost.find;
import static com.beldetia.purecam.AppHost.fragment;
import static com.beldetia.purecam.AppHost.text;
import static com.beldetia.purecam.AppHost.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.beldetia.purecam.about.AboutQuickTutorFragment;
import com.beldetia.purecam.about.AboutServiceFragment;
import com.beldetia.purecam.info.InfoFragment;
import com.beldetia.purecam.info.ToastFragment;
import com.beldetia.purecam.language.LanguageMainFragment;
import com.beldetia.purecam.menu.MenuFragment;
import com.beldetia.purecam.mydvr.MyRegisterFragment;
import com.beldetia.purecam.test.ErrorToastDialog;
import com.beldetia.storage.MenuParameter;
import com.beldetia.storage.PureCamParameter;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J1-J3 and J28-J30: the start, the main menu, the language and the local About pages, through the
 * app as it starts from LogoActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Indexes passed to choose and to MenuParameter.setArchedMenuChild; only these four entries
     * are exercised here.
     */
    private static final int MENU_DRIVING = 0, MENU_MY_DVR = 2, MENU_ABOUT = 4, MENU_LANGUAGE = 6;

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startReachesMainScreenWithItsStripsAndShowsTheTutorialOnce() {
        // With no token stored, the start lands on registration in flMain under the My DVR title.
        MainActivity main = AppHost.start().get();

        assertTrue(fragment(main, R.id.flInfo) instanceof InfoFragment);
        assertTrue(fragment(main, R.id.flMenu) instanceof MenuFragment);
        assertTrue(fragment(main, R.id.flToast) instanceof ToastFragment);
        assertTrue(fragment(main, R.id.flMain) instanceof MyRegisterFragment);
        assertEquals(context.getString(R.string.menu_mydvr), status(main));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("AboutQuickTutorDialog"));

        // A second start within the same test must not show the tutorial, so the app remembers it
        // was shown across starts.
        MainActivity again = AppHost.start().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("AboutQuickTutorDialog"));
    }

    @Test
    public void backOnTheSplashOpensNothing() {
        ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class).setup();
        logo.get().onBackPressed();
        // Settles 4 s so any delayed start after the splash would have happened before checking
        // that none did.
        AppHost.settle(4000);
        assertNull(shadowOf(logo.get()).getNextStartedActivity());
    }

    @Test
    public void aCrashIsReportedInTheAppsOwnFolderAndAnErrorDialogShowsItsMessage() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The no-op is put in place before the start, so the default handler afterwards is
        // whatever the app installed; restoring "before" keeps later tests on the runner's
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        MainActivity main = AppHost.start().get();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
        Thread.setDefaultUncaughtExceptionHandler(before);
        // The handler must write exactly one report into files/PureCam_Crash_Reports.
        String[] reports = new File(context.getFilesDir(), "PureCam_Crash_Reports").list();
        assertNotNull(reports);
        assertEquals(1, reports.length);

        ErrorToastDialog.newInstance("No SD card").show(main.getSupportFragmentManager(), ErrorToastDialog.TAG);
        // Lets the dialog's fragment transaction commit so its view exists.
        AppHost.settle(300);
        assertEquals("No SD card", text(find(AppHost.dialog(main, ErrorToastDialog.TAG).getView(), TextView.class)));
    }

    @Test
    public void entryNeedingLoginChosenWithoutOneFallsBackToMyDvr() {
        MainActivity main = AppHost.start().get();

        choose(main, MENU_LANGUAGE);
        // Without a token, choosing Language opens a login alert instead of the page.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();

        assertEquals(context.getString(R.string.ALERT_LOGIN_REGISTER_FIRST),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(fragment(main, R.id.flMain) instanceof LanguageMainFragment);

        // Confirming the alert leads to registration under the My DVR title.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(500);
        assertTrue(fragment(main, R.id.flMain) instanceof MyRegisterFragment);
        assertEquals(context.getString(R.string.menu_mydvr), status(main));
    }

    @Test
    public void entryNeedingADashcamChosenWithoutOneTellsSoAndStaysOffDriving() {
        // A token with no dashcam bound: Driving is refused, flDriving stays empty and a
        // connection-failure toast is shown.
        new PureCamParameter(context).setCurrentToken("token");
        MainActivity main = AppHost.start().get();

        choose(main, MENU_DRIVING);
        assertNull(fragment(main, R.id.flDriving));
        assertTrue(toasts(context).contains(context.getString(R.string.playback_connection_fail)));
    }

    @Test
    public void menuChoiceOpensItsScreen() {
        new PureCamParameter(context).setCurrentToken("token");
        MainActivity main = AppHost.start().get();

        choose(main, MENU_LANGUAGE);
        assertTrue(fragment(main, R.id.flMain) instanceof LanguageMainFragment);
        assertEquals(context.getString(R.string.menu_language), status(main));
    }

    @Test
    public void frenchSwitchesTheTextsAndStaysChosenOnTheNextStart() {
        PureCamParameter parameter = new PureCamParameter(context);
        parameter.setCurrentToken("token");
        ActivityController<MainActivity> main = AppHost.start();
        choose(main.get(), MENU_LANGUAGE);

        View page = fragment(main.get(), R.id.flMain).getView();
        ((NumberPicker) page.findViewById(R.id.npSelect)).setValue(1);
        page.findViewById(R.id.btnOk).performClick();
        // Gives the activity time to be recreated in the new language.
        AppHost.settle(1000);
        // The activity is recreated in French. Robolectric recreates it with its first intent, so
        // the menu comes back on My DVR there instead of on Language.
        String status = status(main.get());
        assertTrue(status, status.equals(french(R.string.menu_language)) || status.equals(french(R.string.menu_mydvr)));

        // Logging out makes the next start land on My DVR, which shows the French choice survives
        // both logout and a new start.
        parameter.clearLoginProfile();
        MainActivity next = AppHost.start().get();
        assertEquals(french(R.string.menu_mydvr), status(next));
        // The activity's own resources resolve to French, not only the title.
        assertEquals(french(R.string.menu_mydvr), next.getString(R.string.menu_mydvr));
    }

    @Test
    public void localAboutPagesOpen() {
        new PureCamParameter(context).setCurrentToken("token");
        MenuParameter menu = new MenuParameter(context);
        MainActivity main = AppHost.start().get();

        // Sets the About child before choosing About: child 1 opens the five-page tutorial and
        // child 2 the terms of service.
        menu.setArchedMenuChild(MENU_ABOUT, 1);
        choose(main, MENU_ABOUT);
        assertTrue(fragment(main, R.id.flMain) instanceof AboutQuickTutorFragment);
        assertEquals(5, ((android.support.v4.view.ViewPager) main.findViewById(R.id.vpTutor))
                .getAdapter().getCount());

        menu.setArchedMenuChild(MENU_ABOUT, 2);
        // Switching to My DVR first makes the second About choice a fresh entry that reads child
        // 2.
        choose(main, MENU_MY_DVR);
        choose(main, MENU_ABOUT);
        assertTrue(fragment(main, R.id.flMain) instanceof AboutServiceFragment);
        WebView terms = main.findViewById(R.id.wvService);
        // The terms page is the bundled English asset.
        assertEquals("file:///android_asset/terms_en.html", shadowOf(terms).getLastLoadedUrl());
        assertEquals(context.getString(R.string.menu_about_terms_of_service), status(main));
    }

    private String french(int resId) {
        // A copy of the current configuration, set to French, resolves strings without changing
        // the app's configuration.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.FRENCH);
        return context.createConfigurationContext(configuration).getString(resId);
    }

    /** The title of the status strip. */
    private static String status(MainActivity main) {
        return text(main.findViewById(R.id.flInfo).findViewById(R.id.tvTitle));
    }
}
