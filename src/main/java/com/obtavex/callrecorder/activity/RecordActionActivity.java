/*
 * Shows one saved call recording and a list of actions on it. The recording is loaded by the
 * "timestamp" extra, and that same number names its audio file. The actions are play, add or clear
 * notes, share, call back, add the number to exclusions and delete. The actions array feeds
 * ActionAdapter, and the click handler's switch maps list positions to actions, so the array order
 * and the case numbers must match. Notes and favorite changes are written to DBHandler and
 * mirrored in callLog and the header views. The database is opened in onCreate and closed in
 * onDestroy, where an interstitial ad may also be shown.
 */
package com.obtavex.callrecorder.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obtavex.callrecorder.AppConfig;
import com.obtavex.callrecorder.R;
import com.obtavex.callrecorder.database.DBHandler;
import com.obtavex.callrecorder.model.CallLog;
import com.obtavex.callrecorder.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class RecordActionActivity extends AppCompatActivity {

    /**
     * The record shown on this screen; the note and favorite handlers update it together with the
     * database so the two stay in step.
     */
    CallLog callLog;
    private TextView txtName,txtTime;
    private TextView txtPhoneNumber;

    private ImageView imvPhoto;
    private ImageView imvCallType;
    private ImageView imvFavorite;

    private ListView listView;
    /**
     * Created with the activity on the main thread, so the delayed rename after sharing runs on
     * that thread.
     */
    private Handler handerRenameFile=new Handler();
    /**
     * Holds only the most recent rename task; each share replaces it with a new one.
     */
    private Runnable runnable;
    private DBHandler dbHandler;
    private InterstitialAd interstitialAd;
    private ActionAdapter adapter;
    /**
     * Labels for the action list, read by ActionAdapter on every call; index 1 switches between
     * "add note" and "delete notes" as notes change.
     */
    private String[] actions;

    /**
     * Shows the ad only if loading has finished; otherwise it just logs, so calling it early is
     * harmless.
     */
    public void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            Log.d("LOG_TAG_Ads", "Interstitial ad was not ready to be shown.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_call_choose);
        // The ad is requested at creation so that it has time to load before onDestroy tries to
        // show it.
        interstitialAd = new InterstitialAd(this);

        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Create ad request.
        AdRequest adInterstitialRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        interstitialAd.loadAd(adInterstitialRequest);

        dbHandler = new DBHandler(this);
        dbHandler.open();
        // The timestamp is the record's key in DBHandler and also the recording's file name; it
        // defaults to 0 when the extra is absent.
        long callTimestamp = getIntent().getLongExtra("timestamp", 0);
        callLog = dbHandler.getCallLog(callTimestamp);


        String noteTitle;
        // getNotes() must not be null here; an empty string means "no notes", which is what the
        // delete branch below stores.
        if (callLog.getNotes().isEmpty()){
            noteTitle = getString(R.string.action_add_note);
        }else {
            noteTitle = getString(R.string.action_delete_notes);
        }

        // Positions 0 to 5 here are the cases handled in onItemClick, so reordering this array
        // means changing the switch too.
        actions = new String[]{getString(R.string.action_listen_again),noteTitle,getString(R.string.action_send),getString(R.string.action_call),getString(R.string.action_add_exclusions),getString(R.string.action_delete)};


        listView = (ListView) findViewById(R.id.list_view);
        adapter = new ActionAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The file path has no extension; for timestamp 1500000000 it is <external
                // storage>/.MKKCallRecorder/1500000000.
                File root = Environment.getExternalStorageDirectory();
                File file = new File(root.getAbsolutePath() + "/" + AppConfig.DEFAULT_FOLDER_NAME + "/" + callLog.getTimestamp());
                switch (position) {
                    case 0:
                        // Playback is handed to any app that accepts audio; a missing file only
                        // writes a log line and the user sees nothing.
                        if (file.exists()) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "audio/*");
                            startActivity(intent);
                        } else {
                            Log.v("TAG", "file not exists");
                        }
                        break;
                    case 1:

                        // Same test as in onCreate: with no notes this entry adds one, otherwise
                        // it clears them.
                        if (callLog.getNotes().isEmpty()){

                            final EditText editText = new EditText(RecordActionActivity.this);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                                    (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            editText.setLayoutParams(layoutParams);

                            AlertDialog.Builder alert = new AlertDialog.Builder(RecordActionActivity.this);

                            alert.setTitle(getString(R.string.notes_title));

                            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    String notes = editText.getText().toString();

                                    // An empty entry changes nothing, so the list keeps offering
                                    // "add note".
                                    if (!notes.isEmpty()){
                                        // The database, the in-memory record, the header text and
                                        // the label array are all updated, so the second entry now
                                        // reads "delete notes".
                                        dbHandler.updateNotes(callLog.getTimestamp(),notes);
                                        callLog.setNotes(notes);
                                        txtPhoneNumber.setText(callLog.getPhoneNumber() +"\n"+ callLog.getNotes());
                                        actions = new String[]{getString(R.string.action_listen_again),getString(R.string.action_delete_notes),getString(R.string.action_send),getString(R.string.action_call),getString(R.string.action_add_exclusions),getString(R.string.action_delete)};
                                        adapter.notifyDataSetChanged();

                                    }

                                }
                            });

                            // A null listener just closes the dialog without saving.
                            alert.setNegativeButton(android.R.string.cancel, null);

                            alert.setView(editText);
                            alert.show();

                        }else {
                            //delete notes
                            dbHandler.updateNotes(callLog.getTimestamp(),"");

                            // Notes are cleared to an empty string, not null, so the isEmpty()
                            // checks elsewhere keep working.
                            callLog.setNotes("");
                            actions = new String[]{getString(R.string.action_listen_again),getString(R.string.action_add_note),getString(R.string.action_send),getString(R.string.action_call),getString(R.string.action_add_exclusions),getString(R.string.action_delete)};

                            txtPhoneNumber.setText(callLog.getPhoneNumber());
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 2:
                        //file will rename and start sharing
                        Utils.reNameAndMakeMp3File(callLog.getTimestamp()+"" );

                        // The stream below assumes the recording now sits at its usual path with
                        // ".mp3" appended.
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("audio/*");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + file.getPath() + ".mp3"));
                        startActivity(Intent.createChooser(share, "Share Sound File"));

                        // The delay is 10 × 1000 × 60 = 600,000 ms, or 10 minutes. The L keeps the
                        // arithmetic in long. Then the recording gets its own name back.
                        runnable = new Runnable() {
                            // Moves the .mp3 back to the extension-less name the other actions
                            // use; if the .mp3 is already gone, renameTo returns false and nothing
                            // else happens.
                            public void run() {
                                new File(file.getPath() + ".mp3").renameTo(file);
                            }
                        };
                        handerRenameFile.postDelayed(runnable, 10*1000L*60);
                        break;
                    case 3:
                        // The number is dialed exactly as stored in the record.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+callLog.getPhoneNumber()));
                        if (ActivityCompat.checkSelfPermission(RecordActionActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            // Without the permission the call would be refused with an exception.
                            ActivityCompat.requestPermissions(RecordActionActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                            // Without the permission this tap only asks for it; the user has to
                            // tap again after granting to place the call.
                            break;
                        }
                        startActivity(intent);
                        break;

                    case 4:
                        // The exclusion entry takes the call's number but the current time, not
                        // the recording's timestamp.
                        dbHandler.addWhiteList(new CallLog(callLog.getPhoneNumber(), Utils.getCurrentTimestamp()));
                        // The toast is shown whatever addWhiteList did.
                        Toast.makeText(RecordActionActivity.this, "OK", Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        dbHandler.deleteCallRec(callLog.getTimestamp());
                        // Closes the screen because the record it shows has just been removed.
                        finish();
                        break;
                }
            }
        });

        // These lookups come after the click listener is installed; that order works because the
        // listener only reads txtPhoneNumber on a click, after onCreate has returned.
        imvPhoto = (ImageView) findViewById(R.id.call_photo);
        imvCallType = (ImageView) findViewById(R.id.imv_call_type);
        imvFavorite = (ImageView) findViewById(R.id.imv_favorite);
        txtPhoneNumber = (TextView) findViewById(R.id.call_number);
        txtName = (TextView) findViewById(R.id.call_name);
        txtTime = (TextView) findViewById(R.id.txt_time);


        // Notes go on a second line under the number, the same layout the add-note handler writes.
        if (callLog.getNotes().isEmpty()){
            txtPhoneNumber.setText(callLog.getPhoneNumber());
        }else {
            txtPhoneNumber.setText(callLog.getPhoneNumber() +"\n"+ callLog.getNotes());
        }
        txtName.setText(callLog.getContactName());

        // A filled star marks a favorite; the click handler below toggles it.
        if (callLog.isFavorite())
            imvFavorite.setImageResource(R.mipmap.ic_star_selected);
        else
            imvFavorite.setImageResource(R.mipmap.ic_star);

        // Arrow icon for direction: down for incoming, up for outgoing.
        if (callLog.isIncomingCall()) {
            imvCallType.setImageResource(R.mipmap.ic_down);
        } else {
            imvCallType.setImageResource(R.mipmap.ic_up);
        }


        // Falls back to the generic avatar when no contact photo is found for the number.
        Bitmap mPhoto = Utils.getContactPhoto(this, callLog.getPhoneNumber());
        if (mPhoto != null) {
            imvPhoto.setImageBitmap(mPhoto);
        } else {
            imvPhoto.setImageResource(R.mipmap.contact_avatar);
        }

        Calendar calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
        // The pattern is weekday, day, month, year and 24-hour time; with no zone set,
        // SimpleDateFormat formats in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");
        // The stored timestamp is in seconds and Date wants milliseconds. For example,
        // 1,500,000,000 s becomes 1,500,000,000,000 ms.
        Date callDate = new Date(callLog.getTimestamp() * 1000);
        txtTime.setText(sdf.format(callDate));

        imvFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag is flipped in memory first; the branch below then stores the new value
                // and swaps the star to match.
                callLog.setFavorite(!callLog.isFavorite());
                dbHandler.updateFavorite(callLog.getTimestamp(),true);
                if (callLog.isFavorite()){
                    imvFavorite.setImageResource(R.mipmap.ic_star_selected);
                    dbHandler.updateFavorite(callLog.getTimestamp(),true);
                }else {
                    imvFavorite.setImageResource(R.mipmap.ic_star);
                    dbHandler.updateFavorite(callLog.getTimestamp(),false);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with open() in onCreate; the handler is not used after this point.
        dbHandler.close();
        Random rdn = new Random();
        // nextInt(4) returns 0 to 3, so rd == 1 happens one time in four on average.
        int rd = rdn.nextInt(4);

        if (rd == 1){
            showInterstitial();
        }
    }

    /**
     * Reads the actions field directly, so assigning a new array and calling notifyDataSetChanged
     * is enough to relabel the rows.
     */
    class ActionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return actions.length;
        }

        @Override
        public Object getItem(int position) {
            return actions[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated every time and convertView is ignored, which costs little for
            // six rows.
            convertView = LayoutInflater.from(RecordActionActivity.this).inflate(R.layout.item_action, parent, false);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(actions[position]);

            return convertView;
        }
    }


}
