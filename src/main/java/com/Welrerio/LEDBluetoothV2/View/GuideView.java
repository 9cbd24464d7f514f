/*
 * A FrameLayout that inflates the first-guide layout into itself on construction, skipping this in
 * the layout editor, and keeps a reference to that layout's text view.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aurora.LEDBlue.R;

public class GuideView extends FrameLayout { 
	private TextView textView;

    public GuideView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
        if (!isInEditMode()) setContentView(R.layout.first_guide);  
    }  
  
    public GuideView(Context context) {  
        super(context);  
        if (!isInEditMode()) setContentView(R.layout.first_guide);  
    }  
  
    public void setContentView(int layoutResId) {  
    	LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
    	textView = (TextView)findViewById(R.id.first_guide_textView1);
    }  
    
   

}
