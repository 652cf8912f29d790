/*
 * Reads two SIMs through the platform subscription API. The constructor maps each active
 * subscription's slot to its id and to a TelephonyManager made for it. It copies the per-slot
 * values into the DualSimBase fields only when both slots are filled. Later getters read live
 * values from those managers, and sends use the SmsManager of the slot's subscription.
 */
package com.cmcc.sso.dualsim;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.cmcc.proxy.SsoHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Two SIMs through Android's own subscriptions: a TelephonyManager and an SmsManager for the
 * subscription in each slot.
 */
public final class SsoSimAuth extends DualSimBase {

    /**
     * Subscription id for each slot, -1 until a subscription for that slot is found.
     */
    private int[] subIds = { -1, -1 };
    private TelephonyManager[] managers = new TelephonyManager[2];
    private TelephonyManager manager;

    public static boolean isSupported(Context context) {
        // Requires sdkVersion of at least 26 and at least two listed active subscriptions. A list
        // that can't be read counts as empty, which makes this false.
        return sdkVersion >= 26 && subscriptions(context).size() >= 2;
    }

    private static List<SubscriptionInfo> subscriptions(Context context) {
        try {
            List<SubscriptionInfo> list = ((SubscriptionManager) context
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                    .getActiveSubscriptionInfoList();
            // A null list or any exception, which is logged, is treated as having no
            // subscriptions.
            if (list != null) {
                return list;
            }
        } catch (Exception e) {
            SsoHelper.logWarn("read phone state privilidge is not granted...");
        }
        return new ArrayList<SubscriptionInfo>();
    }

    @SuppressWarnings("deprecation")
    public SsoSimAuth(Context context) {
        manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        for (SubscriptionInfo info : subscriptions(context)) {
            int slot = info.getSimSlotIndex();
            // Slots other than 0 and 1 are ignored. A later subscription in the same slot
            // overwrites the earlier one.
            if (slot == 0 || slot == 1) {
                subIds[slot] = info.getSubscriptionId();
                managers[slot] = manager.createForSubscriptionId(subIds[slot]);
            }
        }
        // If either slot is empty, the per-slot fields are not set and dualSim is false.
        dualSim = managers[0] != null && managers[1] != null;
        if (dualSim) {
            state1 = getSimState(0);
            state2 = getSimState(1);
            imsi1 = managers[0].getSubscriberId();
            imsi2 = managers[1].getSubscriberId();
            imei1 = getImei(0);
            imei2 = getImei(1);
            phoneType1 = getPhoneType(0);
            phoneType2 = getPhoneType(1);
            networkType1 = getNetworkType(0);
            networkType2 = getNetworkType(1);
            callState1 = getCallState(0);
            callState2 = getCallState(1);
        }
    }

    private String getImei(int slot) {
        try {
            // A SecurityException gives null instead of failing the constructor.
            return manager.getImei(slot);
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public final int getSimState(int slot) {
        return manager.getSimState(slot);
    }

    @Override
    public final int getPhoneType(int slot) {
        // Needs managers[slot] to be set, which holds for both slots only when dualSim is true.
        return managers[slot].getPhoneType();
    }

    @SuppressWarnings("deprecation")
    @Override
    public final int getNetworkType(int slot) {
        return managers[slot].getNetworkType();
    }

    @SuppressWarnings("deprecation")
    @Override
    public final int getCallState(int slot) {
        return managers[slot].getCallState();
    }

    @Override
    public final boolean callNumber(Context context, int slot, String number) {
        // Dials with the same slot extras as SsoDualSimAuth, not with the subscription id.
        return SsoDualSimAuth.dial(context, slot, number);
    }

    @SuppressWarnings("deprecation")
    @Override
    public final boolean sendTextMessage(String destAddr, String scAddr, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent, int slot) {
        // Sends through the subscription in that slot. Exceptions propagate; otherwise the result
        // is true.
        SmsManager.getSmsManagerForSubscriptionId(subIds[slot])
                .sendTextMessage(destAddr, scAddr, text, sentIntent, deliveryIntent);
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final boolean sendDataMessage(String destAddr, String scAddr, short destPort,
            byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent, int slot) {
        SmsManager.getSmsManagerForSubscriptionId(subIds[slot])
                .sendDataMessage(destAddr, scAddr, destPort, data, sentIntent, deliveryIntent);
        return true;
    }
}
