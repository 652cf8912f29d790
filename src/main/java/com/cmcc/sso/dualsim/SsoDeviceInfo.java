/*
 * Probes once for two optional telephony classes and keeps the answers in static flags. The
 * dual-SIM isSupported checks call init and then read those flags.
 */
package com.cmcc.sso.dualsim;

/**
 * Finds, once, which vendor telephony surface for two SIMs the device has.
 */
public final class SsoDeviceInfo {
    static final String MTK_TELEPHONY = "com.mediatek.telephony.TelephonyManagerEx";
    static final String MTK_SMS = "com.mediatek.telephony.SmsManagerEx";
    static final String MSIM_SMS = "android.telephony.MSimSmsManager";

    static boolean hasMtk;
    static boolean hasMsim;
    private static boolean initialized;

    /**
     * Synchronized and guarded by initialized, so the class lookups run only once even when
     * callers arrive concurrently.
     */
    public static synchronized void init() {
        if (!initialized) {
            hasMtk = exists(MTK_TELEPHONY);
            hasMsim = exists(MSIM_SMS);
            initialized = true;
        }
    }

    private static boolean exists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
