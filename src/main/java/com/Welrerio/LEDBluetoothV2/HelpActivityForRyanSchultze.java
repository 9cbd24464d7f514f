/*
 * Presents a help menu of seven rows plus a back button, all sharing one click listener that
 * dispatches on the tapped view's id. The manual, permission and tech support rows start the
 * companion HTML activity with page codes 101, 105 and 103 in the "HtmlCode" extra. The video,
 * shop, FAQ and developer rows pass a fixed web address to the system as a view intent. onCreate
 * must inflate the layout before initViews, since all the lookups there read from it.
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

public class HelpActivityForRyanSchultze extends SMBActivityBase {

	HelpActivityForRyanSchultze self = this;
	private TextView versionView;

	/**
	 * Each call stacks a new page screen on top of this menu, so finishing that page with its back
	 * button returns here.
	 */
	private void openHtml(int htmlCode) {
		Intent intent = new Intent(self, HelpActivityForRyanSchultzeHtml.class);
		intent.putExtra("HtmlCode", htmlCode);
		startActivity(intent);
	}

	/**
	 * Exceptions from starting the intent, such as when nothing handles the address, are caught
	 * and printed rather than closing the app.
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
		ImageButton helpBackButton = (ImageButton) this
				.findViewById(R.id.help_ryan_btnBack);
		LinearLayout manualLayout = (LinearLayout) this
				.findViewById(R.id.help_ryan_manual);// Manual
		LinearLayout youtubeLayout = (LinearLayout) this
				.findViewById(R.id.help_ryan_youtube);// Youtube
		LinearLayout buynowLayout = (LinearLayout) this
				.findViewById(R.id.help_ryan_buynow);// Buy now
		LinearLayout faqLayout = (LinearLayout) this
				.findViewById(R.id.help_ryan_faq);// FAQ
		LinearLayout promissionLayout = (LinearLayout) this
				.findViewById(R.id.help_ryan_promisson);// Permission Declaration
		LinearLayout tech_supportLayout = (LinearLayout) this
				.findViewById(R.id.help_ryan_tech_support);// Tech Support
		LinearLayout developLayout = (LinearLayout) this
				.findViewById(R.id.help_ryan_develop);// Develop
		helpBackButton.setOnClickListener(clickListener);
		this.versionView = (TextView) this.findViewById(R.id.help_ryan_tvVer);
		// The version name comes from the App singleton, so this screen shows the same value as
		// the other help screens.
		this.versionView.setText("Verison: " + App.getInstance().appVersionName);
		manualLayout.setOnClickListener(clickListener);
		youtubeLayout.setOnClickListener(clickListener);
		buynowLayout.setOnClickListener(clickListener);
		faqLayout.setOnClickListener(clickListener);
		tech_supportLayout.setOnClickListener(clickListener);
		developLayout.setOnClickListener(clickListener);
		promissionLayout.setOnClickListener(clickListener);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Unmatched ids reach the default branch and do nothing, so every row set up in
			// initViews also needs its own case here.
			int viewId = view.getId();
			String url;
			switch (viewId) {
			case R.id.help_ryan_btnBack:
				self.finish();
				break;

			case R.id.help_ryan_manual:
				openHtml(101);
				break;
			case R.id.help_ryan_youtube:
				url = "https://www.youtube.com/user/examplechannel/videos";
				openUrl(url);
				break;

			case R.id.help_ryan_buynow:
				url = "http://www.amazon.com/s?marketplaceID=ATVPDKIKX0DER&me=MERCHANT_ID&merchant=MERCHANT_ID&redirect=true";
				openUrl(url);
				break;

			case R.id.help_ryan_faq:
				url = "https://www.shop.example/pages/frequently-asked-questions";
				openUrl(url);
				break;

			case R.id.help_ryan_promisson:
				openHtml(105);
				break;

			case R.id.help_ryan_tech_support:
				openHtml(103);
				break;

			case R.id.help_ryan_develop:
				url = "http://faqs.vendor.example/webble/moreapps/partner.htm";
				openUrl(url);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_ryanschultze);

		initViews();
	}
}
