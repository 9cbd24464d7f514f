/*
 * Lets the user toggle entries of a MenuItem list in a full-screen popup, and passes the checked
 * subset to onItemsConfirmed on Confirm. setItems builds a ValueItemAdapter over the list and
 * routes row taps to its toggleItem, so the adapter holds the checked state that Confirm reads.
 * setItems has to run before Confirm is pressed, because adapter is null until then.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.adapter.ValueItemAdapter;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

/**
 * Abstract popup that shows a list of MenuItems which can be toggled; Confirm passes the checked
 * items on.
 */
public abstract class MultiValuePickerPopup extends smb.android.controls.BaseControl {

    PopupWindow popupWindow;
    TextView titleView;
    ListView listView;
    Button cancelButton;
    Button confirmButton;

    ValueItemAdapter adapter;
    /**
     * The list last given to setItems; the adapter is built over this same reference.
     */
    ArrayList<MenuItem> items;

    /**
     * Receives only the items the user left checked.
     */
    public abstract void onItemsConfirmed(ArrayList<MenuItem> items);

    public MultiValuePickerPopup(Context context) {
        super(context);
        this.setContentLayout(R.layout.uc_pop_valueitem_multi_picker);
        initViews();
    }

    private void initViews(){
        cancelButton = (Button) this.getContentView().findViewById(R.id.uc_pop_valueitem_multi_picker_btnCancel);
        confirmButton = (Button) this.getContentView().findViewById(R.id.uc_pop_valueitem_multi_picker_btnConfirm);
        listView = (ListView) this.getContentView().findViewById(R.id.uc_pop_valueitem_multi_picker_lstView);
        titleView = (TextView) this.getContentView().findViewById(R.id.uc_pop_valueitem_multi_picker_tvTitle);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popupWindow is null until showPopup has run.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports first and then closes, so the callback runs while the window is still
                // shown.
                onItemsConfirmed(adapter.getCheckedItems());
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    public void showPopup(View parent, int location, int x, int y) {
        // A new window is made on each call. The background is black at alpha C8, which is 200 of
        // 255.
        popupWindow = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C8000000")));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(parent, location, x, y);
    }

    public void setTitleText(String text){titleView.setText(text);}

    public void setItems(ArrayList<MenuItem> items){
        this.items = items;
        // Each call replaces both the adapter and the row click listener, so Confirm reads from
        // the list set last.
        adapter = new ValueItemAdapter(getContext(),this.items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A row tap flips that row's checked state in the adapter instead of closing the
                // popup.
                adapter.toggleItem(position);
            }
        });
    }

}
