/*
 * Sends a map's polygons from a background thread to the UI thread. A null is published first so
 * that onProgressUpdate clears the layer before anything is drawn. Each tile's polygons then
 * follow in the list's sorted order, and onProgressUpdate hands each one to addMapPolygon.
 */
package org.valvilor.solclient.solmap;

import android.os.AsyncTask;

import java.util.logging.Logger;

import org.valvilor.dto.Map;
import org.valvilor.dto.MapPolygon;
import org.valvilor.dto.MapTile;
import org.valvilor.solclient.properties.SettingsUtils;

public class SolMapLayerRepaintTask extends AsyncTask<Map, MapPolygon, Integer> {

	private Logger log = Logger.getLogger(getClass().getName()); 
	private SolMapLayer mapLayer;
	private static int POLYLINE_MAX = SettingsUtils.DEFUALT_MAP_POLYLINE_MAX;

    public SolMapLayerRepaintTask(SolMapLayer mapLayer) {
		this.mapLayer = mapLayer;
	}

	@Override
    protected Integer doInBackground(Map... parameters) {
		int count = 0;
		int tileCount = 0;
		
		publishProgress((MapPolygon[]) null);
		
		POLYLINE_MAX = SettingsUtils.getMapPolylineMax();
		
		for (Map map : parameters) {
			for (MapTile t : map.getMapTiles()) {
				tileCount++;
				for (MapPolygon mp : t.getPolygons()) {
					publishProgress(mp);
					count++;
				}
				// The cap is checked only after a whole tile, so with a cap of 100 and 30 polygons
				// per tile, drawing stops after the fourth tile at 120. The break leaves only the
				// current map's loop.
				if (count > POLYLINE_MAX) {
					log.info ("Max polylines reached: " + count + ". " + tileCount + " tiles of " + map.getMapTiles().size() + " painted.");
					break;
				}
			}
		}

		return count;
    }

    @Override
    protected void onProgressUpdate(MapPolygon... polygons) {
        if (polygons == null) { // Clear the map first
        	mapLayer.clear();
        } else {
	        for (MapPolygon mp : polygons) {
	        	mapLayer.addMapPolygon(mp);
	        }
        }
    }

    @Override
    protected void onPostExecute(Integer count) {
    	log.info("Map repainted: " + count + " polilines");
    }	
	
}
