package adam.bhol;

import adam.bhol.dialogs.AddForumDialog;
import adam.bhol.fragments.ForumsListFragment;
import adam.bhol.model.Forum;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

public class BHOLActivity extends BholApplication implements AddForumDialog.ForumAddedListener {

	private ForumsListFragment mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		title.setText(R.string.forums_list);
		
		// A recreated activity gets its list back from the saved state.
		if (savedInstanceState != null) {
			mList = (ForumsListFragment) getSupportFragmentManager().findFragmentById(R.id.bhol_container);
			return;
		}

		mList = new ForumsListFragment();
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.bhol_container, mList);
		transaction.commit();
	}	
	
	@Override
	protected void onResume(){
		
		super.onResume();
		// Checked on every resume, not only on creation, so coming back from another screen
		// rechecks login.
		checkLogin();
	}
	
	@Override
	public void forumAdded(Forum forum){
		
		// Forums added from the dialog go straight to the fragment created or restored in onCreate.
		mList.addForum(forum);
	}
}
