/*
 * Holds the rules the incoming upload follows: how long to wait after repeated failures, how an
 * HTTP status maps to keep, pause or drop, and which result statuses count as settled. It also
 * forms the ids, timestamps and user text the upload sends or shows. Every method is a pure
 * function of its arguments with no shared state.
 */
package net.zalrivo.gateway;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Retry rules for SMS received while zalrivo.net cannot be reached.
 *
 * <p>This object has no Android dependencies.
 */
final class IncomingRetry {

    private IncomingRetry() {}

    /** Wait 10 s, 30 s, 1 min, 5 min, then 15 min until the request succeeds. */
    private static final long[] BACKOFF_MS = {
            10 * 1000L, 30 * 1000L, 60 * 1000L, 5 * 60 * 1000L, 15 * 60 * 1000L};

    /** Pause after the account or SIM is refused. */
    static final long REFUSED_WAIT_MS = 15 * 60 * 1000L;

    /** Largest number of messages that one request may carry. */
    static final int BATCH = 50;

    /** Older received SMS cannot be redelivered, so they are dropped. */
    static final long KEEP_MS = 7L * 24 * 60 * 60 * 1000L;

    /** Largest number of queued received SMS. */
    static final int MAX_WAITING = 5000;

    static long backoffMs(int failStreak) {
        // Clamps the streak to the table, so 0 and 1 both give 10 s, 3 gives 60 s, and 5 or more
        // always give 15 min.
        int i = Math.min(Math.max(1, failStreak) - 1, BACKOFF_MS.length - 1);
        return BACKOFF_MS[i];
    }

    /** Result of one ingest request. */
    enum Outcome {
        /** The whole batch was understood. */
        DONE,
        /** The request failed or another try can succeed. */
        RETRY,
        /** The account or SIM is refused; wait and keep the batch. */
        REFUSED,
        /** The batch is rejected and re-sending gives the same answer. */
        REJECTED
    }

    /** Classify a final HTTP status. */
    static Outcome forStatus(int code) {
        // Zero or negative codes stand for no answer and fall into the retry branch below.
        if (code >= 200 && code < 300) return Outcome.DONE;
        // No answer, server errors and these client statuses can pass a moment later.
        if (code <= 0 || code >= 500
            || code == 429 || code == 409 || code == 408 || code == 404 || code == 425) {
            return Outcome.RETRY;
        }
        if (code == 401 || code == 403) return Outcome.REFUSED;
        // Other client errors describe this batch; the account or SIM may be fine.
        return Outcome.REJECTED;
    }

    /** True when zalrivo.net has let go of this record. */
    static boolean decided(String status) {
        // Null and any status outside these four keep the record waiting.
        if (status == null) return false;
        switch (status) {
            case "stored":
            case "duplicate":
            case "invalid":
            case "skipped_limit":
                return true;
            default:
                return false;
        }
    }

    /**
     * zalrivo.net ids are the local message_id without its "in-" prefix.
     *
     * <p>Older queued rows may not carry that prefix, so the local id is also
     * the fallback.
     */
    static String clientMsgId(String messageId) {
        if (messageId == null) return "";
        // For example "in-42" gives "42", an id without the prefix is returned as is, and a null
        // id gives an empty string.
        return messageId.startsWith("in-") ? messageId.substring(3) : messageId;
    }

    /** Millisecond-precision UTC in ISO 8601 form. */
    static String iso(long epochMs) {
        // A new formatter on every call means no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochMs));
    }

    /** The wording a person reads. No technical words. */
    static String waitingText(int count) {
        // Only a count of exactly one takes the singular; zero reads as "0 messages".
        return count == 1
                ? "1 message waiting to reach ZalriVo"
                : count + " messages waiting to reach ZalriVo";
    }

    /** True when the SMS is too old to be delivered to customers any more. */
    static boolean tooOld(long receivedAtMs, long nowMs) {
        // Only strictly more than seven days counts as too old; exactly seven days is kept.
        return nowMs - receivedAtMs > KEEP_MS;
    }
}
