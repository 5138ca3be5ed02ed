package net.zalrivo.gateway;

import android.os.Handler;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The carrier's part in a balance check. Robolectric has no USSD, so this shadow answers
 * sendUssdRequest with the reply set here, as a mobile network would.
 */
@Implements(TelephonyManager.class)
public class Carrier extends ShadowTelephonyManager {
    static volatile String reply = "";

    @RealObject
    private TelephonyManager real;

    @Implementation
    protected void sendUssdRequest(String request, TelephonyManager.UssdResponseCallback callback, Handler handler) {
        String answer = reply;
        handler.post(() -> callback.onReceiveUssdResponse(real, request, answer));
    }
}
