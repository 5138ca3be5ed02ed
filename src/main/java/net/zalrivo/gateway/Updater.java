/*
 * Installs the update offered in Prefs, whose URL, SHA-256 and version code are stored there. A
 * background thread downloads the APK into the cache directory, checks its hash, package name and
 * version, then streams it into a PackageInstaller session. Progress and the final outcome are
 * posted to the Listener on the main thread. The session's result broadcast reaches InstallResult,
 * which opens Android's confirmation screen. mayInstall and allowInstallsIntent let callers ask
 * for install permission before starting.
 */
package net.zalrivo.gateway;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Installs the offered update: downloads the APK, checks it against the
 * offered SHA-256, package name and version, and hands it to PackageInstaller,
 * which asks the user to confirm.
 */
final class Updater {

    private Updater() {}

    /**
     * Returns 0 when no update has been offered.
     */
    static int offeredCode(Context context) {
        return Prefs.get(context).getInt(Prefs.UPDATE_CODE, 0);
    }

    static String offeredName(Context context) {
        return Prefs.get(context).getString(Prefs.UPDATE_NAME, "");
    }

    /** Whether the offered version is newer than this build's version code. */
    static boolean available(Context context) {
        return AppVersion.isNewer(BuildConfig.VERSION_CODE, offeredCode(context));
    }

    static boolean mayInstall(Context context) {
        // Before API 26, unknown-source installs are a device-wide setting, so no per-app check
        // applies.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    static Intent allowInstallsIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
    }

    static void downloadAndInstall(Context context, Listener listener) {
        Context app = context.getApplicationContext();
        // Every listener call is posted here, so a listener may touch views directly.
        Handler main = new Handler(Looper.getMainLooper());
        // The offer is read once before the thread starts. A change made during the download does
        // not affect this run.
        String url = Prefs.get(app).getString(Prefs.UPDATE_URL, "");
        String sha256 = Prefs.get(app).getString(Prefs.UPDATE_SHA, "");
        int code = offeredCode(app);
        new Thread(() -> {
            // The same file name is reused, so each download overwrites the last one.
            File file = new File(app.getCacheDir(), "zalrivo-update.apk");
            try {
                download(url, file, percent -> main.post(() -> listener.progress(percent)));
                try (InputStream in = new FileInputStream(file)) {
                    // The hash is checked before the archive is parsed. A mismatch stops the
                    // install.
                    if (!AppVersion.matches(in, sha256)) {
                        main.post(() -> listener.done(false, "The download was damaged. Try again."));
                        return;
                    }
                }
                PackageInfo info = app.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                // This rejects an unparseable archive, another package, or a version below the
                // offer. An offered 9 accepts an archive at 9 or above and rejects 8.
                if (info == null
                        || !app.getPackageName().equals(info.packageName)
                        || versionCode(info) < code) {
                    main.post(() -> listener.done(false, "The download is not this app's new version."));
                    return;
                }
                // Success here means the session was committed. The install itself still waits for
                // the user.
                install(app, file);
                main.post(() -> listener.done(true, "Android asks you to confirm."));
            } catch (Exception e) {
                main.post(() -> listener.done(false,
                        "Could not download the new version. Check the internet and try again."));
            }
        }, "zalrivo-update").start();
    }

    private static long versionCode(PackageInfo info) {
        // From API 28 the long version code is used, which also includes the major part.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static void download(String url, File file, Progress progress) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(30_000);
        try {
            // Any status other than 200 throws, including a redirect, because redirects are not
            // followed here.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            // This is -1 when the server sends no length. In that case no progress is reported.
            long total = connection.getContentLength();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int last = -1;
                long done = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // Multiplying before dividing keeps precision in long arithmetic; 32768 of
                        // 65536 bytes gives 50.
                        int percent = (int) (100 * done / total);
                        // Only changed values are passed on, so the listener gets at most 101
                        // progress calls.
                        if (percent != last) {
                            progress.at(percent);
                            last = percent;
                        }
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void install(Context context, File file) throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restricts the session to this app's package name.
        params.setAppPackageName(context.getPackageName());
        try (PackageInstaller.Session session = installer.openSession(installer.createSession(params))) {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = session.openWrite("zalrivo.apk", 0, file.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                // Flushes the written APK to storage before commit.
                session.fsync(out);
            }
            // The result PendingIntent is mutable because the installer adds status extras to it.
            // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // updates.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(PendingIntent.getBroadcast(context, 4242,
                    new Intent(context, InstallResult.class), flags).getIntentSender());
        }
    }

    interface Listener {
        void done(boolean installed, String message);

        void progress(int percent);
    }

    private interface Progress {
        void at(int percent);
    }

    /** Opens Android's confirmation screen when the install session asks for it. */
    public static class InstallResult extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any status other than pending user action is ignored.
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // NEW_TASK is required because a receiver's context is not an activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirm);
                }
            }
        }
    }
}
