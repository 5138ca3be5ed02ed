/*
 * The app's one activity. It keeps the bottom navigation and swaps one screen at a time into the
 * content frame, chosen by name: by a tap, or by the screen extra a notification sends. While the
 * phone is not linked only the Pair screen shows; once it is linked, the activity starts the
 * gateway service whenever it comes to the front. Network calls run on their own threads, and
 * their results are posted back to the main thread, where a screen that is no longer shown is left
 * alone. Local setting changes are stored, marked pending and handed to the service to upload.
 */
package net.zalrivo.gateway;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Each screen's views are rebuilt from scratch on every show call, so the fields below are all the
 * state that lasts between screens. Background callbacks that draw into a screen compare that
 * screen's root with current and do nothing once another screen has replaced it.
 */
public class MainActivity extends Activity {

    /**
     * Tag for the AppLog lines written by this activity.
     */
    private static final String TAG = "ZalriVo.Main";
    /**
     * Request code passed to requestPermissions by ask; onRequestPermissionsResult reacts to
     * results without comparing it.
     */
    private static final int ASK_PERMISSIONS = 7;
    /** The Messages screen's filters, as MessageLog.list names them. */
    private static final String[] FILTERS = {"all", "waiting", "sent", "delivered", "failed", "received"};

    /**
     * The frame that holds only the current screen's root view; show empties it before each new
     * screen is inflated into it.
     */
    private FrameLayout content;
    /** The screen shown now, by name, and its root view. */
    private String screen = "";
    /**
     * Set only by inflate, so after show it is the root of the screen on view; any older root no
     * longer equals it.
     */
    private View current;
    /**
     * Lives only in this field, so a newly created activity starts again at all; chip taps change
     * it and rebuild the Messages screen.
     */
    private String filter = "all";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        content = findViewById(R.id.content);
        click(getWindow().getDecorView(), R.id.nav_home, () -> show("home"));
        click(getWindow().getDecorView(), R.id.nav_messages, () -> show("messages"));
        click(getWindow().getDecorView(), R.id.nav_sims, () -> show("sims"));
        click(getWindow().getDecorView(), R.id.nav_settings, () -> show("settings"));
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see this notification rather
        // than the one that started the activity.
        setIntent(intent);
        open(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing while the phone is not linked.
        GatewayForegroundService.start(this);
    }

    /** The screen a notification asks for, Home otherwise. A notice's id is reported read. */
    private void open(Intent intent) {
        // A null intent or a missing screen extra gives Home. For example, screen news with
        // notice_id n1 shows News and reports n1 read on a background thread.
        String target = intent == null ? null : intent.getStringExtra("screen");
        show(target == null ? "home" : target);
        String notice = intent == null ? null : intent.getStringExtra("notice_id");
        // The read report is sent only while linked; unlinked, show has already swapped News for
        // Pair.
        if ("news".equals(target) && notice != null && Prefs.linked(this)) {
            background("notices", () -> NoticeSync.read(this, notice));
        }
    }

    /** Shows a screen by name. Unlinked, every name shows Pair. */
    private void show(String name) {
        // Overriding the name here also makes screen record pair, so checks that compare screen
        // see the screen that is really on view.
        if (!Prefs.linked(this)) name = "pair";
        screen = name;
        // The bottom navigation is hidden only on Pair, so an unlinked phone cannot tap its way to
        // another screen.
        findViewById(R.id.nav).setVisibility("pair".equals(name) ? View.GONE : View.VISIBLE);
        // Clearing first keeps exactly one root in the frame; inflate then adds the new root and
        // makes it current.
        content.removeAllViews();
        View root;
        switch (name) {
            case "pair": root = inflate(R.layout.screen_pair); pair(root); break;
            case "messages": root = inflate(R.layout.screen_messages); messages(root); break;
            case "sims": root = inflate(R.layout.screen_sims); sims(root); break;
            case "settings": root = inflate(R.layout.screen_settings); settings(root); break;
            case "news": root = inflate(R.layout.screen_news); news(root); break;
            case "update": root = inflate(R.layout.screen_update); update(root); break;
            case "keep": root = inflate(R.layout.screen_keep); keep(root); break;
            case "permissions": root = inflate(R.layout.screen_permissions); permissions(root); break;
            case "invite": root = inflate(R.layout.screen_invite); invite(root); break;
            case "report": root = inflate(R.layout.screen_report); report(root); break;
            case "quick": root = inflate(R.layout.screen_quick); quick(root); break;
            // Any name not listed, such as a stray extra value, shows Home and also records home
            // in screen.
            default: screen = "home"; root = inflate(R.layout.screen_home); home(root); break;
        }
        // Fonts are applied once to the finished screen; rows added later by notices get their own
        // call.
        Ui.fonts(root);
    }

