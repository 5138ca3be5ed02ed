/*
 * Checks the Messages screen's filters and retry and the News screen's feed and read reports,
 * through MainActivity launched with a screen extra. Both screens fill the same list container,
 * read through list, and each row's fields are read with text. Retry goes through the message log
 * and a service start, drained and checked with MainActivityTest.serviceActions.
 */
package net.zalrivo.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 19 and 12: the Messages screen with its retry, and the News screen. */
@RunWith(RobolectricTestRunner.class)
public class MessagesNewsTest {

    static ViewGroup list(MainActivity activity) {
        return activity.findViewById(R.id.list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void messagesFilterAndAFailedMessageIsSentAgain() throws Exception {
        try (TestServer server = new TestServer()) {
            MessageLog log = MessageLog.get(Phone.app());
            log.addWaiting("m-a", "+15550001", "waiting one");
            log.addWaiting("m-b", "+15550002", "failed one");
            log.markFailed("m-b", "Not sent: no signal.");
            log.addReceived("+15550003", "incoming one", 1, 0, true);
            MainActivity activity = MainActivityTest.launch(new Intent().putExtra("screen", "messages"));
            // All three rows show unfiltered: one waiting, one failed and one received.
            assertEquals(3, list(activity).getChildCount());

            ((ViewGroup) activity.findViewById(R.id.filters)).getChildAt(4).performClick();
            // Filter index 4 is expected to leave only the failed row.
            View row = list(activity).getChildAt(0);
            assertEquals(1, list(activity).getChildCount());
            assertEquals("To +15550002", text(row, R.id.who));
            assertEquals("Not sent: no signal.", text(row, R.id.reason));
            // Drains earlier service starts so only the retry's start is compared.
            MainActivityTest.serviceActions();
            row.findViewById(R.id.retry).performClick();
            assertEquals(DeliveryTracker.State.WAITING, log.find("m-b").state);
            assertEquals(List.of(GatewayForegroundService.ACTION_CHECK_NOW), MainActivityTest.serviceActions());
            assertEquals(0, list(activity).getChildCount());
            // Back in WAITING, the row leaves the failed filter, so the list is empty and the
            // empty view is shown.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

            ((ViewGroup) activity.findViewById(R.id.filters)).getChildAt(5).performClick();
            assertEquals("From +15550003", text(list(activity).getChildAt(0), R.id.who));
            // Filter index 5 shows received rows, which offer no retry.
            assertEquals(View.GONE, list(activity).getChildAt(0).findViewById(R.id.retry).getVisibility());
        }
    }

    @Test
    public void newsShowsTheFeedReportsTheOpenedNoticeAndMarksAllRead() throws Exception {
        try (TestServer server = new TestServer()) {
            server.on("GET /api/v1/device/notices", 200, "{\"notices\":["
                    + "{\"id\":\"n1\",\"kind\":\"offer\",\"title\":\"Half price\",\"text\":\"This week only\","
                    + "\"button_text\":\"See offer\",\"button_link\":\"https://zalrivo.example/offer\"},"
                    + "{\"id\":\"n2\",\"kind\":\"account\",\"title\":\"Your week\",\"text\":\"120 sent\","
                    + "\"button_text\":\"Open\",\"button_link\":\"http://plain.example\"}],\"unread\":2}");
            // notice_id n1 in the intent reports that notice as read when the screen opens.
            MainActivity activity = MainActivityTest.launch(
                    new Intent().putExtra("screen", "news").putExtra("notice_id", "n1"));
            server.await("POST /api/v1/device/notices/n1/read");
            TestServer.waitFor(() -> list(activity).getChildCount() == 2, 5_000);
            View offer = list(activity).getChildAt(0);
            assertEquals("Offer", text(offer, R.id.kind));
            assertEquals("See offer", text(offer, R.id.action));
            // For the account notice the kind field shows its title rather than a kind label.
            assertEquals("Your week", text(list(activity).getChildAt(1), R.id.kind));
            // The account notice's action is hidden; its link is plain http, unlike the offer's.
            assertEquals(View.GONE, list(activity).getChildAt(1).findViewById(R.id.action).getVisibility());

            // Tapping a row reports that notice as read.
            list(activity).getChildAt(1).performClick();
            server.await("POST /api/v1/device/notices/n2/read");
            activity.findViewById(R.id.done).performClick();
            server.await("POST /api/v1/device/notices/read-all");
            // done hides once read-all has been answered, and the unread count drops to 0.
            TestServer.waitFor(() -> activity.findViewById(R.id.done).getVisibility() == View.GONE, 5_000);
            assertEquals(0, NoticeSync.unread(activity));
            // n1 was reported once, on opening, and not again when the list was shown.
            assertTrue(server.got("POST /api/v1/device/notices/n1/read").size() == 1);
        }
    }
}
