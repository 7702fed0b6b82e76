package adam.bhol.fragments;

import android.app.Activity;

/**
 * A background task: doInBackground runs on the thread that runs this, and its result goes to the
 * PostExecute on the activity's UI thread.
 * 
 * @param <T>
 *            the object that the background task creates.
 */
abstract class DoInBackground<T> implements Runnable {

	private Activity activity;
	private PostExecute<T> postExecute;

	public DoInBackground(Activity activity, PostExecute<T> postExecute) {
		this.activity = activity;
		this.postExecute = postExecute;
	}

	@Override
	public void run() {
		postExecute.setResult(doInBackground());
		activity.runOnUiThread(postExecute);
	}

	protected abstract T doInBackground();
}
