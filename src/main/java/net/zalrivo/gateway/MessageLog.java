/*
 * Keeps every outbound and inbound SMS in one SQLite table, keyed by id, with its state, per-part
 * counts, SIM and how far the server has been told. Outbound rows start WAITING in addWaiting and
 * become SENDING in markSending. They then move through applySent and applyDelivered, which hand
 * the row's Snapshot to DeliveryTracker and write back the result. unreported lists finished rows
 * whose reported value lags their state. Inbound rows start with reported empty, are fetched by
 * incomingToSend and closed as uploaded, rejected or, in prune, lost. The non-private instance
 * methods synchronize on the single shared instance, and the private helpers run only inside them.
 */
package net.zalrivo.gateway;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Every message this phone handles, and how each one ended.
 */
final class MessageLog extends SQLiteOpenHelper {

    private static final String DB = "messages.db";
    /**
     * Raising this runs onUpgrade on existing databases, while onCreate already builds the full
     * current schema, so the two must change together.
     */
    private static final int VERSION = 2;
    /** How long a row is kept at all. */
    private static final long KEEP_MS = 2L * 24L * 60L * 60L * 1000L;

    private static MessageLog instance;

    /**
     * Built lazily on the application context, so holding it does not keep an activity alive;
     * synchronized so two threads cannot each create a helper.
     */
    static synchronized MessageLog get(Context context) {
        if (instance == null) {
            instance = new MessageLog(context.getApplicationContext());
        }
        return instance;
    }