    // ---------- screens ----------

    private void pair(View root) {
        TextView error = root.findViewById(R.id.error);
        click(root, R.id.go, () -> {
            // value trims its input, so a code made only of spaces counts as empty.
            String code = value(root, R.id.code);
            if (code.isEmpty()) {
                error.setText("Type the pairing code first.");
                return;
            }
            error.setText("Linking this phone…");
            // The request runs on its own thread; the result is handed back through runOnUiThread
            // below.
            background("pair", () -> {
                String problem = null;
                try {
                    JSONObject body = new JSONObject().put("code", code).put("model", Build.MODEL)
                            .put("app_version", BuildConfig.VERSION_NAME);
                    // Pairing is the one call made before there is a bearer token.
                    Api.Response response = Api.request(this, "POST", "/api/v1/device/pair", body, "", 15_000);
                    JSONObject data = response.data();
                    String access = data.optString("access_token", "");
                    // Both a success status and a non-empty access_token are needed; a success
                    // answer without a token takes the error path.
                    if (response.ok() && !access.isEmpty()) {
                        // Stores both tokens and the link time; Settings reads REGISTERED_AT for
                        // its Linked since line.
                        Prefs.get(this).edit()
                                .putString(Prefs.ACCESS_TOKEN, access)
                                .putString(Prefs.REFRESH_TOKEN, data.optString("refresh_token", ""))
                                .putLong(Prefs.REGISTERED_AT, System.currentTimeMillis())
                                .apply();
                    } else {
                        // The server's own message is shown when it sent one; otherwise a fixed
                        // refusal text.
                        problem = response.message().isEmpty() ? "ZalriVo did not accept this code." : response.message();
                    }
                } catch (Exception e) {
                    // Any exception, including one from building the JSON body, ends with the same
                    // network message.
                    problem = "Could not reach ZalriVo. Check the internet and try again.";
                }
                // A final copy of problem is needed so the lambda below can capture it.
                String shown = problem;
                runOnUiThread(() -> {
                    if (shown != null) {
                        error.setText(shown);
                        return;
                    }
                    AppLog.i(TAG, "phone linked");
                    // onResume has already run by now, so the service is started here for the
                    // newly linked phone.
                    GatewayForegroundService.start(this);
                    // Home shows only if Prefs.linked now sees the stored token; otherwise show
                    // falls back to Pair again.
                    show("home");
                });
            });
        });
    }

    private void home(View root) {
        // The first two words are shown as two lines of the status card.
        String[] words = GatewayForegroundService.statusWords(this);
        text(root, R.id.status, words[0] + "\n" + words[1]);
        MessageLog log = MessageLog.get(this);
        MessageLog.Counts today = log.today();
        text(root, R.id.today, "Today: " + today.sent + " sent, " + today.delivered + " delivered, "
                + today.failed + " failed, " + today.waiting + " waiting");
        // LAST_POLL_OK_AT is 0 when no poll has succeeded yet, and that 0 goes to Ui.ago.
        text(root, R.id.last_check, "Last check: " + Ui.ago(Prefs.get(this).getLong(Prefs.LAST_POLL_OK_AT, 0)));
        String error = Prefs.get(this).getString(Prefs.LAST_ERROR, "");
        // The stored error row is hidden when the text is null or empty.
        shown(text(root, R.id.error, error), error != null && !error.isEmpty());
        int waiting = log.incomingWaiting();
        // The waiting-incoming line shows only when at least one incoming message waits.
        shown(text(root, R.id.incoming_waiting, IncomingRetry.waitingText(waiting)), waiting > 0);
        // The fix button appears only while Health.needsYou reports something the person must
        // change.
        shown(root.findViewById(R.id.fix), Health.needsYou(this));
        // A missing permission comes first; otherwise it is the battery or background limits.
        click(root, R.id.fix, () -> show(Health.smsAllowed(this) && Health.notificationsAllowed(this)
                ? "keep" : "permissions"));
        // Check now only sends the service an action; this screen is not redrawn when the check
        // ends.
        click(root, R.id.check_now, () -> GatewayForegroundService.start(this,
                GatewayForegroundService.ACTION_CHECK_NOW));
        // The bell badge is hidden at zero unread, so it never reads 0.
        int unread = NoticeSync.unread(this);
        shown(text(root, R.id.bell_badge, String.valueOf(unread)), unread > 0);
        click(root, R.id.bell, () -> show("news"));
    }

