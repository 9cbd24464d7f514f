/*
 * Shows the help screen: the layout is inflated and the views are wired, then a bundled HTML asset
 * named by a string resource is loaded into the web view, and the app version from the shared App
 * instance is shown beneath it. A privacy-policy link opens an external web page through the
 * system, and the back button closes the screen.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.aurora.LEDBlue.R;

import smb.android.controls.AutofitTextView;
import smb.android.controls.SMBActivityBase;

public class HelpActivity extends SMBActivityBase {

	HelpActivity self=this;
	ImageButton backButton;
	AutofitTextView titleView;
	WebView webView;
	TextView versionView;
	private boolean updateFlag;
	
	private void initViews() {
		titleView=(AutofitTextView)this.findViewById(R.id.activity_help_tvTitle);
		webView=(WebView)this.findViewById(R.id.activity_help_webView1);
		versionView=(TextView)this.findViewById(R.id.activity_help_tvAppVer);
				
		//privacy policy		
		View privacyPolicy=this.findViewById(R.id.activity_settging_tvPrivacyPolicy);
		// Any exception from starting the view intent, such as when no app can handle it, is
		// caught and printed, so a tap never crashes the screen.
		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
	        		String urlString="http://www.vendor.example/";
	        		Intent intent= new Intent("android.intent.action.VIEW", Uri.parse(urlString));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		backButton=(ImageButton)this.findViewById(R.id.activity_help_btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				self.finish();
			}
		});
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		Intent intent=this.getIntent();
		updateFlag=intent.getBooleanExtra("update", false);
		
		// Must run before the two lines below, because it assigns webView and versionView; calling
		// loadUrl or setText first would hit null fields.
		initViews();
		
		this.webView.loadUrl("file:///android_asset/"+this.getString(R.string.HelpValue_HelpFile));	
		
		this.versionView.setText(this.getString(R.string.HELP_App_version)+" "+App.getInstance().appVersionName);
	}

	private Handler handler=new Handler();

	
}
