/*
 * Full-screen web dialog that loads a Twitter authorization URL and waits for a redirect to the
 * configured callback. It then closes and keeps the oauth_verifier value for the caller.
 */
package com.landazo.brainjiggle.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landazo.brainjiggle.R;

/**
 * Webview для аутентификации в твиттере
 * 
 *
 */
public class TwitterWebviewDialog extends Dialog {
	private String oauthVerifier;

	public TwitterWebviewDialog(final Context context, String authUrl) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		setContentView(R.layout.twitter_webview);
		
		WebView webView = (WebView) findViewById(R.id.webview);
		
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The callback is matched by substring. Returning true stops the WebView from
				// loading the callback page. getOauthVerifier stays null until this branch runs,
				// and also when the parameter is missing.
				if (url.contains(getContext().getResources().getString(R.string.twitter_callback))) {
					Uri uri = Uri.parse(url);
					oauthVerifier = uri.getQueryParameter("oauth_verifier");
					
					dismiss();
					return true;
				}
				return false;
			}
		});
		
		webView.loadUrl(authUrl);
	}
	
	
	public String getOauthVerifier() {
		return oauthVerifier;
	}
}
