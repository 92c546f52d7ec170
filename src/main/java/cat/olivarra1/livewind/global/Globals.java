package cat.olivarra1.livewind.global;

import android.app.Activity;
import android.app.AlertDialog;

import cat.olivarra1.livewind.R;
import cat.olivarra1.livewind.storage.DadesEstacio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Global values and the actions shared by the activities.
 */
public class Globals {
	/** The app's versionCode, set by Main; the server URLs carry it */
	public static int VERSION;
	/** The chart data that GraficsActivity hands to FullScreenActivity */
	public static DadesEstacio dades;

	/**
	 * Stand-in for the ad service, which is not part of this build: it shows no ads.
	 */
	public static void setupAdsense(Activity activity) {
	}

	public static void showAboutDialog(Activity activity) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage(activity.getString(R.string.app_name) + " v" + VERSION)
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	public static void showContactarDialog(Activity activity) {
		new ContactarDialog(activity).show();
	}

	/**
	 * POSTs the form data to the url.
	 *
	 * @return the answer's body, or null when the request fails
	 */
	public static String sendPost(String url, String data) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(data.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				body.write(buffer, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
