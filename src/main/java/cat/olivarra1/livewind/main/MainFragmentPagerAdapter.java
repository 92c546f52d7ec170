package cat.olivarra1.livewind.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cat.olivarra1.livewind.main.estacions.EstacionsFragment;
import cat.olivarra1.livewind.main.favoritos.FavoritosFragment;
import cat.olivarra1.livewind.main.mapes.MapesFragment;

/**
 * The Class MainFragmentPagerAdapter
 * 
 */
public class MainFragmentPagerAdapter extends FragmentPagerAdapter {
	/** The favoritos fragment. */
	private FavoritosFragment favoritosFragment = null;
	/** The estacions fragment. */
	private EstacionsFragment estacionsFragment = null;
	/** The mapes fragment. */
	private MapesFragment mapesFragment = null;

	/**
	 * Instantiates a new main fragment pager adapter.
	 * 
	 * @param fm
	 *            the fm
	 */
	public MainFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
	 */
	@Override
	public Fragment getItem(int position) {
		// Returns the instance captured by instantiateItem when there is one, otherwise a new
		// fragment; positions outside 0 to 2 give null.
		Fragment result = null;
		switch (position) {
		case 0:
			result = favoritosFragment == null ? new FavoritosFragment()
					: favoritosFragment;
			break;
		case 1:
			result = estacionsFragment == null ? new EstacionsFragment()
					: estacionsFragment;
			break;
		case 2:
			result = mapesFragment == null ? new MapesFragment()
					: mapesFragment;
			break;
		default:
			result = null;
		}
		return result;
	}

	/**
	 * Gets the favoritos fragment.
	 * 
	 * @return the favoritos fragment
	 */
	public FavoritosFragment getFavoritosFragment() {
		// Null until instantiateItem has run for this page; the same holds for the other two
		// getters.
		return favoritosFragment;
	}

	/**
	 * Gets the estacions fragment.
	 * 
	 * @return the estacions fragment
	 */
	public EstacionsFragment getEstacionsFragment() {
		return estacionsFragment;
	}

	/**
	 * Gets the mapes fragment.
	 * 
	 * @return the mapes fragment
	 */
	public MapesFragment getMapesFragment() {
		return mapesFragment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.FragmentPagerAdapter#instantiateItem(android.view
	 * .ViewGroup, int)
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass may hand back a fragment the FragmentManager restored rather than one
		// from getItem, so the fields are set here to track the live instance.
		Object fragment = super.instantiateItem(container, position);
		if (fragment instanceof FavoritosFragment)
			favoritosFragment = (FavoritosFragment) fragment;
		else if (fragment instanceof EstacionsFragment)
			estacionsFragment = (EstacionsFragment) fragment;
		else if (fragment instanceof MapesFragment)
			mapesFragment = (MapesFragment) fragment;
		return fragment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		// Must match the cases handled in getItem.
		return 3;
	}
}
