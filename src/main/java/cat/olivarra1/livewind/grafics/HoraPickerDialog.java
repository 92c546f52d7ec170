/*
 * Lets the user pick a start and end time of day on two 24-hour TimePickers and reports both to an
 * OnHourSetListener as minutes since midnight. The constructor clamps values to 1439 (23:59),
 * since a picker cannot show 24:00, and OK turns 23:59 back into 1440. The four-hour and whole-day
 * buttons only refill the pickers; only OK and Cancel close the dialog.
 */
package cat.olivarra1.livewind.grafics;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import cat.olivarra1.livewind.R;

import java.util.Calendar;

public class HoraPickerDialog extends Dialog {
	public interface OnHourSetListener {
		/**
		 * Both values are minutes since midnight, from 0 to 1440.
		 */
		public void onHoraSet(HoraPickerDialog dialog, int minuteInici, int minuteFinal);
	}
	
	private OnHourSetListener listener;
	private TimePicker tpInici;
	private TimePicker tpFinal;
	private int minTime;
	private int maxTime;
	
	/**
	 * 
	 * @param minTime hora inicial del rang
	 * @param maxTime hora final del rang
	 */
	public HoraPickerDialog(Context context, OnHourSetListener l, int minTime, int maxTime) {
		super(context);
		this.minTime = minTime;
		this.maxTime = maxTime;
		// For example, a maxTime of 1440 becomes 1439 and is shown as 23:59.
		if (this.minTime >= 24*60)
			this.minTime = 24*60-1;
		if (this.maxTime >= 24*60)
			this.maxTime = 24*60-1;
		this.listener = l;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.horadialog);
		
		tpInici = (TimePicker)findViewById(R.id.tpInici);
		tpInici.setIs24HourView(true);
		// For example, 630 minutes is shown as 10:30.
		tpInici.setCurrentHour(minTime / 60);
		tpInici.setCurrentMinute(minTime % 60);

		tpFinal = (TimePicker)findViewById(R.id.tpFinal);
		tpFinal.setIs24HourView(true);
		tpFinal.setCurrentHour(maxTime / 60);
		tpFinal.setCurrentMinute(maxTime % 60);
		
		Button bt4Hores = (Button) findViewById(R.id.bt4Hores);
		bt4Hores.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				on4hClick(v);
			}
		});

		Button btDia = (Button) findViewById(R.id.btDia);
		btDia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDiaClick(v);
			}
		});

		Button btCancelar = (Button) findViewById(R.id.btCancelar);
		btCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCancelClick(v);
			}
		});
		
		Button btOK = (Button) findViewById(R.id.btOK);
		btOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKClick(v);
			}
		});
	}
	
	public void onCancelClick(View v) {
		this.dismiss();
	}
	
	public void onOKClick(View v) {
		// For example, 14:30 becomes 14*60+30 = 870.
		minTime = tpInici.getCurrentHour()*60 + tpInici.getCurrentMinute();
		maxTime = tpFinal.getCurrentHour()*60 + tpFinal.getCurrentMinute();
		if (minTime==1439) // Fem que sigui just 24h per internamanet
			minTime= 1440;
		if (maxTime == 1439)
			maxTime = 1440;
		// The listener is called before dismissing and must not be null.
		listener.onHoraSet(this, minTime, maxTime);
		this.dismiss();
	}
	
	public void on4hClick(View v) {
		// On the hour exactly, the end hour steps back by one, except at midnight. At 15:00 the
		// range is 10:00–14:00; at 15:20 it is 11:00–15:00.
		int hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hora>0 && Calendar.getInstance().get(Calendar.MINUTE)==0)
			hora--;		
		// The start is four hours earlier, but not before midnight: at 02:40 the range is
		// 00:00–02:00.
		int horaMin = hora - 4;
		if (horaMin<0)
			horaMin = 0;
		tpInici.setCurrentHour(horaMin);
		tpInici.setCurrentMinute(0);
		tpFinal.setCurrentHour(hora);
		tpFinal.setCurrentMinute(0);
	}

	public void onDiaClick(View v) {
		tpInici.setCurrentHour(0);
		tpInici.setCurrentMinute(0);
		// 23:59 is reported by OK as 1440, so this covers the whole day.
		tpFinal.setCurrentHour(23);
		tpFinal.setCurrentMinute(59);
	}
}
