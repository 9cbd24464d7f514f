/*
 * Supplies wheel items from a MenuItem list: the count is the list size and each item's text is
 * its name. Item views keep the base styling, then switch to sans-serif, left alignment and
 * vertical padding.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelAdapter;

import java.util.ArrayList;

public class EffectWheelAdapter extends WheelAdapter {

	private ArrayList<MenuItem> items;

	public EffectWheelAdapter(Context context, ArrayList<MenuItem> items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	protected CharSequence getItemText(int index) {
		return items.get(index).name;
	}

	@Override
	protected void styleItemView(TextView itemView) {
		super.styleItemView(itemView);

		itemView.setTypeface(Typeface.SANS_SERIF);
		itemView.setGravity(Gravity.LEFT);

		// 5 scaled by App.scaleByDensity, truncated to int, and applied to top and bottom only.
		int padding = (int) App.scaleByDensity(5.0F);
		itemView.setPadding(0, padding, 0, padding);
	}

}
