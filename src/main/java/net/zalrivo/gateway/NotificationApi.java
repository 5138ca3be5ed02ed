/*
 * Thin pass-throughs to the newer notification and foreground-service APIs, so callers keep those
 * calls in one place. Nothing here checks the API level; the caller decides when to call.
 */
package net.zalrivo.gateway;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

/**
 * Notification and foreground-service calls that need newer Android APIs.
 */
public final class NotificationApi {

    private NotificationApi() {}

    public static Notification.Builder builder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel channel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The type is passed through unchanged and must agree with the types the service is declared
     * with.
     */
    public static void startForeground(GatewayForegroundService service, int id, Notification notification,
            int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
