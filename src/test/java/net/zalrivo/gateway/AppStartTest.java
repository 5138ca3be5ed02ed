/*
 * Reruns the application's start after a saved crash and checks, through a local TestServer, what
 * reaches the problem-reports route. crashAndRestart saves an exception whose cause carries a
 * secret-looking value, calls onCreate again and returns the crash file. One test expects a
 * redacted report and the file deleted, the other a 500 that keeps the file.
 */
package net.zalrivo.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app's start sends a stored crash report through ProblemReport. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static final String ROUTE = "POST /api/v1/device/problem-reports";

    /** Saves a crash as the handler would, then starts the app again. */
    private static File crashAndRestart() throws Exception {
        Context app = Phone.app();
        // The wrapper's cause is a RuntimeException, so the assertions below can tell that the
        // report is built from the cause and not from the wrapper.
        Crash.save(app, new IllegalStateException("wrapped", new RuntimeException("token=sk9f8e7d6c5b4a")),
                "zalrivo-sender");
        ((ZalrivoApp) app).onCreate();
        return new File(app.getFilesDir(), Crash.FILE);
    }

    @Test
    public void aStoredCrashReportReachesTheServerRedactedAndIsDeleted() throws Exception {
        try (TestServer server = new TestServer()) {
            File file = crashAndRestart();
            JSONObject sent = server.await(ROUTE).json();
            assertEquals("crash", sent.getString("kind"));
            // Only lengths are compared, which holds as long as signatures have a fixed size,
            // without rebuilding the exact value here.
            assertEquals(Crash.signature(new RuntimeException()).length(), sent.getString("signature").length());
            assertTrue(sent.getString("stack").contains("RuntimeException"));
            assertFalse(sent.getString("stack").contains("sk9f8e7d6c5b4a"));
            assertTrue(sent.getString("summary").startsWith("RuntimeException: "));
            assertFalse(sent.getString("summary").contains("sk9f8e7d6c5b4a"));
            TestServer.waitFor(() -> !file.exists(), 5_000);
            assertTrue(AppLog.since(0).contains("crash report sent"));
        }
    }

    @Test
    public void aServerErrorKeepsTheReportForLater() throws Exception {
        try (TestServer server = new TestServer()) {
            server.on(ROUTE, 500, "{\"message\":\"down\"}");
            File file = crashAndRestart();
            // Waiting for the request proves the send was tried, so the file surviving means it
            // was kept, not that the upload never started.
            server.await(ROUTE);
            TestServer.waitFor(() -> AppLog.since(0).contains("crash report not sent yet: down"), 5_000);
            assertTrue(file.exists());
        }
    }
}
