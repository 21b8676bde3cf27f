package com.obtavex.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obtavex.callrecorder.database.DBHandler;
import com.obtavex.callrecorder.service.CallService;
import com.obtavex.callrecorder.utils.Utils;

/**
 * This receiver reacts to phone state changes of incoming/outgoing calls.
 * It starts recording using {@link CallService} or stops it.
 */
public class CallReceiver extends BroadcastReceiver {

    private static final String TAG = "PhoneStatReceiver";

    /**
     * Static so the number and flag carry over between broadcasts, because the system creates a
     * new receiver instance for each one.
     */
    private static String phoneNumber;
    private static boolean callAwayFlag = false;
    private DBHandler dbHandler;
    private boolean blockRec = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The outgoing-call broadcast carries the dialled number. It is stored before the state
        // switch so OFFHOOK can pass it to the recorder.
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Log.v("TAG", phoneNumber + " <===");
        }
        dbHandler = new DBHandler(context);
        dbHandler.open();
        final boolean serviceEnabled = Utils.getPrefBoolean(context, "service_status");
        if (!serviceEnabled) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // A number already held when ringing starts sets callAwayFlag before it is
                    // overwritten below.
                    if (phoneNumber != null) {
                        callAwayFlag = true;
                    }
                    phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    Log.i(TAG, "RINGING :" + phoneNumber);
                    // Looked up once per ringing number; OFFHOOK and IDLE reuse this result.
                    blockRec = dbHandler.isBlockRecWithNumber(phoneNumber);
                    break;
                // OFFHOOK arrives for both an answered incoming call and a started outgoing one.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (!blockRec) {
                        Log.i(TAG, "ACCEPT :" + phoneNumber);
                        CallService.startRecorder(context, phoneNumber, callAwayFlag);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (callAwayFlag) {
                        Log.i(TAG, "incoming IDLE");
                    } else {
                        Log.v("TAG", "!callAwayFlag CALL_STATE_IDLE");
                    }
                    // Stop only when recording was not blocked, matching the OFFHOOK check.
                    if (!blockRec) {
                        CallService.stopRecorder(context);
                    }
                    break;
            }
        } else {
            Log.v("TAG", "Service => Turn Off");
        }
    }
}
