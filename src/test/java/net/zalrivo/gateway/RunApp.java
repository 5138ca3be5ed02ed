/*
 * Runs the whole app inside Robolectric against a live server for a set time, playing the person,
 * Android and the radio, then prints what happened and saves screenshots. run() puts the server
 * URL in Prefs and, if asked, trusts a certificate, then sets up the phone, starts MainActivity
 * and links with a code when one is given. Only run(int, ...) moves time forward. Each pass idles
 * the main looper, hands queued service starts to one GatewayForegroundService controller, and
 * answers any SMS left on either SIM. The activity and service controllers are fields, so the
 * loop, open(), save() and the teardown share them. The NATIVE graphics mode is what lets save()
 * draw real pixels at the w400dp-h760dp size.
 */
package net.zalrivo.gateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The start: runs the app in its host, Robolectric, against a server (the stand-in in stubs/),
 * doing Android's part and no more. Not part of `mvn test`; run as
 * mvn -q test -Dtest=RunApp -Dserver=URL [-Dcode=C] [-Dseconds=N] [-Dincoming=NUMBER:TEXT]
 *     [-Dussd=TEXT] [-Dscreens=home,messages,...] [-Dtrust=cert.pem]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Carrier.class, qualifiers = "w400dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    /**
     * Built once in run(). open() switches screens by sending new intents to this same activity,
     * not by launching another.
     */
    private ActivityController<MainActivity> activity;
    /**
     * Null until the app first asks for the service. startServices() creates it then and sets it
     * back to null once the service is stopped, so a later start builds a fresh one.
     */
    private ServiceController<GatewayForegroundService> service;

    @Test
    public void run() throws Exception {
        // The log dump at the end covers entries from this moment on.
        long started = System.currentTimeMillis();
        Prefs.get(Phone.app()).edit().putString(Prefs.BASE_URL, System.getProperty("server", "http://127.0.0.1:8080")).commit();
        // This must come before any HTTPS request, because trust() only changes the socket factory
        // for connections opened after it.
        if (System.getProperty("trust") != null) trust(new File(System.getProperty("trust")));
        // Android's part: yes to every permission dialog and to the battery exemption, two SIMs,
        // a network and an Android id.
        Phone.grantAll();
        shadowOf(Phone.app().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(Phone.app().getPackageName(), true);
        Phone.twoSims();
        Phone.online();
        Settings.Secure.putString(Phone.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a51f0c2e9b7d4e13");
        // Stays empty when -Dussd is absent, and an empty reply later skips the balance check.
        Carrier.reply = System.getProperty("ussd", "");

        // setup() takes the activity through create, start and resume, so its views exist before
        // findViewById is called.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        String code = System.getProperty("code");
        // The code is typed and go is tapped only if the phone is not linked yet. Up to 15 seconds
        // are then given for Prefs to report it linked.
        if (code != null && !Prefs.linked(Phone.app())) {
            ((TextView) activity.get().findViewById(R.id.code)).setText(code);
            activity.get().findViewById(R.id.go).performClick();
            run(15, () -> Prefs.linked(Phone.app()));
            System.out.println(Prefs.linked(Phone.app()) ? "linked"
                    : "not linked: " + ((TextView) activity.get().findViewById(R.id.error)).getText());
        }
        String incoming = System.getProperty("incoming");
        // A limit of 2 keeps later colons in the text. For example, "+15550001:hi: there" gives
        // the number "+15550001" and the text "hi: there". Input with no colon sends nothing. The
        // SMS arrives on SIM 1, stamped now.
        if (incoming != null && incoming.contains(":")) {
            String[] sms = incoming.split(":", 2);
            Phone.app().sendBroadcast(Phone.received(sms[0], sms[1], System.currentTimeMillis(), Phone.SUB1));
        }
        // The done check never returns true, so this always lasts the full -Dseconds, 30 by
        // default.
        run(Integer.parseInt(System.getProperty("seconds", "30")), () -> false);
        if (!Carrier.reply.isEmpty()) {
            // A person taps Check on SIM 1; the carrier answers.
            open("sims");
            // Row 0 of the list is SIM 1. If the list is missing or empty, no tap happens, and the
            // carrier's answer then gets 3 seconds.
            ViewGroup sims = activity.get().findViewById(R.id.list);
            if (sims != null && sims.getChildCount() > 0) sims.getChildAt(0).findViewById(R.id.check).performClick();
            run(3, () -> false);
        }

        File out = new File("target/run");
        out.mkdirs();
        // Each name is opened, given 2 seconds to settle and drawn to target/run/<name>.png. Names
        // are trimmed, so " sims" saves as sims.png, and blank entries such as the middle of
        // "home,,sims" are skipped.
        for (String screen : System.getProperty("screens", "home").split(",")) {
            if (screen.isBlank()) continue;
            open(screen.trim());
            run(2, () -> false);
            File png = new File(out, screen.trim() + ".png");
            save(activity.get(), png);
            System.out.println("screen: " + png.getPath());
        }
        // The status notification is looked up by its id. It is null if the app never posted one,
        // and then nothing is printed.
        Notification status = shadowOf(Phone.app().getSystemService(NotificationManager.class))
                .getNotification(Notices.STATUS_ID);
        if (status != null) {
            System.out.println("status: " + status.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + status.extras.getString(Notification.EXTRA_TEXT));
        }
        MessageLog.Counts today = MessageLog.get(Phone.app()).today();
        System.out.println("today: " + today.sent + " sent, " + today.delivered + " delivered, " + today.failed
                + " failed, " + today.waiting + " waiting; " + MessageLog.get(Phone.app()).incomingWaiting()
                + " received waiting");
        System.out.println("log:\n" + AppLog.since(started));
        // The service is destroyed only if it is still running. The activity then goes through
        // pause, stop and destroy in that order.
        if (service != null) service.destroy();
        activity.pause().stop().destroy();
    }

    /**
     * The intent carries only the "screen" extra, which the running activity gets as a new intent.
     * For example, open("sims") shows the SIM list.
     */
    private void open(String screen) {
        activity.newIntent(new Intent().putExtra("screen", screen));
    }

    /** Keeps the loopers and Android's part going for up to this many seconds, or until done. */
    private void run(int seconds, java.util.function.BooleanSupplier done) throws Exception {
        // done is checked before each pass, so a condition that is already true returns at once.
        // Each pass moves the shadow clock 100 ms and then sleeps 100 ms of real time, so that
        // HTTP and sender threads can progress. Three seconds is therefore at most about 30
        // passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            startServices();
            radio(Phone.SUB1);
            radio(Phone.SUB2);
            Thread.sleep(100);
        }
    }

    /** Android starts and stops the service as the app asks. */
    private void startServices() {
        Intent intent;
        // Drains every start queued since the last pass. The first start creates the controller
        // with its intent, and every start, the first included, reaches onStartCommand with start
        // id 1.
        while ((intent = shadowOf(Phone.app()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(GatewayForegroundService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        // Starts are handled before stops, so a start and a stop in the same pass leave no
        // service. The queued stop is taken off the queue even when no service exists.
        if ((shadowOf(Phone.app()).getNextStoppedService() != null || stoppedBySelf()) && service != null) {
            service.destroy();
            service = null;
        }
    }

    private boolean stoppedBySelf() {
        return service != null && shadowOf(service.get()).isStoppedBySelf();
    }

    /** The radio's part: every SMS handed to a SIM is sent and then delivered. */
    private static void radio(int subId) throws Exception {
        // Only the last multipart send recorded for this SIM is read. It is cleared so that the
        // next pass does not report it again, and null means nothing new.
        ShadowSmsManager.TextMultipartParams sms = Phone.lastSent(subId);
        if (sms == null) return;
        shadowOf(Phone.sms(subId)).clearLastSentMultipartTextMessageParams();
        // Each sent intent, one per part, gets RESULT_OK. Each delivery intent then gets a status
        // PDU for the destination with status 0, which the app takes as delivered.
        for (PendingIntent sent : sms.getSentIntents()) Phone.report(sent, Activity.RESULT_OK, null);
        for (PendingIntent delivered : sms.getDeliveryIntents()) {
            Phone.report(delivered, Activity.RESULT_OK, Phone.statusPdu(sms.getDestinationAddress(), 0));
        }
        System.out.println("radio: sent and delivered " + sms.getParts().size() + " part(s) to "
                + sms.getDestinationAddress());
    }

    /** Trusts the stand-in's self-signed certificate, as a phone's trust store would. */
    private static void trust(File pem) throws Exception {
        // load(null, null) makes an empty store, which must exist before an entry can be added.
        // The trust managers built from it accept only chains ending at this one certificate.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        try (FileInputStream in = new FileInputStream(pem)) {
            store.setCertificateEntry("stand-in", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    private static void save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a width or height of zero, so the decor view must already be laid
        // out. setup() and the idling done before each call provide this.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
