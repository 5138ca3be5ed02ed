/*
 * Tracks one multi-part SMS through send and delivery reports as a chain of immutable Snapshots.
 * Each onSent or onDelivered call takes the current snapshot and returns the next, which the
 * caller must keep. FAILED and DELIVERED are final, so reports that arrive later change nothing.
 * stateName and parse turn states into lowercase text and back for storage.
 */
package net.zalrivo.gateway;

import java.util.Locale;

/**
 * Per-part delivery bookkeeping for a message split across several SMS.
 *
 * These rules are pure so they can be tested without a phone.
 */
final class DeliveryTracker {
    /** Activity.RESULT_OK, as reported for a part that was sent. */
    static final int RESULT_OK = -1;

    enum State {
        /** Queued on the phone; no part has been handed to the radio yet */
        WAITING,
        /** At least one part is being sent */
        SENDING,
        /** Every part left the radio, none yet confirmed delivered */
        SENT,
        /** Every part confirmed delivered */
        DELIVERED,
        /** A part could not be sent. A sent part does NOT cancel a failure. */
        FAILED
    }

    private DeliveryTracker() {
    }

    /** Per-part progress for one outgoing message. Immutable. */
    static final class Snapshot {
        final State state;
        /** Parts in the whole message */
        final int parts;
        /** Parts handed to the radio without error */
        final int sentOk;
        /** Parts confirmed delivered */
        final int delivered;
        /** Human text for the server, or "" */
        final String reason;

        Snapshot(State state, int parts, int sentOk, int delivered, String reason) {
            this.state = state;
            // A part count of 0 or less is treated as one part, so the completion checks always
            // have a positive target.
            this.parts = Math.max(1, parts);
            this.sentOk = sentOk;
            this.delivered = delivered;
            this.reason = reason == null ? "" : reason;
        }

        static Snapshot sending(int parts) {
            return new Snapshot(State.SENDING, parts, 0, 0, "");
        }
    }

    /** One part was accepted by the radio with {@code resultCode}. */
    static Snapshot onSent(Snapshot s, int resultCode) {
        // A failure already recorded is never undone by a later success.
        if (s.state == State.FAILED || s.state == State.DELIVERED) return s;

        if (resultCode != RESULT_OK) {
            // Any code other than RESULT_OK fails the whole message. It keeps the counts reached
            // so far and takes its reason from sendFailureReason.
            return new Snapshot(State.FAILED, s.parts, s.sentOk, s.delivered, sendFailureReason(resultCode));
        }
        // Capped at parts, so a repeated report cannot push the count past the total. With 3
        // parts, the first two reports leave the message SENDING and the third makes it SENT.
        int sentOk = Math.min(s.parts, s.sentOk + 1);
        // `SENT` only once all parts left the radio; until then the message
        // stays `SENDING`.
        State state = s.state;
        // Delivery takes precedence: a snapshot whose delivered count already covers every part
        // becomes DELIVERED rather than SENT.
        if (s.delivered >= s.parts) {
            state = State.DELIVERED;
        } else if (sentOk >= s.parts) {
            state = State.SENT;
        }
        return new Snapshot(state, s.parts, sentOk, s.delivered, s.reason);
    }

    /** One part reported its delivery status {@code resultCode}. */
    static Snapshot onDelivered(Snapshot s, int resultCode) {
        if (s.state == State.FAILED || s.state == State.DELIVERED) return s;

        // 64 and above: delivery failed.
        if (resultCode >= 64) {
            return new Snapshot(State.FAILED, s.parts, s.sentOk, s.delivered,
                    "Not delivered: the other phone could not get it.");
        }
        // 32 and above: still pending; this part will report again.
        if (resultCode >= 32) {
            return s;
        }
        // Codes below 32 count one more delivered part, capped at parts. The state changes only
        // when the last part arrives, so with 2 parts the first report leaves SENDING or SENT as
        // it was.
        int delivered = Math.min(s.parts, s.delivered + 1);
        State state = delivered >= s.parts ? State.DELIVERED : s.state;
        return new Snapshot(state, s.parts, s.sentOk, delivered, s.reason);
    }

    /** Text for a part that failed to leave the phone, by SmsManager result code. */
    static String sendFailureReason(int resultCode) {
        switch (resultCode) {
            case 2: // radio off
            case 9: // radio not available
                return "Not sent: the phone's mobile network is off.";
            case 4: // no service
                return "Not sent: no signal.";
            case 5: // limit exceeded
                return "Not sent: Android's SMS limit was reached. Allow ZalriVo to send many messages.";
            case 6: // FDN check failure
                return "Not sent: the SIM only allows fixed numbers.";
            case 7: // short code not allowed
            case 8: // short code never allowed
                return "Not sent: this short number needs your OK on the phone.";
            case 10: // network reject
                return "Not sent: the mobile company refused it.";
            default:
                return "Not sent. Check the SIM has SMS balance and signal.";
        }
    }

    /** Lowercase name of the state, independent of the device locale. */
    static String stateName(State state) {
        // Locale.ROOT keeps the lowercasing independent of the device language, so parse reads the
        // name back exactly, for example SENT to sent and back.
        return state.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Parses a stored state. Anything unknown reads as WAITING.
     */
    static State parse(String value) {
        if (value == null) return State.WAITING;
        try {
            // Uppercasing first makes matching case-insensitive, so Sent and SENT both parse. An
            // empty or unknown string falls back to WAITING, just like null.
            return State.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return State.WAITING;
        }
    }
}
