/*
 * Drives GatewayForegroundService through Phone.service against a local TestServer and checks the
 * requests it makes, what it writes to Prefs and MessageLog, and the notifications it posts. Some
 * tests only call its static helpers applyConfig and statusWords without starting it, which is why
 * stop checks for a controller before destroying it. Timers are reached by advancing the main
 * looper's clock with idleFor, while work done off the test thread is awaited with
 * TestServer.waitFor or server.await. Prefs, the message log and the static paused field are
 * written directly to set up each case.
 */
package net.zalrivo.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

/** Jobs 4, 7 to 11 and 13 and the notices' service part, run by the service as it runs. */
@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest {

    private static final String PENDING = "GET /api/v1/device/messages/pending";
    /**
     * Kept so the after-test hook can destroy the started service and halt its timers before the
     * next test runs.
     */
    private ServiceController<GatewayForegroundService> service;

    @After
    public void stop() {
        if (service != null) service.destroy();
    }

    /**
     * Joins title and text with " | " so one string covers both; it expects the status
     * notification to have been posted already.
     */
    static String statusText() {
        Notification n = shadowOf(Phone.app().getSystemService(NotificationManager.class)).getNotification(Notices.STATUS_ID);
        return n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void aPolledMessageGoesOutOnTheChosenSim() throws Exception {
        try (TestServer server = new TestServer()) {
            Phone.grantAll();
            Phone.twoSims();
            Prefs.get(Phone.app()).edit().putInt(Prefs.CHOSEN_SIM, 2).commit();
            // The second entry has an empty id; the assertions below expect the last send on SIM 2
            // to still be the first message.
            server.once(PENDING, 200, "{\"data\":{\"messages\":[{\"id\":\"m-1\",\"to\":\"923001234567\","
                    + "\"body\":\"Your code is 4411\"},{\"id\":\"\",\"to\":\"1\",\"body\":\"skipped\"}]}}");
            service = Phone.service(null);
            TestServer.waitFor(() -> Phone.lastSent(Phone.SUB2) != null, 10_000);
            ShadowSmsManager.TextMultipartParams sent = Phone.lastSent(Phone.SUB2);
            // The bare number gains a leading plus sign on its way to the SMS manager.
            assertEquals("+923001234567", sent.getDestinationAddress());
            assertEquals(List.of("Your code is 4411"), sent.getParts());
            assertEquals(1, sent.getSentIntents().size());
            assertEquals(1, sent.getDeliveryIntents().size());
            assertNull(Phone.lastSent(Phone.SUB1));
            MessageLog.Row row = MessageLog.get(Phone.app()).find("m-1");
            // No sent result is fed back in this test, so the row stays in SENDING and records SIM
            // 2.
            assertEquals(DeliveryTracker.State.SENDING, row.state);
            assertEquals(2, row.sim);
        }
    }

    @Test
    public void everySimAtItsLimitPausesWithoutFetching() throws Exception {
        try (TestServer server = new TestServer()) {
            Phone.grantAll();
            Phone.twoSims();
            MessageLog log = MessageLog.get(Phone.app());
            log.addWaiting("m-0", "+15550000", "earlier");
            // Marking one message as sending on SIM 1 uses up the limit of 1 set next, so the
            // service is expected to pause with reason limit instead of polling.
            log.markSending("m-0", 1, 1);
            Prefs.get(Phone.app()).edit().putInt(Prefs.LIMIT_PREFIX + 1, 1).commit();
            service = Phone.service(null);
            TestServer.waitFor(() -> "limit".equals(GatewayForegroundService.paused), 5_000);
            TestServer.waitFor(() -> statusText().equals("ZalriVo is paused | Every SIM reached today's limit."), 5_000);
            // Checked after the pause is seen, so an empty list shows the pending route was never
            // called.
            assertTrue(server.got(PENDING).isEmpty());
        }
    }

    @Test
    public void withoutTheSmsPermissionAMessageFailsAndIsReported() throws Exception {
        try (TestServer server = new TestServer()) {
            // No permission is granted here, so the send cannot happen; this body also puts
            // messages at top level rather than under data, and it is still read.
            server.once(PENDING, 200, "{\"messages\":[{\"id\":\"m-2\",\"to\":\"+15550002\",\"body\":\"hi\"}]}");
            service = Phone.service(null);
            JSONObject ack = server.await("POST /api/v1/device/messages/m-2/ack").json();
            assertEquals("failed", ack.getString("status"));
            assertFalse(ack.getBoolean("success"));
            assertEquals("Not sent: ZalriVo is not allowed to send SMS on this phone.", ack.getString("error"));
            // The log's reported field is written after the ack, off the test thread, so this
            // polls for it.
            TestServer.waitFor(() -> "failed".equals(MessageLog.get(Phone.app()).find("m-2").reported), 5_000);
        }
    }

    @Test
    public void theTimersCheckInSyncSimsAndConfigAndReportTheMachine() throws Exception {
        try (TestServer server = new TestServer()) {
            Phone.grantAll();
            Phone.twoSims();
            Settings.Secure.putString(Phone.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c1d7e3a4b60");
            service = Phone.service(null);
            // Advancing the main looper 21 seconds lets the check-in, SIM, config, notices and
            // machine jobs scheduled within that window fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
            JSONObject heartbeat = server.await("POST /api/v1/device/heartbeat").json();
            assertEquals("1.2.1", heartbeat.getString("app_version"));
            assertTrue(heartbeat.getJSONObject("health").getJSONObject("permissions").getBoolean("sms"));
            // The second SIM reports slot 1, so slots in the heartbeat count from zero.
            assertEquals(1, heartbeat.getJSONArray("sims").getJSONObject(1).getInt("slot"));
            JSONObject sims = server.await("PUT /api/v1/device/sims").json();
            assertEquals("Zong", sims.getJSONArray("sims").getJSONObject(1).getString("carrier"));
            server.await("GET /api/v1/device/config");
            server.await("GET /api/v1/device/notices");
            JSONObject machine = server.await("POST /api/v1/device/machine").json();
            // 64 characters is the length of a hex-encoded 256-bit digest.
            assertEquals(64, machine.getString("machine_hash").length());
            TestServer.waitFor(() -> Prefs.get(Phone.app()).getLong("machine_sent_at", 0) > 0, 5_000);
            TestServer.waitFor(() -> Prefs.get(Phone.app()).getLong("last_heartbeat_at", 0) > 0, 5_000);
        }
    }
    private static final String SHA = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";

    @Test
    public void configIsStoredAndANewVersionIsAnnouncedOnce() throws Exception {
        try (TestServer server = new TestServer()) {
            Phone.grantAll();
            // The config mixes valid values with an unknown speed, turbo, and a negative limit for
            // SIM 2, to show how each is stored.
            server.on("GET /api/v1/device/config", 200, "{\"data\":{\"default_sim_slot\":2,"
                    + "\"sms_settings\":{\"share_sims\":true,\"speed\":\"turbo\",\"daily_limits\":{\"1\":50,\"2\":-3}},"
                    + "\"guides\":{\"samsung\":\"/help/samsung\"},\"balance_codes\":{\"1\":\"*123#\"},"
                    + "\"app_update\":{\"version_code\":9,\"version_name\":\"1.3.0\","
                    + "\"url\":\"https://downloads.example/zalrivo.apk\",\"sha256\":\"" + SHA + "\"}}}");
            // Started with ACTION_CONFIG_NOW, the service is expected to fetch config without the
            // looper being advanced.
            service = Phone.service(GatewayForegroundService.ACTION_CONFIG_NOW);
            TestServer.waitFor(() -> Updater.offeredCode(Phone.app()) == 9, 5_000);
            android.content.Context app = Phone.app();
            assertEquals(2, Prefs.chosenSim(app));
            assertTrue(Prefs.shareSims(app));
            // An unrecognised speed is stored as Pacer.SAFE, and the next lines show a limit of -3
            // kept as 0.
            assertEquals(Pacer.SAFE, Prefs.speed(app));
            assertEquals(50, Prefs.limit(app, 1));
            assertEquals(0, Prefs.limit(app, 2));
            assertEquals("*123#", Prefs.balanceCode(app, 1));
            // A relative guide path is joined to the base URL; the stored path wins over the /x
            // passed as third argument.
            assertEquals(Prefs.baseUrl(app) + "/help/samsung", Prefs.guideUrl(app, "samsung", "/x"));
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            TestServer.waitFor(() -> shadowOf(nm).getNotification(Notices.UPDATE_ID) != null, 5_000);
            assertEquals("ZalriVo app 1.3.0 is ready", shadowOf(nm).getNotification(Notices.UPDATE_ID)
                    .extras.getString(Notification.EXTRA_TITLE));
            // Cancelling and then applying the same version 9 again shows the offer is announced
            // once: no new update notification appears.
            nm.cancel(Notices.UPDATE_ID);
            GatewayForegroundService.applyConfig(app, new JSONObject().put("app_update", new JSONObject().put("version_code", 9)
                    .put("version_name", "1.3.0").put("url", "https://downloads.example/zalrivo.apk").put("sha256", SHA)));
            assertNull(shadowOf(nm).getNotification(Notices.UPDATE_ID));
        }
    }

    @Test
    public void aPendingLocalEditWinsAndAnUnusableOfferIsDropped() throws Exception {
        try (TestServer server = new TestServer()) {
            android.content.Context app = Phone.app();
            // SETTINGS_PENDING marks local edits not yet accepted by the server, so the incoming
            // speed normal and the empty daily_limits must not replace FAST and 20.
            Prefs.get(app).edit().putBoolean(Prefs.SETTINGS_PENDING, true).putString(Prefs.SPEED, Pacer.FAST)
                    .putInt(Prefs.LIMIT_PREFIX + 1, 20).putInt(Prefs.UPDATE_CODE, 9).commit();
            GatewayForegroundService.applyConfig(app, new JSONObject("{\"sms_settings\":{\"speed\":\"normal\","
                    + "\"daily_limits\":{}},\"guides\":{\"keeps_stopping\":\"https://help.example/k\"},"
                    + "\"app_update\":{\"version_code\":10,\"version_name\":\"2.0\",\"url\":\"http://plain.example/a.apk\","
                    + "\"sha256\":\"" + SHA + "\"}}"));
            assertEquals(Pacer.FAST, Prefs.speed(app));
            assertEquals(20, Prefs.limit(app, 1));
            // An absolute guide link is stored as given.
            assertEquals("https://help.example/k", Prefs.guideUrl(app, KeepRunningGuide.KEEPS_STOPPING, "/x"));
            // The offer points at a plain http URL, so it is dropped and the earlier stored code 9
            // is cleared to 0, though version 10 is newer.
            assertEquals(0, Updater.offeredCode(app));
        }
    }

    @Test
    public void changedSettingsAreUploadedAndStayPendingUntilAccepted() throws Exception {
        try (TestServer server = new TestServer()) {
            android.content.Context app = Phone.app();
            Prefs.get(app).edit().putBoolean(Prefs.SETTINGS_PENDING, true).putString(Prefs.SPEED, Pacer.FAST)
                    .putInt(Prefs.LIMIT_PREFIX + 2, 30).putInt(Prefs.CHOSEN_SIM, 2).commit();
            // The first upload gets a 503, which must leave the settings pending.
            server.once("PUT /api/v1/device/settings", 503, "{}");
            service = Phone.service(GatewayForegroundService.ACTION_SETTINGS_CHANGED);
            JSONObject sent = server.await("PUT /api/v1/device/settings").json();
            assertEquals("fast", sent.getString("speed"));
            assertEquals(30, sent.getJSONObject("daily_limits").getInt("2"));
            // SIM 1 has no limit set locally, so it is left out of daily_limits rather than sent
            // as zero.
            assertFalse(sent.getJSONObject("daily_limits").has("1"));
            assertEquals(2, sent.getInt("default_sim"));
            assertTrue(Prefs.get(app).getBoolean(Prefs.SETTINGS_PENDING, false));
            // A second start with the same action retries the upload; startId 2 stands for a
            // repeated start of the running service.
            service.withIntent(new android.content.Intent(app, GatewayForegroundService.class)
                    .setAction(GatewayForegroundService.ACTION_SETTINGS_CHANGED)).startCommand(0, 2);
            // The default of true keeps the wait going while the key is missing; it ends only once
            // the flag is stored as false.
            TestServer.waitFor(() -> !Prefs.get(app).getBoolean(Prefs.SETTINGS_PENDING, true), 5_000);
            assertEquals(2, server.got("PUT /api/v1/device/settings").size());
        }
    }

    @Test
    public void aRefusedTokenIsRenewedOnceAndThePollRetried() throws Exception {
        try (TestServer server = new TestServer()) {
            // One 401 on the poll is enough to trigger a token renewal.
            server.once(PENDING, 401, "{}");
            server.on("POST /api/v1/device/token/refresh", 200,
                    "{\"data\":{\"access_token\":\"access-2\",\"refresh_token\":\"refresh-2\"}}");
            service = Phone.service(null);
            TestServer.Request refresh = server.await("POST /api/v1/device/token/refresh");
            // The renewal carries the stored refresh token, refresh-1, in its body and sends no
            // Authorization header.
            assertEquals("refresh-1", refresh.json().getString("refresh_token"));
            assertNull(refresh.headers.get("authorization"));
            TestServer.waitFor(() -> server.got(PENDING).size() >= 2, 5_000);
            // The retried poll, the second request to the route, carries the renewed access token.
            assertEquals("Bearer access-2", server.got(PENDING).get(1).headers.get("authorization"));
            assertEquals("refresh-2", Prefs.get(Phone.app()).getString(Prefs.REFRESH_TOKEN, ""));
        }
    }

    @Test
    public void aFailedRenewalKeepsTheLinkAndADeadRefreshTokenUnlinksThePhone() throws Exception {
        try (TestServer server = new TestServer()) {
            Phone.grantAll();
            // Every poll is refused; the first renewal gets a 503, which must keep the link, and
            // the next a 401, which unlinks the phone.
            server.on(PENDING, 401, "{}");
            server.once("POST /api/v1/device/token/refresh", 503, "{}");
            server.on("POST /api/v1/device/token/refresh", 401, "{}");
            service = Phone.service(null);
            TestServer.waitFor(() -> !Prefs.linked(Phone.app()), 10_000);
            TestServer.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 5_000);
            assertEquals("", Prefs.get(Phone.app()).getString(Prefs.REFRESH_TOKEN, ""));
            // Exactly two renewals show no further attempt is made after the refresh token is
            // refused.
            assertEquals(2, server.got("POST /api/v1/device/token/refresh").size());
            assertEquals("ZalriVo is not linked | Open the app to link this phone again.", statusText());
        }
    }

    @Test
    public void newNoticesAreAlertedOnceAndAtMostOneOnTheFirstRead() throws Exception {
        try (TestServer server = new TestServer()) {
            Phone.grantAll();
            String feed = "{\"data\":{\"notices\":[%s],\"unread\":%d}}";
            String a = "{\"id\":\"n1\",\"kind\":\"offer\",\"title\":\"Half price\",\"text\":\"This week\"}";
            String b = "{\"id\":\"n2\",\"kind\":\"tip\",\"title\":\"Tip\",\"text\":\"Use two SIMs\"}";
            // This notice carries read_at, so only the first two count as unread.
            String c = "{\"id\":\"n3\",\"kind\":\"news\",\"title\":\"New\",\"text\":\"Out now\",\"read_at\":\"2026-12-01T10:00:00Z\"}";
            server.once("GET /api/v1/device/notices", 200, String.format(feed, a + "," + b + "," + c, 2));
            service = Phone.service(null);
            // Sixteen seconds on the main looper lets the notices job run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            NotificationManager nm = Phone.app().getSystemService(NotificationManager.class);
            TestServer.waitFor(() -> NoticeSync.unread(Phone.app()) == 2, 5_000);
            // Two notices are unread, yet the first read posts a single alert.
            assertEquals(1, notices(nm));
            String d = "{\"id\":\"n4\",\"kind\":\"account\",\"title\":\"Your week\",\"text\":\"120 sent\"}";
            server.once("GET /api/v1/device/notices", 200, String.format(feed, d + "," + a + "," + b + "," + c, 3));
            // A later feed adds n4 in front of the known ones; fetch with true reads it at once,
            // and only n4 adds an alert, giving two.
            assertTrue(NoticeSync.fetch(Phone.app(), true));
            assertEquals(2, notices(nm));
            assertEquals(4, NoticeSync.cached(Phone.app()).size());
        }
    }

    @Test
    public void theStatusWordsFollowWhatHoldsTheGatewayBack() throws Exception {
        try (TestServer server = new TestServer()) {
            android.content.Context app = Phone.app();
            // With no permission granted the title asks for the owner; granting permissions and
            // the battery exemption moves it on to the internet wait.
            assertEquals("ZalriVo needs you", GatewayForegroundService.statusWords(app)[0]);
            Phone.grantAll();
            shadowOf(app.getSystemService(android.os.PowerManager.class))
                    .setIgnoringBatteryOptimizations(app.getPackageName(), true);
            assertEquals("ZalriVo is waiting for internet", GatewayForegroundService.statusWords(app)[0]);
            Phone.online();
            assertEquals("Waiting for messages to send.", GatewayForegroundService.statusWords(app)[1]);
            MessageLog.get(app).addWaiting("m-9", "+15550009", "x");
            MessageLog.get(app).markSending("m-9", 1, 1);
            // One message acknowledged with RESULT_OK counts as sent today.
            MessageLog.get(app).applySent("m-9", DeliveryTracker.RESULT_OK);
            assertEquals("ZalriVo is on | Sent today: 1", String.join(" | ", GatewayForegroundService.statusWords(app)));
            // A pause reason set on the static field changes the text line.
            GatewayForegroundService.paused = "limit";
            assertEquals("Every SIM reached today's limit.", GatewayForegroundService.statusWords(app)[1]);
        }
    }

    private static int notices(NotificationManager nm) {
        int n = 0;
        for (android.service.notification.StatusBarNotification s : nm.getActiveNotifications()) {
            // Only ids from 7000 up to, not including, 8024 are counted, the range these tests
            // take as notice alerts.
            if (s.getId() >= 7000 && s.getId() < 8024) n++;
        }
        return n;
    }
}
