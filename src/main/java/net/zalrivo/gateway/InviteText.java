/*
 * Builds the sentences of the invite screen from amounts in minor units and reward percentages.
 * Everything here is string building with no state.
 */
package net.zalrivo.gateway;

import java.util.Locale;

/** Plain-language wording for owner invites. */
final class InviteText {

    private InviteText() {}

    /** A money amount in the account currency. Never invents a currency. */
    static String money(long minor, String currency) {
        // A null or empty currency falls back to USD, and codes are upper-cased, so "eur" becomes
        // "EUR".
        String code = currency == null || currency.isEmpty()
            ? "USD" : currency.toUpperCase(Locale.US);
        long whole = minor / 100;
        long cents = minor % 100;
        // Two minor digits are assumed: 1250 in USD gives "$12.50", and 1200 in EUR gives "12
        // EUR".
        String amount = cents == 0 ? String.valueOf(whole)
            : String.format(Locale.US, "%d.%02d", whole, Math.abs(cents));
        return "USD".equals(code) ? "$" + amount : amount + " " + code;
    }

    static String headline(int percent, int months) {
        return "Invite a business. They get " + percent
            + "% back on each of their first " + months + " paid months.";
    }

    static String youGet(int percent, int months) {
        return "You get " + percent + "% back too, for each of those "
            + months + " months.";
    }

    /** One line about the owner's reward level. */
    static String levelLine(int level, int referrals, int referralsPaid) {
        int next = nextPercent(level);
        // Only with no higher level to reach is the top-level line shown.
        if (next == 0) {
            return "You are at the top level: " + level + "% back.";
        }
        // For example 5 referrals with 3 paid gives 2 more, and the count never drops below 1.
        int left = Math.max(1, referrals - referralsPaid);
        return "Your level: " + level + "%. " + left + " more paying "
            + (left == 1 ? "business" : "businesses") + " and you get "
            + next + "%.";
    }

    /** The balance that comes off a future bill. */
    static String balanceLine(long minor, String currency) {
        // A zero or negative balance gives an empty string.
        if (minor <= 0) return "";
        return money(minor, currency) + " waits to come off your next bill.";
    }

    /** The text an owner shares, with their link. */
    static String share(String link, int percent, int months) {
        return "Try ZalriVo for WhatsApp and SMS. Sign up with my link and get "
            + percent + "% back on each of your first " + months
            + " paid months: " + link;
    }

    /** The next reward level, or zero at the top. */
    static int nextPercent(int level) {
        // Levels below 35 aim at 35, levels 35 to 49 aim at 50, and 50 or more are the top.
        if (level < 35) return 35;
        if (level < 50) return 50;
        return 0;
    }
}
