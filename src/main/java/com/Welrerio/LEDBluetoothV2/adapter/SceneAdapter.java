/*
 * Fills an adapter view with scene cells from a list of SceneItem and treats the last position as
 * an add cell, not a scene. Ordinary cells show the scene name and a bitmap that PrefsStore loads
 * from the app's external pictures folder. Clicks and long clicks go to the OnSceneActionListener
 * with the position and a flag that is true only for the last position. The listener uses that
 * flag to tell an add action apart from an action on an existing scene.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.PrefsStore;
import com.Welrerio.LEDBluetoothV2.Data.SceneItem;
import com.aurora.LEDBlue.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SceneAdapter extends BaseAdapter {

    OnSceneActionListener listener;
    List<SceneItem> scenes;

    Context context;
    LayoutInflater inflater;
    AssetManager assets;

    /**
     * inflater and assets are set only when context is non-null, and a null scene list is replaced
     * by an empty one, so getCount returns 0 for it.
     */
    public SceneAdapter(Context context, OnSceneActionListener listener, List<SceneItem> scenes) {
        this.listener = listener;
        if (context != null) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assets = this.context.getAssets();
        }
        if (scenes == null) {
            this.scenes = new ArrayList<>();
        } else {
            this.scenes = scenes;
        }
    }

    /**
     * Resolves the item's image path against the app-specific pictures directory; when no bitmap
     * comes back, the layout's default image stays.
     */
    private void loadImage(int position, ImageView imageView) {

        File dir = this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);


        Bitmap bitmap = PrefsStore.getInstance().loadBitmap(scenes.get(position).getImagePath(), dir);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void bindClickListeners(View contentView, final int position) {

        // The position is captured when the cell is built, which stays accurate because getView
        // builds a new cell on every call.
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onSceneClicked(position, position == scenes.size() - 1);
            }
        });

        // Both branches return true, so a long click is always consumed and never also fires the
        // normal click.
        contentView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (position == scenes.size() - 1) {
                    listener.onSceneLongClicked(position, true);
                    return true;
                }
                listener.onSceneLongClicked(position, false);
                return true;
            }
        });
    }

    @Override
    public int getCount() {

        return scenes.size();

    }

    @Override
    public Object getItem(int index) {

        return scenes.get(index);

    }

    @Override
    public long getItemId(int position) {

        return position;

    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {

        // contentView is always replaced by a fresh inflation, so listeners and images never carry
        // over from another position.
        contentView = this.inflater.inflate(R.layout.uc_cell_scene_item, null);

        bindClickListeners(contentView, position);

        TextView textView = (TextView) contentView.findViewById(R.id.uc_cell_scene_item_textView1);
        ImageView imageView = (ImageView) contentView.findViewById(R.id.uc_cell_scene_item_imageView1);
        // The add cell shows the plus icon with the layout's Add word and skips the name and image
        // of the item stored at that position.
        if (position == this.scenes.size() - 1) {
            imageView.setImageResource(R.drawable.ic_add);
            return contentView;
        }

        textView.setText(scenes.get(position).getName());

        loadImage(position, imageView);

        return contentView;
    }



    public interface OnSceneActionListener {
        void onSceneClicked(int position, boolean isAdd);

        void onSceneLongClicked(int position, boolean isAdd);
    }
}
