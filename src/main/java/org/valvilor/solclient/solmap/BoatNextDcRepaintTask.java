/*
 * Hands two map positions to the boat map layer on the UI thread: the background step only
 * republishes the positions, and the progress step adds a marker for each.
 */
package org.valvilor.solclient.solmap;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

public class BoatNextDcRepaintTask extends AsyncTask<LatLng, LatLng, Integer> {

	private BoatMapLayer boatMapLayer;

	public BoatNextDcRepaintTask(BoatMapLayer boatMapLayer) {
		this.boatMapLayer = boatMapLayer;
	}

	@Override
	protected Integer doInBackground(LatLng... positions) {
        publishProgress(positions);
		return 0;
	}

	@Override
	protected void onProgressUpdate(LatLng... positions) {
		// At least two positions are required; the first is added with the flag false and the
		// second with it true.
		boatMapLayer.addDcMarker(positions[0], false);
		boatMapLayer.addDcMarker(positions[1], true);
	}

	@Override
	protected void onPostExecute(Integer result) {
	}
}
