/*
 * Creates a new SingleSim on every call; nothing is cached.
 */
package com.cmcc.sso.dualsim;

import android.content.Context;

public final class SingleSimProvider {
    public static SingleSim get(Context context) {
        return new SingleSim(context);
    }
}
