/*
 * The start: Robolectric is the host here. Starts the real KurdTikApp and MainActivity, with the
 * -Dlink property as the intent's data (none: a plain launcher start), and prints what loaded.
 * Run: mvn -q test -Dtest=Launch -Dlink=https://web.app.example/v/42
 */
package uk.zenrezo.kurdtik;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        System.out.println(shadowOf(web).getLastLoadedUrl());
        System.out.println(web.getSettings().getUserAgentString());
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class)
                .getNotificationChannels()) System.out.println(channel.getId() + ": " + channel.getName());
    }
}
