/*
 * Tests Main's start against the DataServer. It covers the tabs and the default favourites, the
 * loading dialog and the latest readings it leads to, and the station list that is downloaded and
 * stored in StationsFile. It also covers the server's message and update offer, and the error
 * toast when the answer is bad or missing. The static helpers find the favourites list, the
 * stations list and the shown alert messages, and ChartsTest also uses favourites().
 */
package cat.olivarra1.livewind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import cat.olivarra1.livewind.global.Constants;
import cat.olivarra1.livewind.main.Main;
import cat.olivarra1.livewind.main.estacions.EstacionsFragment;
import cat.olivarra1.livewind.main.favoritos.FavoritosFragment;
import cat.olivarra1.livewind.storage.Dades;
import cat.olivarra1.livewind.storage.StationsFile;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTestBase {

	/**
	 * The favourites page's own view is the ListView.
	 */
	protected static ListView favourites(Main main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof FavoritosFragment)
				return (ListView) f.getView();
		throw new AssertionError("no favourites page");
	}

	protected static EstacionsFragment stationsPage(Main main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof EstacionsFragment)
				return (EstacionsFragment) f;
		throw new AssertionError("no stations page");
	}

	/** The stations tab's list */
	protected static ListView stations(Main main) {
		// The stations page wraps its list, so the first ListView inside it is taken.
		return find(stationsPage(main).getView(), ListView.class);
	}

	/** The messages of the alert dialogs shown so far */
	protected static List<String> alerts() {
		// ProgressDialog extends AlertDialog, so it is skipped to leave the loading dialog out. A
		// missing message shows up as "null".
		List<String> messages = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog))
				messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		return messages;
	}

	/** The time of a reading taken a minute ago, as HH:MM */
	protected static String aMinuteAgo() {
		// Constants.getTime() minus one, kept from going below zero, so at 00:00 the result stays
		// 00:00.
		return Constants.timeToString(Math.max(0, Constants.getTime() - 1));
	}

	@Test
	public void startShowsThreeTabsAndTheDefaultFavourites() {
		Main main = startMain().get();

		assertEquals(3, main.getSupportActionBar().getTabCount());
		assertEquals("Favorits", main.getSupportActionBar().getTabAt(0).getText());
		assertEquals("Estacions", main.getSupportActionBar().getTabAt(1).getText());
		assertEquals("Mapes", main.getSupportActionBar().getTabAt(2).getText());
		assertEquals(Arrays.asList("L'Escala", "Palamós", "Mataró", "Garraf", "Salou", "Torredembarra"),
				rows(favourites(main)));
	}

	@Test
	public void loadingDialogShowsUntilTheLatestReadingsArrive() throws Exception {
		// Readings a minute old for the first two favourites; Mataró gets none.
		reading("cnle", LocalDate.now(), aMinuteAgo(), "12.4", "18", "45");
		reading("cnpa", LocalDate.now(), aMinuteAgo(), "25", "31", "270");
		Main main = startMain().get();

		ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("Carregant dades…", shadowOf(loading).getMessage().toString());
		waitFor(() -> !loading.isShowing());

		ListView list = favourites(main);
		// 12.4 knots shows as 12, 45 degrees as NE and 270 as W. The row without a reading shows
		// only the name and hides imgDegradat.
		assertEquals("L'Escala|NE|12 Knts", rows(list).get(0));
		assertEquals("Palamós|W|25 Knts", rows(list).get(1));
		assertEquals("Mataró", rows(list).get(2));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imgDegradat).getVisibility());
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.imgDegradat).getVisibility());
	}

	@Test
	public void aMissingValueLeavesOnlyThatFieldEmpty() throws Exception {
		reading("cnle", LocalDate.now(), "10:30", "-", "18", "45");
		startMain();
		// A "-" wind becomes null while gust and direction are still read, and 10:30 becomes 630
		// minutes.
		waitFor(() -> Dades.getInstance().getDada("cnle") != null);

		Dades.Dada dada = Dades.getInstance().getDada("cnle");
		assertNull(dada.wind);
		assertEquals(18, dada.gust.intValue());
		assertEquals(45, dada.direction.intValue());
		assertEquals(630, dada.time);
	}

	@Test
	public void recreatingWithinTwoMinutesDoesNotFetchAgain() {
		ActivityController<Main> controller = startMain();
		int shown = ShadowDialog.getShownDialogs().size();

		// No new dialog after recreation means no new loading dialog, so no fetch ran.
		controller.recreate();
		idle();

		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aRecreatedFavouritesPageLeavesNoListenerBehind() throws Exception {
		// StationsFile's private listener list is read by reflection. After two recreations it
		// must be the same size, which means each destroyed favourites page removed its listener.
		java.lang.reflect.Field field = StationsFile.class.getDeclaredField("listeners");
		field.setAccessible(true);
		List<?> listeners = (List<?>) field.get(StationsFile.getInstance());
		ActivityController<Main> controller = startMain();
		int listening = listeners.size();

		controller.recreate();
		idle();
		controller.recreate();
		idle();
		assertEquals(listening, listeners.size());
	}

	@Test
	public void aNewerStationListIsDownloadedAnnouncedAndStored() throws Exception {
		// External storage is marked as mounted before the downloaded list is stored.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The first line's 2 is the list's version. L'Escala (cnle) is already known, so only
		// Cadaqués is announced. The hidden list's station is neither announced nor shown in the
		// stations tab.
		write("stations.dat", "2 stations\n"
				+ "L'Escala\tcnle\t1/3/2010\thttp://a.example/\tA\t-\t42.1\t3.1\n"
				+ "Cadaqués\tcdq\t1/1/2020\thttp://b.example/\tB\t-\t42.3\t3.3\n");
		write("stationshid.dat", "1 hidden\nRiera\tgrp/riera\t1/1/2020\thttp://c.example/\tC\n");
		Main main = startMain().get();
		waitFor(() -> StationsFile.getInstance().getStationFromCode("grp/riera") != null);

		assertEquals(Arrays.asList("1 Estacion(es) nueva(s):\n\nCadaqués"), alerts());
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		assertEquals(Arrays.asList("L'Escala", "Cadaqués"), rows(stations(main)));

		// The next start reads the stored list
		forget(StationsFile.class);
		// Forgetting the singleton makes the next getInstance() read the stored list: version 2
		// and all three codes, with grp/riera hidden.
		assertEquals(2, StationsFile.getInstance().getVersion());
		assertEquals(Arrays.asList("cnle", "cdq", "grp/riera"), StationsFile.getInstance().getCodes());
		assertTrue(StationsFile.getInstance().isHidden("grp/riera"));
	}

	@Test
	public void aMessageShowsOnceAndANewVersionIsOfferedOnceAWeek() throws Exception {
		// last_ver 99 is above Globals.VERSION, so the update offer shows. msg_n 3 numbers the
		// message that is shown once.
		write("settings.properties", "last_ver=99\nmsg_n=3\nmsg=Nova estació a Roses\n");
		Main main = startMain().get();
		waitFor(() -> alerts().size() == 2);

		assertEquals(Arrays.asList("Nova estació a Roses", "Hi ha una versió nova de l'aplicació."), alerts());
		AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
		// Accepting the offer opens the app's store page.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=cat.olivarra1.livewind", market.getDataString());

		// Started again: the same message number and the same week stay silent
		ShadowDialog.reset();
		startMain();
		waitFor(() -> !ShadowDialog.getShownDialogs().get(0).isShowing());
		assertEquals(new ArrayList<String>(), alerts());
	}

	@Test
	public void anAnswerThatIsNotJsonShowsTheErrorToast() throws Exception {
		// A last_ver that is not a number ends in the error toast, and the stations tab still
		// lists seven stations.
		write("settings.properties", "last_ver=not a number\n");
		Main main = startMain().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Error de connexió", ShadowToast.getTextOfLatestToast());
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		assertEquals(7, rows(stations(main)).size());
	}

	@Test
	public void noAnswerShowsTheErrorToastAndTheAppStaysUsable() {
		// With no server the error toast shows. After the latest dialog is cancelled, the stations
		// tab still lists stations.
		server.stop();
		Main main = startMain().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Error de connexió", ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().cancel();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		assertFalse(rows(stations(main)).isEmpty());
	}
}
