package com.obtavex.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obtavex.callrecorder.service.CallService;

/**
 * ServiceDestroyReceiver restarts the call service when it receives a broadcast.
 */
public class ServiceDestroyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("TAG", "ServiceDestroyReceiver");
        // Any broadcast delivered here starts the call service again, whatever its action or
        // extras.
        CallService.startService(context);
    }

}
