/*
 * Settings screen. On creation it hides the title bar, goes fullscreen, registers itself with
 * AppContextHolder and inflates its layout. initializeViews then copies stored preferences from
 * EventLogger into the check boxes. Each tap handler either flips a preference in EventLogger and
 * updates its box, or opens a dialog, page or activity. Features gated by
 * AppContextHolder.isLocked show a full-version message instead. refreshDropboxState shows or
 * hides the Dropbox rows; it runs on create, on resume, after enabling, and from a refresher
 * posted on dropboxHandler.
 */
package com.qualenix.photomeasures;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.DropboxManager;
import com.qualenix.utils.ErrorReporter;

import java.util.ArrayList;
import java.util.Locale;

public class Settings extends Activity {

	/**
	 * Guards onDropboxSynchronize so that repeated taps post only one completion task; the shown
	 * Synchronizing label and this flag are reset by SyncCompleteTask.
	 */
	Boolean synchronizing = false;
	/**
	 * Filled in initializeViews, and only when the package-info lookup succeeds.
	 */
	private ArrayList<Button> buttons = new ArrayList<Button>();
	
	/**
	 * dropboxRefresher is posted 2 s after Dropbox is enabled. onDestroy removes any pending run.
	 */
	Handler dropboxHandler = new Handler();
	Runnable dropboxRefresher = new DropboxRefreshTask(this);
	/**
	 * syncCompleter is posted 1.5 s after a synchronize tap.
	 */
	Handler syncHandler = new Handler();
	Runnable syncCompleter = new SyncCompleteTask(this);

	/**
	 * Returns false, changing nothing, when the check box is not in the current layout. The box is
	 * checked only when the stored preference is on and DropboxManager.linked is true. Otherwise
	 * all three separators and the synchronize, reset and logout groups are hidden, so an enabled
	 * but unlinked account shows as off.
	 */
	final Boolean refreshDropboxState() {
		Boolean enabled = EventLogger.isDropboxEnabled();
		CheckBox dropboxEnableChk = (CheckBox)findViewById(R.id.dropbox_enable);
		if (dropboxEnableChk == null) {
			return false;
		}
		Boolean linkedAndEnabled = (enabled && DropboxManager.linked);		 							
		dropboxEnableChk.setChecked(linkedAndEnabled);
		if (linkedAndEnabled) {
			findViewById(R.id.dropbox_separator0).setVisibility(View.VISIBLE);
			findViewById(R.id.dropbox_separator1).setVisibility(View.VISIBLE);
			findViewById(R.id.dropbox_separator2).setVisibility(View.VISIBLE);
			findViewById(R.id.dropbox_synchronize_group).setVisibility(View.VISIBLE);
			findViewById(R.id.dropbox_reset_group).setVisibility(View.VISIBLE);
			findViewById(R.id.dropbox_logout_group).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.dropbox_separator0).setVisibility(View.GONE);
			findViewById(R.id.dropbox_separator1).setVisibility(View.GONE);
			findViewById(R.id.dropbox_separator2).setVisibility(View.GONE);
			findViewById(R.id.dropbox_synchronize_group).setVisibility(View.GONE);
			findViewById(R.id.dropbox_reset_group).setVisibility(View.GONE);
			findViewById(R.id.dropbox_logout_group).setVisibility(View.GONE);
		}
		
