/*
 * Base screen for LED control pages. onCreate reads device IDs, title and wiring data from the
 * launching intent, builds a FragmentTabHost and the header, and lets the subclass fill in content
 * and tabs through initContent. Only after that does setupTabScroll wrap the tab strip in a
 * horizontal scroll view sized from the tab count. Header power toggles fan out to every device on
 * a background task through ConnectionManager. Runtime permission requests keep one request code
 * and callback in fields, which onRequestPermissionsResult later answers.
 */
package com.Welrerio.LEDBluetoothV2;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Common.PrefsStore;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.UserControl.LEDHeadView;
import com.Welrerio.LEDBluetoothV2.View.GuideView;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.ArrayList;

import smb.android.controls.SMBFragmentActivity;

/**
 * Subclasses must supply initContent, where they are expected to call addTab, and onHeadMainAction
 * for the header clock button.
 */
public abstract class LEDControlTabFragmentActivityBase extends SMBFragmentActivity {
    // region Fields
    LEDControlTabFragmentActivityBase activity = this;

    private LayoutInflater inflater;

	private GuideView guideView;

	/**
	 * Filled in onCreate from the "DeviceUniIDs" extra, and left as an empty array when that extra
	 * is absent.
	 */
	String[] deviceIds;
    private WiringStruct wiringStruct;
    private String title;

	private FragmentTabHost tabHost;

    /**
     * Holds tags in the order addTab added them, so a tag's index matches its tab position for
     * scrollToTab.
     */
    ArrayList<String> tabIds=new ArrayList<>();
    HorizontalScrollView tabScrollView;
	private int tabCount;
	/**
	 * Pixel width given to each tab, computed in setupTabScroll from the screen width.
	 */
	private int tabWidth;

	// 图标
	ImageView leftImage;
	ImageView rightImage;
	
	private int scrollPosition=0;
	/**
	 * Read by scrollRunnable when it runs, so the latest scrollToTab call decides where the strip
	 * ends up.
	 */
	private int scrollTarget;
	int screenWidth = 0;
	
	/**
	 * Time of the last help toast. Zero means the first tap on the guide shows the toast instead
	 * of hiding the guide.
	 */
	private long lastHelpTime=0;

	/**
	 * Stays empty until the tab host reports its first tab change.
	 */
	String currentTab="";
	
	FrameLayout tabContainer;
	
	private LEDHeadView headView;

	DeviceStateInfoBase deviceState;

    // endregion

    // region Methods
    // region 标签页构建

	private View createTabView(String text, int imageResId)
	{
		// Inflated with no parent, because the view is attached later as the indicator of a
		// TabSpec in addTab.
		View view=inflater.inflate(R.layout.uc_tab_item, null);
	    ImageView image = (ImageView) view.findViewById(R.id.uc_tab_item_ivImage);
	    TextView textView = (TextView) view.findViewById(R.id.uc_tab_item_tvItemText);
	    image.setImageResource(imageResId);
	    textView.setText(text);
	    return view;
	}

