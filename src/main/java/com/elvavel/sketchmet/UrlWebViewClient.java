/*
 * Keeps every link the WebView follows inside that same WebView, loading it there and returning
 * true to mark the URL as handled.
 */
package com.elvavel.sketchmet;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class UrlWebViewClient extends WebViewClient {
	
	final More more;
	
	UrlWebViewClient(More more) {
		this.more = more;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

}
