/*
 * Launches MainActivity with Robolectric and reads its views to check the Pair screen, Home and a
 * reply notification's tap. launch takes the activity through setup, and text reads a TextView.
 * serviceActions drains the service starts recorded so far, so a test calls it once to clear
 * earlier starts and again to see only what a click asked for. Pairing runs against a local
 * TestServer and is awaited there, since the request leaves the UI thread.
 */
package net.zalrivo.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2, 18 and 23: linking on the Pair screen, Home, and a notification's tap. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The actions of the service starts asked for so far, in order; null for a plain start. */
    static List<String> serviceActions() {
        List<String> out = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent it returns, which is what makes a second call
        // see only new starts.
        while ((intent = shadowOf(Phone.app()).getNextStartedService()) != null) {
            out.add(intent.getAction());
        }
        return out;
    }

    @Test
    public void pairingStoresTheTokensStartsTheServiceAndShowsHome() throws Exception {
        try (TestServer server = new TestServer()) {
            // Removing the tokens leaves the phone unlinked, so the Pair screen shows and the nav
            // bar stays hidden even though the intent asks for messages.
            Prefs.get(Phone.app()).edit().remove(Prefs.ACCESS_TOKEN).remove(Prefs.REFRESH_TOKEN).commit();
            server.on("POST /api/v1/device/pair", 200,
                    "{\"data\":{\"access_token\":\"a-2\",\"refresh_token\":\"r-2\"}}");
            MainActivity activity = launch(new Intent().putExtra("screen", "messages"));
            assertEquals(View.GONE, activity.findViewById(R.id.nav).getVisibility());

            activity.findViewById(R.id.go).performClick();
            // An empty code is caught on the phone, with no request made.
            assertEquals("Type the pairing code first.", text(activity, R.id.error));
            assertTrue(server.requests.isEmpty());

            ((TextView) activity.findViewById(R.id.code)).setText(" K7QP ");
            // The code was typed with spaces around it; the request is expected to carry it
            // trimmed.
            activity.findViewById(R.id.go).performClick();
            TestServer.Request pair = server.await("POST /api/v1/device/pair");
            assertEquals("K7QP", pair.json().getString("code"));
            assertNull(pair.headers.get("authorization"));
            // check_now appearing marks the switch to Home after the pairing answer.
            TestServer.waitFor(() -> activity.findViewById(R.id.check_now) != null, 5_000);
            assertEquals("a-2", Prefs.token(activity));
            assertEquals("r-2", Prefs.get(activity).getString(Prefs.REFRESH_TOKEN, ""));
            assertTrue(Prefs.get(activity).getLong(Prefs.REGISTERED_AT, 0) > 0);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.nav).getVisibility());
            Intent started = shadowOf(Phone.app()).getNextStartedService();
            assertEquals(GatewayForegroundService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void aRefusedCodeShowsTheServersMessage() throws Exception {
        try (TestServer server = new TestServer()) {
            Prefs.get(Phone.app()).edit().remove(Prefs.ACCESS_TOKEN).commit();
            // A 422 carrying a message field; its text is shown as the error and no token is
            // stored.
            server.on("POST /api/v1/device/pair", 422, "{\"code\":\"expired\",\"message\":\"That code has expired.\"}");
            MainActivity activity = launch(new Intent());
            ((TextView) activity.findViewById(R.id.code)).setText("OLD1");
            activity.findViewById(R.id.go).performClick();
            TestServer.waitFor(() -> text(activity, R.id.error).equals("That code has expired."), 5_000);
            assertEquals("", Prefs.token(activity));
        }
    }

    @Test
    public void homeShowsTodaysCountsTheStatusAndTheBell() throws Exception {
        try (TestServer server = new TestServer()) {
            MessageLog log = MessageLog.get(Phone.app());
            log.addWaiting("m1", "+15550001", "one");
            log.markSending("m1", 1, 1);
            log.applySent("m1", DeliveryTracker.RESULT_OK);
            log.addWaiting("m2", "+15550002", "two");
            log.addReceived("+15550003", "hello", 1, 0, true);
            Prefs.get(Phone.app()).edit().putInt(Prefs.NOTICES_UNREAD, 2).commit();

            MainActivity activity = launch(new Intent());
            // m1 went through markSending and a RESULT_OK send, so it counts as sent; m2 is still
            // waiting; nothing was delivered or failed.
            assertEquals("Today: 1 sent, 0 delivered, 0 failed, 1 waiting", text(activity, R.id.today));
            // Without the SMS permission the phone needs its owner.
            assertEquals("ZalriVo needs you\nOpen the app and tap Fix it now.", text(activity, R.id.status));
            // The received SMS added above has not been uploaded, so it counts as waiting to reach
            // the server.
            assertEquals("1 message waiting to reach ZalriVo", text(activity, R.id.incoming_waiting));
            assertEquals("2", text(activity, R.id.bell_badge));
            // Clears the starts made during launch so only the click's start is compared.
            serviceActions();
            activity.findViewById(R.id.check_now).performClick();
            assertEquals(List.of(GatewayForegroundService.ACTION_CHECK_NOW), serviceActions());
            activity.findViewById(R.id.fix).performClick();
            // Fix it leads to a screen holding the allow_sms control.
            assertNotNull(activity.findViewById(R.id.allow_sms));
        }
    }

    @Test
    public void aReplyNotificationsTapOpensMessages() throws Exception {
        try (TestServer server = new TestServer()) {
            Phone.grant(Manifest.permission.POST_NOTIFICATIONS);
            Notices.createChannels(Phone.app());
            Notices.reply(Phone.app(), "+923001234567", "Is it ready?");
            NotificationManager nm = Phone.app().getSystemService(NotificationManager.class);
            android.app.Notification posted = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("New reply from +92 300 ••• 4567", posted.extras.getString("android.title"));
            // The intent saved in the notification's PendingIntent is what a tap would fire;
            // launching with it is expected to open Messages, marked by the filters view.
            Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
            MainActivity activity = launch(tap);
            assertNotNull(activity.findViewById(R.id.filters));
        }
    }
}
