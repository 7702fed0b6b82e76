/*
 * Shows the user's blocked nicknames and blocked topics as two tabs, each backed by its own list
 * fragment. onCreate inflates the tab layout into the inherited container, binds a FragmentTabHost
 * to the support fragment manager and registers the two fragment classes. The action bar's list
 * navigation reports selections to onNavigationItemSelected, which handles positions 1 and 5 here
 * and passes all others to the parent class.
 */
package adam.bhol;

import adam.bhol.fragments.BlockedTopicsListFragment;
import adam.bhol.fragments.BlockedUsersListFragment;
import adam.bhol.renderers.NavigationAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class BlockedActivity extends BholApplication {

    private FragmentTabHost mTabHost;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title.setText(R.string.blocked);
        // attachToRoot is true, so blocked_view goes straight into bhol_container; the tab host
        // lookup on the next line finds it only after this.
        LayoutInflater.from(this).inflate(R.layout.blocked_view, (ViewGroup) findViewById(R.id.bhol_container), true);
        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must run before any addTab call. Fragments for the selected tab are placed in
        // realtabcontent.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // Passing null as the arguments bundle means neither fragment receives arguments; the tags
        // "users" and "topics" identify the tabs.
        mTabHost.addTab(mTabHost.newTabSpec("users").setIndicator("ניקים"),
                BlockedUsersListFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("topics").setIndicator("אשכולות"),
                BlockedTopicsListFragment.class, null);
    }

    protected void initActionBar() {
        adapter = new NavigationAdapter(this, R.layout.action_bar_spiner_item, null);
        adapter.setDefaultText("חסומים");
        // Passing this as the callback routes spinner selections to onNavigationItemSelected
        // below.
        getSupportActionBar().setListNavigationCallbacks(adapter, this);
    }

    @Override
    public boolean onNavigationItemSelected(final int itemPosition, final long itemId)
    {

        switch (itemPosition) {
            case 1:
                startActivity(new Intent(BlockedActivity.this, BHOLActivity.class));
                return true;
            // Position 5 is consumed without doing anything, so the parent handler never sees it.
            case 5:
                return true;
        }
        return super.onNavigationItemSelected(itemPosition,itemId);
    }

}
