/*
 * Maps a phone's brand and manufacturer onto one vendor family. From that family it supplies the
 * guide's title and reason, the steps, the vendor settings screens to try, a short key and the
 * help article path. family is the entry point whose result every other family method takes, and
 * steps also takes the SDK level to pick its wording. phoneName and url are standalone helpers for
 * a display name and a help link. All methods are pure and hold no state.
 */
package net.zalrivo.gateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Chooses the right settings path for a phone.
 *
 * <p>Everything here is plain logic without Android calls.
 */
final class KeepRunningGuide {

    private static final String HUB = "/learn/troubleshoot/turn-off-battery-optimization-android#";

    private KeepRunningGuide() {}

    /** The handful of vendors that need their own steps. */
    enum Family {
        /**
         * OTHER covers every phone that no needle matches.
         */
        XIAOMI, SAMSUNG, OPPO, VIVO, TRANSSION, HUAWEI, OTHER
    }

    /** Key for the stopped-app guide. */
    static final String KEEPS_STOPPING = "keeps_stopping";

    /** Map brand and manufacturer onto one family. */
    static Family family(String brand, String manufacturer) {
        // Nulls become empty strings, and both values are lower-cased with a fixed locale so
        // matching does not depend on the device language.
        String b = (brand == null ? "" : brand).toLowerCase(Locale.US);
        String m = (manufacturer == null ? "" : manufacturer).toLowerCase(Locale.US);
        // Joining both values with a space lets a needle match in either field, so an unmatched
        // brand can still be classified by its manufacturer.
        String both = b + " " + m;
        // Needles match as substrings and the checks run in this order, so text that holds needles
        // of two families goes to the earlier one, and a needle inside a longer word still
        // matches.
        if (has(both, "xiaomi", "redmi", "poco")) return Family.XIAOMI;
        if (has(both, "samsung")) return Family.SAMSUNG;
        if (has(both, "oppo", "realme", "oneplus")) return Family.OPPO;
        if (has(both, "vivo", "iqoo")) return Family.VIVO;
        if (has(both, "infinix", "tecno", "itel", "transsion")) return Family.TRANSSION;
        if (has(both, "huawei", "honor")) return Family.HUAWEI;
        return Family.OTHER;
    }

