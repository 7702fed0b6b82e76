package adam.bhol.fragments;

import adam.bhol.R;
import adam.bhol.dialogs.AddForumDialog;
import adam.bhol.model.Forum;
import adam.bhol.paging.ForumDisplayer;
import adam.bhol.provider.ForumsDAO;
import adam.bhol.util.BholUtil;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Forums list fragment and the adapter for the list view
 * 
 */
public class ForumsListFragment extends ListFragment {

	/**
	 * This is the adapter's backing list, so adapter.add and adapter.remove change it too, and
	 * flag changes on its elements appear after notifyDataSetChanged.
	 */
	private List<Forum> forums;
	private ArrayAdapter<Forum> adapter;
	private ForumsDAO dao;
	private static final int DELETE_FORUM_CONTEXT_MENU = Menu.FIRST;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the add-forum item is missing.
		setHasOptionsMenu(true);
	}

	/**
	 * Get the xml file that represents this fragment
	 * 
	 * @param inflater
	 * @param container
	 *            the container that holds this fragment
	 * @param savedInstanceState
	 *            a save state if the fragment was created before
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_fragment, container, false);
		// The list is already loaded from the local database in onAttach, which runs before this,
		// so no progress state is needed.
		v.findViewById(R.id.progress).setVisibility(View.GONE);
		v.findViewById(R.id.list_container).setVisibility(View.VISIBLE);
		return v;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Intent intent = new Intent(getActivity(), ForumDisplayer.class);
		intent.putExtra("forum", adapter.getItem(position).number);
		intent.putExtra("title", adapter.getItem(position).name);
		intent.putExtra("page", 1);
		intent.putExtra("sticky", adapter.getItem(position).sticky);
		intent.putExtra("moderator", adapter.getItem(position).moderator);
		startActivity(intent);
	}
	
	/**
	 * Initialize the list adapter and objects.
	 * 
	 * @param activity
	 *            the activity that holds the fragment
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Initialize DB and load the forums list
		dao = new ForumsDAO(activity);
		// The DAO stays open for the fragment's whole life and is closed in onDestroy.
		dao.open();
		forums = dao.getForumsNames();
		
		adapter = new ArrayAdapter<Forum>(getActivity(), R.layout.rtl_text_field, forums);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		setListAdapter(adapter);
		registerForContextMenu(getListView());
		// With the preference off, recent flags are cleared so that marks from an earlier load
		// don't linger. With it on, they are set later by the loader.
		if (prefs.getBoolean("recentForums", false))
			new ForumListLoader().execute();
		else
			for (Forum f : forums)
				f.recent = false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.bhol_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The only option is to delete the forum from the list.
		menu.add(0, DELETE_FORUM_CONTEXT_MENU, 0, R.string.delete_forum);
	}
	
	/**
	 * Receive the user's choice from the context menu of the forum.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Forum selected = adapter.getItem(info.position);
		
		switch (item.getItemId()) {
		case DELETE_FORUM_CONTEXT_MENU:
			// info.position indexes the adapter, so the row is removed from both the database and
			// the adapter's list.
			dao.removeForum(selected.id);
			adapter.remove(selected);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	
	/**
	 * When the user select a menu option
	 * 
	 * @param item
	 *            the menu option that was selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.addForum:
			AddForumDialog addForum = new AddForumDialog();
			addForum.show(getActivity().getSupportFragmentManager(), "Add Forum");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Add a forum to the forums list.
	 * 
	 * @param forum
	 *            the forum to add.
	 */
	public void addForum(Forum forum) {
		adapter.add(forum);
		// Reloaded so the new forum also gets its recent mark.
		if (prefs.getBoolean("recentForums", false))
			new ForumListLoader().execute();
	}
	
	/**
	 * When the fragment is destroyed
	 */
	@Override
	public void onDestroy() {
		dao.close();
		super.onDestroy();
	}
	
	private class ForumListLoader extends AsyncTask<String, Integer, List<Integer>> {

		@Override
		protected List<Integer> doInBackground(String... params) {
			String html = BholUtil.getPage("https://www.bhol.co.il/forums/listforums.asp?viewdays=1", null);
			// parseForums yields forum numbers, which are compared against Forum.number.
			return BholUtil.parseForums(html);
		}
		
		@Override
		protected void onPostExecute(List<Integer> ids) {
			for (Forum f : forums) {
				// Forums missing from ids lose a mark from an earlier load.
				f.recent = ids.contains(f.number);
			}
			adapter.notifyDataSetChanged();
		}
		
	}
}
