/*
 * Fetches the latest readings of all stations as JSON and spreads the answer through the app.
 * start stores the callback and runs a LoaderThread whose finished result reaches StationsHandler.
 * The handler reports a new server message if its number is higher than the stored one, and asks
 * for a stations file refresh if the server's version is newer. It then rebuilds the shared Dades
 * readings, notifies their listeners and finally reports a newer app version. A missing or short
 * answer, or bad JSON, only shows an error toast.
 */
package cat.olivarra1.livewind.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cat.olivarra1.livewind.App;
import cat.olivarra1.livewind.R;
import cat.olivarra1.livewind.global.Constants;
import cat.olivarra1.livewind.global.Globals;
import cat.olivarra1.livewind.global.LoaderThread;
import cat.olivarra1.livewind.storage.Dades;
import cat.olivarra1.livewind.storage.StationsFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastDatasReader {

	/**
	 * Static, so each start replaces the callback that any handler still waiting on an earlier
	 * request will use.
	 */
	private static UpdateCallback callback;

	public void start(Main context, UpdateCallback callback) {
		LastDatasReader.callback = callback;
		// The handler is built on the calling thread, so when called from Main it handles the
		// result on the UI thread.
		LoaderThread stationsLoader = new LoaderThread(new StationsHandler(context),
		   		"http://android.windstation.example/query.php?query=ld&version=" + Globals.VERSION, context);
		stationsLoader.start();
	}

	private static class StationsHandler extends Handler {

		private Context context;

		public StationsHandler(Context context) {
			this.context = context;
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String json = ((LoaderThread) msg.obj).getResult();

			// A null result or one shorter than MIN_DATA_SIZE characters is shown as an error.
			if (json != null && json.length() >= Constants.MIN_DATA_SIZE) {
				try {
					JSONObject obj = new JSONObject(json);

					// Nova versió de l'app
					int app_ver = obj.getInt("last_ver");
					// Nova versió de l'arxiu d'estacions
					int station_ver = obj.getInt("stations_ver");
					///** Nou missatge **///
					if (obj.has("msg_n")) {
						int n = obj.getInt("msg_n");
						Log.d("LastDatasReader", "msg_n: " + n);

						// The stored number is written before the callback, so each message number
						// is reported once. With the default 0, any msg_n of 1 or more is shown
						// the first time.
						if (App.getOptionsSharedPreferences().getInt("last_msg", 0) < n) {
							App.getOptionsSharedPreferences().edit().putInt("last_msg", n).commit();
							String missatge = obj.getString("msg");
							Log.d("LastDatasReader", "msg: " + missatge);

							// Nou missatge!
							callback.newMessageReceived(missatge);
						}
					}

					// Arxiu d'estacions desactualitzat
					if (station_ver > StationsFile.getInstance().getVersion())
						callback.newStationsFile();

					// The array is read before the readings are cleared, so an answer without it
					// keeps the readings held. An entry that is not an object is skipped.
					JSONArray stations = obj.getJSONArray("stations");
					Dades dades = Dades.getInstance();
					// Clearing before the loop means the readings hold only this answer's
					// stations, never a mix with older ones.
					dades.clear();

					for (int i=0; i<stations.length(); i++) {
						JSONObject station = stations.optJSONObject(i);
						if (station == null)
							continue;
						Dades.Dada dada = new Dades.Dada();

						String codi = null;

						// Each field has its own try, so a missing or malformed field leaves that
						// Dada value unset while the rest are still read. Only a missing code
						// drops the station.
						try {
							codi = station.getString("code");
						} catch (JSONException ex) {
							Log.e("Main", "code JSONException: " + ex.toString());
						}
						try {
							dada.wind = station.getDouble("wind");
						} catch (JSONException ex) {
							Log.e("Main", "wind JSONException: " + ex.toString());
						}
						try {
							dada.gust = station.getInt("gust");
						} catch (JSONException ex) {
							Log.e("Main", "gust JSONException: " + ex.toString());
						}
						try {
							dada.direction = station.getInt("dir");
						} catch (JSONException ex) {
							Log.e("Main", "dir JSONException: " + ex.toString());
						}
						try {
							dada.time = station.getInt("time");
						} catch (JSONException ex) {
							Log.e("Main", "time JSONException: " + ex.toString());
						}

						if (codi != null)
							dades.addDada(codi, dada);
					}

					// Listeners are told once, after the whole set is rebuilt; Main's one-shot
					// listener closes its progress dialog here.
					dades.triggerChange();

					// Nova versió de l'aplicació
					if (app_ver > Globals.VERSION) {
						callback.newAppUpdate();
					}
				} catch (JSONException ex) {
					Log.e("Main", "JSONException: " + ex.toString());
					Toast.makeText(this.context, this.context.getText(R.string.error), Toast.LENGTH_SHORT).show();
				}
			}
			// Error de connexió
			else
				Toast.makeText(context, context.getText(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}

	public interface UpdateCallback {
		public void newAppUpdate();
		public void newStationsFile();
		public void newMessageReceived(String message);
	}
}
