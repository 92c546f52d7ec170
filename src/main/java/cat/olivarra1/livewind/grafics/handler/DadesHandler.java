package cat.olivarra1.livewind.grafics.handler;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cat.olivarra1.livewind.global.Constants;
import cat.olivarra1.livewind.global.LoaderThread;
import cat.olivarra1.livewind.storage.DadesEstacio;

import java.util.Calendar;

/**
 * Base for station-data handlers. It turns a LoaderThread result into DadesEstacio, and each
 * subclass parses one tab-separated line.
 */
public abstract class DadesHandler extends Handler {

	private String codi;
	private DadesHandlerListener listener;

	public DadesHandler(String codi, DadesHandlerListener listener) {
		this.codi = codi;
		this.listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		LoaderThread loader = (LoaderThread) msg.obj;
		String result = loader.getResult();
		int status = loader.getStatus();

		// A success with a result of at least MIN_DATA_SIZE characters counts as data, and a
		// shorter one reports not found with no url. Not found passes the result on. A null result
		// or any other status is a connection error.
		if (result != null && status == LoaderThread.STATUS_SUCCESS) {
			if (result.length() >= Constants.MIN_DATA_SIZE) {
				String[] linies = result.split("\n");
				DadesEstacio dades = new DadesEstacio(codi, Calendar.getInstance());

				for (int i=0; i<linies.length; i++) {
					// A line with a bad number is logged and skipped; the other lines still load.
					try {
						String[] strs = linies[i].split("\t");
						DadesEstacio.Dada d = parse(strs);
						if (d != null)
							dades.add(d);
					} catch (NumberFormatException ex) {
						Log.d("EstacioActivity", "NumberFormatException: " + ex.toString());
					}
				}

				listener.onDades(dades);
			}

			else
				listener.onDadesNotFound(null);

		}

		else if (status == LoaderThread.STATUS_NOT_FOUND)
			listener.onDadesNotFound(result);

		else
			listener.onConnectionError();

	}

	protected abstract DadesEstacio.Dada parse(String[] strs);

	public interface DadesHandlerListener {
		// Mostra les dades
		public void onDades(DadesEstacio dades);
		// Les dades no s'han trobat
		public void onDadesNotFound(String url);
		// No s'ha pogut connectar
		public void onConnectionError();
	}

}