    private void messages(View root) {
        // The chips are made anew on every show, because the whole screen is inflated again.
        LinearLayout filters = root.findViewById(R.id.filters);
        for (String name : FILTERS) {
            TextView chip = new TextView(this, null, 0, R.style.Chip);
            // Capitalises the first letter only, for example waiting becomes Waiting.
            chip.setText(name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1));
            // The active filter's chip is green; the rest are grey.
            chip.setBackgroundColor(name.equals(filter) ? 0xFFBBF7D0 : 0xFFE5E7EB);
            // A tap stores the filter and rebuilds the screen, which redraws the chips and the
            // list.
            chip.setOnClickListener(v -> {
                filter = name;
                show("messages");
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 6 dp end margin spaces the chips apart.
            params.setMarginEnd(Ui.dp(this, 6));
            filters.addView(chip, params);
        }
        // The list is read once per show, so new messages appear only when the screen is shown
        // again.
        List<MessageLog.Row> rows = MessageLog.get(this).list(filter);
        shown(root.findViewById(R.id.empty), rows.isEmpty());
        LinearLayout list = root.findViewById(R.id.list);
        for (MessageLog.Row row : rows) {
            View item = row(R.layout.item_message, list);
            text(item, R.id.who, (row.outbound() ? "To " : "From ") + row.address);
            text(item, R.id.text, row.body);
            text(item, R.id.when, Ui.when(row.createdAt));
            // A row with no delivery state is treated as received; outbound rows use the tracker's
            // state name.
            text(item, R.id.state, row.state == null ? "received" : DeliveryTracker.stateName(row.state));
            shown(text(item, R.id.reason, row.reason), !row.reason.isEmpty());
            // Retry is offered only for outbound rows whose state is FAILED.
            shown(item.findViewById(R.id.retry), row.outbound() && row.state == DeliveryTracker.State.FAILED);
            click(item, R.id.retry, () -> {
                // The service is woken only when requeue reports success; the screen is rebuilt
                // either way so the row shows its current state.
                if (MessageLog.get(this).requeue(row.id)) {
                    GatewayForegroundService.start(this, GatewayForegroundService.ACTION_CHECK_NOW);
                }
                show("messages");
            });
        }
    }

    private void sims(View root) {
        List<Sims.Sim> sims = Sims.list(this);
        shown(root.findViewById(R.id.no_sims), sims.isEmpty());
        LinearLayout list = root.findViewById(R.id.list);
        for (Sims.Sim sim : sims) {
            View item = row(R.layout.item_sim, list);
            text(item, R.id.sim_text, sim.label());
            EditText limit = item.findViewById(R.id.limit);
            // A stored limit of 0 or less shows an empty box.
            int now = Prefs.limit(this, sim.number);
            limit.setText(now > 0 ? String.valueOf(now) : "");
            // The limit is saved only on a keyboard action, not when the box loses focus;
            // returning false leaves the editor's default handling of the action in place.
            limit.setOnEditorActionListener((v, action, event) -> {
                int value;
                try {
                    // Text that is not a number, including an empty box, gives 0; Math.max below
                    // also turns a negative number such as -5 into 0.
                    value = Integer.parseInt(limit.getText().toString().trim());
                } catch (NumberFormatException e) {
                    value = 0;  // empty: no limit
                }
                // Each SIM has its own key: LIMIT_PREFIX followed by the SIM number.
                setting(Prefs.get(this).edit().putInt(Prefs.LIMIT_PREFIX + sim.number, Math.max(0, value)));
                return false;
            });
            TextView choose = item.findViewById(R.id.choose);
            // The chosen SIM's button reads as the current choice and is disabled, so it cannot be
            // chosen twice.
            boolean chosen = Prefs.chosenSim(this) == sim.number;
            choose.setText(chosen ? "Sending from this SIM" : "Send from this SIM");
            choose.setEnabled(!chosen);
            // With shared SIMs every SIM sends, so there is nothing to choose.
            shown(choose, !Prefs.shareSims(this));
            choose.setOnClickListener(v -> {
                // Rebuilding the screen moves the chosen label to the newly picked SIM.
                setting(Prefs.get(this).edit().putInt(Prefs.CHOSEN_SIM, sim.number));
                show("sims");
            });
            // Shows the last stored reply for this SIM before any new check.
            balance(item, sim.number, Balance.lastReply(this, sim.number));
            click(item, R.id.check, () -> {
                // Checks run in order: a balance code must exist, then the permission, and only
                // then is the mobile company asked.
                if (Prefs.balanceCode(this, sim.number).isEmpty()) {
                    text(item, R.id.balance, "ZalriVo has no balance code for this SIM yet.");
                } else if (!Balance.allowed(this)) {
                    text(item, R.id.balance, "Allow phone calls in Permissions to check the balance.");
                } else {
                    text(item, R.id.balance, "Asking the mobile company…");
                    // The callback is wrapped in runOnUiThread, so it updates the row on the main
                    // thread whichever thread Balance calls it from.
                    Balance.check(this, sim.number, (number, answer, ok) -> runOnUiThread(() -> {
                        if (ok) {
                            balance(item, number, answer);
                        } else {
                            // An empty failure answer gets a fixed try-again text instead of a
                            // blank line.
                            text(item, R.id.balance, answer.isEmpty()
                                    ? "The mobile company did not answer. Try again later." : answer);
                        }
                    }));
                }
            });
        }
        // The screen is rebuilt at once from Sims.list, without waiting for the service's rescan
        // to finish.
        click(root, R.id.rescan, () -> {
            GatewayForegroundService.start(this, GatewayForegroundService.ACTION_SIMS_NOW);
            show("sims");
        });
    }

    /** A SIM's balance reply, with the count it names and a warning when that is low. */
    private void balance(View item, int sim, String reply) {
        // smsLeft gives a negative value when it finds no count; only a count of 0 or more adds a
        // line. For example, a reply naming 12 gets 12 SMS left added, plus the low warning when
        // BalanceText.low agrees.
        int left = BalanceText.smsLeft(reply);
        // An empty reply means no check has been stored yet.
        String shown = reply.isEmpty() ? "No balance check yet." : reply;
        if (left >= 0) shown += "\n" + left + " SMS left" + (BalanceText.low(reply) ? ". Low: top up soon." : "");
        text(item, R.id.balance, shown);
        text(item, R.id.last_check, "Checked: " + Ui.ago(Balance.lastAt(this, sim)));
    }

    private void settings(View root) {
        String speed = Prefs.speed(this);
        // Each of the three speed buttons is checked only when its value equals the stored speed.
        speed(root, R.id.speed_safe, Pacer.SAFE, speed);
        speed(root, R.id.speed_normal, Pacer.NORMAL, speed);
        speed(root, R.id.speed_fast, Pacer.FAST, speed);
        CompoundButton share = root.findViewById(R.id.sims);
        share.setChecked(Prefs.shareSims(this));
        // setChecked runs before the listener is attached, so showing the screen does not store
        // the setting; only a real toggle does.
        share.setOnCheckedChangeListener((button, on) ->
                setting(Prefs.get(this).edit().putBoolean(Prefs.SHARE_SIMS, on)));
        click(root, R.id.row_sms, () -> show("permissions"));
        click(root, R.id.row_keep, () -> show("keep"));
        click(root, R.id.row_news, () -> show("news"));
        int unread = NoticeSync.unread(this);
        // Zero unread reads Nothing unread; otherwise the count, for example 3 unread.
        text(root, R.id.news_value, unread == 0 ? "Nothing unread" : unread + " unread");
        click(root, R.id.row_updates, () -> show("update"));
        text(root, R.id.updates_value, Updater.available(this)
                ? "Version " + Updater.offeredName(this) + " is ready" : "This is the newest version");
        click(root, R.id.row_invite, () -> show("invite"));
        click(root, R.id.row_quick, () -> show("quick"));
        click(root, R.id.report, () -> show("report"));
        // REGISTERED_AT is 0 when it was never stored, and then the line is left blank.
        long since = Prefs.get(this).getLong(Prefs.REGISTERED_AT, 0);
        text(root, R.id.linked_since, since > 0
                ? "Linked since " + DateFormat.getDateInstance().format(new Date(since)) : "");
        text(root, R.id.version, "ZalriVo " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        // The server call runs on its own thread; the local unlink below happens whether it
        // succeeds or throws.
        click(root, R.id.unlink, () -> background("unlink", () -> {
            try {
                // Best effort: the phone forgets its tokens whatever the server says.
                Api.delete(this, "/api/v1/device");
            } catch (Exception e) {
                AppLog.w(TAG, "unlink not told to the server: " + e);
            }
            // Local clean-up is done on the main thread after the server call has ended.
            runOnUiThread(() -> {
                // Only the two device tokens are removed; other stored values, such as the Quick
                // send token, stay.
                Prefs.get(this).edit().remove(Prefs.ACCESS_TOKEN).remove(Prefs.REFRESH_TOKEN).apply();
                stopService(new Intent(this, GatewayForegroundService.class));
                AppLog.i(TAG, "phone unlinked");
                // With the tokens gone, show draws Pair if Prefs.linked now reports false.
                show("pair");
            });
        }));
    }

    /**
     * Saving uses a click listener, not a checked-change listener, so setChecked above stores
     * nothing; each tap stores the value and wakes the service, even a tap on the speed already
     * chosen.
     */
    private void speed(View root, int id, String value, String now) {
        CompoundButton button = root.findViewById(id);
        button.setChecked(value.equals(now));
        button.setOnClickListener(v -> setting(Prefs.get(this).edit().putString(Prefs.SPEED, value)));
    }

    private void news(View root) {
        // Cached notices are drawn at once; the fetch then redraws the list if this screen is
        // still on view.
        notices(root);
        background("notices", () -> {
            NoticeSync.fetch(this, false);
            runOnUiThread(() -> notices(root));
        });
        // Marking all read also redraws, which hides the done button once nothing is unread.
        click(root, R.id.done, () -> background("notices", () -> {
            NoticeSync.readAll(this);
            runOnUiThread(() -> notices(root));
        }));
    }

    private void notices(View root) {
        // A fetch can end after the person has left News; a root that is no longer current is not
        // touched.
        if (root != current) return;
        List<NoticeFeed.Item> items = NoticeSync.cached(this);
        shown(root.findViewById(R.id.empty), items.isEmpty());
        // The done button shows only while something is unread.
        shown(root.findViewById(R.id.done), NoticeSync.unread(this) > 0);
        LinearLayout list = root.findViewById(R.id.list);
        // notices can run up to three times on the same root, so the old rows are cleared first.
        list.removeAllViews();
        for (NoticeFeed.Item item : items) {
            View row = row(R.layout.item_notice, list);
            text(row, R.id.kind, NoticeFeed.label(item.kind, item.title));
            text(row, R.id.title, item.title);
            text(row, R.id.text, item.text);
            // A notice with no creation time gets a blank time line.
            text(row, R.id.when, item.createdAt > 0 ? Ui.when(item.createdAt) : "");
            shown(text(row, R.id.action, item.buttonText), item.hasButton());
            click(row, R.id.action, () -> view(item.buttonLink));
            // Only unread rows report a read on tap, and no redraw follows, so the row changes
            // look only at the next redraw.
            if (!item.read) row.setOnClickListener(v -> background("notices", () -> NoticeSync.read(this, item.id)));
        }
        // The rows did not exist when show applied fonts, so they are styled here.
        Ui.fonts(list);
    }

    private void update(View root) {
        boolean available = Updater.available(this);
        text(root, R.id.title, available
                ? "ZalriVo " + Updater.offeredName(this) + " is ready" : "You have the newest version");
        text(root, R.id.version, "Installed: " + BuildConfig.VERSION_NAME);
        shown(root.findViewById(R.id.go), available);
        ProgressBar progress = root.findViewById(R.id.progress);
        // The progress bar stays hidden until a download starts.
        shown(progress, false);
        click(root, R.id.go, () -> {
            // Without the right to install, the tap only opens the system page to allow it; the
            // person taps again afterwards.
            if (!Updater.mayInstall(this)) {
                start(Updater.allowInstallsIntent(this));
                return;
            }
            shown(progress, true);
            text(root, R.id.status, "Downloading…");
            Updater.downloadAndInstall(this, new Updater.Listener() {
                @Override
                public void progress(int percent) {
                    progress.setProgress(percent);
                    text(root, R.id.progress_text, percent + "%");
                }

                @Override
                public void done(boolean installed, String message) {
                    text(root, R.id.status, message);
                }
            });
        });
        click(root, R.id.check, () -> {
            // This only asks the service for new config; the title above reflects
            // Updater.available only when the screen is shown again.
            GatewayForegroundService.start(this, GatewayForegroundService.ACTION_CONFIG_NOW);
            text(root, R.id.status, "Asking ZalriVo for a new version…");
        });
    }

    private void keep(View root) {
        // The phone's family picks the title, reasons, steps, settings pages and guide links used
        // below.
        KeepRunningGuide.Family family = KeepRunningGuide.family(Build.BRAND, Build.MANUFACTURER);
        text(root, R.id.phone, KeepRunningGuide.phoneName(Build.BRAND,
                Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME),
                Build.VERSION.RELEASE));
        text(root, R.id.maker_title, KeepRunningGuide.title(family));
        text(root, R.id.maker_why, KeepRunningGuide.why(family));
        StringBuilder steps = new StringBuilder();
        List<String> list = KeepRunningGuide.steps(family, Build.VERSION.SDK_INT);
        // Numbers the steps from 1 on separate lines, for example two steps A and B become 1. A
        // and 2. B.
        for (int i = 0; i < list.size(); i++) {
            steps.append(i == 0 ? "" : "\n").append(i + 1).append(". ").append(list.get(i));
        }
        text(root, R.id.steps, steps);
        // The battery button shows only while Android still limits this app's battery use.
        boolean free = Health.batteryUnrestricted(this);
        text(root, R.id.battery_state, free ? "Battery: ZalriVo may run freely."
                : "Battery: Android may stop ZalriVo to save power.");
        shown(root.findViewById(R.id.battery_allow), !free);
        // The request names this app's package so the system dialog asks about this app.
        click(root, R.id.battery_allow, () -> start(new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()))));
        click(root, R.id.open_setting, () -> {
            // The maker's pages are tried in order and the first one that opens ends the loop;
            // start returns false when a page is missing or refused, and if none opens, this app's
            // details page is opened instead.
            for (String[] page : KeepRunningGuide.settingsPages(family)) {
                if (start(new Intent().setClassName(page[0], page[1]))) return;
            }
            start(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
        });
        click(root, R.id.guide, () -> view(Prefs.guideUrl(this, KeepRunningGuide.key(family),
                KeepRunningGuide.articlePath(family))));
        click(root, R.id.keeps_stopping, () -> view(Prefs.guideUrl(this, KeepRunningGuide.KEEPS_STOPPING,
                KeepRunningGuide.keepsStoppingPath())));
    }

