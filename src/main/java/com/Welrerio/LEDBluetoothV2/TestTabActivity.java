/*
 * Sets up a fragment tab host and fits its tab strip to the screen width. onCreate loads the
 * layout, binds the host to the fragment manager and its content container, builds a colour
 * bundle, then wraps the tab widget in a horizontal scroll view and sizes each tab. setupTabHost
 * must run before adjustTabWidth, which reads tabHost.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.Display;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import com.aurora.LEDBlue.R;

import smb.android.controls.SMBFragmentActivity;

public class TestTabActivity extends SMBFragmentActivity {
	
	/**
	 * 主体分类框架
	 */
	private FragmentTabHost tabHost;
	
	/**
	 * 布局管理器
	 */
	private LayoutInflater layoutInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_testtab);
		
		layoutInflater = LayoutInflater.from(self());

		setupTabHost();
		
		initColorBundle();

		adjustTabWidth();
	}
	
	/**
	 * 调整标签宽度
	 */
	@SuppressWarnings("deprecation")
	private void adjustTabWidth(){
		// The tab widget is moved out of its parent into a new horizontal scroll view inserted at
		// index 0, so a strip wider than the screen can scroll sideways.
		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);           
        LinearLayout linearLayout = (LinearLayout)tabWidget.getParent();          
        HorizontalScrollView scrollView=new HorizontalScrollView(this);           
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));           
        linearLayout.addView(scrollView, 0);           
        linearLayout.removeView(tabWidget);           
        scrollView.addView(tabWidget);           
        scrollView.setHorizontalScrollBarEnabled(false);

        
        // Up to five tabs share the width equally; with more than five, each tab takes a fifth of
        // the screen and the rest scroll. Example: on a 1080 px display, 4 tabs get 270 px each,
        // and 7 tabs get 216 px each, 1512 px in total. With no tabs the loop does nothing.
        int tabCount = tabHost.getTabWidget().getChildCount();
        int numberCount = 5;
        
        final Display display = getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth();
        int tabWidth = tabCount > 0 ? displayWidth / tabCount : displayWidth;
        
        if(tabCount > numberCount){
        	tabWidth = displayWidth / numberCount;
        }
        
        for(int i=0;i<tabCount;i++){
            // The width is written straight into each tab view's existing layout params.
            tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = tabWidth;
        }
        
	}
	
	/**
	 * 初始化并配置TabHost框架
	 */
	private void setupTabHost(){
		tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // Binds the host to the fragment manager and the realtabcontent container; this must
        // happen before any tab is added.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
	}

	/**
	 * 初始化特殊标签Mode-COLOR的参数
	 */
	private void initColorBundle(){
		String key = "COLOR";
		//初始化参数
        Bundle bundle = new Bundle();        
        bundle.putString("key", key);        
	}

}
