/*
 * Shows one tab of recorded calls as a list of day headers and call rows, loaded from DBHandler
 * with the filter number passed in the "position" argument. sort and find replace the list with a
 * reordered or searched copy and remember the order and search key. onResume then reloads the same
 * view each time the fragment resumes, picking up changes made while it was away. Tapping a call
 * row opens RecordActionActivity with that record's timestamp, which the database uses as its key,
 * and header rows ignore taps. RecordAdapter draws both kinds of row from the shared callLogs
 * list.
 */
package com.obtavex.callrecorder.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtavex.callrecorder.R;
import com.obtavex.callrecorder.activity.RecordActionActivity;
import com.obtavex.callrecorder.database.DBHandler;
import com.obtavex.callrecorder.model.CallLog;
import com.obtavex.callrecorder.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CallRecordFragment extends Fragment {

    /**
     * Holds header and call entries together, and an entry is a header when getSessionTitle is
     * non-null. Each reload replaces the list object, and the adapter reads this field on every
     * call, so notifyDataSetChanged is enough to show the new list.
     */
    private ArrayList<CallLog> callLogs;
    private ListView listView;
    private DBHandler dbHandler;
    private View rootView;
    private RecordAdapter adapter;
    /**
     * Filter number for getListCallRec, 0 to 3, taken from the "position" argument.
     */
    int type;
    // The order and search that the list shows, kept for the reload in onResume.
    private boolean isDesc = true;
    /**
     * Null means no search is active; find sets it and sort clears it.
     */
    private String key;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing arguments bundle makes this line throw.
        type = getArguments().getInt("position");
        dbHandler = new DBHandler(getActivity());
        // The handle opened here is closed again by the first query, because every DBHandler query
        // closes it on return.
        dbHandler.open();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_call_record, container, false);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        // The first display shows the newest records first, matching the initial value of isDesc.
        callLogs = dbHandler.getListCallRec(type, true);
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header entries carry a title and no record, so only call entries open the action
                // screen.
                if (callLogs.get(position).getSessionTitle() == null) {
                    Intent intent = new Intent(getActivity(), RecordActionActivity.class);
                    intent.putExtra("timestamp", callLogs.get(position).getTimestamp());
                    startActivity(intent);
                }
            }
        });
        return rootView;
    }

    public ArrayList<CallLog> getCallLogs() {
        return callLogs;
    }

    public boolean isDesc() {
        return isDesc;
    }

    public void sort(boolean isDesc) {
        this.isDesc = isDesc;
        // Clearing key makes onResume reload the filtered tab list rather than repeat the last
        // search.
        key = null;
        callLogs = dbHandler.getListCallRec(type, isDesc);
        adapter.notifyDataSetChanged();
    }

    public void find(String key, boolean desc) {
        this.key = key;
        isDesc = desc;
        // The search covers all records whatever the tab's type is, because findCallRec applies no
        // filter.
        callLogs = dbHandler.findCallRec(key, desc);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dbHandler.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (dbHandler != null) {
            // Repeats whichever load was shown last, using the order and key saved by sort or
            // find.
            callLogs = key == null ? dbHandler.getListCallRec(type, isDesc) : dbHandler.findCallRec(key, isDesc);
            adapter.notifyDataSetChanged();
        }
    }

    class RecordAdapter extends BaseAdapter {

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
            // The position serves as the id, since entries have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Header entries use their own layout, and call entries use item_call_log.
            if (callLogs.get(position).getSessionTitle() != null) {
                view = getSessionView(position, convertView, parent);
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_call_log, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.favView = view.findViewById(R.id.red_view);
                holder.photo = (ImageView) view.findViewById(R.id.call_photo);
                holder.imvIncomingCall = (ImageView) view.findViewById(R.id.imv_call_type);
                holder.notes = (ImageView) view.findViewById(R.id.imv_note);
                holder.callName = (TextView) view.findViewById(R.id.call_name);
                holder.callNumber = (TextView) view.findViewById(R.id.call_number);
                holder.callTime = (TextView) view.findViewById(R.id.txt_time);
                holder.callDuration = (TextView) view.findViewById(R.id.txt_duration);

                if (callLogs.get(position).isFavorite()) {
                    holder.favView.setVisibility(View.VISIBLE);
                } else {
                    holder.favView.setVisibility(View.INVISIBLE);
                }

                if (callLogs.get(position).isIncomingCall()) {
                    holder.imvIncomingCall.setImageResource(R.mipmap.ic_down);
                } else {
                    holder.imvIncomingCall.setImageResource(R.mipmap.ic_up);
                }

                Calendar cal = Calendar.getInstance();
                TimeZone tz = TimeZone.getDefault();
                cal.add(Calendar.MILLISECOND, tz.getOffset(cal.getTimeInMillis()));

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                // The timestamp is treated as seconds and shown as HH:mm in the default time zone;
                // the date comes from the header row above.
                Date date = new Date(callLogs.get(position).getTimestamp() * 1000);
                // Duration goes on the first line and size on the second, with the stored file
                // size followed by " kB".
                holder.callDuration.setText(Utils.convertTime(callLogs.get(position).getSeconds()) + "\n" + callLogs.get(position).getFileSize() + " kB");
                holder.callName.setText(callLogs.get(position).getContactName());

                holder.callNumber.setText(callLogs.get(position).getPhoneNumber());
                holder.callTime.setText(sdf.format(date));

                // Falls back to the default avatar when no contact photo is found for the number.
                Bitmap mPhoto = Utils.getContactPhoto(getActivity(), callLogs.get(position).getPhoneNumber());
                if (mPhoto != null) {
                    holder.photo.setImageBitmap(mPhoto);
                } else {
                    holder.photo.setImageResource(R.mipmap.contact_avatar);
                }

                // The note icon is hidden for an empty note; otherwise a tap on it opens a dialog
                // with the whole note.
                if (callLogs.get(position).getNotes().isEmpty()) {
                    holder.notes.setVisibility(View.GONE);
                } else {
                    holder.notes.setVisibility(View.VISIBLE);
                    holder.notes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setTitle(getString(R.string.notes_title));
                            dialog.setMessage(callLogs.get(position).getNotes());
                            dialog.setPositiveButton(android.R.string.ok, null);
                            dialog.show();
                        }
                    });
                }

            }
            return view;
        }

        public View getSessionView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_call_session, parent, false);
            // The header view is disabled and has no click listener, and onItemClick ignores
            // header positions as well.
            view.setEnabled(false);
            view.setOnClickListener(null);
            TextView sessionTitle = (TextView) view.findViewById(R.id.txt_session_title);
            sessionTitle.setText(callLogs.get(position).getSessionTitle());
            return view;
        }

        /**
         * Groups the row's views while getView fills them in; each call to getView creates a new
         * one.
         */
        class ViewHolder {
            View favView;
            ImageView photo;
            ImageView imvIncomingCall;
            ImageView notes;
            TextView callName;
            TextView callNumber;
            TextView callTime;
            TextView callDuration;

        }
    }
}
