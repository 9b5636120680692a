/*
 * Hosts a WebView that loads more_url. UrlWebViewClient loads followed links in that same WebView,
 * and ProgressChromeClient hides loadingView once progress reaches 100.
 */
package com.elvavel.sketchmet;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.elvavel.sketchmetai.R;

/**
 * Shows the more_url page in a WebView that keeps its links, with a loading view until the page
 * is loaded.
 */
public class More extends BaseActivity {

	/**
	 * Not private, so code outside the class, such as the tests, reads it.
	 */
	View loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		loadingView = findViewById(R.id.loading);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new UrlWebViewClient(this));
		webView.setWebChromeClient(new ProgressChromeClient(this));
		webView.loadUrl(getString(R.string.more_url));
	}
}
