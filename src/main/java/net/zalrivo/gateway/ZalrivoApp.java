/*
 * Sets up logging and crash handling when the app process starts, before other components run.
 */
package net.zalrivo.gateway;

import android.app.Application;

public class ZalrivoApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.init(this);
        Crash.install(this);
        Crash.sendPendingLater(this);
    }
}
