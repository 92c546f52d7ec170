/*
 * Downloads the public station list and then the hidden one, feeding each result to the
 * StationsFile singleton. start launches a LoaderThread whose finished message reaches
 * StationsListHandler, and that handler's run for the public list starts a second loader with a
 * hidden-flagged handler. A null or too short result raises an error toast, while for the public
 * list any newly added codes are listed by name in a dialog.
 */
package cat.olivarra1.livewind.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cat.olivarra1.livewind.R;
import cat.olivarra1.livewind.global.Constants;
import cat.olivarra1.livewind.global.LoaderThread;
import cat.olivarra1.livewind.storage.StationsFile;

import java.util.ArrayList;

public class StationsFileReader {
	public void start(Main context) {
		// Downloads station list from Internet.
		LoaderThread stationsListLoader = new LoaderThread(
				new StationsListHandler(context),
				"http://stations.example/stations.dat", context);
		stationsListLoader.start();
	}

	static class StationsListHandler extends Handler {
		private boolean hidden;
		private Context context;

		public StationsListHandler(Context context) {
			this(context, false);
		}

		public StationsListHandler(Context context, boolean hidden) {
			super();
			this.hidden = hidden;
			this.context = context;
		}

		@Override
		public void handleMessage(Message inputMessage) {
			super.handleMessage(inputMessage);
			// The hidden download starts before this result is checked, so it runs even when the
			// public download failed.
			if (!hidden) {
				// Downloads the hidden station list once the public one has
				// been handled.
				LoaderThread hiddenStLstLoader = new LoaderThread(
						new StationsListHandler(context, true),
						"http://stations.example/stationshid.dat");
				hiddenStLstLoader.start();
			}
			// The loader must put itself in the message's obj, since its result is read back from
			// it here.
			LoaderThread loader = (LoaderThread) inputMessage.obj;
			String res = loader.getResult();
			ArrayList<String> codisNous = null;
			// Results shorter than MIN_DATA_SIZE characters count as a failed download, for the
			// hidden list as well.
			if (res != null && res.length() >= Constants.MIN_DATA_SIZE) {
				codisNous = StationsFile.getInstance().loadFromString(res,
						hidden);
			} else {
				Toast.makeText(context, context.getText(R.string.error),
						Toast.LENGTH_SHORT).show();
			}
			if (!hidden) {
				if (codisNous != null && codisNous.size() > 0) {
					// With two new codes the text is the count line, a blank line, then one
					// station name per line.
					String msg = codisNous.size() + " Estacion(es) nueva(s):\n";
					for (int i = 0; i < codisNous.size(); i++) {
						msg = msg
								+ "\n"
								+ StationsFile.getInstance().getNameFromCode(
										codisNous.get(i));
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setMessage(msg).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}
	}
}
