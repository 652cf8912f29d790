/*
 * Listens to telephony events and labels its output with a slot number given at construction. Call
 * state changes are forwarded as an app-local broadcast carrying the slot, state and caller
 * number. Every other callback only logs, and data activity and data connection state are decoded
 * into constant names first. TelephonyDualSim registers one instance per slot, so a receiver tells
 * the slots apart by the simID extra.
 */
package com.cmcc.sso.dualsim;

import android.content.Context;
import android.content.Intent;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class SimStateListener extends PhoneStateListener {

    private Context context;
    /**
     * TelephonyDualSim passes 0 or 1 here, and the value is never checked.
     */
    private int simSlot;

    public SimStateListener(Context context, int simSlot) {
        this.context = context;
        this.simSlot = simSlot;
    }

    /**
     * 被叫拨打电话时呼叫
     * 
     * @param callState
     *                  为电话当前状态，一共三个值。
     *                  CALL_STATE_RINGING 为等待接电话状态；
     *                  CALL_STATE_OFFHOOK为通话中；
     *                  CALL_STATE_IDLE 为空闲状态（挂断后也是此状态）
     * @param incomingNumber
     *                  为接入的电话号
     */
    @Override
    public final void onCallStateChanged(int callState, String incomingNumber) {
        // Each override calls the superclass first and only then adds its own logging or
        // broadcast.
        super.onCallStateChanged(callState, incomingNumber);
        Log.d("mydebug", "onCallStateChanged");

        // Receivers match on the ACTION_PHONESTATE_CHANGE action. outgoingCall is always false
        // from this listener.
        Intent intent = new Intent("ACTION_PHONESTATE_CHANGE");
        intent.putExtra("outgoingCall", false);
        intent.putExtra("simID", simSlot); // 定义int型
        intent.putExtra("callState", callState); // 定义int型
        intent.putExtra("incomingNumber", incomingNumber);
        // only the app itself hears of the caller's number
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public final void onCallForwardingIndicatorChanged(boolean cfi) {
        super.onCallForwardingIndicatorChanged(cfi);
        Log.d("mydebug", "onCallForwardingIndicatorChanged");
    }

    /**
     * 监听电话小区变化
     */
    @Override
    public final void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);
        Log.d("mydebug", "onCellLocationChanged");
    }

    /**
     * 数据流向变化
     * 
     * @param direction 数据流向
     */
    @Override
    public final void onDataActivity(int direction) {
        super.onDataActivity(direction);
        // Each known direction is logged with the slot prefix, and an unlisted value logs nothing.
        // For example, slot 1 with DATA_ACTIVITY_IN logs sim-1DATA_ACTIVITY_IN.
        switch (direction) {
        case TelephonyManager.DATA_ACTIVITY_NONE:
            Log.d("mydebug", "sim-" + simSlot
                    + "DATA_ACTIVITY_NONE  ");
            break;
        case TelephonyManager.DATA_ACTIVITY_IN:
            Log.d("mydebug", "sim-" + simSlot
                    + "DATA_ACTIVITY_IN  ");
            break;
        case TelephonyManager.DATA_ACTIVITY_OUT:
            Log.d("mydebug", "sim-" + simSlot
                    + "DATA_ACTIVITY_OUT  ");
            break;
        case TelephonyManager.DATA_ACTIVITY_INOUT:
            Log.d("mydebug", "sim-" + simSlot
                    + "DATA_ACTIVITY_INOUT  ");
            break;
        case TelephonyManager.DATA_ACTIVITY_DORMANT:
            Log.d("mydebug", "sim-" + simSlot
                    + "DATA_ACTIVITY_DORMANT  ");
            break;
        default:
            break;
        }
    }

    @Override
    public final void onDataConnectionStateChanged(int state) {
        // Only the superclass call; the two-argument overload below does the logging.
        super.onDataConnectionStateChanged(state);
    }

    /**
     * 监听数据连接状态和网络类型变化
     * 
     * @param state 数据连接状态
     * @param networkType
     *            网络类型： 0为 UNKNOWN
     */
    @Override
    public final void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
        // Follows the same pattern as onDataActivity with the network type appended. A networkType
        // of 0 is unknown, as the javadoc above notes.
        switch (state) {
        case TelephonyManager.DATA_DISCONNECTED:
            Log.d("mydebug", "sim-" + simSlot
                    + "DATA_DISCONNECTED  networkType:" + networkType);
            break;
        case TelephonyManager.DATA_CONNECTING:
            Log.d("mydebug", "sim-" + simSlot
                    + "DATA_CONNECTING  networkType:" + networkType);
            break;
        case TelephonyManager.DATA_CONNECTED:
            Log.d("mydebug", "sim-" + simSlot
                    + "DATA_CONNECTED  networkType:" + networkType);
            break;
        case TelephonyManager.DATA_SUSPENDED:
            Log.d("mydebug", "sim-" + simSlot
                    + "DATA_SUSPENDED  networkType:" + networkType);
            break;
        default:
            break;
        }
    }

    @Override
    public final void onMessageWaitingIndicatorChanged(boolean mwi) {
        super.onMessageWaitingIndicatorChanged(mwi);
        Log.d("mydebug", "onMessageWaitingIndicatorChanged");
    }

    @Override
    public final void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        Log.d("mydebug", "onServiceStateChanged");
    }

    /**
     * 信号强度变化
     */
    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // Logs only that the strength changed; the SignalStrength values are never read.
        Log.d("mydebug", "sim-" + simSlot
                + "onSignalStrengthsChanged  ");

    }

}
