/*
 * Shows a dialog listing music tracks with checkboxes, loads them off the UI thread, and hands the
 * checked tracks to a callback when the positive button is pressed. The constructor inflates the
 * views and builds the adapter before starting the load, so the adapter already exists when the
 * background result arrives and triggers a redraw. The two header checkboxes invert, check or
 * clear every item through a second background task that rewrites the checked flags of the same
 * item list.
 */
package com.Welrerio.LEDBluetoothV2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.Welrerio.LEDBluetoothV2.Data.MusicItem;
import com.Welrerio.LEDBluetoothV2.Data.MusicRepository;
import com.Welrerio.LEDBluetoothV2.adapter.MusicListAdapter;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class MusicListDialog extends AlertDialog implements DialogInterface.OnClickListener {
    ListView musicListView;
    /**
     * Backing list passed to the adapter in initViews; loadMusicList and applySelectionMode change
     * its contents in place and never reassign the field.
     */
    ArrayList<MusicItem> musicItems = new ArrayList<MusicItem>();
    MusicListAdapter musicAdapter;
    OnMusicSelectedListener listener;

    private CheckBox selectAllBox;
    private CheckBox invertBox;

    /**
     * Receives whatever the adapter reports as selected, once, when the positive button is
     * pressed.
     */
    public interface OnMusicSelectedListener {
        void onSelected(ArrayList<MusicItem> items);
    }

    public MusicListDialog(Context context, OnMusicSelectedListener listener) {
        super(context);
        this.listener = listener;
        initViews(context);
        loadMusicList();
    }

    /**
     * Runs MusicRepository.loadTracks on a background thread, then, on the UI thread, replaces the
     * list contents with the result and redraws the list.
     */
    private void loadMusicList() {
        new android.os.AsyncTask() {
            protected ArrayList<MusicItem> loadMusic(Context... contexts) {
                return MusicRepository.loadTracks(contexts[0]);
            }

            protected void updateList(ArrayList<MusicItem> result) {
                // Clearing and refilling keeps the same list object that was handed to the
                // adapter, instead of assigning a new list to the field.
                musicItems.clear();
                musicItems.addAll(result);
                musicAdapter.notifyDataSetChanged();
                super.onPostExecute(result);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // The raw AsyncTask receives the very Context[] given to execute, so this cast
                // holds at run time.
                return loadMusic((Context[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                updateList((ArrayList<MusicItem>) o);
            }
        }.execute(new Context[]{getContext()});
    }

    // 0：反选，1：全选，2：全不选
    private void applySelectionMode(int mode) {
        // Any mode other than 0, 1 or 2 leaves every flag as it was. For example, mode 0 turns
        // [checked, unchecked] into [unchecked, checked]. Flags are changed in the background and
        // the adapter is told to redraw on the UI thread.
        new android.os.AsyncTask() {
            protected ArrayList<MusicItem> applySelection(Integer... modes) {
                ArrayList<MusicItem> items = musicItems;
                for (int i = 0; i < items.size(); i++) {
                    MusicItem item = items.get(i);
                    if (modes[0] == 0) {
                        if (item.isChecked()) {
                            item.setChecked(false);
                        } else {
                            item.setChecked(true);
                        }
                    } else if (modes[0] == 1) {
                        item.setChecked(true);
                    } else if (modes[0] == 2) {
                        item.setChecked(false);
                    }
                    // Writes the same object back at its index; the change itself was already made
                    // by setChecked.
                    items.set(i, item);
                }
                return items;
            }

            protected void refreshAdapter(ArrayList<MusicItem> result) {
                musicAdapter.notifyDataSetChanged();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return applySelection((Integer[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                refreshAdapter((ArrayList<MusicItem>) o);
            }
        }.execute(new Integer[]{Integer.valueOf(mode)});
    }

    private void initViews(Context context) {
        View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.activity_music_list, null);
        setView(layout);

        musicListView = layout.findViewById(R.id.activity_music_list_lstView);
        selectAllBox = layout.findViewById(R.id.activity_music_checkBox1);
        invertBox = layout.findViewById(R.id.activity_music_checkBox2);

        musicAdapter = new MusicListAdapter(getContext(), musicItems);
        musicListView.setAdapter(musicAdapter);

        invertBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so it is forced back to checked to show
                // checked after every inversion, and select-all is cleared.
                invertBox.setChecked(true);
                if (musicItems != null) {
                    selectAllBox.setChecked(false);
                    applySelectionMode(0);
                }
            }
        });

        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invertBox.setChecked(false);
                if (musicItems != null) {
                    // isChecked already reflects the state after this click, so checking the box
                    // checks every item and unchecking it clears every item.
                    if (selectAllBox.isChecked()) {
                        applySelectionMode(1);
                    } else {
                        applySelectionMode(2);
                    }
                }
            }
        });

        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.str_confirm), this);
        // With a null listener, pressing cancel only dismisses the dialog and the callback is not
        // called.
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.str_cancel), (DialogInterface.OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button is registered with this listener, so this runs on confirm and
        // passes the adapter's selection rather than musicItems itself.
        listener.onSelected(musicAdapter.getSelectedItems());
    }
}
