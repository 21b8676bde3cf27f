/*
 * Hosts four CallRecordFragment pages in a ViewPager and routes menu actions to whichever page is
 * current. Each page learns its tab index from a "position" argument. Opening the screen also
 * starts CallService and, on a fresh launch, asks for the audio, phone, contacts and storage
 * permissions. The fragments array is filled as the pager instantiates pages, so search and sort
 * act on the fragment actually shown. The recording switch only writes SERVICE_OFF, which other
 * code reads.
 */
package com.obtavex.callrecorder.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.obtavex.callrecorder.AppConfig;
import com.obtavex.callrecorder.R;
import com.obtavex.callrecorder.fragment.CallRecordFragment;
import com.obtavex.callrecorder.service.CallService;
import com.obtavex.callrecorder.utils.Utils;

/**
 * Main screen: the All, Incoming, Outgoing and Important lists in tabs, with search, sort,
 * exclusions, pattern change and the recording switch in the menu.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Indexed by page position. An entry stays null until the pager instantiates that page, so
     * search and sort rely on the current page having been built.
     */
    private final CallRecordFragment[] fragments = new CallRecordFragment[4];
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Called on every create, including recreation. With no action, onStartCommand only keeps
        // the service running as sticky.
        CallService.startService(this);
        // A saved state exists only on recreation, so the prompt appears once per fresh launch
        // rather than after every rotation.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        final String[] titles = getResources().getStringArray(R.array.tab_titles);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The fragment reads its tab from this argument, and the tests find the shown list
                // by it.
                Bundle args = new Bundle();
                args.putInt("position", position);
                Fragment fragment = new CallRecordFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Also reached for a fragment that the fragment manager restored.
                return fragments[position] = (CallRecordFragment) super.instantiateItem(container, position);
            }

            @Override
            public int getCount() {
                // The page count follows tab_titles, while the fragments array holds four entries,
                // so tab_titles is expected to have at most four items.
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The item is checked unless SERVICE_OFF is true. An unset preference reads as false, so
        // recording starts switched on.
        menu.findItem(R.id.action_recording).setChecked(!Utils.getPrefBoolean(this, AppConfig.SERVICE_OFF));
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                CallRecordFragment shown = fragments[viewPager.getCurrentItem()];
                // Filters by the query while keeping the page's current sort direction.
                shown.find(query, shown.isDesc());
                // Returning true tells the SearchView the submit was handled, so it runs no
                // default search action of its own.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView, so the list filters only on
                // submit.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int shown = viewPager.getCurrentItem();
        switch (item.getItemId()) {
            case R.id.action_sort:
                // Flips only the shown page's direction; the other pages keep theirs.
                fragments[shown].sort(!fragments[shown].isDesc());
                return true;
            case R.id.action_exclusions:
                startActivity(new Intent(this, WhiteListActivity.class));
                return true;
            case R.id.action_change_pattern:
                // Type 1 marks a pattern change. The tests show that a correct pattern with this
                // type opens pattern setup, while type 0 opens MainActivity.
                startActivity(new Intent(this, SampleConfirmPatternActivity.class).putExtra("type", 1));
                return true;
            case R.id.action_recording:
                // Checked while recording; CallReceiver records nothing while SERVICE_OFF is true.
                item.setChecked(!item.isChecked());
                // SERVICE_OFF stores the opposite of the check. A first tap on the default checked
                // item therefore unchecks it and writes true.
                Utils.setPrefBoolean(this, AppConfig.SERVICE_OFF, !item.isChecked());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
