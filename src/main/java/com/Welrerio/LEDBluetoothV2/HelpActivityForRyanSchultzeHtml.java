/*
 * Displays one bundled help page selected by the integer "HtmlCode" extra read in onCreate, and
 * titles the screen to match. Link taps inside the page pass through a web view client. It opens
 * one fixed site address in an external browser, starts an email compose screen for one fixed mail
 * link, and consumes every other link, so the page never navigates. canResolveIntent guards both
 * external launches by asking the package manager whether any activity accepts the intent.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.aurora.LEDBlue.R;

import java.util.List;

import smb.android.controls.SMBActivityBase;

public class HelpActivityForRyanSchultzeHtml extends SMBActivityBase {
	HelpActivityForRyanSchultzeHtml self = this;
	private TextView titleView;
	private WebView webView;
	private int htmlCode;

	public static boolean canResolveIntent(Context context, Intent intent) {
		List<ResolveInfo> resolveInfo = context.getPackageManager()
				.queryIntentActivities(intent, 1);
		if (resolveInfo.size() > 0) {
			return true;
		}
		return false;
	}
	/**
	 * Called only for the single site address matched in the web view client; any launch failure
	 * is caught and printed instead of propagating.
	 */
	private void openInBrowser(String url) {
		try {
			Intent intent = new Intent("android.intent.action.VIEW",
					Uri.parse(url));
			// Pins the stock browser; where it is not installed any browser takes the link.
			intent.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
			if (!canResolveIntent(self, intent))
				intent.setComponent(null);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void initViews() {

		ImageButton backButton = (ImageButton) findViewById(R.id.help_ryan_html_btnBack);
		this.titleView = (TextView) this.findViewById(R.id.help_ryan_html_tvTitle);
		this.webView = (WebView) this.findViewById(R.id.help_ryan_html_webView1);
		
		//关闭按钮
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		String url ="";
		
		// Code 102 (FAQ) is handled here in addition to 101, 103 and 105. An unknown code, such as
		// 0 when the extra is absent, leaves url empty, so the asset root is loaded under the
		// layout's default title.
		if (htmlCode == 101){
			this.titleView.setText("Manual");
			url = "help_Manual_partner.htm";
		}
		else if (htmlCode == 102){
			this.titleView.setText("FAQ");
			url = "help_FAQ_partner.htm";
		}else if (htmlCode == 103){
			this.titleView.setText("Tech Support");
			url = "help_TechnicalSupport_partner.htm";
		}else if (htmlCode == 105){
			this.titleView.setText("Permission Declaration");
			url = "help_Promisson.htm";
		}
		this.webView.loadUrl("file:///android_asset/"+url);
		
		this.webView.setWebViewClient(new WebViewClient(){
				   
			 	@Override  
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				if("http://www.brand.example/".equals(url)){
					openInBrowser(url);
					return true;
				}				
				if("mailto://support@brand.example".equals(url)){
					
	                // The recipient goes in the EMAIL extra as an array while the data is a bare
	                // mailto: URI, which limits resolution to apps that handle the mailto scheme.
	                Intent mailIntent = new Intent("android.intent.action.SENDTO"); 
	                mailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"support@brand.example"});  
	                mailIntent.setData(Uri.parse("mailto:"));
		              
	                if (HelpActivityForRyanSchultzeHtml.canResolveIntent(self, mailIntent))
					{
	                	startActivity(mailIntent);
	                }
					else{
						Toast.makeText(self, "No email application! ", Toast.LENGTH_SHORT).show();
					}
	                return true;
				}
			 	else
			 		return true;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_ryanschultze_html);
	
		Intent intent = this.getIntent();
		htmlCode = intent.getIntExtra("HtmlCode", 0);
		
		initViews();
	}

}
