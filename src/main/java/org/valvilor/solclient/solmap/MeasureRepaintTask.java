/*
 * Redraws a MeasureLayer's measuring path on the UI thread from a list of points, normally the
 * layer's own positions list. The progress step first clears everything drawn. Then, for each
 * point, it adds the line from the previous point and the point's marker, in that order, so
 * addMarker can label the marker before it.
 */
package org.valvilor.solclient.solmap;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class MeasureRepaintTask extends AsyncTask<List<LatLng>, List<LatLng>, Integer> {

	private MeasureLayer layer;

	public MeasureRepaintTask(MeasureLayer layer) {
		this.layer = layer;
	}

	@Override
	protected Integer doInBackground(List<LatLng>... positionsList) {
		for(List<LatLng> positions : positionsList){
	        publishProgress(positions);
		}
		return 0;
	}

	@Override
	protected void onProgressUpdate(List<LatLng>... positionsList) {
		layer.clearUI();

		for (List<LatLng> positions : positionsList){

			for (int i = 0; i< positions.size(); i++){
				if(i > 0) {
					layer.addPolyline(positions.get(i -1), positions.get(i), i);
				}
				layer.addMarker(positions.get(i),i);
			}
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
	}
}
