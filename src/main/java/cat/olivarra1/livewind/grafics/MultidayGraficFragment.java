/*
 * Loads three-day or seven-day station data on a LoaderThread, whose results reach
 * MultidayDadesHandler and come back through onDades, onDadesNotFound or onConnectionError. While
 * stationLoader is non-null a request is running, and loadDades starts no other. Each callback
 * clears it and dismisses the progress dialog that loadDades opened.
 */
package cat.olivarra1.livewind.grafics;

import android.os.Bundle;

import cat.olivarra1.livewind.global.Globals;
import cat.olivarra1.livewind.global.LoaderThread;
import cat.olivarra1.livewind.grafics.handler.MultidayDadesHandler;
import cat.olivarra1.livewind.storage.DadesEstacio;

public class MultidayGraficFragment extends GraficFragment {

	private MultidayDadesHandler handler;
	private LoaderThread stationLoader = null;
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The handler built here is the one that loadDades passes to each LoaderThread.
		handler = new MultidayDadesHandler(codi, this);
	}
	
	protected void loadDades(){
		if (stationLoader == null){
			// Any other nDies value creates no loader, so no dialog is shown and nothing loads.
			if (nDies == 3){
				stationLoader = new LoaderThread(handler, "http://stations.example/query.php?query=3d&station="+codi+"&version="+Globals.VERSION);			
			}
			else if (nDies == 7){
				stationLoader = new LoaderThread(handler, "http://stations.example/query.php?query=wv&station="+codi+"&version="+Globals.VERSION);
			}		
			if (stationLoader != null) {
				graficsActivity.showProgressDialog();
				stationLoader.start();
			}
		}
	}
	
	public void onDades(DadesEstacio dades){
		// Clearing the loader lets a later loadDades call start a new request.
		stationLoader = null;
		super.onDades(dades);
		graficsActivity.dismissProgressDialog();
	}
	
	public void onDadesNotFound(String result){
		stationLoader = null;
		graficsActivity.dismissProgressDialog();
		super.onDadesNotFound(result);
	}
	
	public void onConnectionError(){
		stationLoader = null;
		graficsActivity.dismissProgressDialog();
		super.onConnectionError();		
	}
	
}
