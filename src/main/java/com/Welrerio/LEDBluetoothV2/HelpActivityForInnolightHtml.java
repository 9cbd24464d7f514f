/*
 * Shows one bundled HTML help page chosen by the integer "HtmlCode" extra, with a matching title,
 * and controls what links inside the page may do. The web view client intercepts every navigation:
 * one fixed site address goes to an external browser, one fixed mail link opens a compose screen
 * addressed to the support mailbox, and any other link is consumed without loading. Both external
 * paths use canResolveIntent to check that some activity can take an intent before it is started.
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

public class HelpActivityForInnolightHtml extends SMBActivityBase {
	HelpActivityForInnolightHtml self = this;
	private TextView titleView;
	private WebView webView;
	private int htmlCode;

	/**
	 * Returns true when the package manager lists at least one activity for the intent, and false
	 * for an empty list.
	 */
	public static boolean canResolveIntent(Context context, Intent intent) {
		List<ResolveInfo> resolveInfo = context.getPackageManager()
				.queryIntentActivities(intent, 1);
		if (resolveInfo.size() > 0) {
			return true;
		}
		return false;
	}

	private void openInBrowser(String url) {
		try {
			Intent intent = new Intent("android.intent.action.VIEW",
					Uri.parse(url));
			// Prefers the stock browser package; where that package is absent any browser opens
			// the link.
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
		this.titleView = (TextView) this
				.findViewById(R.id.help_ryan_html_tvTitle);
		this.webView = (WebView) this.findViewById(R.id.help_ryan_html_webView1);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String url = "";

		// Code 101 maps to the manual, 103 to tech support and 105 to the permission page. Any
		// other code, including the default 0 when the extra is missing, leaves url empty, so the
		// asset folder root is loaded and the title keeps its layout text.
		if (htmlCode == 101) {
			this.titleView.setText("Manual");
			url = "help_Manual_inno.htm";
		} else if (htmlCode == 103) {
			this.titleView.setText("Tech Support");
			url = "help_TechnicalSupport_inno.htm";
		} else if (htmlCode == 105) {
			this.titleView.setText("Permission Declaration");
			url = "help_Promisson.htm";
		}

		this.webView.loadUrl("file:///android_asset/" + url);

		this.webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if ("http://www.brand.example/".equals(url)) {
					openInBrowser(url);
					return true;
				}
				if ("mailto://support@brand.example".equals(url)) {

					Intent mailIntent = new Intent("android.intent.action.SENDTO");
					mailIntent.putExtra("android.intent.extra.EMAIL",new String[] { "support@brand.example" });
					mailIntent.setData(Uri.parse("mailto:"));

					if (HelpActivityForInnolightHtml.canResolveIntent(self,mailIntent)) {
						startActivity(mailIntent);
					} else {
						Toast.makeText(self, "No email application! ",
								Toast.LENGTH_SHORT).show();
					}
					return true;
				} else
					return true;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_ryanschultze_html);
		Intent intent = this.getIntent();
		this.htmlCode = intent.getIntExtra("HtmlCode", 0);

		initViews();
	}

}
