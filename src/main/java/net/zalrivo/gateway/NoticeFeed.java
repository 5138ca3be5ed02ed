/*
 * Decides, from the notices the server sent and the ids already announced, which notices to post
 * now and which ids to remember. It also maps a notice's kind and title to a channel id and a
 * drawer label. plan() picks unread, unannounced items up to a limit and returns a new remembered
 * set. joinIds and splitIds turn that set into a comma-separated string and back. Everything is
 * static and uses no Android classes.
 */
package net.zalrivo.gateway;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The announcements the server sends to this phone, and which of them to
 * post as notifications, grouped by sort of message.
 *
 * Only decisions live here, so all of it is testable.
 */
final class NoticeFeed {

    static final String ACCOUNT = "account";
    static final String OFFER = "offer";
    static final String TIP = "tip";
    static final String NEWS = "news";

    /** Most notices announced in one go. */
    static final int TELL_MAX = 3;
    /** Read items only exist to stop an old one coming back, so a bounded set is enough. */
    static final int SHOWN_KEEP = 300;

    static final String CH_ACCOUNT = "zalrivo_account";
    static final String CH_WEEK = "zalrivo_week";
    static final String CH_OFFERS = "zalrivo_offers";
    static final String CH_TIPS = "zalrivo_tips";
    static final String CH_NEWS = "zalrivo_news";

    private NoticeFeed() {
    }

    /** The weekly digest gets its own channel so it can be switched off without the rest. */
    static boolean isWeek(String kind, String title) {
        // Only account notices whose title begins with "Your week" count; channel and label check
        // this before the plain account case.
        return ACCOUNT.equals(kind) && title != null && title.startsWith("Your week");
    }

    /** Which notification channel this goes to. */
    static String channel(String kind, String title) {
        if (isWeek(kind, title)) return CH_WEEK;
        if (ACCOUNT.equals(kind)) return CH_ACCOUNT;
        if (OFFER.equals(kind)) return CH_OFFERS;
        if (TIP.equals(kind)) return CH_TIPS;
        return CH_NEWS;
    }

    /** What the drawer calls each one. */
    static String label(String kind, String title) {
        if (isWeek(kind, title)) return "Your week";
        if (ACCOUNT.equals(kind)) return "Your account";
        if (OFFER.equals(kind)) return "Offer";
        if (TIP.equals(kind)) return "Tip";
        return "News";
    }

    /** How many are still unread. */
    static int unread(List<Item> items) {
        int n = 0;
        for (Item it : items) {
            if (!it.read) {
                n++;
            }
        }
        return n;
    }

    /**
     * What to say this time, and what to remember.
     *
     * Only unread ones not shown before are announced, and at most a few
     * of them, however many came down.
     */
    static Plan plan(List<Item> items, Set<String> shown, boolean firstRead) {
        List<Item> fresh = new ArrayList<>();
        for (Item it : items) {
            // Items with an empty id are never announced, since they could not be remembered as
            // shown.
            if (!it.read && !it.id.isEmpty() && !shown.contains(it.id)) {
                fresh.add(it);
            }
        }
        // When firstRead is true, at most one is picked instead of TELL_MAX: five fresh items give
        // one, or three otherwise.
        int keep = firstRead ? 1 : TELL_MAX;
        // Copied into a new list so the plan does not hold a view onto fresh; the server's order
        // is kept.
        List<Item> tell = new ArrayList<>(fresh.subList(0, Math.min(keep, fresh.size())));

        // Every item that came down counts as shown, so it is not announced again.
        LinkedHashSet<String> next = new LinkedHashSet<>(shown);
        for (Item it : items) {
            if (it.id.isEmpty()) {
                continue;
            }
            // Re-added rather than left where it was, so the ones the server
            // no longer sends are the first to go and not the recent ones.
            next.remove(it.id);
            next.add(it.id);
        }
        return new Plan(tell, trim(next));
    }

    private static Set<String> trim(LinkedHashSet<String> set) {
        // A set at or under the limit is returned as it is.
        if (set.size() <= SHOWN_KEEP) {
            return set;
        }
        // The oldest entries are dropped first.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        int drop = set.size() - SHOWN_KEEP;
        for (String id : set) {
            // Example: 305 ids give drop 5, so the first five in insertion order are skipped and
            // the last 300 kept.
            if (drop-- <= 0) {
                out.add(id);
            }
        }
        return out;
    }

    static String joinIds(Set<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            // An empty set gives an empty string, which splitIds reads back as an empty set.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }

    static Set<String> splitIds(String s) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // Null or empty gives an empty set; blank pieces, such as from ",,", are dropped and each
        // id is trimmed.
        if (s == null || s.isEmpty()) {
            return out;
        }
        for (String id : s.split(",")) {
            String t = id.trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out;
    }

    /** One notice, as the server sent it and as the drawer shows it. */
    static final class Item {
        final String id;
        final String kind;
        final String title;
        final String text;
        final String buttonText;
        final String buttonLink;
        final long createdAt;
        final boolean read;

        Item(String id, String kind, String title, String text,
             String buttonText, String buttonLink, long createdAt, boolean read) {
            // Nulls become empty strings so plan and hasButton can call isEmpty and startsWith
            // without null checks.
            this.id = id == null ? "" : id;
            this.kind = kind == null ? "" : kind;
            this.title = title == null ? "" : title;
            this.text = text == null ? "" : text;
            this.buttonText = buttonText == null ? "" : buttonText;
            this.buttonLink = buttonLink == null ? "" : buttonLink;
            this.createdAt = createdAt;
            this.read = read;
        }

        /** A button is shown only with a label and an https link. */
        boolean hasButton() {
            return !buttonText.isEmpty() && buttonLink.startsWith("https://");
        }
    }

    /** What one poll settled. */
    static final class Plan {
        /**
         * tell is what to post now; shown is the full set to store in place of the old one.
         */
        final List<Item> tell;
        final Set<String> shown;

        Plan(List<Item> tell, Set<String> shown) {
            this.tell = tell;
            this.shown = shown;
        }
    }
}
