/*
 * Passes boat traces through the background step unchanged so that the progress step, on the UI
 * thread, can hand each one to the boat map layer for redrawing.
 */
package org.valvilor.solclient.solmap;

import android.os.AsyncTask;

import org.valvilor.dto.BoatTrace;

public class BoatTraceRepaintTask extends AsyncTask<BoatTrace, BoatTrace, Integer> {

	private BoatMapLayer boatMapLayer;

	public BoatTraceRepaintTask(BoatMapLayer boatMapLayer) {
		this.boatMapLayer = boatMapLayer;
	}

	@Override
	protected Integer doInBackground(BoatTrace... boatTraces) {
        publishProgress(boatTraces);
		return 0;
	}

	@Override
	protected void onProgressUpdate(BoatTrace... boatTraces) {
		for (BoatTrace boatTrace : boatTraces) {
			boatMapLayer.updateBoatTrace(boatTrace);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {

	}
}
