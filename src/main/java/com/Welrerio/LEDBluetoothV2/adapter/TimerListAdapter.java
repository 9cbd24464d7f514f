/*
 * Shows one row per CDTimer with its time, an on or off label, and either an every-day label or
 * its date. Positions index straight into the list given to the constructor.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.aurora.LEDBlue.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TimerListAdapter extends BaseAdapter {

	Context context;
	ArrayList<CDTimer> timers;
	LayoutInflater inflater;
	DecimalFormat format;

	int type;

	public TimerListAdapter(Context context, ArrayList<CDTimer> timers, int type) {

		this.type = type;
		this.timers = timers;
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The "00" pattern pads to at least two digits and does not cut longer numbers, so hour 7
		// and minute 5 show as "07:05".
		format = new DecimalFormat("00");
	}

	public CDTimer getTimer(int position) {
		return timers.get(position);
	}

	public int getCount() {
		return timers.size();
	}

	public Object getItem(int position) {
		return getTimer(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {

		view = inflater.inflate(R.layout.uc_cell_cdtimeritem, null);
		// 时间
		TextView tvTime = (TextView) view
				.findViewById(R.id.uc_cell_timeritem_tvTime);
		// 开、关
		TextView tvPowerOn = (TextView) view
				.findViewById(R.id.uc_cell_timeritem_tvPowerOn);
		// 日期描述
		TextView tvDayInfo = (TextView) view
				.findViewById(R.id.uc_cell_timeritem_tvDayInfo);

		CDTimer timer = timers.get(position);

		tvTime.setText(format.format(timer.getHour()) + ":"
				+ format.format(timer.getMinute()));
		// The label comes from isPowerOn() alone.
		tvPowerOn.setText(timer.isPowerOn() ? context.getString(R.string.txt_ON)
				: context.getString(R.string.txt_OFF));

		// Every-day timers show only the label and skip the date. Others join year, month and day
		// with dashes, each through the same two-digit pattern.
		tvDayInfo
				.setText(timer.isEveryDay() ? context
						.getString(R.string.TIMER_Every_Day) : format.format(timer
						.getYear())
						+ "-"
						+ format.format(timer.getMonth())
						+ "-"
						+ format.format(timer.getDay()));

		return view;
	}

}
