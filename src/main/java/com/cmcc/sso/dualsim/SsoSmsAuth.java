/*
 * Reuses SsoDualSimAuth's reflective reads and sends. The system service phone_msim becomes the
 * telephony object, and the SMS manager's getDefault becomes the SMS object.
 */
package com.cmcc.sso.dualsim;

import android.content.Context;

import com.cmcc.proxy.SsoHelper;

/**
 * Two SIMs through the Qualcomm multi-SIM telephony service ("phone_msim") and its SMS manager,
 * whose calls take the subscription as their last argument.
 */
public final class SsoSmsAuth extends SsoDualSimAuth {

    private static final String MSIM_SERVICE = "phone_msim";

    public static boolean isSupported(Context context) {
        SsoDeviceInfo.init();
        // Both the class and the service must be present. The class check runs only once, through
        // SsoDeviceInfo.init.
        return SsoDeviceInfo.hasMsim && context.getSystemService(MSIM_SERVICE) != null;
    }

    public SsoSmsAuth(Context context) {
        super(context.getSystemService(MSIM_SERVICE),
                SsoHelper.invokeStaticMethod(SsoDeviceInfo.MSIM_SMS, "getDefault", new Object[0]));
    }
}
