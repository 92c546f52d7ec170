/*
 * Drives the chart screens through Robolectric against the DataServer, which serves the test's
 * data folder. readings() writes three days of cnle readings, and each test then opens
 * GraficsActivity either through Main's station details or straight from an intent. The tests wait
 * on loads that run on their own threads, then check the label, the DadesEstacio of the 1, 3 and 7
 * day pages, the drawn colours and the shown range. Menu items, the day slider, the hour picker
 * and a pinch change the range, and toasts report missing days and failed connections. The last
 * tests call the data handlers, GraficView and HoraPickerDialog directly.
 */
package cat.olivarra1.livewind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import cat.olivarra1.livewind.global.Constants;
import cat.olivarra1.livewind.global.Globals;
import cat.olivarra1.livewind.global.LoaderThread;
import cat.olivarra1.livewind.grafics.FullScreenActivity;
import cat.olivarra1.livewind.grafics.GraficDiaFragment;
import cat.olivarra1.livewind.grafics.GraficFragment;
import cat.olivarra1.livewind.grafics.GraficView;
import cat.olivarra1.livewind.grafics.GraficsActivity;
import cat.olivarra1.livewind.grafics.HoraPickerDialog;
import cat.olivarra1.livewind.grafics.handler.DadesHandler;
import cat.olivarra1.livewind.grafics.handler.MultidayDadesHandler;
import cat.olivarra1.livewind.grafics.handler.SingledayDadesHandler;
import cat.olivarra1.livewind.main.Main;
import cat.olivarra1.livewind.storage.DadesEstacio;
import cat.olivarra1.livewind.storage.StationsFile;

