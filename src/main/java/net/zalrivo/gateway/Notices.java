/*
 * Builds and posts all of the app's notifications: the ongoing status one, customer replies, app
 * update prompts and App Inbox notices. createChannels registers the channels on Android O and
 * later, and it must run before any of them are posted. builder picks the constructor by API level
 * and gives every notification the same small icon and colour. Each kind uses its own notification
 * ids: status 8801, update 8802, replies cycling through 9000 to 9999 and notices 7000 to 8023.
 * That separation is what lets clearNotices remove inbox notices by id range alone. Taps lead back
 * into MainActivity with a screen extra naming where to go.
 */
package net.zalrivo.gateway;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

/** Notification channels and builders. */
final class Notices {
    static final String STATUS = "zalrivo_status";
    static final String REPLIES = "zalrivo_replies";
    static final String APP = "zalrivo_app";
    static final int STATUS_ID = 8801;
    static final int UPDATE_ID = 8802;

    private Notices() {}

    /** Idempotent; safe on every start. */
    static void createChannels(Context context) {
        // Channels exist only from Android O; before that builder uses the constructor without a
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel status = NotificationApi.channel(STATUS,
                "ZalriVo is running", NotificationManager.IMPORTANCE_LOW);
        status.setDescription("Shows that ZalriVo is on. Android needs it to keep ZalriVo running.");
        status.setShowBadge(false);
        // Creating a channel whose id already exists keeps the user's own settings for it, so
        // calling this on every start does not reset them.
        nm.createNotificationChannel(status);

        NotificationChannel replies = NotificationApi.channel(REPLIES,
                "Replies", NotificationManager.IMPORTANCE_DEFAULT);
        replies.setDescription("When a customer answers by SMS.");
        nm.createNotificationChannel(replies);

        NotificationChannel app = NotificationApi.channel(APP,
                "App updates", NotificationManager.IMPORTANCE_DEFAULT);
        app.setDescription("When a new version of ZalriVo is ready.");
        nm.createNotificationChannel(app);

        // App Inbox channels: per class so an important bill can interrupt
        // while a tip stays quiet.
        for (String[] ch : new String[][]{
                {NoticeFeed.CH_ACCOUNT, "Your account", "Your plan, bills and how much you have used."},
                {NoticeFeed.CH_NEWS, "News", "What is new in ZalriVo."},
                {NoticeFeed.CH_OFFERS, "Offers", "Offers from ZalriVo."},
                {NoticeFeed.CH_TIPS, "Tips", "Ideas to get more out of ZalriVo."},
                {NoticeFeed.CH_WEEK, "Your week", "Every Monday: how your messages did last week."}}) {
            // Tips and the weekly summary get low importance, while account, news and offers get
            // default importance.
            NotificationChannel c = NotificationApi.channel(ch[0], ch[1],
                    ch[0].equals(NoticeFeed.CH_TIPS) || ch[0].equals(NoticeFeed.CH_WEEK)
                            ? NotificationManager.IMPORTANCE_LOW
                            : NotificationManager.IMPORTANCE_DEFAULT);
            c.setDescription(ch[2]);
            nm.createNotificationChannel(c);
        }

        // Retire the old service channel so the settings screen does not
        // list it beside the real ones.
        nm.deleteNotificationChannel("zalrivo_gateway_service");
    }

