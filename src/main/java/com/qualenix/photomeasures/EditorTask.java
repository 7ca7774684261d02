/*
 * Runs an editor save off the UI thread: autoSave when autoSaving is set, otherwise saveEdits, and
 * any exception is passed to ErrorReporter. Back on the UI thread, onPostExecute finishes the
 * editor when finishWhenDone is set, otherwise it calls clearSaveTask.
 */
package com.qualenix.photomeasures;

import android.os.AsyncTask;

import com.qualenix.utils.ErrorReporter;

public class EditorTask extends AsyncTask<Void, Void, Void> {

	private Editor editor = null;
	private Boolean finishWhenDone = false;
	private Boolean autoSaving = false;
	
    public EditorTask(Editor theEditor, Boolean theFinishWhenDone, Boolean theAutoSaving) {
        editor = theEditor;
        finishWhenDone = theFinishWhenDone;
        autoSaving = theAutoSaving;
    }

	@Override
	protected Void doInBackground(Void... params) {
		try {
			if (autoSaving) {
				editor.autoSave();
			} else {
				editor.saveEdits();
			}
		} catch (Exception e) {
        	ErrorReporter.report(e);
		}
		return null;
	}

    @Override
    protected void onPostExecute(Void result) {
    	// This runs after a reported failure too, because doInBackground catches the exception, so
    	// the editor still finishes or clears its task.
    	if (finishWhenDone) {
    		editor.finish();
    	} else {
    		editor.clearSaveTask();
    	}
    }		

}
