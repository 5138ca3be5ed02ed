/*
 * Appends timestamped lines to app.log in a directory set by init or initDir, mirrors each one to
 * logcat, and reads lines back by time. Until a directory is set, write and since do nothing, so
 * entries logged before init reach only logcat. All file access is synchronized on the class, so
 * rotation, appends and reads never interleave.
 */
package net.zalrivo.gateway;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A small in-app log file, mirrored to logcat. Line breaks in a message are
 * flattened so each entry stays on one line.
 */
final class AppLog {
    /**
     * 256 KiB. With one rotated file kept, the log holds at most about twice this.
     */
    static final long MAX_BYTES = 262_144;
    private static final String TIME = "yyyy-MM-dd HH:mm:ss.SSS";

    private static File dir;

    private AppLog() {
    }

    static synchronized void init(Context context) {
        initDir(new File(context.getFilesDir(), "logs"));
    }

    /**
     * @param dir
     *            the log directory, created if missing. A second call
     *            redirects the writer there.
     */
    static synchronized void initDir(File dir) {
        AppLog.dir = dir;
        // The result of mkdirs is not checked. If the directory cannot be created, later writes
        // fail inside write's swallowed catch.
        dir.mkdirs();
    }

    static void i(String tag, String message) {
        Log.i(tag, message);
        write("I", tag, message);
    }

    static void w(String tag, String message) {
        Log.w(tag, message);
        write("W", tag, message);
    }

    static void w(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
        // Only the throwable's toString goes to the file; the stack trace reaches logcat alone.
        write("W", tag, message + ": " + t);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
        write("E", tag, message);
    }

    static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
        write("E", tag, message + ": " + t);
    }

    /**
     * Each call builds a new formatter fixed to UTC and US digits, so stamps written by write
     * parse back the same way in since whatever the device zone or language.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat(TIME, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** Rotates the file to app.log.1 once it grows past MAX_BYTES. */
    static synchronized void write(String level, String tag, String message) {
        if (dir == null) return;
        try {
            File active = new File(dir, "app.log");
            // Size is checked before the append, so the file can pass MAX_BYTES by one line before
            // it rotates. The old app.log.1 is deleted first so the rename has a free target.
            if (active.length() > MAX_BYTES) {
                File old = new File(dir, "app.log.1");
                old.delete();
                active.renameTo(old);
            }
            try (Writer w = new OutputStreamWriter(new FileOutputStream(active, true),
                    StandardCharsets.UTF_8)) {
                // Newlines become spaces so each entry takes exactly one line, which since relies
                // on when it reads stamps line by line. A null message is written as empty.
                w.write(format().format(new Date()) + " " + level + " " + tag + ": "
                        + (message == null ? "" : message.replace('\n', ' ')) + "\n");
            }
        } catch (Exception ignored) {
        }
    }

    /** Every retained line stamped at or after {@code sinceMillis}, oldest first. */
    static synchronized String since(long sinceMillis) {
        StringBuilder out = new StringBuilder();
        if (dir == null) return "";
        SimpleDateFormat f = format();
        // The rotated file is read before the active one, so the output runs oldest first.
        for (String name : new String[]{"app.log.1", "app.log"}) {
            File file = new File(dir, name);
            if (!file.exists()) continue;
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // The 23-character pattern is the same length as a formatted stamp, so the
                    // first 23 characters of a well-formed line are its stamp. Shorter lines and
                    // lines whose prefix does not parse are skipped.
                    if (line.length() < TIME.length()) continue;
                    try {
                        Date when = f.parse(line.substring(0, TIME.length()));
                        if (when != null && when.getTime() >= sinceMillis) {
                            out.append(line).append('\n');
                        }
                    } catch (ParseException ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return out.toString();
    }
}