    private void permissions(View root) {
        // One button asks for both sending and receiving SMS, and its row counts as granted only
        // when Health.smsAllowed agrees.
        ask(root, R.id.allow_sms, R.id.ok_sms, Health.smsAllowed(this),
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        // The phone row counts as granted only when both the phone state check and the balance
        // permission check pass.
        ask(root, R.id.allow_phone, R.id.ok_phone, Health.phoneAllowed(this) && Balance.allowed(this),
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        // Before Android 13 notifications need no permission.
        ask(root, R.id.allow_notify, R.id.ok_notify,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || Health.notificationsAllowed(this),
                Manifest.permission.POST_NOTIFICATIONS);
        click(root, R.id.done, () -> show("home"));
    }

    /**
     * Each row shows either its allow button or its ok mark; granted is read when the screen is
     * built, which is why the permission result rebuilds it.
     */
    private void ask(View root, int allow, int ok, boolean granted, String... permissions) {
        shown(root.findViewById(allow), !granted);
        shown(root.findViewById(ok), granted);
        click(root, allow, () -> requestPermissions(permissions, ASK_PERMISSIONS));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // One granted permission is enough to send the heartbeat and SIM scan once; break stops
        // further sends. For example, results DENIED then GRANTED still send each action once.
        for (int result : results) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                GatewayForegroundService.start(this, GatewayForegroundService.ACTION_HEARTBEAT_NOW);
                GatewayForegroundService.start(this, GatewayForegroundService.ACTION_SIMS_NOW);
                break;
            }
        }
        // The screen is rebuilt only when Permissions is still showing, so the rows reflect the
        // new grants.
        if ("permissions".equals(screen)) show("permissions");
    }

