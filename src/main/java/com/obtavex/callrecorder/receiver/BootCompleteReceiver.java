package com.obtavex.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BootCompleteReceiver gets fired by the boot complete broadcast and only logs it.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    /**
     * Only logs the broadcast; nothing is started or restored after boot here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("TAG", "BootCompleteReceiver");
    }

}
