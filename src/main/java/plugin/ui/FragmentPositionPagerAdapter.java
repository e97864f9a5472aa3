/*
 * Extends the state pager adapter to record which fragment currently sits at each position. A
 * fragment is added when the pager instantiates an item and dropped when that item is destroyed,
 * so callers can reach live pages by index.
 */
package plugin.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class FragmentPositionPagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter {
	private SparseArray<T> registeredFragments = new SparseArray<>();

	public FragmentPositionPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		registeredFragments.put(position, (T) fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	public T getRegisteredFragment(int position) {
		// Returns null for any position that is not currently instantiated.
		return registeredFragments.get(position);
	}

}
