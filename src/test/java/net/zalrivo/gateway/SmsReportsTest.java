/*
 * Tests the path from the radio's sent and delivered PendingIntents, through SmsStatusReceiver, to
 * the server for one message, "m-5". Each test puts "m-5" in MessageLog as waiting and then
 * sending with some number of parts, fires reports with Phone.report, and checks the ack body and
 * the row's state. In the first test, a two-part message stays SENDING after one sent report and
 * becomes SENT after the second. The other two tests show a radio error or a failed delivery
 * status failing a one-part message with a plain error text.
 */
package net.zalrivo.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the radio's sent and delivered reports, through SmsStatusReceiver, to the server. */
@RunWith(RobolectricTestRunner.class)
public class SmsReportsTest {

    /**
     * Written in TestServer's route form, method then path without the query.
     */
    private static final String ACK = "POST /api/v1/device/messages/m-5/ack";

    /**
     * Builds the PendingIntent that SmsStatusReceiver would attach to one part of "m-5". Part
     * numbers start at 0.
     */
    private static PendingIntent report(String action, int part) {
        return SmsStatusReceiver.intent(Phone.app(), action, "m-5", part);
    }

    private static MessageLog.Row row() {
        return MessageLog.get(Phone.app()).find("m-5");
    }

    /**
     * Follows the order a real send takes: the message is added as waiting, then marked sending
     * with the given part count.
     */
    private static MessageLog.Row sending(int parts) {
        MessageLog log = MessageLog.get(Phone.app());
        log.addWaiting("m-5", "+15550005", "a long text");
        log.markSending("m-5", 1, parts);
        return log.find("m-5");
    }

    @Test
    public void everyPartSentThenDeliveredIsReportedAndAFailedReportIsSentAgain() throws Exception {
        try (TestServer server = new TestServer()) {
            sending(2);
            // The first ack gets a 500, so the message is recorded as not yet reported.
            server.once(ACK, 500, "{}");
            Phone.report(report(SmsStatusReceiver.ACTION_SENT, 0), Activity.RESULT_OK, null);
            TestServer.waitFor(() -> row().sentOk == 1, 5_000);
            assertEquals(DeliveryTracker.State.SENDING, row().state);
            // No ack went out after part 0 alone: the only ack before the retry is this one, sent
            // after part 1, which takes the queued 500.
            Phone.report(report(SmsStatusReceiver.ACTION_SENT, 1), Activity.RESULT_OK, null);
            JSONObject ack = server.await(ACK).json();
            assertEquals("sent", ack.getString("status"));
            assertTrue(ack.getBoolean("success"));
            assertEquals(DeliveryTracker.State.SENT, row().state);
            // Because of the 500, reported stays empty even though the state is SENT.
            assertEquals("", row().reported);

            // The retry sends the ack a second time. With the default 200, reported becomes
            // "sent".
            GatewayForegroundService.reportUnreported(Phone.app());
            assertEquals(2, server.got(ACK).size());
            assertEquals("sent", row().reported);

            // Status 0 in both delivery PDUs counts as delivered for each part.
            Phone.report(report(SmsStatusReceiver.ACTION_DELIVERED, 0), Activity.RESULT_OK, Phone.statusPdu("+15550005", 0));
            Phone.report(report(SmsStatusReceiver.ACTION_DELIVERED, 1), Activity.RESULT_OK, Phone.statusPdu("+15550005", 0));
            // Delivery goes out as a batch on a separate route, with one item per message.
            JSONObject item = server.await("POST /api/v1/device/messages/reports").json()
                    .getJSONArray("reports").getJSONObject(0);
            assertEquals("m-5", item.getString("message_id"));
            assertEquals("delivered", item.getString("status"));
            // reported moves on to "delivered" only after the batch is accepted, so the test waits
            // for it.
            TestServer.waitFor(() -> "delivered".equals(row().reported), 5_000);
        }
    }

    @Test
    public void aPartTheRadioCouldNotSendFailsTheMessage() throws Exception {
        try (TestServer server = new TestServer()) {
            sending(1);
            // A radio error on the only part fails the message at once, and this error code gives
            // the text "Not sent: no signal."
            Phone.report(report(SmsStatusReceiver.ACTION_SENT, 0), SmsManager.RESULT_ERROR_NO_SERVICE, null);
            JSONObject ack = server.await(ACK).json();
            assertEquals("failed", ack.getString("status"));
            assertEquals("Not sent: no signal.", ack.getString("error"));
            assertEquals(DeliveryTracker.State.FAILED, row().state);
        }
    }

    @Test
    public void aFailedDeliveryStatusFailsTheMessage() throws Exception {
        try (TestServer server = new TestServer()) {
            sending(1);
            // Status 65 in the delivery PDU fails the message, while status 0 elsewhere counts as
            // delivered.
            Phone.report(report(SmsStatusReceiver.ACTION_DELIVERED, 0), Activity.RESULT_OK, Phone.statusPdu("+15550005", 65));
            JSONObject ack = server.await(ACK).json();
            assertEquals("Not delivered: the other phone could not get it.", ack.getString("error"));
        }
    }
}
