/*
 * Intent extra names for the SIM slot. SsoDualSimAuth.dial puts the slot under every one of them,
 * so a dialer finds it whichever single extra it reads.
 */
package com.cmcc.sso.dualsim;

/**
 * The call-intent extras through which the dialers of dual-SIM phones take the SIM slot.
 */
public final class SimExtraKeys {
    public static final String[] keys = { "extra_asus_dial_use_dualsim",
            "com.android.phone.extra.slot", "slot", "simslot", "sim_slot",
            "subscription", "Subscription", "phone", "com.android.phone.DialingMode",
            "simSlot", "slot_id", "simId", "simnum", "phone_type", "slotId", "slotIdx" };
}
