/*
 * Tests the app's push handling by starting FcmIdService and FcmMessageService directly as
 * Robolectric services, with each account's server state held by CloudHost. Most tests log in an
 * account bound to one dashcam, hand a token or a message intent to a service, and then poll with
 * AppHost.settle until the effect shows. The effect is read back from the server's dashcam list,
 * from the stored PureCamParameter, or from the shadow NotificationManager. The message helper
 * compares notifications before and after a message, so each call yields the one notification that
 * message posted.
 */
package com.beldetia.purecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.beldetia.api.PureCamPost;
import com.beldetia.firebase.FcmIdService;
import com.beldetia.firebase.FcmMessageService;
import com.beldetia.firebase.NotificationMethod;
import com.beldetia.purecam.mydvr.MyDvrVideoFragment;
import com.beldetia.storage.PureCamParameter;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J34 and J35, and J1's token upload: a push token and push messages handed to the app's
 * Firebase services as the host hands them, with the cloud server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads the same stored values the services write, as the token test shows by finding the
     * refreshed token here.
     */
    private final PureCamParameter parameter = new PureCamParameter(context);

    /**
     * Static, because JUnit runs BeforeClass once before any test, so every test in the class
     * talks to one running server.
     */
    @BeforeClass
    public static void startCloud() throws IOException {
        CloudHost.start();
    }

    /**
     * Stops the server after the last test so it does not outlive the class.
     */
    @AfterClass
    public static void stopCloud() {
        CloudHost.stop();
    }

    @Test
    public void aNewTokenIsStoredAndUploaded() throws IOException {
        String token = logIn("PUSH-TOKEN");
        AppHost.start();

        refreshToken("fcm-new");
        // Re-reads the server's token after each 100 ms of settling and stops after 5 s, so a slow
        // upload passes and a missing one fails on the assertion below.
        for (long end = System.currentTimeMillis() + 5000; !"fcm-new".equals(serverToken(token))
                && System.currentTimeMillis() < end; ) AppHost.settle(100);
        assertEquals("fcm-new", serverToken(token));
        assertEquals("fcm-new", parameter.getFCMToken());
    }

    @Test
    public void theStartUploadsTheStoredTokenUntilOneSuccess() throws IOException {
        String token = logIn("PUSH-START");
        // Stored before the splash starts, so the start finds a token to upload.
        parameter.setFCMToken("fcm-stored");
        Robolectric.buildActivity(LogoActivity.class).setup();
        // The wait ends on the stored flag that an upload succeeded, not on the server value.
        for (long end = System.currentTimeMillis() + 5000; !parameter.isUpdateFCMToken()
                && System.currentTimeMillis() < end; ) AppHost.settle(100);
        assertEquals("fcm-stored", serverToken(token));

        // Changes the server's token behind the app's back; the second start must leave it alone,
        // because the flag set by the first success stops a re-upload of "fcm-stored".
        PureCamPost.postUpdateToken(token, "fcm-elsewhere");
        Robolectric.buildActivity(LogoActivity.class).setup();
        AppHost.settle(500);
        assertEquals("fcm-elsewhere", serverToken(token));
    }

    /**
     * Runs with French resources, so body_loc_key resolves to the French string and the JSON array
     * in body_loc_args fills its placeholder: "Car" gives "Message d'urgence de Car :".
     */
    @Test
    @Config(qualifiers = "fr")
    public void aLocalizedMessageShowsItsTextAndItsTapOpensThatDashcamsCloudVideos() throws IOException {
        logIn("PUSH-TAP");
        Notification notification = message(new Intent()
                .putExtra("body_loc_key", "mydvr_emergency_email_content_previous")
                .putExtra("body_loc_args", "[\"Car\"]")
                .putExtra("clientDID", "PUSH-TAP"));
        assertEquals("Message d'urgence de Car :", text(notification));

        // send throws a checked CanceledException, rethrown as an AssertionError so the test fails
        // instead of declaring it.
        try {
            notification.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // The activity intent fired by the tap is taken from the application shadow and used to
        // build MainActivity, as the system would start it.
        Intent open = shadowOf((Application) context).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Fragment shown = null;
        // shown starts null, so the body runs at least once; it polls flMain for up to 8 s until
        // the video list appears.
        for (long end = System.currentTimeMillis() + 8000; !(shown instanceof MyDvrVideoFragment)
                && System.currentTimeMillis() < end; AppHost.settle(100))
            shown = AppHost.fragment(main, R.id.flMain);
        assertTrue(String.valueOf(shown), shown instanceof MyDvrVideoFragment);
        assertEquals("PUSH-TAP", shown.getArguments().getString("did"));
    }

    @Test
    public void aMessageWithAPlainBodyOrAnUnknownKeyShowsTheBody() {
        assertEquals("Motion while parked", text(message(new Intent()
                .putExtra("gcm.notification.body", "Motion while parked"))));
        // An unknown string key cannot be resolved, so the plain body is shown instead.
        assertEquals("Impact", text(message(new Intent()
                .putExtra("body_loc_key", "no_such_string")
                .putExtra("body_loc_args", "[\"Car\"]")
                .putExtra("gcm.notification.body", "Impact"))));
    }

    @Test
    public void aProgressNotificationIsPostedOnAChannel() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        new NotificationMethod(context).sendProgressNotification("Download", "clip", R.mipmap.ic_launcher, 40);
        // The notification is looked up under the id context.hashCode(); its channel must be set
        // and registered with the manager.
        String channel = shadowOf(manager).getNotification(context.hashCode()).getChannelId();
        assertNotNull(channel);
        assertNotNull(manager.getNotificationChannel(channel));
    }

    /** An account with one dashcam, logged in on this phone; returns its login token. */
    private String logIn(String did) throws IOException {
        // A new email on each call keeps tests from sharing an account.
        String token = CloudHost.logIn(context, CloudHost.newEmail(), "Pat");
        CloudHost.bind(token, did, "Car");
        return token;
    }

    /** The push token the server holds for the account, as its dashcam list gives it. */
    private static String serverToken(String token) {
        // Reads only the first entry of Detail, which holds because logIn binds exactly one
        // dashcam.
        return JsonParser.parseString(PureCamPost.postRequestCarDevicesList(token)).getAsJsonObject()
                .getAsJsonArray("Detail").get(0).getAsJsonObject().get("TokenId").getAsString();
    }

    private static void refreshToken(String token) {
        // Flags 0 and start id 1 deliver the intent carrying the token extra once.
        Robolectric.buildService(FcmIdService.class, new Intent().putExtra("token", token)).create().startCommand(0, 1);
    }

    /** Hands the message to FcmMessageService and returns the notification it posts. */
    private Notification message(Intent message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> before = shadowOf(manager).getAllNotifications();
        // The notification's id is the uptime: a message comes a moment after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Robolectric.buildService(FcmMessageService.class, message).create().startCommand(0, 1);
        // Waits up to 5 s for the notification count to change.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(manager).size() == before.size()
                && System.currentTimeMillis() < end; ) AppHost.settle(50);
        List<Notification> all = new ArrayList<>(shadowOf(manager).getAllNotifications());
        // Dropping the earlier notifications leaves only those this message posted, and exactly
        // one is expected.
        all.removeAll(before);
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String text(Notification notification) {
        assertNotNull(notification);
        // The text is taken from EXTRA_TEXT, which must be set or toString fails on null.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
