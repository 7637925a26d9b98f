/*
 * Hosts the website in a full-screen WebView and connects it to Android features. onCreate builds
 * the view, settings and clients, then either restores saved WebView state or loads a start URL
 * computed from the launching intent; onNewIntent uses the same computation for later links. Page
 * scripts call NativeBridge methods, most of which post to the UI thread to switch screen
 * protection, call audio routing, picture-in-picture, browser login, push registration, haptics,
 * sharing and copying. Browser login stores a nonce and timestamp in shared preferences, and
 * loginFragment consumes them once. The call-audio flags are set by routeCallAudio and reversed by
 * setCallAudio(false), which runs on every page start and in onDestroy.
 */
package uk.zenrezo.kurdtik;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Rational;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String HOME = "https://web.app.example/";
    private static final String HOST = "web.app.example";
    private static final String PREFS  = "kurdtik";
    /**
     * Maximum age of a pending browser login, compared against currentTimeMillis in loginFragment;
     * 600000 ms is ten minutes.
     */
    private static final long   LOGIN_MS = 600000L;
    /**
     * Minimum gap between notification prompts: 2592000000 ms is 30 × 86400000, or 30 days.
     */
    private static final long   NOTIFY_ASK_MS = 2592000000L;
    /**
     * Request codes tell results apart in onActivityResult and onRequestPermissionsResult, so the
     * three values must stay distinct.
     */
    private static final int REQ_FILES = 41;
    private static final int REQ_MEDIA = 42;
    private static final int REQ_NOTIFY = 43;
    private static final int BG = Color.parseColor("#0D131C");
    /**
     * Lets the static tokenChanged reach the live instance without an instance of its own; being
     * weak, it does not keep a destroyed activity in memory.
     */
    private static WeakReference<MainActivity> current = new WeakReference<>(null);

    private FrameLayout root;
    private WebView web;
    /**
     * Non-null while the page shows an element full screen through onShowCustomView; the insets
     * listener, back handling and PiP entry all read it.
     */
    private View fullscreenView;
    /**
     * Records that web.onPause has already run, so onStop does not pause the page a second time
     * after onPause.
     */
    private boolean webPaused = false;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * Callback of the open file chooser. It is answered with null when a newer chooser replaces
     * it, or with the picked URIs in onActivityResult.
     */
    private ValueCallback<Uri[]> pendingFiles;
    /**
     * The page permission request that is waiting on an OS dialog. At most one is held:
     * handlePermission denies an older one before storing a new one.
     */
    private PermissionRequest pendingPermission;
    /**
     * True while call routing is active. The three flags below record only the routing changes
     * made here, so that leaving the call reverses just those changes.
     */
    private boolean callAudio;
    private boolean movedToSpeaker;
    private boolean routedToHeadset;
    private boolean scoStarted;
    private AudioManager.OnModeChangedListener modeListener;
    private AudioManager.OnCommunicationDeviceChangedListener deviceListener;
    private AudioDeviceCallback audioDevices;
    /**
     * Set by the page through the bridge and reset on every page start, so PiP has to be
     * re-enabled on each page.
     */
    private boolean pipAllowed = false;
    /**
     * Main-thread handler for the delayed route re-checks and for the audio device callback.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Publishes this instance for tokenChanged; onDestroy clears it only if it still points
        // here.
        current = new WeakReference<>(this);

        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        // Pads the root so content stays clear of system bars, cutouts and the keyboard. Top and
        // bottom padding drop to 0 while a full-screen view is shown, so video covers the whole
        // screen; onShowCustomView and onHideCustomView call requestApplyInsets to run this again.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left, top, right, bottom;
            // API 30 and later reads typed insets for the union of the three masks. Earlier
            // versions fall back to the system window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int mask = WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime();
                Insets safe = insets.getInsets(mask);
                left = safe.left; top = safe.top; right = safe.right; bottom = safe.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(left, fullscreenView != null ? 0 : top, right, fullscreenView != null ? 0 : bottom);
            return insets;
        });

        web = new WebView(this);
        web.setBackgroundColor(BG);
        // The WebView fills the root inside its padding.
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        registerBack();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // An https page cannot load http subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setTextZoom(100); // never follow the system font size
        // Appends to the WebView's default user agent rather than replacing it. The Play suffix is
        // added only for the Play store build.
        s.setUserAgentString(s.getUserAgentString()
                + " KurdTikAndroid/" + BuildConfig.VERSION_NAME
                + ("play".equals(BuildConfig.STORE) ? " KurdTikPlay" : ""));

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only, not globally.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // Exposes NativeBridge to page scripts as window.KurdTikNative; each @JavascriptInterface
        // method below can be called from whatever page is loaded.
        web.addJavascriptInterface(new NativeBridge(), "KurdTikNative");
        web.setWebViewClient(new ShellClient());
        web.setWebChromeClient(new ShellChrome());
        // Downloads are never fetched inside the WebView; each download URL is handed to
        // openInBrowser.
        web.setDownloadListener((url, ua, disposition, mime, len) ->
                openInBrowser(Uri.parse(url)));

        // Restore the page shown before the activity was recreated, unless a
        // deep link arrived or the saved page was a room.
        Uri dataIn = getIntent() != null ? getIntent().getData() : null;
        // The URL saved under "kt_url" by onSaveInstanceState; it is only present when the
        // activity is being recreated.
        String savedUrl = state != null ? state.getString("kt_url") : null;
        // Uri.parse is evaluated twice. The null check on the first result guards the startsWith
        // call on the second.
        boolean keepRoomPage = savedUrl != null && Uri.parse(savedUrl).getPath() != null
                && Uri.parse(savedUrl).getPath().startsWith("/room/");
        // Thanks to short-circuiting, restoreState runs only when there is no login link, no room
        // page, no own-site link and a saved bundle exists. A null return means nothing was
        // restored, and the start URL is loaded instead. Example: recreating while on /room/abc
        // sets keepRoomPage, so the page is reloaded rather than restored.
        if (isLogin(dataIn) || keepRoomPage || ownLink(dataIn)
                || state == null || web.restoreState(state) == null) {
            web.loadUrl(startUrl(getIntent()));
        }
    }

    // Starting page, completing any verified login pairing.
    private String startUrl(Intent intent) {
        // Uses the same rules on first launch and for links delivered to onNewIntent.
        Uri in = intent != null ? intent.getData() : null;
        if (isLogin(in)) {
            String pairing = loginFragment(in);
            // The tokens go after '#', so they reach the page script but are not sent in the HTTP
            // request. Example: HOME +
            // "?login=app#access_token=…&refresh_token=…&token_type=bearer". A rejected pairing
            // simply opens HOME.
            return pairing != null ? HOME + "?login=app#" + pairing : HOME;
        }
        // Links copied from the site carry short paths, while app pages use
        // /video, /profile and /room. Other paths are kept.
        if (ownLink(in)) return appPage(in);
        return HOME;
    }
    /**
     * Accepts https only and the exact host, case-insensitively. Subdomains and http are not own
     * links here, unlike in isOwnSite.
     */
    private static boolean ownLink(Uri u) {
        return u != null && "https".equals(u.getScheme()) && HOST.equalsIgnoreCase(u.getHost());
    }
    private static String appPage(Uri u) {
        String p = u.getPath() != null ? u.getPath() : "/";
        String[][] m = {{"/v/","/video/"},{"/u/","/profile/"},{"/l/","/room/"}};
        for (String[] r : m) if (p.startsWith(r[0]) && p.length() > r[0].length())
            return u.buildUpon().path(r[1] + p.substring(r[0].length())).build().toString();
        return u.toString();
    }

    // A deep link while the activity is already running.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without data are ignored, so the current page stays. Unlike onCreate, no saved
        // state is consulted here.
        Uri u = intent.getData();
        if (u != null) web.loadUrl(startUrl(intent));
    }

    private static boolean isLogin(Uri u) {
        return u != null && "kurdtik".equals(u.getScheme()) && "login".equals(u.getHost());
    }

    // Accept a hand-off only for the exact pending nonce and a fresh callback.
    @SuppressWarnings("deprecation")
    private String loginFragment(Uri u) {
        // The nonce and timestamp are removed before any check. Each stored nonce can therefore be
        // used at most once, even when this hand-off is rejected.
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String expected = p.getString("login_nonce", null);
        long startedAt = p.getLong("login_at", 0L);
        p.edit().remove("login_nonce").remove("login_at").apply();
        String nonce = u.getQueryParameter("n");
        // Requires an exact string match with the nonce stored by startBrowserLogin.
        if (expected == null || nonce == null || !expected.equals(nonce)) return null;
        // Example: a login started at T and returning at T + 600001 ms is rejected. One returning
        // at T + 599999 ms passes.
        if (System.currentTimeMillis() - startedAt > LOGIN_MS) return null;

        // Both tokens are required; a link carrying only one yields null and HOME opens without
        // pairing.
        String access = u.getQueryParameter("access_token");
        String refresh = u.getQueryParameter("refresh_token");
        if (access == null || refresh == null) return null;
        // Reject malformed values before they cross the JavaScript bridge.
        if (!access.matches("[A-Za-z0-9_.-]+") || !refresh.matches("[A-Za-z0-9_-]+")) return null;

        StringBuilder fragment = new StringBuilder();
        fragment.append("access_token=").append(access)
                .append("&refresh_token=").append(refresh)
                .append("&token_type=bearer");
        // Optional numeric expiry metadata.
        for (String key : new String[]{"expires_in", "expires_at"}) {
            String value = u.getQueryParameter(key);
            if (value != null && value.matches("\\d{1,12}")) {
                fragment.append('&').append(key).append('=').append(value);
            }
        }
        return fragment.toString();
    }

    // Google sign-in opens in the user's browser; the stored nonce ties the
    // returning login link to this request.
    @SuppressWarnings("deprecation")
    private void startBrowserLogin() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters (24 × 4 / 3) with no
        // padding, so the nonce can go into a query string without escaping.
        byte[] nonce = new byte[24];
        new SecureRandom().nextBytes(nonce);
        String n = Base64.encodeToString(nonce,
                Base64.URL_SAFE | Base64.NO_WRAP
                | Base64.NO_PADDING);
        // Stored before the browser opens, so the returning login link can be checked against it
        // even if this activity is recreated meanwhile.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("login_nonce", n)
                .putLong("login_at", System.currentTimeMillis())
                .apply();
        openInBrowser(Uri.parse(HOME + "app-login?n=" + n));
    }

    /**
     * Resolves the default browser by probing a generic https intent, then pins the real intent to
     * that package. Pinning keeps the site URL from resolving back to this app.
     */
    private void openInBrowser(Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
        probe.addCategory(Intent.CATEGORY_BROWSABLE);
        String browser = null;
        ResolveInfo resolved = getPackageManager().resolveActivity(probe,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved != null && resolved.activityInfo != null) {
            browser = resolved.activityInfo.packageName;
        }
        // The probe is rejected when it resolves to nothing, to this app, or to the system package
        // "android" (the resolver shown when no default is set). In those cases the first other
        // handler from the full query list is taken.
        if (browser == null || browser.equals(getPackageName()) || "android".equals(browser)) {
            browser = null;
            for (ResolveInfo handler : getPackageManager().queryIntentActivities(probe, 0)) {
                String p = handler.activityInfo != null ? handler.activityInfo.packageName : null;
                if (p != null && !p.equals(getPackageName())) {
                    browser = p;
                    break;
                }
            }
        }
        // With no browser found, the intent stays unpinned and the system chooses a handler.
        if (browser != null) intent.setPackage(browser);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached only when nothing at all can handle the intent.
            Toast.makeText(this, "No browser found", Toast.LENGTH_SHORT).show();
        }
    }

    // Trusted WebView origins are the site and its subdomains.
    private boolean isOwnSite(Uri u) {
        // Allows http or https on the exact host or any subdomain, case-insensitively. Example:
        // m.web.app.example passes, but xweb.app.example fails because a dot is required before
        // the host. A URL with no host returns false.
        String host = u.getHost();
        if (host == null || (!"https".equals(u.getScheme()) && !"http".equals(u.getScheme()))) return false;
        return host.equalsIgnoreCase(HOST) || host.toLowerCase().endsWith("." + HOST);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // During a call both the down and up events of volume keys are consumed, so the system
        // never applies its own adjustment. Only the down event adjusts volume: voice and music
        // each move one step, and only the music change shows the volume panel.
        if (callAudio && (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Apply the physical buttons to voice and media during a call.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                AudioManager a = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (a != null) {
                    int direction = key == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE
                            : AudioManager.ADJUST_LOWER;
                    try {
                        a.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction, 0);
                        a.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction,
                                AudioManager.FLAG_SHOW_UI);
                    } catch (RuntimeException ignored) {}
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void openExternal(Uri url) {
        try {
            // intent: URIs are parsed into the intent they describe; any other scheme becomes a
            // plain VIEW intent.
            Intent i = "intent".equals(url.getScheme())
                    ? Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, url);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            // A web link must not target a specific (possibly internal) component.
            i.setComponent(null);
            i.setSelector(null);
            startActivity(i);
        } catch (Exception ignored) {}
    }

    // Save the site-provided push options and fetch a token only once
    // notifications are allowed.
    private void registerPush(String json) {
        // Registration proceeds only while an own-site page is showing.
        String page = web.getUrl();
        if (page == null || !isOwnSite(Uri.parse(page))) return;
        // Options that Push.options cannot read stop the process before anything is saved.
        if (Push.options(json) == null) return;
        Push.save(this, json);
        if (!Push.start(this)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !has(Manifest.permission.POST_NOTIFICATIONS)) {
            // On API 33 and later without the permission, this only asks.
            // onRequestPermissionsResult fetches the token once the answer arrives.
            askNotifications();
            return;
        }
        // The fetched token is delivered to the page through sendToken.
        if (notificationsOn()) Push.fetchToken(this::sendToken);
    }

    private boolean notificationsOn() {
        // areNotificationsEnabled also reports false when the user has switched notifications off
        // in settings.
        NotificationManager n = getSystemService(NotificationManager.class);
        return n != null && n.areNotificationsEnabled();
    }

    // Provider services may outlive this activity instance. Look up whichever
    // document is alive rather than retaining a stale bridge pointer.
    static void tokenChanged(String token) {
        // Posted to the main looper because evaluateJavascript must run on the UI thread and the
        // caller's thread may differ. The instance is looked up only when the task runs, so a
        // destroyed or finishing activity is skipped.
        new Handler(Looper.getMainLooper()).post(() -> {
            MainActivity activity = current.get();
            if (activity == null || activity.isFinishing() || activity.web == null) return;
            activity.sendToken(token);
        });
    }

    private void sendToken(String token) {
        if (token == null || token.isEmpty() || web == null) return;
        // JSONObject.quote yields a quoted, escaped JavaScript string, so the token arrives as the
        // event detail and cannot change the script around it.
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('kt-push-token',"
                + "{detail:" + JSONObject.quote(token) + "}))", null);
    }

    // Repeat at most every 30 days, and skip already-granted or
    // permanently-denied states.
    @SuppressWarnings("deprecation")
    private void askNotifications() {
        // Below API 33 there is no runtime permission to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || has(Manifest.permission.POST_NOTIFICATIONS)) return;
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        long last = p.getLong("notify_asked_at", 0L);
        // The first request (no stored time) always proceeds. Later requests need both 30 days
        // elapsed and shouldShowRequestPermissionRationale true, which is false once the user has
        // refused further prompts. Example: asked 10 days ago, skip; asked 40 days ago with
        // rationale false, skip.
        if (last > 0L && (System.currentTimeMillis() - last < NOTIFY_ASK_MS
                || !shouldShowRequestPermissionRationale(
                        Manifest.permission.POST_NOTIFICATIONS))) return;
        // The time is recorded when asking, whatever the user answers.
        p.edit().putLong("notify_asked_at", System.currentTimeMillis()).apply();
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQ_NOTIFY);
    }

    // Named haptic patterns requested by the page, played through the view.
    private void hapticFeedback(String kind) {
        // CONFIRM exists only from API 30, so LONG_PRESS stands in for it below that. Unknown or
        // null kinds fall through to CLOCK_TICK.
        if (web == null) return;
        int c;
        if ("success".equals(kind)) c = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.LONG_PRESS;
        else if ("send".equals(kind)) c = HapticFeedbackConstants.VIRTUAL_KEY;
        else c = HapticFeedbackConstants.CLOCK_TICK;
        web.performHapticFeedback(c);
    }

    // Route call audio while a call page is active: to a wired or Bluetooth
    // headset when present, otherwise to the built-in speaker. On leaving the
    // call, only the routing changed here is undone.
    @SuppressWarnings("deprecation")
    private void setCallAudio(boolean on) {
        AudioManager a = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Calling with the current state does nothing, so repeated "call" messages from the page
        // do not register listeners or post retries twice.
        if (a == null || on == callAudio) return;
        callAudio = on;
        if (on) {
            // Make voice and media streams audible once as the call begins.
            ensureAudible(a);
            routeCallAudio(a);
            // The route can change shortly after the call starts; check again
            // a few times and whenever devices are added or removed.
            long[] retries = {700L, 2000L, 5000L, 10000L};
            for (long delay : retries) {
                ui.postDelayed(() -> {
                    if (callAudio) routeCallAudio(a);
                }, delay);
            }
            audioDevices = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    if (callAudio) routeCallAudio(a);
                }
                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    if (callAudio) routeCallAudio(a);
                }
            };
            // Device callbacks arrive on the ui handler, so routing always runs on the main
            // thread.
            a.registerAudioDeviceCallback(audioDevices, ui);
            // Mode and communication-device listeners exist only from API 31. Earlier versions
            // rely on the retries and the device callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                modeListener = mode -> {
                    if (callAudio) routeCallAudio(a);
                };
                // Re-check when the selected communication device changes.
                deviceListener = device -> {
                    if (callAudio) routeCallAudio(a);
                };
                a.addOnModeChangedListener(getMainExecutor(), modeListener);
                a.addOnCommunicationDeviceChangedListener(getMainExecutor(), deviceListener);
            }
        } else {
            // Volume keys go back to the default stream once the call ends.
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            if (audioDevices != null) a.unregisterAudioDeviceCallback(audioDevices);
            audioDevices = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (modeListener != null) a.removeOnModeChangedListener(modeListener);
                    if (deviceListener != null) a.removeOnCommunicationDeviceChangedListener(deviceListener);
                    modeListener = null;
                    deviceListener = null;
                    // The communication device is cleared only if this class set one. A route
                    // chosen elsewhere is left in place.
                    if (movedToSpeaker || routedToHeadset) a.clearCommunicationDevice();
                } else {
                    // Below API 31, the speakerphone is switched off only if it was switched on
                    // here and is still on, and SCO is stopped only if it was started here.
                    if (movedToSpeaker && a.isSpeakerphoneOn()) {
                        a.setSpeakerphoneOn(false);
                    }
                    if (scoStarted) {
                        a.setBluetoothScoOn(false);
                        a.stopBluetoothSco();
                    }
                }
            } catch (RuntimeException ignored) {}
            // The flags are reset even when the calls above throw, so the next call starts from a
            // clean record.
            movedToSpeaker = false;
            routedToHeadset = false;
            scoStarted = false;
        }
    }

    /**
     * USB headsets count as wired, so they take priority like a jack headset.
     */
    private static boolean isWired(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_USB_HEADSET;
    }

    /**
     * Used as evidence that a Bluetooth audio output is connected. It looks at media outputs
     * (A2DP, or LE from API 31), not at the call routes that headsetFor picks from.
     */
    private static boolean isBluetoothMedia(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && type == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    // Prefer a wired headset; otherwise pick the Bluetooth call route whose
    // address matches a connected Bluetooth output. If Android provides no
    // address, a unique SCO/LE candidate is accepted; ambiguous devices are
    // left to Android's choice.
    private static AudioDeviceInfo headsetFor(AudioManager a) {
        // getAvailableCommunicationDevices needs API 31, so this method is called only from
        // routeCallAudio's API 31 branch.
        List<AudioDeviceInfo> callDevices = a.getAvailableCommunicationDevices();
        for (AudioDeviceInfo device : callDevices) {
            if (isWired(device.getType())) return device;
        }
        // pairedSco becomes true for any output isBluetoothMedia accepts, with or without an
        // address. Only non-empty addresses are collected.
        Set<String> paired = new HashSet<>();
        boolean pairedSco = false;
        for (AudioDeviceInfo device : a.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (!isBluetoothMedia(device.getType())) continue;
            pairedSco = true;
            if (device.getAddress() != null && !device.getAddress().isEmpty()) {
                paired.add(device.getAddress());
            }
        }
        // Without any Bluetooth media output, SCO or LE call devices are never chosen here.
        if (!pairedSco) return null;
        AudioDeviceInfo fallback = null;
        int bluetoothCandidates = 0;
        for (AudioDeviceInfo device : callDevices) {
            int type = device.getType();
            if (type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    && type != AudioDeviceInfo.TYPE_BLE_HEADSET) continue;
            // The first call device whose address matches a connected output wins at once.
            if (paired.contains(device.getAddress())) return device;
            fallback = device;
            bluetoothCandidates++;
        }
        // The fallback applies only when no addresses were collected and exactly one candidate
        // exists. Example: two SCO devices with no addresses give null; one SCO device whose
        // address does not match a collected one also gives null.
        return paired.isEmpty() && bluetoothCandidates == 1 ? fallback : null;
    }

    @SuppressWarnings("deprecation")
    private void routeCallAudio(AudioManager a) {
        // Volume keys steer the voice stream only while the mode is MODE_IN_COMMUNICATION.
        boolean voice = a.getMode() == AudioManager.MODE_IN_COMMUNICATION;
        setVolumeControlStream(voice ? AudioManager.STREAM_VOICE_CALL
                : AudioManager.USE_DEFAULT_STREAM_TYPE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo selected = a.getCommunicationDevice();
                AudioDeviceInfo headset = headsetFor(a);
                if (headset != null) {
                    // Compares ids, so a headset that is already selected is not set again.
                    // routedToHeadset stays true once any attempt in this call has succeeded.
                    if (selected == null || selected.getId() != headset.getId()) {
                        boolean routed = a.setCommunicationDevice(headset);
                        routedToHeadset = routed || routedToHeadset;
                    }
                } else {
                    // With no headset wanted, the current route is neither earpiece nor speaker,
                    // for example a Bluetooth or wired route.
                    if (selected != null
                            && selected.getType() != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                            && selected.getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        // Keep a route we did not choose; release a headset
                        // route of ours that is no longer wanted.
                        if (!routedToHeadset || isWired(selected.getType())) return;
                        // After the release, the route is read again so the speaker check below
                        // sees what the system selected.
                        a.clearCommunicationDevice();
                        routedToHeadset = false;
                        selected = a.getCommunicationDevice();
                    }
                    // The first built-in speaker in the list is chosen unless the speaker is
                    // already selected. movedToSpeaker is only ever raised here, never lowered.
                    if (selected == null || selected.getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        for (AudioDeviceInfo candidate : a.getAvailableCommunicationDevices()) {
                            if (candidate.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                                boolean routed = a.setCommunicationDevice(candidate);
                                movedToSpeaker = routed || movedToSpeaker;
                                break;
                            }
                        }
                    }
                }
                // The API 31 path ends here; the code below uses the older speakerphone and SCO
                // calls.
                return;
            }
            // Outside communication mode nothing changes. A later retry or device callback tries
            // again.
            if (!voice) return;
            boolean wired = false;
            boolean bluetooth = false;
            // Scans every output once and notes whether a wired or a Bluetooth media device is
            // present.
            for (AudioDeviceInfo device : a.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                wired = wired || isWired(device.getType());
                bluetooth = bluetooth || isBluetoothMedia(device.getType());
            }
            if (wired) {
                // Leave a wired headset's route untouched.
                return;
            }
            // The SCO hand-off is started once. Later checks return early while it runs.
            if (bluetooth && a.isBluetoothScoAvailableOffCall()) {
                if (!scoStarted) {
                    // Hand the call to Bluetooth SCO, undoing our speakerphone change.
                    if (a.isSpeakerphoneOn() && movedToSpeaker) a.setSpeakerphoneOn(false);
                    movedToSpeaker = false;
                    a.startBluetoothSco();
                    a.setBluetoothScoOn(true);
                    scoStarted = true;
                }
                return;
            }
            // Bluetooth is gone, so the SCO link started here is stopped before falling back to
            // the speaker.
            if (scoStarted) {
                a.setBluetoothScoOn(false);
                a.stopBluetoothSco();
                scoStarted = false;
            }
            // If the speakerphone was already on, movedToSpeaker stays false, and leaving the call
            // leaves the speaker on.
            if (!a.isSpeakerphoneOn()) {
                // No headset: use the built-in speaker.
                a.setSpeakerphoneOn(true);
                movedToSpeaker = true;
            }
        } catch (RuntimeException ignored) {
            // Routing requests can fail while modes switch; a later correction
            // tries again.
        }
    }

    /**
     * A stream below 30% of its maximum is raised to 60%, rounded up and at least 1. Example: max
     * 15 and volume 4 gives 40 < 45, so the volume becomes (90 + 9) / 10 = 9; volume 5 gives 50 ≥
     * 45 and nothing changes. Streams with max 0 are skipped.
     */
    private void ensureAudible(AudioManager a) {
        try {
            for (int stream : new int[]{AudioManager.STREAM_MUSIC, AudioManager.STREAM_VOICE_CALL}) {
                int max = a.getStreamMaxVolume(stream);
                if (max > 0 && a.getStreamVolume(stream) * 10 < max * 3) {
                    a.setStreamVolume(stream, Math.max(1, (max * 6 + 9) / 10), AudioManager.FLAG_SHOW_UI);
                }
            }
        } catch (RuntimeException ignored) {}
        // Unmute the microphone as a call begins.
        try {
            if (a.isMicrophoneMute()) a.setMicrophoneMute(false);
        } catch (RuntimeException ignored) {}
    }

    private static String streamVolume(AudioManager a, int stream) {
        // Formatted as "current/max", for example "7/15".
        return a.getStreamVolume(stream) + "/" + a.getStreamMaxVolume(stream);
    }

    /**
     * Called directly on the JavaScript bridge thread, not posted to the UI thread. The JSON is
     * assembled by hand; all values are numbers, booleans or strings of digits, commas and "none",
     * so no escaping is needed. "device" is an empty string below API 31.
     */
    private String audioState() {
        AudioManager a = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (a == null) return "{}";
        StringBuilder outputs = new StringBuilder();
        // Output device type codes, joined with commas.
        for (AudioDeviceInfo device : a.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (outputs.length() > 0) {
                outputs.append(',');
            }
            outputs.append(device.getType());
        }
        String communicationDevice = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo selected = a.getCommunicationDevice();
            communicationDevice = selected == null ? "none" : String.valueOf(selected.getType());
        }
        return "{"
                + "\"mode\":" + a.getMode() + ","
                + "\"call\":" + callAudio + ","
                + "\"speaker\":" + a.isSpeakerphoneOn() + ","
                + "\"moved\":" + movedToSpeaker + ","
                + "\"headset\":" + (routedToHeadset || scoStarted) + ","
                + "\"device\":\"" + communicationDevice + "\","
                + "\"outputs\":\"" + outputs + "\","
                + "\"voice\":\"" + streamVolume(a, AudioManager.STREAM_VOICE_CALL) + "\","
                + "\"music\":\"" + streamVolume(a, AudioManager.STREAM_MUSIC) + "\","
                + "\"micMuted\":" + a.isMicrophoneMute() + ","
                + "\"sdk\":" + Build.VERSION.SDK_INT
                + "}";
    }

    // Offline screen with a retry button.
    private static String offlinePage(String target) {
        // The retry link points at target. Double quotes and '<' are percent-encoded so the URL
        // cannot close the href attribute or open a tag.
        return "<!doctype html><html dir=\"rtl\"><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>"
                + "body{margin:0;min-height:100vh;display:grid;place-items:center;background:#0d131c;color:#fff;font-family:sans-serif;text-align:center}"
                + "a{display:inline-block;margin-top:18px;padding:12px 26px;border-radius:99px;background:#fe2c55;color:#fff;text-decoration:none;font-weight:700}"
                + "p{color:#9aa3b2;margin:6px 24px}</style></head><body><div>"
                + "<h2>Kurd Tik</h2><p>ئینتەرنێت بەردەست نییە</p><p>No internet connection</p>"
                + "<a href=\"" + target.replace("\"", "%22").replace("<", "%3C") + "\">دووبارە هەوڵبدەوە · Try again</a></div></body></html>";
    }

    /**
     * Handles navigation and page-load errors for the WebView.
     */
    private class ShellClient extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
            // Screen protection must not survive leaving a call page.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            // Every page start ends call routing and withdraws PiP permission. A page that needs
            // either must request it again through the bridge.
            setCallAudio(false);
            pipAllowed = false;
            updatePipParams();
            super.onPageStarted(v, url, icon);
        }

        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Own-site http(s) links load in the WebView (false). Every other link is passed to
            // openExternal and the WebView load is cancelled.
            if (isOwnSite(u)) return false;
            openExternal(u);
            return true;
        }

        @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError err) {
            // Errors in subresources are ignored; only a failed main frame is replaced by the
            // offline page.
            if (!r.isForMainFrame()) return;
            // The retry target is the failed URL when it belongs to the site, otherwise HOME.
            String target = r.getUrl() != null && isOwnSite(r.getUrl()) ? r.getUrl().toString() : HOME;
            v.loadDataWithBaseURL(null, offlinePage(target), "text/html", "utf-8", null);
        }
    }

    private class ShellChrome extends WebChromeClient {
        @Override public void onPermissionRequest(PermissionRequest request) {
            // runOnUiThread runs the handler at once when already on the UI thread, and posts it
            // otherwise.
            runOnUiThread(() -> handlePermission(request));
        }

        @Override public void onPermissionRequestCanceled(PermissionRequest request) {
            // Forget a request the page has withdrawn.
            if (pendingPermission == request) pendingPermission = null;
        }

        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                   FileChooserParams p) {
            // A chooser that is still open is answered with null before its callback is replaced.
            if (pendingFiles != null) pendingFiles.onReceiveValue(null);
            pendingFiles = cb;
            boolean multiple = p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
            Intent gallery = galleryFor(acceptTypes(p), multiple);
            // Accept lists made only of image or video types try the gallery or photo picker
            // first. A launch failure falls through to the document chooser.
            if (gallery != null) {
                try {
                    startActivityForResult(gallery, REQ_FILES);
                    return true;
                } catch (ActivityNotFoundException
                        | SecurityException ignored) {
                    // A malformed intent or denied picker must not crash;
                    // fall through to the document chooser.
                }
            }
            try {
                Intent i = pickerFor(p);
                if (multiple) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(i, null), REQ_FILES);
                return true;
            } catch (ActivityNotFoundException e) {
                // Returning false means this chooser was not shown, so no callback is held for it.
                pendingFiles = null;
                return false;
            }
        }

        // Parse the HTML accept list into lowercase MIME types.
        private List<String> acceptTypes(FileChooserParams params) {
            // Each accept entry may hold a comma-separated list. Items without '/', such as
            // ".jpg", are dropped, and so are duplicates after lowercasing. Example: {"image/png,
            // .jpg", "IMAGE/PNG"} gives ["image/png"].
            List<String> types = new ArrayList<>();
            String[] accept = params.getAcceptTypes();
            if (accept != null) {
                for (String item : accept) {
                    if (item == null) continue;
                    for (String t : item.split(",")) {
                        t = t.trim().toLowerCase(Locale.ROOT);
                        if (t.contains("/") && !types.contains(t)) types.add(t);
                    }
                }
            }
            return types;
        }

        private Intent galleryFor(List<String> types, boolean multiple) {
            // With no MIME types, null sends the request to the document picker.
            if (types.isEmpty()) return null;
            boolean image = false;
            boolean video = false;
            for (String type : types) {
                if (type.startsWith("image/")) image = true;
                else if (type.startsWith("video/")) video = true;
                else return null; // mixed or non-media types use the document picker
            }
            String mime = image && video ? null : image ? "image/*" : "video/*";

            // The photo picker exists on API 33 and later, or on API 30 to 32 with R extension
            // version 2 or higher.
            if (photoPicker()) {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                if (mime != null) intent.setType(mime);
                if (multiple) {
                    // Setting the maximum count is what enables multi-select in the photo picker.
                    intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                            MediaStore.getPickImagesMaxLimit());
                }
                return intent;
            }
            // The legacy pick intent takes a single collection, so mixed image and video requests
            // go to the document picker instead.
            if (mime == null) return null; // avoid a partial Gallery picker

            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mime);
            if (multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // A pick intent that no app can handle yields null, so the document picker is used.
            return intent.resolveActivity(getPackageManager()) != null ? intent : null;
        }

        private boolean photoPicker() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2);
        }

        // Document picker limited to the accepted MIME types.
        private Intent pickerFor(FileChooserParams p) {
            // Parses the accept list by the same rules as acceptTypes.
            List<String> types = new ArrayList<>();
            String[] accept = p.getAcceptTypes();
            if (accept != null) {
                for (String item : accept) {
                    if (item == null) continue;
                    for (String t : item.split(",")) {
                        t = t.trim().toLowerCase(Locale.ROOT);
                        if (t.contains("/") && !types.contains(t)) types.add(t);
                    }
                }
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (types.isEmpty()) {
                intent.setType("*/*");
            } else if (types.size() == 1) {
                intent.setType(types.get(0));
            } else {
                String prefix = types.get(0).split("/")[0];
                for (String t : types) if (!t.startsWith(prefix + "/")) { prefix = "*"; break; }
                intent.setType(prefix + "/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
            }
            return intent;
        }

        @SuppressWarnings("deprecation")
        @Override public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second full-screen request while one is shown is dismissed at once.
            if (fullscreenView != null) { callback.onCustomViewHidden(); return; }
            fullscreenView = view;
            fullscreenCallback = callback;
            // Adds the view above the WebView, then reapplies insets so the top and bottom padding
            // drop to 0.
            root.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            root.requestApplyInsets();
        }

        @SuppressWarnings("deprecation")
        @Override public void onHideCustomView() {
            if (fullscreenView == null) return;
            // Removal and field reset come before the callback, and the insets are applied again
            // so normal padding returns.
            root.removeView(fullscreenView);
            fullscreenView = null;
            if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden();
            fullscreenCallback = null;
            root.requestApplyInsets();
        }
    }

    /**
     * Bridge methods run on a WebView background thread, so those that touch the window, views or
     * audio post to the UI thread. audioState and pushToken answer synchronously.
     */
    private class NativeBridge {
        @JavascriptInterface
        public void secure(boolean on) {
            runOnUiThread(() -> {
                // FLAG_SECURE blocks screenshots and screen recording of the window. onPageStarted
                // clears it on each navigation.
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            });
        }

        @JavascriptInterface
        public void audio(String mode) {
            // Any mode other than "call", including null, ends call routing.
            runOnUiThread(() -> setCallAudio("call".equals(mode)));
        }

        @JavascriptInterface
        public String audioState() {
            return MainActivity.this.audioState();
        }

        @JavascriptInterface
        public void pip(boolean allowed) {
            runOnUiThread(() -> {
                pipAllowed = allowed;
                updatePipParams();
            });
        }

        @JavascriptInterface
        public void openAuth(String provider) {
            // Only "google" starts a browser login; any other provider is ignored.
            if (!"google".equals(provider)) return;
            runOnUiThread(() -> startBrowserLogin());
        }

        @JavascriptInterface
        public void pushRegister(String json) {
            runOnUiThread(() -> registerPush(json));
        }

        @JavascriptInterface
        public String pushToken() {
            // Reads Push.token directly on the bridge thread.
            return Push.token;
        }

        @JavascriptInterface
        public void haptic(String kind) {
            runOnUiThread(() -> hapticFeedback(kind));
        }

        @JavascriptInterface
        public void share(String title, String text, String url) {
            runOnUiThread(() -> {
                // The text and URL are joined with a newline; the URL alone is shared when the
                // text is null or empty.
                String body = text != null && !text.isEmpty() ? text + "\n" + url : url;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                try {
                    startActivity(Intent.createChooser(intent, title));
                } catch (ActivityNotFoundException e) {
                    // With no share target at all, the URL is copied to the clipboard instead.
                    copy(url);
                }
            });
        }

        @JavascriptInterface
        public void copy(String text) {
            runOnUiThread(() -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Kurd Tik", text));
                    // Android 13+ shows its own copy confirmation.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        Toast.makeText(MainActivity.this, "\u2713", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private boolean has(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Only explicit audio/video prompts are requested; media-key grants never
    // trigger an OS permission dialog.
    private void handlePermission(PermissionRequest request) {
        // Requests from other origins are denied outright. Only OS permissions that are not yet
        // held are requested; when all are held, or only other resources are asked for, the
        // request is answered at once.
        Uri origin = request.getOrigin();
        if (!isOwnSite(origin)) { request.deny(); return; }
        List<String> requested = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && !has(Manifest.permission.CAMERA)) {
                requested.add(Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && !has(Manifest.permission.RECORD_AUDIO)) {
                requested.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        if (requested.isEmpty()) { grantAllowed(request); return; }
        // A request still waiting on an earlier OS dialog is denied before the new one replaces
        // it.
        if (pendingPermission != null) pendingPermission.deny();
        pendingPermission = request;
        requestPermissions(requested.toArray(new String[0]), REQ_MEDIA);
    }

    /**
     * Grants the subset currently allowed: video with the camera permission, audio with the
     * microphone permission, and protected media ID always. Other resources are left out. Example:
     * video and audio requested with only the microphone granted yields audio capture alone.
     */
    private void grantAllowed(PermissionRequest request) {
        List<String> allowed = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && has(Manifest.permission.CAMERA)) allowed.add(resource);
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && has(Manifest.permission.RECORD_AUDIO)) allowed.add(resource);
            if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) allowed.add(resource);
        }
        if (allowed.isEmpty()) request.deny();
        else request.grant(allowed.toArray(new String[0]));
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions,
                                           int[] granted) {
        super.onRequestPermissionsResult(request, permissions, granted);
        // After any answer, notification state is checked again and the token is fetched only if
        // notifications are on.
        if (request == REQ_NOTIFY) {
            if (notificationsOn() && Push.start(this)) {
                Push.fetchToken(this::sendToken);
            }
            return;
        }
        // The grant follows the current permission state, not the granted array, so a permission
        // already held still counts.
        if (request != REQ_MEDIA || pendingPermission == null) return;
        PermissionRequest pending = pendingPermission;
        pendingPermission = null;
        grantAllowed(pending);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REQ_FILES || pendingFiles == null) return;
        // parseResult covers a single picked URI. When it gives null but the result carries clip
        // data, as multi-select pickers return, each item's URI is collected. A cancel passes null
        // to the page.
        Uri[] picked = WebChromeClient.FileChooserParams.parseResult(result, data);
        if (picked == null && result == RESULT_OK && data != null && data.getClipData() != null) {
            picked = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < picked.length; i++) picked[i] = data.getClipData().getItemAt(i).getUri();
        }
        // The callback is answered exactly once here, then cleared.
        pendingFiles.onReceiveValue(picked);
        pendingFiles = null;
    }

    @SuppressWarnings("deprecation")
    private void registerBack() {
        // From Android 13 back is delivered through OnBackInvokedDispatcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the dispatcher delivers back; earlier versions reach handleBack
            // through onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleBack);
        }
    }

    /**
     * A full-screen view takes priority, and back notifies its callback. Next comes WebView
     * history. At the root, the task moves to the background instead of finishing, so the page
     * stays loaded.
     */
    private void handleBack() {
        if (fullscreenView != null) {
            if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden();
        } else if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            moveTaskToBack(true);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Alongside the WebView state, the plain URL is saved; onCreate reads it to detect room
        // pages.
        web.saveState(out);
        if (web.getUrl() != null) out.putString("kt_url", web.getUrl()); // lightweight page identity
    }

    // PiP entry is enabled by the page; navigation disables it again.
    private boolean canPip() {
        // PiP needs API 26 and the device feature. Without them the PiP methods do nothing.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private PictureInPictureParams pipParams() {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(9, 16));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31, auto-enter follows pipAllowed, so the page's pip flag decides whether
            // leaving the app floats it.
            b.setAutoEnterEnabled(pipAllowed).setSeamlessResizeEnabled(false);
        }
        return b.build();
    }

    private void updatePipParams() {
        if (!canPip()) return;
        // Failures to update the parameters are swallowed, leaving the previous parameters in
        // effect.
        try {
            setPictureInPictureParams(pipParams());
        } catch (Exception ignored) {}
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Pre-12: entering PiP from onUserLeaveHint is honoured; 12+ uses the
        // automatic auto-enter-with-params above instead.
        if (pipAllowed && canPip() && fullscreenView == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                enterPictureInPictureMode(pipParams());
            } catch (Exception ignored) {}
        }
    }

    // Tell the page when PiP starts or ends.
    @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration cfg) {
        super.onPictureInPictureModeChanged(inPip, cfg);
        // Dispatches a kt-pip event whose detail is true on entering and false on leaving.
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('kt-pip',{detail:" + inPip + "}))", null);
    }

    private boolean floating() { return isInPictureInPictureMode(); }

    /**
     * Resumes the page and clears the flag, so the next onPause or onStop pauses it again.
     */
    @Override protected void onResume() { super.onResume(); web.onResume(); webPaused = false; }
    @Override protected void onPause() {
        // Keep the page playing while it floats in PiP.
        if (!floating()) { web.onPause(); webPaused = true; }
        // Cookies are written to storage on every pause.
        CookieManager.getInstance().flush();
        super.onPause();
    }
    @Override protected void onStop() {
        // Covers the case where onPause skipped pausing during PiP and the activity then stops.
        if (!webPaused) { web.onPause(); webPaused = true; }
        super.onStop();
    }
    @Override protected void onDestroy() {
        // Clears the static reference only if it still names this instance, so a newer instance's
        // reference is not wiped.
        if (current.get() == this) current = new WeakReference<>(null);
        // Call routing is undone and its listeners removed first. The WebView is then detached
        // from the root before it is destroyed.
        setCallAudio(false);
        root.removeAllViews();
        web.destroy();
        super.onDestroy();
    }
}
