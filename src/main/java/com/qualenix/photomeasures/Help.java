/*
 * Shows the bundled HTML help in a full-screen WebView, picking the page by device language, and
 * offers a contact button that opens an email chooser. The WebView is paused and resumed along
 * with the activity; on destroy it is emptied and its chrome client is detached.
 */
package com.qualenix.photomeasures;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.ErrorReporter;

import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public class Help extends Activity {

	private WebView webView;

	/**
	 * Builds a plain-text ACTION_SEND intent whose subject holds the app name, an optional Lite
	 * suffix, the version name, the device and model, and the OS release. If the package lookup
	 * throws, the error is reported and the chooser still opens without a subject.
	 */
	public void onButtonContactUs(View v){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String[] recipients = new String[]{"support@mail.example"};
		emailIntent.setType("text/plain");   
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients); 
        
        
        try {
        		 String version = null;
        		 String firmware = null;
        		
        	    PackageInfo packageInfo = getPackageManager().getPackageInfo(
        	      getPackageName(), 0);
        	    version = packageInfo.versionName;
        	    
        	    firmware = Build.VERSION.RELEASE;
        	    String deviceName = Build.DEVICE;
        		String model = Build.MODEL;
        	 
        	    emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Photo Measures"+(AppContextHolder.isLite()?" Lite":"") +" v"+version+" "+deviceName+"-"+model+"("+firmware+")");
        	} catch (Exception e) {
        		ErrorReporter.report(e); 
	    }  
        

        startActivity(Intent.createChooser(emailIntent, "Email"));
    		
	}
	
	public void onButtonDone(View v) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so these two calls stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		AppContextHolder.setContext(this);

		setContentView(R.layout.activity_help);

		webView = (WebView) findViewById(R.id.help_web_browser);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebChromeClient(new HelpChromeClient(this));
		String HELP_URL = "file:///android_asset/help/help.html";
		// Only the language code is tested: any code starting with "fr" gets the French page, any
		// starting with "pt" the Portuguese one, and all others the default page.
		String langCode = Locale.getDefault().getLanguage();
		if (langCode.startsWith("fr"))
			HELP_URL = "file:///android_asset/help/help-fr.html";
		else if (langCode.startsWith("pt"))
			HELP_URL = "file:///android_asset/help/help-pt.html";
		webView.loadUrl(HELP_URL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WebView mWeb = (WebView) findViewById(R.id.help_web_browser);
        // Loading an empty page replaces the current content before the chrome client is detached.
        mWeb.loadData("", "text/html", "utf-8");
        webView.setWebChromeClient(null);
    	
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Calls WebView.onPause by reflection; any failure is reported and the pause is
			// skipped.
			Class
					.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(webView, (Object[]) null);
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}

}
