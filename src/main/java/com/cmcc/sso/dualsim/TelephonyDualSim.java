/*
 * Implements the dual SIM helper on the platform TelephonyManager and SmsManager, calling their
 * slot-taking methods by reflection through SsoHelper. The constructor copies a snapshot of both
 * slots into the base fields and registers a SimStateListener per slot. The getters therefore show
 * values from construction time, while the overridden per-slot queries read live. A failed
 * reflective call becomes null, -1 or false rather than an exception. The TelephonyManager sits in
 * one static field shared by every instance and by hasMultiSim, and whichever runs first fills it.
 */
package com.cmcc.sso.dualsim;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cmcc.proxy.SsoHelper;

public final class TelephonyDualSim extends DualSimBase {

    private Context context;

    public TelephonyDualSim(Context context) {
        SmsManager.getDefault();
        this.context = context;
        // Only the first caller's context supplies the shared TelephonyManager.
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) this.context
                    .getSystemService(Context.TELEPHONY_SERVICE);
        }
        // dualSim is set true without any check; hasMultiSim is the separate test for more than
        // one SIM.
        dualSim = true;
        state1 = getSimState(0);
        imsi1 = getImsi(0);
        imei1 = getIccid(0);
        phoneType1 = getPhoneType(0);
        networkType1 = getNetworkType(0);
        callState1 = getCallState(0);

        state2 = getSimState(1);
        imsi2 = getImsi(1);
        imei2 = getIccid(1);
        phoneType2 = getPhoneType(1);
        networkType2 = getNetworkType(1);
        callState2 = getCallState(1);
        registerListener(0);
        registerListener(1);
    }

    /**
     * Returns true only when a reflective getSimCount call yields an Integer above 1, and a null
     * result gives false.
     */
    public static boolean hasMultiSim(Context context) {

        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
        }

        Object obj = SsoHelper.invokeMethod(telephonyManager, "getSimCount", new Object[0]);
        if (obj != null) {
         Integer simCount = (Integer)obj;
         if (simCount > 1) {
             Log.d("Normal", "SimCount is " + simCount);
             return true;
         }
        }

        return false;
    }

    private static TelephonyManager telephonyManager;

    /**
     * listen is found with getDeclaredMethod on the manager's runtime class and given a new
     * listener for the slot with eight event flags combined. On any failure the error is printed
     * and the slot gets no listener.
     */
    private void registerListener(int slot) {
        try {
            telephonyManager
                    .getClass()
                    .getDeclaredMethod("listen", PhoneStateListener.class,
                            int.class).invoke(telephonyManager,
                            new SimStateListener(context, slot),
                            PhoneStateListener.LISTEN_CALL_STATE
                                    | PhoneStateListener.LISTEN_CELL_LOCATION
                                    | PhoneStateListener.LISTEN_DATA_ACTIVITY
                                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                                    | PhoneStateListener.LISTEN_SIGNAL_STRENGTH
                                    | PhoneStateListener.LISTEN_SERVICE_STATE
                                    | PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR
                                    | PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getImsi(int slot) {
        Object obj = SsoHelper.invokeMethod(telephonyManager, "getSubscriberId",
                new Object[]{slot});

        if (obj == null) {
            return null;
        }

        return (String) obj;
    }

    private static String getIccid(int slot) {
        Object obj = SsoHelper.invokeMethod(telephonyManager, "getSimSerialNumber",
                new Object[]{slot});

        if (obj == null) {
            return null;
        }

        return (String) obj;
    }

    /**
     * Expects SubscriptionManager.getSubId to return an int array and logs its first element. Any
     * exception, such as an empty array or another return type, gives null.
     */
    private static Object getSubscriptionIds(int slot) {
        Object o = null;
        try {
            o = SsoHelper.invokeStaticMethod("android.telephony.SubscriptionManager", "getSubId", new Object[]{slot});
            Log.d("Normal", "getSubScriptionId===>"+ ((int[])o)[0]);
        } catch (Exception e) {
            e.printStackTrace();
            o = null;
        }
        return o;
    }

    @Override
    public final int getSimState(int slot) {

        Object obj = SsoHelper.invokeMethod(telephonyManager, "getSimState",
                new Object[]{slot});

        // -1 marks a failed read, which is distinct from SIM_STATE_UNKNOWN's 0.
        return obj == null ? -1 : (Integer) obj;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final boolean callNumber(Context context, int slot,
            String number) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
            // activity.
            final Intent callIntent = new Intent(Intent.ACTION_CALL)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.setData(Uri.parse("tel:" + number));

            // The slot is stored under every key in SimExtraKeys.keys, so each listed key carries
            // the same value.
            for (int i = 0; i < SimExtraKeys.keys.length; i++) {
                callIntent.putExtra(SimExtraKeys.keys[i], slot);
            }
            context.startActivity(callIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from building or starting the call intent is printed and reported as
            // false.
            return false;
        }
    }

    @Override
    public final boolean sendTextMessage(String destAddr, String scAddr,
            String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent, int slot) {
        // Always false; no text message is sent.
        return false;
    }

    @Override
    public final boolean sendDataMessage(String destAddr, String scAddr,
                                   short destPort, byte[] data, PendingIntent sentIntent,
                                   PendingIntent deliveryIntent, int slot) {

        try {
            // The slot's first subscription id selects a per-subscription SmsManager. A null from
            // getSubscriptionIds throws here and ends in false.
            int subScriptionId = ((int[])getSubscriptionIds(slot))[0];
            Object smsManagerForSlot = SsoHelper.invokeMethod(SmsManager.getDefault(), "getSmsManagerForSubscriptionId", new Object[]{subScriptionId});
            SsoHelper.invokeMethod(smsManagerForSlot, "sendDataMessage", new Object[]{destAddr, scAddr, destPort, data, sentIntent, deliveryIntent});
            // true means only that no exception was thrown; the reflective send's own result is
            // not checked.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("mydebug", "QualcommDualsim-sendDataMessage:error" + e.getMessage());
        }
        return false;
    }

    @Override
    public final int getPhoneType(int slot) {
        // As with the other queries, a null reflective result becomes -1.
        Object obj = SsoHelper.invokeMethod(telephonyManager, "getPhoneType",
                new Object[]{slot});

        return obj == null ? -1 : (Integer) obj;
    }

    @Override
    public final int getNetworkType(int slot) {
        Object obj = SsoHelper.invokeMethod(telephonyManager, "getNetworkType",
                new Object[]{slot});

        return obj == null ? -1 : (Integer) obj;
    }

    @Override
    public final int getCallState(int slot) {
        Object obj = SsoHelper.invokeMethod(telephonyManager, "getCallState", new Object[]{slot});
        return obj == null ? -1 : (Integer) obj;
    }
}
