/*
 * Tests the SIMs, Settings, Permissions and Keep-running screens of MainActivity, each opened
 * through MainActivityTest.launch with a "screen" extra. Every test opens its own TestServer
 * first, which points Prefs at a loopback server and links the phone with the token "access-1".
 * Each test then checks what the screen shows, what it stores in Prefs, which service actions it
 * queues or which request reaches the server. sim() indexes the rows of R.id.list, so index 0 is
 * SIM 1.
 */
package net.zalrivo.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** Jobs 9, 15, 10, 3, 17 and 16: the SIMs, Settings, Permissions and Keep-running screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Carrier.class)
public class SettingsScreensTest {

    private static MainActivity open(String screen) {
        return MainActivityTest.launch(new Intent().putExtra("screen", screen));
    }

    /**
     * Works only on a screen that has R.id.list. On any other screen, findViewById returns null
     * and getChildAt throws.
     */
    private static View sim(MainActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.list)).getChildAt(index);
    }

    /**
     * The edit only queues ACTION_SETTINGS_CHANGED. Phone.startNext runs that queued start on a
     * real service, and that service sends the PUT.
     */
    @Test
    public void aLimitEditedOnSimsReachesTheServer() throws Exception {
        try (TestServer server = new TestServer()) {
            Phone.grantAll();
            Phone.twoSims();
            MainActivity activity = open("sims");
            // Checks the row label first, so the limit is known to be set on the second SIM.
            assertEquals("SIM 2 · Zong", MessagesNewsTest.text(sim(activity, 1), R.id.sim_text));
            EditText limit = sim(activity, 1).findViewById(R.id.limit);
            limit.setText("40");
            limit.onEditorAction(EditorInfo.IME_ACTION_DONE);
            ServiceController<GatewayForegroundService> service =
                    Phone.startNext(GatewayForegroundService.ACTION_SETTINGS_CHANGED);
            try {
                JSONObject sent = server.await("PUT /api/v1/device/settings").json();
                // Limits are keyed by SIM number as a string, so SIM 2 with 40 is {"2": 40}.
                assertEquals(40, sent.getJSONObject("daily_limits").getInt("2"));
                // The read defaults to true, so a missing flag also counts as still pending. The
                // wait passes only once the service has cleared it after the PUT.
                TestServer.waitFor(() -> !Prefs.get(activity).getBoolean(Prefs.SETTINGS_PENDING, true), 5_000);
            } finally {
                // The service is destroyed even when an assertion fails, so it cannot run on into
                // later tests.
                service.destroy();
            }
        }
    }

    @Test
    public void aBalanceCheckShowsTheCarriersAnswerAndASimWithoutACodeSaysWhy() throws Exception {
        try (TestServer server = new TestServer()) {
            Phone.grantAll();
            Phone.twoSims();
            // A balance code is stored only for SIM 1, under BALANCE_CODE_PREFIX + 1. SIM 2 is
            // left without one for the second half of the test.
            Prefs.get(Phone.app()).edit().putString(Prefs.BALANCE_CODE_PREFIX + 1, "*123#").commit();
            // The Carrier shadow gives this reply to the USSD request. The double space is there
            // to check that it gets collapsed.
            Carrier.reply = "Dear customer,  you have 35 free SMS left.";
            MainActivity activity = open("sims");
            sim(activity, 0).findViewById(R.id.check).performClick();
            // The answer comes asynchronously, so the test waits for the derived line rather than
            // checking at once.
            TestServer.waitFor(() -> MessagesNewsTest.text(sim(activity, 0), R.id.balance).contains("35 SMS left"), 5_000);
            // The first line is the reply with the two spaces collapsed to one. The second line is
            // worked out from the 35 in it: "35 SMS left", plus a low-balance warning.
            assertEquals("Dear customer, you have 35 free SMS left.\n35 SMS left. Low: top up soon.",
                    MessagesNewsTest.text(sim(activity, 0), R.id.balance));
            // The stored reply is for SIM 1 and is also collapsed.
            assertEquals("Dear customer, you have 35 free SMS left.", Balance.lastReply(activity, 1));
            // With no code for SIM 2, the answer appears at once without a wait, and it explains
            // why nothing was checked.
            sim(activity, 1).findViewById(R.id.check).performClick();
            assertEquals("ZalriVo has no balance code for this SIM yet.",
                    MessagesNewsTest.text(sim(activity, 1), R.id.balance));
        }
    }

    @Test
    public void aSpeedChangeIsStoredAsPendingForTheService() throws Exception {
        try (TestServer server = new TestServer()) {
            MainActivity activity = open("settings");
            // This call's result is dropped, so that the later call is expected to hold only the
            // action queued by the tap.
            MainActivityTest.serviceActions();
            // The tap stores the speed and flags the settings pending, leaving the upload to the
            // service.
            activity.findViewById(R.id.speed_fast).performClick();
            assertEquals(Pacer.FAST, Prefs.speed(activity));
            assertTrue(Prefs.get(activity).getBoolean(Prefs.SETTINGS_PENDING, false));
            assertEquals(List.of(GatewayForegroundService.ACTION_SETTINGS_CHANGED), MainActivityTest.serviceActions());
        }
    }

    @Test
    public void unlinkTellsTheServerForgetsTheTokensAndShowsPair() throws Exception {
        try (TestServer server = new TestServer()) {
            MainActivity activity = open("settings");
            activity.findViewById(R.id.unlink).performClick();
            // TestServer lowercases header names, which is why the lookup uses "authorization".
            // The bearer value is the token the TestServer constructor stored.
            assertEquals("Bearer access-1", server.await("DELETE /api/v1/device").headers.get("authorization"));
            // The pair screen's code field appearing shows that unlink returned the app to
            // pairing.
            TestServer.waitFor(() -> activity.findViewById(R.id.code) != null, 5_000);
            // Both tokens are read with "" as the default, so a key that was removed and a key set
            // to empty both pass.
            assertEquals("", Prefs.token(activity));
            assertEquals("", Prefs.get(activity).getString(Prefs.REFRESH_TOKEN, ""));
            // Unlinking must also ask Android to stop the gateway service.
            Intent stopped = shadowOf(Phone.app()).getNextStoppedService();
            assertEquals(GatewayForegroundService.class.getName(), stopped.getComponent().getClassName());
        }
    }

    @Test
    public void permissionsShowAGrantAndTellTheService() throws Exception {
        try (TestServer server = new TestServer()) {
            MainActivity activity = open("permissions");
            // Before the grant, the SMS row shows its allow button and hides the granted mark.
            assertEquals(View.GONE, activity.findViewById(R.id.ok_sms).getVisibility());
            activity.findViewById(R.id.allow_sms).performClick();
            // SEND_SMS and RECEIVE_SMS are asked for together and in that order.
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            assertArrayEquals(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, asked);
            // Robolectric answers no dialog, so the test grants the permissions itself and then
            // delivers the result by hand.
            Phone.grant(asked);
            MainActivityTest.serviceActions();
            activity.onRequestPermissionsResult(7, asked,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ok_sms).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.allow_sms).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.allow_phone).getVisibility());
            // After the grant, the service is told to send a heartbeat and to report SIMs, in that
            // order.
            assertEquals(List.of(GatewayForegroundService.ACTION_HEARTBEAT_NOW, GatewayForegroundService.ACTION_SIMS_NOW),
                    MainActivityTest.serviceActions());
        }
    }

    @Test
    public void keepRunningShowsASamsungPhonesStepsAndOpensItsGuide() throws Exception {
        try (TestServer server = new TestServer()) {
            // Brand and manufacturer both name the phone maker, which selects that maker's title
            // and steps.
            ShadowBuild.setBrand("samsung");
            ShadowBuild.setManufacturer("samsung");
            MainActivity activity = open("keep");
            assertEquals("One more list on Samsung", MainActivityTest.text(activity, R.id.maker_title));
            assertTrue(MainActivityTest.text(activity, R.id.steps).startsWith("1. Open Settings, Battery"));
            activity.findViewById(R.id.guide).performClick();
            // The guide is a VIEW intent to a page under the server's own base URL.
            Intent guide = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, guide.getAction());
            assertEquals(Prefs.baseUrl(activity) + "/learn/troubleshoot/samsung-battery-optimization",
                    guide.getDataString());
            // The setting button starts an activity in the maker's own package.
            activity.findViewById(R.id.open_setting).performClick();
            assertEquals("com.samsung.android.lool",
                    shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
            assertNotNull(activity.findViewById(R.id.battery_allow));
            // The battery allow button stays shown next to the maker's steps.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.battery_allow).getVisibility());
        }
    }
}
