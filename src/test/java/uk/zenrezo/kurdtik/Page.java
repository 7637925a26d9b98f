/*
 * Test helper: launches MainActivity as the system does and reaches its WebView, its clients and
 * the page bridge the way the page does.
 */
package uk.zenrezo.kurdtik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

final class Page {
    /**
     * URL the activity loads on a plain start; link and error tests compare against it.
     */
    static final String HOME = "https://web.app.example/";

    private Page() {}

    /**
     * Explicit intent to MainActivity: null gives ACTION_MAIN with no data, any other value
     * ACTION_VIEW with the URL as data, as a tapped link would.
     */
    static Intent link(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        return url == null ? intent.setAction(Intent.ACTION_MAIN)
                : intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
    }

    static ActivityController<MainActivity> launch(String url) {
        // setup() runs the activity through create, start, resume and visible, so the first page
        // load has happened when this returns.
        return Robolectric.buildActivity(MainActivity.class, link(url)).setup();
    }

    /** The app's private preferences. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Push.PREFS, Context.MODE_PRIVATE);
    }

    static WebView web(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the layout: content's first child is a container whose first child is the
        // WebView, with full-screen views added after it.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static ShadowWebView shadow(Activity activity) { return shadowOf(web(activity)); }

    static String loaded(Activity activity) { return shadow(activity).getLastLoadedUrl(); }

    /** Calls window.KurdTikNative.name(args) as a page script would. */
    static Object bridge(Activity activity, String name, Object... args) {
        Object bridge = shadow(activity).getJavascriptInterface("KurdTikNative");
        try {
            for (Method m : bridge.getClass().getDeclaredMethods()) {
                // Matches by name and argument count only, and the first match wins, so overloads
                // with equal counts are not told apart.
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
                // Lets the call go through even when the bridge class or method is not public.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        throw new AssertionError("no bridge method " + name);
    }

    /**
     * A GET request with a gesture and no redirect; mainFrame chooses between a page load and a
     * subresource.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A new process: no Firebase app, no token. */
    static void resetFirebase() throws ReflectiveOperationException {
        // Empties Firebase's static app list and drops the cached messaging instance by
        // reflection.
        java.lang.reflect.Field apps = com.google.firebase.FirebaseApp.class.getDeclaredField("apps");
        apps.setAccessible(true);
        ((java.util.List<?>) apps.get(null)).clear();
        java.lang.reflect.Field messaging =
                com.google.firebase.messaging.FirebaseMessaging.class.getDeclaredField("instance");
        messaging.setAccessible(true);
        messaging.set(null, null);
        // Cleared so a token from an earlier test does not carry over.
        Push.token = "";
    }
}