    private MessageLog(Context context) {
        super(context, DB, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Defaults let inserts leave out sim, reason, parts, the counters, sent_day and reported;
        // an empty reported means the server has not been told yet.
        db.execSQL("CREATE TABLE msgs ("
                + "id TEXT PRIMARY KEY, dir TEXT NOT NULL, address TEXT NOT NULL, body TEXT NOT NULL,"
                + "sim INTEGER NOT NULL DEFAULT 0, state TEXT NOT NULL, reason TEXT NOT NULL DEFAULT '',"
                + "parts INTEGER NOT NULL DEFAULT 1, sent_ok INTEGER NOT NULL DEFAULT 0, delivered INTEGER NOT NULL DEFAULT 0,"
                + "sent_day TEXT NOT NULL DEFAULT '', reported TEXT NOT NULL DEFAULT '',"
                + "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL,"
                + "received_at INTEGER NOT NULL DEFAULT 0, attempts INTEGER NOT NULL DEFAULT 0,"
                + "next_try_at INTEGER NOT NULL DEFAULT 0)");
        // created_at drives the age filters, the ordering and the pruning in most queries.
        db.execSQL("CREATE INDEX msgs_created ON msgs (created_at)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old, int now) {
        // Existing version-1 rows get the new columns as 0, so they are eligible for
        // incomingToSend at once, which is why the backlog is marked below.
        if (old < 2) {
            db.execSQL("ALTER TABLE msgs ADD COLUMN received_at INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE msgs ADD COLUMN attempts INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE msgs ADD COLUMN next_try_at INTEGER NOT NULL DEFAULT 0");
            // Incoming rows existed before anything reported them.
            // Marking them as done stops the old backlog being sent.
            db.execSQL("UPDATE msgs SET reported = 'uploaded' WHERE dir = 'in'");
        }
    }

    /** The local calendar day of a time, as yyyy-MM-dd. */
    static String day(long millis) {
        // A new formatter is built per call because SimpleDateFormat keeps mutable state; it uses
        // the default time zone, the same as startOfToday.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    static long startOfToday() {
        // Midnight at the start of the current day in the default time zone; today() counts rows
        // created at or after it.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Records a message before anything can interrupt us. WAITING is durable. */
    synchronized boolean addWaiting(String id, String address, String body) {
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("dir", "out");
        v.put("address", address);
        v.put("body", body);
        v.put("state", DeliveryTracker.stateName(DeliveryTracker.State.WAITING));
        v.put("created_at", now);
        v.put("updated_at", now);
        // CONFLICT_IGNORE makes a repeated id a no-op: the insert returns -1, the method returns
        // false and the existing row is left as it was.
        return getWritableDatabase().insertWithOnConflict(
                "msgs", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /** A message that came to the inbox, so it can be sent to the server. */
    synchronized String addReceived(String address, String body, int sim, long whenMs, boolean reportable) {
        long now = System.currentTimeMillis();
        // A fresh random UUID per call, so every inbound message gets its own key.
        String id = "in-" + UUID.randomUUID();
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("dir", "in");
        v.put("address", address);
        v.put("body", body);
        v.put("sim", sim);
        // 'received' is not a DeliveryTracker state; read() maps it to a null state.
        v.put("state", "received");
        // While unlinked there is nowhere to report it to.
        if (!reportable) {
            v.put("reported", "unlinked");
        }
        // A zero or negative receive time falls back to the insert time.
        v.put("received_at", whenMs > 0 ? whenMs : now);
        v.put("created_at", now);
        v.put("updated_at", now);
        getWritableDatabase().insert("msgs", null, v);
        return id;
    }

    /** Inbound messages still waiting to reach the server. */
    synchronized List<Row> incomingToSend(long now, int cap) {
        // next_try_at lets markIncomingRetry hold a row back; new rows have 0 and are eligible at
        // once. Oldest first, at most cap rows.
        return query("dir = 'in' AND reported = '' AND next_try_at <= ?",
                new String[]{String.valueOf(now)}, "created_at ASC", cap);
    }

    /** How many inbound messages are not reported yet. */
    synchronized int incomingWaiting() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM msgs WHERE dir = 'in' AND reported = ''", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    synchronized void markIncomingSent(List<String> ids) {
        setReported(ids, "uploaded");
    }

    synchronized void markIncomingRejected(List<String> ids) {
        setReported(ids, "rejected");
    }

    /** Keeps a message for another try after a failure, and counts it. */
    synchronized void markIncomingRetry(List<String> ids, long nextTryAt) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String id : ids) {
                // The reported = '' guard skips rows already marked uploaded, rejected or lost;
                // the whole batch commits in one transaction.
                db.execSQL("UPDATE msgs SET attempts = attempts + 1, next_try_at = ?"
                        + " WHERE id = ? AND dir = 'in' AND reported = ''",
                        new Object[]{nextTryAt, id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void setReported(List<String> ids, String value) {
        // An empty list returns before opening a transaction.
        if (ids.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("reported", value);
            for (String id : ids) {
                // dir = 'in' keeps these labels off outbound rows, whose reported column holds a
                // state name instead.
                db.update("msgs", v, "id = ? AND dir = 'in'", new String[]{id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized Row find(String id) {
        try (Cursor c = getReadableDatabase().query("msgs", null, "id = ?",
                new String[]{id}, null, null, null)) {
            // Returns null when no row has this id.
            if (c.moveToFirst()) {
                return read(c);
            }
        }
        return null;
    }

    /** Records that we handed it to the radio, and which SIM and how many parts. */
    synchronized void markSending(String id, int sim, int parts) {
        ContentValues v = new ContentValues();
        v.put("sim", sim);
        // Clamped to at least 1, so a parts value of 0 is stored as 1.
        v.put("parts", Math.max(1, parts));
        // Counters and reason are reset, so a requeued message counts its parts from zero again.
        v.put("sent_ok", 0);
        v.put("delivered", 0);
        v.put("reason", "");
        v.put("state", DeliveryTracker.stateName(DeliveryTracker.State.SENDING));
        // sent_day is the local day of this attempt; triedTodayBySim counts by it rather than by
        // created_at.
        v.put("sent_day", day(System.currentTimeMillis()));
        v.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("msgs", v, "id = ?", new String[]{id});
    }

    /** Marks a message failed, with the reason. */
    synchronized void markFailed(String id, String reason) {
        ContentValues v = new ContentValues();
        v.put("state", DeliveryTracker.stateName(DeliveryTracker.State.FAILED));
        v.put("reason", reason == null ? "" : reason);
        v.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("msgs", v, "id = ?", new String[]{id});
    }

    /** @return the row if this changed its state, otherwise null. */
    synchronized Row applySent(String id, int resultCode) {
        // Reading, computing and writing all happen under the same lock, so two part callbacks for
        // one id cannot interleave.
        Row row = find(id);
        if (row == null) {
            return null;
        }
        DeliveryTracker.Snapshot s = DeliveryTracker.onSent(row.snapshot(), resultCode);
        return save(row, s);
    }

    /** @return the row if this changed its state, otherwise null. */
    synchronized Row applyDelivered(String id, int status) {
        Row row = find(id);
        if (row == null) {
            return null;
        }
        DeliveryTracker.Snapshot s = DeliveryTracker.onDelivered(row.snapshot(), status);
        return save(row, s);
    }

    private Row save(Row row, DeliveryTracker.Snapshot s) {
        // Compared before writing: the counters are always saved, but only a change of state
        // returns the row, so callers act once per transition.
        boolean moved = s.state != row.state;
        ContentValues v = new ContentValues();
        v.put("state", DeliveryTracker.stateName(s.state));
        v.put("sent_ok", s.sentOk);
        v.put("delivered", s.delivered);
        v.put("reason", s.reason);
        v.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("msgs", v, "id = ?", new String[]{row.id});
        if (!moved) {
            return null;
        }
        row.state = s.state;
        row.reason = s.reason;
        return row;
    }

    synchronized void markReported(String id, DeliveryTracker.State state) {
        ContentValues v = new ContentValues();
        // Storing the state name lets unreported compare reported with state; a later state change
        // makes them differ again and the row is listed again.
        v.put("reported", DeliveryTracker.stateName(state));
        getWritableDatabase().update("msgs", v, "id = ?", new String[]{id});
    }

    /** Puts a failed message back to be sent. @return false if it is no longer failed. */
    synchronized boolean requeue(String id) {
        ContentValues v = new ContentValues();
        v.put("state", DeliveryTracker.stateName(DeliveryTracker.State.WAITING));
        v.put("reason", "");
        v.put("sent_ok", 0);
        v.put("delivered", 0);
        v.put("reported", "");
        v.put("updated_at", System.currentTimeMillis());
        // The WHERE clause makes this a no-op unless the row is an outbound failure; reported is
        // cleared so the next outcome is reported afresh.
        return getWritableDatabase().update("msgs", v,
                "id = ? AND dir = 'out' AND state = 'failed'", new String[]{id}) > 0;
    }

    /** Messages still waiting their turn, oldest first. */
    synchronized List<Row> waiting() {
        // Rows older than KEEP_MS are skipped even if still waiting; at most 200 per call.
        long from = System.currentTimeMillis() - KEEP_MS;
        return query("dir = 'out' AND state = 'waiting' AND created_at > ?",
                new String[]{String.valueOf(from)}, "created_at ASC", 200);
    }

    /** Finished messages the server has not been told the final state of yet. */
    synchronized List<Row> unreported() {
        long from = System.currentTimeMillis() - KEEP_MS;
        // reported <> state: a row reported as 'sent' that has since become 'delivered' is listed
        // again.
        return query("dir = 'out' AND state IN ('sent','delivered','failed')"
                        + " AND reported <> state AND created_at > ?",
                new String[]{String.valueOf(from)}, "created_at ASC", 200);
    }

    /** For the dashboard, newest first. */
    synchronized List<Row> list(String filter) {
        // The dashboard looks back one day, shorter than KEEP_MS.
        long from = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        String where;
        // A null filter acts as "all"; unknown values also reach the default branch.
        switch (filter == null ? "all" : filter) {
            case "waiting":
                where = "dir = 'out' AND state IN ('waiting','sending')";
                break;
            case "sent":
                where = "dir = 'out' AND state = 'sent'";
                break;
            case "delivered":
                where = "dir = 'out' AND state = 'delivered'";
                break;
            case "failed":
                where = "dir = 'out' AND state = 'failed'";
                break;
            case "received":
                where = "dir = 'in'";
                break;
            default:
                where = "1 = 1";
                break;
        }
        return query(where + " AND created_at > ?", new String[]{String.valueOf(from)},
                "created_at DESC", 300);
    }

    /**
     * Today's outbound totals; sent includes the delivered ones.
     */
    static final class Counts {
        int waiting;
        int sent;
        int delivered;
        int failed;
    }

    synchronized Counts today() {
        Counts k = new Counts();
        long since = startOfToday();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT state, COUNT(*) FROM msgs WHERE dir = 'out' AND created_at >= ? GROUP BY state",
                new String[]{String.valueOf(since)})) {
            while (c.moveToNext()) {
                DeliveryTracker.State s = DeliveryTracker.parse(c.getString(0));
                int n = c.getInt(1);
                // Delivered rows are added to both delivered and sent; any state not listed, such
                // as waiting or sending, counts as waiting.
                switch (s) {
                    case DELIVERED:
                        k.delivered += n;
                        k.sent += n;
                        break;
                    case SENT:
                        k.sent += n;
                        break;
                    case FAILED:
                        k.failed += n;
                        break;
                    default:
                        k.waiting += n;
                        break;
                }
            }
        }
        return k;
    }

    /** How many messages each SIM has tried today. */
    synchronized Map<Integer, Integer> triedTodayBySim() {
        Map<Integer, Integer> out = new HashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT sim, COUNT(*) FROM msgs WHERE dir = 'out' AND sent_day = ?"
                        + " AND sim > 0 GROUP BY sim",
                new String[]{day(System.currentTimeMillis())})) {
            while (c.moveToNext()) {
                out.put(c.getInt(0), c.getInt(1));
            }
        }
        return out;
    }

    /** Drops old rows. Returns how many inbound messages were given up on. */
    synchronized int prune() {
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("reported", "lost");

        // Inbound messages still unreported after a week are given up on.
        int lost = db.update("msgs", v,
                "dir = 'in' AND reported = '' AND created_at < ?",
                new String[]{String.valueOf(now - IncomingRetry.KEEP_MS)});

        // Beyond 5000 waiting, the oldest are given up on too.
        int excess = incomingWaiting() - IncomingRetry.MAX_WAITING;
        if (excess > 0) {
            lost += db.update("msgs", v,
                    "id IN (SELECT id FROM msgs WHERE dir = 'in' AND reported = ''"
                            + " ORDER BY created_at ASC LIMIT ?)",
                    new String[]{String.valueOf(excess)});
        }

        // Deletes rows past KEEP_MS except inbound ones still unreported; rows just marked lost
        // become deletable once they are past KEEP_MS.
        db.delete("msgs", "created_at < ? AND NOT (dir = 'in' AND reported = '')",
                new String[]{String.valueOf(now - KEEP_MS)});
        return lost;
    }

    private List<Row> query(String where, String[] args, String order, int cap) {
        List<Row> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("msgs", null, where, args, null, null,
                order, String.valueOf(cap))) {
            while (c.moveToNext()) {
                out.add(read(c));
            }
        }
        return out;
    }

    private static Row read(Cursor c) {
        Row r = new Row();
        r.id = c.getString(c.getColumnIndexOrThrow("id"));
        r.dir = c.getString(c.getColumnIndexOrThrow("dir"));
        r.address = c.getString(c.getColumnIndexOrThrow("address"));
        r.body = c.getString(c.getColumnIndexOrThrow("body"));
        r.sim = c.getInt(c.getColumnIndexOrThrow("sim"));
        String s = c.getString(c.getColumnIndexOrThrow("state"));
        // Inbound rows hold 'received', which becomes a null state instead of a delivery state.
        r.state = "received".equals(s) ? null : DeliveryTracker.parse(s);
        r.reason = c.getString(c.getColumnIndexOrThrow("reason"));
        r.parts = c.getInt(c.getColumnIndexOrThrow("parts"));
        r.sentOk = c.getInt(c.getColumnIndexOrThrow("sent_ok"));
        r.delivered = c.getInt(c.getColumnIndexOrThrow("delivered"));
        r.reported = c.getString(c.getColumnIndexOrThrow("reported"));
        r.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));
        r.updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at"));
        r.receivedAt = c.getLong(c.getColumnIndexOrThrow("received_at"));
        return r;
    }

    /**
     * A detached copy of one row; attempts and next_try_at are not read into it, and its fields
     * are not written back except as save() updates state and reason.
     */
    static final class Row {
        String id;
        String dir;
        String address;
        String body;
        int sim;
        DeliveryTracker.State state;
        String reason;
        int parts;
        int sentOk;
        int delivered;
        String reported;
        long createdAt;
        long updatedAt;
        long receivedAt;

        boolean outbound() {
            return "out".equals(dir);
        }

        DeliveryTracker.Snapshot snapshot() {
            // Gives DeliveryTracker the current state and part counts to compute the next state
            // from.
            return new DeliveryTracker.Snapshot(state, parts, sentOk, delivered, reason);
        }
    }
}
