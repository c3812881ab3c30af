/*
 * Provides the pages for the exhibitor pager: position 0 is always the grid fragment, and
 * positions 1 to n map to the filter-group list fragments at index position minus one. Tab titles
 * come from a string resource for the first page and from each list fragment's FilterGroup for the
 * others. The page count is fixed when the adapter is built.
 */
package me.welretor.ui.exhibitor;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.model.FilterGroup;

 public class ExhibitorViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Maps each position to the fragment instance actually attached by instantiateItem, which can
     * differ from the instance that getItem returns.
     */
    SparseArray<Fragment> mRegisteredFragment;
    private final ExhibitorGridFragment mExhibitorGridFragment;
    private final List<ExhibitorFilterGroupListFragment> mExhibitorFilterGroupListFragmentArrayList;
    private final int mFragmentCount;

     public ExhibitorViewPagerAdapter(FragmentManager fragmentManager,
                                      ExhibitorGridFragment exhibitorGridFragment,
                                      List<ExhibitorFilterGroupListFragment> exhibitorFilterGroupListFragments) {
        super(fragmentManager);
         mRegisteredFragment = new SparseArray<>();
        this.mExhibitorGridFragment = exhibitorGridFragment;
        this.mExhibitorFilterGroupListFragmentArrayList = exhibitorFilterGroupListFragments;
        // The extra page is the grid. Because the count is taken once here, later changes to the
        // list do not change it.
        mFragmentCount = mExhibitorFilterGroupListFragmentArrayList.size() + 1;
    }

     public Fragment getRegisteredFragment(int position){
         return mRegisteredFragment.get(position);
     }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter reuses a fragment that the FragmentManager already holds for this
        // position and only falls back to getItem when there is none, so the returned instance is
        // recorded.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mRegisteredFragment.put(position, fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int i) {
        // For example, with two groups, i = 2 returns the list fragment at index 1, and i = 0
        // returns the grid.
        return i == 0 ? mExhibitorGridFragment:mExhibitorFilterGroupListFragmentArrayList.get(i - 1);
    }

    @Override
    public int getCount() {
        return mFragmentCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
         String title;
        if(position == 0){
            title = WelreTorApplication.getInstance().getString(R.string.exhibitor_name_category_filter_group);
        }else {
            ExhibitorFilterGroupListFragment fragment = mExhibitorFilterGroupListFragmentArrayList.get(position - 1);

            // Relies on each list fragment's arguments holding its FilterGroup under
            // "filter_group".
            FilterGroup filterGroup =  (FilterGroup) fragment.getArguments().getSerializable("filter_group");
            title = filterGroup.getName();
        }
        return title;
    }
}
