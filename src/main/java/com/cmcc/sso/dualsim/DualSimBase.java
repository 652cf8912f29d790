/*
 * Defines the shared shape of a dual SIM helper. It holds two slots' worth of SIM state, phone
 * type, network type, call state and identifiers, which a subclass fills in and callers read
 * through final getters. Subclasses supply the per-slot queries and the call and message actions,
 * which take slot 0 or 1. toString renders both slots as a labelled multi-line report and turns
 * codes into text through the private helpers. Those helpers map any value they don't list to an
 * unknown label.
 */
package com.cmcc.sso.dualsim;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public abstract class DualSimBase {

    /**
     * Read once, when the class loads.
     */
    public static int sdkVersion = Build.VERSION.SDK_INT;
    // android系统基类，SIM卡信息
    protected boolean dualSim = false;

    /**
     * Fields ending in 1 describe slot 0 and those ending in 2 describe slot 1. state starts at
     * -1, so a slot that was never filled differs from a reported SIM_STATE_UNKNOWN of 0.
     */
    protected int state1 = -1, state2 = -1;
    /**
     * These default to 0 until a subclass fills them, so in toString an unfilled slot prints
     * PHONE_TYPE_NONE(0) and CALL_STATE_IDLE(0).
     */
    protected int phoneType1, phoneType2;
    protected int networkType1, networkType2;
    protected int callState1, callState2;
    protected String imsi1, imsi2;
    protected String imei1, imei2;

    public final String getImsi1() {
        return imsi1;
    }

    public final int getState1() {
        return state1;
    }

    /**
     * Per-slot queries that subclasses answer live. TelephonyDualSim returns -1 when a value can't
     * be read.
     */
    public abstract int getPhoneType(int slot);

    public abstract int getNetworkType(int slot);

    public abstract int getCallState(int slot);

    public final String getImsi2() {
        return imsi2;
    }

    public final int getState2() {
        return state2;
    }

    public final String getImei1() {
        return imei1;
    }

    public final String getImei2() {
        return imei2;
    }

    /**
     * @return 是否双卡
     * @see #dualSim
     */
    public final boolean isDualSim() {
        return dualSim;
    }

    /**
     * 获取Sim卡的状态
     * @param slot 指定SIM卡 {0, 1}
     * @return SIM_STATE_UNKNOWN           = 0;
     *         SIM_STATE_ABSENT            = 1;
     *         SIM_STATE_PIN_REQUIRED      = 2;
     *         SIM_STATE_PUK_REQUIRED      = 3;
     *         SIM_STATE_NETWORK_LOCKED    = 4;
     *         SIM_STATE_READY             = 5;
     */
    public abstract int getSimState(int slot);

    /**
     * 呼出电话
     * @param context 上下文
     * @param slot 指定SIM卡 {0, 1}
     * @param number 目标号码
     * @return true表示拨号进行，false表示无法拨号
     */
    public abstract boolean callNumber(Context context, int slot,
            String number);

    /**
     * 发送短信
     * @param destAddr 目标号码
     * @param scAddr 记录短信事件的短信中心，可空
     * @param text 内容
     * @param sentIntent 接收是否发送成功的结果的intent，可空
     * @param deliveryIntent 接收是否接收成功的结果的intent，可空
     * @param slot 指定SIM卡 {0, 1}
     * @return true表示发送进行，false表示无法发送
     */
    public abstract boolean sendTextMessage(String destAddr,
            String scAddr, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent, int slot);

    /**
     * 发送短信
     * @param destAddr 目标地址
     * @param scAddr 记录短信事件的短信中心，可空
     * @param destPort 端口号
     * @param data 内容
     * @param sentIntent 接收是否发送成功的结果的intent，可空
     * @param deliveryIntent 接收是否接收成功的结果的intent，可空
     * @param slot 指定SIM卡 {0, 1}
     * @return true表示发送进行，false表示无法发送
     */
    public abstract boolean sendDataMessage(String destAddr,
            String scAddr, short destPort, byte[] data,
            PendingIntent sentIntent, PendingIntent deliveryIntent,
            int slot);

    @Override
    public String toString() {
        // Slot 0 is printed first, then a row of asterisks, then slot 1. Phone type and call state
        // show the name and the raw number, for example PHONE_TYPE_GSM(1), while network type
        // shows only the number.
        return "DualsimBase{" + "\n" + "是否双卡：\n"
                + dualSim
                + "\n" + "卡1-Imsi：\n"
                + imsi1 + "\n"
                + "卡1-Imei：\n"
                + imei1 + "\n" + "卡1-state：\n"
                + getStateText(state1)
                + "\n" + "卡1-phoneType：\n"
                + getPhoneTypeText(phoneType1) + "(" + phoneType1
                + ")" + "\n" + "卡1-networkType：\n"
                + networkType1 + "\n" + "卡1-callState：\n"
                + getCallStateText(callState1)
                + "(" + callState1 + ")"
                + "\n" + "******************************"
                + "\n" + "卡2-Imsi：\n"
                + imsi2 + "\n"
                + "卡2-Imei：\n"
                + imei2 + "\n" + "卡2-state：\n"
                + getStateText(state2)
                + "\n" + "卡2-phoneType：\n"
                + getPhoneTypeText(phoneType2) + "(" + phoneType2
                + ")" + "\n" + "卡2-networkType：\n"
                + networkType2 + "\n" + "卡2-callState：\n"
                + getCallStateText(callState2) + "(" + callState2
                + ")}";
    }

    /**
     * Maps a call state to its constant name. Anything else, including a -1 from a failed read,
     * gives the unknown label.
     */
    private static String getCallStateText(int callState) {
        StringBuffer s = new StringBuffer();
        switch (callState) {
            case TelephonyManager.CALL_STATE_IDLE:
                s.append("CALL_STATE_IDLE");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                s.append("CALL_STATE_OFFHOOK");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                s.append("CALL_STATE_RINGING");
                break;
            default:
                s.append("未知");
                break;
        }
        return s.toString();
    }

    /**
     * Only the four listed phone types get a name, and -1 falls to the unknown label.
     */
    private static String getPhoneTypeText(int phoneType) {
        StringBuffer s = new StringBuffer();
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                s.append("PHONE_TYPE_CDMA");
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                s.append("PHONE_TYPE_GSM");
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                s.append("PHONE_TYPE_NONE");
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                s.append("PHONE_TYPE_SIP");
                break;
            default:
                s.append("未知");
                break;
        }
        return s.toString();
    }

    /**
     * SIM_STATE_UNKNOWN is not listed, so it shares the default text with -1 and every other
     * unlisted state.
     */
    private static String getStateText(int state) {
        StringBuffer s = new StringBuffer();
        switch (state) {
            case TelephonyManager.SIM_STATE_ABSENT:
                s.append("没插卡");
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                s.append("锁定状态，需要网络的PIN码解锁");
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                s.append("锁定状态，需要用户的PIN码解锁");
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                s.append("锁定状态，需要用户的PUK码解锁");
                break;
            case TelephonyManager.SIM_STATE_READY:
                s.append("就绪状态");
                break;
            default:
                s.append("未知状态");
                break;
        }
        return s.toString();
    }

}