	/**
	 * 开灯或关灯
	 * @param bPowerOn
	 */
	private void applyToDevices(final ArrayList<String> deviceIds, final boolean bPowerOn)
	{
		// Runs on the UI thread before the progress dialog appears. The reconnect and the sends
		// happen in doInBackground.
		ConnectionManager.getInstance().trimConnections(deviceIds);

		showProgress(getString(R.string.txt_Loading));
		new AsyncTask<Void,Void,Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				ConnectionManager cm = ConnectionManager.getInstance();
				cm.reconnectAll(deviceIds);

				for (String deviceId : deviceIds)
				{
                    BLEPeripheralClient client = cm.getClient(deviceId);
                    // A device without a client is skipped, and no power command is sent to it.
                    if (client == null)
                        continue;

                    // The exact class comparison means subclasses take the generic path. Timer
                    // clients reporting version 3 or higher use BleCommands.setPower, and every
                    // other client gets the codec power frame through sendData.
                    if(client.getClass() == BLEPeripheralClientTimer.class) {
                        if (cm.findDeviceInfo(deviceId).getVersion() >=3) {
							if(client != null)
								BleCommands.setPower((BLEPeripheralClientTimer)client, bPowerOn);
                            continue;
                        }
                    }

					cm.sendData(deviceId, LedCommandCodec.buildPowerCommand(bPowerOn));
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				self().dismissProgress();
				// Runs on the UI thread after all sends, so the header power state follows the
				// request whatever each device did.
				headView.setShowPower(bPowerOn);
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * 滚动到指定Tab
	 * @param position
	 */
	private void scrollToTab(int position){
	    // Does nothing until setupTabScroll has created the scroll view.
	    if (tabScrollView == null) return;

	    //如果Tab标签不超过五个，不需要滑动
	    if (tabCount <= 5) return;

	    this.scrollPosition = tabWidth * position;
	    // Example with a 1080-pixel screen and 216-pixel tabs. Position 4 gives a scrollPosition
	    // of 864 and a target of 432, which leaves the chosen tab third from the left. Positions 0
	    // and 1 give a target of -432.
	    this.scrollTarget = (position > 1? scrollPosition:0) - tabWidth * 2;
	    // Posted rather than called directly, so the scroll runs on the view's message queue after
	    // any pending layout.
	    tabScrollView.post(scrollRunnable);
    }

    private Runnable scrollRunnable = new Runnable() {

		@Override
		public void run() {
	        tabScrollView.smoothScrollTo(scrollTarget, 0);
		}
	};
	
	public interface PermissionCallback
	{
		void onResult(boolean result);
	}
	@TargetApi(23)
	protected void requestPermissionIfNeeded(final String permission, String tips, final int requestCode, PermissionCallback callback)
	{
		// Only one pending request is tracked. A second call replaces the code and callback, and a
		// result for the earlier code is then ignored.
		this.requestCode = requestCode;
		permissionCallback = callback;
		// Below API 23 permissions are granted at install time, so the callback reports true right
		// away.
		if (Build.VERSION.SDK_INT < 23)
		{
			if (this.permissionCallback != null)
				this.permissionCallback.onResult(true);
		}
		else
		{
			int permissionCheck = checkSelfPermission(permission);
			if(permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				if (shouldShowRequestPermissionRationale(permission))
				{
					// Whichever button closes the dialog, the system request still follows. The
					// answer arrives in onRequestPermissionsResult.
					showOkDialog("", tips, new SMBFragmentActivity.ConfirmCallback() {
						@Override
						public void onResult(boolean bOK) {
							requestPermissions(new String[]{permission}, requestCode);
						}
					});
				}
				else
					requestPermissions(new String[]{permission}, requestCode);
			}
			else
			{
				if (permissionCallback != null)
					permissionCallback.onResult(true);
			}
		}
	}
	int requestCode=0;
	PermissionCallback permissionCallback = null;

	/**
	 * Expects at least one ID, and only the first device's client class is checked. If it is a
	 * timer client, no time is sent to any of the devices.
	 */
	public void sendCommands(String[] deviceIds,int colorMode,int bright)
	{
				//如果是M设备不需要发送时间
				BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceIds[0]);
				if (client != null && client.getClass()==BLEPeripheralClientTimer.class)
				{
					return;
				}
		        
				// 模式为0x15且亮度不超过5时发送另一种时间命令
				if (colorMode==0x15 && bright<=5) 
				{
					BleCommands.sendCurrentTimeAdjusted(deviceIds);
				}
				else
				{
					BleCommands.sendCurrentTime(deviceIds);
				}
	}
	
	@TargetApi(23)
	protected boolean hasPermission(String permission)
	{
		if (Build.VERSION.SDK_INT<23)
			return true;
		else return checkSelfPermission(permission)==PackageManager.PERMISSION_GRANTED;
	}
	
	protected abstract void initContent(Bundle savedInstanceState);

	protected abstract void onHeadMainAction();

	protected void onHeadExtraAction() {
    }

	protected void onFloatingClick() {
    }

	protected String getCurrentTab() {
		return currentTab;
	}

	private ImageView floatingView;

	/**
	 * Shows arrows toward whichever side still hides tabs. Example: seven 216-pixel tabs span 1512
	 * pixels on a 1080 screen. scrollX 0 shows only the right arrow, and scrollX 432
	 * (1512−432=1080) shows only the left one. Any value in between shows both.
	 */
	private void updateScrollArrows(int scrollX){
		if(activity.isFinishing()) return;

		View tabs = tabHost.getTabWidget();
		if(tabs == null || rightImage == null || leftImage == null) return;

		int tabTotalWidth=tabs.getWidth();

		if(tabTotalWidth > screenWidth){
			if(scrollX == 0)
			{
				leftImage.setVisibility(View.GONE);
				rightImage.setVisibility(View.VISIBLE);
			}
			else if((tabTotalWidth - scrollX) == screenWidth)
			{
				leftImage.setVisibility(View.VISIBLE);
				rightImage.setVisibility(View.GONE);
			}
			else
			{
				leftImage.setVisibility(View.VISIBLE);
				rightImage.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Every message, whatever its what value, is treated as a scroll update carrying the offset in
	 * arg1.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what){
				default:
					updateScrollArrows(msg.arg1);
					break;
			}
		}
	};

	private void setupTabScroll(){
		//设置滚动视图
		TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);
		FrameLayout parent = (FrameLayout) tabs.getParent();
		tabScrollView = new HorizontalScrollView(this) {

			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				AppLog.log("l:" + l + " oldl:" + oldl);
				// Arrows hide while the strip moves. Each change cancels the pending update and
				// reposts it 150 ms later, so the arrows return only once scrolling pauses.
				leftImage.setVisibility(View.GONE);
				rightImage.setVisibility(View.GONE);

				handler.removeMessages(0);
				Message msg = handler.obtainMessage(0);
				msg.arg1 = l;
				handler.sendMessageDelayed(msg,150);
				super.onScrollChanged(l, t, oldl, oldt);
			}
		};
		tabScrollView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// A view can only have one parent. The tab widget must leave its FrameLayout before it
		// goes into the scroll view, and the scroll view then takes its place.
		parent.removeView(tabs);
		tabScrollView.addView(tabs);
		parent.addView(tabScrollView);
		tabScrollView.setHorizontalScrollBarEnabled(false);
		// Counts the tabs added so far, which is why onCreate calls this after initContent.
		tabCount = tabHost.getTabWidget().getChildCount();
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		tabWidth = screenWidth;
		// Three tabs on a 1080 screen get 360 pixels each and fill the width. Eight tabs get 216
		// each, with five visible at once.
		tabWidth = tabCount<=5?screenWidth/tabCount: screenWidth/5;
		for(int i = 0; i < tabCount; i++){
			ViewGroup.LayoutParams param = tabHost.getTabWidget().getChildAt(i).getLayoutParams();
			param.width = tabWidth;
		}
		if(tabCount <= 5){
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.GONE);
			guideView.setVisibility(View.GONE);
		}else{
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化 TabHost
	 */
	private void initTabHost() {

		tabContainer = (FrameLayout) findViewById(R.id.activity_tab_linearLayout);
		guideView = (GuideView) findViewById(R.id.activity_tab_guideView1);
		// The first tap shows a hint toast. A second tap within 10 seconds hides the guide. Every
		// touch is consumed.
		guideView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if((System.currentTimeMillis() - lastHelpTime) > 10000){
						Toast.makeText(activity, activity.getText(R.string.TabView_Help_mark_close), Toast.LENGTH_SHORT).show();
						lastHelpTime = System.currentTimeMillis();
					}else{
						guideView.setVisibility(View.GONE);
					}
				}
				return true;
			}
		});

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);

		leftImage = (ImageView) findViewById(R.id.activity_tab_leftImage);
		rightImage = (ImageView) findViewById(R.id.activity_tab_rightImage);
        /*
		 * 初始化，第一个参数Context
		 * 第二个参数，FragmentManager，
		 * 第三个参数，显示fragment 的layout的id
		 */
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        //去除分割线
        tabHost.getTabWidget().setDividerDrawable(null);

		// Records the tag for getCurrentTab and scrolls the strip so the selected tab is visible.
		// An unknown tag gives position -1.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				currentTab=tabId;
				int pos = tabIds.indexOf(tabId);
				scrollToTab(pos);
			}
		});
		
		leftImage.setVisibility(View.GONE);
		rightImage.setVisibility(View.GONE);

		floatingView=(ImageView)findViewById(R.id.activity_tab_FloatingView);
		floatingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onFloatingClick();
			}
		});
		// A move of more than 10 pixels from the press point turns the gesture into a drag. The
		// view is then centred horizontally on the finger, with its bottom edge at the finger and
		// clamped inside the container.
		floatingView.setOnTouchListener(new View.OnTouchListener() {
			float startx=0;
			float starty=0;
			boolean bDrag=false;
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				int[] location = new int[2];
				// Read on every event, because the container's screen position is needed to
				// convert raw coordinates.
				tabContainer.getLocationOnScreen(location);

				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						//记录每次按下的x坐标
						startx =event.getX();
						starty =event.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						if(Math.abs(event.getX()-startx)>10
								|| Math.abs(event.getY()-starty)>10 )
						{
							bDrag=true;
							float x =event.getRawX();
							// Example: container top 200, raw Y 900, height 1600, view height 120.
							// y becomes 700, then 580 after subtracting the view height.
							float y =event.getRawY()-location[1];
							if (y>tabContainer.getHeight())
								y=tabContainer.getHeight();
							x=x-view.getWidth()/2;
							y=y-view.getHeight();
							if (y<0)
								y=0;
							view.setX(x);
							view.setY(y);
						}
						break;
					case MotionEvent.ACTION_UP:
						// Returning true after a drag suppresses the click. A plain tap returns
						// false so that onClick still fires.
						if (bDrag)
						{
							bDrag=false;
							return true;
						}
						else
						{
							bDrag=false;
							return false;
						}
				}
				return false; //返回false表示还要执行onclik方法
			}
		});
	}

	/**
	 * True hides the floating view. False shows it and starts the frame animation as its
	 * background.
	 */
	protected void setLoadingVisible(boolean bVisible) {
        if (bVisible) {
            floatingView.setVisibility(View.GONE);
        } else {
            floatingView.setVisibility(View.VISIBLE);
            AnimationDrawable anim =
                    (AnimationDrawable) activity.getResources()
                            .getDrawable(
                                    R.drawable.anim_frameanim);
            floatingView.setBackground(anim);
            anim.start();
        }
	}

	public void addTab(String tabName, String tag, int tabImageId, Class<?> fragment, Bundle args) {
        //创建tab选项卡
        View view = createTabView(tabName, tabImageId);
        //tab选项卡与TabSpec绑定
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(view);
        //TabSpec与fragment绑定
        tabHost.addTab(tabSpec, fragment, args);
		// With a repeated tag, indexOf finds the first occurrence, so scrolling targets the
		// earlier tab.
		tabIds.add(tag);
    }

	protected void setupHeadView(Bundle savedInstanceState) {
		headView = (LEDHeadView) findViewById(R.id.activity_tab_headerView);
		headView.setTitle(title);
		headView.setOnLEDHeadViewListener(new LEDHeadView.LEDHeadViewListener() {
			@Override
			public void onPowerChanged(boolean bPowerOn) {
				// Copies the array into a list, because applyToDevices takes an ArrayList.
				ArrayList<String> deviceIds = new ArrayList<String>();
                for (String devId : LEDControlTabFragmentActivityBase.this.deviceIds)
                    deviceIds.add(devId);
				applyToDevices(deviceIds, bPowerOn);
			}

			@Override
			public void onMenuClick() {
				self().finish();
			}

			@Override
			public void onClockClick() {
				activity.onHeadMainAction();
			}

            @Override
            public void onMoreClick() {
                activity.onHeadExtraAction();
            }
		});
	}
	
	/**
	 * 处理后退键
	 * @param keyCode
	 * @param event
	 * @return
	 */
	protected boolean handleKeyDown(int keyCode, KeyEvent event)
	{
		// Default behaviour passes the back key to the superclass. Subclasses override this to
		// intercept it.
		return super.onKeyDown(keyCode, event);
	}

	public LEDHeadView getHeadView() {
		return headView;
	}

	public String[] getDeviceIds() {
		return deviceIds;
	}

	public WiringStruct getWiringStruct() {
		return wiringStruct;
	}

	protected DeviceStateInfoBase getDeviceState() {
		return deviceState;
	}

	protected void setDeviceState(DeviceStateInfoBase state)
	{
		this.deviceState=state;
	}

	protected void handleGuide(String key)
	{
		PrefsStore prefsStore = PrefsStore.getInstance();
		// On the first visit for a key, the guide stays visible and the flag is cleared. Later
		// visits hide the guide.
		boolean bFirst = prefsStore.isFirst(key);
		if(!bFirst && guideView != null)
		{
			guideView.setVisibility(View.GONE);
		}
		if(bFirst)
		{
			prefsStore.setIsFirst(key, false);
		}
	}

	// endregion

	// region 生命周期

    /**
     * 创建
     * @param savedInstanceState
     */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppLog.log("LEDControlTabFragmentActivityBase onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);
		// Without a connection manager the screen closes at once, and returning skips the intent
		// and view setup.
		if (ConnectionManager.getInstance() == null) {
			activity.finish();
			return;
		}
        ArrayList<String> tmpDevIds = getIntent().getStringArrayListExtra("DeviceUniIDs");
        if (tmpDevIds == null)
            tmpDevIds = new ArrayList<>();

        deviceIds = new String[tmpDevIds.size()];
        deviceIds = tmpDevIds.toArray(deviceIds);
		title = getIntent().getStringExtra("Title");
		wiringStruct = (WiringStruct) getIntent().getSerializableExtra("WiringStruct");
		// Falls back to a default WiringStruct, so getWiringStruct never returns null after
		// onCreate.
		if (wiringStruct == null)
			wiringStruct = new WiringStruct();
        inflater = LayoutInflater.from(self());
        // The order matters. The tab host and header must exist before initContent adds tabs, and
        // setupTabScroll needs those tabs to size them.
        initTabHost();
        setupHeadView(savedInstanceState);
        initContent(savedInstanceState);
        setupTabScroll();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return handleKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode==this.requestCode)
		{
			// Only the first grant result is checked. An empty result array counts as a denial.
			if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					) 
			{
				if (permissionCallback != null)
					permissionCallback.onResult(true);
			}
			else
			{
				if (permissionCallback != null)
					permissionCallback.onResult(false);
			}
		}
	}

    // endregion

    // endregion
}