    /** The phone's product name, with the Android version appended when known. */
    static String phoneName(String brand, String marketingName, String androidVersion) {
        // The marketing name wins when it has non-space text; otherwise the brand is used as given
        // and may be null.
        String name = marketingName == null || marketingName.trim().isEmpty()
            ? brand : marketingName.trim();
        String cleanName = name == null ? "" : name.trim().toLowerCase(Locale.US);
        // Empty names and the placeholders android, generic and unknown, in any case, give a
        // generic label instead.
        boolean unnamed = cleanName.isEmpty() || cleanName.equals("android")
            || cleanName.equals("generic") || cleanName.equals("unknown");
        boolean hasVersion = androidVersion != null && !androidVersion.isEmpty();
        if (unnamed) {
            // For example no usable name with version "V" gives "Android V", and with no version
            // it gives "Android phone".
            return hasVersion ? "Android " + androidVersion : "Android phone";
        }
        // Only the first character is upper-cased and the rest keep their case, so a marketing
        // name " acme x1 " becomes "Acme x1".
        String base = name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1);
        return hasVersion ? base + ", Android " + androidVersion : base;
    }

    /** Title of the guide for this family. */
    static String title(Family family) {
        // Every family has a case here; the return after the switch exists only to satisfy the
        // compiler.
        switch (family) {
            case XIAOMI: return "More switches on Xiaomi phones";
            case SAMSUNG: return "One more list on Samsung";
            case OPPO: return "More switches on Oppo, Realme and OnePlus";
            case VIVO: return "More switches on Vivo";
            case TRANSSION: return "More switches on Infinix, Tecno and itel";
            case HUAWEI: return "More switches on Huawei and Honor";
            case OTHER: return "Check the app's battery setting";
        }
        return "Check the app's battery setting";
    }

    /** One sentence that explains the vendor behavior. */
    static String why(Family family) {
        // As in title, every family is covered and the trailing return repeats the OTHER sentence.
        switch (family) {
            case XIAOMI: return "Xiaomi phones have their own battery saver on top of Android.";
            case SAMSUNG: return "Samsung puts apps it thinks are unused to sleep.";
            case OPPO: return "These phones stop apps that start by themselves.";
            case VIVO: return "Vivo phones stop apps that use power in the background.";
            case TRANSSION: return "Phone Master on these phones closes apps to save battery.";
            case HUAWEI: return "These phones decide by themselves which apps may run.";
            case OTHER: return "Most phones need only this.";
        }
        return "Most phones need only this.";
    }

    /** The steps to follow on this family. */
    static List<String> steps(Family family, int sdk) {
        // Arrays.asList returns fixed-size lists, so callers cannot add or remove steps.
        switch (family) {
            case XIAOMI:
                // The battery step wording switches at SDK 34.
                return Arrays.asList(
                    "Open Settings, Apps, Manage apps, ZalriVo.",
                    sdk >= 34 ? "Tap Battery, then No restrictions."
                        : "Tap Battery saver, then No restrictions.",
                    "Turn on Autostart.",
                    "Open recent apps, press and hold ZalriVo, and tap the lock.");
            case SAMSUNG:
                // Below SDK 28 this family gets an older two-step path instead of the three steps
                // below.
                if (sdk < 28) {
                    return Arrays.asList(
                        "Open Settings, Device maintenance, Battery.",
                        "Tap Unmonitored apps and add ZalriVo.");
                }
                return Arrays.asList(
                    "Open Settings, Battery (or Battery and device care), Background usage limits.",
                    "Tap Never sleeping apps and add ZalriVo.",
                    "Open Settings, Apps, ZalriVo, Battery, and choose Unrestricted.");
            case OPPO:
                return Arrays.asList(
                    "Open Settings, Apps, App management, ZalriVo.",
                    "Turn on Allow auto launch.",
                    "Tap Battery usage and turn on Allow background activity.");
            case VIVO:
                return Arrays.asList(
                    "Open Settings, Battery, Background power consumption management.",
                    "Find ZalriVo and choose Allow.",
                    "Open i Manager, App manager, Autostart manager, and turn on ZalriVo.");
            case TRANSSION:
                return Arrays.asList(
                    "Open Phone Master (or Settings), App management, Auto-start, and turn on ZalriVo.",
                    "Open Settings, Battery, App power saving, and choose Don't restrict for ZalriVo.",
                    "Open recent apps, pull ZalriVo down, and tap the lock.");
            case HUAWEI:
                return Arrays.asList(
                    "Open Settings, Battery, App launch.",
                    "Find ZalriVo and turn off Manage automatically.",
                    "Turn on Auto-launch, Secondary launch and Run in background.");
            case OTHER:
                return Arrays.asList(
                    "Open Settings, Apps, ZalriVo.",
                    "Tap Battery and choose Unrestricted (or Don't optimize).");
        }
        // Reached only when no case matches; it gives an empty list.
        return Arrays.asList();
    }

    /** Component pairs worth trying, in order. */
    static List<String[]> settingsPages(Family family) {
        // Each entry is a package name followed by an activity class name, in the order to try
        // them; a fresh mutable list is built on every call.
        List<String[]> pages = new ArrayList<>();
        switch (family) {
            case XIAOMI:
                pages.add(new String[]{"com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"});
                pages.add(new String[]{"com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"});
                break;
            case SAMSUNG:
                pages.add(new String[]{"com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.BatteryActivity"});
                pages.add(new String[]{"com.samsung.android.sm",
                    "com.samsung.android.sm.ui.battery.BatteryActivity"});
                break;
            case OPPO:
                pages.add(new String[]{"com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"});
                pages.add(new String[]{"com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"});
                pages.add(new String[]{"com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity"});
                break;
            case VIVO:
                pages.add(new String[]{"com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"});
                pages.add(new String[]{"com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"});
                break;
            case TRANSSION:
                pages.add(new String[]{"com.transsion.phonemaster",
                    "com.cyin.himgr.autostart.AutoStartActivity"});
                break;
            case HUAWEI:
                pages.add(new String[]{"com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"});
                pages.add(new String[]{"com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"});
                pages.add(new String[]{"com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"});
                break;
            // OTHER has no vendor screens, so its list stays empty.
            case OTHER:
                break;
        }
        return pages;
    }

    /** A short key for the family. */
    static String key(Family family) {
        // Lower-case keys, one for each family, with the same fallback as the other switches.
        switch (family) {
            case XIAOMI: return "xiaomi";
            case SAMSUNG: return "samsung";
            case OPPO: return "oppo";
            case VIVO: return "vivo";
            case TRANSSION: return "transsion";
            case HUAWEI: return "huawei";
            case OTHER: return "other";
        }
        return "other";
    }

    /** The article to open about this phone. A path, needs the site origin. */
    static String articlePath(Family family) {
        // Paths need the site origin in front, and all but one point by fragment to sections of
        // one shared article.
        switch (family) {
            case SAMSUNG:
                return "/learn/troubleshoot/samsung-battery-optimization";
            case XIAOMI:
                return HUB + "xiaomi-redmi-poco";
            case OPPO:
                return HUB + "oppo-realme-oneplus";
            case VIVO:
                return HUB + "vivo";
            case TRANSSION:
                return HUB + "infinix-tecno-itel";
            case HUAWEI:
                return HUB + "huawei-honor";
            case OTHER:
                return HUB + "pixel-and-other-android";
        }
        // Matches the OTHER path.
        return HUB + "pixel-and-other-android";
    }

    /** The article about keeping the app running in the background. */
    static String keepsStoppingPath() {
        return "/learn/troubleshoot/keep-app-running-in-background-android";
    }

    /**
     * A help URL: absolute https, origin-relative, or empty. Anything else
     * gives the origin alone.
     */
    static String url(String origin, String pathOrUrl) {
        // Null or empty input gives the origin alone.
        if (pathOrUrl == null || pathOrUrl.isEmpty()) return origin;
        // Absolute https URLs pass through unchanged, whatever their host.
        if (pathOrUrl.startsWith("https://")) return pathOrUrl;
        if (pathOrUrl.startsWith("/") && !pathOrUrl.startsWith("//")) {
            return origin + pathOrUrl;
        }
        return origin;
    }

    private static boolean has(String haystack, String... needles) {
        // Returns true on the first contained needle; with no needles the result is false.
        for (String n : needles) if (haystack.contains(n)) return true;
        return false;
    }
}
