/*
 * Feeds received SMS in through a broadcast or straight into MessageLog, then checks the upload to
 * the incoming route and how each server answer changes the stored row. A 500 keeps rows and holds
 * them back for a backoff, and a 400 rejects the whole batch. Per-message results mark rows
 * uploaded or leave them for a later try, and prune counts rows too old to send as lost. log()
 * fetches the shared MessageLog each time.
 */
package net.zalrivo.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: a received SMS is stored, announced and uploaded, with the upload's retry rules. */
@RunWith(RobolectricTestRunner.class)
public class IncomingTest {

    private static final String UPLOAD = "POST /api/v1/device/incoming";

    private static MessageLog log() {
        return MessageLog.get(Phone.app());
    }

    @Test
    public void aReceivedSmsIsStoredUnderItsSimAnnouncedAndUploaded() throws Exception {
        try (TestServer server = new TestServer()) {
            Phone.grantAll();
            Phone.twoSims();
            Notices.createChannels(Phone.app());
            // A fixed time lets received_at be compared with IncomingRetry.iso of the same value.
            long when = 1_796_000_000_000L;
            Phone.app().sendBroadcast(Phone.received("+923001234567", "Yes, book it for 5pm", when, Phone.SUB2));
            JSONObject sent = server.await(UPLOAD).json().getJSONArray("messages").getJSONObject(0);
            assertEquals("+923001234567", sent.getString("from"));
            assertEquals("Yes, book it for 5pm", sent.getString("body"));
            // The SMS came in on the second SIM: the upload sends slot 1, counting from zero,
            // while the stored row records sim 2.
            assertEquals(1, sent.getInt("sim_slot"));
            assertEquals(IncomingRetry.iso(when), sent.getString("received_at"));
            TestServer.waitFor(() -> log().incomingWaiting() == 0, 5_000);
            MessageLog.Row row = log().list("received").get(0);
            assertEquals(2, row.sim);
            assertEquals("uploaded", row.reported);
            // The client id is derived from the row id, so both sides go through
            // IncomingRetry.clientMsgId.
            assertEquals(sent.getString("client_msg_id"), IncomingRetry.clientMsgId(row.id));
            Notification reply = shadowOf(Phone.app().getSystemService(NotificationManager.class))
                    .getAllNotifications().get(0);
            // The title masks the middle of the sender's number.
            assertEquals("New reply from +92 300 ••• 4567", reply.extras.getString(Notification.EXTRA_TITLE));
        }
    }

    @Test
    public void aServerErrorKeepsTheSmsAndPausesTheUpload() throws Exception {
        try (TestServer server = new TestServer()) {
            server.on(UPLOAD, 500, "{}");
            log().addReceived("+15550001", "one", 1, 0, true);
            IncomingUpload.sendWaiting(Phone.app());
            // The second call sends nothing because the failed row is not due again until its
            // backoff passes.
            IncomingUpload.sendWaiting(Phone.app());
            assertEquals(1, server.got(UPLOAD).size());
            assertEquals(1, log().incomingWaiting());
            long now = System.currentTimeMillis();
            assertTrue(log().incomingToSend(now, 50).isEmpty());
            // One second beyond backoffMs(1) covers the time that passed since the failure was
            // recorded.
            assertEquals(1, log().incomingToSend(now + IncomingRetry.backoffMs(1) + 1_000, 50).size());
        }
    }

    @Test
    public void aBadRequestRejectsTheBatchAndUndecidedResultsComeBackLater() throws Exception {
        try (TestServer server = new TestServer()) {
            String bad = log().addReceived("+15550001", "bad", 1, 0, true);
            server.once(UPLOAD, 400, "{\"code\":\"invalid\"}");
            IncomingUpload.sendWaiting(Phone.app());
            assertEquals("rejected", log().find(bad).reported);

            String stored = log().addReceived("+15550002", "stored", 1, 0, true);
            String later = log().addReceived("+15550003", "later", 1, 0, true);
            server.once(UPLOAD, 200, "{\"results\":[{\"client_msg_id\":\"" + IncomingRetry.clientMsgId(stored)
                    + "\",\"status\":\"stored\"},{\"client_msg_id\":\"" + IncomingRetry.clientMsgId(later)
                    + "\",\"status\":\"queued\"}]}");
            IncomingUpload.sendWaiting(Phone.app());
            assertEquals("uploaded", log().find(stored).reported);
            // A queued result is not final, so reported stays empty and the row is due again
            // within 11 seconds.
            assertEquals("", log().find(later).reported);
            List<MessageLog.Row> retry = log().incomingToSend(System.currentTimeMillis() + 11_000, 50);
            assertEquals(later, retry.get(0).id);
        }
    }

    @Test
    public void pruneCountsSmsTooOldToDeliverAsLost() throws Exception {
        try (TestServer server = new TestServer()) {
            String old = log().addReceived("+15550001", "old", 1, 0, true);
            log().addReceived("+15550002", "new", 1, 0, true);
            // Moving created_at back eight days makes one row too old; prune counts it in
            // INCOMING_LOST and leaves the other waiting.
            log().getWritableDatabase().execSQL("UPDATE msgs SET created_at = ? WHERE id = ?",
                    new Object[]{System.currentTimeMillis() - 8L * 24 * 3600_000, old});
            IncomingUpload.prune(Phone.app());
            assertEquals(1, Prefs.get(Phone.app()).getLong(Prefs.INCOMING_LOST, 0));
            assertEquals(1, log().incomingWaiting());
        }
    }
}
