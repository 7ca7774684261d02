package com.qualenix.photomeasures;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome client of the help page: reports the page's load progress to the Help window (the WebView
 * counts 0-100, the window 0-10000) and lets the page's JavaScript dialogs show.
 */
class HelpChromeClient extends WebChromeClient {
	final Help owner;

	HelpChromeClient(Help owner) {
		this.owner = owner;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// The WebView reports 0-100 and the window counts 0-10000, so 50 percent becomes 5000.
		owner.setProgress(newProgress * 100);
	}
}
