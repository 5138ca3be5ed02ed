/*
 * On SMS_RECEIVED, it hands the work to a background thread kept alive by goAsync. The thread
 * joins the message parts into one body with the first sender and timestamp, and finds the SIM
 * slot from intent extras or a subscription lookup. It then records the message in MessageLog
 * under the 1-based sim number. When Prefs.linked is true, it also shows a reply notice and
 * uploads the waiting incoming messages. The pending result is finished on every path.
 */
package net.zalrivo.gateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

/** Receives incoming SMS, stores them locally and, when linked, passes them on. */
public class SmsReceiver extends BroadcastReceiver {

    private static final String TAG = "ZalriVo-SmsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents and any other action are ignored before goAsync, so nothing is left
        // pending.
        if (intent == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        // goAsync lets the broadcast outlive onReceive. finish() sits in finally because a pending
        // result that is never finished keeps the system waiting until its timeout.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                handle(appContext, intent);
            } catch (Exception e) {
                // Failures are logged and not rethrown, so one bad message cannot kill the worker
                // thread.
                AppLog.e(TAG, "receiver: " + e.getMessage(), e);
            } finally {
                pendingResult.finish();
            }
        }, "zalrivo-incoming").start();
    }

    private void handle(Context context, Intent intent) {
        // A long text arrives as several PDUs, which are joined in order below.
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) return;

        StringBuilder body = new StringBuilder();
        String sender = "";
        // The current time is kept only when no part carries a sender address.
        long receivedAt = System.currentTimeMillis();
        for (SmsMessage m : messages) {
            if (m == null) continue;
            // Sender and timestamp come from the first part with a non-empty address. Later parts
            // add only their body text.
            if (sender == null || sender.isEmpty()) {
                sender = m.getOriginatingAddress();
                receivedAt = m.getTimestampMillis();
            }
            body.append(m.getMessageBody());
        }
        // Messages with a blank sender or blank joined body are dropped without being logged.
        if (sender == null || sender.trim().isEmpty()
                || body.toString().trim().isEmpty()) return;

        int slot = simSlot(context, intent);
        Context app = context.getApplicationContext();
        boolean forwarded = Prefs.linked(app);
        // The slot is 0-based, so slot + 1 stores the same sim numbering that Sims uses.
        MessageLog.get(app).addReceived(sender, body.toString(), slot + 1,
                receivedAt, forwarded);
        if (forwarded) {
            // Show a reply notice and upload the waiting incoming messages.
            Notices.reply(app, sender, body.toString());
            IncomingUpload.sendWaiting(app);
        }
    }

    /**
     * The checks run in a fixed order. The "subscription" extra comes first, then
     * EXTRA_SUBSCRIPTION_INDEX; both hold a subscription id that is mapped to its slot. The "slot"
     * and "simSlot" extras are returned directly as a slot. For example, subscription 3 active in
     * slot 1 returns 1, which is stored as sim 2. No match, no phone access or any exception
     * returns 0.
     */
    private int simSlot(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            int subId = -1;
            if (extras != null) {
                if (extras.containsKey("subscription")) subId = extras.getInt("subscription", -1);
                else if (extras.containsKey(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX)) {
                    subId = extras.getInt(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1);
                } else if (extras.containsKey("slot")) {
                    return extras.getInt("slot", 0);
                } else if (extras.containsKey("simSlot")) {
                    return extras.getInt("simSlot", 0);
                }
            }
            // The id-to-slot lookup needs phone access. Without it, the method falls through to
            // slot 0.
            if (subId != -1 && Health.phoneAllowed(context)) {
                SubscriptionManager subscriptionManager = (SubscriptionManager)
                        context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptions = subscriptionManager == null ? null :
                        subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptions != null) {
                    for (SubscriptionInfo subscription : subscriptions) {
                        if (subscription.getSubscriptionId() == subId) {
                            return subscription.getSimSlotIndex();
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.w(TAG, "SIM slot not found: " + e.getMessage());
        }
        return 0;
    }
}
