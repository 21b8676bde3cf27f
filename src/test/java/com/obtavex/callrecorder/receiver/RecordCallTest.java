/*
 * Drives the app's broadcast receiver and CallService with simulated phone-state and outgoing-call
 * broadcasts, then checks the rows written to the database. phoneState sets the shadow
 * TelephonyManager's state before broadcasting. broadcast() hands the intent to a new instance of
 * the one matching receiver, then feeds every started-service intent to a single CallService
 * controller. incomingCall and outgoingCall build answered calls from these steps, and records()
 * drops day headers. The tests cover each call direction, the contact-name fallback, whitelisted
 * and missed calls, the switched-off preference and restart after destroy.
 */
package com.obtavex.callrecorder.receiver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.obtavex.callrecorder.AppConfig;
import com.obtavex.callrecorder.FakeContacts;
import com.obtavex.callrecorder.database.DBHandler;
import com.obtavex.callrecorder.model.CallLog;
import com.obtavex.callrecorder.service.CallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Instrumented, Utils reads Robolectric's clock, so the test sets the time of the call.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obtavex.callrecorder.utils")
public class RecordCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DBHandler db = new DBHandler(app);
    /**
     * Null until the first service intent arrives, then reused, so every command in a test reaches
     * the same CallService instance.
     */
    private ServiceController<CallService> service;
    /**
     * Increases across the whole test, so each startCommand gets a new id: 1, 2, 3 and so on.
     */
    private int startId;

    /** The phone's state changes, then the system broadcasts PHONE_STATE with the number. */
    private void phoneState(int state, String extraState, String number) {
        // The state is set first, so anything that reads the call state while the receiver handles
        // the broadcast sees the new one.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    private void dial(String number) {
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
    }

    /**
     * As the system does: a new instance of each manifest receiver for the broadcast (Robolectric
     * would reuse one), then each started service command goes to the one service.
     */
    private void broadcast(Intent broadcast) {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
        // Both PHONE_STATE and NEW_OUTGOING_CALL must resolve to exactly one receiver, or the test
        // fails here.
        assertEquals(1, receivers.size());
        try {
            ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, broadcast);
        } catch (ReflectiveOperationException e) {
            // A receiver that can't be loaded or built fails the test rather than being skipped.
            throw new AssertionError(e);
        }
        Intent intent;
        // Takes the started-service intents one at a time in order until none are left, so
        // commands queued by the receiver are all delivered before returning.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(CallService.class, intent).create();
            // withIntent swaps in this command's intent before onStartCommand runs with flags 0.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void incomingCall(String number) {
        // Ringing, then off-hook, then idle makes a call that was answered and then ended.
        phoneState(CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, number);
        phoneState(CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        phoneState(CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, number);
    }

    private void outgoingCall(String number) {
        dial(number);
        // The number comes only from the dial broadcast; the later state changes carry none.
        phoneState(CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    /** Only the records, without the day headers. */
    private ArrayList<CallLog> records(int list) {
        ArrayList<CallLog> records = new ArrayList<>();
        for (CallLog log : db.getListCallRec(list, true)) {
            // Day-header entries carry a session title, and records carry null.
            if (log.getSessionTitle() == null) records.add(log);
        }
        return records;
    }

    @Test
    public void incomingCallIsRecordedToFileAndRow() throws IOException {
        FakeContacts.install().names.put("5551234", "Alice");
        // Advances Robolectric's clock by 1,700,000,000 seconds; the test then expects that same
        // value as the call's timestamp and as the recording's file name.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1_700_000_000));
        long start = 1_700_000_000;
        phoneState(CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        phoneState(CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        // Robolectric's MediaRecorder writes nothing: put the bytes where the device's would.
        File recording = new File(Environment.getExternalStorageDirectory(), AppConfig.DEFAULT_FOLDER_NAME + "/" + start);
        try (FileOutputStream out = new FileOutputStream(recording)) {
            // 3 × 1024 = 3072 bytes, which the row is expected to report as file size 3.
            out.write(new byte[3 * 1024]);
        }
        // 65 seconds pass on the clock while off-hook, which the row is expected to store as its
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        phoneState(CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, "5551234");

        ArrayList<CallLog> records = records(DBHandler.REC.SHOW_INCOMING_CALL.ordinal());
        assertEquals(1, records.size());
        CallLog log = records.get(0);
        assertEquals("Alice", log.getContactName());
        assertEquals("5551234", log.getPhoneNumber());
        assertEquals(start, log.getTimestamp());
        assertEquals(65, log.getSeconds());
        assertEquals(3, log.getFileSize());
        assertTrue(log.isIncomingCall());
        assertEquals("", log.getNotes());
    }

    @Test
    public void outgoingAndIncomingCallsKeepTheirOwnDirection() {
        outgoingCall("5559876");
        // Moves the clock 5 seconds between the calls, so they do not share a start time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        incomingCall("5550000");

        ArrayList<CallLog> outgoing = records(DBHandler.REC.SHOW_CALL_AWAY.ordinal());
        assertEquals(1, outgoing.size());
        assertEquals("5559876", outgoing.get(0).getPhoneNumber());
        // No contact: the number stands for the name.
        assertEquals("5559876", outgoing.get(0).getContactName());
        ArrayList<CallLog> incoming = records(DBHandler.REC.SHOW_INCOMING_CALL.ordinal());
        assertEquals(1, incoming.size());
        assertEquals("5550000", incoming.get(0).getPhoneNumber());
    }

    @Test
    public void whiteListedNumbersAndMissedCallsLeaveNoRow() {
        db.addWhiteList(new CallLog("5551234", 1L));
        incomingCall("5551234");
        outgoingCall("5551234");
        // Ringing straight to idle, never off-hook, is a missed call and must leave no row.
        phoneState(CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "5550000");
        phoneState(CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, "5550000");
        assertEquals(0, records(DBHandler.REC.SHOW_ALL.ordinal()).size());
    }

    @Test
    public void nothingIsRecordedWhileSwitchedOff() {
        // apply() changes the in-memory preferences at once, so the broadcasts that follow already
        // see the service switched off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppConfig.SERVICE_OFF, true).apply();
        incomingCall("5551234");
        outgoingCall("5559876");
        assertEquals(0, records(DBHandler.REC.SHOW_ALL.ordinal()).size());
    }

    @Test
    public void destroyedServiceIsStartedAgain() {
        Robolectric.buildService(CallService.class).create().destroy();
        // Runs any work posted during destroy before the started services are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService returns null if nothing was started, and the test then fails.
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
