/*
 * Moves boat position updates onto the UI thread: the background step republishes the boats
 * unchanged, and the progress step turns each boat's latitude and longitude into a LatLng and
 * moves the layer's own-position marker there with the boat's course.
 */
package org.valvilor.solclient.solmap;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import org.valvilor.dto.MyBoat;

public class BoatRepaintTask extends AsyncTask<MyBoat, MyBoat, Integer> {

	private BoatMapLayer boatMapLayer;

	public BoatRepaintTask(BoatMapLayer boatMapLayer) {
		this.boatMapLayer = boatMapLayer;
	}

	@Override
	protected Integer doInBackground(MyBoat... boats) {
        publishProgress(boats);
		return 0;
	}

	@Override
	protected void onProgressUpdate(MyBoat... boats) {
		for (MyBoat boat : boats) {
			LatLng latLng = new LatLng(boat.getLatitude(), boat.getLongitude());
			boatMapLayer.updateMyPostionMarker(latLng, boat.getCourse());
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
	}
}
