/*
 * Fills a list with one row per MenuItem, showing a frequency and a name. The row whose value
 * equals the number set through setSelectedFrequency uses the light content color and every other
 * row uses the normal one. To move the highlight, a caller sets the value and then redraws the
 * list.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.aurora.LEDBlue.R;

import java.util.List;

public class ChannelAdapter extends BaseAdapter {

	private List<MenuItem> channels;
	LayoutInflater inflater;
	/**
	 * Compared against each MenuItem.value; the default 0 highlights only an item whose value is
	 * 0.
	 */
	int selectedFrequency = 0;
	private Context context;

	public ChannelAdapter(Context context, List<MenuItem> channels) {
		this.context = context;
		this.channels = channels;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setSelectedFrequency(int freq) {
		selectedFrequency = freq;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		view = inflater.inflate(R.layout.uc_cell_fmchannel, null);

		TextView tvFreq = (TextView) view.findViewById(R.id.uc_cell_fmchannel_tvFrequency);
		TextView tvName = (TextView) view.findViewById(R.id.uc_cell_fmchannel_tvName);

		final MenuItem item = channels.get(position);
		
		int color = tvFreq.getResources().getColor(R.color.ContentFontColor);
		if (selectedFrequency == item.value) {
			color = tvFreq.getResources().getColor(R.color.ContentFontLightColor);
		}

		tvFreq.setTextColor(color);
		tvName.setTextColor(color);

		// Divides by 1000 as a float, so a value of 101500 shows as "101.5 MHz" and 88000 as "88.0
		// MHz".
		tvFreq.setText(item.value / 1000F + " MHz");
		tvName.setText(item.name);

		return view;
	}

}
