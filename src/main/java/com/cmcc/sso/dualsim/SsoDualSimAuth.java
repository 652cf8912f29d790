/*
 * Reads the state of two SIMs through telephony and SMS objects found at runtime, calling their
 * methods by reflection with the slot as the last argument. The constructor copies every per-slot
 * value into the DualSimBase fields once, while the getters read live values again. A failed
 * reflective call becomes null, -1 or false instead of an exception. SsoSmsAuth reuses all of this
 * with a different pair of objects.
 */
package com.cmcc.sso.dualsim;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cmcc.proxy.SsoHelper;

import java.lang.reflect.Method;

/**
 * Two SIMs through the MediaTek telephony and SMS managers, whose calls take the slot as their
 * last argument. A state that can't be read stays -1.
 */
public class SsoDualSimAuth extends DualSimBase {

    private Object telephony;
    private Object sms;

    public static boolean isSupported() {
        SsoDeviceInfo.init();
        return SsoDeviceInfo.hasMtk;
    }

    public SsoDualSimAuth(Context context) {
        this(SsoHelper.invokeStaticMethod(SsoDeviceInfo.MTK_TELEPHONY, "getDefault", new Object[0]),
                SsoHelper.invokeStaticMethod(SsoDeviceInfo.MTK_SMS, "getDefault", new Object[0]));
    }

    /**
     * Package-private so that SsoSmsAuth can pass its own objects. With a null telephony object
     * every read fails, which gives states of -1, null IMSIs and IMEIs, and dualSim false.
     */
    SsoDualSimAuth(Object telephony, Object sms) {
        this.telephony = telephony;
        this.sms = sms;
        state1 = getSimState(0);
        state2 = getSimState(1);
        // Both slots must answer getSimState with an Integer for the phone to count as dual-SIM.
        // For example, states 5 and -1 give false.
        dualSim = state1 != -1 && state2 != -1;
        imsi1 = (String) read("getSubscriberId", 0);
        imsi2 = (String) read("getSubscriberId", 1);
        imei1 = (String) read("getDeviceId", 0);
        imei2 = (String) read("getDeviceId", 1);
        phoneType1 = getPhoneType(0);
        phoneType2 = getPhoneType(1);
        networkType1 = getNetworkType(0);
        networkType2 = getNetworkType(1);
        callState1 = getCallState(0);
        callState2 = getCallState(1);
    }

    /** Calls the public method of that name and argument count; throws when there is none. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        // Matches by name and argument count only, and takes the first such method that getMethods
        // lists. Method.invoke unboxes the boxed arguments to the parameter types.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Object read(String name, int slot) {
        try {
            // The int slot is boxed to Integer here. Any exception, including one from a null
            // target, yields null.
            return invoke(telephony, name, slot);
        } catch (Exception e) {
            return null;
        }
    }

    private int readInt(String name, int slot) {
        Object value = read(name, slot);
        // A null or non-Integer result becomes -1, the same value that stands for an unreadable
        // state.
        return value instanceof Integer ? (Integer) value : -1;
    }

    /** Dials with every known slot extra set, so the phone's dialer takes the SIM. */
    static boolean dial(Context context, int slot, String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String key : SimExtraKeys.keys) {
            intent.putExtra(key, slot);
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    public final int getSimState(int slot) {
        return readInt("getSimState", slot);
    }

    @Override
    public final int getPhoneType(int slot) {
        return readInt("getPhoneType", slot);
    }

    @Override
    public final int getNetworkType(int slot) {
        return readInt("getNetworkType", slot);
    }

    @Override
    public final int getCallState(int slot) {
        return readInt("getCallState", slot);
    }

    @Override
    public final boolean callNumber(Context context, int slot, String number) {
        return dial(context, slot, number);
    }

    @Override
    public final boolean sendTextMessage(String destAddr, String scAddr, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent, int slot) {
        return send("sendTextMessage", destAddr, scAddr, text, sentIntent, deliveryIntent, slot);
    }

    @Override
    public final boolean sendDataMessage(String destAddr, String scAddr, short destPort,
            byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent, int slot) {
        // destPort is boxed to Short, and Method.invoke unboxes it again for the short parameter.
        return send("sendDataMessage", destAddr, scAddr, destPort, data, sentIntent, deliveryIntent, slot);
    }

    private boolean send(String name, Object... args) {
        try {
            invoke(sms, name, args);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
