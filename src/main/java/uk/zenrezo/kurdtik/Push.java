/*
 * Keeps a Firebase config JSON in private preferences, starts Firebase from it on demand, fetches
 * the messaging token and turns incoming message data into system notifications. save stores the
 * config, and start reads it back and reports whether Firebase is available. fetchToken and the
 * messaging service both write the shared token field. show builds each notification on the
 * channels that createChannels registers, and tapping it opens MainActivity at a vetted URL.
 */
package uk.zenrezo.kurdtik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class Push {
    static final String PREFS = "kurdtik", CH_LIVE = "live", CH_GENERAL = "general";
    private static final String KEY_CONFIG = "fcm_config", SITE = "https://web.app.example";
    /**
     * Volatile because token callbacks write it off the reading thread; it stays empty until a
     * token arrives.
     */
    static volatile String token = "";
    private Push() {}

    // Builds Firebase options from a stored JSON config, rejecting any malformed field.
    static FirebaseOptions options(String value) {
        // Null or overlong input returns null before parsing, which start treats as having no
        // config.
        if (value == null || value.length() > 2000) return null;
        try {
            JSONObject j = new JSONObject(value);
            // A missing key yields an empty string, and each pattern below needs at least one
            // character, so any absent field rejects the whole config.
            String app = j.optString("appId"), key = j.optString("apiKey"),
                project = j.optString("projectId"), sender = j.optString("senderId");
            if (!app.matches("1:[0-9]{5,20}:android:[0-9a-f]{6,40}")
                    || !key.matches("AIza[0-9A-Za-z_-]{20,60}")
                    || !project.matches("[a-z][a-z0-9-]{4,40}")
                    || !sender.matches("[0-9]{5,20}")) return null;
            return new FirebaseOptions.Builder().setApplicationId(app).setApiKey(key)
                    .setProjectId(project).setGcmSenderId(sender).build();
        } catch (JSONException e) { return null; }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Writes only when the value differs from the stored one; value must be non-null because
     * equals is called on it.
     */
    static void save(Context c, String value) {
        if (!value.equals(prefs(c).getString(KEY_CONFIG, null)))
            prefs(c).edit().putString(KEY_CONFIG, value).apply();
    }

    /**
     * Synchronized so two callers cannot both see no apps and initialize twice. Once any app
     * exists it returns true without re-reading prefs, so a newly saved config takes effect only
     * in a fresh process.
     */
    static synchronized boolean start(Context c) {
        try {
            if (!FirebaseApp.getApps(c).isEmpty()) return true;
            FirebaseOptions opts = options(prefs(c).getString(KEY_CONFIG, null));
            if (opts == null) return false;
            FirebaseApp.initializeApp(c, opts);
            return true;
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Asynchronous: notify runs later, only when the task succeeds with a non-null token, and
     * otherwise is never called. The catch covers getInstance failing when Firebase was never
     * started.
     */
    static void fetchToken(final Consumer<String> notify) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    token = task.getResult();
                    notify.accept(token);
                }
            });
        } catch (RuntimeException ignored) {}
    }

    static void createChannels(Context c) {
        // Channels exist only from API 26; older devices get priority and defaults set directly in
        // show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel live = new NotificationChannel(
                CH_LIVE, c.getString(R.string.channel_live),
                NotificationManager.IMPORTANCE_HIGH);
        live.setShowBadge(true);
        NotificationChannel general = new NotificationChannel(
                CH_GENERAL, c.getString(R.string.channel_general),
                NotificationManager.IMPORTANCE_DEFAULT);
        general.setShowBadge(true);
        manager.createNotificationChannel(live);
        manager.createNotificationChannel(general);
    }

    /**
     * Null becomes "" so callers can test isEmpty; for example, "  hello  " with max 3 gives
     * "hel".
     */
    private static String clip(String value, int max) {
        if (value == null) return "";
        value = value.trim();
        return value.length() > max ? value.substring(0, max) : value;
    }

    static String safeUrl(String value) {
        if (value == null) return SITE + "/notifications";
        Uri uri = Uri.parse(value);
        return "https".equals(uri.getScheme()) && "web.app.example".equalsIgnoreCase(uri.getHost())
                ? value : SITE + "/notifications";
    }

    @SuppressWarnings("deprecation")
    static void show(Context c, Map<String, String> data) {
        String title = clip(data.get("title"), 120);
        String body = clip(data.get("body"), 500);
        if (title.isEmpty()) return;
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        // Silently drops the message when the user has turned notifications off.
        if (manager == null || !manager.areNotificationsEnabled()) return;
        // Posting needs the channels to exist, and re-creating a channel with the same id is
        // allowed.
        createChannels(c);
        boolean live = CH_LIVE.equals(data.get("channel"));
        String tag = clip(data.get("tag"), 120);
        // A non-empty tag makes later messages with that tag replace the earlier notification;
        // without one, identical title and body collapse into one. The id also serves as the
        // PendingIntent request code, so FLAG_UPDATE_CURRENT refreshes the tap URL for a replaced
        // notification.
        int id = (tag.isEmpty() ? title + body : tag).hashCode();
        Intent open = new Intent(c, MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(safeUrl(data.get("url"))))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(c, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, live ? CH_LIVE : CH_GENERAL)
                : new Notification.Builder(c);
        builder.setSmallIcon(R.drawable.ic_stat_kurdtik).setColor(0xFFFE2C55)
                .setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true).setContentIntent(tap).setShowWhen(true)
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(Notification.DEFAULT_ALL);
            setPriority(builder, live);
        }
        try {
            // Clipping to 6 characters keeps the parse within int range; "12" sets a count of 12,
            // while "0", "-3", empty or non-numeric input sets none.
            int unread = Integer.parseInt(clip(data.get("unread"), 6));
            if (unread > 0) builder.setNumber(unread);
        } catch (NumberFormatException ignored) {}
        // The tag "kt" plus id identifies the notification, and failures while posting are
        // swallowed.
        try { manager.notify("kt", id, builder.build()); } catch (RuntimeException ignored) {}
    }

    @SuppressWarnings("deprecation")
    private static void setPriority(Notification.Builder builder, boolean live) {
        builder.setPriority(live ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
    }
}