    private static PendingIntent open(Context context, String screen) {
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("screen", screen)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the screen name's hash, so each screen keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes the extras of an existing one. CLEAR_TOP brings an
        // open MainActivity forward rather than stacking another.
        return PendingIntent.getActivity(context, screen.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Notification.Builder builder(Context context, String channel) {
        // The channel argument takes effect only on O and later; older versions ignore it.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationApi.builder(context, channel)
                : new Notification.Builder(context);
        return b.setSmallIcon(R.drawable.ic_notice).setColor(0xFF15803D);
    }

    /** The ongoing low-importance service notification. */
    static Notification status(Context context, String title, String text) {
        // Ongoing, so the user cannot swipe it away; only-alert-once keeps the repeated posts from
        // updateStatus from sounding again.
        return builder(context, STATUS)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open(context, "home"))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /** Replaces the service notification in place with new text. */
    static void updateStatus(Context context, String title, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under STATUS_ID again replaces the status notification in place instead of
        // adding a second one.
        if (nm != null) nm.notify(STATUS_ID, status(context, title, text));
    }

    /** Shows a customer's number with the middle hidden, so a notification
     *  never puts a full number on the lock screen. Keeps the country
     *  prefix, the first three and the last four digits; numbers too short
     *  to mask come back unchanged. */
    static String masked(String number) {
        if (number == null) return "";
        String digits = number.replaceAll("[^0-9]", "");
        // Only digits are counted, so spaces, dashes and a leading '+' do not affect the length
        // check; shorter input comes back exactly as given.
        if (digits.length() < 8) return number;
        // With at least 8 digits the min() is always 2, so the prefix is the first two digits
        // whether or not they are 92.
        String prefix = digits.startsWith("92") ? "92" : digits.substring(0, Math.min(2, digits.length() - 6));
        String rest = digits.substring(prefix.length());
        // Every 8-digit number stops here, because rest then has only 6 digits; 9 digits or more
        // get masked.
        if (rest.length() < 7) return number;
        // Worked case: 12345678901 gives prefix 12 and rest 345678901, shown as +12 345 ••• 8901.
        // A '+' is added even when the input had none, and the input's separators are dropped.
        return "+" + prefix + " " + rest.substring(0, 3) + " ••• " + rest.substring(rest.length() - 4);
    }

    /**
     * Shared by all callers and changed only under the Notices.class lock. It lives only in
     * memory, so after a process restart numbering starts again at 9001.
     */
    private static int replyId = 9000;

    /** One notification per reply, so a batch of them is not collapsed into
     *  a single line the user has to open to read. */
    static void reply(Context context, String number, String message) {
        // Returns without posting when Health reports that notifications are not allowed.
        if (!Health.notificationsAllowed(context)) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification n = builder(context, REPLIES)
                .setContentTitle("New reply from " + masked(number))
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(open(context, "messages"))
                .setAutoCancel(true)
                .build();
        // Cycle through many ids so separate replies stay visible together
        // instead of one overwriting the rest.
        synchronized (Notices.class) {
            // The first reply gets 9001, and after 9999 the next one gets 9000, so up to 1000
            // replies stay visible before an id is reused and the oldest is replaced.
            replyId = replyId >= 9999 ? 9000 : replyId + 1;
            nm.notify(replyId, n);
        }
    }

    /** A new ZalriVo app version is waiting for an install confirmation. */
    static void updateReady(Context context, String version) {
        if (!Health.notificationsAllowed(context)) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification n = builder(context, APP)
                .setContentTitle("ZalriVo app " + version + " is ready")
                .setContentText("Tap to install. Android asks you to confirm.")
                .setContentIntent(open(context, "update"))
                .setAutoCancel(true)
                .build();
        // A fixed id, so a newer ready version replaces the earlier prompt instead of adding
        // another.
        nm.notify(UPDATE_ID, n);
    }

    // ---- App Inbox (notices) -----------------------------------------

    /** Base id for inbox notices. A notice id maps to a stable
     *  notification id in [NOTICE_BASE, NOTICE_BASE + 1024). */
    private static final int NOTICE_BASE = 7000;

    private static int noticeId(String noticeId) {
        // Masking with 0x3ff leaves 0 to 1023 even for negative hashes, so one notice id always
        // maps to the same notification id and a re-post replaces the notification. A null id maps
        // to 7000.
        return ((noticeId == null ? 0 : noticeId.hashCode()) & 0x3ff) + NOTICE_BASE;
    }

    static void notice(Context context, NoticeFeed.Item item) {
        if (!Health.notificationsAllowed(context)) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Tapping the body opens the news screen at this notice.
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("screen", "news")
                .putExtra("notice_id", item.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code equals the notification id, so each notice's tap intent has its own
        // slot, and FLAG_UPDATE_CURRENT refreshes its notice_id extra.
        PendingIntent tap = PendingIntent.getActivity(context, noticeId(item.id), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // NoticeFeed.channel picks the channel from the notice's kind and title.
        Notification.Builder b = builder(context, NoticeFeed.channel(item.kind, item.title))
                .setContentTitle(item.title)
                .setContentText(item.text)
                .setStyle(new Notification.BigTextStyle().bigText(item.text))
                .setContentIntent(tap)
                .setAutoCancel(true);
        if (item.hasButton()) {
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(item.buttonLink))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The 1024 offset puts button request codes at 8024 to 9047, so they never collide
            // with the tap intents' 7000 to 8023.
            PendingIntent act = PendingIntent.getActivity(context, noticeId(item.id) + 1024, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The action has no icon; its label is the notice's own button text.
            b.addAction(new Notification.Action.Builder(null, item.buttonText, act).build());
        }
        nm.notify(noticeId(item.id), b.build());
    }

    /** Removes inbox notices after everything is read, without touching
     *  other notifications, which have their own ids. */
    static void clearNotices(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The listing covers only this app's notifications. Status, update and reply notifications
        // fall outside the notice range and are left alone.
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            int id = sbn.getId();
            if (id >= NOTICE_BASE && id < NOTICE_BASE + 1024) {
                nm.cancel(id);
            }
        }
    }
}
