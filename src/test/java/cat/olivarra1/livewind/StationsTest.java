/*
 * Robolectric tests for the stations tab of Main, with its search filter, its station map, its
 * details dialog and its favourites, and for the list adapter's colours and Constants' direction
 * letters. startWithReadings writes readings and station files, starts Main and waits for the
 * hidden stations to load and the first shown dialog to close. stationsTab then switches to the
 * stations tab. Public stations are matched by name; hidden ones are reached with a query of the
 * form est<group>.<name>. The details dialog is found by the fragment tag "dialog", which
 * details() reads after idling.
 */
package cat.olivarra1.livewind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cat.olivarra1.livewind.components.CustomViewPager;
import cat.olivarra1.livewind.global.Constants;
import cat.olivarra1.livewind.main.Main;
import cat.olivarra1.livewind.main.estacions.EstacionsFragment;
import cat.olivarra1.livewind.main.favoritos.Favoritos;
import cat.olivarra1.livewind.storage.Dades;
import cat.olivarra1.livewind.storage.StationsFile;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Uses ShadowZoomButtons so the map view's zoom-button calls do nothing under Robolectric.
 */
@org.robolectric.annotation.Config(shadows = ShadowZoomButtons.class)
public class StationsTest extends AppTestBase {

	private Main startWithReadings() throws Exception {
		// The values are wind, gust and direction; a wind of 12.4 with direction 45 is listed as
		// "NE|12 Knts".
		reading("cnle", LocalDate.now(), MainTest.aMinuteAgo(), "12.4", "18", "45");
		reading("grp/riera", LocalDate.now(), MainTest.aMinuteAgo(), "31", "40", "180");
		write("stations.dat", "2 stations\n");
		// The line with no name and the line without coordinates are missing from the lists the
		// tests expect.
		for (String line : new String[] {"L'Escala\tcnle\t1/3/2010\thttp://www.cnlescala.example/\tClub Nàutic\t-\t42.125\t3.135",
				"Palamós\tcnpa\t15/6/2011\thttp://p.example/\tPort\t-\t41.8\t3.1", "\tnameless\t1/1/2020\thttp://n.example/\tN",
				"Port de la Selva\tpds\t1/1/2020\thttp://s.example/\tS\t-\t42.3\t3.2"})
			write("stations.dat", line + "\n");
		// Hidden stations; the group is the part of the code before the slash.
		write("stationshid.dat", "1 hidden\nRiera\tgrp/riera\t1/1/2020\thttp://c.example/\tC\t-\t42\t2.9\n"
				+ "Port Riera\tother/riera\t1/1/2020\thttp://o.example/\tO\n");
		Main main = startMain().get();
		// other/riera is the last station written, so its presence means the hidden file is
		// loaded.
		waitFor(() -> StationsFile.getInstance().getStationFromCode("other/riera") != null
				&& !ShadowDialog.getShownDialogs().get(0).isShowing());
		return main;
	}

	private Main stationsTab() throws Exception {
		Main main = startWithReadings();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		return main;
	}

	/**
	 * Main keeps its menu in a private field, which is read by reflection to reach the search
	 * item.
	 */
	private Menu menu(Main main) throws Exception {
		java.lang.reflect.Field field = Main.class.getDeclaredField("menu");
		field.setAccessible(true);
		return (Menu) field.get(main);
	}

