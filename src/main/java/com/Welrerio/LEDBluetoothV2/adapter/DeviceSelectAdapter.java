/*
 * Supplies one row per LED device to a list view, each row showing the device's local name and a
 * checkbox. A fresh row is inflated on every getView call, so the checked state is worked out
 * again each time from the preselected name list. Clicks on a supported device's checkbox reach
 * the caller through OnDeviceCheckedListener with the row position and the new state, while
 * devices named with the "LEDBLE" prefix are reset to unchecked and never reported.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class DeviceSelectAdapter extends BaseAdapter {

    /**
     * Backing list; the positions handed to the listener index into it, so its order must stay
     * fixed while the adapter is shown.
     */
    ArrayList<LedDeviceInfo> devices;
    /**
     * Device names to show as already checked; they are compared with getDeviceName, not with the
     * local name shown in the row.
     */
    ArrayList<String> preSelected;
    Context context;
    LayoutInflater inflater;
    OnDeviceCheckedListener listener;

    public DeviceSelectAdapter(Context context, ArrayList<LedDeviceInfo> devices,ArrayList<String> preselected, OnDeviceCheckedListener listener) {
        this.listener = listener;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.devices = devices;
        this.preSelected=preselected;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.uc_cell_valueitem_multi, null);

        TextView tvName = (TextView) view.findViewById(R.id.uc_cell_valueitem_multi_tvName);
        CheckBox chkSelect = (CheckBox) view.findViewById(R.id.uc_cell_valueitem_multi_chkSelect);

        // Devices whose local name starts with "LEDBLE" are labeled unsupported and their checkbox is
        // hidden.
        if(devices.get(position).getLocalName().startsWith("LEDBLE")) {
            //不支持的设备
            tvName.setText(devices.get(position).getLocalName()+context.getString(R.string.device_not_support));
            chkSelect.setVisibility(View.INVISIBLE);
        }else{
            tvName.setText(devices.get(position).getLocalName());
            chkSelect.setVisibility(View.VISIBLE);
        }

        // The match is on the device name, the key the widget saves; a device listed more than
        // once in preselected is simply checked again.
        for(String preSelect : preSelected)
        {
            if(devices.get(position).getDeviceName().equals(preSelect))
            {
                chkSelect.setChecked(true);
            }
        }

        // By the time onClick runs the box has already toggled, so isChecked gives the new state;
        // the unsupported-name check is repeated here so such a device is never reported as
        // selected.
        chkSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(devices.get(position).getLocalName().startsWith("LEDBLE")) {
                    //不支持的设备
                    chkSelect.setChecked(false);
                    return;
                }
                listener.onDeviceChecked(position, chkSelect.isChecked());
            }
        });

        chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        return view;
    }

    /**
     * Callback for checkbox clicks; position indexes the devices list given to the constructor.
     */
    public interface OnDeviceCheckedListener {
        void onDeviceChecked(int position, boolean checked);
    }

}
