/*
 * Shows one day of a station's chart, with a line of text above it giving the requested date and
 * the visible hours. Day steps, the date dialog and the hour dialog change pointedCalendar or the
 * range; day changes go through loadDades, which starts a background loader only when none is
 * running. The loader's handler is built with this fragment, and onDades, onDadesNotFound and
 * onConnectionError each clear the loader so the next request can start. Both calendars are saved
 * across recreation.
 */
package cat.olivarra1.livewind.grafics;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cat.olivarra1.livewind.R;
import cat.olivarra1.livewind.global.Constants;
import cat.olivarra1.livewind.global.Globals;
import cat.olivarra1.livewind.global.LoaderThread;
import cat.olivarra1.livewind.grafics.handler.SingledayDadesHandler;
import cat.olivarra1.livewind.storage.DadesEstacio;
import cat.olivarra1.livewind.storage.StationsFile;

import com.googlecode.android.widgets.DateSlider.AlternativeDateSlider;
import com.googlecode.android.widgets.DateSlider.DateSlider;

import java.util.Calendar;

public class GraficDiaFragment extends GraficFragment implements GraficView.ScaleListener {

	private Calendar pointedCalendar;
	private Calendar requestedCalendar;
	private TextView txtHoraGrafic;
	private Handler handler;

	private LoaderThread stationLoader;

	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View grafic = super.onCreateView(inflater, container, savedInstanceState);

		final TextView hora = new TextView(inflater.getContext());
		hora.setId(R.id.txtHoraGrafic);

		LinearLayout linearLayout = new LinearLayout(inflater.getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		hora.setLayoutParams(params);
		grafic.setLayoutParams(params);
		linearLayout.addView(hora);
		linearLayout.addView(grafic);

		return linearLayout;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Built after the base call, which has already restored codi from the bundle.
		handler = new SingledayDadesHandler(codi, this);
		txtHoraGrafic = (TextView) getView().findViewById(R.id.txtHoraGrafic);

		if (savedInstanceState != null)
			onRestoreInstanceState(savedInstanceState);

		// With no saved day, the page opens on today.
		if (pointedCalendar == null)
			pointedCalendar = Calendar.getInstance();

		if (dades != null)
			onDades(dades);

		graficView.setScalable(this);
		refreshTxtHora();
		// Loads only if no data is held or the data belongs to another station.
		super.onTabSelected();
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("pointedCalendar"))
			pointedCalendar = (Calendar) savedInstanceState.getSerializable("pointedCalendar");
		if (savedInstanceState.containsKey("requestedCalendar"))
			requestedCalendar = (Calendar) savedInstanceState.getSerializable("requestedCalendar");
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("pointedCalendar", pointedCalendar);
		outState.putSerializable("requestedCalendar", requestedCalendar);
	}

	protected synchronized void loadDades() {
		// A null loader means no request is in flight; calls made meanwhile move pointedCalendar
		// but start nothing.
		if (stationLoader == null) {
			// Copied so later steps on pointedCalendar leave the requested and displayed date
			// unchanged.
			requestedCalendar = (Calendar) pointedCalendar.clone();
			// Calendar.MONTH counts from 0, so March, reported as 2, is sent as 3.
			stationLoader = new LoaderThread(handler, "http://android.stationdata.example/dades/" + codi + "/" + requestedCalendar.get(Calendar.YEAR) + "_"
					+ Constants.to2Digits(requestedCalendar.get(Calendar.MONTH) + 1) + "_" + Constants.to2Digits(requestedCalendar.get(Calendar.DAY_OF_MONTH))
					+ ".dat?version=" + Globals.VERSION);
			graficsActivity.showProgressBar();
			stationLoader.start();
		}
	}

	public void nextDay() {
		// Calendar.add rolls over months and years, so the last day of a month steps to the first
		// of the next.
		pointedCalendar.add(Calendar.DAY_OF_MONTH, 1);
		loadDades();
	}

	public void prevDay() {
		pointedCalendar.add(Calendar.DAY_OF_MONTH, -1);
		loadDades();
	}

	public void showBuscarDiaDialog() {
		// The slider opens on pointedCalendar and is bounded from the station's start date to now;
		// a chosen date becomes the pointed day and is loaded.
		AlternativeDateSlider alt = new AlternativeDateSlider(getActivity(), new DateSlider.OnDateSetListener() {

			public void onDateSet(DateSlider view, Calendar selectedDate) {
				pointedCalendar = selectedDate;
				loadDades();
			}
		}, pointedCalendar, StationsFile.getInstance().getStartDate(codi), Calendar.getInstance());
		alt.show();
	}

	public void showTriarHoresDialog() {
		HoraPickerDialog hpd = new HoraPickerDialog(getActivity(), new HoraPickerDialog.OnHourSetListener() {

			// Routed through onScaled like a pinch, so the range is saved and the text updated.
			public void onHoraSet(HoraPickerDialog view, int minHour, int maxHour) {
				graficView.setRange(minHour, maxHour);
				onScaled();
			}
		}, graficView.getStartTime(), graficView.getEndTime());
		hpd.show();
	}

	@Override
	public void onDades(DadesEstacio dades) {
		// Cleared first so the next load can start; the text then shows the date this data was
		// requested for.
		stationLoader = null;
		refreshTxtHora();
		super.onDades(dades);
		graficsActivity.hideProgressBar();
	}

	@Override
	public void onDadesNotFound(String result) {
		stationLoader = null;
		graficsActivity.hideProgressBar();
		super.onDadesNotFound(result);
	}

	@Override
	public void onConnectionError() {
		stationLoader = null;
		graficsActivity.hideProgressBar();
		super.onConnectionError();
	}

	/**
	 * Empty before any request, so the text then starts with a space and the hours.
	 */
	private String getRequestedDateString() {
		return requestedCalendar == null ? "" : new StringBuilder(Constants.to2Digits(requestedCalendar.get(Calendar.DAY_OF_MONTH))).append("/")
				.append(Constants.to2Digits(requestedCalendar.get(Calendar.MONTH) + 1)).append("/").append(requestedCalendar.get(Calendar.YEAR)).toString();
	}

	private void refreshTxtHora() {
		// The null check is needed because the base onActivityCreated can call onDades before this
		// view is looked up.
		if (txtHoraGrafic != null)
			txtHoraGrafic.setText(new StringBuilder(getRequestedDateString()).append(" ").append(Constants.timeToString(graficView.getStartTime())).append(" - ")
					.append(Constants.timeToString(graficView.getEndTime())).toString());
	}

	/**
	 * The new range, from a pinch or the hour picker, is copied into the saved fields so it
	 * survives recreation and goes to the full screen.
	 */
	public void onScaled() {
		startTime = graficView.getStartTime();
		endTime = graficView.getEndTime();
		refreshTxtHora();
	}

}
