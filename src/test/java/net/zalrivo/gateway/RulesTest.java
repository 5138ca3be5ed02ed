/*
 * Checks the pure rules behind the jobs by calling static helpers with hand-picked inputs at their
 * edges: delivery states, SIM choice under limits, pacing, retry sorting of HTTP codes, notice
 * dedup and times, the message log, API bodies, update offers, redaction, balance texts and the
 * keep-running guide. It runs under Robolectric because MessageLog needs the Application from
 * Phone.app(). The helpers item and ids build notices and flatten rows to ids in order, so list
 * equality also checks order.
 */
package net.zalrivo.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on, one group of cases a rule. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void deliveryTrackerKeepsFinalStatesAndCountsEveryPart() {
        // Tracks two parts; a sent result of 4, which is not RESULT_OK, fails the whole message.
        DeliveryTracker.Snapshot two = DeliveryTracker.Snapshot.sending(2);
        DeliveryTracker.Snapshot failed = DeliveryTracker.onSent(two, 4);
        assertEquals(DeliveryTracker.State.FAILED, failed.state);
        // A failed snapshot is final: later sent and delivered reports return that same object.
        assertSame(failed, DeliveryTracker.onSent(failed, DeliveryTracker.RESULT_OK));
        assertSame(failed, DeliveryTracker.onDelivered(failed, 0));
        // Both parts delivered before the last sent report: delivery wins.
        DeliveryTracker.Snapshot s = DeliveryTracker.onDelivered(DeliveryTracker.onDelivered(two, 0), 0);
        assertEquals(DeliveryTracker.State.DELIVERED, s.state);
        // Two sent reports of -1 give SENT; a delivery status of 32 then leaves the snapshot as it
        // was.
        DeliveryTracker.Snapshot sent = DeliveryTracker.onSent(DeliveryTracker.onSent(two, -1), -1);
        assertEquals(DeliveryTracker.State.SENT, sent.state);
        assertSame(sent, DeliveryTracker.onDelivered(sent, 32));
        assertEquals("Not sent. Check the SIM has SMS balance and signal.", DeliveryTracker.sendFailureReason(1));
        // Text that names no state reads as WAITING.
        assertEquals(DeliveryTracker.State.WAITING, DeliveryTracker.parse("bogus"));
    }

    @Test
    public void simPlannerRespectsTheChosenSimOrTheLeastUsedOneUnderItsLimit() {
        // SIM 1 has a limit of 10 and SIM 2 a limit of 5.
        int[] sims = {1, 2};
        Map<Integer, Integer> limits = Map.of(1, 10, 2, 5);
        // SIM 2 is chosen with the flag false and has used 5 of 5, so nothing is picked and the
        // other SIM is not used instead.
        assertNull(SimPlanner.pick(sims, false, 2, limits, Map.of(2, 5)));
        // A chosen id of 3 that is not among the SIMs yields SIM 1.
        assertEquals(Integer.valueOf(1), SimPlanner.pick(sims, false, 3, limits, Map.of(2, 5)));
        // With the flag true, the least used SIM wins: 3 is below 4, so SIM 2.
        assertEquals(Integer.valueOf(2), SimPlanner.pick(sims, true, 1, limits, Map.of(1, 4, 2, 3)));
        // SIM 2 at 5 of 5 drops out, leaving SIM 1 at 4 of 10.
        assertEquals(Integer.valueOf(1), SimPlanner.pick(sims, true, 2, limits, Map.of(1, 4, 2, 5)));
        assertTrue(SimPlanner.allAtLimit(sims, true, 1, limits, Map.of(1, 10, 2, 5)));
        // An empty SIM list does not count as all at limit, and null usage is accepted.
        assertFalse(SimPlanner.allAtLimit(new int[0], true, 1, limits, null));
        // A limit of 0 still allows sending after 900 sends.
        assertTrue(SimPlanner.canSend(1, Map.of(1, 0), Map.of(1, 900)));
    }

    @Test
    public void pacerWaitsOutTheGapAndNeverStallsOnAClockSetBack() {
        // NORMAL: 500 ms passed and 1500 ms remain, so its gap works out to 2000 ms.
        assertEquals(1500, Pacer.waitMs(Pacer.NORMAL, 10_000, 10_500));
        assertEquals(0, Pacer.waitMs(Pacer.FAST, 10_000, 20_000));
        assertEquals(0, Pacer.waitMs(Pacer.SAFE, 0, 20_000));
        // An unknown mode and a clock 1 s behind the last send still give a finite 5000 ms wait.
        assertEquals(5000, Pacer.waitMs("turbo", 10_000, 9_000));
        assertEquals(Pacer.SAFE, Pacer.normalize(null));
        // 31 messages at SAFE take 3 minutes by this estimate.
        assertEquals(3, Pacer.minutesFor(31, Pacer.SAFE));
    }

    @Test
    public void incomingRetrySortsAnswersIntoKeepPauseOrDrop() {
        assertEquals(IncomingRetry.Outcome.DONE, IncomingRetry.forStatus(201));
        // Status 0, no answer at all, retries like timeouts, conflicts, throttling and server
        // errors.
        for (int code : new int[]{0, 404, 408, 409, 425, 429, 500, 503}) {
            assertEquals(IncomingRetry.Outcome.RETRY, IncomingRetry.forStatus(code));
        }
        assertEquals(IncomingRetry.Outcome.REFUSED, IncomingRetry.forStatus(403));
        assertEquals(IncomingRetry.Outcome.REJECTED, IncomingRetry.forStatus(422));
        // The backoff grows from 10 s at attempt 0 to 60 s at attempt 3 and is capped at 15
        // minutes even at attempt 99.
        assertEquals(10_000, IncomingRetry.backoffMs(0));
        assertEquals(60_000, IncomingRetry.backoffMs(3));
        assertEquals(15 * 60_000, IncomingRetry.backoffMs(99));
        assertTrue(IncomingRetry.decided("skipped_limit"));
        assertFalse(IncomingRetry.decided("queued"));
        assertEquals("legacy-7", IncomingRetry.clientMsgId("legacy-7"));
        // An item exactly KEEP_MS old is still kept; one millisecond more makes it too old.
        assertTrue(IncomingRetry.tooOld(0, IncomingRetry.KEEP_MS + 1));
        assertFalse(IncomingRetry.tooOld(0, IncomingRetry.KEEP_MS));
    }

    private static NoticeFeed.Item item(String id, boolean read) {
        // Only the id and the read flag vary; the type is "news" and the other fields are fixed.
        return new NoticeFeed.Item(id, "news", "t", "x", "", "", 0, read);
    }

    @Test
    public void noticeFeedAnnouncesOnlyFreshUnreadItemsAndRemembersABoundedSet() {
        List<NoticeFeed.Item> items = List.of(item("a", false), item("b", true), item("", false),
                item("c", false), item("d", false), item("e", false), item("f", false));
        // "b" is read, the empty id is skipped and "c" was shown before; "f" is fresh too but not
        // announced.
        NoticeFeed.Plan plan = NoticeFeed.plan(items, Set.of("c"), false);
        assertEquals(List.of("a", "d", "e"), ids(plan.tell, it -> it.id));
        // Read and told ids are all remembered; the empty id never is.
        assertEquals(Set.of("a", "b", "c", "d", "e", "f"), plan.shown);
        // With the last argument true, only "a" is told.
        assertEquals(List.of("a"), ids(NoticeFeed.plan(items, Set.of(), true).tell, it -> it.id));
        LinkedHashSet<String> many = new LinkedHashSet<>();
        for (int i = 0; i < 305; i++) many.add("old" + i);
        // 305 old ids plus "new" make 306; the test expects old0 to old5 to be dropped, which with
        // the oldest going first puts SHOWN_KEEP at 300.
        Set<String> kept = NoticeFeed.plan(List.of(item("new", false)), many, false).shown;
        assertEquals(NoticeFeed.SHOWN_KEEP, kept.size());
        assertFalse(kept.contains("old5"));
        assertTrue(kept.contains("old6") && kept.contains("new"));
        // Ids are trimmed and empty pieces dropped.
        assertEquals(Set.of("x", "y"), NoticeFeed.splitIds(" x,,y "));
        // An account notice whose title starts "Your week" goes to the weekly channel.
        assertEquals(NoticeFeed.CH_WEEK, NoticeFeed.channel("account", "Your week: 120 sent"));
        assertEquals("Your account", NoticeFeed.label("account", "Bill"));
    }

    private static <T> List<String> ids(List<T> items, Function<T, String> id) {
        // Keeps the input order so the list assertions also check order.
        List<String> out = new ArrayList<>();
        for (T item : items) out.add(id.apply(item));
        return out;
    }

    @Test
    public void noticeTimesApplyTheirOffsetAndReadItemsNeedAReadTime() {
        // A +05:30 offset is taken back to UTC, so 10:00 there equals 04:30 Z.
        assertEquals(NoticeSync.time("2026-12-01T04:30:00Z"), NoticeSync.time("2026-12-01T10:00:00+05:30"));
        // Fractional seconds are accepted and a -05:00 offset moves forward five hours.
        assertEquals(NoticeSync.time("2026-12-01T15:00:00Z"), NoticeSync.time("2026-12-01T10:00:00.250-05:00"));
        // Text that is not a time parses to 0.
        assertEquals(0, NoticeSync.time("yesterday"));
        List<NoticeFeed.Item> parsed = NoticeSync.parse("[{\"id\":\"1\",\"read_at\":null},{\"id\":\"2\","
                + "\"read_at\":\"2026-12-01T10:00:00Z\"},7]");
        // The bare 7 in the array is not an object and is skipped; a null read_at means unread.
        assertEquals(2, parsed.size());
        assertFalse(parsed.get(0).read);
        assertTrue(parsed.get(1).read);
    }

    @Test
    public void messageLogListsWhatIsOwedAndRequeuesOnlyFailures() {
        MessageLog log = MessageLog.get(Phone.app());
        log.addWaiting("s", "+1", "sent");
        // A second add with the same id is refused.
        assertFalse(log.addWaiting("s", "+1", "again"));
        log.markSending("s", 2, 1);
        log.applySent("s", DeliveryTracker.RESULT_OK);
        log.addWaiting("f", "+1", "failed");
        log.markFailed("f", "no");
        log.addWaiting("w", "+1", "waiting");
        // "w" is still waiting, so only rows with a result are owed to the server.
        assertEquals(List.of("s", "f"), ids(log.unreported(), row -> row.id));
        log.markReported("s", DeliveryTracker.State.SENT);
        log.applyDelivered("s", 0);
        // A delivery after the SENT report changes the state again, so "s" is owed once more.
        assertEquals(List.of("s", "f"), ids(log.unreported(), row -> row.id));
        // The one markSending call, with 2 and 1, shows up as {2=1} in today's tries.
        assertEquals(Map.of(2, 1), log.triedTodayBySim());
        assertFalse(log.requeue("s"));
        // Only the failed row can be requeued; it goes back to waiting behind "w" and leaves the
        // unreported list.
        assertTrue(log.requeue("f"));
        assertEquals(List.of("f", "w"), ids(log.waiting(), row -> row.id));
        assertEquals(List.of("s"), ids(log.unreported(), row -> row.id));
    }

    @Test
    public void apiResponsesReadWrappedAndBareBodiesAndErrorEnvelopes() {
        assertEquals("t", new Api.Response(200, "{\"data\":{\"access_token\":\"t\"}}").data().optString("access_token"));
        // A body without a "data" wrapper is read as the data itself.
        assertEquals("t", new Api.Response(200, "{\"access_token\":\"t\"}").data().optString("access_token"));
        // Non-JSON gives an empty object, not an exception.
        assertEquals(0, new Api.Response(200, "not json").data().length());
        assertEquals("x", new Api.Response(400, "{\"error\":\"x\"}").errorCode());
        // "code" wins over "error" when both are present.
        assertEquals("c", new Api.Response(400, "{\"code\":\"c\",\"error\":\"x\"}").errorCode());
        assertFalse(new Api.Response(302, "").ok());
        assertEquals(2, new Api.Response(200, "{\"data\":[1,2]}").dataArray().length());
        // A null body reads as 0 for any root field.
        assertEquals(0, new Api.Response(200, null).rootInt("unread"));
    }

    @Test
    public void appVersionTakesOnlyAUsableNewerOfferAndAMatchingDownload() throws Exception {
        String sha = AppVersion.sha256Hex(new ByteArrayInputStream("apk".getBytes(StandardCharsets.UTF_8)));
        // An upper-case hash is accepted as a match.
        assertTrue(AppVersion.usable(9, "1.3.0", "https://x/a.apk", sha.toUpperCase()));
        // A plain http URL, a blank version name or a hash one character short each makes the
        // offer unusable.
        assertFalse(AppVersion.usable(9, "1.3.0", "http://x/a.apk", sha));
        assertFalse(AppVersion.usable(9, " ", "https://x/a.apk", sha));
        assertFalse(AppVersion.usable(9, "1.3.0", "https://x/a.apk", sha.substring(1)));
        // Surrounding spaces and letter case are ignored when the download's hash is compared.
        assertTrue(AppVersion.matches(new ByteArrayInputStream("apk".getBytes(StandardCharsets.UTF_8)),
                " " + sha.toUpperCase() + " "));
        // The same version code is not newer.
        assertFalse(AppVersion.isNewer(8, 8));
    }

    @Test
    public void redactionRemovesBodiesSecretsAndNumbers() {
        String text = Redact.text("{\"to\":\"923001234567\",\"body\":\"pin 4411\",\"access_token\":\"eyJhbGciOi\"}"
                + " Authorization: Bearer abcdefghijkl https://user:pw@host/x");
        // The number is masked, the message body and token values are replaced, the Authorization
        // header and the bearer value are removed, and so are the credentials in the URL; redacted
        // JSON fields gain a space after the colon.
        assertEquals("{\"to\": \"+92 300 ••• 4567\",\"body\": \"[message text removed]\","
                + "\"access_token\": \"[removed]\"} Authorization: [removed] [removed] https://[removed]@host/x", text);
        assertEquals("{\"jid\":\"+92 300 ••• 4567@s.whatsapp.net\"}",
                Redact.text("{\"jid\":\"923001234567@s.whatsapp.net\"}"));
        // In a free note, a local number with a leading 0 is masked the same way, but the text
        // after "body:" is kept.
        assertEquals("call 0300 ••• 4567 body: keep this", Redact.note("call 03001234567 body: keep this"));
    }

    @Test
    public void balanceTextReadsOneAgreedCount() {
        // Thousands separators are read, and the count may come before or after the word SMS.
        assertEquals(1234, BalanceText.smsLeft("You have 1,234 free SMS"));
        assertEquals(1234, BalanceText.smsLeft("SMS: 1234 remaining"));
        // Two different counts make the text ambiguous, so -1.
        assertEquals(-1, BalanceText.smsLeft("100 sms left, sms 200"));
        assertFalse(BalanceText.low("Balance Rs. 20"));
        // Text is cut to 160 characters.
        assertEquals(160, BalanceText.tidy("x".repeat(200)).length());
    }

    @Test
    public void keepRunningGuidePicksTheFamilyAndASafeHelpLink() {
        // A sub-brand maps to its maker's family, a null second name is accepted, and an unknown
        // maker maps to OTHER.
        assertEquals(KeepRunningGuide.Family.XIAOMI, KeepRunningGuide.family("POCO", "Xiaomi"));
        assertEquals(KeepRunningGuide.Family.OPPO, KeepRunningGuide.family("OnePlus", null));
        assertEquals(KeepRunningGuide.Family.OTHER, KeepRunningGuide.family("google", "Google"));
        assertEquals("https://a.example/p", KeepRunningGuide.url("https://a.example", "/p"));
        // A path starting with "//" would name another host, so only the base comes back.
        assertEquals("https://a.example", KeepRunningGuide.url("https://a.example", "//evil.example/p"));
        // A generic model with no maker name is shown as "Android" and its release.
        assertEquals("Android 15", KeepRunningGuide.phoneName("generic", null, "15"));
        // For SAMSUNG at API level 27, the guide has two steps.
        assertEquals(2, KeepRunningGuide.steps(KeepRunningGuide.Family.SAMSUNG, 27).size());
    }
}
