/*
 * Tests how MainActivity answers WebView media requests: camera and microphone permission prompts,
 * the page's file input, and call audio routing set through the bridge. Ask and input fake what
 * the WebView hands the chrome client, and answer[0] holds what the file chooser callback last
 * delivered. Because Robolectric has no WebView provider, a proxy provider is installed before
 * each test and removed after it, so picker results can be parsed. Audio tests set the devices on
 * the shadow AudioManager before launching, then read back the communication device and the state
 * JSON the bridge returns.
 */
package uk.zenrezo.kurdtik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final String CAM = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String MIC = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    /** A camera or microphone request as the WebView hands it in. */
    private static final class Ask extends PermissionRequest {
        final String origin;
        final String[] resources;
        /**
         * Set only by grant, so null means the request is still waiting.
         */
        String[] granted;
        boolean denied;
        Ask(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test public void cameraAndMicrophoneRequests() {
        MainActivity activity = Page.launch(null).get();
        WebChromeClient chrome = Page.shadow(activity).getWebChromeClient();
        // A request from another origin is denied at once.
        Ask foreign = new Ask("https://other.example/", CAM);
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);

        // Own origin without the app permissions: the activity asks Android with request code 42
        // and grants nothing until the result arrives.
        Ask first = new Ask(Page.HOME, CAM, MIC);
        chrome.onPermissionRequest(first);
        assertNull("waits for the system", first.granted);
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Only the microphone is allowed, so only MIC is granted to the page; the camera is
        // dropped instead of the whole request being denied.
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(42,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{MIC}, first.granted);

        // The m. subdomain counts as own, and with the microphone already held the grant comes at
        // once, passing the protected media id through as well.
        Ask held = new Ask("https://m.web.app.example/", MIC, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[]{MIC, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID}, held.granted);
    }

    /** The page's file input as the WebView describes it. */
    private static WebChromeClient.FileChooserParams input(boolean multiple, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * One-slot array so the callback lambda can store its result; it is static, so tests reset it
     * before checking for null.
     */
    private static Uri[][] answer = new Uri[1][];

    /**
     * Robolectric has no WebView provider, so FileChooserParams.parseResult fails. This puts in a
     * provider that parses as the system WebView does: the intent's data on RESULT_OK, else null.
     */
    private static void webViewProvider(boolean on) throws ReflectiveOperationException {
        // Reflection on WebViewFactory's static provider field, so the framework uses this proxy
        // instead of trying to create a real provider.
        java.lang.reflect.Field field = Class.forName("android.webkit.WebViewFactory")
                .getDeclaredField("sProviderInstance");
        field.setAccessible(true);
        ClassLoader loader = MediaTest.class.getClassLoader();
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        // Stands in for parseResult(resultCode, data): one Uri from the intent's data on
        // RESULT_OK, otherwise null.
        Object parser = Proxy.newProxyInstance(loader, new Class<?>[]{statics}, (p, m, args) ->
                (int) args[0] == Activity.RESULT_OK && args[1] != null && ((Intent) args[1]).getData() != null
                        ? new Uri[]{((Intent) args[1]).getData()} : null);
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
        // The provider answers getStatics with the parser and null to every other call; switching
        // off puts back null.
        field.set(null, on ? Proxy.newProxyInstance(loader, new Class<?>[]{provider},
                (p, m, args) -> "getStatics".equals(m.getName()) ? parser : null) : null);
    }

    @Before public void provider() throws ReflectiveOperationException { webViewProvider(true); }

    @After public void noProvider() throws ReflectiveOperationException { webViewProvider(false); }

    private static Intent choose(Activity activity, boolean multiple, String... accept) {
        // Records what the page would receive.
        ValueCallback<Uri[]> page = uris -> answer[0] = uris;
        // true means the activity took the request and will answer the callback later.
        assertTrue(Page.shadow(activity).getWebChromeClient()
                .onShowFileChooser(Page.web(activity), page, input(multiple, accept)));
        // The picker is started for a result; its intent is returned so the test can inspect and
        // answer it.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test public void fileChooserPicksAndReturnsFiles() {
        MainActivity activity = Page.launch(null).get();
        Uri photo = Uri.parse("content://media/1");
        Intent picker = choose(activity, false, "image/png, .jpg", "IMAGE/PNG");
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, answer[0]);

        // Images mixed with video still use the photo picker but with no type, and multiple mode
        // sets the picker's maximum count.
        picker = choose(activity, true, "image/*,video/mp4");
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertNull(picker.getType());
        assertTrue(picker.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));
        Intent two = new Intent();
        // The proxy parser reads only getData, so getting two results shows the activity reads the
        // ClipData items itself.
        two.setClipData(ClipData.newRawUri("", photo));
        two.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/2")));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, two);
        assertEquals(2, answer[0].length);
    }

    @Test public void otherTypesUseTheDocumentPickerAndCancelAnswersNull() {
        MainActivity activity = Page.launch(null).get();
        // A non-image type wraps ACTION_GET_CONTENT in a chooser and keeps the type.
        Intent chooser = choose(activity, false, "application/pdf");
        Intent documents = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, documents.getAction());
        assertEquals("application/pdf", documents.getType());
        // Pre-filled with an empty array so a null afterwards proves the cancel was delivered.
        answer[0] = new Uri[0];
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);

        documents = choose(activity, true, "image/png,application/pdf")
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("*/*", documents.getType());
        assertArrayEquals(new String[]{"image/png", "application/pdf"},
                documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(documents.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // This chooser is left unanswered; opening another answers the open one with null first,
        // so the earlier callback is not left waiting.
        answer[0] = new Uri[0];
        assertEquals("*/*", choose(activity, false, ".txt")
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getType());
        assertNull("the open chooser was answered", answer[0]);
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private static AudioManager audio() {
        return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    }

    /**
     * Sets the devices the shadow AudioManager offers for communication.
     */
    private static void devices(AudioDeviceInfo... callDevices) {
        shadowOf(audio()).setAvailableCommunicationDevices(Arrays.asList(callDevices));
    }

    @Test public void callAudioUsesSpeakerAndUndoesItsChanges() throws Exception {
        AudioManager a = audio();
        AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        devices(earpiece, speaker);
        // Starts from low media volume and a muted microphone so the call can be seen changing
        // both.
        a.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        a.setMicrophoneMute(true);
        ActivityController<MainActivity> controller = Page.launch(null);
        MainActivity activity = controller.get();

        Page.bridge(activity, "audio", "call");
        // The speaker is chosen over the earpiece.
        assertEquals(speaker, a.getCommunicationDevice());
        // Integer form of volume/max >= 0.6: with max 15 a volume of 9 passes, since 9*10 = 90 >=
        // 15*6 = 90.
        assertTrue(a.getStreamVolume(AudioManager.STREAM_MUSIC) * 10 >= a.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 6);
        assertFalse(a.isMicrophoneMute());
        // audioState reports call mode, whether the route was moved, and the device type number as
        // a string.
        JSONObject state = new JSONObject((String) Page.bridge(activity, "audioState"));
        assertTrue(state.getBoolean("call"));
        assertTrue(state.getBoolean("moved"));
        assertEquals(String.valueOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), state.getString("device"));

        int voice = a.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        // In call mode volume keys are consumed and change the voice call stream.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(a.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > voice);

        // Ending the call clears the communication device it set.
        Page.bridge(activity, "audio", "none");
        assertNull(a.getCommunicationDevice());
        assertFalse(new JSONObject((String) Page.bridge(activity, "audioState")).getBoolean("call"));

        // A speaker chosen before the call stays after it.
        a.setCommunicationDevice(speaker);
        Page.bridge(activity, "audio", "call");
        // A page start also ends call mode; since the call did not set the speaker itself, it is
        // left in place.
        Page.shadow(activity).getWebViewClient().onPageStarted(Page.web(activity), Page.HOME, null);
        assertEquals(speaker, a.getCommunicationDevice());
        assertFalse(new JSONObject((String) Page.bridge(activity, "audioState")).getBoolean("call"));
    }

    @Test public void callAudioPrefersHeadsets() {
        AudioManager a = audio();
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        AudioDeviceInfo sco = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        // The list order is speaker, SCO, wired, yet wired is chosen, so preference does not
        // follow list order.
        devices(speaker, sco, wired);
        ActivityController<MainActivity> controller = Page.launch(null);
        Page.bridge(controller.get(), "audio", "call");
        assertEquals("wired first", wired, a.getCommunicationDevice());
        Page.bridge(controller.get(), "audio", "none");
        assertNull(a.getCommunicationDevice());

        // SCO alone is not enough: with no Bluetooth output device reported, the speaker is used.
        devices(speaker, sco);
        Page.bridge(controller.get(), "audio", "call");
        assertEquals("no Bluetooth output connected", speaker, a.getCommunicationDevice());
        Page.bridge(controller.get(), "audio", "none");

        // Once an A2DP output is present, SCO is preferred over the speaker.
        shadowOf(a).setOutputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
        Page.bridge(controller.get(), "audio", "call");
        assertEquals(sco, a.getCommunicationDevice());
        // Destroying the activity also undoes the routing.
        controller.destroy();
        assertNull(a.getCommunicationDevice());
    }
}
