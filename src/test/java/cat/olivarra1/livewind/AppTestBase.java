package cat.olivarra1.livewind;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cat.olivarra1.livewind.global.Globals;
import cat.olivarra1.livewind.main.Main;
import cat.olivarra1.livewind.main.favoritos.Favoritos;
import cat.olivarra1.livewind.storage.Dades;
import cat.olivarra1.livewind.storage.StationsFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.DataServer;

/**
 * Starts each test as on a fresh start of the app, against the data server's stand-in on a data
 * folder that the test fills.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File data;
	protected DataServer server;
	private Set<Thread> threads;
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		for (Class<?> singleton : new Class<?>[] {Dades.class, StationsFile.class, Favoritos.class})
			forget(singleton);
		Globals.dades = null;
		threads = Thread.getAllStackTraces().keySet();
		data = tmp.newFolder("data");
		server = new DataServer(data).useAsProxy();
	}

	/** Drops a singleton's instance, as a new start of the app would */
	protected static void forget(Class<?> singleton) throws ReflectiveOperationException {
		java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Ends the test's activities as leaving the app does, stops the stand-in and lets the app's loads
	 * end, so none of them runs into the next test's setup
	 */
	@After
	public void stopServer() throws InterruptedException {
		for (ActivityController<?> controller : started)
			controller.close();
		idle();
		server.stop();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!threads.contains(thread) && thread.getName().startsWith("Thread-"))
				thread.join(10000);
	}

	/** Writes a data file of the stand-in */
	protected File write(String path, String text) throws IOException {
		File file = new File(data, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
		return file;
	}

	/** Adds a reading of the station on that day: HH:MM, three unread columns, wind, gust, direction */
	protected void reading(String code, LocalDate day, String time, String wind, String gust, String dir) throws IOException {
		write("dades/" + code + "/" + day.format(DataServer.DAY_FILE), time + "\t0\t0\t0\t" + wind + "\t" + gust + "\t" + dir + "\n");
	}

	/** Starts Main and waits until its pages are there */
	protected ActivityController<Main> startMain() {
		ActivityController<Main> controller = start(Robolectric.buildActivity(Main.class));
		idle();
		return controller;
	}

	/** Starts the activity; the test's end closes it */
	protected <T extends Activity> ActivityController<T> start(ActivityController<T> controller) {
		started.add(controller.setup());
		return controller;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; the app's loads run on their own threads */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The first view of that type in the view's tree */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return (T) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts of the list's rows, one string per row */
	protected static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(texts(list.getChildAt(i)));
		return rows;
	}

	/** The texts of a view and its children, joined by "|" */
	protected static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				if (!text.isEmpty())
					out.append(out.length() == 0 ? "" : "|").append(text);
			}
		return out.toString();
	}
}
