package org.valvilor.solclient.solmap;

import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.valvilor.dto.Boat;
import org.valvilor.dto.BoatTrace;
import org.valvilor.dto.CompetitorBoat;
import org.valvilor.dto.PolyPoint;

/**
 * Builds a coloured polyline for each boat's trace off the UI thread and draws it on the race
 * layer on the UI thread. Each progress item is a map whose "points" and "color" keys the progress
 * step reads back, so the key names and value types must match on both sides.
 */
public class CompetitorBoatTraceRepaintTask extends AsyncTask<Boat, Map<String, Object>, Integer> {
	private RaceUpdateLayer raceLayer;

	public CompetitorBoatTraceRepaintTask(RaceUpdateLayer raceLayer) {
		this.raceLayer = raceLayer;
	}

	@Override
	protected Integer doInBackground(Boat... boats) {
		// A null boats array is forwarded as a null progress array, which the progress step treats
		// as a request to clear the traces.
		if (boats == null) publishProgress((Map<String, Object>[]) null);
		else {
			for (Boat boat : boats) {
				BoatTrace trace = raceLayer.getSolManager().getBoatTrace(boat);
				// Boats without a trace are skipped; each line starts at the boat's current
				// position and then follows the trace points.
				if (trace != null) {
					List<LatLng> points = new ArrayList<LatLng>();
					points.add(new LatLng(boat.getLatitude(), boat.getLongitude()));
					for (PolyPoint point : trace.getTracePolyline()) {
						points.add(new LatLng(point.latitude, point.longitude));
					}
					Map<String, Object> map = new Hashtable<String, Object>();
					map.put("points", points);
					if (boat instanceof CompetitorBoat) {
						CompetitorBoat cBoat = ((CompetitorBoat)boat);
						// Competitor colours are fully opaque; any other boat is drawn in red.
						map.put("color", Color.argb(0xff, cBoat.colorRed, cBoat.colorGreen, cBoat.colorBlue));
					} else map.put("color", Color.RED);
					publishProgress(map);
				}
			}
		}
		return 0;
	}

	@Override
	protected void onProgressUpdate(Map<String, Object>... traces) {
		if (traces == null) {
			raceLayer.clearTrace();
		} else {
			for(Map<String, Object> trace : traces) {
				raceLayer.updateTrace((List<LatLng>) trace.get("points"), (Integer) trace.get("color"));
			}
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
	}
}
