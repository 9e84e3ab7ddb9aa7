/*
 * Applies a course redraw on the UI thread. The background step publishes null, which clears the
 * layer, and then the four polygons, drawn in order as the green line, the red line, the green
 * markers and the red markers. Callers must pass all four in that order.
 */
package org.valvilor.solclient.solmap;

import android.os.AsyncTask;

import org.valvilor.dto.MapPolygon;

public class  RaceCourseRepaintTask  extends AsyncTask<MapPolygon,MapPolygon,Integer> {

	private RaceCourseLayer raceCourseLayer;
	
	public RaceCourseRepaintTask(RaceCourseLayer raceCourseLayer) {
		super();
		this.raceCourseLayer  = raceCourseLayer;
	}
	
	@Override
	protected Integer doInBackground(MapPolygon...polygons) {
		publishProgress((MapPolygon[]) null );
		publishProgress(polygons);
		return 0;
	}
		
	protected void onProgressUpdate(MapPolygon...mapPolygons) {
		if ( mapPolygons == null) {
		    raceCourseLayer.clear();
		} else {
			raceCourseLayer.addMapPolygon(mapPolygons[0], true);
			raceCourseLayer.addMapPolygon(mapPolygons[1], false);
			// The third and fourth polygons hold the passed and the coming course points.
			raceCourseLayer.addMarkers(mapPolygons[2], true);
			raceCourseLayer.addMarkers(mapPolygons[3], false);
		}
	}

	protected void onPostExecute(Integer result)  {
	}
	
}
