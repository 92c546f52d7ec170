/*
 * Stand-in for the DateSlider widget library, which no package registry serves: a small dialog
 * with a slider over the days from min to max (a year back when min is null) that hands the chosen
 * date to the listener. Only the members the app calls.
 */
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

public class DateSlider extends Dialog {

	public interface OnDateSetListener {
		public void onDateSet(DateSlider view, Calendar selectedDate);
	}

	private final OnDateSetListener listener;
	private final Calendar initial, min, max;
	private Calendar selected;
	private TextView txtDate;

	public DateSlider(Context context, OnDateSetListener listener, Calendar initial, Calendar min, Calendar max) {
		super(context);
		this.listener = listener;
		this.initial = initial;
		this.max = max;
		if (min == null) {
			min = (Calendar) max.clone();
			min.add(Calendar.YEAR, -1);
		}
		this.min = min;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		txtDate = new TextView(getContext());
		txtDate.setTextSize(20);
		SeekBar slider = new SeekBar(getContext());
		slider.setMax(days(min, max));
		Button ok = new Button(getContext());
		ok.setText(android.R.string.ok);
		layout.addView(txtDate);
		layout.addView(slider);
		layout.addView(ok);
		setContentView(layout);

		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				select(progress);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		int start = Math.max(0, Math.min(slider.getMax(), days(min, initial)));
		slider.setProgress(start);
		select(start);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onDateSet(DateSlider.this, selected);
				dismiss();
			}
		});
	}

	private void select(int day) {
		selected = (Calendar) min.clone();
		selected.add(Calendar.DAY_OF_MONTH, day);
		txtDate.setText(DateFormat.getDateInstance().format(selected.getTime()));
	}

	/** Whole days from a to b */
	private static int days(Calendar a, Calendar b) {
		return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
	}
}
