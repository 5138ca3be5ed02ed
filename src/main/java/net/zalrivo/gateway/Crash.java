/*
 * Records an uncaught exception as a JSON report in the app's files directory and later uploads it
 * through ProblemReport. install chains a handler that calls save before passing the error on.
 * sendPendingLater retries the stored report on a background thread until it is accepted, refused
 * or out of attempts. signature and summary work on the deepest cause, so wrapped errors with the
 * same origin group together. Only one report is kept at a time.
 */
package net.zalrivo.gateway;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Captures fatal crashes to a file and sends the stored report later.
 *
 * Reports are grouped on {@link #signature}, which {@link #frames} builds from
 * the application's own frames where there are any.
 */
final class Crash {
    private static final String TAG = "ZalriVo.Crash";
    static final String FILE = "pending-crash.json";

    private Crash() {
    }

    /**
     * Saves a report for any uncaught exception, then hands it on to the
     * previous handler.
     */
    static void install(Context context) {
        Context app = context.getApplicationContext();
        // The previous handler is captured before being replaced, so the process still ends the
        // way it would have without this one.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                save(app, error, thread.getName());
            } catch (Throwable ignored) {
                // A failed save must not keep the process from dying properly.
            }
            if (defaultHandler != null) defaultHandler.uncaughtException(thread, error);
        });
    }

    /**
     * The file is truncated on each save, so a newer crash replaces an older report that was not
     * yet sent.
     */
    static void save(Context context, Throwable error, String thread) throws Exception {
        StringWriter stack = new StringWriter();
        error.printStackTrace(new PrintWriter(stack));
        JSONObject report = new JSONObject()
                .put("version", BuildConfig.VERSION_NAME)
                .put("at", System.currentTimeMillis())
                .put("signature", signature(error))
                .put("summary", summary(error))
                .put("thread", thread)
                .put("stack", stack.toString());
        try (FileOutputStream out = new FileOutputStream(
                new File(context.getFilesDir(), FILE))) {
            out.write(report.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** {@code java-} plus the first 8 bytes of a SHA-256 over the root cause's shape. */
    static String signature(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        StringBuilder shape = new StringBuilder(root.getClass().getName());
        // The shape is the class name plus up to five frames joined by |, with no line numbers or
        // messages, so the same failure at a different line still groups together.
        for (String frame : frames(root, 5)) shape.append('|').append(frame);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(shape.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder("java-");
            // Eight bytes give 16 hex digits, so a signature is java- followed by 16 characters.
            for (int i = 0; i < 8; i++) out.append(String.format(Locale.US, "%02x", hash[i]));
            return out.toString();
        } catch (Exception neverOnAndroid) {
            // A crash reporter must not be the thing to take the app down.
            return "java-" + root.getClass().getSimpleName();
        }
    }

    /**
     * The application's frames when there are any; the top frames otherwise.
     */
    static List<String> frames(Throwable error, int keep) {
        List<String> own = new ArrayList<>();
        List<String> any = new ArrayList<>();
        for (StackTraceElement frame : error.getStackTrace()) {
            String at = frame.getClassName() + "." + frame.getMethodName();
            // Both lists fill in one pass. own keeps the first keep frames from net.zalrivo.
            // classes, and any keeps the first keep frames overall.
            if (frame.getClassName().startsWith("net.zalrivo.") && own.size() < keep) own.add(at);
            if (any.size() < keep) any.add(at);
        }
        return own.isEmpty() ? any : own;
    }

    /** One readable line of at most 300 characters. */
    static String summary(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String line = root.getClass().getSimpleName()
                + (root.getMessage() != null ? ": " + root.getMessage() : "");
        List<String> where = frames(root, 1);
        if (!where.isEmpty()) line += " (in " + where.get(0) + ")";
        // Cuts at 300 characters, possibly mid-word, with no marker.
        return line.length() > 300 ? line.substring(0, 300) : line;
    }

    /** The stored report, or null when there is none or it cannot be read. */
    static JSONObject pending(Context context) {
        File file = new File(context.getFilesDir(), FILE);
        if (!file.exists()) return null;
        try {
            // Reads at most 1 MiB. A larger file is cut short, fails to parse, and is deleted like
            // any other unreadable file.
            byte[] bytes = new byte[(int) Math.min(file.length(), 1_048_576)];
            try (FileInputStream in = new FileInputStream(file)) {
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) break;
                    read += n;
                }
            }
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Deleting on any failure drops a corrupt report for good, so later calls do not fail
            // on it again.
            file.delete();
            return null;
        }
    }

    /**
     * Sends a stored report off the calling thread, with backoff, and deletes
     * it once sent. A client-error refusal is permanent; anything else waits.
     */
    static void sendPendingLater(Context context) {
        Context app = context.getApplicationContext();
        if (pending(app) == null) return;
        new Thread(() -> {
            // Three attempts, after 20 seconds, 2 minutes and 10 minutes. After the last one the
            // thread ends and the file stays for a later call.
            long[] waits = {20_000, 120_000, 600_000};
            for (long wait : waits) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // An interruption ends the thread and leaves the report in place.
                    return;
                }
                // The file is reread each time, so a report deleted in the meantime ends the
                // thread.
                JSONObject report = pending(app);
                if (report == null) return; // gone, or refused before
                // While unlinked, the attempt is skipped but its wait is still used up.
                if (!Prefs.linked(app)) continue;
                ProblemReport.Result result = ProblemReport.sendCrash(app, report);
                // Success, or any 4xx except 429, removes the file. A 429 or any other result
                // keeps it for the next wait.
                if (result.ok || (result.code >= 400 && result.code < 500 && result.code != 429)) {
                    new File(app.getFilesDir(), FILE).delete();
                    AppLog.i(TAG, result.ok ? "crash report sent" : "crash report refused: " + result.code);
                    return;
                }
                AppLog.w(TAG, "crash report not sent yet: " + result.message);
            }
        }, "zalrivo-crash-report").start();
    }
}
