/*
 * Drives the update, invite, problem-report and quick-send screens of MainActivity under
 * Robolectric against a local TestServer, which answers API calls with stubbed bodies and records
 * each request for later checks. Each test opens the activity with a "screen" extra, fills fields
 * and clicks buttons, then polls with TestServer.waitFor because the screens finish their work off
 * the main thread. The update test also builds a real APK with aapt and a self-signed key with
 * keytool. It serves the APK over an HttpsServer and writes its URL and hash to Prefs before the
 * screen opens, so both tools must be on the path.
 */
package net.zalrivo.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14, 20, 21 and 22: the Update, Invite, Report and Quick-send screens. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    /**
     * Gives each test a fresh directory for the manifest, APK and keystore, removed when the test
     * ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The "screen" extra picks what MainActivityTest.launch shows; the values used here are
     * "update", "invite", "report" and "quick".
     */
    private static MainActivity open(String screen) {
        return MainActivityTest.launch(new Intent().putExtra("screen", screen));
    }

    /**
     * Sets the text straight on the view, with no key events, as if the person had typed it.
     */
    private static void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * inheritIO sends the tool's output to the test console so a failing aapt or keytool shows
     * why, and the assertion stops the test at once on a nonzero exit instead of failing later on
     * a missing file.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    /** This app's APK at version 9, as aapt builds it, served over HTTPS with a self-signed certificate. */
    private HttpsServer updateServer() throws Exception {
        // The manifest carries only the package, versionCode 9 and versionName 1.3.0, the same
        // code and name stored as the offer below, so the screen sees a newer build of its own
        // package.
        File manifest = folder.newFile("AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"net.zalrivo.gateway\" android:versionCode=\"9\" android:versionName=\"1.3.0\" />");
        File apk = new File(folder.getRoot(), "zalrivo.apk");
        // Packages the manifest against the framework resources at that fixed path; the run fails
        // here if aapt or that file is absent.
        run("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        File keys = new File(folder.getRoot(), "keys.p12");
        run("keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass", "secret", "-keypass", "secret",
                "-storetype", "PKCS12", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1");
        // One keystore serves both sides: the server presents its key, and the client trusts that
        // same certificate.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, "secret".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // The phone trusts the server's certificate, as a trust store would.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system choose a free port; the real port is read back when the update
        // URL is stored.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // Every request to this path gets the whole APK, with its exact length as the content
        // length.
        server.createContext("/zalrivo.apk", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The hash is taken from the same file that is served, so the download check passes until
        // a test overwrites UPDATE_SHA.
        try (FileInputStream in = new FileInputStream(apk)) {
            // commit writes synchronously, so the offer is in Prefs before the activity opens and
            // reads it.
            Prefs.get(Phone.app()).edit()
                    .putString(Prefs.UPDATE_URL, "https://127.0.0.1:" + server.getAddress().getPort() + "/zalrivo.apk")
                    .putString(Prefs.UPDATE_SHA, AppVersion.sha256Hex(in))
                    .putInt(Prefs.UPDATE_CODE, 9).putString(Prefs.UPDATE_NAME, "1.3.0").commit();
        }
        // The caller must stop the server; the update test does so in its finally block.
        return server;
    }

    @Test
    public void anUpdateIsDownloadedCheckedAndCommittedToAnInstallSession() throws Exception {
        // Runs before the activity opens, because the screen reads the stored offer when it
        // starts.
        HttpsServer https = updateServer();
        try (TestServer server = new TestServer()) {
            // Lets the shadow package manager allow install requests, so the screen can go on past
            // the download.
            shadowOf(Phone.app().getPackageManager()).setCanRequestPackageInstalls(true);
            MainActivity activity = open("update");
            assertEquals("ZalriVo 1.3.0 is ready", MainActivityTest.text(activity, R.id.title));
            activity.findViewById(R.id.go).performClick();
            // Polls for up to 10 s until the status no longer starts with "Downloading".
            TestServer.waitFor(() -> !MainActivityTest.text(activity, R.id.status).startsWith("Downloading"), 10_000);
            assertEquals("Android asks you to confirm.", MainActivityTest.text(activity, R.id.status));
            assertEquals("100%", MainActivityTest.text(activity, R.id.progress_text));
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            // A verified download is expected to leave exactly one install session, named for this
            // app's package.
            assertEquals(1, installer.getAllSessions().size());
            assertEquals("net.zalrivo.gateway", installer.getAllSessions().get(0).getAppPackageName());

            // Plays the installer's callback: a broadcast to Updater.InstallResult with
            // STATUS_PENDING_USER_ACTION and a confirm intent, which the app is expected to start.
            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            Phone.app().sendBroadcast(new Intent(Phone.app(), Updater.InstallResult.class)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, confirm));
            TestServer.waitFor(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null, 5_000);
            assertEquals(confirm.getAction(), shadowOf(Phone.app()).getNextStartedActivity().getAction());

            // Stores a hash of the right length that differs from the served file's hash, so the
            // second download must fail the check.
            Prefs.get(activity).edit().putString(Prefs.UPDATE_SHA, "0".repeat(64)).commit();
            activity.findViewById(R.id.go).performClick();
            TestServer.waitFor(() -> MainActivityTest.text(activity, R.id.status).equals(
                    "The download was damaged. Try again."), 10_000);
            // The failed check adds no session, so the count stays at the one from the first run.
            assertEquals(1, installer.getAllSessions().size());
        } finally {
            // Stopping in finally frees the port and the server thread even when an assertion
            // fails.
            https.stop(0);
        }
    }

    @Test
    public void inviteShowsTheFetchedReferral() throws Exception {
        try (TestServer server = new TestServer()) {
            // Worked numbers: percent 20 and months 3 fill the headline, and balance_minor 1250 in
            // usd shows as $12.50, that is 1250 minor units divided by 100.
            server.on("GET /api/v1/device/referral", 200, "{\"data\":{\"link\":\"https://zalrivo.example/r/ab12\","
                    + "\"percent\":20,\"months\":3,\"level\":20,\"referrals\":5,\"referrals_paid\":3,"
                    + "\"balance_minor\":1250,\"currency\":\"usd\"}}");
            MainActivity activity = open("invite");
            TestServer.waitFor(() -> MainActivityTest.text(activity, R.id.link).startsWith("https://"), 5_000);
            assertEquals("Invite a business. They get 20% back on each of their first 3 paid months.",
                    MainActivityTest.text(activity, R.id.headline));
            assertEquals("Your level: 20%. 2 more paying businesses and you get 35%.",
                    MainActivityTest.text(activity, R.id.level));
            // Called directly, this also checks the singular wording when only one business
            // remains.
            assertEquals("Your level: 20%. 1 more paying business and you get 35%.", InviteText.levelLine(20, 0, 0));
            assertEquals("$12.50 waits to come off your next bill.", MainActivityTest.text(activity, R.id.earned));
            // The fetched JSON is cached in Prefs under REFERRAL_JSON.
            assertEquals("https://zalrivo.example/r/ab12",
                    new JSONObject(Prefs.get(activity).getString(Prefs.REFERRAL_JSON, "")).getString("link"));
            activity.findViewById(R.id.share).performClick();
            // The started activity carries the share intent in EXTRA_INTENT; the text is checked
            // to end with the fetched link.
            Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("paid months: https://zalrivo.example/r/ab12"));
        }
    }

    @Test
    public void aReportIsSentRedactedWithTheLog() throws Exception {
        try (TestServer server = new TestServer()) {
            // Puts a phone number and a token in the app log, so the report's log part can be
            // checked for redaction.
            AppLog.w("ZalriVo.Test", "upload failed for +923001234567 with token=k8s7d6f5g4h3");
            MainActivity activity = open("report");
            activity.findViewById(R.id.send).performClick();
            // With the problem field empty, the click only shows this prompt.
            assertEquals("Write what went wrong first.", MainActivityTest.text(activity, R.id.status));
            type(activity, R.id.problem, "Messages to +923001234567 stay waiting");
            type(activity, R.id.email, "owner@shop.example");
            activity.findViewById(R.id.send).performClick();
            JSONObject sent = server.await("POST /api/v1/device/problem-reports").json();
            assertEquals("report", sent.getString("kind"));
            // The number keeps its country code, its next three digits and its last four; the rest
            // becomes dots.
            assertEquals("Messages to +92 300 ••• 4567 stay waiting", sent.getString("note"));
            assertTrue(sent.getString("log").contains("upload failed for +92 300 ••• 4567 with token=[removed]"));
            // The report also carries a health object that includes the permission states.
            assertTrue(sent.getJSONObject("health").has("permissions"));
            TestServer.waitFor(() -> MainActivityTest.text(activity, R.id.status).startsWith("Sent."), 5_000);
        }
    }

    @Test
    public void quickSendSignsInSendsWithTheSendTokenAndA401SignsOut() throws Exception {
        try (TestServer server = new TestServer()) {
            // An expires_at of 0 is accepted; the name and email come back as the "Signed in as"
            // line.
            server.on("POST /api/v1/device/send-token", 200, "{\"data\":{\"send_token\":\"st-1\",\"expires_at\":0,"
                    + "\"name\":\"Amna\",\"role\":\"owner\",\"email\":\"amna@shop.example\"}}");
            MainActivity activity = open("quick");
            type(activity, R.id.email, "amna@shop.example");
            type(activity, R.id.password, "pw 1");
            activity.findViewById(R.id.sign_in).performClick();
            // The password reaches the server verbatim, inner space included.
            assertEquals("pw 1", server.await("POST /api/v1/device/send-token").json().getString("password"));
            TestServer.waitFor(() -> activity.findViewById(R.id.compose).getVisibility() == View.VISIBLE, 5_000);
            assertEquals("Signed in as Amna (amna@shop.example)", MainActivityTest.text(activity, R.id.who));

            activity.findViewById(R.id.send).performClick();
            // With the number and text empty, the click only shows a toast.
            assertEquals("Write the number and the message first.", ShadowToast.getTextOfLatestToast());
            type(activity, R.id.to_text, "+15550007");
            type(activity, R.id.text, "Your order is ready");
            // Called before the send with its result ignored; the wait after the send looks for a
            // start with ACTION_CHECK_NOW.
            MainActivityTest.serviceActions();
            activity.findViewById(R.id.send).performClick();
            TestServer.Request sent = server.await("POST /api/v1/device/quick-send");
            // Quick send carries both the send token from sign-in and a bearer access token.
            assertEquals("st-1", sent.headers.get("x-send-token"));
            assertEquals("Bearer access-1", sent.headers.get("authorization"));
            assertEquals("Your order is ready", sent.json().getString("text"));
            TestServer.waitFor(() -> MainActivityTest.serviceActions().contains(GatewayForegroundService.ACTION_CHECK_NOW), 5_000);

            // Reprograms the endpoint to 401; the app is expected to show the sign-in panel, add
            // "Please sign in again." to the server's message and drop SEND_TOKEN from Prefs.
            server.on("POST /api/v1/device/quick-send", 401, "{\"message\":\"Your session ended.\"}");
            type(activity, R.id.to_text, "+15550007");
            type(activity, R.id.text, "Again");
            activity.findViewById(R.id.send).performClick();
            TestServer.waitFor(() -> activity.findViewById(R.id.signin).getVisibility() == View.VISIBLE, 5_000);
            assertEquals("Your session ended. Please sign in again.", ShadowToast.getTextOfLatestToast());
            assertFalse(Prefs.get(activity).contains(Prefs.SEND_TOKEN));
        }
    }
}
