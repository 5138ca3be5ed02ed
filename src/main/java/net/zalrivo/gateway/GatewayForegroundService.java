/*
 * Runs a long-lived foreground service that pulls outgoing SMS from the server, sends them through
 * the phone's SIMs and reports each outcome back. A dedicated sender thread repeats one pass:
 * flush unreported results, check the daily limits, long-poll new messages into MessageLog, then
 * send the waiting rows one by one with pacing. A main-thread Handler only schedules repeating
 * jobs (check-in, config, SIM list, pruning and others), which run one at a time on a single
 * worker HandlerThread. Start intents either wake the sender or queue a one-off job. The static
 * running and paused flags, plus tokens, last_sent_at and settings_pending in shared preferences,
 * are the state these threads share.
 */
package net.zalrivo.gateway;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One service does all the work. It sends pending messages, reports results,
 * sends the periodic check-in and keeps SIM details current. Messages
 * arrive through a long poll.
 *
 * The visible operating state is the status notification ("ZalriVo is on", or a pause reason).
 */
public class GatewayForegroundService extends Service {

    private static final String TAG = "ZalriVo";
    private static final int NOTIFICATION_ID = Notices.STATUS_ID;

    /**
     * Actions read by onStartCommand; each either wakes the sender thread or posts one job to the
     * worker.
     */
    static final String ACTION_CHECK_NOW = "net.zalrivo.gateway.CHECK_NOW";
    static final String ACTION_HEARTBEAT_NOW = "net.zalrivo.gateway.HEARTBEAT_NOW";
    static final String ACTION_CONFIG_NOW = "net.zalrivo.gateway.CONFIG_NOW";
    static final String ACTION_SIMS_NOW = "net.zalrivo.gateway.SIMS_NOW";
    static final String ACTION_SETTINGS_CHANGED = "net.zalrivo.gateway.SETTINGS_CHANGED";

    /** Reason the loops are parked right now; empty when running freely. */
    static volatile String paused = "";  // "" | "limit"

    /** The foreground-service type actually passed to startForeground(). */
    static volatile int foregroundType;

    /**
     * Monitor for the sender's timed waits; wakeSender notifies it so any current wait ends early.
     */
    private final Object wake = new Object();
    /**
     * The main handler only keeps the repeating timers; every task itself runs on worker, so two
     * jobs never overlap.
     */
    private Handler main;
    private Handler worker;
    private HandlerThread workerThread;
    /**
     * Set before startLoops and cleared on destroy or unlink; every loop and timer checks it, and
     * it stops a second start from creating another sender thread.
     */
    static volatile boolean running;
    private Thread sender;
    /** Last status text shown, so a periodic check does not rewrite an unchanged notification. */
    private String lastStatus = "";

    /** Start the gateway if this phone is linked. No-op otherwise. */
    static void start(Context context) {
        start(context, null);
    }

