/*
 * Does no background work; its completion callback runs on the UI thread and asks the MeasureLayer
 * to rebuild its marker labels, which is how time changes refresh them.
 */
package org.valvilor.solclient.solmap;

import android.os.AsyncTask;

public class MeasureSnippetTask extends AsyncTask<Object, Object, Integer> {

    private MeasureLayer layer;

    public MeasureSnippetTask(MeasureLayer layer) {
        this.layer = layer;
    }

    @Override
    protected Integer doInBackground(Object... object){
        return 0;
    }


    @Override
    protected void onProgressUpdate(Object... object) {

    }

    @Override
    protected void onPostExecute(Integer result) {
        layer.updateMarkers();
    }
}
