/*
 * Hides the More screen's loading view once the WebView reports that its page has fully loaded.
 */
package com.elvavel.sketchmet;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ProgressChromeClient extends WebChromeClient {
	
	final More more;
	
	ProgressChromeClient(More more) {
		this.more = more;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Reports below 100 leave the view visible.
		if(newProgress == 100) {
			more.loadingView.setVisibility(View.GONE);
		}
	}

}
