// Stand-in for the Google Maps Android API (not available here): only the members SolClient calls,
// written from their callers. See stubs/maps/com/google/android/gms/maps/GoogleMap.java.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain fragment showing its GoogleMap's view. The fragment keeps one map for its life, so what
 * the layers added stays when the view is made again.
 */
public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();
	private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return map.createView(inflater.getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		deliver();
	}

	@Override
	public void onDestroyView() {
		map.destroyView();
		super.onDestroyView();
	}

	/**
	 * The callback gets the map on the main looper once this fragment's view exists: posted at once
	 * if it does, else after the view is made.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		pending.add(callback);
		deliver();
	}

	private void deliver() {
		if (getView() == null || pending.isEmpty()) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A view destroyed meanwhile leaves the callbacks waiting for the next one.
				if (getView() == null) {
					return;
				}
				List<OnMapReadyCallback> ready = new ArrayList<OnMapReadyCallback>(pending);
				pending.clear();
				for (OnMapReadyCallback callback : ready) {
					callback.onMapReady(map);
				}
			}
		});
	}
}