	/**
	 * Idles first so a pending fragment transaction has committed before the lookup.
	 */
	private DialogFragment details(Main main) {
		idle();
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private String text(DialogFragment dialog, int id) {
		return ((TextView) dialog.getView().findViewById(id)).getText().toString();
	}

	private void click(ListView list, int position) {
		// Uses the child view at that position, so the row must be on screen.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void theStationsTabListsThePublicStationsAndTheSearchFiltersThem() throws Exception {
		Main main = stationsTab();
		ListView list = MainTest.stations(main);
		// Stations with a reading list name, direction and speed; the others list only their name.
		assertEquals(Arrays.asList("L'Escala|NE|12 Knts", "Palamós", "Port de la Selva"), rows(list));

		MenuItem search = menu(main).findItem(R.id.txtSearch);
		MenuItemCompat.expandActionView(search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);
		// The match ignores case and goes by name: Palamós has "Port" only in another field and is
		// not listed.
		searchView.setQuery("PORT", false);
		idle();
		assertEquals(Arrays.asList("Port de la Selva"), rows(list));

		// Group grp, name containing "ri".
		searchView.setQuery("estgrp.ri", false);
		idle();
		assertEquals(Arrays.asList("Riera|S|31 Knts"), rows(list));
	}

	@Test
	public void theMapShowsAMarkerPerStationAndClosesWithTheMenuBackAndUp() throws Exception {
		// A reading whose wind is "-".
		reading("cnpa", LocalDate.now(), MainTest.aMinuteAgo(), "-", "9", "90");
		Main main = stationsTab();
		CustomViewPager pager = (CustomViewPager) main.findViewById(R.id.pager);

		shadowOf(main).clickMenuItem(R.id.menu_mapa);
		idle();
		MapView map = find(main.getWindow().getDecorView(), MapView.class);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(View.GONE, ((View) MainTest.stations(main).getParent()).getVisibility());
		assertTrue((main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// While the map is open the pager refuses touches, so the tabs cannot be swiped.
		assertFalse(pager.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0)));

		@SuppressWarnings("unchecked")
		ItemizedIconOverlay<OverlayItem> markers = (ItemizedIconOverlay<OverlayItem>) map.getOverlays().get(0);
		// One marker per station code.
		assertEquals(StationsFile.getInstance().getCodes().size(), markers.size());
		assertEquals("cnle", markers.getItem(0).getTitle());
		assertNotNull(markers.getItem(0).getDrawable().getColorFilter());
		assertNotNull(Dades.getInstance().getDada("cnpa"));
		// cnpa has a reading, but its "-" wind gives its marker no colour filter.
		assertNull(markers.getItem(1).getDrawable().getColorFilter());

		// osmdroid's tap helper is private; calling it stands for a tap on marker 1.
		java.lang.reflect.Method tap = ItemizedIconOverlay.class.getDeclaredMethod("onSingleTapUpHelper", int.class,
				OverlayItem.class, MapView.class);
		tap.setAccessible(true);
		tap.invoke(markers, 1, markers.getItem(1), map);
		assertEquals("Palamós", text(details(main), R.id.txtNomEstacio));
		details(main).dismiss();
		idle();

		// Back closes the map, not the activity.
		main.onBackPressed();
		idle();
		assertEquals(View.GONE, map.getVisibility());
		assertFalse(main.isFinishing());
		assertTrue(pager.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0)));

