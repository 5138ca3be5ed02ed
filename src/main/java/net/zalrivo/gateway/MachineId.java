/*
 * Reports a SHA-256 hash of the phone's Android id, with the OS name and model, to the server at
 * most once per EVERY_MS. report() stops early if the phone is not linked or if due() says the
 * last send in machine_sent_at is too recent. It then reads the id, hashes it with hash() and
 * posts it. The send time is stored only when the server accepts the post.
 */
package net.zalrivo.gateway;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Tells the server a hash of this phone's Android id, at most once a day.
 *
 * The phone hashes the id itself and never sends the raw number.
 */
final class MachineId {

    static final long EVERY_MS = 24L * 60L * 60L * 1000L; // one day

    private MachineId() {
    }

    /** The same phone always gives the same hash, and nothing reports the raw id. */
    static String hash(String kind, String id) {
        try {
            // The digest input is a fixed prefix, the kind and the id joined by '|', so the same
            // id under another kind gives a different hash.
            byte[] sum = MessageDigest.getInstance("SHA-256").digest(
                    ("zalrivo-machine-v1|" + kind + "|" + id).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            for (byte b : sum) {
                // Masking with 0xff turns the signed byte into 0..255 so %02x always yields two
                // digits: byte -1 becomes "ff", not "ffffffff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure yields an empty string, which report() then rejects through its length
            // check.
            return "";
        }
    }

    /** Sends at most once a day, and only while the phone is linked. */
    static void report(Context context) {
        if (!Prefs.linked(context)) {
            return;
        }
        long now = System.currentTimeMillis();
        SharedPreferences prefs = Prefs.get(context);
        // A missing key reads as 0, which due() treats as never sent.
        if (!due(prefs.getLong(Prefs.MACHINE_SENT_AT, 0L), now)) {
            return;
        }
        String android = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android == null || android.isEmpty()) {
            return;
        }
        String machine = hash("android", android);
        // sha256 is always 64 hex characters, so anything else means it failed.
        if (machine.length() != 64) {
            return;
        }
        try {
            JSONObject body = new JSONObject()
                    .put("machine_hash", machine)
                    .put("os", "android")
                    .put("model", Build.MODEL);
            Api.Response r = Api.post(context, "/api/v1/device/machine", body);
            if (r.ok()) {
                // The time is saved only on success, so a refused or failed post is retried on the
                // next call instead of a day later.
                prefs.edit().putLong(Prefs.MACHINE_SENT_AT, now).apply();
            } else {
                AppLog.w("ZalriVo.Machine", "machine report refused: " + r.code);
            }
        } catch (Exception e) {
            AppLog.w("ZalriVo.Machine", "machine report failed: " + e);
        }
    }

    /** Due after a day, and again when the clock has been set back. */
    static boolean due(long lastSent, long now) {
        // Example: last sent at 1000 and now 500 means the clock went back, so it is due at once
        // instead of after the clock passes 1000 plus a day.
        return lastSent <= 0L || now < lastSent || now - lastSent >= EVERY_MS;
    }
}
