/*
 * Shows one station's graphs in three action-bar tabs (one day, three days and seven days) over a
 * pager that cannot be swiped. The station code and an optional "4hores" type come in as Intent
 * extras and are passed to the adapter before it is attached. The tab listener and the page
 * listener both go through setTabSelected, which keeps the pager, the selected tab, the saved
 * position and the options menu in step, and tells the chosen fragment it is now shown. The
 * progress bar and progress dialog methods post their work to the UI thread, so fragments can call
 * them from loader threads.
 */
package cat.olivarra1.livewind.grafics;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import cat.olivarra1.livewind.R;
import cat.olivarra1.livewind.components.CustomViewPager;
import cat.olivarra1.livewind.global.Globals;
import cat.olivarra1.livewind.storage.StationsFile;

public class GraficsActivity extends ActionBarActivity{

	private CustomViewPager viewpager;
	private GraficsFragmentPagerAdapter fragmentPagerAdapter;
	private String codi;
	private ProgressDialog progressDialog;
	
	private int position = 0;
	
	private Menu menu;
	
	protected void onCreate(Bundle savedInstanceState) {
		// Call the parent onCreate
		super.onCreate(savedInstanceState);
		// This must be requested before setContentView, or showProgressBar and hideProgressBar
		// would have no spinner to toggle.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Set the layout for this screen
		setContentView(R.layout.main);

		// Get the information passed by the Intent
		Bundle bundle = getIntent().getExtras();
		// A missing code becomes "" so that the title lookup and the fragments always get a
		// non-null string.
		codi = bundle.getString("codi");
		if (codi==null)
			codi = "";
		
		String type = bundle.getString("type");
		
		getSupportActionBar().setTitle(getResources().getString(R.string.app_name) + " - " + StationsFile.getInstance().getNameFromCode(codi));
		final ActionBar actionbar = getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		viewpager = (CustomViewPager) findViewById(R.id.pager);
		// With swiping off, pages change only through tabs or code, and the page listener keeps
		// the tab bar matched in either case.
		viewpager.setSwipeEnabled(false);
		FragmentManager fm = getSupportFragmentManager();
		ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
 
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				setTabSelected(position);
			}
			
		};
		viewpager.setOnPageChangeListener(pageChangeListener);
		fragmentPagerAdapter = new GraficsFragmentPagerAdapter(fm);
		fragmentPagerAdapter.setCodi(codi);
		// Only the one-day fragment takes the four-hour mode, and the flag has to be set before
		// setAdapter so that it is there when that fragment is built.
		if (type!=null && type.equals("4hores"))
			fragmentPagerAdapter.set4Hores();
		viewpager.setAdapter(fragmentPagerAdapter);
		actionbar.setDisplayShowTitleEnabled(true);
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			
            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
                    
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                setTabSelected(tab.getPosition());
            }
            
            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };
		ActionBar.Tab tab = actionbar.newTab().setText(R.string.dia).setTabListener(tabListener); 
		actionbar.addTab(tab);
		tab = actionbar.newTab().setText(R.string.tres_dies).setTabListener(tabListener);
		actionbar.addTab(tab);
		tab = actionbar.newTab().setText(R.string.set_dies).setTabListener(tabListener);
		actionbar.addTab(tab);
		// Read after the tabs are added, since adding the first one selects it and sets position
		// to 0. The restored index is applied later, in onResume, after tabs and fragments exist.
		if (savedInstanceState!=null)
			position = savedInstanceState.getInt("position");
		// After recreation the adapter's fragment fields are null, because only instantiateItem
		// fills them. Calling it for each missing page finds the fragment the FragmentManager
		// restored, or builds one, so the getters used by the menu and by setTabSelected return
		// it.
		if (savedInstanceState != null) {
			if (fragmentPagerAdapter.getDiaFragment() == null)
				fragmentPagerAdapter.instantiateItem(viewpager, 0);
			if (fragmentPagerAdapter.get3DiesFragment() == null)
				fragmentPagerAdapter.instantiateItem(viewpager, 1);
			if (fragmentPagerAdapter.get7DiesFragment() == null)
				fragmentPagerAdapter.instantiateItem(viewpager, 2);
		}
		
		Globals.setupAdsense(this);
		
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This holds the last index passed to setTabSelected, which onResume applies again.
		outState.putInt("position", this.position);
	}

	public void onResume() {
		super.onResume();
		// This runs on every resume, so the shown fragment gets onTabSelected again each time.
		setTabSelected(position);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		// The menu is kept so that updateMenuVisibility can show or hide the day group on each tab
		// change.
		this.menu = menu;
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.graficmenu, menu);
	    return true;
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		GraficFragment gf = null;
		Intent i;
		switch (item.getItemId()) {
		case R.id.itDiaAnt:
			// These day actions are reached only while the day group is visible, which
			// updateMenuVisibility allows only on tab 0.
			fragmentPagerAdapter.getDiaFragment().prevDay();
			break;
		case R.id.itDiaSeg:
			fragmentPagerAdapter.getDiaFragment().nextDay();
			break;
		case R.id.itBuscarDia:
			fragmentPagerAdapter.getDiaFragment().showBuscarDiaDialog();
			break;
		case R.id.itTriarHores:
			fragmentPagerAdapter.getDiaFragment().showTriarHoresDialog();
			break;
		// The fragment's data goes through Globals.dades rather than through the Intent, and only
		// its time window goes as extras. If the current page's fragment is not yet known, nothing
		// opens.
		case R.id.menu_fullscreen:
			if (viewpager.getCurrentItem() == 0)
				gf = fragmentPagerAdapter.getDiaFragment();
			else if (viewpager.getCurrentItem() == 1)
				gf = fragmentPagerAdapter.get3DiesFragment();
			else if (viewpager.getCurrentItem() == 2)
				gf = fragmentPagerAdapter.get7DiesFragment();
			if (gf != null) {
				Globals.dades = gf.getDades();
				i = new Intent(this, FullScreenActivity.class);
				i.putExtra("startTime", gf.startTime);
				i.putExtra("endTime", gf.endTime);
				startActivity(i);
			}
			break;
		case R.id.menu_about:
			Globals.showAboutDialog(this);
			break;
		case R.id.menu_contacte:
			Globals.showContactarDialog(this);
			break;
		}
		// True is returned for every item, including ids that no case matches.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateMenuVisibility();
		return true;
	}
	
	private void updateMenuVisibility(){
		if (menu != null)
			menu.setGroupVisible(R.id.menu_grpGraficDia, this.viewpager.getCurrentItem()==0);
	}
	
	/**
	 * The order here is pager, then tab bar, then the stored index, then the fragment notice, then
	 * the menu. Indexes other than 0 to 2 still move the pager and tabs, but no fragment is
	 * notified.
	 */
	private void setTabSelected(int position){
		viewpager.setCurrentItem(position);
		getSupportActionBar().setSelectedNavigationItem(position);
		this.position = position;
		
		GraficFragment gf = null;
		if (position==0)
			gf = fragmentPagerAdapter.getDiaFragment();
		else if (position==1)
			gf = fragmentPagerAdapter.get3DiesFragment();
		else if (position==2)
			gf = fragmentPagerAdapter.get7DiesFragment();
		if (gf!=null)
			gf.onTabSelected();
		updateMenuVisibility();
	}
	
	public void showProgressBar(){
		this.runOnUiThread(new Runnable(){			
			public void run() {
				GraficsActivity.this.setSupportProgressBarIndeterminateVisibility(true);
			}
		});
	}
	
	public void hideProgressBar(){
		this.runOnUiThread(new Runnable(){			
			public void run() {
				GraficsActivity.this.setSupportProgressBarIndeterminateVisibility(false);
			}
		});
	}
	
	
	/**
	 * Displays a cancelable progress dialog.
	 */
	public void showProgressDialog() {
		// Any dialog already held is dismissed before a new one is posted. The new one is assigned
		// to the field only when the UI thread runs the Runnable.
		if (progressDialog != null)
			dismissProgressDialog();
		this.runOnUiThread(new Runnable() {
			public void run() {				
				progressDialog = new ProgressDialog(GraficsActivity.this);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setMessage(getString(R.string.loading_dialog));
				progressDialog.show();
			}
		});
	}
	
	public void dismissProgressDialog(){
		if (progressDialog != null) {
			// The field is cleared below, before the UI thread may run this
			final ProgressDialog dialog = progressDialog;
			this.runOnUiThread(new Runnable() {
				public void run() {
					dialog.dismiss();				
				}
			});
		}
		// The field is cleared even when nothing was shown, so the next showProgressDialog starts
		// fresh.
		progressDialog = null;
	}
	
}
