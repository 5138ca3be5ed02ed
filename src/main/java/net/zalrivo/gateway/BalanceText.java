/*
 * Pulls a free-SMS count out of a carrier's balance reply by matching numbers written before or
 * after the word sms, and shortens replies for display. low flags counts under LOW.
 */
package net.zalrivo.gateway;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads how many free SMS a carrier's balance reply says are left. */
final class BalanceText {
    /** Below this, warn. */
    static final int LOW = 50;

    private BalanceText() {
    }

    // "You have 1,234 free SMS", "sms: 1234 remaining", "2000 sms available".
    private static final Pattern BEFORE = Pattern.compile(
            "\\b([0-9][0-9,]{0,9})\\s*(free\\s+)?sms\\b");
    /**
     * Lazily allows up to 20 letters or spaces and an optional colon or equals sign between sms
     * and the number, so "sms: 1234 remaining" gives 1234.
     */
    private static final Pattern AFTER = Pattern.compile(
            "sms[a-z ]{0,20}?[:=]?\\s*([0-9][0-9,]{0,9})\\b");

    /**
     * @return the SMS left, or -1 when the reply does not name a count.
     *         When several numbers could be SMS, one of them is taken only if
     *         they all agree; disagreement means we are guessing.
     */
    static int smsLeft(String reply) {
        if (reply == null) return -1;
        String lower = reply.toLowerCase(Locale.US);
        int found = -1;
        int matches = 0;
        // Matches from both patterns are pooled. "100 sms left, sms 200" finds 100, then 200, and
        // returns -1, while the same number found twice still counts.
        for (Pattern p : new Pattern[]{BEFORE, AFTER}) {
            Matcher m = p.matcher(lower);
            while (m.find()) {
                int n = parse(m.group(1));
                // Numbers longer than seven digits are skipped, not treated as a disagreement.
                if (n < 0) continue;
                if (found >= 0 && n != found) return -1;
                found = n;
                matches++;
            }
        }
        return matches > 0 ? found : -1;
    }

    static boolean low(String reply) {
        int left = smsLeft(reply);
        // A reply with no readable count, which gives -1, is never low.
        return left >= 0 && left < LOW;
    }

    private static int parse(String digits) {
        String clean = digits.replace(",", "");
        if (clean.isEmpty() || clean.length() > 7) return -1;
        try {
            return Integer.parseInt(clean);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * One space between words; replies longer than 160 characters are cut
     * and end in "...".
     */
    static String tidy(String reply) {
        if (reply == null) return "";
        String one = reply.replaceAll("\\s+", " ").trim();
        // 157 characters plus the three dots make exactly 160.
        return one.length() > 160 ? one.substring(0, 157) + "..." : one;
    }
}
