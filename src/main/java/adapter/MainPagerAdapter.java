/*
 * Feeds a ViewPager from the list given at construction: getItem returns the fragment at a
 * position and getCount returns the list size, so the page count always follows that list.
 */
package adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages over a fixed list of fragments. A state adapter removes the fragments it destroys, so a
 * new adapter handed new fragments (a new search in SousuoDetailsActivity) shows those rather
 * than the old ones still held by the FragmentManager.
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Kept as the caller's own list, not a copy, and read live by both getItem and getCount.
	 */
	private List<Fragment> fragments;

	public MainPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
