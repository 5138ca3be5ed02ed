/*
 * Gathers device and app facts from Android system services and turns them into plain values:
 * battery percent, network kind, signal bars and dBm, battery-optimization and background limits,
 * and granted permissions. Each reader asks the system afresh on every call and keeps no state.
 * When a service or API level is missing, it returns a neutral value such as -1, 0, "none" or
 * false. needsYou folds the fixable checks into one flag, and report calls every reader once to
 * build a nested JSON object.
 */
package net.zalrivo.gateway;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

import org.json.JSONObject;

/** Reads phone facts that keep sending alive. */
final class Health {

    private Health() {}

    /**
     * Holds one battery reading; level stays -1 when the system gives no usable level or scale.
     */
    static final class Battery {
        int level = -1;
        boolean charging;
    }

    static Battery battery(Context context) {
        Battery b = new Battery();
        // A null receiver registers nothing and only returns the sticky battery broadcast, so
        // nothing has to be unregistered; a null result leaves the defaults in place.
        Intent i = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (i == null) return b;
        int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scales the raw level to a rounded percent, for example level 45 on scale 50 gives 90; a
        // negative level or a scale of zero or less keeps -1.
        if (level >= 0 && scale > 0) b.level = Math.round(level * 100f / scale);
        // Any nonzero plug type counts as charging, whatever the power source.
        b.charging = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        return b;
    }

    /** wifi | mobile | none. */
    static String networkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return "none";
        Network active = cm.getActiveNetwork();
        if (active == null) return "none";
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        // A connected network without the internet capability still reports as "none".
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return "none";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
        // Any other transport that has internet, outside the checks above, is reported as "wifi".
        return "wifi";
    }

    static boolean online(Context context) {
        // True whenever networkType finds any internet-capable network.
        return !"none".equals(networkType(context));
    }

    /** 0-4 bars (API 28+), or -1 when unknown. */
    static int signalLevel(Context context) {
        // getSignalStrength needs API 28; below that, and on any thrown error such as a missing
        // permission, the answer is -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return -1;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SignalStrength s = tm == null ? null : tm.getSignalStrength();
            return s == null ? -1 : s.getLevel();
        } catch (Exception e) {
            return -1;
        }
    }

    /** dBm (API 29+), or 0 when unknown. */
    static int signalDbm(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SignalStrength s = tm == null ? null : tm.getSignalStrength();
            if (s == null) return 0;
            List<CellSignalStrength> cells = s.getCellSignalStrengths();
            // Only the first cell entry is read; with no entries the answer is 0, the same value
            // as unknown.
            return cells.isEmpty() ? 0 : cells.get(0).getDbm();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The OS lets the app run in the background without battery optimization. */
    static boolean batteryUnrestricted(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing power service reads as restricted.
        return pm != null
            && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** Android 9+ lets the user restrict the app's background work. */
    static boolean backgroundRestricted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isBackgroundRestricted();
    }

    static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean smsAllowed(Context context) {
        return granted(context, Manifest.permission.SEND_SMS)
            && granted(context, Manifest.permission.RECEIVE_SMS);
    }

    static boolean phoneAllowed(Context context) {
        return granted(context, Manifest.permission.READ_PHONE_STATE);
    }

    static boolean notificationsAllowed(Context context) {
        // On API 33 and up the runtime permission is checked first and a denial ends the check; a
        // missing notification service then counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !granted(context, Manifest.permission.POST_NOTIFICATIONS)) return false;
        NotificationManager nm = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        return nm == null || nm.areNotificationsEnabled();
    }

    /**
     * True when anything a person can fix keeps the app from working.
     */
    static boolean needsYou(Context context) {
        // Any one failing check makes this true; the phone-state permission is not part of it.
        return !smsAllowed(context)
            || !batteryUnrestricted(context)
            || backgroundRestricted(context)
            || !notificationsAllowed(context);
    }

    /** Facts about the phone and the app's state. */
    static JSONObject report(Context context, boolean serviceRunning, String paused) {
        // The JSON put calls can throw, and the catch returns whatever sections were added before
        // the failure.
        JSONObject o = new JSONObject();
        try {
            Battery b = battery(context);
            o.put("battery", new JSONObject()
                .put("level", b.level)
                .put("charging", b.charging));
            o.put("network", new JSONObject()
                .put("type", networkType(context))
                .put("signal_level", signalLevel(context))
                .put("signal_dbm", signalDbm(context)));
            o.put("background", new JSONObject()
                .put("battery_unrestricted", batteryUnrestricted(context))
                .put("background_restricted", backgroundRestricted(context))
                .put("service_running", serviceRunning));
            o.put("permissions", new JSONObject()
                .put("sms", smsAllowed(context))
                .put("phone", phoneAllowed(context))
                .put("notifications", notificationsAllowed(context)));
            o.put("phone", new JSONObject()
                .put("brand", Build.BRAND)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("android", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT));
            o.put("app", new JSONObject()
                .put("version_name", BuildConfig.VERSION_NAME)
                .put("version_code", BuildConfig.VERSION_CODE));
            o.put("sending", new JSONObject()
                .put("paused", paused == null ? "" : paused)
                .put("share_sims", Prefs.shareSims(context))
                .put("speed", Prefs.speed(context)));
        } catch (Exception e) {
            // Send what was built so far.
        }
        return o;
    }
}
