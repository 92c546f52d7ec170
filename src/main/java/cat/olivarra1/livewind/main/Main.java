/*
 * Main screen with three tabs, favourites, stations and maps, shown in a swipeable pager whose
 * page stays matched to the action bar tab. On resume, if the refresh interval has passed, it
 * starts LastDatasReader and shows a progress dialog. A one-shot Dades listener dismisses that
 * dialog when the new readings arrive. The reader's callbacks start a stations file download,
 * offer an app update at most weekly or show a server message. Which menu groups and icons show,
 * whether up is enabled, and whether swiping works all depend on the current page and on whether
 * the stations fragment has its map open.
 */
package cat.olivarra1.livewind.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import cat.olivarra1.livewind.App;
import cat.olivarra1.livewind.R;
import cat.olivarra1.livewind.components.CustomViewPager;
import cat.olivarra1.livewind.global.CacheManager;
import cat.olivarra1.livewind.global.Constants;
import cat.olivarra1.livewind.global.Globals;
import cat.olivarra1.livewind.main.estacions.EstacionsFragment;
import cat.olivarra1.livewind.main.favoritos.Favoritos;
import cat.olivarra1.livewind.main.mapes.MapesFragment;
import cat.olivarra1.livewind.storage.Dades;

import java.util.Calendar;