		// The map item toggles the map, and Up closes it.
		shadowOf(main).clickMenuItem(R.id.menu_mapa);
		assertEquals(View.VISIBLE, map.getVisibility());
		shadowOf(main).clickMenuItem(R.id.menu_mapa);
		assertEquals(View.GONE, map.getVisibility());
		shadowOf(main).clickMenuItem(R.id.menu_mapa);
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertEquals(View.GONE, map.getVisibility());
	}

	@Test
	public void theDetailsShowTheReadingAndOpenTheStationsWebPage() throws Exception {
		Main main = startWithReadings();
		click(MainTest.favourites(main), 0);
		DialogFragment dialog = details(main);

		assertEquals("L'Escala", text(dialog, R.id.txtNomEstacio));
		assertEquals("12 knts", text(dialog, R.id.txtVent));
		assertEquals("18 knts", text(dialog, R.id.txtRatxa));
		assertEquals("45º", text(dialog, R.id.txtDireccio));
		ImageView arrow = (ImageView) dialog.getView().findViewById(R.id.imgDir);
		assertEquals(View.VISIBLE, arrow.getVisibility());
		float[] m = new float[9];
		arrow.getImageMatrix().getValues(m);
		// The arrow's rotation, atan2 of the matrix's skew Y and scale X, equals the 45°
		// direction.
		assertEquals(45, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.01);

		assertEquals("Club Nàutic", text(dialog, R.id.btWebEstacio));
		dialog.getView().findViewById(R.id.btWebEstacio).performClick();
		// The web button starts an ACTION_VIEW intent for the station's address.
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.cnlescala.example/", web.getDataString());

		dialog.getView().findViewById(R.id.imgTancar).performClick();
		idle();
		assertNull(details(main));

		click(MainTest.favourites(main), 1);
		dialog = details(main);
		assertEquals("Palamós", text(dialog, R.id.txtNomEstacio));
		// A missing wind shows "-" and the direction arrow is hidden.
		assertEquals("- knts", text(dialog, R.id.txtVent));
		assertEquals("-", text(dialog, R.id.txtDireccio));
		assertEquals(View.INVISIBLE, dialog.getView().findViewById(R.id.imgDir).getVisibility());
	}

	@Test
	public void aFavouriteAddedOrRemovedInTheDetailsIsListedAndKept() throws Exception {
		Main main = startMain().get();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		// Row 6 is L'Ampolla, the station appended to the favourites below.
		click(MainTest.stations(main), 6);
		DialogFragment dialog = details(main);
		assertEquals("Afegir a favorits", text(dialog, R.id.btFavorito));

		dialog.getView().findViewById(R.id.btFavorito).performClick();
		idle();
		assertEquals("Treure de favorits", text(dialog, R.id.btFavorito));
		ImageView star = (ImageView) dialog.getView().findViewById(R.id.imgFavorito);
		assertEquals(R.drawable.bookmark_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		List<String> withAmpolla = Arrays.asList("L'Escala", "Palamós", "Mataró", "Garraf", "Salou", "Torredembarra", "L'Ampolla");
		assertEquals(withAmpolla, rows(MainTest.favourites(main)));

		// Kept across a restart of the app
		forget(Favoritos.class);
		Main again = startMain().get();
		assertEquals(withAmpolla, rows(MainTest.favourites(again)));

		again.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		click(MainTest.stations(again), 6);
		// The star toggles the favourite too; removing it leaves the first six.
		details(again).getView().findViewById(R.id.imgFavorito).performClick();
		idle();
		assertEquals(withAmpolla.subList(0, 6), rows(MainTest.favourites(again)));
	}

	@Test
	public void theFilterListsPublicStationsByNameAndAGroupsHiddenOnes() throws Exception {
		Main main = stationsTab();
		EstacionsFragment stations = MainTest.stationsPage(main);
		ListView list = MainTest.stations(main);

		// Hidden stations never match a plain name query.
		stations.onQueryTextChange("riera");
		idle();
		assertEquals(Arrays.asList(), rows(list));
		// A group prefix with an empty name lists the whole group.
		stations.onQueryTextChange("estgrp.");
		idle();
		assertEquals(Arrays.asList("Riera|S|31 Knts"), rows(list));
		stations.onQueryTextChange("estother.PORT");
		idle();
		assertEquals(Arrays.asList("Port Riera"), rows(list));
		stations.onQueryTextChange("");
		idle();
		// An empty query brings back the three public stations.
		assertEquals(3, rows(list).size());
	}

	@Test
	public void favouritesLoadWithoutRepeatsAndAnEmptiedListStaysEmpty() throws Exception {
		SharedPreferences prefs = App.getOptionsSharedPreferences();
		prefs.edit().putString("favoritos", "cnpa;;cnpa;cnle").commit();
		Favoritos favoritos = Favoritos.getInstance();
		favoritos.setContext(App.getContext());
		// The empty entry and the repeat are dropped, and the order of first appearance is kept.
		assertEquals(Arrays.asList("cnpa", "cnle"), Arrays.asList(favoritos.getFavoritoArray()));

		favoritos.eliminarFavorito("cnpa");
		favoritos.eliminarFavorito("cnle");
		forget(Favoritos.class);
		Favoritos.getInstance().setContext(App.getContext());
		// An emptied list reloads with no entries, not with a single empty code.
		assertEquals(0, Favoritos.getInstance().getFavoritoArray().length);
	}

	@Test
	public void theRowShowsTheTimeAndColoursOfOlderReadingsAndAWindColouredBar() {
		EstacioAdapter adapter = new EstacioAdapter(App.getContext());
		ListView parent = new ListView(App.getContext());
		// Readings 1, 10 and 30 time units old.
		int now = Constants.getTime();
		for (String code : new String[] {"a", "b", "c"})
			adapter.afegirEstacio(new EstacioAdapter.Estacio(code, code));
		adapter.setDades("a", 12, 90, now - 1);
		adapter.setDades("b", 12, 90, now - 10);
		adapter.setDades("c", 25, 90, now - 30);

		TextView[] time = new TextView[3], wind = new TextView[3];
		for (int i = 0; i < 3; i++) {
			View row = adapter.getView(i, null, parent);
			time[i] = (TextView) row.findViewById(R.id.txtTime);
			wind[i] = (TextView) row.findViewById(R.id.txtVent);
		}
		// The newest reading shows no time, while the older ones show theirs; each gets its own
		// wind-text colour.
		assertEquals("", time[0].getText().toString());
		assertEquals(0xFF003F00, wind[0].getCurrentTextColor());
		assertEquals(Constants.timeToString(now - 10), time[1].getText().toString());
		assertEquals(0xFF000000, wind[1].getCurrentTextColor());
		assertEquals(Constants.timeToString(now - 30), time[2].getText().toString());
		assertEquals(0xFF7F0000, wind[2].getCurrentTextColor());
		ImageView bar = (ImageView) adapter.getView(2, null, parent).findViewById(R.id.imgDegradat);
		// The bar's tint multiply colour is the wind colour for 25.
		assertEquals(EstacioAdapter.getColor(25), ((LightingColorFilter) bar.getColorFilter()).getColorMultiply());
	}

	@Test
	public void theWindColourScaleAndTheDirectionLetters() {
		// Colours are RGB without alpha, sampled every 10 knots and at 45.
		assertEquals(0x0000FF, EstacioAdapter.getColor(0));
		assertEquals(0x00FFFF, EstacioAdapter.getColor(10));
		assertEquals(0x00FF00, EstacioAdapter.getColor(20));
		assertEquals(0xFFFF00, EstacioAdapter.getColor(30));
		assertEquals(0xFF0000, EstacioAdapter.getColor(40));
		assertEquals(0xFF007F, EstacioAdapter.getColor(45));

		assertEquals("N", Constants.getDirName(0));
		// N covers directions up to 22, and 23 is already NE.
		assertEquals("N", Constants.getDirName(22));
		assertEquals("NE", Constants.getDirName(23));
		assertEquals("E", Constants.getDirName(90));
		assertEquals("SE", Constants.getDirName(135));
		assertEquals("S", Constants.getDirName(180));
		assertEquals("W", Constants.getDirName(270));
		assertEquals("NW", Constants.getDirName(315));
	}
}
