package com.obtavex.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obtavex.callrecorder.AppConfig;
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
     * Static so the number, the flags and the white-list lookup carry over between broadcasts,
     * because the system creates a new receiver instance for each one. callAwayFlag is true for an
     * outgoing call.
     */
    private static String phoneNumber;
    private static boolean callAwayFlag = false;
    private DBHandler dbHandler;
    private static boolean blockRec = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The outgoing-call broadcast carries the dialled number. It is stored before the state
        // switch so OFFHOOK can pass it to the recorder.
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            callAwayFlag = true;
            Log.v("TAG", phoneNumber + " <===");
        }
        dbHandler = new DBHandler(context);
        dbHandler.open();
        final boolean serviceOff = Utils.getPrefBoolean(context, AppConfig.SERVICE_OFF);
        if (!serviceOff) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // A ringing call is incoming.
                    callAwayFlag = false;
                    phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    Log.i(TAG, "RINGING :" + phoneNumber);
                    break;
                // OFFHOOK arrives for both an answered incoming call and a started outgoing one.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Looked up once per call, incoming or outgoing; IDLE reuses this result.
                    blockRec = dbHandler.isBlockRecWithNumber(phoneNumber);
                    if (!blockRec) {
                        Log.i(TAG, "ACCEPT :" + phoneNumber);
                        CallService.startRecorder(context, phoneNumber, callAwayFlag);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (callAwayFlag) {
                        Log.i(TAG, "call away IDLE");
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
