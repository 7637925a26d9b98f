/*
 * Tests the app's push support under Robolectric: registering through the page bridge, how often
 * notification permission is asked, validation of the Firebase config, and the rules for showing
 * notifications and routing their taps. Each test drives `MainActivity` through `Page` helpers, or
 * calls `PushService` and `Push` directly. It then checks saved preferences, posted notifications
 * and the JavaScript last run in the WebView.
 */
package uk.zenrezo.kurdtik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * One day in milliseconds, 86,400,000, used to check and backdate the stored permission-ask
     * time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Runs before every test, since `FirebaseApp` keeps its apps in a static list shared across
     * the test process and `initializeApp` throws once one exists.
     */
    @Before public void newProcess() throws ReflectiveOperationException { Page.resetFirebase(); }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /**
     * Takes keys and values alternately, so `message("title", "Ali")` gives {title=Ali}; an odd
     * count throws on the missing value, and a repeated key keeps its last value.
     */
    private static Map<String, String> message(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    /**
     * `create()` runs the service's `onCreate`, so tests can call its Firebase callbacks directly
     * on a live instance.
     */
    private static PushService service() {
        return Robolectric.buildService(PushService.class).create().get();
    }

    private static List<Notification> posted() { return shadowOf(notifications()).getAllNotifications(); }

    /**
     * Request code 43 must match what `MainActivity` passes to `onRequestPermissionsResult`; the
     * token arrives only after granting and idling the main looper.
     */
    @Test public void registrationAsksForNotificationsThenSendsTheToken() {
        MainActivity activity = Page.launch(null).get();
        Page.bridge(activity, "pushRegister", AppTest.CONFIG);
        assertEquals(AppTest.CONFIG, Page.prefs().getString("fcm_config", null));
        assertFalse(FirebaseApp.getApps(activity).isEmpty());
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(43, ask.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, ask.requestedPermissions[0]);

        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(43, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // `getToken`'s completion listener is posted to the main looper, so nothing reaches the
        // page until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        String token = (String) Page.bridge(activity, "pushToken");
        assertFalse(token.isEmpty());
        assertEquals("window.dispatchEvent(new CustomEvent('kt-push-token',{detail:\"" + token + "\"}))",
                Page.shadow(activity).getLastEvaluatedJavascript());
    }

    /**
     * An empty config object is refused, and so is a valid config coming from a page on another
     * host; neither saves `fcm_config` nor initialises Firebase.
     */
    @Test public void registrationNeedsAnOwnPageAndAValidConfig() {
        MainActivity activity = Page.launch(null).get();
        Page.bridge(activity, "pushRegister", "{}");
        assertNull(Page.prefs().getString("fcm_config", null));
        Page.web(activity).loadUrl("https://other.example/");
        Page.bridge(activity, "pushRegister", AppTest.CONFIG);
        assertNull(Page.prefs().getString("fcm_config", null));
        assertTrue(FirebaseApp.getApps(activity).isEmpty());
    }

    /**
     * Launches a fresh activity for each call, so the last requested permission reflects only this
     * registration.
     */
    private static boolean asks() {
        MainActivity activity = Page.launch(null).get();
        Page.bridge(activity, "pushRegister", AppTest.CONFIG);
        return shadowOf(activity).getLastRequestedPermission() != null;
    }

    /**
     * Asks only when no ask was recorded within thirty days and the system still offers a
     * rationale; once granted it never asks, even with the timestamp cleared to 0.
     */
    @Test public void notificationPermissionIsAskedAtMostEveryThirtyDays() {
        assertTrue("first time", asks());
        // The first ask records the current time, so the stored value falls within the last day.
        assertTrue(Page.prefs().getLong("notify_asked_at", 0) > System.currentTimeMillis() - DAY);
        assertFalse("just asked", asks());
        Page.prefs().edit().putLong("notify_asked_at", System.currentTimeMillis() - 40 * DAY).commit();
        assertFalse("refused for good", asks());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertTrue("a month later", asks());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Page.prefs().edit().putLong("notify_asked_at", 0).commit();
        assertFalse("already allowed", asks());
    }

    /**
     * Each pair swaps one valid fragment for a malformed one: a short sender number in the app ID,
     * a short API key, an uppercase project ID, a non-digit sender ID, a missing projectId. The
     * bad value becomes the failure message.
     */
    @Test public void optionsRejectEveryMalformedField() {
        assertNotNull(Push.options(AppTest.CONFIG));
        String[][] bad = {
            {"1:123456789:android:abcdef12", "1:123:android:abcdef12"},
            {"AIzaSyA1234567890abcdefghij_-XYZ", "AIza-short"},
            {"kurd-tik", "Kurd-tik"},
            {"\"senderId\":\"123456789\"", "\"senderId\":\"12a45\""},
            {"\"projectId\":\"kurd-tik\",", ""},
        };
        for (String[] change : bad) {
            assertNull(change[1], Push.options(AppTest.CONFIG.replace(change[0], change[1])));
        }
        assertNull(Push.options("not json"));
        assertNull(Push.options(null));
        // Inserts spaces after the opening brace so the config is exactly 2000 characters; it is
        // accepted, while one more trailing space is rejected.
        String padded = AppTest.CONFIG.replace("{", "{" + " ".repeat(2000 - AppTest.CONFIG.length()));
        assertNotNull(Push.options(padded));
        assertNull("overlong", Push.options(padded + " "));
    }

    /**
     * A tap on a link to the app's own host opens the matching page, here `/v/5` becoming
     * `/video/5`. Another host or plain http falls back to `/notifications`.
     */
    @Test public void messageTapOpensItsPageAndNewTokenReachesThePage() {
        ActivityController<MainActivity> controller = Page.launch(null);
        PushService service = service();
        service.onMessageReceived(new RemoteMessage(message("title", "Ali", "body", "is live",
                "url", "https://web.app.example/v/5")));
        assertEquals(1, posted().size());
        Notification shown = posted().get(0);
        assertEquals("general", shown.getChannelId());
        assertEquals("Ali", shown.extras.getString(Notification.EXTRA_TITLE));
        // Simulates a tap by handing the notification's saved intent to the running activity as a
        // new intent.
        controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals("https://web.app.example/video/5", Page.loaded(controller.get()));

        for (String url : new String[]{"https://other.example/v/6", "http://web.app.example/v/6"}) {
            service.onMessageReceived(new RemoteMessage(message("title", url, "url", url)));
            controller.newIntent(shadowOf(posted().get(posted().size() - 1).contentIntent).getSavedIntent());
            assertEquals("https://web.app.example/notifications", Page.loaded(controller.get()));
        }

        // A refreshed token is both dispatched to the page as JavaScript and returned afterwards
        // by the `pushToken` bridge call.
        service.onNewToken("new-token");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Page.shadow(controller.get()).getLastEvaluatedJavascript().contains("\"new-token\""));
        assertEquals("new-token", Page.bridge(controller.get(), "pushToken"));
    }

    /**
     * Covers the notification rules. A blank title posts nothing, and a shared tag replaces the
     * earlier notification. Without a tag, the id is the hash of the title joined to the body. An
     * unread count that is zero, negative or non-numeric shows no number. Nothing is posted while
     * notifications are switched off.
     */
    @Test public void notificationRules() {
        Context c = RuntimeEnvironment.getApplication();
        Push.show(c, message("title", "  ", "body", "no title"));
        assertEquals(0, posted().size());

        Push.show(c, message("title", "Live", "channel", "live", "tag", "room-1", "unread", "12"));
        Push.show(c, message("title", "Live again", "channel", "live", "tag", "room-1", "unread", "0"));
        assertEquals("tag replaces", 1, posted().size());
        Notification live = posted().get(0);
        assertEquals("live", live.getChannelId());
        assertEquals("Live again", live.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("0 sets no count", 0, live.number);

        Push.show(c, message("title", "Hi", "body", "there", "unread", "-3"));
        Push.show(c, message("title", "Hi", "body", "there", "unread", "7"));
        assertEquals("same title and body collapse", 2, posted().size());
        // Trims the leading and trailing spaces, then clips the title from 130 to 120 characters
        // and the body from 600 to 500.
        Push.show(c, message("title", " " + "t".repeat(130), "body", "b".repeat(600) + " ", "unread", "x"));
        assertEquals(3, posted().size());
        // Looks the notification up under tag "kt" with the id computed from the clipped title and
        // body.
        Notification clipped = shadowOf(notifications()).getNotification("kt", ("t".repeat(120) + "b".repeat(500)).hashCode());
        assertEquals("t".repeat(120), clipped.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("b".repeat(500), clipped.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, clipped.number);
        // The second "Hi"/"there" message replaced the first, so its count of 7 is the one kept.
        assertEquals(7, shadowOf(notifications()).getNotification("kt", "Hithere".hashCode()).number);

        shadowOf(notifications()).setNotificationsEnabled(false);
        Push.show(c, message("title", "Off"));
        assertEquals("switched off", 3, posted().size());
    }
}
