/*
 * Binds a list of MusicItem entries to rows that show name, singer, a minutes:seconds duration and
 * a checkbox. A checkbox tap writes straight back into the shared MusicItem objects.
 * getSelectedItems then reads the selection from the same list the adapter shows, so there is no
 * separate selection state.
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

import com.Welrerio.LEDBluetoothV2.Data.MusicItem;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class MusicListAdapter extends BaseAdapter {

	/**
	 * 数据源
	 */
	ArrayList<MusicItem> musicItems;
	Context context;
	LayoutInflater inflater;
	public MusicListAdapter(Context context,ArrayList<MusicItem> musicItems)
	{
		this.musicItems=musicItems;
		this.context=context;
		this.inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
	
		return musicItems.size();
	}

	@Override
	public Object getItem(int position) {
	
		return musicItems.get(position);
	}

	@Override
	public long getItemId(int position) {
	
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		
		
		// A new row is inflated on every call and contentView is not reused, so each row starts
		// with no listener attached.
		View view=inflater.inflate(R.layout.uc_music_item, null);
		TextView tvName=(TextView)view.findViewById(R.id.uc_music_item_tvMusic_item_name);
		TextView tvSinger=(TextView)view.findViewById(R.id.uc_music_item_tvMmusic_item_singer);
		TextView tvTime=(TextView)view.findViewById(R.id.uc_music_item_tvMusic_item_time);
	    CheckBox checkBox=(CheckBox)view.findViewById(R.id.uc_music_item_checkBox1);
	    final MusicItem item=this.musicItems.get(position);
	    tvName.setText(item.getName());
	    tvSinger.setText(item.getSinger());
	    // The duration is cast to int milliseconds before it is formatted.
	    tvTime.setText(formatTime((int)item.getDuration()));
	    // The checked state is restored before the listener is attached, so restoring it does not
	    // write back into the item.
	    checkBox.setChecked(item.isChecked());
	    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			   item.setChecked(isChecked);
			}
		});
		return view;
	}
	
	/**
	 * Integer division drops the milliseconds and any whole hours: 3,725,000 ms gives 3725 s,
	 * which is 62 min reduced to 2, plus 5 s, so the result is "02:05".
	 */
	public String formatTime(int msTime)
	{
		 int seconds=msTime/1000;
		 int minutes=seconds/60;
		 minutes=minutes%60;
		 seconds=seconds%60;
		return String.format("%02d:%02d", minutes,seconds);
	}
	public ArrayList<MusicItem> getSelectedItems()
	{
		// Returns a new list in source order that holds the same item objects; it is empty when
		// nothing is checked.
		ArrayList<MusicItem> list=new ArrayList<MusicItem>();
		for(MusicItem item :musicItems)
		{
			if(item.isChecked())
			{
				list.add(item);
			}
		}
		return list;
	}
}
