/*
 * Runs a SIM's configured USSD balance code and reports through Answer exactly once. check answers
 * at once when the platform, code, SIM or CALL_PHONE permission is missing. Otherwise it races the
 * carrier's callback against a 30-second timer on the main thread, and an AtomicBoolean decides
 * which one answers. A successful reply is tidied and stored per SIM, where lastReply and lastAt
 * read it back.
 */
package net.zalrivo.gateway;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks each SIM how much SMS it has left by running its USSD code.
 */
final class Balance {
    private Balance() {
    }

    interface Answer {
        /** @param ok whether the carrier answered at all */
        void got(int sim, String answer, boolean ok);
    }

    /** The USSD request API exists from Android 8.0. */
    static boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    static boolean allowed(Context c) {
        return Health.granted(c, Manifest.permission.CALL_PHONE);
    }

    static String lastReply(Context c, int sim) {
        // The key ends in the SIM number, matching what check stores.
        String text = Prefs.get(c).getString(Prefs.BALANCE_REPLY_PREFIX + sim, "");
        return text == null ? "" : text;
    }

    static long lastAt(Context c, int sim) {
        // 0 means no reply has ever been stored for this SIM.
        return Prefs.get(c).getLong(Prefs.BALANCE_AT_PREFIX + sim, 0L);
    }

    static void check(Context context, int sim, Answer answer) {
        // Uses the application context because the timer and callback may run after the caller's
        // context is gone.
        Context app = context.getApplicationContext();
        String code = Prefs.balanceCode(app, sim);
        final Sims.Sim info = Sims.find(app, sim);
        // Any missing prerequisite answers at once with an empty reply and ok false, before a
        // timer is set.
        if (!supported() || code.isEmpty() || info == null || !allowed(app)) {
            answer.got(sim, "", false);
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // Whichever of timeout, reply, failure or exception sets this first gets to answer. The
        // timer is never cancelled, but once done is set it does nothing.
        AtomicBoolean done = new AtomicBoolean(false);
        // Give up when the carrier does not answer within 30 seconds.
        handler.postDelayed(() -> {
            if (done.compareAndSet(false, true)) {
                answer.got(sim, "The mobile company did not answer. Try again later.", false);
            }
        }, 30_000);
        try {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            // The request is bound to this SIM's subscription, so the code runs on that SIM rather
            // than the default one.
            tm.createForSubscriptionId(info.subId).sendUssdRequest(code,
                    new TelephonyManager.UssdResponseCallback() {
                        @Override
                        public void onReceiveUssdResponse(TelephonyManager t,
                                                          String request, CharSequence response) {
                            if (!done.compareAndSet(false, true)) return;
                            String reply = BalanceText.tidy(response == null ? "" : response.toString());
                            Prefs.get(app).edit()
                                    .putString(Prefs.BALANCE_REPLY_PREFIX + sim, reply)
                                    .putLong(Prefs.BALANCE_AT_PREFIX + sim, System.currentTimeMillis())
                                    .apply();
                            answer.got(sim, reply, true);
                        }

                        @Override
                        public void onReceiveUssdResponseFailed(TelephonyManager t,
                                                                String request, int failure) {
                            if (done.compareAndSet(false, true)) {
                                answer.got(sim, "The mobile company did not answer. Try again later.", false);
                            }
                        }
                    }, handler);
        } catch (SecurityException e) {
            // A permission error answers with empty text, unlike the carrier-timeout message the
            // other failures give.
            if (done.compareAndSet(false, true)) answer.got(sim, "", false);
        } catch (Exception e) {
            if (done.compareAndSet(false, true)) {
                answer.got(sim, "The mobile company did not answer. Try again later.", false);
            }
        }
    }
}
