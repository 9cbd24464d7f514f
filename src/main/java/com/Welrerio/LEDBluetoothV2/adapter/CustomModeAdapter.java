/*
 * Builds one row per CustomModeData in the list given to setModes, showing its name, speed, a
 * label for its mode type and its colors in a Color16View. The delete, edit and send buttons of
 * each row pass that row's mode to the OnModeActionListener if one is set; without a listener,
 * taps do nothing. setModes must be called before the list asks for rows, since getCount and
 * getView read the field directly. The list is held, not copied, so a caller that changes it then
 * needs notifyDataSetChanged.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.CustomModeData;
import com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader;
import com.Welrerio.LEDBluetoothV2.Data.ModeColor;
import com.Welrerio.LEDBluetoothV2.View.Color16View;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class CustomModeAdapter extends BaseAdapter {

	Context context;
	ArrayList<CustomModeData> modes;

	LayoutInflater inflater;
	OnModeActionListener listener;
	/**
	 * Given to each row's Color16View, and also picks which set of mode-type labels is used.
	 */
	private int deviceType;

	public CustomModeAdapter(Context context, int deviceType) {
		this.context = context;
		this.deviceType = deviceType;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CustomModeData getModeAt(int position) {
		return modes.get(position);
	}

	public void setOnModeActionListener(OnModeActionListener listener) {
		this.listener = listener;
	}

	public void setModes(ArrayList<CustomModeData> modes) {
		this.modes = modes;
	}

	@Override
	public int getCount() {
		return modes.size();
	}

	@Override
	public Object getItem(int position) {
		return getModeAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		view = inflater.inflate(R.layout.uc_cell_custom_modelist, null);

		Color16View colorView = (Color16View) view.findViewById(R.id.uc_cell_custom_modelist_colorView1);
		TextView tvModeName = (TextView) view.findViewById(R.id.uc_cell_custom_modelist_tvModeName);
		TextView tvModeType = (TextView) view.findViewById(R.id.uc_cell_custom_modelist_tvModeType);

        TextView tvSpeed = (TextView) view.findViewById(R.id.uc_cell_custom_modelist_tvSpeed);
        Button btnDelete = (Button) view.findViewById(R.id.uc_cell_custom_modelist_btnDelete);
        Button btnEdit = (Button) view.findViewById(R.id.uc_cell_custom_modelist_btnEdit);
        Button btnSend = (Button) view.findViewById(R.id.uc_cell_custom_modelist_btnSend);
        Button btnShare = (Button) view.findViewById(R.id.uc_cell_custom_modelist_btnShare);

		// Applied on every row, including one whose mode is null.
		colorView.setDeviceType(deviceType);
		
		// A null entry still gets a row, but with no text, colors or button handlers.
		final CustomModeData mode = modes.get(position);
		
		if (mode != null) {
		
			tvModeName.setText(mode.getName());
			tvSpeed.setText(String.valueOf(mode.getSpeed()));
			// With deviceType 227 the three mode types take a second set of labels. A mode type
			// matching none of the three leaves tvModeType as inflated.
			if(deviceType == 227){
				if(mode.getModeType() == EffectDataLoader.MODE_DEFAULT){
					tvModeType.setText(R.string.GV_Mode_Dance);
				}else if(mode.getModeType() == EffectDataLoader.MODE_MUSIC){
					tvModeType.setText(R.string.GV_Mode_Flash);
				}else if(mode.getModeType() == EffectDataLoader.MODE_STATIC){
					tvModeType.setText(R.string.GV_Mode_Strobe);
				}
			}else{
				if (mode.getModeType() == EffectDataLoader.MODE_DEFAULT) {
					tvModeType.setText(R.string.txt_gradual);
				} else if (mode.getModeType() == EffectDataLoader.MODE_MUSIC) {
					tvModeType.setText(R.string.txt_transition);
				} else if (mode.getModeType() == EffectDataLoader.MODE_STATIC) {
					tvModeType.setText(R.string.txt_Strobe);
				}
			}
			// View slot i takes mode color i + 1, so mode colors are numbered from 1; with four
			// slots, colors 1 to 4 are read. A null color leaves that slot as the view already had
			// it.
			int[] colors = colorView.getColors();
			for (int i = 0; i < colors.length; i++) {
				ModeColor modeColor = mode.getColor(i + 1);

				if (modeColor != null)
					colorView.setColor(i, modeColor.getColor());
			}
			
			// Each handler captures this row's mode, so a tap reports the mode that was at this
			// position when the row was drawn.
			btnDelete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(listener != null){
						
						listener.onDelete(mode);
					}
				}
			});
			
			
			btnEdit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(listener != null){
						
						listener.onEdit(mode);
					}
				}
			});
			
			
			btnSend.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(listener != null){
						
						listener.onSend(mode);
					}
				}
			});
			
			btnShare.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(listener != null){
						
						listener.onUpload(mode);
					}
				}
			});
			
		}
		
		// This runs for every row, including null-mode rows, so onUpload is not reached from these
		// rows.
		btnShare.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Callbacks for the row buttons; each receives the CustomModeData of the row that was tapped.
	 */
	public interface OnModeActionListener {

		void onDelete(CustomModeData mode);

		void onEdit(CustomModeData mode);

		void onSend(CustomModeData mode);

		void onUpload(CustomModeData mode);
	}

}
