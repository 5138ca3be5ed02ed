package net.zalrivo.gateway;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * Android's and the radio's part, for tests and the start: permissions, two SIMs, the SMS a SIM's
 * SmsManager was given, and the PDUs a mobile network sends.
 */
final class Phone {
    /** Subscription ids of SIM 1 and SIM 2. */
    static final int SUB1 = 11;
    static final int SUB2 = 12;

    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** Every permission the app asks for, as a person answering yes. */
    static void grantAll() {
        grant(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    static void twoSims() {
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(SUB1).setSimSlotIndex(0).setCarrierName("Jazz")
                        .buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(SUB2).setSimSlotIndex(1).setCarrierName("Zong")
                        .buildSubscriptionInfo());
        TelephonyManager telephony = app().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SUB1, telephony);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SUB2, telephony);
    }

    /** Runs the service with the next start that MainActivity asked for with this action. */
    static ServiceController<GatewayForegroundService> startNext(String action) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (intent != null && !action.equals(intent.getAction()));
        if (intent == null) throw new AssertionError("no service start with " + action);
        return Robolectric.buildService(GatewayForegroundService.class, intent).create().startCommand(0, 1);
    }

    /** The active network reaches the internet over Wi-Fi. */
    static void online() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static SmsManager sms(int subId) {
        return app().getSystemService(SmsManager.class).createForSubscriptionId(subId);
    }

    /** The last multipart SMS handed to this SIM, or null. */
    static ShadowSmsManager.TextMultipartParams lastSent(int subId) {
        return shadowOf(sms(subId)).getLastSentMultipartTextMessageParams();
    }

    /** The gateway service, started as MainActivity starts it. */
    static ServiceController<GatewayForegroundService> service(String action) {
        return Robolectric.buildService(GatewayForegroundService.class,
                new Intent(app(), GatewayForegroundService.class).setAction(action)).create().startCommand(0, 1);
    }

    /** SMS_RECEIVED as the network delivers it, on the SIM with this subscription. */
    static Intent received(String from, String text, long when, int subId) {
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu(from, text, when)})
                .putExtra("format", "3gpp")
                .putExtra("subscription", subId);
    }

    /** A 3GPP SMS-DELIVER PDU with a UCS-2 body. */
    static byte[] deliverPdu(String from, String text, long when) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);  // no SMSC address
        pdu.write(0x04);  // SMS-DELIVER, no more messages
        address(pdu, from);
        pdu.write(0x00);  // protocol id
        pdu.write(0x08);  // UCS-2
        time(pdu, when);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /** A 3GPP SMS-STATUS-REPORT PDU with this TP-Status (0 delivered, 64 and up failed). */
    static byte[] statusPdu(String to, int status) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);  // no SMSC address
        pdu.write(0x06);  // SMS-STATUS-REPORT
        pdu.write(0x01);  // message reference
        address(pdu, to);
        time(pdu, System.currentTimeMillis());
        time(pdu, System.currentTimeMillis());
        pdu.write(status);
        return pdu.toByteArray();
    }

    /** A sent or delivered report as the radio gives it back to the app. */
    static void report(android.app.PendingIntent intent, int resultCode, byte[] pdu) throws Exception {
        Intent fillIn = pdu == null ? null : new Intent().putExtra("pdu", pdu).putExtra("format", "3gpp");
        intent.send(app(), resultCode, fillIn);
    }

    private static void address(ByteArrayOutputStream pdu, String number) {
        String digits = number.replaceAll("[^0-9]", "");
        pdu.write(digits.length());
        pdu.write(0x91);  // international
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
    }

    private static void time(ByteArrayOutputStream pdu, long when) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(when);
        int[] parts = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0};
        for (int n : parts) pdu.write(((n % 10) << 4) | (n / 10));
    }
}
