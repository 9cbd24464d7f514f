package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.Welrerio.LEDBluetoothV2.COMM.BulbCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.adapter.RingSelectAdapter;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;
import java.util.Arrays;

import smb.bytes.ByteConvert;

/**
 * Picks a ring from the list, opening on the current one. When shown it reconnects the lamps in
 * the background and then calls onQueryFinished; a row's play icon plays that ring on the lamps
 * (25 id 52, the id low byte first). Confirm reports the chosen ring through onRingSelected.
 */
public abstract class RingSelectPopup extends smb.android.controls.BaseControl {

    private PopupWindow popupWindow;
    private RingSelectAdapter adapter;
    private String[] deviceUniIds;

    public abstract void onQueryFinished();

    public abstract void onRingSelected(int ringId, String name);

    public RingSelectPopup(Context context, int selectedRingId, String[] deviceUniIds, ArrayList<MenuItem> rings) {
        super(context);
        this.deviceUniIds = deviceUniIds;
        setContentLayout(R.layout.uc_pop_ring_select);
        adapter = new RingSelectAdapter(context, rings);
        adapter.setSelectedId(selectedRingId);
        adapter.setOnRingSelectListener(new RingSelectAdapter.OnRingSelectListener() {
            @Override
            public void onRingSelected(int ringId) {
                ConnectionManager.getInstance().sendToAll(RingSelectPopup.this.deviceUniIds,
                        BulbCommands.buildReadCommand(ByteConvert.intToBytes(ringId)));
            }
        });
        ((ListView) getContentView().findViewById(R.id.uc_pop_ring_select_lstView)).setAdapter(adapter);

        getContentView().findViewById(R.id.uc_pop_ring_select_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) popupWindow.dismiss();
            }
        });
        getContentView().findViewById(R.id.uc_pop_ring_select_btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItem ring = adapter.getSelectedRing();
                if (ring != null) onRingSelected(ring.id, ring.name);
                if (popupWindow != null) popupWindow.dismiss();
            }
        });
    }

    public void show(View parent, int gravity, int x, int y) {
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
        popupWindow.showAtLocation(parent, gravity, x, y);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ConnectionManager.getInstance().reconnectAll(new ArrayList<>(Arrays.asList(deviceUniIds)));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onQueryFinished();
            }
        }.execute();
    }
}
