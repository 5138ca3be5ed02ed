/*
 * Reads the phone's active subscriptions into Sim values numbered by slot index plus one, and
 * builds number lookups and per-SIM SmsManager choice on that list. Every call re-reads the
 * subscriptions, so nothing is cached between calls. When nothing can be read, numbers() still
 * reports a single sim 1, and smsManager() falls back to the default sender.
 */
package net.zalrivo.gateway;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's SIMs. Every SIM gets a number from 1 up, its slot index plus one,
 * and maps to the subscription Android keeps in that slot.
 */
final class Sims {

    private Sims() {}

    /**
     * number is the 1-based slot, subId is the Android subscription id used to pick a sender, and
     * carrier is the trimmed carrier name or an empty string.
     */
    static final class Sim {
        final int number;
        final int subId;
        final String carrier;

        Sim(int number, int subId, String carrier) {
            this.number = number;
            this.subId = subId;
            this.carrier = carrier;
        }

        /**
         * Sim 2 with an empty carrier gives "SIM 2". With a carrier name, the name follows a
         * middle dot.
         */
        String label() {
            return carrier.isEmpty() ? "SIM " + number : "SIM " + number + " \u00b7 " + carrier;
        }
    }

    /** The active sims. Empty when the phone reports none or may not be read. */
    static List<Sim> list(Context context) {
        List<Sim> out = new ArrayList<>();
        // Without phone access the subscription service is never queried, and the result is empty.
        if (!Health.phoneAllowed(context)) return out;
        try {
            SubscriptionManager subs = (SubscriptionManager)
                    context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> infos = subs == null ? null : subs.getActiveSubscriptionInfoList();
            if (infos == null) return out;
            for (SubscriptionInfo info : infos) {
                CharSequence carrier = info.getCarrierName();
                // Slot index 0 becomes sim 1 and slot 1 becomes sim 2, matching the numbers stored
                // for received messages.
                out.add(new Sim(info.getSimSlotIndex() + 1, info.getSubscriptionId(),
                        carrier == null ? "" : carrier.toString().trim()));
            }
        } catch (SecurityException ignored) {}
        return out;
    }

    /** The sim numbers on this phone. A phone that reports none still has one. */
    static int[] numbers(Context context) {
        List<Sim> all = list(context);
        // With no readable subscriptions the result is {1}, so callers always get at least one
        // number.
        if (all.isEmpty()) return new int[] {1};
        int[] out = new int[all.size()];
        for (int i = 0; i < all.size(); i++) out[i] = all.get(i).number;
        return out;
    }

    /** The sim by number, or null when the phone has no such sim. */
    static Sim find(Context context, int number) {
        for (Sim sim : list(context)) if (sim.number == number) return sim;
        return null;
    }

    /** This sim's sender. A number that is not on the phone sends from the
     * default sim. */
    static SmsManager smsManager(Context context, int number) {
        Sim sim = find(context, number);
        // From API 31 the sender comes from the system service, and older versions use the static
        // factories. In both branches an unknown number keeps the default-subscription sender.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SmsManager sms = context.getSystemService(SmsManager.class);
            return sim == null ? sms : sms.createForSubscriptionId(sim.subId);
        }
        return sim == null ? SmsManager.getDefault() : SmsManager.getSmsManagerForSubscriptionId(sim.subId);
    }
}
