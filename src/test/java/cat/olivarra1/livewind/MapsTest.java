/*
 * Robolectric tests for Main's maps tab, plus the bitmap loader and the file cache behind it. Each
 * test writes PNGs of distinct widths under the data folder. A shown bitmap's width therefore
 * tells which file the tab loaded. The helpers read the chosen day and hour off the screen and
 * rebuild the expected forecast file name from them. They then wait until the map shows a bitmap
 * of that file's width. The last two tests drive BitmapLoaderThread against a local HTTP server
 * that fails once, and check CacheManager's age limits on cached files.
 */
package cat.olivarra1.livewind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import cat.olivarra1.livewind.global.BitmapLoaderThread;
import cat.olivarra1.livewind.global.CacheManager;
import cat.olivarra1.livewind.main.Main;
import cat.olivarra1.livewind.main.mapes.ZoomDialog;

import java.awt.image.BufferedImage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics gives decoded bitmaps the real size of their PNG files, which every width check
 * in these tests depends on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest extends AppTestBase {
	/** The width of each forecast image, by its file name; every image has its own width */
	private final Map<String, Integer> forecasts = new HashMap<>();
	/**
	 * The activity under test; openMapsTab sets it, and a test that starts Main again replaces it.
	 */
	private Main main;

	/**
	 * Writes a black PNG that is width pixels wide and 20 high, creating the folders on its path;
	 * its width is the only property any test checks.
	 */
	private void image(String path, int width) throws Exception {
		File file = new File(data, path);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "png", file);
	}

	/** Observed maps of est (40 px wide) and sud (50 px), none of nord; forecasts of est for 5 days */
	private void maps() throws Exception {
		image("maps/est.png", 40);
		image("maps/sud.png", 50);
		// Starts from yesterday in UTC so that any local hour of today, tomorrow and the day after
		// still has a file whatever the zone's offset; 5 days of 24 hours gives 120 files.
		LocalDate day = LocalDate.now(ZoneOffset.UTC).minusDays(1);
		for (int d = 0; d < 5; d++, day = day.plusDays(1))
			for (int hour = 0; hour < 24; hour++) {
				// The name holds the UTC date and hour, e.g. est_<yyyyMMdd>_07.png, the same
				// pattern forecast() rebuilds.
				String name = "est_" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + "_" + String.format("%02d", hour) + ".png";
				// Width 100 + 24·d + hour is different for every file and never 40 or 50; e.g. d =
				// 1, hour 5 gives 129.
				forecasts.put(name, 100 + d * 24 + hour);
				image("pred/" + name, 100 + d * 24 + hour);
			}
	}

	/**
	 * Navigation item 2 is the maps tab, and the first map shown there is the observed est map, 40
	 * pixels wide.
	 */
	private void openMapsTab() throws Exception {
		maps();
		main = startMain().get();
		main.getSupportActionBar().setSelectedNavigationItem(2);
		showsWidth(40);
	}

	private View view(int id) {
		return main.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
	}

	/**
	 * Returns null while the ImageView holds no BitmapDrawable.
	 */
	private Bitmap shown() {
		ImageView map = (ImageView) view(R.id.imgMapa);
		return map.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) map.getDrawable()).getBitmap() : null;
	}

	private void showsWidth(int width) {
		// A recycled bitmap is rejected, so only a bitmap still usable on screen counts as shown.
		waitFor(() -> shown() != null && !shown().isRecycled() && shown().getWidth() == width);
	}

	private void showsNotAvailable() {
		// Robolectric's shadow records which resource a drawable came from, which identifies the
		// not-available picture.
		waitFor(() -> shadowOf(((ImageView) view(R.id.imgMapa)).getDrawable()).getCreatedFromResId() == R.drawable.no_disponible);
	}

	/** The chosen forecast day, 0 to 2, read off the day buttons */
	private int day() {
		// The chosen day's button is the disabled one; when neither today's nor tomorrow's button
		// is disabled, day 2 is taken.
		return !view(R.id.tbAvui).isEnabled() ? 0 : !view(R.id.tbDema).isEnabled() ? 1 : 2;
	}

	private int hour() {
		// Assumes the hour label holds a bare integer.
		return Integer.parseInt(((TextView) view(R.id.txtHora)).getText().toString());
	}

	/** The forecast's file name for a local day and hour: the UTC date and hour of that moment */
	private static String forecast(int day, int hour) {
		// E.g. local day 0 at hour 1 in a UTC+2 zone is 23:00 UTC of yesterday, a file that maps()
		// writes because it starts a day early.
		return "est_" + LocalDate.now().plusDays(day).atTime(hour, 0).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
				.format(DateTimeFormatter.ofPattern("yyyyMMdd_HH")) + ".png";
	}

	private void showsTheChosenForecast() {
		showsWidth(forecasts.get(forecast(day(), hour())));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void theMapsTabShowsObservedMapsAndForecastsByDayAndHour() throws Exception {
		openMapsTab();
		// Observed maps have no hour steps, so the next button stays hidden until forecasts are
		// chosen.
		assertEquals(View.GONE, view(R.id.btNextSuperior).getVisibility());

		click(R.id.btPred);
		showsTheChosenForecast();
		assertEquals(View.VISIBLE, view(R.id.btNextSuperior).getVisibility());
		TextView chosen = (TextView) ((Spinner) view(R.id.spnMapa)).getSelectedView();
		// The selected map name must fit in the spinner's text area at this narrow 360dp screen
		// width.
		assertTrue(chosen.getWidth() - chosen.getTotalPaddingLeft() - chosen.getTotalPaddingRight() >= chosen.getPaint().measureText("Est"));
		// The downloaded forecast is kept in the app's cache folder under its own file name.
		assertTrue(new File(App.getContext().getCacheDir(), forecast(day(), hour())).exists());

		int hour = hour();
		click(R.id.btNextSuperior);
		showsTheChosenForecast();
		// Each step moves three hours and wraps past midnight, e.g. 22 becomes 1.
		assertEquals((hour + 3) % 24, hour());
		click(R.id.btPrevSuperior);
		showsTheChosenForecast();
		assertEquals(hour, hour());

		SeekBar slider = (SeekBar) view(R.id.sldHora);
		slider.setProgress(5);
		// The map loads when the drag ends, so the stop-tracking callback is called here as a
		// finished drag would call it.
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		showsTheChosenForecast();
		// The slider counts three-hour slots, so progress 5 gives an hour from 15 to 17, and
		// rounding it down to a multiple of 3 gives 15.
		assertEquals(slider.getProgress() * 3, hour() - hour() % 3);

		// tbDemaPassat chooses day 2.
		click(R.id.tbDemaPassat);
		showsTheChosenForecast();
		assertEquals(2, day());
		click(R.id.tbDema);
		showsTheChosenForecast();
		assertEquals(1, day());

		click(R.id.btDades);
		showsWidth(40);
	}

	@Test
	public void nextAndPreviousRollOverMidnightAndStopAtTheEndsOfTheThreeDays() throws Exception {
		openMapsTab();
		click(R.id.btPred);
		showsTheChosenForecast();

		click(R.id.tbAvui);
		showsTheChosenForecast();
		// Steps back until the previous button is disabled, which is the first slot of today.
		while (view(R.id.btPrevSuperior).isEnabled()) {
			click(R.id.btPrevSuperior);
			showsTheChosenForecast();
		}
		int first = hour();
		assertEquals(0, day());
		assertTrue(first < 3);
		// Three days of eight three-hour slots make 24 slots; e.g. step 9 is day 1 at first + 3.
		for (int step = 1; step < 24; step++) {
			click(R.id.btNextSuperior);
			showsTheChosenForecast();
			assertEquals(step / 8, day());
			assertEquals(first + step % 8 * 3, hour());
		}
		// After 23 steps the last slot of day 2 is shown and next is disabled.
		assertFalse(view(R.id.btNextSuperior).isEnabled());
		click(R.id.btPrevSuperior);
		showsTheChosenForecast();
		click(R.id.btPrevSuperior);
		showsTheChosenForecast();
		assertEquals(2, day());
		// Two steps back from slot 23 give slot 21, the sixth slot of day 2, at first + 15.
		assertEquals(first + 15, hour());
	}

	@Test
	public void aDragAcrossSeveralHoursEndsWithTheMapOfTheLastOne() throws Exception {
		openMapsTab();
		click(R.id.btPred);
		showsTheChosenForecast();

		SeekBar slider = (SeekBar) view(R.id.sldHora);
		for (int progress = 1; progress <= 6; progress++) {
			slider.setProgress(progress);
			// Reports every intermediate value as a user change, as a real drag does; only the
			// final slot's map may remain.
			shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, progress, true);
		}
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		assertEquals(6, slider.getProgress());
		showsTheChosenForecast();
	}

	@Test
	public void inUtcTheForecastOpensOnTheCurrentSlot() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		DateTimeZone jodaZone = DateTimeZone.getDefault();
		// Both the Java and the Joda default zones become UTC so local and UTC hours match, and
		// Joda's clock is frozen at 14:30 today.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		DateTimeZone.setDefault(DateTimeZone.UTC);
		DateTimeUtils.setCurrentMillisFixed(LocalDate.now(ZoneOffset.UTC).atTime(14, 30).toInstant(ZoneOffset.UTC).toEpochMilli());
		try {
			openMapsTab();
			click(R.id.btPred);
			showsTheChosenForecast();
			// 14:30 falls in the slot that starts at 12.
			assertEquals(12, hour());
		} finally {
			// Restores the real clock and zones so later tests run unaffected.
			DateTimeUtils.setCurrentMillisSystem();
			DateTimeZone.setDefault(jodaZone);
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aMapChosenWhileAnImageLoadsIsShownWhenTheLoadEnds() throws Exception {
		maps();
		main = startMain().get();
		main.getSupportActionBar().setSelectedNavigationItem(2);
		// As the spinner reports a choice, before the first image has arrived
		Spinner spinner = (Spinner) view(R.id.spnMapa);
		// Calls the listener directly with position 1, the sud map, before the est image has
		// arrived; the tab must still end up showing the 50-pixel sud map.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
		showsWidth(50);
	}

	@Test
	public void aRecreationWhileAnImageLoadsLeavesTheMapsUsable() throws Exception {
		maps();
		ActivityController<Main> controller = startMain();
		controller.get().getSupportActionBar().setSelectedNavigationItem(2);
		// Recreates the activity while the first image may still be loading; the new activity must
		// still load the observed and forecast maps.
		controller.recreate();
		main = controller.get();
		main.getSupportActionBar().setSelectedNavigationItem(2);
		showsWidth(40);
		click(R.id.btPred);
		showsTheChosenForecast();
	}

	@Test
	public void theChosenMapIsKeptAndAMissingImageShowsNotAvailable() throws Exception {
		openMapsTab();
		Spinner spinner = (Spinner) view(R.id.spnMapa);
		// The first entry is the est map.
		assertEquals("Est", spinner.getItemAtPosition(0).toString());

		spinner.setSelection(1);
		showsWidth(50);
		// The stored choice is the map's code, not its label.
		assertEquals("sud", App.getOptionsSharedPreferences().getString("mapes_default_map", null));
		// Position 2 is the nord map, for which no file exists.
		spinner.setSelection(2);
		showsNotAvailable();
		shadowOf(main).clickMenuItem(R.id.menu_zoom);
		// With no map shown, the zoom item opens no ZoomDialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ZoomDialog);

		main = startMain().get();
		main.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		// A newly started Main restores the stored choice at position 2.
		assertEquals(2, ((Spinner) view(R.id.spnMapa)).getSelectedItemPosition());
	}

	@Test
	public void aShownImageAndThePreloadedNextOneNeedNoNewRequest() throws Exception {
		openMapsTab();
		click(R.id.btPred);
		showsTheChosenForecast();
		// The next slot rolls into the next day when hour + 3 reaches 24, e.g. hour 22 gives day +
		// 1 at hour 1.
		String next = forecast(hour() + 3 >= 24 ? day() + 1 : day(), (hour() + 3) % 24);
		waitFor(() -> new File(App.getContext().getCacheDir(), next).exists() && CacheManager.loadBitmap(next) != null);

		// With the server stopped, the next forecast and the observed map can only come from what
		// was already loaded or cached.
		server.stop();
		click(R.id.btNextSuperior);
		showsTheChosenForecast();
		click(R.id.btDades);
		showsWidth(40);
	}

	@Test
	public void aDoubleTapOrTheZoomItemShowsTheMapFullScreen() throws Exception {
		openMapsTab();
		ImageView map = (ImageView) view(R.id.imgMapa);
		long t = SystemClock.uptimeMillis();
		// A down, an up and a second down 150 ms later form a double tap.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 10, 10, 0));

		Dialog zoom = ShadowDialog.getLatestDialog();
		assertTrue(zoom instanceof ZoomDialog);
		// The zoom dialog shows the very bitmap instance shown in the tab.
		assertSame(shown(), ((BitmapDrawable) ((ImageView) zoom.findViewById(R.id.imgZoom)).getDrawable()).getBitmap());
		zoom.findViewById(R.id.imgTancar).performClick();
		assertFalse(zoom.isShowing());

		shadowOf(main).clickMenuItem(R.id.menu_zoom);
		assertNotNull(ShadowDialog.getLatestDialog());
		// The zoom menu item opens a new dialog rather than reopening the closed one.
		assertTrue(ShadowDialog.getLatestDialog() != zoom && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void leavingTheAppRightAfterTheMapsPageIsMadeLeavesNoTimerRunning() throws Exception {
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Records any exception thrown on any thread, including timer threads, until the handler
		// is restored.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		try {
			ActivityController<Main> controller = startMain();
			// Navigation item 1 builds the stations page before the app is left.
			controller.get().getSupportActionBar().setSelectedNavigationItem(1);
			idle();
			controller.get().onBackPressed();
			controller.close();
			// Gives any timer scheduled while the page was built time to fire after the activity
			// has closed.
			Thread.sleep(2500);
			assertEquals(Collections.emptyList(), thrown);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void aDownloadThatFailsOnceIsTriedAgain() throws Exception {
		image("once.png", 60);
		byte[] png = Files.readAllBytes(new File(data, "once.png").toPath());
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system choose a free port.
		HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		flaky.createContext("/", ex -> {
			boolean first = requests.getAndIncrement() == 0;
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			// The first request gets a 500 with no body (-1 means none); later requests get the
			// PNG with its length.
			ex.sendResponseHeaders(first ? 500 : 200, first ? -1 : png.length);
			ex.getResponseBody().write(first ? new byte[0] : png);
			ex.close();
		});
		flaky.start();
		// Points the HTTP proxy port at this server, so the request for the example host reaches
		// it.
		System.setProperty("http.proxyPort", String.valueOf(flaky.getAddress().getPort()));
		try {
			BitmapLoaderThread loader = new BitmapLoaderThread(null, "http://android.windmaps.example/pred/once.png");
			// Runs the loader synchronously on the test thread.
			loader.run();
			assertEquals(BitmapLoaderThread.STATUS_SUCCESS, loader.getStatus());
			assertEquals(60, loader.getResult().getWidth());
			// Exactly one failed request and one retry.
			assertEquals(2, requests.get());
		} finally {
			flaky.stop(0);
			server.useAsProxy();
		}
	}

	@Test
	public void aCachedImageCountsOnlyWithinItsTimeout() {
		// Caching writes the bitmap as a file of that name in the cache folder.
		CacheManager.cacheBitmap("map.png", Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
		File file = new File(App.getContext().getCacheDir(), "map.png");
		// The second argument is a timeout in minutes: a file 10 minutes old counts for 30 but not
		// for 5.
		assertTrue(CacheManager.fileIsCached("map.png", 5));
		assertEquals(30, CacheManager.loadBitmap("map.png").getWidth());

		file.setLastModified(System.currentTimeMillis() - 10 * 60 * 1000);
		assertFalse(CacheManager.fileIsCached("map.png", 5));
		assertTrue(CacheManager.fileIsCached("map.png", 30));
		// Flushing keeps a file that is 10 minutes old and deletes one that is 25 hours old.
		CacheManager.flushCache();
		assertTrue(file.exists());
		file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000);
		CacheManager.flushCache();
		assertFalse(file.exists());
	}
}
