/*
 * At process start, registers notification channels, then initializes Firebase from any saved
 * config.
 */
package uk.zenrezo.kurdtik;

import android.app.Application;

public class KurdTikApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Push.createChannels(this);
        Push.start(this);
    }
}
