/*
 * Drives MainActivity through Page the way the system and the page would: launches with or without
 * a link, new intents while running, recreation, back presses and lifecycle steps, then reads what
 * the WebView loaded or which activity was started. Page.bridge calls the KurdTikNative methods as
 * page script does, so login, share, haptic, secure and pip are reached through the same interface
 * the page uses. Login state lives in the app's preferences under login_nonce and login_at, which
 * the login tests read and edit to force reuse and expiry.
 */
package uk.zenrezo.kurdtik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Launches a new activity with the link as VIEW data (null gives a plain MAIN start) and
     * returns the last URL the WebView loaded.
     */
    private static String open(String link) { return Page.loaded(Page.launch(link).get()); }

    @Test public void linksOpenTheirAppPages() {
        // Short paths map to app routes: /v/ to video, /u/ to profile, /l/ to room, with the id
        // kept as given.
        assertEquals(Page.HOME + "video/42", open("https://web.app.example/v/42"));
        // The host matches regardless of case, and its spelling and the query survive, so only the
        // path is rewritten rather than the URL being rebuilt on HOME.
        assertEquals("https://WEB.app.example/profile/ana?x=1", open("https://WEB.app.example/u/ana?x=1"));
        assertEquals(Page.HOME + "room/7", open("https://web.app.example/l/7"));
        // With no id after /v/ nothing is rewritten and the path loads as is; other paths such as
        // /about pass through unchanged too.
        assertEquals(Page.HOME + "v/", open("https://web.app.example/v/"));
        assertEquals(Page.HOME + "about", open("https://web.app.example/about"));
        // Incoming links are honoured only over https on the exact host; http, a subdomain or
        // another host fall back to HOME, unlike in-page navigation, which keeps those inside the
        // WebView.
        assertEquals(Page.HOME, open("http://web.app.example/v/42"));
        assertEquals(Page.HOME, open("https://m.web.app.example/v/42"));
        assertEquals(Page.HOME, open("https://other.example/v/42"));
    }

    @Test public void linkWhileRunningOpensItsPageAndEmptyIntentKeepsThePage() {
        ActivityController<MainActivity> controller = Page.launch(null);
        // A link arriving while the activity runs loads its page in the existing WebView.
        controller.newIntent(Page.link("https://web.app.example/v/9"));
        assertEquals(Page.HOME + "video/9", Page.loaded(controller.get()));
        // An intent without data must not reload, so the page opened by the previous link stays.
        controller.newIntent(Page.link(null));
        assertEquals(Page.HOME + "video/9", Page.loaded(controller.get()));
    }

    /** Starts a browser login from the page and returns the nonce the browser was sent. */
    private static String startLogin(MainActivity activity) {
        Page.bridge(activity, "openAuth", "google");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        String nonce = Page.prefs().getString("login_nonce", null);
        // The browser is sent to HOME app-login with the nonce the app stored, so the return link
        // can be matched against it.
        assertEquals(Page.HOME + "app-login?n=" + nonce, browser.getDataString());
        // A 32-character nonce is expected; a shorter or empty value being stored would fail here.
        assertEquals(32, nonce.length());
        return nonce;
    }

    private static String returnFromLogin(ActivityController<MainActivity> controller, String query) {
        controller.newIntent(Page.link("kurdtik://login?" + query));
        return Page.loaded(controller.get());
    }

    @Test public void browserLoginHandsTheTokensToThePage() {
        // Registers a single browser for a generic browsable https intent, so the activity finds a
        // browser package to open the login in; the started intent names that package.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "Browser";
        Intent probe = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.com/"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(probe, browser);
        ActivityController<MainActivity> controller = Page.launch(null);
        MainActivity activity = controller.get();

        // The first provider name starts no activity; only the second opens the browser.
        Page.bridge(activity, "openAuth", "github");
        assertNull(shadowOf(activity).getNextStartedActivity());
        Page.bridge(activity, "openAuth", "google");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.browser", opened.getPackage());
        String nonce = Page.prefs().getString("login_nonce", null);
        assertEquals(Page.HOME + "app-login?n=" + nonce, opened.getDataString());

        // Tokens reach the page in the URL fragment with token_type=bearer added and the nonce
        // left out, while the query carries only login=app.
        assertEquals(Page.HOME + "?login=app#access_token=a.b-c&refresh_token=r_1&token_type=bearer&expires_in=3600",
                returnFromLogin(controller, "n=" + nonce + "&access_token=a.b-c&refresh_token=r_1&expires_in=3600"));
    }

    @Test public void loginLinkRules() {
        ActivityController<MainActivity> controller = Page.launch(null);
        MainActivity activity = controller.get();
        String tokens = "&access_token=a&refresh_token=r";
        String paired = Page.HOME + "?login=app#access_token=a&refresh_token=r&token_type=bearer";

        String nonce = startLogin(activity);
        assertEquals("wrong nonce", Page.HOME, returnFromLogin(controller, "n=x" + tokens));
        // A wrong nonce ends the attempt: the correct nonce sent afterwards is refused as well, so
        // each login try gets one return.
        assertEquals("nonce used by the wrong try", Page.HOME, returnFromLogin(controller, "n=" + nonce + tokens));

        nonce = startLogin(activity);
        // A non-numeric expires_in is dropped from the fragment instead of failing the login.
        assertEquals(paired, returnFromLogin(controller, "n=" + nonce + tokens + "&expires_in=abc"));
        controller.newIntent(Page.link(null));
        // An accepted nonce is not accepted twice; the empty intent before keeps the logged-in
        // page, so the HOME that follows comes from the refusal.
        assertEquals("reused", Page.HOME, returnFromLogin(controller, "n=" + nonce + tokens));

        nonce = startLogin(activity);
        // Backdates the start to one millisecond beyond ten minutes (600001 ms), so the nonce
        // counts as expired.
        Page.prefs().edit().putLong("login_at", System.currentTimeMillis() - 600001L).commit();
        assertEquals("expired", Page.HOME, returnFromLogin(controller, "n=" + nonce + tokens));

        nonce = startLogin(activity);
        // Both tokens are required.
        assertEquals("no refresh token", Page.HOME, returnFromLogin(controller, "n=" + nonce + "&access_token=a"));
        nonce = startLogin(activity);
        // A token containing a quote is refused outright.
        assertEquals("malformed", Page.HOME,
                returnFromLogin(controller, "n=" + nonce + "&access_token=a'b&refresh_token=r"));
        nonce = startLogin(activity);
        // Dots are allowed in the access token, as in a.b-c above, but not in the refresh token.
        assertEquals("dots only in the access token", Page.HOME,
                returnFromLogin(controller, "n=" + nonce + "&access_token=a&refresh_token=r.s"));
    }

    @Test public void recreationRestoresThePageButReloadsRooms() {
        ActivityController<MainActivity> controller = Page.launch(null);
        // Makes video/3 the current history entry; recreation must bring the new activity back to
        // it.
        Page.shadow(controller.get()).pushEntryToHistory(Page.HOME + "video/3");
        controller.recreate();
        assertEquals(Page.HOME + "video/3", Page.loaded(controller.get()));

        // A room page is not restored: after recreation the activity loads HOME instead.
        Page.shadow(controller.get()).pushEntryToHistory(Page.HOME + "room/5");
        controller.recreate();
        assertEquals(Page.HOME, Page.loaded(controller.get()));
    }

    @Test public void ownSiteStaysAndOtherLinksGoToOtherApps() {
        MainActivity activity = Page.launch(null).get();
        WebViewClient client = Page.shadow(activity).getWebViewClient();
        // Both schemes, any host case and the m. subdomain stay in the WebView; false means the
        // load is not overridden.
        for (String own : new String[]{"https://web.app.example/x", "http://M.web.app.example/"}) {
            assertFalse(own, client.shouldOverrideUrlLoading(Page.web(activity), Page.request(own, true)));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A host that only ends in the site's name is foreign and opens in another app through a
        // browsable VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(Page.web(activity),
                Page.request("https://xweb.app.example/", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://xweb.app.example/", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));

        // intent: URLs are parsed and launched, keeping the package but dropping the explicit
        // component named in the URL.
        assertTrue(client.shouldOverrideUrlLoading(Page.web(activity), Page.request(
                "intent://scan/#Intent;scheme=zxing;package=com.scanner;component=com.scanner/.Hidden;end", true)));
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.scanner", app.getPackage());
        assertNull(app.getComponent());

        // Downloads are handed to other apps as a VIEW intent for the file URL.
        Page.shadow(activity).getDownloadListener()
                .onDownloadStart(Page.HOME + "file.pdf", "ua", "attachment", "application/pdf", 10);
        assertEquals(Page.HOME + "file.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void failedPageShowsOfflinePageWithRetry() {
        MainActivity activity = Page.launch(null).get();
        WebViewClient client = Page.shadow(activity).getWebViewClient();
        // Errors on subresources leave the page alone; no offline page is loaded.
        client.onReceivedError(Page.web(activity), Page.request(Page.HOME + "img.png", false), null);
        assertNull(Page.shadow(activity).getLastLoadDataWithBaseURL());

        // A main-frame failure loads the offline page, whose retry link points at the failed URL
        // with the quote percent-encoded as %22, so it cannot end the href attribute early.
        client.onReceivedError(Page.web(activity), Page.request(Page.HOME + "video/\"1", true), null);
        assertTrue(Page.shadow(activity).getLastLoadDataWithBaseURL().data
                .contains("href=\"https://web.app.example/video/%221\""));
        // A failed foreign URL gets a retry link to HOME instead.
        client.onReceivedError(Page.web(activity), Page.request("https://cdn.other.example/", true), null);
        assertTrue(Page.shadow(activity).getLastLoadDataWithBaseURL().data
                .contains("href=\"" + Page.HOME + "\""));
    }

    @Test public void fullScreenVideoThenHistoryThenBackground() {
        MainActivity activity = Page.launch(null).get();
        WebChromeClient chrome = Page.shadow(activity).getWebChromeClient();
        ViewGroup root = (ViewGroup) Page.web(activity).getParent();
        View video = new View(activity);
        // As the WebView does, hiding through the callback reaches onHideCustomView.
        chrome.onShowCustomView(video, chrome::onHideCustomView);
        // The full-screen view is added to the WebView's parent as its second child, over the
        // WebView.
        assertEquals(video, root.getChildAt(1));

        ShadowWebView web = Page.shadow(activity);
        web.setCanGoBack(true);
        // The first back press only leaves full screen; WebView history is untouched.
        activity.onBackPressed();
        assertEquals(1, root.getChildCount());
        assertEquals(0, web.getGoBackInvocations());

        // The next press goes back in the WebView history.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        web.setCanGoBack(false);
        // With no history left, back moves the task to the background instead of finishing the
        // activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test public void secureFlagFollowsThePageAndEveryPageStartClearsIt() {
        MainActivity activity = Page.launch(null).get();
        // FLAG_SECURE on the window is set and cleared as the page asks.
        Page.bridge(activity, "secure", true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        Page.bridge(activity, "secure", false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        Page.bridge(activity, "secure", true);
        // Any page start clears the flag, so each page that wants it must set it again.
        Page.shadow(activity).getWebViewClient().onPageStarted(Page.web(activity), Page.HOME, null);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test public void hapticKinds() {
        MainActivity activity = Page.launch(null).get();
        // success maps to CONFIRM, send to VIRTUAL_KEY, and any other kind to CLOCK_TICK.
        Page.bridge(activity, "haptic", "success");
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(Page.web(activity)).lastHapticFeedbackPerformed());
        Page.bridge(activity, "haptic", "send");
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(Page.web(activity)).lastHapticFeedbackPerformed());
        Page.bridge(activity, "haptic", "other");
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(Page.web(activity)).lastHapticFeedbackPerformed());
    }

    @Test public void shareOpensChooserOrCopiesWhenNothingShares() {
        MainActivity activity = Page.launch(null).get();
        // Share starts a chooser around ACTION_SEND whose text is the message and link on separate
        // lines, with the title as subject.
        Page.bridge(activity, "share", "Title", "Look", Page.HOME + "video/1");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look\n" + Page.HOME + "video/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));

        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        Page.bridge(activity, "copy", "hello");
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // checkActivities(true) makes starting an intent with no handler fail as on a device, so
        // share falls back to copying; with an empty message only the link is copied.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Page.bridge(activity, "share", "Title", "", Page.HOME + "video/2");
        assertEquals(Page.HOME + "video/2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void pictureInPictureEventsAndPlaybackWhileFloating() {
        ActivityController<MainActivity> controller = Page.launch(null);
        MainActivity activity = controller.get();
        // The page first enables PiP; entering it then sends a kt-pip event with detail:true into
        // the page.
        Page.bridge(activity, "pip", true);
        activity.enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder().build());
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals("window.dispatchEvent(new CustomEvent('kt-pip',{detail:true}))",
                Page.shadow(activity).getLastEvaluatedJavascript());
        // Pausing while floating keeps the WebView running; it is paused only on stop.
        controller.pause();
        assertFalse("keeps playing in PiP", Page.shadow(activity).wasOnPauseCalled());
        controller.stop();
        assertTrue(Page.shadow(activity).wasOnPauseCalled());
        // Leaving PiP sends the same event with detail:false.
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertTrue(Page.shadow(activity).getLastEvaluatedJavascript().contains("detail:false"));
    }

    @Test public void pageFollowsPauseAndResume() {
        ActivityController<MainActivity> controller = Page.launch(null);
        // The WebView follows the activity lifecycle: resumed after launch and paused with the
        // activity.
        assertTrue(Page.shadow(controller.get()).wasOnResumeCalled());
        assertFalse(Page.shadow(controller.get()).wasOnPauseCalled());
        controller.pause();
        assertTrue(Page.shadow(controller.get()).wasOnPauseCalled());
    }
}
