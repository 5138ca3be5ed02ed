/*
 * Builds the one-shot PendingIntents passed to SmsManager for sent and delivery reports, each
 * tagged with a message id and part. When a report arrives, it turns the outcome into a MessageLog
 * update and passes the changed row to GatewayForegroundService.report. Sent reports use the
 * broadcast result code, while delivery reports use the status read from the attached PDU. The log
 * update runs on a background thread under goAsync.
 */
package net.zalrivo.gateway;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/** Carrier-reported outcomes for one sent text. */
public class SmsStatusReceiver extends BroadcastReceiver {

    static final String ACTION_SENT = "net.zalrivo.gateway.SMS_SENT";
    static final String ACTION_DELIVERED = "net.zalrivo.gateway.SMS_DELIVERED";
    private static final String EXTRA_ID = "message_id";
    private static final String EXTRA_PART = "part";

    /** One PendingIntent for one report, with a fresh request code each time. */
    static PendingIntent intent(Context context, String action, String messageId, int part) {
        // The explicit component means only this receiver gets the report.
        Intent intent = new Intent(context, SmsStatusReceiver.class)
                .setAction(action).putExtra(EXTRA_ID, messageId).putExtra(EXTRA_PART, part);
        // Delivery reports carry the status PDU filled in by the system, so that
        // intent must stay mutable.
        int flags = ACTION_DELIVERED.equals(action)
                ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_ONE_SHOT)
                : PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        // A fresh counter keeps two reports from sharing one PendingIntent.
        return PendingIntent.getBroadcast(context, Prefs.nextRequestCode(context), intent, flags);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reports without a message id are ignored, since there is no row to update.
        String id = intent.getStringExtra(EXTRA_ID);
        if (id == null) return;
        String action = intent.getAction();
        // Carries the result the system set for this broadcast, which is the outcome for sent
        // reports.
        int resultCode = getResultCode();

        // -1 means no usable delivery status.
        int deliveredStatus = -1;
        if (ACTION_DELIVERED.equals(action)) {
            byte[] pdu = intent.getByteArrayExtra("pdu");
            if (pdu != null) {
                try {
                    // The format extra tells createFromPdu how to parse the PDU. A parse failure
                    // leaves -1.
                    SmsMessage status = SmsMessage.createFromPdu(pdu, intent.getStringExtra("format"));
                    deliveredStatus = status == null ? -1 : status.getStatus();
                } catch (Exception e) {
                    deliveredStatus = -1;
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // A successful delivery report without a status PDU counts as complete.
                deliveredStatus = Telephony.Sms.STATUS_COMPLETE;
            }
            // An unreadable or missing delivery status drops the report before any thread starts.
            // This happens, for example, when there is no PDU and the result is not OK.
            if (deliveredStatus < 0) return;
        }

        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        final Context appContext = context.getApplicationContext();
        // A final copy is needed because the lambda captures it.
        final int finalDeliveredStatus = deliveredStatus;
        new Thread(() -> {
            try {
                MessageLog log = MessageLog.get(appContext);
                MessageLog.Row row = ACTION_SENT.equals(action)
                        ? log.applySent(id, resultCode)
                        : log.applyDelivered(id, finalDeliveredStatus);
                // Only a non-null row returned by the log is reported on.
                if (row != null) GatewayForegroundService.report(appContext, row);
            } finally { pendingResult.finish(); }
        }, "zalrivo-report").start();
    }
}
