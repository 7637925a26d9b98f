/*
 * Checks app start-up under Robolectric: the running application is KurdTikApp, it has registered
 * its notification channels with their names and importance, and it starts Firebase only after a
 * config JSON is saved in preferences and onCreate runs again. The second test launches
 * MainActivity with no link and checks that the home page loads, that the WebView has the settings
 * and user agent the app sets, and that the page bridge is registered.
 */
package uk.zenrezo.kurdtik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebSettings;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Config JSON stored under the fcm_config preference key; the test only needs onCreate to find
     * a saved value and start a Firebase app from it.
     */
    static final String CONFIG = "{\"appId\":\"1:123456789:android:abcdef12\","
            + "\"apiKey\":\"AIzaSyA1234567890abcdefghij_-XYZ\","
            + "\"projectId\":\"kurd-tik\",\"senderId\":\"123456789\"}";

    @Test public void appStartRegistersChannelsAndStartsFirebaseFromSavedConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof KurdTikApp);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("Live", manager.getNotificationChannel("live").getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("live").getImportance());
        assertEquals("General", manager.getNotificationChannel("general").getName());

        // Empties Firebase's static app list so the first onCreate runs as in a fresh process; an
        // app left by another test would make the emptiness check fail.
        Page.resetFirebase();
        app.onCreate();
        assertTrue("no config saved", FirebaseApp.getApps(app).isEmpty());
        app.getSharedPreferences("kurdtik", Context.MODE_PRIVATE).edit()
                .putString("fcm_config", CONFIG).commit();
        app.onCreate();
        assertFalse(FirebaseApp.getApps(app).isEmpty());
    }

    @Test public void plainLaunchShowsTheSite() {
        MainActivity activity = Page.launch(null).get();
        assertEquals(Page.HOME, Page.loaded(activity));
        WebSettings settings = Page.web(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // Only the suffix is checked, so whatever the WebView puts before it may differ.
        assertTrue(settings.getUserAgentString().endsWith(" KurdTikAndroid/1.0.15"));
        assertNotNull(Page.shadow(activity).getJavascriptInterface("KurdTikNative"));
    }
}