public class Main extends ActionBarActivity implements
		ProgressBarDisplayer {

	CustomViewPager viewpager;
	private Menu menu;
	private SearchView searchView;
	private MainFragmentPagerAdapter fragmentPagerAdapter;
	private ProgressDialog progressDialog;
	/**
	 * False while a show is pending. A dismiss that runs while it is false only sets it true, so
	 * the pending show is skipped; once true, a dismiss closes the dialog and clears it.
	 */
	private Boolean cancelDialog;
	/**
	 * Time in milliseconds when the last refresh started. It is kept across recreation so a
	 * rotation within the interval does not fetch again; a fresh activity starts at 0, so its
	 * first onResume refreshes.
	 */
	private long lastRefresh;
	private int currentTabIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main);

    	// Get version
    	PackageManager manager = this.getPackageManager();
    	try {
    		PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
    		// Set before onResume, which sends it in the request URL and compares it with the
    		// server's last_ver. If the package is not found, it keeps whatever value it already
    		// had.
    		Globals.VERSION = info.versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    	}

    	Favoritos.getInstance().setContext(this);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        viewpager = (CustomViewPager) findViewById(R.id.pager);
        FragmentManager fm = getSupportFragmentManager();

        // Swipes and tab clicks both go through setTabSelected, which moves the other control,
        // records the index and refreshes the menu.
        ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        	@Override
        	public void onPageSelected(int position) {
        		super.onPageSelected(position);

        		setTabSelected(position);
        	}
        };
        viewpager.setOnPageChangeListener(pageChangeListener);
        fragmentPagerAdapter = new MainFragmentPagerAdapter(fm);
        viewpager.setAdapter(fragmentPagerAdapter);

        actionbar.setDisplayShowTitleEnabled(true);

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				setTabSelected(tab.getPosition());
			}
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }
		};

        ActionBar.Tab tab = actionbar.newTab().setText(R.string.favoritos).setTabListener(tabListener);
        actionbar.addTab(tab);
        tab = actionbar.newTab().setText(R.string.estacions).setTabListener(tabListener);
        actionbar.addTab(tab);
        tab = actionbar.newTab().setText(R.string.mapes).setTabListener(tabListener);
        actionbar.addTab(tab);

        currentTabIndex = 0;

    	if (savedInstanceState != null)
    		lastRefresh = savedInstanceState.getLong("lastRefresh");

    	// After recreation, each missing fragment is instantiated so the adapter's getters return
    	// a fragment for positions 0, 1 and 2 before the menu or tabs use them.
    	if (savedInstanceState != null) {
    		// Per carregar els fragments pero que no es petin les preferencies:
    		if (fragmentPagerAdapter.getFavoritosFragment() == null)
    			fragmentPagerAdapter.instantiateItem(viewpager, 0);
    		if (fragmentPagerAdapter.getEstacionsFragment() == null)
    			fragmentPagerAdapter.instantiateItem(viewpager, 1);
    		if (fragmentPagerAdapter.getMapesFragment() == null)
    			fragmentPagerAdapter.instantiateItem(viewpager, 2);
    	}

    	// Esborrar la memòria cache
    	CacheManager.flushCache();

    	// Configura la publicitat
    	Globals.setupAdsense(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putLong("lastRefresh", lastRefresh);
    }

    @Override
    public void onResume() {
    	super.onResume();
		long currentTime = Calendar.getInstance().getTimeInMillis();

		// Han passat mes de 2 min des de l'ultim refresh
		if (currentTime >= (lastRefresh + Constants.REFRESH_RATE_MILISEC)) {
			lastRefresh = Calendar.getInstance().getTimeInMillis();

			// Amaga el diàleg quan arribin les dades
			Dades.getInstance().addDadesListener(new Dades.DadesListener() {
				@Override
				public void onDadesChange() {
					dismissProgressDialog();
					Dades.getInstance().removeDadesListener(this);
				}
			});

			// Executa l'actualitzador de dades
			new LastDatasReader().start(this, new LastDatasReader.UpdateCallback() {

				@Override
				public void newStationsFile() {
					// Arxiu d'estacions desactualitzat
					// Actualitza l'arxiu d'estacions
					new StationsFileReader().start(Main.this);
				}

				@Override
				public void newAppUpdate() {
					SharedPreferences prefs = App.getOptionsSharedPreferences();
					long lastUpdate = prefs.getLong("lastUpdate", 0);
					long time = Calendar.getInstance().getTimeInMillis();

					// Ultima vegada que ha enviat el missatge fa mes d'una setmana
					if (lastUpdate + 7 * 24 * 60 * 60 * 1000 < time) {
						prefs.edit().putLong("lastUpdate", time).commit();
						AlertDialog.Builder builder = new AlertDialog.Builder(Main.this)
							.setMessage(Main.this.getText(R.string.newVersionAvailable).toString())
							.setPositiveButton(Main.this.getText(R.string.goToMarket), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Opens this app's listing in the store through a market: URI.
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Main.this.getApplicationContext().getPackageName()));
									startActivity(i);
								}
							})
							.setNegativeButton(Main.this.getText(R.string.later), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						builder.show();
					}
				}

				@Override
				public void newMessageReceived(String message) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Main.this)
					.setTitle("Livewind")
					.setMessage(message)
					.setNeutralButton(Main.this.getText(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});
			// The reader's result is handled by a Handler on this thread, so it cannot run before
			// onResume returns. The dialog is therefore up before the listener tries to dismiss
			// it.
			showProgressDialog();
		}
    }

    /**
     * Choosing the maps page makes sure its fragment exists, then tells it the tab was selected.
     */
    private void setTabSelected(int position) {
        viewpager.setCurrentItem(position);
        getSupportActionBar().setSelectedNavigationItem(position);

        currentTabIndex = position;
        updateMenuEstacionsVisibility();
		if (position == 2) {
			if (fragmentPagerAdapter.getMapesFragment() == null)
				fragmentPagerAdapter.instantiateItem(viewpager, position);
        	MapesFragment mf = fragmentPagerAdapter.getMapesFragment();
			mf.onTabSelected();
		}
    }

    @Override
    public void onBackPressed() {
    	// Only the stations tab, index 1, gets a chance to consume the back press. If another tab
    	// is current, or the fragment returns false, the default back action runs.
    	BackKeyListener listener = null;
    	if (currentTabIndex == 1)
    		listener = (BackKeyListener) fragmentPagerAdapter.getItem(currentTabIndex);

		if (listener == null || !listener.onBackKeyPressed()) {
    		super.onBackPressed();
    	}

    	// Back may have closed the stations map, so the menu is refreshed afterwards.
    	updateMenuEstacionsVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

    	MenuItem searchItem = menu.findItem(R.id.txtSearch);
    	searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

    	// Listener de la searchView
    	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
		        return false;
			}
			@Override
			public boolean onQueryTextChange(String query) {
		        EstacionsFragment estF = fragmentPagerAdapter.getEstacionsFragment();
		        estF.onQueryTextChange(query);
		        return false;
			}
		});

    	// "Iconify" the search field
    	searchView.setIconifiedByDefault(true);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	updateMenuEstacionsVisibility();

    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
    	EstacionsFragment estF = fragmentPagerAdapter.getEstacionsFragment();
    	MapesFragment mapF = fragmentPagerAdapter.getMapesFragment();
    	switch (item.getItemId()) {
    		// Up is enabled only while the stations map is open, so home acts as back inside the
    		// stations fragment.
    		case android.R.id.home:
    			estF.onBackKeyPressed();
    			break;
    		case R.id.menu_about:
    			Globals.showAboutDialog(this);
    			break;
    		case R.id.menu_contacte:
    			Globals.showContactarDialog(this);
    			break;
    		// The same item toggles the stations fragment between its list and its map.
    		case R.id.menu_mapa:
    			if (!estF.isMapOpen()) {
    				estF.onMapaClick();
    			} else {
    				estF.onBackKeyPressed();
    			}
    			break;
    		case R.id.menu_zoom:
    			mapF.showZoomDialog();
    			break;
    	}

    	// Refreshed after any item, since map and list toggles change which items apply.
    	updateMenuEstacionsVisibility();

    	return true;
    }

	/**
	 * Any fragment tagged "dialog" is removed in the same transaction, so only one shows. Adding
	 * to the back stack lets back close the new one.
	 */
	public void showDialog(DialogFragment dialog) {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

	    // Create and show the dialog.
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null)
	        ft.remove(prev);
	    ft.addToBackStack(null);

	    dialog.show(ft, "dialog");
	}

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu. Otherwise the stations group
     * shows only on page 1 and the maps group only on page 2.
     */
    public void updateMenuEstacionsVisibility() {
    	if (menu != null) {
    		menu.setGroupVisible(R.id.menu_grpEstacions, viewpager.getCurrentItem() == 1);
    		menu.setGroupVisible(R.id.menu_grpMapes, viewpager.getCurrentItem() == 2);

    		// On the stations page, an open map hides search, turns the map item into a
    		// back-to-list item, enables up and turns off swiping so gestures reach the map.
    		if (viewpager.getCurrentItem() == 1) {
    			EstacionsFragment estF = fragmentPagerAdapter.getEstacionsFragment();
    			menu.setGroupVisible(R.id.menu_grpEstacions, true);
    			menu.findItem(R.id.txtSearch).setVisible(!estF.isMapOpen());
    			if (estF.isMapOpen()) {
    				menu.findItem(R.id.menu_mapa).setIcon(R.drawable.ic_menu_back);
	    			menu.findItem(R.id.menu_mapa).setTitle(R.string.mostrar_llista);
    			}
    			else {
    				menu.findItem(R.id.menu_mapa).setIcon(android.R.drawable.ic_menu_compass);
	    			menu.findItem(R.id.menu_mapa).setTitle(R.string.mostrar_mapes);
    			}
    			getSupportActionBar().setDisplayHomeAsUpEnabled(estF.isMapOpen());
    			viewpager.setSwipeEnabled(!estF.isMapOpen());
    		} else {
    			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    			viewpager.setSwipeEnabled(true);
    		}
    	}
    }

	/**
	 * runOnUiThread lets these be called from any thread. On the UI thread the change is made at
	 * once.
	 */
	@Override
	public void showProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setSupportProgressBarIndeterminateVisibility(true);
			}
		});
	}

	@Override
	public void hideProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setSupportProgressBarIndeterminateVisibility(false);
			}
		});
	}

	/**
	 * The method locks the activity, while the posted runnables lock the Class object, so the two
	 * never exclude each other. An existing dialog is dismissed first, then a new one is built on
	 * the UI thread only if no dismiss has cancelled it.
	 */
	@Override
	public synchronized void showProgressDialog() {
		cancelDialog = false;
		if (progressDialog != null)
			dismissProgressDialog();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 synchronized (Main.this.getClass()) {
					if (!cancelDialog) {
						progressDialog = new ProgressDialog(Main.this);
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(true);
			            progressDialog.setMessage(getString(R.string.loading_dialog));
			            progressDialog.show();

			            cancelDialog = true;
					}
				}
			}
		});
	}

	/**
	 * When cancelDialog is false, the show has not run yet, so setting it true makes that show
	 * skip. Otherwise the current dialog is closed, errors while closing are ignored, and the
	 * reference is cleared.
	 */
	@Override
	public synchronized void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 synchronized (Main.this.getClass()) {
					if (!cancelDialog) {
						cancelDialog = true;
					} else {
						try {
							if (progressDialog != null)
								progressDialog.dismiss();
						} catch (Exception ex) {}
						progressDialog = null;
					}
				}
			}
		});
	}

}
