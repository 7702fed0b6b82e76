package adam.bhol.fragments;

import adam.bhol.R;
import adam.bhol.paging.PageDisplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A page of a PageDisplayer: a list that shows a progress bar while its page loads. Subclasses load
 * on EXECUTOR and report the page count, title and unread count they found to mActivity.
 */
public abstract class BaseListFragment extends ListFragment {

	protected static final Executor EXECUTOR = Executors.newCachedThreadPool();

	protected String title;
	protected PageDisplayer mActivity;
	protected SharedPreferences prefs;
	protected int numPages = 1;
	protected String messages;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (PageDisplayer) activity;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_fragment, container, false);
	}

	protected void setProgressVisibility(boolean visible) {
		getView().findViewById(R.id.progress).setVisibility(visible ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.list_container).setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	protected void setEmptyText(int text) {
		((TextView) getView().findViewById(android.R.id.empty)).setText(text);
	}
}
