/*
 * Names every key in one private SharedPreferences file and wraps the reads that need a default, a
 * clamp or normalisation, so all callers see the same values. linked, token and baseUrl back the
 * server calls. sendToken and forgetSendToken treat the send token and the keys stored beside it
 * as one unit. nextRequestCode hands out PendingIntent request codes that survive a restart. Each
 * accessor reads through get() on every call, so it sees what was last written through any editor.
 */
package net.zalrivo.gateway;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/** Device-local settings. */
final class Prefs {
    /**
     * Every accessor here opens this one file in private mode.
     */
    static final String FILE = "zalrivo_gateway_prefs";

    // Account / contract
    /** SHA-256 of the update APK, as given by the server. */
    static final String UPDATE_SHA = "update_sha256";

    /**
     * Epoch millis, compared with System.currentTimeMillis in sendToken; 0 or less means the token
     * never expires.
     */
    static final String SEND_EXPIRES_AT = "send_expires_at";

    static final String SHARE_SIMS = "share_sims";

    // Auth
    static final String BASE_URL = "base_url";
    static final String ACCESS_TOKEN = "access_token";
    static final String REFRESH_TOKEN = "refresh_token";
    static final String REGISTERED_AT = "registered_at";
    // Health
    static final String LAST_HEARTBEAT_AT = "last_heartbeat_at";
    static final String LAST_SENT_AT = "last_sent_at";
    static final String MACHINE_SENT_AT = "machine_sent_at";

    /** PendingIntent request-code counter. */
    static final String REQUEST_CODE = "pending_intent_code";
    static final String SEND_ROLE = "send_role";
    static final String SEND_NAME = "send_name";
    static final String SEND_EMAIL = "send_email";

    /** Kept beside the send token it belongs to, and forgotten with it. */
    static final String QUICK_BATCH = "quick_batch";
    static final String SEND_TOKEN = "send_token";

    static final String DEFAULT_BASE_URL = "https://gateway.example";

    private Prefs() {}

