/*
 * Shows the competitor boats sorted by ranking and refreshes them on each race update. From
 * onStart to onStop the fragment is registered as a RaceUpdateListener; each raceWasUpdated call
 * copies and sorts the event's boats, then replaces the adapter contents on the main looper.
 * Tapping a row asks the RaceActivity to select that boat, and that activity can call selectBoat
 * to scroll this list to a boat. The manager comes from the RaceActivity unless setManager
 * supplied one before onCreateView.
 */
package org.valvilor.solclient.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.valvilor.dto.CompetitorBoat;
import org.valvilor.mgr.SolManager;
import org.valvilor.mgr.event.RaceUpdateEvent;
import org.valvilor.mgr.event.RaceUpdateListener;
import org.valvilor.solclient.R;
import org.valvilor.solclient.RaceActivity;

/**
 * Fragment that displays the boats ordered by their ranking
 */
public class LeaderboardFragment extends Fragment implements RaceUpdateListener {
	private StableArrayAdapter adapter;
	private ListView listView;
	/**
	 * Used only to register and remove the race listener in onStart and onStop.
	 */
	private SolManager manager;	

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onStart() {
        super.onStart();
        manager.addRaceUpdateListener(this);
    }

    public void onStop() {
        manager.removeRaceUpdateListener(this);
        super.onStop();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (manager == null && getActivity() instanceof RaceActivity) {
            manager = ((RaceActivity) getActivity()).getSolManager();
        }
        View view = inflater.inflate(R.layout.leaderboard_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.leadListView);
        adapter = new StableArrayAdapter(getActivity(), R.layout.leader_list_row);
        listView.setAdapter(adapter);
        // A tap on a row selects that boat on every page.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                ((RaceActivity) getActivity()).selectBoat(adapter.getItem(position));
            }
        });
        
        return view;
    }

    public void selectBoat(CompetitorBoat boat) {
    	// ArrayAdapter.getPosition matches by equals against the currently shown list.
    	listView.setSelection(adapter.getPosition(boat));
    }
    
    private void updateBoatList(List<CompetitorBoat> boats) {
    	// Sorting a copy leaves the event's own list in its original order and gives the posted
    	// Runnable a list nothing else refers to.
    	final List<CompetitorBoat> copyBoats = new ArrayList<CompetitorBoat>();
    	for (CompetitorBoat boat : boats) {
    		copyBoats.add(boat);
    	}
    	Collections.sort(copyBoats, new Comparator<CompetitorBoat>(){
    	    @Override
    	    public int compare(CompetitorBoat lhs, CompetitorBoat rhs) {
    	        // Ascending by ranking, so rank 1 comes first: rankings 3, 1, 2 give 1, 2, 3.
    	        // Equal rankings return 0, and Collections.sort is stable, so such boats keep
    	        // their input order.
    	        return lhs.getRanking() > rhs.getRanking() ? 1 : (lhs.getRanking() == rhs.getRanking() ? 0 : -1);
    	    }
    	});        
    	// The sort runs on the calling thread; only the adapter change is posted to the main
    	// looper.
    	Handler mainHandler = new Handler(getActivity().getMainLooper());

	    Runnable myRunnable = new Runnable() {
			public void run() {
				// Clear then addAll replaces the whole list with the sorted copy.
				adapter.clear();
				adapter.addAll(copyBoats);           
			}
	    };

	    mainHandler.post(myRunnable);
    }
        
    private static class StableArrayAdapter extends ArrayAdapter<CompetitorBoat> {
        private static LayoutInflater inflater = null;
        
        public StableArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId, new ArrayList<CompetitorBoat>());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
        	// One decimal with US separators: 12345.67 is shown as "12,345.7".
        	DecimalFormat df = new DecimalFormat("#,###,###,##0.0", new DecimalFormatSymbols(Locale.US));
            CompetitorBoat boat = getItem(position);

            if (convertView == null) {
            	convertView = inflater.inflate(R.layout.leader_list_row, null);
            }

            // Set the position.
            TextView rank = (TextView) convertView.findViewById(R.id.leader_row_position);
            // Concatenating with an empty string passes a String; TextView.setText(int) would
            // treat the number as a resource id.
            rank.setText(""+boat.getRanking());

            // Set the Name
            TextView name = (TextView) convertView.findViewById(R.id.leader_row_name);
            name.setText(boat.getName());

            // Set the distance behind.
            TextView dbl = (TextView) convertView.findViewById(R.id.leader_row_dbl);
            dbl.setText(df.format(boat.getDisctanceBehindLeader()));

            // Set the distance to go.
            TextView dtf = (TextView) convertView.findViewById(R.id.leader_row_dtf);
            dtf.setText(df.format(boat.getDistanceToGo()));

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            CompetitorBoat item = getItem(position);
            // The boat's id field backs hasStableIds, so a boat keeps its id when the list is
            // re-sorted.
            return item.id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
        
    }

	public SolManager getManager() {
		return manager;
	}

	public void setManager(SolManager manager) {
		this.manager = manager;
	}

	@Override
	public void raceWasUpdated(RaceUpdateEvent e) {
		// Each update rebuilds the whole list from the boats it carries.
		updateBoatList(e.getRaceUpdate().getBoats());
	}
   
}
