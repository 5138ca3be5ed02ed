/*
 * Drains the local queue of received SMS to the server in batches of at most 50 and turns each
 * HTTP answer into an outcome through IncomingRetry. A full success marks decided rows sent and
 * loops for the next batch, and a rejection marks the batch rejected and goes on. A failure or
 * refusal marks the batch for a later retry and sets a pause that later calls respect. The failure
 * streak and pause time are process-wide statics guarded by the synchronized sendWaiting, so they
 * reset when the process ends. prune drops rows too old to deliver and adds them to a stored
 * running count.
 */
package net.zalrivo.gateway;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Uploads received SMS that wait in the local queue. */
final class IncomingUpload {

    private static final String TAG = "ZalriVo-Incoming";

    private IncomingUpload() {}

    /** How many tries failed in a row. Reset when zalrivo.net understands. */
    private static int failStreak;
    /** Earliest next try after a failure. */
    private static long pausedUntil;

    /**
     * Send everything waiting.
     *
     * <p>Rows zalrivo.net has not decided on are tried again later under the
     * same client_msg_id.
     */
    static synchronized void sendWaiting(Context ctx) {
        if (!Prefs.linked(ctx)) return;             // not linked
        long now = System.currentTimeMillis();
        // A call during a pause returns at once without touching the queue.
        if (now < pausedUntil) return;              // still backing off
        MessageLog log = MessageLog.get(ctx);
        while (true) {
            // now is read once, so every batch in this run is chosen and stamped with the same
            // time.
            List<MessageLog.Row> batch = log.incomingToSend(now, IncomingRetry.BATCH);
            if (batch.isEmpty()) return;

            List<String> ids = new ArrayList<>(batch.size());
            for (MessageLog.Row row : batch) {
                ids.add(row.id);
            }
            // res stays null when building or posting throws, which the retry branch checks before
            // it prints a code.
            Api.Response res = null;
            IncomingRetry.Outcome outcome;
            try {
                JSONArray received = new JSONArray();
                for (MessageLog.Row row : batch) {
                    // sim_slot is the row's sim minus one and never below zero, so sim 2 sends 1
                    // and sim 0 or 1 sends 0; received_at uses createdAt when receivedAt is not
                    // positive.
                    received.put(new JSONObject()
                            .put("from", row.address)
                            .put("body", row.body)
                            // Falls back to the time the row was created.
                            .put("received_at", IncomingRetry.iso(
                                    row.receivedAt > 0 ? row.receivedAt : row.createdAt))
                            .put("sim_slot", Math.max(0, row.sim - 1))
                            .put("client_msg_id", IncomingRetry.clientMsgId(row.id)));
                }
                res = Api.post(ctx, "/api/v1/device/incoming",
                        new JSONObject().put("messages", received));
                outcome = IncomingRetry.forStatus(res.code);
            } catch (Exception e) {
                // No usable answer: keep the batch and try again later.
                outcome = IncomingRetry.Outcome.RETRY;
            }

            switch (outcome) {
                case DONE: {
                    failStreak = 0;
                    pausedUntil = 0;
                    // A null set means the answer had no results list, so every row counts as
                    // sent; an empty list means nothing was decided and every row stays pending.
                    Set<String> decided = decidedIds(res);
                    List<String> stored = new ArrayList<>();
                    List<String> pending = new ArrayList<>();
                    for (MessageLog.Row row : batch) {
                        // A decision for this message means zalrivo.net has it.
                        // An answer without a results list covers the whole batch.
                        if (decided == null
                                || decided.contains(IncomingRetry.clientMsgId(row.id))) {
                            stored.add(row.id);
                        } else {
                            pending.add(row.id);
                        }
                    }
                    log.markIncomingSent(stored);
                    // Undecided rows come back after backoffMs(1), which is 10 s, and do not raise
                    // the failure streak.
                    if (!pending.isEmpty()) {
                        // Not decided yet: try these again soon.
                        log.markIncomingRetry(pending,
                                now + IncomingRetry.backoffMs(1));
                        AppLog.w(TAG, pending.size()
                                + " received SMS were not decided yet; trying them again");
                    }
                    // A short batch means fewer than BATCH rows were waiting, so the loop ends; a
                    // full batch loops for more.
                    if (batch.size() < IncomingRetry.BATCH) return; // queue empty
                    break;
                }
                case REJECTED:
                    // A rejection is still an answer, so the streak and pause are cleared and the
                    // next batch is tried at once.
                    failStreak = 0;
                    pausedUntil = 0;
                    log.markIncomingRejected(ids);
                    AppLog.w(TAG, "zalrivo.net will not take " + ids.size()
                            + " received SMS (HTTP " + res.code + ")");
                    break;
                default: {
                    // A refusal always waits 15 min, while other failures wait by streak, for
                    // example a third failure in a row waits 60 s.
                    failStreak++;
                    long wait = outcome == IncomingRetry.Outcome.REFUSED
                            ? IncomingRetry.REFUSED_WAIT_MS
                            : IncomingRetry.backoffMs(failStreak);
                    pausedUntil = now + wait;
                    // The rows stay queued, with their next try set to the end of the pause.
                    log.markIncomingRetry(ids, pausedUntil);
                    AppLog.w(TAG, log.incomingWaiting() + " received SMS wait for zalrivo.net ("
                            + (res == null ? "no answer" : "HTTP " + res.code)
                            + "); next try in " + (wait / 1000) + " s");
                    return;
                }
            }
        }
    }

    /**
     * The client_msg_ids zalrivo.net decided on, or null when this answer
     * carries no results list.
     */
    private static Set<String> decidedIds(Api.Response res) {
        if (res == null) return null;
        JSONArray results = res.data().optJSONArray("results");
        if (results == null) return null;
        Set<String> decided = new HashSet<>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject row = results.optJSONObject(i);
            // Entries that are not objects, or whose status is not settled, are left out of the
            // set.
            if (row != null && IncomingRetry.decided(row.optString("status", ""))) {
                decided.add(row.optString("client_msg_id", ""));
            }
        }
        return decided;
    }

    /** Drop SMS too old to deliver and count them. */
    static void prune(Context ctx) {
        int lost = MessageLog.get(ctx).prune();
        if (lost > 0) {
            // Keep a running total of lost SMS.
            SharedPreferences p = Prefs.get(ctx);
            // Adds this run's count to the total stored under incoming_lost, which starts from 0.
            p.edit().putLong(Prefs.INCOMING_LOST,
                    p.getLong(Prefs.INCOMING_LOST, 0) + lost).apply();
            AppLog.w(TAG, lost + " received SMS could not reach zalrivo.net in time and are lost");
        }
    }
}
