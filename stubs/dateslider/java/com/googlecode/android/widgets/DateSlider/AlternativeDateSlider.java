/*
 * Stand-in for the DateSlider widget library (see DateSlider): the same date slider dialog.
 */
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;

import java.util.Calendar;

public class AlternativeDateSlider extends DateSlider {

	public AlternativeDateSlider(Context context, OnDateSetListener listener, Calendar initial, Calendar min, Calendar max) {
		super(context, listener, initial, min, max);
	}
}
