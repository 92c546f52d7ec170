/*
 * Supplies the pager's three graph fragments: a one-day GraficDiaFragment at 0, and
 * MultidayGraficFragments set to 3 and 7 days at 1 and 2, each given the station code. getItem
 * only builds fragments. References are kept in instantiateItem, which also sees fragments
 * restored by the FragmentManager. The getters return null until that position has been
 * instantiated, and setCodi and set4Hores must be called before the pager first asks for items.
 */
package cat.olivarra1.livewind.grafics;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class GraficsFragmentPagerAdapter extends FragmentPagerAdapter{
	private GraficDiaFragment dia;
	private MultidayGraficFragment tresdies;
	private MultidayGraficFragment setdies;
	private boolean init4hores = false;
	
	private String codi;
		
	public GraficsFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void setCodi(String codi){
		this.codi = codi;
	}
	
	public void set4Hores(){
		init4hores = true;
	}
	
	@Override
	public Fragment getItem(int position) {
		GraficFragment fragment;
		switch (position) {
			case 0: 
				if (dia==null) {
					fragment = new GraficDiaFragment();
					fragment.setNDies(1);
					fragment.setCodi(codi);
					// The four-hour flag is read only when the day fragment is first built, so
					// setting it later has no effect on an existing one.
					if (init4hores)
						fragment.set4hores();
				} else
					fragment = dia;
				return fragment;
			case 1:
				if (tresdies == null) {
					fragment = new MultidayGraficFragment();
					fragment.setNDies(3);
					fragment.setCodi(codi);
				} else
					fragment = tresdies;
				return fragment;
			case 2:
				if (setdies == null) {
					fragment = new MultidayGraficFragment();
					fragment.setNDies(7);
					fragment.setCodi(codi);
				} else
					fragment = setdies;
				return fragment;
		}
		return null;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position){
		Object obj = super.instantiateItem(container, position);
		if (obj instanceof GraficDiaFragment)
			this.dia = (GraficDiaFragment)obj;
		else if (obj instanceof MultidayGraficFragment){
			// Both multi-day pages share one class, so the position decides which field receives
			// the fragment.
			if (position==1)
				tresdies = (MultidayGraficFragment)obj;
			else if (position==2)
				setdies = (MultidayGraficFragment)obj;
		}
		return obj;
	}
	
	public GraficDiaFragment getDiaFragment(){
		return dia;
	}
	
	public MultidayGraficFragment get3DiesFragment(){
		return tresdies;
	}

	public MultidayGraficFragment get7DiesFragment(){
		return setdies;
	}
	
	@Override
	public int getCount() {
		return 3;
	}

}
