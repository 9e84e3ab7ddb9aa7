package org.valvilor.solclient.solmap;

import android.os.AsyncTask;

import org.valvilor.dto.MapPolygon;

/**
 * Does no background work. It only defers replacing the steer line to onPostExecute.
 */
public class SteerBoatRepaintTask extends AsyncTask<MapPolygon, MapPolygon, Integer> {

	private SteerBoatLayer layer;

    public SteerBoatRepaintTask(SteerBoatLayer layer) {
		this.layer = layer;
	}

	@Override
    protected Integer doInBackground(MapPolygon... parameters) {
		return 0;
    }

    @Override
    protected void onProgressUpdate(MapPolygon... polygons) {}

    @Override
    protected void onPostExecute(Integer count) {
		// Removing the old line first keeps at most one steer line on the map, and a layer switched
		// off meanwhile gets none.
		layer.clear();
		if (layer.isActive()) {
			layer.addPolyline();
		}
    }	
	
}
