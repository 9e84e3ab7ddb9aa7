// Stand-in for the Google Maps Android API (not available here): only the members SolClient calls,
// written from their callers. See stubs/maps/com/google/android/gms/maps/GoogleMap.java.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

/**
 * A marker the map holds until remove(). Every change asks the map to redraw.
 */
public final class Marker {
	private final List<Marker> owner;
	private final Runnable changed;
	private LatLng position;
	private BitmapDescriptor icon;
	private final float anchorU;
	private final float anchorV;
	private final float zIndex;
	private boolean visible;
	private float rotation;
	private float alpha;
	private String title;
	private String snippet;
	private Object tag;
	private boolean infoWindowShown = false;

	/**
	 * Stand-in only: GoogleMap.addMarker makes these; owner is the map's list of markers.
	 */
	public Marker(List<Marker> owner, Runnable changed, MarkerOptions options) {
		this.owner = owner;
		this.changed = changed;
		this.position = options.position;
		this.icon = options.icon;
		this.anchorU = options.anchorU;
		this.anchorV = options.anchorV;
		this.zIndex = options.zIndex;
		this.visible = options.visible;
		this.rotation = options.rotation;
		this.alpha = options.alpha;
		this.title = options.title;
	}

	public void remove() {
		owner.remove(this);
		changed.run();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		changed.run();
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
		changed.run();
	}

	public float getAlpha() {
		return alpha;
	}

	public float getZIndex() {
		return zIndex;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		changed.run();
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
		changed.run();
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * The info window is the title (and snippet) written above the marker; a marker without a
	 * title shows none.
	 */
	public void showInfoWindow() {
		infoWindowShown = title != null;
		changed.run();
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	/**
	 * Stand-in only: the map view draws each visible marker at its screen point (x, y): the icon
	 * image turned by the rotation about its anchor, or a dot in the default marker's hue.
	 */
	public void draw(Canvas canvas, float x, float y, Resources res) {
		if (!visible) {
			return;
		}
		float density = res.getDisplayMetrics().density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Bitmap bitmap = icon == null ? null : icon.getBitmap(res);
		canvas.save();
		canvas.rotate(rotation, x, y);
		if (bitmap != null) {
			paint.setAlpha(Math.round(alpha * 255));
			canvas.drawBitmap(bitmap, x - anchorU * bitmap.getWidth(), y - anchorV * bitmap.getHeight(), paint);
		} else {
			paint.setColor(icon == null ? Color.RED : icon.getColor());
			paint.setAlpha(Math.round(alpha * 255));
			canvas.drawCircle(x, y, 6 * density, paint);
		}
		canvas.restore();
		if (infoWindowShown) {
			Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
			text.setColor(Color.BLACK);
			text.setTextSize(12 * density);
			text.setTextAlign(Paint.Align.CENTER);
			float top = y - 14 * density;
			// A white box behind the lines, as an info window shows them, so they read on any sea.
			float half = 4 * density + Math.max(text.measureText(title), snippet == null ? 0 : text.measureText(snippet)) / 2;
			Paint box = new Paint();
			box.setColor(Color.WHITE);
			canvas.drawRect(x - half, top - (snippet == null ? 1 : 2) * 14 * density, x + half, top + 4 * density, box);
			if (snippet != null) {
				canvas.drawText(snippet, x, top, text);
				top -= 14 * density;
			}
			canvas.drawText(title, x, top, text);
		}
	}
}
