/*
 * Turns a send speed name into the minimum gap between two sends, and from that gap derives how
 * long to wait before the next send and how long a broadcast will take.
 */
package net.zalrivo.gateway;

/** Send pacing: the gap kept between two sends for each speed. */
final class Pacer {
    /** The known speed values. */
    static final String SAFE = "safe";
    static final String NORMAL = "normal";
    static final String FAST = "fast";

    private Pacer() {}

    /** Gap between sends for a pace. */
    static long intervalMs(String mode) {
        if (NORMAL.equals(mode)) return 2000;
        if (FAST.equals(mode)) return 1000;
        return 5000; // SAFE, and anything unrecognised
    }

    /** Normalises a speed value. Unknown means slowest, so the failure mode
     *  is being too gentle, never too eager. */
    static String normalize(String mode) {
        if (NORMAL.equals(mode) || FAST.equals(mode)) return mode;
        return SAFE;
    }

    /** @param lastDispatchAt epoch millis of the most recent send, or 0.
     *  @return how long to wait before starting another (0 = now). */
    static long waitMs(String mode, long lastDispatchAt, long now) {
        // With no previous send the wait is 0; a clock now earlier than the last send waits one
        // full interval.
        if (lastDispatchAt <= 0 || now < lastDispatchAt) {
            // No reference point — and a clock that moved backwards must
            // not be allowed to stall dispatch for hours.
            return lastDispatchAt > 0 ? intervalMs(mode) : 0;
        }
        // At normal speed, with the last send at 10,000 and now at 10,500: 2000 minus 500 gives a
        // 1500 ms wait; once the gap has passed, max keeps the result at 0.
        return Math.max(0, intervalMs(mode) - (now - lastDispatchAt));
    }

    /** How long a broadcast of [count] messages will take, in whole minutes
     *  rounded up (at least 1 when there is anything to send). */
    static long minutesFor(int count, String mode) {
        if (count <= 0) return 0;
        long totalMs = count * intervalMs(mode);
        // Because the interval is a long, the product is a long too. For 31 messages at safe
        // speed: 155,000 ms, plus 59,999, divided by 60,000 gives 3.
        return Math.max(1, (totalMs + 59_999) / 60_000);
    }
}
