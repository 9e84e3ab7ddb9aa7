/*
 * Lets the user measure a route on the map by tapping points. Each tap is appended to a list, and
 * the whole path is redrawn through MeasureRepaintTask, which clears the markers and lines and
 * re-adds them in order. Each marker except the last is labelled with the distance to the next
 * one, and its snippet shows the course and the true wind angle from the weather data at the
 * selected time. Shifting that time through setTimeDelta or resetTimeToBaseTime reruns the
 * labelling via MeasureSnippetTask. Nothing is drawn or listened for until activate is called, and
 * deactivate drops all points.
 */
package org.valvilor.solclient.solmap;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.valvilor.calc.NavigationCalculationHelper;
import org.valvilor.calc.Position;
import org.valvilor.dto.WindVector;
import org.valvilor.mgr.SolManager;

public class MeasureLayer implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener {

	private static final float zIndex = 10.0f;
	private GoogleMap map = null;
	private Position mouseLatLng = null;
	private SolManager solManager;
	private Integer resourceId;
    private boolean active = false;
	/**
	 * showTime is the moment the wind lookup uses; baseTime is the fixed reference it is offset
	 * from, set when the layer is created.
	 */
	private Date showTime = new Date();
	private Date baseTime = new Date();


	/**
	 * positions holds the tapped points in tap order and survives clearUI; markers and polylines
	 * hold only what is currently drawn.
	 */
	private List<LatLng> positions = new ArrayList<LatLng>();

	private List<Polyline> polylines = new ArrayList<Polyline>();
	private List<Marker> markers = new ArrayList<Marker>();

	public MeasureLayer(GoogleMap map, SolManager solManager, Integer resourceId) {
		this.solManager = solManager;
		this.map = map;
		this.resourceId = resourceId;
	}

	public void addPolyline(LatLng position1, LatLng position2, Integer index) {
		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.width(4);
		polylineOptions.color(Color.YELLOW);
		polylineOptions.zIndex(zIndex);
		polylineOptions.geodesic(true);
		Polyline measurePolyline = map.addPolyline(polylineOptions);
		// The tag is the index of the segment's end point, so the first segment, from point 0 to
		// point 1, is tagged 1.
		measurePolyline.setTag(index);
		measurePolyline.setPoints(Arrays.asList(position1, position2));
		polylines.add(measurePolyline);
	}

	public void addMarker(LatLng position, Integer index){
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(position);
		markerOptions.draggable(true);
		markerOptions.flat(false);
		if (resourceId == null) {
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(0));
		} else {
			markerOptions.icon(BitmapDescriptorFactory.fromResource(resourceId));
		}
		markerOptions.anchor(0.5f, 0.5f);
		markerOptions.zIndex(zIndex);
		markerOptions.visible(true);
		Marker marker = map.addMarker(markerOptions);
		// Tags are one-based: a path A, B, C gives markers tagged 1, 2 and 3, and the first two
		// get titles for 1 to 2 and for 2 to 3.
		marker.setTag(index + 1);
		markers.add(marker);
		// Labelling the previous marker here relies on markers being re-added in point order after
		// clearUI, so list position index - 1 holds that marker.
		if (index > 0) {
			Marker startMarker = findMarkerWithIndex(index - 1);
			if(startMarker != null) {
				startMarker.setTitle(createMarkerTitleText(startMarker, marker));
				startMarker.setSnippet(createMarkerSnippetText(startMarker, marker));
				startMarker.showInfoWindow();
			}
		}
	}

	private String createMarkerTitleText(Marker startMarker, Marker endMarker) {

		LatLng start = startMarker.getPosition();
		LatLng end = endMarker.getPosition();

		Double distance = NavigationCalculationHelper.calculateDistanceforPositions(
				new Position(start.latitude, start.longitude), new Position(end.latitude, end.longitude));
		// Title example: markers 1 and 2 about 3.456 nautical miles apart give the two tags joined
		// by a separator character, followed by "3.46nm".
		return startMarker.getTag() + " " + new String(Character.toChars(187)) + " " +
				endMarker.getTag() + ": " + String.format("%.2f",distance) + "nm";
	}

	private String createMarkerSnippetText(Marker startMarker, Marker endMarker) {

		LatLng start = startMarker.getPosition();
		LatLng end = endMarker.getPosition();

		Double course = NavigationCalculationHelper.getInitialBearingFromTwoPositions(
				new Position(start.latitude, start.longitude), new Position(end.latitude, end.longitude));

		// Wind is read at the start marker's position for showTime; without weather data or a
		// course, the angle is shown as "--".
		WindVector windVector = null;
		if (this.solManager.getWeatherData() != null) {
			windVector = this.solManager.getWeatherData().getWindVector(showTime, start.longitude, start.latitude);
		}

		Double twa = null;
		if (windVector != null && course != null )
			twa = NavigationCalculationHelper.calculateTwa(windVector.getWindDirection(), course);

		return "COG: " + (course!=null?Math.round(course):"--") + " (TWA: "+(twa!=null?Math.round(twa):"--")+")";
	}

	private Marker findMarkerWithIndex(Integer index) {
		return markers.get(index);
	}

	public void resetTimeToBaseTime(){
		showTime = baseTime;
		if (active) {
			new MeasureSnippetTask(this).execute(new Object[]{null});
		}
	}

	public void setTimeDelta(long deltaMillis) {
		// A delta of 3600000 ms puts the wind lookup one hour after baseTime; the snippets are
		// then rebuilt only while the layer is active.
		showTime = new Date(baseTime.getTime() + deltaMillis);
		if (active) {
			new MeasureSnippetTask(this).execute(new Object[]{null});
		}
	}

	public void updateMarkers() {
		if (active) {
			for (int i = 0; i < markers.size(); i++) {
				if (i != 0) {
					markers.get(i - 1).setTitle(createMarkerTitleText(markers.get(i - 1), markers.get(i)));
					markers.get(i - 1).setSnippet(createMarkerSnippetText(markers.get(i - 1), markers.get(i)));
					// Showing the window again refreshes an open info window with the new text;
					// closed windows stay closed.
					if (markers.get(i - 1).isInfoWindowShown())
						markers.get(i - 1).showInfoWindow();
				}
			}
		}
	}


	public void clear() {
		positions.clear();
		clearUI();
	}

	public void clearUI() {
		// Each item is removed from both the list and the map.
		if(polylines != null && polylines.size() > 0) {
			while(polylines.size()>0) {
				Polyline p = polylines.remove(0);
				p.remove();
			}
		}
		if (markers != null && markers.size() > 0) {
			while (markers.size() > 0) {
				Marker m = markers.remove(0);
				m.remove();
			}
		}
	}

	public void activate() {
		// active must be set before paint, since paint draws nothing while inactive.
		active = true;
		paint();
		map.setOnMapClickListener(this);
		map.setOnMarkerDragListener(this);
	}

	public boolean isActive() {
		return active;
	}

	public void deactivate() {
		// Listeners are detached first, so no tap can add a point after the list is cleared.
		map.setOnMapClickListener(null);
		map.setOnMarkerDragListener(null);
		active = false;
		clear();
	}

	private void paint() {
		if (active) {
			new MeasureRepaintTask(this).execute(positions);
		}
	}

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
	public void onMapClick(LatLng position) {
		// Every tap redraws the whole path from scratch rather than adding one segment.
		positions.add(position);
		paint();
	}
}
