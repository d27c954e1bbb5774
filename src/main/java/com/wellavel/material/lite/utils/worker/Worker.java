/*
 * Runs the action's runFirst step on a background thread, then its runLast step on the main thread
 * once that finishes.
 */
package com.wellavel.material.lite.utils.worker;

import android.os.AsyncTask;

public class Worker extends AsyncTask<Void, Void, String> {
	private WorkerAction workerAction;

	public Worker(WorkerAction workerAction) {
		this.workerAction = workerAction;
	}

	@Override
	protected String doInBackground(Void... params) {
		this.workerAction.runFirst();
		// No result is produced; runLast receives nothing.
		return null;
	}

	@Override
	protected void onPostExecute(String str) {
		this.workerAction.runLast();
	}

}
