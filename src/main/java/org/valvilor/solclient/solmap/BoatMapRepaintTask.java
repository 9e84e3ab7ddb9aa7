/*
 * Hands prediction drawing to the UI thread. The background step only publishes null, which clears
 * the layer, and then the polygons; the first is drawn opaque and the second transparent, so at
 * least two must be passed.
 */
package org.valvilor.solclient.solmap;

import android.os.AsyncTask;

import org.valvilor.dto.MapPolygon;

public class  BoatMapRepaintTask  extends AsyncTask<MapPolygon,MapPolygon,Integer> {

	private BoatMapLayer boatMapLayer;
	
	public BoatMapRepaintTask(BoatMapLayer boatMapLayer) {
		super();
		this.boatMapLayer = boatMapLayer;
	}
	
	@Override
	protected Integer doInBackground(MapPolygon...polygons) {
		publishProgress((MapPolygon[]) null );
		publishProgress(polygons);
		return 0;
	}
		
	protected void onProgressUpdate(MapPolygon...mapPolygons) {
		if ( mapPolygons == null) {
		    boatMapLayer.clear();
		} else {
			boatMapLayer.addMapPolygon(mapPolygons[0], false);
			boatMapLayer.addMapPolygon(mapPolygons[1], true);
		}
	}

	protected void onPostExecute(Integer result)  {
	}
	
}