    private void invite(View root) {
        // The stored referral data is drawn first, then refreshed from the server.
        referral(root);
        background("referral", () -> {
            try {
                Api.Response response = Api.get(this, "/api/v1/device/referral");
                if (response.ok()) {
                    // Only a success answer replaces the stored JSON; a failure keeps the last
                    // good data.
                    Prefs.get(this).edit().putString(Prefs.REFERRAL_JSON, response.data().toString()).apply();
                }
            } catch (Exception e) {
                AppLog.w(TAG, "referral failed: " + e);
            }
            // The redraw happens whether the fetch worked or not, and referral itself skips a
            // screen that is no longer current.
            runOnUiThread(() -> referral(root));
        });
    }

    private void referral(View root) {
        if (root != current) return;
        JSONObject data;
        try {
            // A missing value reads as {}, and text that does not parse gives an empty object;
            // both lead to the placeholder headline below.
            data = new JSONObject(Prefs.get(this).getString(Prefs.REFERRAL_JSON, "{}"));
        } catch (Exception e) {
            data = new JSONObject();
        }
        String link = data.optString("link", "");
        // Until a link is known only the headline changes; the other views keep what the layout
        // gives them.
        if (link.isEmpty()) {
            text(root, R.id.headline, "Getting your invite link…");
            return;
        }
        // optInt gives 0 when a field is missing, and those zeros are passed to InviteText as they
        // are.
        int percent = data.optInt("percent");
        int months = data.optInt("months");
        text(root, R.id.headline, InviteText.headline(percent, months));
        text(root, R.id.you_get, InviteText.youGet(percent, months));
        text(root, R.id.level, InviteText.levelLine(data.optInt("level"), data.optInt("referrals"),
                data.optInt("referrals_paid")));
        String earned = InviteText.balanceLine(data.optLong("balance_minor"), data.optString("currency", ""));
        // The earned line is hidden when balanceLine returns an empty string.
        shown(text(root, R.id.earned, earned), !earned.isEmpty());
        text(root, R.id.link, link);
        // The chooser lets the person pick any app that can share plain text.
        click(root, R.id.share, () -> start(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, InviteText.share(link, percent, months)), "Share your link")));
        click(root, R.id.copy, () -> {
            // Copies the link to the clipboard with a label, then confirms with a toast.
            getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("ZalriVo link", link));
            toast("Link copied.");
        });
    }

    private void report(View root) {
        TextView status = root.findViewById(R.id.status);
        click(root, R.id.send, () -> {
            // The email may be left empty; it is passed on as typed after trimming.
            String problem = value(root, R.id.problem);
            String email = value(root, R.id.email);
            if (problem.isEmpty()) {
                status.setText("Write what went wrong first.");
                return;
            }
            status.setText("Sending…");
            background("report", () -> {
                // sendReport catches its own exceptions and returns a Result, so nothing escapes
                // this thread.
                ProblemReport.Result result = ProblemReport.sendReport(this, problem, email);
                // On failure the message is the server's text, HTTP with the status code, or the
                // exception text.
                runOnUiThread(() -> status.setText(result.ok
                        ? "Sent. Thank you: we read every report." : "Not sent: " + result.message));
            });
        });
    }

    private void quick(View root) {
        SharedPreferences prefs = Prefs.get(this);
        // A non-empty send token counts as signed in; exactly one of the sign-in and compose
        // panels is visible.
        boolean signedIn = !Prefs.sendToken(this).isEmpty();
        shown(root.findViewById(R.id.signin), !signedIn);
        shown(root.findViewById(R.id.compose), signedIn);
        // A missing name or email leaves that part blank, for example Signed in as  ().
        text(root, R.id.who, "Signed in as " + prefs.getString(Prefs.SEND_NAME, "")
                + " (" + prefs.getString(Prefs.SEND_EMAIL, "") + ")");
        click(root, R.id.sign_in, () -> {
            String email = value(root, R.id.email);
            // The password is read without trimming, unlike the other fields, so spaces stay part
            // of it.
            String password = ((TextView) root.findViewById(R.id.password)).getText().toString();
            background("quick", () -> {
                String said;
                try {
                    Api.Response response = Api.post(this, "/api/v1/device/send-token",
                            new JSONObject().put("email", email).put("password", password));
                    JSONObject data = response.data();
                    String token = data.optString("send_token", "");
                    // Both a success status and a non-empty send_token are needed to store
                    // anything.
                    if (response.ok() && !token.isEmpty()) {
                        prefs.edit()
                                .putString(Prefs.SEND_TOKEN, token)
                                .putLong(Prefs.SEND_EXPIRES_AT, data.optLong("expires_at", 0))
                                .putString(Prefs.SEND_NAME, data.optString("name", ""))
                                .putString(Prefs.SEND_ROLE, data.optString("role", ""))
                                .putString(Prefs.SEND_EMAIL, data.optString("email", email))
                                .apply();
                        said = "Signed in.";
                    } else {
                        said = response.message().isEmpty() ? "Could not sign in." : response.message();
                    }
                } catch (Exception e) {
                    said = "Could not reach ZalriVo. Check the internet and try again.";
                }
                String shown = said;
                // quickDone shows the result and redraws the panels only if Quick send is still
                // the screen on view.
                runOnUiThread(() -> quickDone(root, shown));
            });
        });
        click(root, R.id.send, () -> {
            String to = value(root, R.id.to_text);
            String body = value(root, R.id.text);
            // Both the number and the text must be non-empty after trimming before anything is
            // sent.
            if (to.isEmpty() || body.isEmpty()) {
                toast("Write the number and the message first.");
                return;
            }
            background("quick", () -> {
                String said;
                try {
                    Api.Response response = Api.quick(this, "POST", "/api/v1/device/quick-send",
                            new JSONObject().put("to", to).put("text", body));
                    if (response.ok()) {
                        GatewayForegroundService.start(this, GatewayForegroundService.ACTION_CHECK_NOW);
                        said = "Queued: this phone sends it next.";
                    } else if (response.code == 401 || response.code == 403) {
                        Prefs.forgetSendToken(this);
                        said = (response.message().isEmpty() ? "" : response.message() + " ") + "Please sign in again.";
                    } else {
                        // Without a server message the text names the status, for example Not sent
                        // (HTTP 500).
                        said = response.message().isEmpty() ? "Not sent (HTTP " + response.code + ")." : response.message();
                    }
                } catch (Exception e) {
                    said = "Could not reach ZalriVo. Check the internet and try again.";
                }
                String shown = said;
                runOnUiThread(() -> quickDone(root, shown));
            });
        });
        click(root, R.id.sign_out, () -> {
            // Forgetting the token and rebuilding brings back the sign-in panel.
            Prefs.forgetSendToken(this);
            show("quick");
        });
    }

    /**
     * The toast always shows; the rebuild is skipped once the person has moved to another screen.
     */
    private void quickDone(View root, String said) {
        toast(said);
        if (root == current) show("quick");
    }

    // ---------- helpers ----------

    private View inflate(int layout) {
        // Inflating without attaching and then adding the view keeps the layout's own parameters,
        // and makes the new root current.
        current = getLayoutInflater().inflate(layout, content, false);
        content.addView(current);
        return current;
    }

    /** A list row, added to the list. */
    private View row(int layout, ViewGroup list) {
        // Inflated against the list so its layout parameters fit the list, then added at the end.
        View row = getLayoutInflater().inflate(layout, list, false);
        list.addView(row);
        return row;
    }

    /** Stores a local sending setting as pending and asks the service to upload it. */
    private void setting(SharedPreferences.Editor edit) {
        // The pending flag is stored in the same edit as the setting; the service is then asked to
        // upload.
        edit.putBoolean(Prefs.SETTINGS_PENDING, true).apply();
        GatewayForegroundService.start(this, GatewayForegroundService.ACTION_SETTINGS_CHANGED);
    }

    private void background(String name, Runnable work) {
        // Each call starts a new named thread, for example zalrivo-pair, and none of them is
        // waited for.
        new Thread(work, "zalrivo-" + name).start();
    }

    /** Starts an activity; false when the phone has none for it or refuses. */
    private boolean start(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            AppLog.w(TAG, "nothing opens " + intent + ": " + e);
            return false;
        }
    }

    private void view(String url) {
        // The string is parsed as a URI and opened with whatever app handles viewing it.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private static void click(View root, int id, Runnable action) {
        // The id must exist in root, or findViewById returns null and the call throws.
        root.findViewById(id).setOnClickListener(v -> action.run());
    }

    /**
     * Returning the view lets callers pass it straight to shown, as in shown(text(...), ...).
     */
    private static TextView text(View root, int id, CharSequence value) {
        TextView view = root.findViewById(id);
        view.setText(value);
        return view;
    }

    private static void shown(View view, boolean visible) {
        // GONE also frees the view's space in the layout, unlike INVISIBLE.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static String value(View root, int id) {
        // The view must be a TextView, such as an EditText; the text is trimmed at both ends.
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }
}
