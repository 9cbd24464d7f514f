/*
 * Shows a list of MenuItem entries, each with a name and a check box whose state lives in the item
 * itself. The check box writes back through setChecked, toggleItem flips an item and redraws, and
 * getCheckedItems reads the flags, so all three share the items' checked state.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class ValueItemAdapter extends BaseAdapter {

	ArrayList<MenuItem> items;
	LayoutInflater inflater;
	Context context;

	public ValueItemAdapter(Context context, ArrayList<MenuItem> items) {

		this.items = items;
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<MenuItem> getCheckedItems() {

		// Returns a new list of the checked items in list order; with none checked it is empty,
		// not null.
		ArrayList<MenuItem> checkedItems = new ArrayList<MenuItem>();

		for (MenuItem item : items) {

			if (item.isChecked())

				checkedItems.add(item);
		}

		return checkedItems;
	}

	public void toggleItem(int index) {

		MenuItem item = getItemAt(index);

		// getItemAt throws for an index out of range, so this check only skips a null entry.
		if (item != null) {
			item.setChecked(!item.isChecked());
			notifyDataSetChanged();
		}

	}

	public MenuItem getItemAt(int index) {
		return items.get(index);
	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int position) {

		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		view = inflater.inflate(R.layout.uc_cell_valueitem_multi, null);

		// 名称
		TextView tvName = (TextView) view
				.findViewById(R.id.uc_cell_valueitem_multi_tvName);

		// 选择框
		CheckBox chkSelect = (CheckBox) view
				.findViewById(R.id.uc_cell_valueitem_multi_chkSelect);

		final MenuItem item = items.get(position);

		tvName.setText(item.name);
		chkSelect.setChecked(item.isChecked());

		// Set after setChecked, so filling the row does not trigger it. A tap updates the item
		// without a redraw, since the box already shows the new state.
		chkSelect.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				item.setChecked(isChecked);
			}
		});

		return view;
	}

}