    static SharedPreferences get(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static boolean linked(Context context) {
        // Linked means only that a non-empty access token is stored; nothing here checks it with
        // the server.
        return token(context).length() > 0;
    }

    static String token(Context context) {
        String token = get(context).getString(ACCESS_TOKEN, "");
        // Guards against a stored null, so callers can always call length() or isEmpty().
        return token == null ? "" : token;
    }

    static String baseUrl(Context context) {
        String configured = get(context).getString(BASE_URL, DEFAULT_BASE_URL);
        if (configured == null || configured.trim().isEmpty()) configured = DEFAULT_BASE_URL;
        // Trims and strips every trailing slash, so a value ending in "//" loses both and paths
        // beginning with '/' can be appended; a blank or missing value falls back to the default.
        return configured.trim().replaceAll("/+$", "");
    }

    static final String UPDATE_NAME = "update_version_name";
    static final String UPDATE_CODE = "update_version_code";
    /** The version the user has already been told about. */
    static final String UPDATE_TOLD = "update_told_code";
    static final String UPDATE_URL = "update_url";

    // ---- Setup -------------------------------------------------------

    static final String SETUP_STEP = "setup_step";

    static final String SETTINGS_PENDING = "settings_pending";

    // ---- Polling -----------------------------------------------------

    static final String LAST_POLL_OK_AT = "last_poll_ok_at";

    // ---- Sender ------------------------------------------------------

    /** The SIM number messages should go out on; 1 when unset. */
    static final String CHOSEN_SIM = "remote_default_sim_number";

    /** Per-SIM daily limit. 0/absent: no cap. */
    static final String LIMIT_PREFIX = "limit_sim_";

    /** Balance code per SIM. Empty when none is set. */
    static final String BALANCE_CODE_PREFIX = "balance_code_sim_";

    /** Reply text of the last balance check. */
    static final String BALANCE_REPLY_PREFIX = "balance_reply_sim_";

    /** When that reply arrived. */
    static final String BALANCE_AT_PREFIX = "balance_at_sim_";

    // ---- App Inbox notices -------------------------------------------

    /** The latest feed from the server, as fetched (server order, server
     *  shape). Parsed locally so the inbox opens from the cache. */
    static final String NOTICES_JSON = "notices_json";

    /**
     * Set by each fetch, either from the server's count or from the items, and reset to 0 by a
     * read-all the server accepted.
     */
    static final String NOTICES_UNREAD = "notices_unread";
    /**
     * Epoch millis of the last fetch that stored a feed.
     */
    static final String NOTICES_AT = "notices_at";

    /** Comma-joined ids of notices an alert has already been shown for —
     *  so one notice is announced once, however often the app syncs. */
    static final String NOTICES_SHOWN = "notices_shown";

    /** Set after the first feed read with alerts asked for. */
    static final String NOTICES_READ_ONCE = "notices_read_once";

    // ---- Referral / guides -------------------------------------------

    static final String GUIDE_PREFIX = "guide_";

    static final String INCOMING_LOST = "incoming_lost";

    static final String REFERRAL_JSON = "referral_json";

    /** How fast the phone sends: safe, normal or fast. */
    static final String SPEED = "speed";

    /** Whether sending is paused on this phone. */
    static final String PAUSED = "paused";

    /** A user-visible error message. */
    static final String LAST_ERROR = "last_error";

    static String setupStep(Context context) {
        // A missing key counts as finished setup.
        return get(context).getString(SETUP_STEP, "done");
    }

    static boolean shareSims(Context context) {
        return get(context).getBoolean(SHARE_SIMS, false);
    }

    static String speed(Context context) {
        // Stored values are normalised on read, so anything unrecognised comes back as safe.
        return Pacer.normalize(get(context).getString(SPEED, Pacer.SAFE));
    }

    static int chosenSim(Context context) {
        int sim = get(context).getInt(CHOSEN_SIM, 1);
        // Stored values below 1 are clamped to 1.
        return sim < 1 ? 1 : sim;
    }

    /** 0 means "no limit configured" — never "send none". */
    static int limit(Context context, int sim) {
        return get(context).getInt(LIMIT_PREFIX + sim, 0);
    }

    static Map<Integer, Integer> limits(Context context) {
        Map<Integer, Integer> out = new HashMap<>();
        // Only SIM numbers 1 to 4 are checked, and slots with 0 or a negative limit are left out,
        // so an empty map means no caps at all.
        for (int sim = 1; sim <= 4; sim++) {
            int limit = limit(context, sim);
            if (limit > 0) out.put(sim, limit);
        }
        return out;
    }

    static String balanceCode(Context context, int sim) {
        String code = get(context).getString(BALANCE_CODE_PREFIX + sim, "");
        return code == null ? "" : code;
    }

    static String guideUrl(Context context, String flow, String fallback) {
        String stored = get(context).getString(GUIDE_PREFIX + flow, "");
        // An empty or missing stored value uses the fallback, and KeepRunningGuide.url combines it
        // with the base URL.
        return KeepRunningGuide.url(baseUrl(context),
                stored == null || stored.isEmpty() ? fallback : stored);
    }

    /** The next unused PendingIntent request code. Persisted so a process
     *  death cannot hand out the same value twice and let one alarm's
     *  PendingIntent replace another's. */
    static synchronized int nextRequestCode(Context context) {
        SharedPreferences p = get(context);
        // The very first call returns 1001.
        int next = p.getInt(REQUEST_CODE, 1000) + 1;
        // Wraps back to 1000 past 2,000,000,000.
        if (next > 2_000_000_000) next = 1000;
        // commit writes synchronously, so the code is stored before it is returned; together with
        // synchronized, two calls in one process never get the same value.
        p.edit().putInt(REQUEST_CODE, next).commit();
        return next;
    }

    /**
     * Null is stored as an empty string, so LAST_ERROR never holds null.
     */
    static void error(Context context, String message) {
        get(context).edit().putString(LAST_ERROR, message == null ? "" : message).apply();
    }

    /** The send token, or empty when none is stored or it has expired. */
    static String sendToken(Context context) {
        SharedPreferences p = get(context);
        String token = p.getString(Prefs.SEND_TOKEN, "");
        if (token == null || token.isEmpty()) return "";
        // An expiry of 0 or less means the token does not expire.
        long expires = get(context).getLong(Prefs.SEND_EXPIRES_AT, 0);
        // With expiry at 5,000, a call at 5,000 still returns the token and one at 5,001 returns
        // empty; the expired token stays stored until forgetSendToken runs.
        return expires <= 0 || System.currentTimeMillis() <= expires ? token : "";
    }

    /**
     * Removes the token, its expiry and the name, role and quick batch stored with it in a single
     * edit, so none of them outlives the others.
     */
    static void forgetSendToken(Context context) {
        get(context).edit()
                .remove(Prefs.SEND_TOKEN)
                .remove(Prefs.SEND_EXPIRES_AT)
                .remove(Prefs.SEND_NAME)
                .remove(Prefs.SEND_ROLE)
                .remove(Prefs.QUICK_BATCH)
                .apply();
    }
}
