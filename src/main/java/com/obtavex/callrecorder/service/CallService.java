/*
 * Holds at most one MediaRecorder. The static helpers wrap each command as an Intent with an
 * action, and onStartCommand dispatches it to start or stop. start writes the number, direction
 * flag, start time and file, and stop reads them to build the CallLog, so a stop must follow its
 * start in the same service instance. START_STICKY asks the system to recreate the service after
 * it is killed, delivering a null intent, which is treated as no command.
 */
package com.obtavex.callrecorder.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.obtavex.callrecorder.AppConfig;
import com.obtavex.callrecorder.database.DBHandler;
import com.obtavex.callrecorder.model.CallLog;
import com.obtavex.callrecorder.receiver.ServiceDestroyReceiver;
import com.obtavex.callrecorder.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Records calls: CallReceiver starts and stops the recorder through this service, which saves each
 * recording as DEFAULT_FOLDER_NAME/<start time in seconds> and stores one row for it on stop.
 * When destroyed it asks ServiceDestroyReceiver to start it again.
 */
public class CallService extends Service {

    private static final String ACTION_START = "com.obtavex.callrecorder.START_RECORDER";
    private static final String ACTION_STOP = "com.obtavex.callrecorder.STOP_RECORDER";
    private static final String EXTRA_NUMBER = "number";
    private static final String EXTRA_CALL_AWAY = "call_away";

    private MediaRecorder recorder;
    private String phoneNumber;
    private boolean callAway;
    private long startTimestamp;
    private File recording;

    /**
     * Sends no action, so the service only makes sure it is running.
     */
    public static void startService(Context context) {
        context.startService(new Intent(context, CallService.class));
    }

    public static void startRecorder(Context context, String number, boolean callAwayFlag) {
        context.startService(new Intent(context, CallService.class).setAction(ACTION_START)
                .putExtra(EXTRA_NUMBER, number).putExtra(EXTRA_CALL_AWAY, callAwayFlag));
    }

    public static void stopRecorder(Context context) {
        context.startService(new Intent(context, CallService.class).setAction(ACTION_STOP));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service and is treated as no
        // command.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(action)) {
            start(intent.getStringExtra(EXTRA_NUMBER), intent.getBooleanExtra(EXTRA_CALL_AWAY, false));
        } else if (ACTION_STOP.equals(action)) {
            stop();
        }
        return START_STICKY;
    }

    private void start(String number, boolean callAwayFlag) {
        // A second start during a recording is ignored, so the first call's number, time and file
        // are kept.
        if (recorder != null) return;
        phoneNumber = number;
        callAway = callAwayFlag;
        // Seconds since the epoch. This one value names the file and becomes the timestamp the
        // record is looked up by; for example, 1700000000 gives the file
        // DEFAULT_FOLDER_NAME/1700000000.
        startTimestamp = Utils.getCurrentTimestamp();
        File folder = new File(Environment.getExternalStorageDirectory(), AppConfig.DEFAULT_FOLDER_NAME);
        // Creates the folder when it is absent. The return value, false when the folder already
        // exists, is not used.
        folder.mkdirs();
        recorder = new MediaRecorder();
        // MediaRecorder needs the source, then the output format, then the encoder, in this order,
        // before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(AppConfig.DEFAULT_QUALITY);
        // The file has no extension. reNameAndMakeMp3File adds .mp3 only when a recording is sent.
        recording = new File(folder, String.valueOf(startTimestamp));
        recorder.setOutputFile(recording.getPath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            Log.e("CallService", "recorder not prepared", e);
            // The recorder is released and set to null so that a later start can try again and a
            // stop does nothing.
            recorder.release();
            recorder = null;
        }
    }

    private void stop() {
        if (recorder == null) return;
        // Reached only after a successful start. A stop with no recording running inserts no row.
        recorder.stop();
        recorder.release();
        recorder = null;
        // Falls back to the number when no contact owns it.
        String name = Utils.getContactName(this, phoneNumber);
        // Duration is the whole seconds from start to now. Size is whole kB by integer division,
        // so 3500 bytes gives 3. The incoming flag is the negation of callAway, so a callAway call
        // lands in the Outgoing tab. The row starts unstarred with empty notes.
        new DBHandler(this).insertCallRec(new CallLog(name == null ? phoneNumber : name, phoneNumber,
                (int) (Utils.getCurrentTimestamp() - startTimestamp), recording.length() / 1024, startTimestamp,
                !callAway, false, ""));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sent on every destroy, whatever the cause.
        sendBroadcast(new Intent(this, ServiceDestroyReceiver.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding; every command arrives through startService.
        return null;
    }
}
