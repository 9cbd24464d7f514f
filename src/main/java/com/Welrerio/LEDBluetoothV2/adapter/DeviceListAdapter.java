/*
 * Drives an expandable list of device groups: each DeviceGroup is a header and its devices are the
 * child rows. getGroupView and getChildView inflate a fresh row on each call and fill it from the
 * group or LedDeviceInfo at that position. They wire its taps and long presses to the
 * AdapterListener set by setListener, so the owner of the list decides what each action does. The
 * adapter keeps no selection or connection state of its own, so a row shows only the device fields
 * read when it is drawn; callers change a row by updating the device and redrawing. toggleGroup
 * changes the group itself and saves user groups.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Data.DeviceDatabase;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroup;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseExpandableListAdapter {

    Context context;

    /**
     * The list the caller passed in; group and child positions index straight into it and into
     * each group's device list.
     */
    ArrayList<DeviceGroup> groups;
    LayoutInflater inflater;
    /**
     * Most row handlers call this without a null check, so it needs to be set before rows are
     * tapped; only the connect label checks for null.
     */
    AdapterListener listener;

    public DeviceListAdapter(Context context, ArrayList<DeviceGroup> groups) {

        this.context = context;
        this.groups = groups;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Picks the icon from getDeviceType(). Several values share one icon, and any value not listed falls
     * back to the unknown icon. Each value matches exactly one branch, so the order of the tests
     * does not change the result.
     */
    private void setDeviceIcon(LedDeviceInfo curLEDDevice, ImageView ivDeviceImage) {
        // For example, type 21 and type 22 share the newer RGBW icon, while 20, 36 and 68 share
        // the older one.
        if (curLEDDevice.getDeviceType() == 20) {
            ivDeviceImage.setImageResource(R.drawable.icon_led_rgbw);
        } else if (curLEDDevice.getDeviceType() == 21
                || curLEDDevice.getDeviceType() == 22) {
            ivDeviceImage.setImageResource(R.drawable.icon_led_rgbw_new);
        } else if (curLEDDevice.getDeviceType() == 34
                || curLEDDevice.getDeviceType() == 50) {
            ivDeviceImage.setImageResource(R.drawable.icon_led_two);
        } else if (curLEDDevice.getDeviceType() == 3) {
            ivDeviceImage.setImageResource(R.drawable.icon_led_rgb);
        } else if (curLEDDevice.getDeviceType() == 18
                || curLEDDevice.getDeviceType() == 2) {
            ivDeviceImage.setImageResource(R.drawable.icon_led_two);
        } else if (curLEDDevice.getDeviceType() == 17
                || curLEDDevice.getDeviceType() == 33
                || curLEDDevice.getDeviceType() == 1) {
            ivDeviceImage.setImageResource(R.drawable.icon_led_brightness);
        } else if (curLEDDevice.getDeviceType() == 36
                || curLEDDevice.getDeviceType() == 68) {
            ivDeviceImage.setImageResource(R.drawable.icon_led_rgbw);
        } else if (curLEDDevice.getDeviceType() == 52) {
            ivDeviceImage.setImageResource(R.drawable.icon_led_rgbw_sun);
        } else if (curLEDDevice.getDeviceType() == 19) {
            ivDeviceImage.setImageResource(R.drawable.icon_led_rgb);
        } else if (curLEDDevice.getDeviceType() == 245) {
            ivDeviceImage.setImageResource(R.drawable.icon_led_speaker);
        } else if (curLEDDevice.getDeviceType() == 35) {
            ivDeviceImage.setImageResource(R.drawable.icon_led_shoe);
        } else if (curLEDDevice.getDeviceType() == 226) {
            ivDeviceImage.setImageResource(R.drawable.icon_led_gv_pluslight);
        } else if (curLEDDevice.getDeviceType() == 225) {
            ivDeviceImage.setImageResource(R.drawable.icon_led_xmas);
        } else if (curLEDDevice.getDeviceType() == 227 || curLEDDevice.getDeviceType() == 84) {
            ivDeviceImage.setImageResource(R.drawable.icon_led_ctr_rgb);
        } else {
            ivDeviceImage.setImageResource(R.drawable.select_color_unkown);
        }
    }


    /**
     * Row for a device not yet added. Tapping the row and tapping its button both lead to
     * onDeviceSync.
     */
    private void bindNewDeviceCell(final LedDeviceInfo info, View convertView) {

        TextView tvTitle = (TextView) convertView.findViewById(R.id.uc_cell_deivce_new_tvTitle);
        TextView tvDetail = (TextView) convertView.findViewById(R.id.uc_cell_deivce_new_tvDetail);
        Button btnAddNewDevice = (Button) convertView.findViewById(R.id.uc_cell_deivce_new_btnAddNewDevice);

        // The device name goes in the detail line, and the title is a fixed label.
        tvDetail.setText(info.getDeviceName());
        tvTitle.setText(context.getString(R.string.LIST_New_device_Title));

        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onDeviceSync(info);
            }
        });

        btnAddNewDevice.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onDeviceSync(info);
            }
        });
    }

    /**
     * Fills a regular device row: a title from the local name, a detail line, the type icon, and
     * one of three controls (power button, spinner or connect label) chosen from the device state.
     * The whole row goes to onDeviceClick and onDeviceMenu, the power button to onDeviceOpen and
     * the connect label to onDeviceConnect.
     */
    private void bindDeviceCell(final LedDeviceInfo info, View convertView) {
        ImageView ivDeviceImage;

        // 设备标题
        TextView tvTitle;
        // 设备详情:硬件版本
        TextView tvDetail;

        TextView tvConnect;

        //开关按钮
        ImageButton btnPowerOn;

        RelativeLayout btnLayoutCheck;

        ProgressBar progressBar;

        ivDeviceImage = (ImageView) convertView.findViewById(R.id.uc_deivce_list_cell_ivImage);
        tvTitle = (TextView) convertView.findViewById(R.id.uc_deivce_list_cell_tvTitle);
        tvDetail = (TextView) convertView.findViewById(R.id.uc_deivce_list_cell_tvDetail);
        tvConnect = convertView.findViewById(R.id.tv_connect);
        btnPowerOn = (ImageButton) convertView.findViewById(R.id.uc_deivce_list_cell_btnPowerOn);
        btnLayoutCheck = convertView.findViewById(R.id.uc_deivce_list_cell_layoutCheck);

        progressBar = convertView.findViewById(R.id.uc_deivce_list_cell_progressBar);

        // The local name is used as the title. A null or empty name shows the long-press hint
        // instead.
        String name = info.getLocalName();

        String detail;

        // A getDeviceType() of 11 shows the MAC address and color order in place of the hardware
        // version.
        if (info.getDeviceType() == 11) {
            // A type-11 device gets two lines: its MAC address, then the RGB-sort label, a colon
            // and the color order name.
            detail = info.getMacAddress() + "\n" + context.getString(R.string.RGB_Sort) + ":" + info.getColorOrderName();
        } else {
            // Every other type shows the hardware-version label followed by " V" and the value of
            // getVersion().
            detail = context.getString(R.string.hardware_version) + " V" + info.getVersion();
        }

        tvDetail.setText(detail);

        //图标
        setDeviceIcon(info, ivDeviceImage);

        if (name == null || name.equalsIgnoreCase(""))
            tvTitle.setText(R.string.txt_Long_press_modify);
        else
            tvTitle.setText(name);

        //开关
        if (TextUtils.isEmpty(info.getDeviceName()) || !info.isLedDevice()) {
            // With no device name, or when isLedDevice() is false, the state is not read and only
            // the power button shows.
            tvConnect.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            btnPowerOn.setVisibility(View.VISIBLE);
        } else {
            // Each listed state shows exactly one of the three controls. A state not listed here
            // leaves the visibilities as inflated.
            switch (info.getState()) {
                case STATE_CONNECTED:
                    btnPowerOn.setVisibility(View.VISIBLE);
                    tvConnect.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    break;
                case STATE_CONNECTING:
                    tvConnect.setVisibility(View.GONE);
                    btnPowerOn.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case STATE_NO_CONNECT:
                    btnPowerOn.setVisibility(View.GONE);
                    tvConnect.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }

        // Wired on every row even while hidden. GONE views take no taps, so this acts only while
        // the label shows in the not-connected state.
        tvConnect.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeviceConnect(info);
            }
        });
        btnPowerOn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                listener.onDeviceOpen(info);
            }
        });

        // Returning true consumes every touch on this area, so taps and long presses there reach
        // neither the row's click handler nor its long-press handler below.
        btnLayoutCheck.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //屏蔽长按事件
                return true;
            }
        });

        // Returning true marks the long press as handled, so no click follows it.
        convertView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                listener.onDeviceMenu(info);
                return true;
            }
        });

        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onDeviceClick(info);
            }
        });
    }

    /**
     * Flips the group's expanded flag; a user group keeps it in its row, which the list reads when
     * it is rebuilt.
     */
    public void toggleGroup(int groupPosition) {
        DeviceGroup group = groups.get(groupPosition);
        group.setExpanded(!group.isExpanded());
        if (group.isUserGroup()) {
            // A new DeviceDatabase is made for each save; groups that are not user groups only
            // change in memory.
            new DeviceDatabase(context).save(group);
        }
    }

    public LedDeviceInfo getDevice(int groupPosition, int childPosition) {

        // Both positions index directly, with no bounds check here.
        return groups.get(groupPosition).getDevices().get(childPosition);
    }

    public DeviceGroup getGroupData(int groupPosition) {

        return groups.get(groupPosition);
    }

    public void setListener(AdapterListener listener) {

        this.listener = listener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        return getDevice(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // Ids are plain positions, and hasStableIds returns false, so the list does not expect an
        // id to follow a device after the groups change.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        LedDeviceInfo info = getDevice(groupPosition, childPosition);

        // A null device entry yields null instead of a row.
        if (info == null)
            return null;

        View view;

        // A getDeviceType() of 0 selects the new-device row. Every other value selects the regular
        // device row.
        if (info.getDeviceType() == 0) {
            view = inflater.inflate(R.layout.uc_cell_deivce_new, null);
            bindNewDeviceCell(info, view);
        } else {
            view = inflater.inflate(R.layout.uc_cell_deivce, null);
            bindDeviceCell(info, view);
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        return groups.get(groupPosition).getDevices().size();
    }

    @Override
    public Object getGroup(int groupPosition) {

        return getGroupData(groupPosition);
    }

    @Override
    public int getGroupCount() {

        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        final DeviceGroup group = getGroupData(groupPosition);

        if (group == null)
            return null;

        View view;

        // Groups that are not user groups get a fixed header with no title, count, buttons or long
        // press.
        if (!group.isUserGroup()) {
            view = inflater.inflate(R.layout.uc_cell_group_otherheader, null);
            // The empty listener still consumes taps on this header, so the list's own group click
            // handling does not run for it.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return view;
        }

        view = inflater.inflate(R.layout.uc_cell_group_header, null);

        // 标题
        TextView tvTitle = (TextView) view
                .findViewById(R.id.uc_cell_group_header_tvTitle);
        // 描述
        TextView tvDetail = (TextView) view
                .findViewById(R.id.uc_cell_group_header_tvDetail);
        // 开启按钮
        Button btnPowerOn = (Button) view
                .findViewById(R.id.uc_cell_group_header_btnPowerOn);
        // 关闭按钮
        Button btnPowerOff = (Button) view
                .findViewById(R.id.uc_cell_group_header_btnPowerOff);

        tvTitle.setText(group.getDisplayName());
        // The count is the size of the group's device list; a group of 3 shows "3 " followed by
        // the label string.
        tvDetail.setText(group.getDevices().size() + " "
                + context.getString(R.string.LIST_GROUP_d_device));

        // The power on and power off buttons both call onGroupPowerChange, passing true and false
        // respectively.
        btnPowerOn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                listener.onGroupPowerChange(group, true);
            }
        });

        btnPowerOff.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                listener.onGroupPowerChange(group, false);
            }
        });

        // As on device rows, returning true ends the gesture at onGroupMenu without a click.
        view.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                listener.onGroupMenu(group);
                return true;
            }
        });

        // A plain tap reports onGroupClick instead of the list's own handling, so any expand or
        // collapse is up to the listener, which can call toggleGroup.
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                listener.onGroupClick(group);
            }
        });

        return view;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        // Every child row reports as selectable.
        return true;
    }

    /**
     * Actions the rows report to the owner of the list; each receives the group or device of the
     * row that was used.
     */
    public interface AdapterListener {

        // 分组长按
        public void onGroupMenu(DeviceGroup group);

        // 添加新设备
        public void onDeviceSync(LedDeviceInfo device);

        // 设备开关
        void onDeviceOpen(LedDeviceInfo device);

        /**
         * Sent from the connect label, which shows only for a named LED device in the
         * not-connected state.
         */
        void onDeviceConnect(LedDeviceInfo device);

        //点击设备
        void onDeviceClick(LedDeviceInfo device);

        // 设备长按
        public void onDeviceMenu(LedDeviceInfo device);

        /**
         * Sent when a user group header is tapped; other headers send nothing.
         */
        void onGroupClick(DeviceGroup deviceGroup);

        void onGroupPowerChange(DeviceGroup group, boolean isOpen);
    }

}
