/*
 * Wraps the system TelephonyManager for a phone with one SIM. SingleSimProvider creates it, and
 * each getter reads a live value on every call instead of caching it. Text messages go through the
 * default SmsManager.
 */
package com.cmcc.sso.dualsim;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

/**
 * The phone's one SIM, through TelephonyManager and SmsManager.
 */
public final class SingleSim {
    private TelephonyManager manager;

    /**
     * Package-private, so instances come only from SingleSimProvider.get.
     */
    SingleSim(Context context) {
        manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public final String getImsi() {
        // Without phone-state permission the platform throws SecurityException, and that exception
        // reaches the caller.
        return manager.getSubscriberId();
    }

    @SuppressWarnings("deprecation")
    public final String getImei() {
        return manager.getDeviceId();
    }

    public final int getSimState() {
        return manager.getSimState();
    }

    public final int getPhoneType() {
        return manager.getPhoneType();
    }

    @SuppressWarnings("deprecation")
    public final int getNetworkType() {
        return manager.getNetworkType();
    }

    @SuppressWarnings("deprecation")
    public final int getCallState() {
        return manager.getCallState();
    }

    public final boolean sendTextMessage(String destAddr, String scAddr, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // Any exception from SmsManager propagates. Otherwise the result is true, because sending
        // is not confirmed here.
        SmsManager.getDefault().sendTextMessage(destAddr, scAddr, text, sentIntent, deliveryIntent);
        return true;
    }

    public final boolean callNumber(Context context, String number) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the call screen.
        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
