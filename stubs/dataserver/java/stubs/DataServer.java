/*
 * Stand-in for the stations' data server, which can't be had here. It answers the app's requests
 * from a data folder, working each answer out from the files in it:
 *   stations.dat, stationshid.dat      the public and hidden station lists
 *   dades/<code>/<yyyy>_<MM>_<dd>.dat  one station's readings of a day (HH:MM, 3 unread columns,
 *                                      wind, gust, direction; "-" for a missing value)
 *   maps/<map>.png, pred/<file>.png    observed maps and forecasts
 *   settings.properties                last_ver, and msg_n with msg when a message is announced
 *   messages.txt                       where the contact messages are added
 * It serves the request's path and query whatever the host, so the app reaches it as its HTTP
 * proxy (http.proxyHost/http.proxyPort, see useAsProxy).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DataServer {
	public static final DateTimeFormatter DAY_FILE = DateTimeFormatter.ofPattern("yyyy_MM_dd'.dat'");
	private static final String BINARY = "application/octet-stream";

	private final File data;
	private final HttpServer server;

	public DataServer(File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Sends the plain-HTTP requests of this JVM, whatever their host, to this server. */
	public DataServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = params(ex.getRequestURI().getRawQuery());
		try {
			if (path.equals("/query.php") && "ld".equals(query.get("query")))
				send(ex, 200, lastDatas(), "application/json");
			else if (path.equals("/query.php") && "3d".equals(query.get("query")))
				send(ex, 200, lastDays(query.get("station"), 3), "text/plain");
			else if (path.equals("/query.php") && "wv".equals(query.get("query")))
				send(ex, 200, lastDays(query.get("station"), 7), "text/plain");
			else if (path.equals("/stations.dat") || path.equals("/stationshid.dat"))
				sendFile(ex, new File(data, path.substring(1)), "text/plain");
			else if (path.startsWith("/dades/"))
				dayFile(ex, new File(data, path.substring(1)));
			else if (path.equals("/maps.php"))
				sendFile(ex, new File(data, "maps/" + query.get("map") + ".png"), BINARY);
			else if (path.startsWith("/pred/"))
				sendFile(ex, new File(data, path.substring(1)), BINARY);
			else if (path.equals("/mobile/solicitar.php") && ex.getRequestMethod().equals("POST"))
				send(ex, 200, addMessage(ex), "text/plain");
			else
				send(ex, 404, "", "text/plain");
		} catch (RuntimeException e) {
			send(ex, 500, e.toString(), "text/plain");
		}
	}

	/** query=ld: the versions, the message and each station's latest reading */
	private String lastDatas() throws IOException {
		Properties settings = new Properties();
		File file = new File(data, "settings.properties");
		if (file.exists())
			try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				settings.load(in);
			}
		StringBuilder json = new StringBuilder("{\"last_ver\":").append(settings.getProperty("last_ver", "0"))
				.append(",\"stations_ver\":").append(version(new File(data, "stations.dat")));
		if (settings.getProperty("msg_n") != null)
			json.append(",\"msg_n\":").append(settings.getProperty("msg_n"))
				.append(",\"msg\":").append(quote(settings.getProperty("msg", "")));
		json.append(",\"stations\":[");
		String separator = "";
		for (Path dir : stationDirs()) {
			List<String> days = dayFiles(dir);
			if (days.isEmpty())
				continue;
			List<String> lines = readings(dir.resolve(days.get(days.size() - 1)));
			if (lines.isEmpty())
				continue;
			String[] cols = lines.get(lines.size() - 1).split("\t");
			json.append(separator).append("{\"code\":").append(quote(code(dir))).append(",\"time\":").append(minutes(cols[0]));
			String[] names = {"wind", "gust", "dir"};
			for (int i = 0; i < 3; i++)
				if (!cols[4 + i].equals("-"))
					json.append(",\"").append(names[i]).append("\":").append(cols[4 + i]);
			json.append('}');
			separator = ",";
		}
		return json.append("]}").toString();
	}

	/** query=3d or wv: the last days' readings, minutes counted from the first day's midnight */
	private String lastDays(String code, int days) throws IOException {
		StringBuilder out = new StringBuilder();
		LocalDate today = LocalDate.now();
		for (int i = 0; i < days; i++) {
			File file = new File(data, "dades/" + code + "/" + today.minusDays(days - 1 - i).format(DAY_FILE));
			if (!file.exists())
				continue;
			for (String line : readings(file.toPath())) {
				String[] cols = line.split("\t");
				int time = i * 24 * 60 + minutes(cols[0]);
				out.append(time).append('\t').append(cols[4]).append('\t').append(cols[5]).append('\t').append(cols[6]).append('\n');
			}
		}
		return out.toString();
	}

	/** A day's file, or 404 with the station's first day with data (dd/MM/yyyy) */
	private void dayFile(HttpExchange ex, File file) throws IOException {
		if (file.exists()) {
			sendFile(ex, file, "text/plain");
			return;
		}
		List<String> days = file.getParentFile().isDirectory() ? dayFiles(file.getParentFile().toPath()) : List.of();
		if (days.isEmpty()) {
			send(ex, 404, "no data", "text/plain");
		} else {
			String[] first = days.get(0).replace(".dat", "").split("_");
			send(ex, 404, first[2] + "/" + first[1] + "/" + first[0], "text/plain");
		}
	}

	/** POST mobile/solicitar.php: adds the message to messages.txt */
	private String addMessage(HttpExchange ex) throws IOException {
		Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		try (Writer out = new FileWriter(new File(data, "messages.txt"), StandardCharsets.UTF_8, true)) {
			out.write(form.get("email") + "\t" + form.get("descripcio") + "\n");
		}
		return "1";
	}

	private List<Path> stationDirs() throws IOException {
		Path dades = new File(data, "dades").toPath();
		if (!Files.isDirectory(dades))
			return List.of();
		try (Stream<Path> all = Files.walk(dades)) {
			return all.filter(Files::isDirectory).sorted().collect(Collectors.toList());
		}
	}

	private String code(Path dir) {
		return new File(data, "dades").toPath().relativize(dir).toString().replace(File.separatorChar, '/');
	}

	/** The day files of a station's folder, oldest first */
	private static List<String> dayFiles(Path dir) throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			return files.map(p -> p.getFileName().toString()).filter(n -> n.matches("\\d{4}_\\d{2}_\\d{2}\\.dat"))
					.sorted().collect(Collectors.toList());
		}
	}

	/** The lines of a day file that hold a whole reading */
	private static List<String> readings(Path file) throws IOException {
		return Files.readAllLines(file, StandardCharsets.UTF_8).stream().filter(l -> l.split("\t").length >= 7)
				.collect(Collectors.toList());
	}

	/** HH:MM as minutes since midnight */
	private static int minutes(String hhmm) {
		String[] parts = hhmm.split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	private static int version(File stations) throws IOException {
		if (!stations.exists())
			return 0;
		String first = Files.readAllLines(stations.toPath(), StandardCharsets.UTF_8).get(0);
		return Integer.parseInt(first.substring(0, first.indexOf(' ')));
	}

	private static Map<String, String> params(String text) {
		Map<String, String> map = new HashMap<>();
		if (text != null)
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static void sendFile(HttpExchange ex, File file, String type) throws IOException {
		if (file.isFile())
			send(ex, 200, Files.readAllBytes(file.toPath()), type);
		else
			send(ex, 404, new byte[0], type);
	}

	private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
		send(ex, status, body.getBytes(StandardCharsets.UTF_8), type + "; charset=utf-8");
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
