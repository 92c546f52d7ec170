/*
 * Base for a station's chart page, keeping the station code, day count, loaded data and visible
 * range in minutes, and receiving loader results as a DadesHandler listener. onActivityCreated
 * picks a default range unless one is set, lets saved state override it, applies it to the chart
 * and redraws any held data. Subclasses supply loadDades, which onTabSelected calls when no data
 * matches the station.
 */
package cat.olivarra1.livewind.grafics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cat.olivarra1.livewind.R;
import cat.olivarra1.livewind.grafics.handler.DadesHandler;
import cat.olivarra1.livewind.storage.DadesEstacio;

import java.util.Calendar;

public abstract class GraficFragment extends Fragment implements DadesHandler.DadesHandlerListener {
	protected String codi = "";
	protected int nDies;
	protected DadesEstacio dades;
	protected GraficView graficView;
	protected GraficsActivity graficsActivity = null;

	private boolean set4Hores = false;

	/**
	 * Visible range in minutes from the start of the first day; -1 means not chosen yet.
	 */
	protected int startTime = -1;
	protected int endTime = -1;

	public int getNDies() {
		return nDies;
	}

	public void setNDies(int n) {
		this.nDies = n;
	}

	public void setCodi(String id) {
		this.codi = id;
	}

	public DadesEstacio getDades() {
		return dades;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.grafic_fragment, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		graficView = (GraficView) getView().findViewById(R.id.graficView);
		graficsActivity = (GraficsActivity) getActivity();

		// Defaults apply only while no range is set, so set4hores must be called before this runs.
		if (startTime == -1 || endTime == -1) {
			if (set4Hores) {
				// Range covering the last four hours up to the current one, in minutes
				int hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				// On the hour, the current hour counts as finished, but not at midnight, which has
				// no earlier hour that day. At 14:00 the range is 540 to 840, and at 14:20 it is
				// 600 to 900.
				if (hora > 0 && Calendar.getInstance().get(Calendar.MINUTE) == 0)
					hora--;

				int horaMin = hora - 4;
				// Early in the day the start is clamped: at 02:30, hora is 2 and the range is 0 to
				// 180.
				if (horaMin < 0)
					horaMin = 0;
				startTime = 60 * horaMin;
				endTime = 60 * (hora + 1);
			} else {
				// The whole span of the page: 1440 minutes for one day, 4320 for three, 10080 for
				// seven; other counts leave endTime at -1.
				startTime = 0;
				if (nDies == 1)
					endTime = 24 * 60;
				else if (nDies == 3)
					endTime = 3 * 24 * 60;
				else if (nDies == 7)
					endTime = 7 * 24 * 60;
			}
		}

		// Runs after the defaults so a saved range replaces them.
		if (savedInstanceState != null)
			onRestoreInstanceState(savedInstanceState);

		graficView.setRange(startTime, endTime);

		if (dades != null)
			onDades(dades);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey("nDies"))
			nDies = savedInstanceState.getInt("nDies");
		if (savedInstanceState.containsKey("codi"))
			codi = savedInstanceState.getString("codi");
		if (savedInstanceState.containsKey("dades"))
			dades = (DadesEstacio) savedInstanceState.getSerializable("dades");
		// endTime is read only with startTime because both are always saved together.
		if (savedInstanceState.containsKey("startTime")) {
			startTime = savedInstanceState.getInt("startTime");
			endTime = savedInstanceState.getInt("endTime");
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("nDies", nDies);
		outState.putString("codi", codi);
		outState.putSerializable("dades", dades);
		outState.putInt("startTime", startTime);
		outState.putInt("endTime", endTime);
	}

	public void onTabSelected() {
		// Null-safe comparison, so data for another station, or a null code against a non-null
		// one, triggers a load.
		if (dades == null || (codi == null ? dades.codiEstacio != null : !codi.equals(dades.codiEstacio)))
			loadDades();
	}

	protected abstract void loadDades();

	public void onDades(DadesEstacio dades) {
		this.dades = dades;
		graficView.setDades(dades);
	}

	public void onDadesNotFound(String result) {
		// A load that ends after the page has left its screen, as on leaving or rotating it,
		// shows nothing.
		if (!isAdded())
			return;
		// A result shaped like dd/mm/yyyy is appended to the message as a date; anything else,
		// null included, gets the plain message.
		if (result != null && result.matches("[0-9]{2}/[0-9]{2}/[0-9]{4}"))
			Toast.makeText(getActivity(), getText(R.string.dadesNoDspDesde) + result, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(getActivity(), getText(R.string.dadesNoDsp), Toast.LENGTH_SHORT).show();
	}

	public void onConnectionError() {
		if (!isAdded())
			return;
		Toast.makeText(getActivity(), getText(R.string.error), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Requests a four-hour default range instead of whole days; it is read only in
	 * onActivityCreated.
	 */
	public void set4hores() {
		this.set4Hores = true;
	}
}