		return linkedAndEnabled;		
	}

	/**
	 * Exactly one of the four boxes ends up checked: 11 is medium, 12 high, 13 original, and any
	 * other value, including 10, shows low.
	 */
	private void refreshExportQualityChecks() {
		switch (EventLogger.getExportQuality()) {
		case 11:
			((CheckBox)findViewById(R.id.export_quality_low)).setChecked(false);
			((CheckBox)findViewById(R.id.export_quality_medium)).setChecked(true);
			((CheckBox)findViewById(R.id.export_quality_high)).setChecked(false);
			((CheckBox)findViewById(R.id.export_quality_original)).setChecked(false);
			break;
		case 12:
			((CheckBox)findViewById(R.id.export_quality_low)).setChecked(false);
			((CheckBox)findViewById(R.id.export_quality_medium)).setChecked(false);
			((CheckBox)findViewById(R.id.export_quality_high)).setChecked(true);
			((CheckBox)findViewById(R.id.export_quality_original)).setChecked(false);
			break;
		case 13:
			((CheckBox)findViewById(R.id.export_quality_low)).setChecked(false);
			((CheckBox)findViewById(R.id.export_quality_medium)).setChecked(false);
			((CheckBox)findViewById(R.id.export_quality_high)).setChecked(false);
			((CheckBox)findViewById(R.id.export_quality_original)).setChecked(true);
			break;
		default:
			((CheckBox)findViewById(R.id.export_quality_low)).setChecked(true);
			((CheckBox)findViewById(R.id.export_quality_medium)).setChecked(false);
			((CheckBox)findViewById(R.id.export_quality_high)).setChecked(false);
			((CheckBox)findViewById(R.id.export_quality_original)).setChecked(false);
			break;
		}		
		
	}		
	
	public void onButtonDone(View v) {
		Intent returnIntent = new Intent();
		setResult(RESULT_OK,returnIntent);
		// Same OK result as onCreate sets, so leaving through Done or through Back reports the
		// same result.
		finish();
	}
	
	public void onButtonHelp(View v) {
		startActivity(new Intent(this,Help.class));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		// Registered before initializeViews, which reads strings through
		// AppContextHolder.getString.
		AppContextHolder.setContext(this);
		setContentView(R.layout.activity_settings);
		initializeViews();
		Intent returnIntent = new Intent();
		// Set up front so the caller gets RESULT_OK even when the user leaves without tapping
		// Done.
		setResult(RESULT_OK,returnIntent);
	}

    /**
     * Builds the dialogs for the ids passed to showDialog: 10000 confirms logout, 10001 confirms a
     * forced Dropbox reset, and 10002 shows the legal notice. Any other id returns null.
     */
    @Override
    @SuppressLint({"CutPasteId", "InflateParams"})
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
    	case 10000:
        {
        	LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View dialog = li.inflate(R.layout.custom_dialog, null); 
    		TextView titleText = (TextView)dialog.findViewById(R.id.title_text);
    		titleText.setText(AppContextHolder.getString(R.string.kLogout));
    		// The plain delete and ok buttons are hidden; the red ok button is shown below as the
    		// confirm button.
    		dialog.findViewById(R.id.delete).setVisibility(View.GONE);
    		dialog.findViewById(R.id.ok).setVisibility(View.GONE);
    		TextView textView = new TextView(this);
            textView.setId(10000);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getApplication().getResources().getColor(R.color.dark_text_color));
        	// Falls back to a generic account label when no user name is known. The blank lines
        	// pad the text vertically.
        	if (DropboxManager.userName != null) {
        		textView.setText("\n"+DropboxManager.userName+"\n");
        	} else {
        		textView.setText("\n"+AppContextHolder.getString(R.string.kAccount)+"\n");
        	}
        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	    	    	RelativeLayout.LayoutParams.WRAP_CONTENT,
	    	        RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    	RelativeLayout rl = (RelativeLayout)dialog.findViewById(R.id.content_group);
	    	rl.addView(textView,params);    		
    		Button okButton = (Button)dialog.findViewById(R.id.ok_red);
    		okButton.setVisibility(View.VISIBLE);
    		okButton.setText(R.string.kLogout);  
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialog);
            final AlertDialog popup = builder.create();     
	    	Button btnCancel = (Button)dialog.findViewById(R.id.cancel);
	    	btnCancel.setOnClickListener(new DismissListener(this,popup));
	    	Button ok = (Button)dialog.findViewById(R.id.ok_red);
	    	// Cancel only dismisses the dialog; the red button goes to LogoutConfirmListener with
	    	// the dialog.
	    	ok.setOnClickListener(new LogoutConfirmListener(this, popup));
	    	return popup;
        }
    	case 10001:
        {
        	LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View dialog = li.inflate(R.layout.custom_dialog, null); 
    		TextView titleText = (TextView)dialog.findViewById(R.id.title_text);
    		titleText.setText(AppContextHolder.getString(R.string.kMenuReset));
    		dialog.findViewById(R.id.delete).setVisibility(View.GONE);
    		dialog.findViewById(R.id.ok).setVisibility(View.GONE);
    		TextView textView = new TextView(this);
            textView.setId(10000);   
        	textView.setGravity(Gravity.CENTER);
        	textView.setText("\n"+AppContextHolder.getString(R.string.kDropboxForceReset)+"\n"); 
            textView.setTextColor(getApplication().getResources().getColor(R.color.dark_text_color));
        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	    	    	RelativeLayout.LayoutParams.WRAP_CONTENT,
	    	        RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    	RelativeLayout rl = (RelativeLayout)dialog.findViewById(R.id.content_group);
	    	rl.addView(textView,params);    		
    		Button okButton = (Button)dialog.findViewById(R.id.ok_red);
    		okButton.setVisibility(View.VISIBLE);
    		okButton.setText(R.string.kMenuReset);  
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialog);
            final AlertDialog popup = builder.create(); 	
	    	Button btnCancel = (Button)dialog.findViewById(R.id.cancel);
	    	btnCancel.setOnClickListener(new DismissListener(this,popup));
	    	Button ok = (Button)dialog.findViewById(R.id.ok_red);
	    	// Confirming goes to ResetConfirmListener, which receives the dialog; cancel only
	    	// dismisses it.
	    	ok.setOnClickListener(new ResetConfirmListener(this, popup));
	    	return popup;
        }
    	case 10002:
        {
        	LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View dialog = li.inflate(R.layout.dialog_legal, null); 
    		TextView titleText = (TextView)dialog.findViewById(R.id.title_text);
    		titleText.setText(AppContextHolder.getString(R.string.kLegal));
    		TextView textView = new TextView(this);   
            textView.setTextColor(getApplication().getResources().getColor(R.color.menu_light_text_color));    		
            textView.setId(10002);
            textView.setText(AppContextHolder.getString(R.string.kLicenseNotice)); 
            ScrollView v = new ScrollView(this);
            v.addView(textView);
    	    // The notice scrolls inside a box fixed at 250 dp high, so long license text does not
    	    // grow the dialog.
    	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    	    		RelativeLayout.LayoutParams.WRAP_CONTENT,
    	    		AppContextHolder.dpToPx(250));
    	    params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    	RelativeLayout rl = (RelativeLayout)dialog.findViewById(R.id.content_group);
	    	rl.addView(v,params); 
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialog);
            final AlertDialog popup = builder.create(); 	
	    	Button btnOk = (Button)dialog.findViewById(R.id.ok);
	    	// The legal dialog has only this ok button, and it just dismisses.
	    	btnOk.setOnClickListener(new DismissListener(this,popup));
	    	return popup;
        }
        default:
            return null;
    	}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dropboxHandler.removeCallbacks(dropboxRefresher);
	}

	/**
	 * When locked, only a message is shown. Otherwise the new state is the opposite of what the
	 * box shows. Right after enabling, DropboxManager.linked may still be false, so
	 * refreshDropboxState keeps the box unchecked until the delayed refresher runs.
	 */
	public void onDropboxEnable(View v) {
    	if (AppContextHolder.isLocked()) {
    		AppContextHolder.showMessage(this,
    				AppContextHolder.getString(R.string.kFullVersionOnly),
    				false,false);
    	} else {
    		CheckBox dropboxEnableChk = (CheckBox)findViewById(R.id.dropbox_enable);
    		Boolean enable = !dropboxEnableChk.isChecked();
    		EventLogger.setDropboxEnabled(enable);
    		refreshDropboxState();
    		if (enable) {
    			DropboxManager.requestConnect();
    			// Any pending refresher is dropped first, so repeated taps leave one run 2000 ms
    			// after the last tap.
    			dropboxHandler.removeCallbacks(dropboxRefresher);
    			dropboxHandler.postDelayed(dropboxRefresher, 2000);
    		}
    	}
	}
	
	public void onDropboxLogout(View v) {
		showDialog(10000);
	}

	public void onDropboxReset(View v) {
		showDialog(10001);
	}
	
	public void onDropboxSynchronize(View v) {
		if (!synchronizing) {
			synchronizing = true;			
			Button synchronizeButton = (Button)findViewById(R.id.dropbox_synchronize);
			synchronizeButton.setText(R.string.kSynchronizing);
			// Puts the in-progress icon on the right of the label, matching the Synchronizing
			// text.
			synchronizeButton.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.syncinprogress, 0);
			syncHandler.postDelayed(syncCompleter, 1500);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void onEmail(View v) {
		// Shares a plain-text subject and body, taken from string resources, through a chooser.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppContextHolder.getString(R.string.kTellAFriendEmailTitle));
		emailIntent.putExtra(Intent.EXTRA_TEXT, AppContextHolder.getString(R.string.kTellAFriendEmailDetails) + " http://app.example/android");
		startActivity(Intent.createChooser(emailIntent, "Email"));  //$NON-NLS-1$
	}

	/**
	 * The new state is stored and then written back to the box. EntryClipboard.commit reads it to
	 * pick JPEG quality 60 or 90.
	 */
	public void onExportCompressed(View v) {
		if (AppContextHolder.isLocked()) {
    		AppContextHolder.showMessage(this,
    				AppContextHolder.getString(R.string.kFullVersionOnly),
    				false,false);
		} else {
			CheckBox compressedChk = (CheckBox)findViewById(R.id.export_quality_compressed);
			Boolean enableCompressedExport = !compressedChk.isChecked();
			EventLogger.setCompressedExport(enableCompressedExport);
			compressedChk.setChecked(enableCompressedExport);
		}
	}
	
	/**
	 * Maps the tapped row button to a stored value from 10 to 13; any view other than original,
	 * medium or high stores 10 (low). EntryClipboard.commit turns the value into a scale of (value
	 * − 9) / 4.
	 */
	public void onExportQuality(View v) {
		if (AppContextHolder.isLocked()) {
    		AppContextHolder.showMessage(this,
    				AppContextHolder.getString(R.string.kFullVersionOnly),
    				false,false);
		} else {
	    	if (v.getId() == R.id.export_quality_original_button) {
	    		EventLogger.setExportQuality(13);
	    	} else {
		    	if (v.getId() == R.id.export_quality_medium_button) {
		    		EventLogger.setExportQuality(11);
		    	} else {
		        	if (v.getId() == R.id.export_quality_high_button) {
		        		EventLogger.setExportQuality(12);
		        	} else {
		        		EventLogger.setExportQuality(10);
		        	}
		    	}	    		
	    	}
	    	refreshExportQualityChecks();
		}
	}
	
	public void onFacebook(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplestudio"));
		startActivity(intent);
	}

	/**
	 * Toggles the stored preference and the box together. Before Honeycomb the row is hidden by
	 * initializeViews.
	 */
	public void onHardwareAcceleration(View v) {
		CheckBox hardwareAccelerationChk = (CheckBox)findViewById(R.id.hardware_acceleration);
		Boolean enableHardwareAcceleration = !hardwareAccelerationChk.isChecked();
		EventLogger.setHardwareAcceleration(enableHardwareAcceleration);
		hardwareAccelerationChk.setChecked(enableHardwareAcceleration);
	}
	
	public void onLegal(View v) {
		showDialog(10002);		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	public void onProtectImage(View v) {
		CheckBox protectChk = (CheckBox)findViewById(R.id.protect);
		Boolean enableProtect = !protectChk.isChecked();
		EventLogger.setProtectImage(enableProtect);
		protectChk.setChecked(enableProtect);
	}

	public void onRestoreDeleted(View v) {
		if (AppContextHolder.isLocked()) {
			AppContextHolder.showMessage(this,
					AppContextHolder.getString(R.string.kFullVersionOnly),
					false,false);
		} else {
			startActivity(new Intent(this,DeletedEntries.class));
		}
	}
	
	/**
	 * Registers this activity as the current context again each time it comes to the foreground.
	 * requestFinishAuth runs before refreshDropboxState, so a Dropbox sign-in completed while away
	 * is seen as linked.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppContextHolder.setContext(this);
		DropboxManager.requestFinishAuth();
		refreshDropboxState();
	}

	public void onTutorials(View v) {
		CheckBox tutorialsChk = (CheckBox)findViewById(R.id.tutorials);
		Boolean enableTutorials = !tutorialsChk.isChecked();
		EventLogger.setTutorialsEnabled(enableTutorials);
		tutorialsChk.setChecked(enableTutorials);
	}

	@SuppressWarnings("deprecation")
	public void onTwitter(View v) {
		// Opens the tweet composer in a viewer, with the resource text as prefilled text and a
		// fixed URL and hashtag.
		Uri tweetUri = Uri.parse("https://twitter.com/intent/tweet?text="+
				AppContextHolder.getString(R.string.kTellAFriendTwitterDetails)+
				"&url=http://app.example/android&hashtags=PhotoMeasures");  //$NON-NLS-1$
		Intent intent = new Intent(Intent.ACTION_VIEW,tweetUri);
		startActivity(intent);		
	}
	
	private void initializeViews() {
		// upper-case the section titles
		TextView title = (TextView)findViewById(R.id.tellafriend_title);
		// Locale.ENGLISH keeps upper-casing independent of the device locale, where rules such as
		// Turkish dotted i would change letters.
		title.setText(title.getText().toString().toUpperCase(Locale.ENGLISH));
		TextView settingsTitle = (TextView)findViewById(R.id.settings_title);
		settingsTitle.setText(settingsTitle.getText().toString().toUpperCase(Locale.ENGLISH));
		TextView dropboxTitle = (TextView)findViewById(R.id.dropbox_title);
		dropboxTitle.setText(dropboxTitle.getText().toString().toUpperCase(Locale.ENGLISH));
		TextView dataTitle = (TextView)findViewById(R.id.data_title);
		dataTitle.setText(dataTitle.getText().toString().toUpperCase(Locale.ENGLISH));
		TextView exportQualityTitle = (TextView)findViewById(R.id.export_quality_title);
		exportQualityTitle.setText(exportQualityTitle.getText().toString().toUpperCase(Locale.ENGLISH));
		TextView info = (TextView)findViewById(R.id.info_title);
		info.setText(info.getText().toString().toUpperCase(Locale.ENGLISH));
		// check current values from the settings
		((CheckBox)findViewById(R.id.tutorials)).setChecked(EventLogger.isTutorialsEnabled());
		((CheckBox)findViewById(R.id.protect)).setChecked(
				EventLogger.isProtectImage());
		((CheckBox)findViewById(R.id.export_quality_compressed)).setChecked(EventLogger.isCompressedExport());
		refreshDropboxState();
		refreshExportQualityChecks();
		// The hardware-acceleration box is filled only from Honeycomb on; on older devices its row
		// and separator are hidden.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			((CheckBox)findViewById(R.id.hardware_acceleration)).setChecked(EventLogger.isHardwareAcceleration());
		} else {
			findViewById(R.id.hardware_acceleration_separator).setVisibility(View.GONE);
			findViewById(R.id.hardware_acceleration_group).setVisibility(View.GONE);			
		}
        PackageManager manager = this.getPackageManager();
        PackageInfo packageInfo;
		// If the package lookup fails, the error is reported, the version text stays unset and
		// buttons stays empty.
		try {
			packageInfo = manager.getPackageInfo(
			    this.getPackageName(), 0);
	        TextView versionText = (TextView)findViewById(R.id.version_number);
	        versionText.setText(AppContextHolder.getString(R.string.kVersion)+" "+packageInfo.versionName); //$NON-NLS-1$
        	buttons.add((Button)findViewById(R.id.facebook));
        	buttons.add((Button)findViewById(R.id.email));
        	buttons.add((Button)findViewById(R.id.twitter));
        	buttons.add((Button)findViewById(R.id.tutorials_button));
        	buttons.add((Button)findViewById(R.id.protect_button));
        	buttons.add((Button)findViewById(R.id.hardware_acceleration_button));
        	buttons.add((Button)findViewById(R.id.dropbox_enable_button));
        	buttons.add((Button)findViewById(R.id.dropbox_synchronize));
        	buttons.add((Button)findViewById(R.id.dropbox_reset));
        	buttons.add((Button)findViewById(R.id.dropbox_logout));
        	buttons.add((Button)findViewById(R.id.export_quality_low_button));
        	buttons.add((Button)findViewById(R.id.export_quality_medium_button));
        	buttons.add((Button)findViewById(R.id.export_quality_high_button));
        	buttons.add((Button)findViewById(R.id.export_quality_original_button));
	        	buttons.add((Button)findViewById(R.id.export_quality_compressed_button));
        	buttons.add((Button)findViewById(R.id.legal_notice));
		} catch (PackageManager.NameNotFoundException e) {
			ErrorReporter.report(e);
		}
	}

}
