/*
 * Lists the phone numbers on the exclusion list kept by DBHandler. Each row shows the contact
 * name, or the number again when no contact matches. Tapping a row asks for confirmation, removes
 * that number, and reloads the whole list from the database. After the initial load and after each
 * removal, an alert view is shown when the list is empty and hidden otherwise. A banner ad is
 * requested only while the device is connected.
 */
package com.obtavex.callrecorder.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obtavex.callrecorder.R;
import com.obtavex.callrecorder.database.DBHandler;
import com.obtavex.callrecorder.model.CallLog;
import com.obtavex.callrecorder.utils.Utils;

import java.util.ArrayList;

public class WhiteListActivity extends AppCompatActivity {
    private ListView listView;
    private WhiteAdapter adapter;
    /**
     * Replaced with a fresh database read after every removal; WhiteAdapter reads this field on
     * each call, so it always sees the current list.
     */
    private ArrayList<CallLog> callLogs;
    private DBHandler dbHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_list);

        listView = (ListView) findViewById(R.id.list_view);

        dbHandler = new DBHandler(this);
        // The alert view is the empty-list message; the same check is repeated after every
        // removal.
        callLogs = dbHandler.getWhiteList();
        if (callLogs.size() == 0)
            findViewById(R.id.alert).setVisibility(View.VISIBLE);
        else findViewById(R.id.alert).setVisibility(View.GONE);


        adapter = new WhiteAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The dialog captures position when it is built, so the removal applies to the row
                // that was tapped.
                new  AlertDialog.Builder(WhiteListActivity.this).setTitle("Alert").setMessage(getString(R.string.alert_delete_item)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal is keyed by phone number, not by list position. The list is then
                        // re-read rather than edited in place, so it shows exactly what the
                        // database now holds.
                        dbHandler.removeWhiteList(callLogs.get(position).getPhoneNumber());
                        callLogs = dbHandler.getWhiteList();
                        if (callLogs.size() == 0)
                            findViewById(R.id.alert).setVisibility(View.VISIBLE);
                        else findViewById(R.id.alert).setVisibility(View.GONE);
                        // Needed because the adapter keeps no copy of the data; without this call
                        // the ListView would keep drawing the old rows.
                        adapter.notifyDataSetChanged();
                    }
                }).setNeutralButton(android.R.string.cancel,null).show();
            }
        });

        AdView adView = (AdView) findViewById(R.id.adView);
        // Create an ad request; only emulators are registered as test devices.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        // With no connection the banner is hidden instead of being left empty.
        if (Utils.isConnected(this))
            adView.loadAd(adRequest);
        else
            adView.setVisibility(View.GONE);


    }

    /**
     * Adapter over the callLogs field; row positions match list indexes, and getItemId returns the
     * position.
     */
    class WhiteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return callLogs.size();
        }

        @Override
        public Object getItem(int position) {
            return callLogs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call and convertView is not reused.
            convertView = LayoutInflater.from(WhiteListActivity.this).inflate(R.layout.white_list_item, parent, false);
            String phoneNumber = callLogs.get(position).getPhoneNumber();

            // getContactName returns null when no contact matches; the number is then used as the
            // name, so both lines show the number.
            String name = Utils.getContactName(WhiteListActivity.this,phoneNumber);
            if (name == null) name = phoneNumber;
            ((TextView)convertView.findViewById(R.id.call_name)).setText(name);
            ((TextView)convertView.findViewById(R.id.call_number)).setText(callLogs.get(position).getPhoneNumber());
            return convertView;
        }
    }

}