import com.googlecode.android.widgets.DateSlider.DateSlider;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChartsTest extends AppTestBase {
	/**
	 * Same pattern as the date in the chart's label, which is this date, a space, and the range as
	 * HH:MM - HH:MM.
	 */
	static final DateTimeFormatter LABEL = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	/**
	 * Fixed once when the class loads, so readings() and every expected label use the same day.
	 */
	static final LocalDate TODAY = LocalDate.now();

	private void readings() throws Exception {
		// Writes seven readings a day, at 06:00, 08:00 and so on to 18:00, for today and the two
		// days before: 21 in all. Wind is 10 + hour + day offset and gust is 15 + hour, so
		// yesterday's 06:00 reading has wind 17 and gust 21. Direction is always 200.
		for (int day = 0; day < 3; day++)
			for (int hour = 6; hour < 20; hour += 2)
				reading("cnle", TODAY.minusDays(day), String.format("%02d:00", hour), String.valueOf(10 + hour + day), String.valueOf(15 + hour), "200");
	}

	/** Opens the station's details in Main and presses one of its chart buttons */
	private GraficsActivity openCharts(int button) {
		// Main shows the default favourites. The test expects cnle's readings, so the first row
		// has to lead to that station's details.
		Main main = startMain().get();
		MainTest.favourites(main).performItemClick(MainTest.favourites(main).getChildAt(0), 0, 0);
		idle();
		// The station details open as a DialogFragment under the tag "dialog", and pressing a
		// chart button there records a started activity on Main.
		DialogFragment details = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		details.getView().findViewById(button).performClick();
		// Robolectric only records the intent, so the charts activity is built from it here and
		// set up.
		Intent intent = shadowOf(main).getNextStartedActivity();
		GraficsActivity charts = start(Robolectric.buildActivity(GraficsActivity.class, intent)).get();
		idle();
		return charts;
	}

	/** Starts the charts of cnle; their first load is left running */
	private ActivityController<GraficsActivity> startCharts() {
		// No idle() follows, so the first day load may still be running when the caller acts.
		Intent intent = new Intent(App.getContext(), GraficsActivity.class).putExtra("codi", "cnle");
		return start(Robolectric.buildActivity(GraficsActivity.class, intent));
	}

	private GraficsActivity charts() {
		GraficsActivity charts = startCharts().get();
		idle();
		return charts;
	}

	/**
	 * Pages are told apart by their day count, which is 1, 3 or 7 in these tests.
	 */
	private static GraficFragment page(GraficsActivity charts, int days) {
		for (Fragment f : charts.getSupportFragmentManager().getFragments())
			if (f instanceof GraficFragment && ((GraficFragment) f).getNDies() == days)
				return (GraficFragment) f;
		throw new AssertionError("no page of " + days + " days");
	}

	private static String label(GraficsActivity charts) {
		return ((TextView) charts.findViewById(R.id.txtHoraGrafic)).getText().toString();
	}

	/**
	 * Returns once page 1 holds a different DadesEstacio object than before (compared by identity)
	 * or any toast has been shown. The toast count only grows within a test, so after the first
	 * toast every later call returns at once.
	 */
	private void waitForLoad(GraficsActivity charts, DadesEstacio before) {
		waitFor(() -> page(charts, 1).getDades() != before || ShadowToast.shownToastCount() > 0);
	}

	/**
	 * Native graphics mode makes draw() paint real pixels, so the colours can be read back from
	 * the bitmap.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theDayChartDrawsTodaysReadingsAndMovesBetweenDays() throws Exception {
		readings();
		GraficsActivity charts = openCharts(R.id.btGrafics);
		// Passing null as the earlier data means any loaded data ends the wait.
		waitForLoad(charts, null);

		assertEquals(TODAY.format(LABEL) + " 00:00 - 24:00", label(charts));
		DadesEstacio today = page(charts, 1).getDades();
		// Seven readings: today's 06:00 to 18:00, every two hours.
		assertEquals(7, today.getNDades());
		GraficView chart = (GraficView) charts.findViewById(R.id.graficView);
		// The bitmap matches the laid-out chart's size. Every pixel is collected, and the three
		// series are checked by their exact colours.
		Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(drawn));
		List<Integer> colours = new ArrayList<>();
		for (int x = 0; x < drawn.getWidth(); x++)
			for (int y = 0; y < drawn.getHeight(); y++)
				colours.add(drawn.getPixel(x, y));
		assertTrue("wind", colours.contains(Color.BLUE));
		assertTrue("gust", colours.contains(Color.RED));
		assertTrue("direction", colours.contains(Color.rgb(16, 176, 16)));

		// itDiaAnt moves the day page one day back and starts a new load; waiting against today's
		// object detects the end of that load.
		shadowOf(charts).clickMenuItem(R.id.itDiaAnt);
		waitForLoad(charts, today);
		assertEquals(TODAY.minusDays(1).format(LABEL) + " 00:00 - 24:00", label(charts));
		// Yesterday's first reading is at 06:00 with wind 10 + 6 + 1 = 17, so 17 - 6 gives 11.
		assertEquals(11, page(charts, 1).getDades().get(0).wind.intValue() - 6);

		DadesEstacio yesterday = page(charts, 1).getDades();
		// itDiaSeg returns to today, and a second press asks for tomorrow, which has no file.
		shadowOf(charts).clickMenuItem(R.id.itDiaSeg);
		waitForLoad(charts, yesterday);
		shadowOf(charts).clickMenuItem(R.id.itDiaSeg);
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		// The message ends with the oldest day that readings() wrote, two days back.
		assertEquals("No hi ha dades. Disponibles des del " + TODAY.minusDays(2).format(LABEL), ShadowToast.getTextOfLatestToast());

		// With the server stopped the next load fails, and the connection error becomes the second
		// toast.
		server.stop();
		shadowOf(charts).clickMenuItem(R.id.itDiaAnt);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Error de connexió", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStationWithNoDataShowsThePlainNoDataToast() {
		// No readings are written, so the first load finds nothing for cnle. The toast then
		// carries no date, unlike a missing day next to days that have readings.
		charts();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("No hi ha dades", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theDaySliderAndTheHourPickerChooseWhatTheChartShows() throws Exception {
		readings();
		GraficsActivity charts = charts();
		waitForLoad(charts, null);
		DadesEstacio today = page(charts, 1).getDades();

		// itBuscarDia opens a DateSlider whose SeekBar counts days from cnle's start date in
		// StationsFile. Its maximum is today, and the slider starts there.
		shadowOf(charts).clickMenuItem(R.id.itBuscarDia);
		DateSlider slider = (DateSlider) ShadowDialog.getLatestDialog();
		SeekBar days = find(slider.getWindow().getDecorView(), SeekBar.class);
		Calendar start = StationsFile.getInstance().getStartDate("cnle");
		assertEquals(TODAY.toEpochDay() - LocalDate.of(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1,
				start.get(Calendar.DAY_OF_MONTH)).toEpochDay(), days.getMax());
		assertEquals(days.getMax(), days.getProgress());
		// Two steps back from the maximum picks the day before yesterday, and the first Button in
		// the dialog confirms it.
		days.setProgress(days.getMax() - 2);
		find(slider.getWindow().getDecorView(), Button.class).performClick();
		waitForLoad(charts, today);
		assertEquals(TODAY.minusDays(2).format(LABEL) + " 00:00 - 24:00", label(charts));

		GraficView chart = (GraficView) charts.findViewById(R.id.graficView);
		// The picker's start comes from the shown range, 00:00 here. Choosing 10:00 to 12:30 gives
		// 600 and 750 minutes and closes the dialog.
		shadowOf(charts).clickMenuItem(R.id.itTriarHores);
		Dialog hours = ShadowDialog.getLatestDialog();
		((TimePicker) hours.findViewById(R.id.tpInici)).setCurrentHour(10);
		((TimePicker) hours.findViewById(R.id.tpFinal)).setCurrentHour(12);
		((TimePicker) hours.findViewById(R.id.tpFinal)).setCurrentMinute(30);
		hours.findViewById(R.id.btOK).performClick();
		assertEquals(600, chart.getStartTime());
		assertEquals(750, chart.getEndTime());
		assertEquals(TODAY.minusDays(2).format(LABEL) + " 10:00 - 12:30", label(charts));
		assertFalse(hours.isShowing());

		shadowOf(charts).clickMenuItem(R.id.itTriarHores);
		hours = ShadowDialog.getLatestDialog();
		// btDia sets the pickers to the whole day, but Cancel drops the change, so the range stays
		// at 600.
		hours.findViewById(R.id.btDia).performClick();
		hours.findViewById(R.id.btCancelar).performClick();
		assertEquals(600, chart.getStartTime());
		shadowOf(charts).clickMenuItem(R.id.itTriarHores);
		hours = ShadowDialog.getLatestDialog();
		// bt4Hores sets the pickers to the four hours ending at lastHour(), clamped at 0: at 14:20
		// that is 10 to 14. btDia and then OK give back the whole day, 0 to 1440.
		hours.findViewById(R.id.bt4Hores).performClick();
		int hour = lastHour();
		assertEquals(Math.max(0, hour - 4), (int) ((TimePicker) hours.findViewById(R.id.tpInici)).getCurrentHour());
		assertEquals(hour, (int) ((TimePicker) hours.findViewById(R.id.tpFinal)).getCurrentHour());
		hours.findViewById(R.id.btDia).performClick();
		hours.findViewById(R.id.btOK).performClick();
		assertEquals(0, chart.getStartTime());
		assertEquals(1440, chart.getEndTime());

		// Pinch: two fingers spread apart around the middle of the chart
		long t = SystemClock.uptimeMillis();
		// The first finger goes down at mid - 150. The second, with pointer index 1 encoded in the
		// action, joins at mid + 150, and both move out to ±300 and then ±450. Spreading the
		// fingers narrows the shown range below the whole day, and the label follows the new
		// range.
		int mid = chart.getWidth() / 2;
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mid - 150, 100, 0));
		chart.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), mid, 150));
		chart.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, mid, 300));
		chart.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, mid, 450));
		assertTrue(chart.getEndTime() - chart.getStartTime() < 1440);
		assertEquals(TODAY.minusDays(2).format(LABEL) + " " + Constants.timeToString(chart.getStartTime())
				+ " - " + Constants.timeToString(chart.getEndTime()), label(charts));
	}

	/** The hour of the last reading time that has passed: the current one, or the one before on the hour */
	private static int lastHour() {
		// At 14:00 the result is 13, at 14:20 it is 14, and at 00:00 it stays 0.
		Calendar now = Calendar.getInstance();
		return Math.max(0, now.get(Calendar.HOUR_OF_DAY) - (now.get(Calendar.MINUTE) == 0 ? 1 : 0));
	}

	private static MotionEvent pinch(long t, int action, int mid, int half) {
		// Two pointers with ids 0 and 1, placed half to the left and right of mid at y 100. The
		// event time t + half makes each move later than the one before it. The trailing arguments
		// are meta state, button state, x and y precision of 1, then device, edge flags, source
		// and flags, all zero.
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = mid - half;
		at[1].x = mid + half;
		at[0].y = at[1].y = 100;
		return MotionEvent.obtain(t, t + half, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void theFourHoursButtonOpensTheDayChartOnTheLastFourHours() throws Exception {
		readings();
		GraficsActivity charts = openCharts(R.id.bt4Hores);
		GraficView chart = (GraficView) charts.findViewById(R.id.graficView);

		// At 14:20, hour 14 gives 600 to 900 minutes: from four hours before the last reading hour
		// to the end of that hour. The range is set on opening, with no wait for the load.
		int hour = lastHour();
		assertEquals(Math.max(0, hour - 4) * 60, chart.getStartTime());
		assertEquals((hour + 1) * 60, chart.getEndTime());
	}

	@Test
	public void theThreeAndSevenDayChartsLoadTheirDays() throws Exception {
		readings();
		GraficsActivity charts = charts();
		waitForLoad(charts, null);

		// Navigation item 1 is the three day page; choosing it shows a ProgressDialog while its
		// load runs.
		charts.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof android.app.ProgressDialog);
		waitFor(() -> page(charts, 3).getDades() != null && !loading.isShowing());
		DadesEstacio three = page(charts, 3).getDades();
		// Three days of seven readings each. Times count minutes from the start of the oldest day
		// shown, so the 06:00 reading two days back is 360 and today's 18:00 is 2 × 1440 + 1080.
		assertEquals(21, three.getNDades());
		assertEquals(6 * 60, three.get(0).time);
		assertEquals(2 * 24 * 60 + 18 * 60, three.get(20).time);

		charts.getSupportActionBar().setSelectedNavigationItem(2);
		waitFor(() -> page(charts, 7).getDades() != null);
		DadesEstacio seven = page(charts, 7).getDades();
		assertEquals(21, seven.getNDades());
		// The seven day page starts six days back, four days before the oldest reading, so its
		// first time is 4 × 1440 + 360.
		assertEquals(4 * 24 * 60 + 6 * 60, seven.get(0).time);
	}

	@Test
	public void aChartsScreenRecreatedWhileALoadRunsKeepsItsPage() {
		// The page is changed while the first load still runs. The recreated activity has to come
		// back on the seven day page, index 2.
		ActivityController<GraficsActivity> controller = startCharts();
		controller.get().getSupportActionBar().setSelectedNavigationItem(2);
		controller.recreate();
		idle();
		assertEquals(2, controller.get().getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void theFullScreenShowsTheShownPagesDataAndRange() throws Exception {
		readings();
		GraficsActivity charts = charts();
		waitForLoad(charts, null);
		charts.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor(() -> page(charts, 3).getDades() != null);

		// The full screen action hands over the shown page's own DadesEstacio object through
		// Globals.dades. It also puts the three day range, 0 to 4320 minutes, in the intent.
		shadowOf(charts).clickMenuItem(R.id.menu_fullscreen);
		Intent intent = shadowOf(charts).getNextStartedActivity();
		assertSame(page(charts, 3).getDades(), Globals.dades);
		FullScreenActivity full = start(Robolectric.buildActivity(FullScreenActivity.class, intent)).get();
		GraficView chart = (GraficView) full.findViewById(R.id.graficView);
		assertEquals(0, chart.getStartTime());
		assertEquals(3 * 24 * 60, chart.getEndTime());
	}

	/** Records what a DadesHandler reports */
	static class Outcome implements DadesHandler.DadesHandlerListener {
		/**
		 * what holds the last callback: "dades", "not found " followed by the reported argument,
		 * or "error". dades is set only by onDades.
		 */
		String what;
		DadesEstacio dades;

		public void onDades(DadesEstacio dades) {
			this.what = "dades";
			this.dades = dades;
		}

		public void onDadesNotFound(String url) {
			what = "not found " + url;
		}

		public void onConnectionError() {
			what = "error";
		}
	}

	/**
	 * Runs the LoaderThread's body on the test thread, so the request ends before run() returns.
	 * idle() then runs any work posted to the main looper before the outcome is read. The listener
	 * has to be an Outcome.
	 */
	private Outcome load(DadesHandler.DadesHandlerListener listener, DadesHandler handler, String url) {
		new LoaderThread(handler, url).run();
		idle();
		return (Outcome) listener;
	}

	@Test
	public void theHandlersReportDataShortAnswersMissingDaysAndFailures() throws Exception {
		// Four lines: a reading with no wind, a line of only three fields, a line whose wind is
		// not a number, and one with no gust or direction. The short line and the unparsable line
		// are dropped, which leaves 10:00 and 10:15 (615 minutes).
		write("dades/a/2020_05_04.dat", "10:00\t0\t0\t0\t-\t12\t90\n10:05\t1\t2\n10:10\t0\t0\t0\tabc\t1\t2\n10:15\t0\t0\t0\t8.5\t-\t-\n");
		Outcome day = new Outcome();
		assertEquals("dades", load(day, new SingledayDadesHandler("a", day), "http://x.example/dades/a/2020_05_04.dat").what);
		assertEquals(2, day.dades.getNDades());
		assertNull(day.dades.get(0).wind);
		assertEquals(12f, day.dades.get(0).gust);
		assertEquals(615, day.dades.get(1).time);
		assertEquals(8.5f, day.dades.get(1).wind);
		assertNull(day.dades.get(1).direction);

		Outcome o = new Outcome();
		// The argument of onDadesNotFound varies. Station a, which has a day file, gets that day's
		// date as dd/MM/yyyy; station b, with no files, gets "no data"; the multiday handler
		// passes null.
		assertEquals("not found 04/05/2020", load(o, new SingledayDadesHandler("a", o), "http://x.example/dades/a/2020_05_05.dat").what);
		assertEquals("not found no data", load(o, new SingledayDadesHandler("b", o), "http://x.example/dades/b/2020_05_05.dat").what);
		assertEquals("not found null", load(o, new MultidayDadesHandler("b", o), "http://x.example/query.php?query=3d&station=b").what);

		// The stand-in serves stations.dat as it is, so it carries the raw multiday lines here
		write("stations.dat", "60\t-\t5\t-\n1\t2\n2\tabc\t1\t2\n90\t3\t4\t100\n");
		Outcome multi = new Outcome();
		load(multi, new MultidayDadesHandler("c", multi), "http://x.example/stations.dat");
		assertEquals(2, multi.dades.getNDades());
		assertEquals(60, multi.dades.get(0).time);
		assertNull(multi.dades.get(0).wind);
		assertEquals(5f, multi.dades.get(0).gust);
		assertNull(multi.dades.get(0).direction);
		assertEquals(100, multi.dades.get(1).direction);

		// With no server, the handler reports a connection error rather than data or a missing
		// day.
		server.stop();
		assertEquals("error", load(o, new SingledayDadesHandler("a", o), "http://x.example/dades/a/2020_05_04.dat").what);
	}

	@Test
	public void aRangeUnderTwentyMinutesIsWidenedAndLongRangesCountWholeDays() throws Exception {
		// The view is built without a layout. nDays is private, so it is read by reflection.
		GraficView chart = new GraficView(App.getContext());
		java.lang.reflect.Field days = GraficView.class.getDeclaredField("nDays");
		days.setAccessible(true);

		// A 10 minute range is widened to 20 minutes around its centre: 105 ± 10 gives 95 to 115.
		// A range of 4320 minutes counts as 3 days, while 2000 minutes counts as 1, because only
		// whole days count.
		chart.setRange(100, 110);
		assertEquals(95, chart.getStartTime());
		assertEquals(115, chart.getEndTime());
		chart.setRange(0, 3 * 24 * 60);
		assertEquals(3, days.get(chart));
		chart.setRange(0, 2000);
		assertEquals(1, days.get(chart));
	}

	@Test
	public void theHourPickerShowsMidnightAs2359AndGivesBack1440() {
		int[] chosen = new int[2];
		// A start and end of 1440 show as 23:59. The untouched start comes back as 1440, while the
		// end, set to hour 20, keeps its 59 minutes and returns 1259.
		HoraPickerDialog dialog = new HoraPickerDialog(App.getContext(), (d, from, to) -> {
			chosen[0] = from;
			chosen[1] = to;
		}, 1440, 1440);
		dialog.show();
		TimePicker from = (TimePicker) dialog.findViewById(R.id.tpInici);
		assertEquals(23, (int) from.getCurrentHour());
		assertEquals(59, (int) from.getCurrentMinute());
		((TimePicker) dialog.findViewById(R.id.tpFinal)).setCurrentHour(20);
		dialog.findViewById(R.id.btOK).performClick();
		assertEquals(1440, chosen[0]);
		assertEquals(20 * 60 + 59, chosen[1]);
	}
}
