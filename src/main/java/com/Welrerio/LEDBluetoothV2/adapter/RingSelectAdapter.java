/*
 * Shows ring MenuItems as radio rows and tracks one selection by item id, not by position. A tap
 * on the radio button only moves the selection. A tap on the image beside it moves the selection
 * and, when a listener is registered, reports the ring id to it. Both paths call
 * notifyDataSetChanged, so every visible row redraws its checked state.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class RingSelectAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<MenuItem> rings;
	/**
	 * Starts at id 1, so the ring with that id is selected before any tap or setSelectedId call.
	 */
	private int selectedId=1;
	private OnRingSelectListener listener;
	
	public RingSelectAdapter(Context context,ArrayList<MenuItem> rings)
	{
		this.context=context;
		this.rings=rings;
		this.inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Searches linearly by id and returns the first match if ids repeat, or null when no ring has
	 * the selected id.
	 */
	public MenuItem getSelectedRing()
	{
		for(MenuItem item : rings)
		{
			if(item.id==this.selectedId)
			{
				return item;
			}
			
		}
		return null;
	}
	
	public void setSelectedId(int id)
	{
		this.selectedId=id;
		this.notifyDataSetChanged();
	}
	public void setOnRingSelectListener(OnRingSelectListener listener)
	{
		this.listener=listener;
		
	}
	@Override
	public int getCount() {
		
		return rings.size();
	}

	@Override
	public Object getItem(int position) {
		
		return rings.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled here, so the checked state and the image visibility below are set in
		// both branches rather than in only one.
		if(convertView==null)
		{
			convertView=this.inflater.inflate(R.layout.uc_cell_select_ring, null);
		}
		final MenuItem item=rings.get(position);	
		
		//绘制
		RadioButton rbName=(RadioButton)convertView.findViewById(R.id.uc_cell_ring_rbName);
		ImageView imageView=(ImageView)convertView.findViewById(R.id.uc_cell_ring_imageView);
		rbName.setText(item.name);
		if(selectedId==item.id)
		{
			rbName.setChecked(true);
		}
		else
		{
			rbName.setChecked(false);
		}
				
		//点击音乐播放
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a listener this tap does nothing, not even a selection change.
				if(listener!=null)
				{
					//点击后改变状态
					selectedId=item.id;
					notifyDataSetChanged();
					// The listener runs after the redraw request, so it sees selectedId already
					// updated to this ring.
					listener.onRingSelected(item.id);
				}
				
			}
		});
		
		//点击RadioButton
		rbName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedId=item.id;
				notifyDataSetChanged();
				
			}
		});
		
		
		
		//无声音ID为0，无须绘制音乐按钮
		if(item.id==0)
		{
			imageView.setVisibility(View.GONE);
		}else
		{
			imageView.setVisibility(View.VISIBLE);
		}	
		
		return convertView;
	}
	
	public interface OnRingSelectListener
	{
		public void onRingSelected(int ringId);
	}

}
