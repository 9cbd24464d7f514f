/*
 * Presents a help menu whose rows and icon buttons all share one click listener that dispatches on
 * the tapped view's id. The manual and tech support rows start the companion HTML activity with a
 * numeric page code in the "HtmlCode" extra. The other rows and the two social icons hand a fixed
 * web address to the system as a view intent, and the back button finishes the screen. onCreate
 * inflates the layout before initViews, because every lookup there needs the inflated views.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.aurora.LEDBlue.R;

import smb.android.controls.SMBActivityBase;

public class HelpActivityForInnolight extends SMBActivityBase {

	HelpActivityForInnolight self=this;
	private TextView versionView;
	
	/**
	 * The code is the only data passed; the receiving activity turns it into a page and a title,
	 * so 101 becomes the manual and 103 the tech support page.
	 */
	private void openHtml(int htmlCode){
		Intent intent=new Intent(self,HelpActivityForInnolightHtml.class);
		intent.putExtra("HtmlCode", htmlCode);
		startActivity(intent);
	}

	/**
	 * A failure to start the intent, such as no app being able to open the address, is caught and
	 * printed, so the tap does nothing instead of crashing.
	 */
	private void openUrl(String urlString) {
		try {
			Intent intent = new Intent("android.intent.action.VIEW",
					Uri.parse(urlString));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initViews() {

		ImageButton helpBackButton = (ImageButton) this.findViewById(R.id.help_inno_btnBack);
		LinearLayout manualLayout = (LinearLayout) this.findViewById(R.id.help_inno_manual);// Manual
		LinearLayout buynowLayout = (LinearLayout) this .findViewById(R.id.help_inno_buynow);// Buy now
		LinearLayout faqLayout = (LinearLayout) this .findViewById(R.id.help_inno_faq);// FAQ
		LinearLayout tech_supportLayout = (LinearLayout) this .findViewById(R.id.help_inno_tech_support);// Tech Support
		LinearLayout warrantyLayout = (LinearLayout) this .findViewById(R.id.help_inno_warranty);// Warranty
		ImageButton instagramButton = (ImageButton) this.findViewById(R.id.help_inno_btnInstagram);// Instagram
		ImageButton facebookButton = (ImageButton) this .findViewById(R.id.help_inno_btnFaceBook);// FaceBook

		helpBackButton.setOnClickListener(clickListener);
		this.versionView = (TextView) this.findViewById(R.id.help_inno_tvVer);
		this.versionView.setText("Verison: "+ App.getInstance().appVersionName);

		manualLayout.setOnClickListener(clickListener);
		buynowLayout.setOnClickListener(clickListener);
		faqLayout.setOnClickListener(clickListener);
		tech_supportLayout.setOnClickListener(clickListener);
		warrantyLayout.setOnClickListener(clickListener);

		instagramButton.setOnClickListener(clickListener);
		facebookButton.setOnClickListener(clickListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_innolight);

		initViews();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Ids outside the listed cases fall to the default branch and are ignored, so a new
			// row needs both a listener in initViews and a case here.
			int viewId = view.getId();
			String url;
			switch (viewId) {
			
				case R.id.help_inno_btnBack:
					self.finish();
					break;
				
				case R.id.help_inno_manual:
					openHtml(101);
					break;
					
				case R.id.help_inno_buynow:
					url = "http://www.lighting.example";
					openUrl(url);
					break;
					
				case R.id.help_inno_faq:
					url = "http://www.lighting.example/faq";
					openUrl(url);
					break;
					
				case R.id.help_inno_tech_support:
					openHtml(103);
					break;
					
				case R.id.help_inno_warranty:
					url = "http://www.lighting.example/login.php";
					openUrl(url);
					break;
					
				case R.id.help_inno_btnInstagram://Instagram
					url = "https://www.instagram.com/examplelighting/";
					openUrl(url);
					break;

				case R.id.help_inno_btnFaceBook://facebook
					url = "https://www.facebook.com/examplelighting/";
					openUrl(url);
					break;					
					
				default:
					break;
			}
		}
	};
}
