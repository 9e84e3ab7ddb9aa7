/*
 * Shows a boat's log as a list of rows, each giving the entry time, rank, rank change and two
 * distance changes. onCreateView takes the SolManager from a RaceActivity host when none was set
 * through setManager, then attaches an empty adapter to the list. Each onStart launches a
 * background thread that fetches the BoatLog from the manager and posts a main-thread task
 * replacing the adapter's contents, so the list reloads every time the fragment starts.
 */
package org.valvilor.solclient.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.valvilor.dto.BoatLog;
import org.valvilor.dto.BoatLogData;
import org.valvilor.mgr.SolManager;
import org.valvilor.solclient.R;
import org.valvilor.solclient.RaceActivity;

public class SollogFragment extends Fragment {

    /**
     * Array adapter with rows from a custom layout, reporting stable ids equal to each item's list
     * index.
     */
    private static class StableArrayAdapter extends ArrayAdapter<BoatLogData> {

        /**
         * Static, so all instances share one inflater, replaced by each new adapter's context.
         */
        private static LayoutInflater inflater = null;

        public StableArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId, new ArrayList<BoatLogData>());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // US symbols keep a dot as the decimal point and commas for grouping whatever the
            // device locale, so 1234.56 shows as 1,234.6.
            DecimalFormat df=new DecimalFormat("#,###,###,##0.0",new DecimalFormatSymbols(Locale.US)); 
            BoatLogData entry = getItem(position);
            // Rows are recycled: a new row is inflated only when the list supplies none, and every
            // field is overwritten below so no stale text remains.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sollog_list_row, null);
            }
            ((TextView)convertView.findViewById(R.id.sollog_row_time)).setText(new SimpleDateFormat("MMM d HH:mm").format(entry.getTime()));
            ((TextView)convertView.findViewById(R.id.sollog_row_rank)).setText(""+entry.getRank());
            ((TextView)convertView.findViewById(R.id.sollog_row_rankdiff)).setText(""+entry.getRankDiff());
            ((TextView)convertView.findViewById(R.id.sollog_row_dbldiff)).setText(df.format(entry.getDblDiff()));
            ((TextView)convertView.findViewById(R.id.sollog_row_dtfdiff)).setText(df.format(entry.getDtfDiff()));
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            BoatLogData item = getItem(position);
            // getPosition finds the first equal item, so the id is that item's index; two equal
            // entries would share the first one's id.
            return getPosition(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
    
    private SolManager manager;

    private ListView listView;
    private StableArrayAdapter adapter;
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Fetching the log runs off the main thread; a new thread is started on every onStart.
        Thread thread=new Thread() {
            public void run() {
              updateLogList();
            };
        };
        thread.start();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    public SollogFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (manager == null && getActivity() instanceof RaceActivity) {
            manager = ((RaceActivity) getActivity()).getSolManager();
        }
        View view = inflater.inflate(R.layout.sollog_fragment, container, false);
        listView = (ListView)view.findViewById(R.id.sollogListView);
        
        // Created empty here, before onStart, so it already exists when the background update
        // posts into it.
        adapter = new StableArrayAdapter(getActivity(),R.layout.sollog_list_row);
        listView.setAdapter(adapter);
        
        return view;
    }
    
    private void updateLogList() {
        final BoatLog log=manager.getBoatLog();
        // Needs manager set when the thread runs; the fragment may be detached by then. Adapter
        // changes are posted to the main looper because they notify the ListView.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Clearing first replaces the list rather than appending, so repeated starts do
                // not duplicate rows.
                adapter.clear();
                adapter.addAll(log.getBoatLogs());
            } 
        };
        mainHandler.post(myRunnable);
    }

    public SolManager getManager() {
        return manager;
    }

    /**
     * Lets a host inject the manager; onCreateView then keeps it instead of asking the activity.
     */
    public void setManager(SolManager manager) {
        this.manager = manager;
    }
}
