package me.welretor.ui.phone;

import android.support.v4.app.Fragment;

import me.welretor.R;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.itemlists.LeadListFragment;

/**
 * The list of captured leads (LEADS micro app, "Explore leads" of the scanner, route leads). Its title shows how
 * many leads the list holds.
 */
public class LeadListFragmentActivity extends BaseNavigationDrawerFragmentActivity implements LeadListFragment.LeadCountListner {

    @Override
    protected Fragment onCreatePane() {
        return new LeadListFragment();
    }

    @Override
    public void onLeadCount(int count) {
        // Called by the list whenever it knows its count; 12 leads give the leads text followed by
        // " (12)".
        setFlockActionBarTitle(getString(R.string.leads) + " (" + count + ")");
    }

    /**
     * Called when another micro app is picked from the drawer: the lead count leaves the title.
     */
    public void clearLeadActivityUI() {
        // Puts back the plain title with no count.
        setFlockActionBarTitle(R.string.leads);
    }
}
