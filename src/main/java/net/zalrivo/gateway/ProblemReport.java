/*
 * Sends problem reports to the server: a stored crash report from Crash, or the report a person
 * writes on the Report screen. Everything that could carry a secret, a number or a message body
 * goes through Redact first: the crash summary, the crash stack and the log through text, the
 * person's words through note. A request that fails answers ok false with code 0, so Crash keeps
 * its file for a later try.
 */
package net.zalrivo.gateway;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONObject;

/** Problem reports, sent to POST /api/v1/device/problem-reports. */
final class ProblemReport {
    private static final String PATH = "/api/v1/device/problem-reports";
    /** How far back the log goes in a written report. */
    private static final long LOG_MS = 24L * 60L * 60L * 1000L;

    private ProblemReport() {
    }

    /** How one send ended: the HTTP status, 0 when there was no answer. */
    static final class Result {
        final boolean ok;
        final int code;
        final String message;

        Result(boolean ok, int code, String message) {
            this.ok = ok;
            this.code = code;
            this.message = message;
        }
    }

    /** The stored crash report as Crash saved it, its summary and stack redacted. */
    static Result sendCrash(Context context, JSONObject report) {
        try {
            JSONObject body = new JSONObject().put("kind", "crash");
            for (Iterator<String> keys = report.keys(); keys.hasNext(); ) {
                String key = keys.next();
                body.put(key, report.get(key));
            }
            body.put("summary", Redact.text(report.optString("summary", "")));
            body.put("stack", Redact.text(report.optString("stack", "")));
            return send(context, body);
        } catch (Exception e) {
            return new Result(false, 0, String.valueOf(e));
        }
    }

    /** What a person wrote, with the last day of the log and the phone's health. */
    static Result sendReport(Context context, String problem, String email) {
        try {
            JSONObject body = new JSONObject()
                    .put("kind", "report")
                    .put("note", Redact.note(problem))
                    .put("email", email == null ? "" : email.trim())
                    .put("version", BuildConfig.VERSION_NAME)
                    .put("log", Redact.text(AppLog.since(System.currentTimeMillis() - LOG_MS)))
                    .put("health", Health.report(context, GatewayForegroundService.running,
                            GatewayForegroundService.paused));
            return send(context, body);
        } catch (Exception e) {
            return new Result(false, 0, String.valueOf(e));
        }
    }

    private static Result send(Context context, JSONObject body) throws Exception {
        Api.Response response = Api.post(context, PATH, body);
        String message = response.message();
        return new Result(response.ok(), response.code,
                message.isEmpty() && !response.ok() ? "HTTP " + response.code : message);
    }
}
