/*
 * Handles a race update in two steps. The background step walks the boats of each event and
 * publishes each competitor, skipping the boat whose name matches the own boat. The UI step then
 * creates or moves that boat's marker, unless the layer was deactivated in the meantime.
 */
package org.valvilor.solclient.solmap;

import android.os.AsyncTask;

import java.util.logging.Logger;

import org.valvilor.dto.CompetitorBoat;
import org.valvilor.mgr.event.RaceUpdateEvent;

public class  RaceUpdateLayerRepaintTask  extends AsyncTask<RaceUpdateEvent,CompetitorBoat,Integer> {

	private Logger log  = Logger.getLogger(getClass().getName());
	private RaceUpdateLayer raceLayer;
	
	public RaceUpdateLayerRepaintTask(RaceUpdateLayer raceLayer) {
		super();
		this.raceLayer  = raceLayer;
	}
	
	@Override
	protected Integer doInBackground(RaceUpdateEvent...raceUpdates) {
		for ( RaceUpdateEvent ru :  raceUpdates) {
			for ( CompetitorBoat boat : ru.getRaceUpdate().getBoats()) {
				// Only show competitors, skip the own boat
				if ( ru.getMyBoat() == null || !ru.getMyBoat().getName().equals(boat.getName())) {
					publishProgress(boat);
				}
			}
		}
		return 0;
	}
		
	protected void onProgressUpdate(CompetitorBoat...boats) {
		if ( boats == null) {
		    raceLayer.clear();
		} else if (raceLayer.isActive()) { // a layer switched off meanwhile stays empty
			for ( CompetitorBoat boat : boats) {
				raceLayer.updateMapMarker(boat);
			}
		}
	}

	protected void onPostExecute(Integer result)  {
	}
	
}
