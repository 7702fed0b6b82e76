package adam.bhol.fragments;

/**
 * This class represent the process after a background task has been completed.
 * 
 * @param <T>
 *            the object that was created by the background task, which will be
 *            used to update the UI.
 */
abstract class PostExecute<T> implements Runnable {

	/**
	 * The result of the background task
	 */
	private T result;
	
	/**
	 * Set the result of the background task.
	 * 
	 * @param result
	 *            the result of the background task.
	 */
	public void setResult(T result) {
		// This must be called before run(), or onPostExecute receives null.
		this.result = result;
	}
	
	/**
	 * Start running the process of updating the UI from the result of the
	 * background task.
	 */
	@Override
	public void run() {
		// onPostExecute runs on whichever thread calls run(), so UI updates need that thread to be
		// the UI thread.
		onPostExecute(result);
	}

	/**
	 * This method will be overridden in order to update the UI with the result
	 * of the background task
	 * 
	 * @param result
	 *            the result of the background task.
	 */
	protected abstract void onPostExecute(T result);
}
