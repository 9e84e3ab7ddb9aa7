// Stand-in for the Google Maps Android API (not available here): only the members SolClient calls,
// written from their callers. The map keeps the markers and polylines the layers add, moves its
// camera (telling the camera-change listener), answers the visible region from camera and view
// size (see Projection), hands a tap on its view to the click listener as a LatLng, and draws what
// it holds as plain lines and dots on a plain View.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	/**
	 * Background per map type 0..4 (none, normal, satellite, terrain, hybrid): the stand-in has no
	 * tiles, so the type only shows as the colour.
	 */
	private static final int[] BACKGROUNDS = { 0xffeeeeee, 0xffaad3df, 0xff1e3a5f, 0xffb5d0d0, 0xff2b4a6f };

	private final List<Polyline> polylines = new CopyOnWriteArrayList<Polyline>();
	private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = 1;
	private OnMapClickListener mapClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private LocationSource locationSource;
	private boolean myLocationEnabled = false;
	private Location myLocation;
	private MapView view;

	private final Runnable changed = new Runnable() {
		@Override
		public void run() {
			View v = view;
			if (v != null) {
				v.postInvalidate();
			}
		}
	};

	private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			changed.run();
		}
	};

	/**
	 * Stand-in only: SupportMapFragment makes the map.
	 */
	GoogleMap() {
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(polylines, changed, options);
		polylines.add(polyline);
		changed.run();
		return polyline;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, changed, options);
		markers.add(marker);
		changed.run();
		return marker;
	}

	/**
	 * Stand-in only: the polylines the map holds, in the order they were added.
	 */
	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	/**
	 * Stand-in only: the markers the map holds, in the order they were added.
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/**
	 * Kept only: the stand-in has no marker dragging.
	 */
	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		View v = view;
		int width = v == null ? 0 : v.getWidth();
		int height = v == null ? 0 : v.getHeight();
		if (width == 0 || height == 0) {
			// Not laid out yet: the map is taken to fill the display.
			width = Resources.getSystem().getDisplayMetrics().widthPixels;
			height = Resources.getSystem().getDisplayMetrics().heightPixels;
		}
		return new Projection(camera, width, height);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target, update.zoom);
		changed.run();
		cameraChanged();
	}

	private void cameraChanged() {
		OnCameraChangeListener listener = cameraChangeListener;
		if (listener != null) {
			listener.onCameraChange(camera);
		}
	}

	public void setMapType(int type) {
		mapType = type;
		changed.run();
	}

	/**
	 * Nothing to show: the stand-in has no traffic layer.
	 */
	public void setTrafficEnabled(boolean enabled) {
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled != myLocationEnabled && locationSource != null) {
			if (enabled) {
				locationSource.activate(locationListener);
			} else {
				locationSource.deactivate();
			}
		}
		myLocationEnabled = enabled;
		changed.run();
	}

	public void setLocationSource(LocationSource source) {
		if (myLocationEnabled && locationSource != null) {
			locationSource.deactivate();
		}
		locationSource = source;
		if (myLocationEnabled && source != null) {
			source.activate(locationListener);
		}
	}

	/**
	 * The view SupportMapFragment shows; a new view replaces the old one.
	 */
	View createView(Context context) {
		view = new MapView(context);
		return view;
	}

	void destroyView() {
		view = null;
	}

	private class MapView extends View {
		MapView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// The visible region changes with the size, as with a camera move.
			post(new Runnable() {
				@Override
				public void run() {
					cameraChanged();
				}
			});
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				performClick();
				OnMapClickListener listener = mapClickListener;
				if (listener != null) {
					listener.onMapClick(getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
				}
			}
			return true;
		}

		@Override
		public boolean performClick() {
			return super.performClick();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(BACKGROUNDS[mapType >= 0 && mapType < BACKGROUNDS.length ? mapType : 1]);
			Projection projection = getProjection();
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			List<Polyline> lines = new ArrayList<Polyline>(polylines);
			Collections.sort(lines, new Comparator<Polyline>() {
				@Override
				public int compare(Polyline a, Polyline b) {
					return Float.compare(a.getZIndex(), b.getZIndex());
				}
			});
			for (Polyline line : lines) {
				List<LatLng> points = line.getPoints();
				if (points.size() < 2) {
					continue;
				}
				paint.setColor(line.getColor());
				paint.setStrokeWidth(line.getWidth());
				Path path = new Path();
				double x = projection.screenX(points.get(0).longitude);
				path.moveTo((float) x, (float) projection.screenY(points.get(0).latitude));
				for (int i = 1; i < points.size(); i++) {
					// Each point follows the previous one the short way round, so a line across the
					// date line does not jump across the view.
					x += projection.pixels(points.get(i).longitude - points.get(i - 1).longitude);
					path.lineTo((float) x, (float) projection.screenY(points.get(i).latitude));
				}
				canvas.drawPath(path, paint);
			}
			List<Marker> dots = new ArrayList<Marker>(markers);
			Collections.sort(dots, new Comparator<Marker>() {
				@Override
				public int compare(Marker a, Marker b) {
					return Float.compare(a.getZIndex(), b.getZIndex());
				}
			});
			for (Marker marker : dots) {
				LatLng p = marker.getPosition();
				marker.draw(canvas, (float) projection.screenX(p.longitude), (float) projection.screenY(p.latitude), getResources());
			}
			Location location = myLocation;
			if (myLocationEnabled && location != null) {
				float x = (float) projection.screenX(location.getLongitude());
				float y = (float) projection.screenY(location.getLatitude());
				float density = getResources().getDisplayMetrics().density;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.WHITE);
				canvas.drawCircle(x, y, 7 * density, paint);
				paint.setColor(0xff2196f3);
				canvas.drawCircle(x, y, 5 * density, paint);
			}
		}
	}
}
