/*
 * Keeps the phone's copy of the server's notice feed and its unread count, and tells the server
 * what the user has read. fetch pulls up to fifty notices and stores the raw JSON array, the
 * unread count and the fetch time in one preferences edit. When asked, it also posts notifications
 * for the items NoticeFeed.plan picks, and it records their ids so a later fetch does not announce
 * them again. cached and unread read that stored state back without touching the network, and
 * cached parses the same JSON through parse, so the inbox shows the last good feed even offline.
 * readAll and read report reads to the server, and only readAll also changes local state.
 */
package net.zalrivo.gateway;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** App side of the server's notice feed (App Inbox).
 *
 *  The phone reads the feed, caches it and alerts the user over local
 *  notifications. */
final class NoticeSync {
    private static final String TAG = "ZalriVo.Notices";

    private NoticeSync() {}

    // ---- local cache -------------------------------------------------

    static List<NoticeFeed.Item> cached(Context context) {
        return parse(Prefs.get(context).getString(Prefs.NOTICES_JSON, "[]"));
    }

    static int unread(Context context) {
        return Prefs.get(context).getInt(Prefs.NOTICES_UNREAD, 0);
    }

    // ---- fetch (off the UI thread) -----------------------------------

    /** Checks the server for what is new. Returns false when nothing could
     *  be checked (not linked, refused or failed request) so callers can
     *  tell that apart from "connected and nothing new". Alerts for new
     *  items only when asked to. */
    static synchronized boolean fetch(Context context, boolean alert) {
        // Without an access token there is nothing to ask, and false lets callers show "not
        // checked" instead of an empty inbox.
        if (!Prefs.linked(context)) return false;
        try {
            Api.Response response = Api.get(context, "/api/v1/device/notices?limit=50");
            if (!response.ok()) {
                AppLog.w(TAG, "notices refused: " + response.code);
                return false;
            }
            JSONObject body = response.data();
            JSONArray raw = body.optJSONArray("notices");
            // A body without a notices array counts as an empty feed, so the cache is overwritten
            // with an empty array rather than left as it was.
            if (raw == null) raw = new JSONArray();
            // Going through the same parse as cached() means the items alerted on here are exactly
            // what the stored JSON will give back later.
            List<NoticeFeed.Item> items = parse(raw.toString());

            SharedPreferences p = Prefs.get(context);
            // The server's own unread count wins whenever the key is present, even when it is 0;
            // otherwise it is counted from the parsed items' read flags.
            int unread = body.has("unread") ? body.optInt("unread", 0) : NoticeFeed.unread(items);
            // All writes go into one editor applied at the end, so an exception before apply
            // leaves the old cache, count and shown list untouched.
            SharedPreferences.Editor edit = p.edit()
                    .putString(Prefs.NOTICES_JSON, raw.toString())
                    .putInt(Prefs.NOTICES_UNREAD, unread)
                    .putLong(Prefs.NOTICES_AT, System.currentTimeMillis());

            if (alert) {
                // True until an alerting fetch has completed once; NoticeFeed.plan gets it along
                // with the ids already announced.
                boolean firstRead = !p.getBoolean(Prefs.NOTICES_READ_ONCE, false);
                NoticeFeed.Plan plan = NoticeFeed.plan(items,
                        NoticeFeed.splitIds(p.getString(Prefs.NOTICES_SHOWN, "")), firstRead);
                // The shown list is replaced by plan.shown, not appended to, so what NoticeFeed
                // returns decides which ids are remembered.
                edit.putString(Prefs.NOTICES_SHOWN, NoticeFeed.joinIds(plan.shown))
                    .putBoolean(Prefs.NOTICES_READ_ONCE, true);
                for (NoticeFeed.Item item : plan.tell) {
                    Notices.notice(context, item);
                }
            }
            // Notifications above are posted before this apply, so an alert can appear while the
            // stored shown list still lacks its id.
            edit.apply();
            return true;
        } catch (Exception e) {
            AppLog.w(TAG, "notices failed: " + e);
            return false;
        }
    }

    static void readAll(Context context) {
        try {
            Api.Response r = Api.post(context, "/api/v1/device/notices/read-all", new JSONObject());
            // The local unread count and the inbox notifications are cleared only after the server
            // accepts; a failure leaves both as they were until the next fetch.
            if (r.ok()) {
                Prefs.get(context).edit().putInt(Prefs.NOTICES_UNREAD, 0).apply();
                Notices.clearNotices(context);
            }
        } catch (Exception e) {
            AppLog.w(TAG, "read-all failed: " + e);
        }
    }

    /** Sent when the user taps one — best effort, failures are only logged. */
    static void read(Context context, String id) {
        // With no id there is no path to post to, so the call is skipped.
        if (id == null || id.isEmpty()) return;
        try {
            // The id goes into the path, so it is encoded as one segment.
            Api.post(context, "/api/v1/device/notices/" + Uri.encode(id) + "/read", new JSONObject());
        } catch (Exception e) {
            AppLog.w(TAG, "read failed: " + e);
        }
    }

    // ---- parsing -----------------------------------------------------

    static List<NoticeFeed.Item> parse(String json) {
        List<NoticeFeed.Item> out = new ArrayList<>();
        try {
            // Null input is read as an empty array, and entries that are not objects are skipped.
            JSONArray arr = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject n = arr.optJSONObject(i);
                if (n == null) continue;
                // Missing fields become empty strings and kind defaults to news; an item counts as
                // read only when read_at is present, not JSON null and not empty.
                out.add(new NoticeFeed.Item(
                        n.optString("id", ""),
                        n.optString("kind", "news"),
                        n.optString("title", ""),
                        n.optString("text", ""),
                        n.optString("button_text", ""),
                        n.optString("button_link", ""),
                        time(n.optString("created_at", "")),
                        !n.isNull("read_at") && !n.optString("read_at", "").isEmpty()));
            }
        } catch (Exception ignored) {
            // A malformed cache shows what was parsed so far, never a crash.
        }
        return out;
    }

    /** ISO 8601 -> epoch millis. Best effort: an unreadable date gives 0
     *  rather than failing the whole list. */
    static long time(String iso) {
        // The first 19 characters hold the date and the time to the second, so anything shorter
        // cannot be parsed and yields 0.
        if (iso == null || iso.length() < 19) return 0;
        try {
            // A new formatter on each call, since SimpleDateFormat keeps parse state; fractional
            // seconds and the zone suffix lie past index 19 and are not parsed here.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            String base = iso.substring(0, 19);
            Date d = fmt.parse(base);
            long millis = d == null ? 0 : d.getTime();
            // Apply a trailing +HH:MM / -HH:MM offset when present.
            int sign = Math.max(iso.lastIndexOf('+'), iso.lastIndexOf('-'));
            // Two hour digits, a separator and two minute digits must follow the sign, or the
            // offset is ignored and the time stays as read.
            if (sign > 18 && iso.length() >= sign + 6) {
                // The wall time was read as UTC, so a '+' offset is subtracted and a '-' offset
                // added: T10:00:00+05:30 becomes 10:00 minus 5h30m, that is 04:30 UTC.
                long off = (iso.charAt(sign) == '-' ? 1 : -1)
                        * ((Integer.parseInt(iso.substring(sign + 1, sign + 3)) * 60L
                        + Integer.parseInt(iso.substring(sign + 4, sign + 6))) * 60000L);
                millis += off;
            }
            return millis;
        } catch (Exception e) {
            return 0;
        }
    }
}