    static void start(Context context, String action) {
        // Checked here as well as in onStartCommand, so an unlinked phone does not even launch the
        // service.
        if (!Prefs.linked(context)) {
            return;
        }
        Intent intent = new Intent(context, GatewayForegroundService.class);
        if (action != null) {
            intent.setAction(action);
        }
        try {
            // From Android 8 a service started this way must call startForeground soon after;
            // onCreate does that on every creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            // A refused start is only logged, so callers never see an exception from here.
            AppLog.w(TAG, "service not started: " + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channels must exist before the first status notification is posted just below.
        Notices.createChannels(this);
        main = new Handler(Looper.getMainLooper());
        // Network jobs run on this thread so they never block the main looper that drives the
        // timers.
        workerThread = new HandlerThread("zalrivo-worker");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());

        // Enter the foreground with the type this platform requires.
        Notification note = Notices.status(this, "ZalriVo is on", "Waiting for messages to send.");
        // A type of 0 means the platform has no foreground-service types, so the untyped overload
        // is used.
        int type = typeFor(Build.VERSION.SDK_INT);
        if (type != 0) {
            NotificationApi.startForeground(this, NOTIFICATION_ID, note, type);
        } else {
            startForeground(NOTIFICATION_ID, note);
        }
        // Kept for other code to read which type the service really runs under.
        foregroundType = type;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can arrive after the phone was unlinked; the service then stops instead
        // of starting loops.
        if (!Prefs.linked(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeated start intents reach this method while already running; only the first starts
        // the sender and timers.
        if (!running) {
            running = true;
            startLoops();
        }

        // The platform recreates a sticky service with a null intent, which falls through to no
        // extra action.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_CHECK_NOW.equals(action)) {
            wakeSender();
        } else if (ACTION_HEARTBEAT_NOW.equals(action)) {
            worker.post(this::heartbeat);
        } else if (ACTION_CONFIG_NOW.equals(action)) {
            worker.post(this::syncConfig);
        } else if (ACTION_SIMS_NOW.equals(action)) {
            worker.post(this::syncSims);
        } else if (ACTION_SETTINGS_CHANGED.equals(action)) {
            // The upload runs on the worker while the sender is woken at once, so a new limit or
            // speed applies on its next pass.
            worker.post(this::uploadSettings);
            wakeSender();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Clearing running first makes the sender loop and every timer stop at their next check.
        running = false;
        if (sender != null) {
            sender.interrupt();
        }
        if (main != null) {
            // Removing all callbacks cancels the pending every() timers.
            main.removeCallbacksAndMessages(null);
        }
        if (workerThread != null) {
            // quitSafely lets tasks already due on the worker finish before its looper ends.
            workerThread.quitSafely();
        }
        super.onDestroy();
    }

    // If the platform ends the foreground-service time budget, record it and stop cleanly.
    @Override
    public void onTimeout(int startId, int fgsType) {
        // The platform calls this when the service type's time allowance runs out; the stored
        // error lets the app show why sending stopped.
        AppLog.w(TAG, "foreground service timeout, type " + fgsType);
        Prefs.error(this, "Android stopped ZalriVo after its time limit.");
        stopSelf();
    }

    // ---------- loops ----------

    private void startLoops() {
        // The first delays stagger the jobs (config after 1 s, check-in after 5 s, SIMs after 10
        // s); intervals are 1 min for check-in and config, 5 min for SIMs, 3 min for notices and 1
        // h for pruning and the machine report.
        sender = new Thread(this::sendLoop, "zalrivo-sender");
        sender.start();
        every(5_000, 60_000, this::heartbeat);
        every(1_000, 60_000, this::syncConfig);
        every(10_000, 300_000, this::syncSims);
        every(60_000, 60L * 60_000L, () -> IncomingUpload.prune(this));
        every(15_000, 3L * 60_000L, () -> NoticeSync.fetch(this, true));
        every(20_000, 60L * 60_000L, () -> MachineId.report(this));
    }

    /**
     * Self-rescheduling timer: after first ms it hands task to the worker, then re-posts itself
     * every interval ms. Once running is false or the phone is unlinked it returns without
     * re-posting, which ends that schedule until startLoops runs again.
     */
    private void every(long first, long interval, Runnable task) {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!running || !Prefs.linked(GatewayForegroundService.this)) {
                    return;
                }
                worker.post(task);
                main.postDelayed(this, interval);
            }
        }, first);
    }

    private void wakeSender() {
        synchronized (wake) {
            wake.notifyAll();
        }
    }

    /**
     * A zero or negative delay returns at once. An interrupt restores the thread's flag, so the
     * sendLoop condition sees it and the loop exits.
     */
    private void sleep(long millis) {
        if (millis <= 0) {
            return;
        }
        synchronized (wake) {
            try {
                wake.wait(millis);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void sendLoop() {
        MessageLog log = MessageLog.get(this);
        long backoff = 0;
        // The loop ends on unlink, when onDestroy clears running, or when the sender thread is
        // interrupted.
        while (running && Prefs.linked(this) && !Thread.currentThread().isInterrupted()) {
            try {
                // Results still owed to the server go out before any new work is fetched.
                reportUnreported(this);
                IncomingUpload.sendWaiting(this);

                // With every SIM at today's limit nothing is fetched; the loop rechecks each
                // minute or as soon as it is woken.
                boolean atLimit = allSimsAtLimit();
                paused = atLimit ? "limit" : "";
                showStatus();
                if (atLimit) {
                    sleep(60_000);
                    continue;
                }

                // Wait on the server only when nothing is queued locally.
                int wait = log.waiting().isEmpty() ? 20 : 0;
                // For example, an empty local queue asks the server to hold the request up to 20
                // s; with rows waiting it asks for an immediate answer so sending is not delayed.
                int fetched = fetch(log, wait);
                if (fetched < 0) {
                    sleep(5_000);  // nothing new came back; wait, do not spin
                }

                // Send everything in the local log not yet sent.
                for (MessageLog.Row row : log.waiting()) {
                    if (!running) {
                        break;
                    }
                    // Null means no SIM may send now; the remaining rows stay waiting for a later
                    // pass.
                    Integer sim = pickSim();
                    if (sim == null) {
                        paused = "limit";
                        break;
                    }
                    // Pacing waits by the speed setting and the time of the previous handoff that
                    // sendOne stores; a wakeSender call ends this wait early too.
                    sleep(Pacer.waitMs(Prefs.speed(this),
                            Prefs.get(this).getLong(Prefs.LAST_SENT_AT, 0), System.currentTimeMillis()));
                    sendOne(this, row, sim);
                }
                // Written only after a pass that raised no exception.
                Prefs.get(this).edit().putLong(Prefs.LAST_POLL_OK_AT, System.currentTimeMillis()).apply();
                backoff = 0;
            } catch (Unlinked unlinked) {
                AppLog.w(TAG, "the phone was unlinked on gateway.example");
                // Clearing running also ends the timers at their next tick.
                running = false;
                showStatusNow("ZalriVo is not linked", "Open the app to link this phone again.");
                stopSelf();
                return;
            } catch (Exception e) {
                Prefs.error(this, "Could not reach ZalriVo: " + e.getClass().getSimpleName());
                // Doubling with a 2 s floor and 30 s cap: 0 becomes 2000, then 4000, 8000, 16000,
                // and 30000 from then on; a clean pass resets it to 0.
                backoff = Math.min(30_000, Math.max(2_000, backoff * 2));
                showStatus();
                sleep(backoff);
            }
        }
    }

    /**
     * Fetch pending messages into the local log. Returns how many were new, or -1 when
     * only already-known messages came back.
     */
    private int fetch(MessageLog log, int waitSeconds) throws Exception {
        // The wait parameter tells the server how long it may hold the request open.
        Api.Response response = Api.getLong(this, "/api/v1/device/messages/pending?wait=" + waitSeconds);
        // On 401 the tokens are renewed once; if the refresh token is refused the phone counts as
        // unlinked and sendLoop stops the service, while a network or server error backs off.
        if (response.code == 401) {
            if (!refreshTokens(this)) {
                throw new Unlinked();
            }
            // The retry asks for an immediate answer rather than repeating the long hold.
            response = Api.getLong(this, "/api/v1/device/messages/pending?wait=0");
        }
        if (!response.ok()) {
            throw new Exception("pending " + response.code);
        }
        // A reply without a messages array returns 0, so the caller does not pause.
        JSONArray messages = response.data().optJSONArray("messages");
        if (messages == null) {
            return 0;
        }
        int fresh = 0;
        int known = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String id = item.optString("id", "");
            String address = item.optString("to", "");
            // Prefer "body", fall back to "message".
            String text = item.optString("body", item.optString("message", ""));
            // Items missing an id, address or text are skipped and count as neither new nor known.
            if (id.isEmpty() || address.isEmpty() || text.isEmpty()) {
                continue;
            }
            // addWaiting returns true only for an id not yet in the log.
            if (log.addWaiting(id, address, text)) {
                fresh++;
            } else {
                known++;
                // Already known: report its final state again if that report never
                // landed. It is not sent again.
                MessageLog.Row row = log.find(id);
                // Only terminal states are re-reported, and only when the state name stored as
                // reported differs from the current one.
                if (row != null && (row.state == DeliveryTracker.State.SENT
                        || row.state == DeliveryTracker.State.DELIVERED
                        || row.state == DeliveryTracker.State.FAILED)
                        && !DeliveryTracker.stateName(row.state).equals(row.reported)) {
                    report(this, row);
                }
            }
        }
        // Only already-known messages came back; tell the caller to pause instead of spinning.
        if (fresh == 0 && known > 0) {
            // For example, 2 known and 0 new returns -1, making the caller sleep 5 s; 2 known and
            // 1 new returns 1.
            return -1;
        }
        return fresh;
    }

    // ---------- sending ----------

    private Integer pickSim() {
        // Takes the same inputs as allSimsAtLimit, so both agree on which SIMs still have room
        // today.
        return SimPlanner.pick(Sims.numbers(this), Prefs.shareSims(this), Prefs.chosenSim(this),
                Prefs.limits(this), MessageLog.get(this).triedTodayBySim());
    }

    private boolean allSimsAtLimit() {
        return SimPlanner.allAtLimit(Sims.numbers(this), Prefs.shareSims(this), Prefs.chosenSim(this),
                Prefs.limits(this), MessageLog.get(this).triedTodayBySim());
    }

    /** Persist the durable SENDING state, then hand over to Android. */
    static void sendOne(Context context, MessageLog.Row row, int sim) {
        MessageLog log = MessageLog.get(context);
        // Missing SMS permission is stored as FAILED and reported right away instead of being
        // attempted.
        if (!Health.smsAllowed(context)) {
            log.markFailed(row.id, "Not sent: ZalriVo is not allowed to send SMS on this phone.");
            report(context, log.find(row.id));
            return;
        }
        String address = row.address.trim();
        // A number without a leading plus gains one after trimming, so " 447700900123" is sent to
        // "+447700900123".
        if (!address.startsWith("+")) {
            address = "+" + address;
        }
        try {
            SmsManager manager = Sims.smsManager(context, sim);
            // The part count is stored with the SENDING state and a status intent is built for
            // each part.
            ArrayList<String> parts = manager.divideMessage(row.body);
            int count = parts.size();
            // SENDING is persisted before the handoff so the row is never fetched and sent as new
            // again.
            log.markSending(row.id, sim, count);

            // Request sent and delivered status for every part.
            ArrayList<PendingIntent> sent = new ArrayList<>(count);
            ArrayList<PendingIntent> delivered = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Each intent carries the row id and part index so every part's result can be
                // matched later.
                sent.add(SmsStatusReceiver.intent(context, SmsStatusReceiver.ACTION_SENT, row.id, i));
                delivered.add(SmsStatusReceiver.intent(context, SmsStatusReceiver.ACTION_DELIVERED, row.id, i));
            }
            // Recorded right before handing off, for pacing the next send.
            Prefs.get(context).edit().putLong(Prefs.LAST_SENT_AT, System.currentTimeMillis()).apply();
            // The outcome arrives later through the sent and delivered intents, not from this
            // call.
            manager.sendMultipartTextMessage(address, null, parts, sent, delivered);
        } catch (Exception e) {
            // This is not a transport failure, it is a local refusal, so
            // the message is FAILED and reported as such.
            AppLog.w(TAG, "send failed: " + e);
            log.markFailed(row.id, "Not sent: Android refused it (" + e.getClass().getSimpleName() + ").");
            report(context, log.find(row.id));
        }
    }

    /** Report one row upstream under its own report contract. True when the server has it. */
    static boolean report(Context context, MessageLog.Row row) {
        // A null row comes from log.find missing the id; nothing is reported then.
        if (row == null || row.state == null) {
            return false;
        }
        try {
            Api.Response response;
            switch (row.state) {
                // SENT and FAILED share the per-message ack; the error text is filled only for
                // FAILED.
                case SENT, FAILED -> {
                    boolean ok = row.state == DeliveryTracker.State.SENT;
                    JSONObject payload = new JSONObject()
                            .put("status", ok ? "sent" : "failed")
                            .put("success", ok)
                            .put("error", ok ? "" : row.reason)
                            .put("sent_at", System.currentTimeMillis());
                    response = Api.post(context,
                            "/api/v1/device/messages/" + row.id + "/ack", payload);
                }
                // DELIVERED goes to the batch reports endpoint as a one-item list.
                case DELIVERED -> {
                    // The late delivery report is not a terminal ack. The
                    // message id travels in the body.
                    JSONObject item = new JSONObject()
                            .put("message_id", row.id)
                            .put("status", "delivered");
                    response = Api.post(context, "/api/v1/device/messages/reports",
                            new JSONObject().put("reports", new JSONArray().put(item)));
                }
                default -> {
                    return false;  // QUEUED/SENDING have nothing to report yet
                }
            }
            // The stored reported state is what fetch and unreported() compare against to decide
            // what still needs a report.
            if (response.ok() || response.code == 404 || response.code == 400) {
                // 404/400: retrying is pointless, so the row counts as reported.
                MessageLog.get(context).markReported(row.id, row.state);
                return true;
            }
        } catch (Exception e) {
            AppLog.w(TAG, "report failed: " + e);
        }
        return false;
    }

    static void reportUnreported(Context context) {
        for (MessageLog.Row row : MessageLog.get(context).unreported()) {
            // Stopping at the first failure keeps the rest for a later pass instead of repeating
            // failing calls.
            if (!report(context, row)) {
                break;  // stop for now and keep them waiting
            }
        }
    }

    /**
     * Renew the short access token with the long refresh token. False when the phone must be
     * relinked; a network or server error throws, so the caller keeps the link and tries later.
     */
    static boolean refreshTokens(Context context) throws Exception {
        SharedPreferences prefs = Prefs.get(context);
        String refresh = prefs.getString(Prefs.REFRESH_TOKEN, "");
        // No stored refresh token means the phone can only be linked again.
        if (refresh == null || refresh.isEmpty()) {
            return false;
        }
        Api.Response response = Api.request(context, "POST", "/api/v1/device/token/refresh",
                new JSONObject().put("refresh_token", refresh), "", 15_000);
        if (!response.ok()) {
            // A 401 means the refresh token itself is dead: only relinking helps.
            if (response.code == 401) {
                // Removing both tokens ensures later refreshes fail at once until the phone is
                // linked again.
                prefs.edit().remove(Prefs.ACCESS_TOKEN).remove(Prefs.REFRESH_TOKEN).apply();
                return false;
            }
            throw new Exception("token refresh " + response.code);
        }
        JSONObject data = response.data();
        String access = data.optString("access_token", "");
        if (access.isEmpty()) {
            return false;
        }
        prefs.edit()
                .putString(Prefs.ACCESS_TOKEN, access)
                .putString(Prefs.REFRESH_TOKEN, data.optString("refresh_token", refresh))
                .apply();
        return true;
    }

    // ---------- device state ----------

    private void heartbeat() {
        try {
            Health.Battery battery = Health.battery(this);
            JSONObject payload = new JSONObject()
                    .put("timestamp", System.currentTimeMillis())
                    .put("battery", new JSONObject()
                            .put("level", battery.level)
                            .put("is_charging", battery.charging))
                    .put("connectivity", new JSONObject()
                            .put("type", Health.networkType(this))
                            .put("signal_strength_dbm", Health.signalDbm(this))
                            .put("is_roaming", false))
                    .put("sims", simsJson())
                    .put("app_version", BuildConfig.VERSION_NAME)
                    .put("health", Health.report(this, running, paused));
            Api.Response response = Api.post(this, "/api/v1/device/heartbeat", payload);
            // The check-in is not retried; the renewed token serves the next tick.
            if (response.code == 401) {
                refreshTokens(this);
            }
            if (response.ok()) {
                Prefs.get(this).edit().putLong(Prefs.LAST_HEARTBEAT_AT, System.currentTimeMillis()).apply();
            }
        } catch (Exception e) {
            AppLog.w(TAG, "check-in failed: " + e);
        }
        // Runs even when the check-in failed, so the notification follows connectivity changes
        // each minute.
        showStatus();
    }

    private JSONArray simsJson() throws Exception {
        JSONArray array = new JSONArray();
        for (Sims.Sim sim : Sims.list(this)) {
            // The slot is zero-based while SIM numbers start at 1, so SIM 1 is reported as slot 0.
            array.put(new JSONObject()
                    .put("slot", sim.number - 1)
                    .put("phone", JSONObject.NULL)
                    .put("carrier", sim.carrier)
                    .put("carrier_name", sim.carrier)
                    .put("is_default", sim.number == Prefs.chosenSim(this)));
        }
        return array;
    }

    private void syncSims() {
        try {
            // The response is not checked; the 5-minute timer sends the list again.
            Api.put(this, "/api/v1/device/sims", new JSONObject().put("sims", simsJson()));
        } catch (Exception e) {
            AppLog.w(TAG, "SIM sync failed: " + e);
        }
    }

    /** Fetch /config and apply it. Also run directly by the command handler. */
    void syncConfig() {
        try {
            Api.Response response = Api.get(this, "/api/v1/device/config");
            // A failed config fetch leaves all stored settings as they were.
            if (!response.ok()) {
                return;
            }
            applyConfig(this, response.data());
        } catch (Exception e) {
            AppLog.w(TAG, "config failed: " + e);
        }
    }

    static void applyConfig(Context context, JSONObject data) {
        SharedPreferences prefs = Prefs.get(context);
        SharedPreferences.Editor edit = prefs.edit();
        // A local edit not yet saved to the server wins over the older
        // server config.
        boolean pending = prefs.getBoolean(Prefs.SETTINGS_PENDING, false);

        // While a local edit is still pending, server SIM choice, speed and limits are ignored;
        // guides, balance codes and the update offer still apply.
        if (!pending) {
            // Stored apart from the local SIM choice.
            int defaultSim = data.optInt("default_sim_slot", 0);
            // Values outside 1 to 4 leave the previous remote choice untouched.
            if (defaultSim >= 1 && defaultSim <= 4) {
                edit.putInt(Prefs.CHOSEN_SIM, defaultSim);
            }

            JSONObject settings = data.optJSONObject("sms_settings");
            if (settings != null) {
                edit.putBoolean(Prefs.SHARE_SIMS, settings.optBoolean("share_sims", false));
                // Normalize, never store an unknown speed mode.
                edit.putString(Prefs.SPEED, Pacer.normalize(settings.optString("speed", Pacer.SAFE)));
                JSONObject limits = settings.optJSONObject("daily_limits");
                for (int sim = 1; sim <= 4; sim++) {
                    // For example {"1":50,"2":-3} stores 50 for SIM 1 and 0 for SIMs 2 to 4; a
                    // missing daily_limits map stores 0 for all four.
                    edit.putInt(Prefs.LIMIT_PREFIX + sim,
                            limits == null ? 0 : Math.max(0, limits.optInt(String.valueOf(sim), 0)));
                }
            }
        }

        // Guides are stored per key as sent. Balance codes are always overwritten;
        // a missing code clears the stored one.
        JSONObject guides = data.optJSONObject("guides");
        // Keys absent from the payload keep their old stored values; only sent keys are written.
        if (guides != null) {
            Iterator<String> keys = guides.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                edit.putString(Prefs.GUIDE_PREFIX + key, guides.optString(key, ""));
            }
        }
        JSONObject codes = data.optJSONObject("balance_codes");
        for (int sim = 1; sim <= 4; sim++) {
            edit.putString(Prefs.BALANCE_CODE_PREFIX + sim, codes == null ? "" : codes.optString(String.valueOf(sim), ""));
        }

        // App update: offer it only from a payload that passes validation;
        // otherwise the offered version is cleared.
        JSONObject update = data.optJSONObject("app_update");
        String updateUrl = update == null ? "" : update.optString("url", "");
        int updateCode = 0;
        String updateName = "";
        // URL and checksum are stored only from a payload that passes AppVersion.usable.
        if (update != null && AppVersion.usable(update.optInt("version_code", 0),
                update.optString("version_name", ""), updateUrl, update.optString("sha256", ""))) {
            updateCode = update.optInt("version_code", 0);
            updateName = update.optString("version_name", "");
            edit.putString(Prefs.UPDATE_URL, update.optString("url", ""));
            edit.putString(Prefs.UPDATE_SHA, update.optString("sha256", ""));
        }
        // Always written, so a missing or rejected offer resets the code to 0 and the name to
        // empty.
        edit.putInt(Prefs.UPDATE_CODE, updateCode).putString(Prefs.UPDATE_NAME, updateName);
        edit.apply();

        // Notify once per offered version, and only when genuinely newer than
        // what is installed.
        if (AppVersion.isNewer(BuildConfig.VERSION_CODE, updateCode)
                && prefs.getInt(Prefs.UPDATE_TOLD, 0) != updateCode) {
            // Recording the code before notifying makes each offered version notify only once.
            prefs.edit().putInt(Prefs.UPDATE_TOLD, updateCode).apply();
            Notices.updateReady(context, updateName);
        }
    }

    private void uploadSettings() {
        SharedPreferences prefs = Prefs.get(this);
        // Runs only after a local edit set the pending flag.
        if (!prefs.getBoolean(Prefs.SETTINGS_PENDING, false)) {
            return;
        }
        try {
            JSONObject limits = new JSONObject();
            for (int sim = 1; sim <= 4; sim++) {
                int limit = Prefs.limit(this, sim);
                // Limits of 0 are left out of the map rather than sent.
                if (limit > 0) {
                    limits.put(String.valueOf(sim), limit);
                }
            }
            JSONObject payload = new JSONObject()
                    .put("share_sims", Prefs.shareSims(this))
                    .put("speed", Prefs.speed(this))
                    .put("daily_limits", limits)
                    .put("default_sim", Prefs.chosenSim(this));
            // The flag is cleared only on success; until then applyConfig keeps ignoring the
            // server's SIM and speed settings.
            if (Api.put(this, "/api/v1/device/settings", payload).ok()) {
                prefs.edit().putBoolean(Prefs.SETTINGS_PENDING, false).apply();
            }
        } catch (Exception e) {
            AppLog.w(TAG, "settings not saved yet: " + e);
        }
    }

    // ---------- status notification ----------

    private void showStatus() {
        String[] words = statusWords(this);
        showStatusNow(words[0], words[1]);
    }

    /** Why the gateway is paused, or today's progress: the status notification's and Home's words. */
    static String[] statusWords(Context context) {
        String title;
        String text;
        // Checks run in priority order: the limit pause, then a problem needing the user, then
        // being offline, and only then today's count.
        if ("limit".equals(paused)) {
            title = "ZalriVo is paused";
            text = "Every SIM reached today's limit.";
        } else if (Health.needsYou(context)) {
            title = "ZalriVo needs you";
            text = "Open the app and tap Fix it now.";
        } else if (!Health.online(context)) {
            title = "ZalriVo is waiting for internet";
            text = "Messages go out when the phone is back online.";
        } else {
            MessageLog.Counts today = MessageLog.get(context).today();
            text = today.sent == 0 ? "Waiting for messages to send."
                    : "Sent today: " + today.sent;
            title = "ZalriVo is on";
        }
        return new String[]{title, text};
    }

    private void showStatusNow(String title, String text) {
        // Title and text are joined into one key so a change in either one redraws the
        // notification.
        String key = title + "|" + text;
        if (key.equals(lastStatus)) {
            return;  // do not rewrite an identical notification on every check
        }
        lastStatus = key;
        Notices.updateStatus(this, title, text);
    }

    /** Foreground-service type per platform. Never shortService. */
    static int typeFor(int sdkInt) {
        // Android 14 and later get the remote-messaging type, Android 10 to 13 get data sync, and
        // older releases get 0.
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
        }
        if (sdkInt >= Build.VERSION_CODES.Q) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        }
        return 0;  // below 29 there is no foreground-service type
    }

    /**
     * Thrown by fetch when token renewal is refused; sendLoop catches it to show the unlinked
     * status and stop the service.
     */
    private static final class Unlinked extends Exception {
    }
}
