package com.qualenix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualenix.photomeasures.EntryClipboard;
import com.qualenix.photomeasures.Help;
import com.qualenix.photomeasures.Search;
import com.qualenix.photomeasures.Settings;
import com.qualenix.photomeasures.lite.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.token.TokenGenerator;

/**
 * The launcher screen: the folder list (Directories) on the left and the photo grid (Files) of the
 * current folder. In normal state a tap opens a folder or a photo; in organize state it opens the
 * rename / new folder / delete dialogs (12-15); in export state it selects photos and folders for
 * sharing (16, 19) or for a later move, copy or delete into the current folder (17, 18).
 */
public class FileBrowserActivity extends Activity implements Handler.Callback
{
	public FileBrowserStates state = FileBrowserStates.eFileBrowserNormal;
	public FSEntry currentDirectory = null;
	// Entry of the organize dialogs: a photo for 12-14, a folder for 15
	public FSEntry selectedEntry = null;
	public Directories directories;
	public Files files;
	public FileBrowserOverlay overlay;
	public StoragePaths database;
	// Thumbnails of the shown folder, by physical name
	public HashMap<String, Object> cache = new HashMap<String, Object>();
	public EntryClipboard exportSelection;
	// Items dragged or flying back after a drop
	public ArrayList<FileItemView> activeItems = new ArrayList<FileItemView>();
	public Handler handler;
	public Runnable delayedTask = new DeferredRefreshTask(this);
	public View rootView;
	Runnable checkRunnable = new DelayedCheckRunnable(this);
	Runnable completionTask = new DeferredRefreshTask(this);
	final TaskScheduler scheduler = new TaskScheduler();
	// Organize bar and export bar stay shown while their state lasts
	boolean keepOrganizeBarVisible = false;
	boolean keepExportBarVisible = false;
	// Physical names of the photo being imported
	NameEncoder directoryEncoder;
	NameEncoder fileNameEncoder;

	private ProgressDialog progress = null;
	/**
	 * Set by launchActivity, cleared only in onActivityResult.
	 */
	private Boolean launchingActivity = false;

	//----------------------------------------------------------------------------------------------
	// A name that stays the same on every call of one import
	static final class NameEncoder
	{
		private final String name;

		NameEncoder(String name)
		{
			this.name = name;
		}

		String encode()
		{
			return name;
		}
	}

	// Runs a task on the UI thread
	final class TaskScheduler
	{
		void schedule(Runnable task)
		{
			// handler exists only from onCreate on, so nothing may be scheduled earlier.
			handler.post(task);
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Set before anything below reads strings or dp values through AppContextHolder.
		AppContextHolder.setContext(this);
		database = StoragePaths.getInstance();
		exportSelection = new EntryClipboard();
		exportSelection.callback = this;
		handler = new Handler(this);
		// Dropbox sync progress arrives in handleMessage
		DropboxManager.progressMessenger = new Messenger(handler);

		// Every findViewById below needs this layout in place first.
		setContentView(R.layout.activity_file_browser);
		rootView = findViewById(R.id.activity_root_view);
		directories = (Directories) findViewById(R.id.directories);
		files = (Files) findViewById(R.id.files);
		overlay = (FileBrowserOverlay) findViewById(R.id.overlay);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new CenterEmptyFolderListener(this, rootView));
		View upgrade = findViewById(R.id.button_upgrade);
		upgrade.setOnClickListener(new UpgradeClickListener(this));
		// Since isLite is always true, the button shows exactly while nothing is purchased.
		upgrade.setVisibility((AppContextHolder.isLite() && !isPremium()) ? View.VISIBLE : View.GONE);

		directories.refresh();
		refreshFileList();
		// The folder rows exist before refreshList clears their export marks.
		refreshList();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A screen opened from here set its own context; this takes it back.
		AppContextHolder.setContext(this);
		DropboxManager.requestFinishAuth();
		// Undoes the disabling from prepareTransition when the screen comes back.
		AppContextHolder.enableViews((ViewGroup) rootView);
	}

	@Override
	public void onBackPressed()
	{
		// Back never leaves directly; it asks first with the quit dialog (11).
		showDialog(11);
	}

	//----------------------------------------------------------------------------------------------
	// Lists
	//----------------------------------------------------------------------------------------------

	// Both lists again after a change of the model
	public void updateViews()
	{
		directories.refresh();
		// Without a folder, the grid is left as it is.
		if (null != currentDirectory)
		{
			files.refresh();
		}
		overlay.refreshOverlays();
	}

	// The grid of the new current folder
	public void refreshFileList()
	{
		refreshTitle();
		if (null == currentDirectory)
		{
			showEmptyPlaceholder();
		}
		else
		{
			files.fadeOut();
		}
	}

	public void refreshTitle()
	{
		((TextView) findViewById(R.id.title)).setText((null == currentDirectory)
				? getString(R.string.app_name) : currentDirectory.getLogicalDirectoryName());
	}

	// Count of the export selection; the paste button shows in normal state while it holds photos
	public void refreshList()
	{
		int n = exportSelection.size();
		((TextView) findViewById(R.id.export_count)).setText(n + " " + getString(R.string.kPhotosSelected));
		findViewById(R.id.button_paste).setVisibility(
				(n > 0 && FileBrowserStates.eFileBrowserNormal == state) ? View.VISIBLE : View.GONE);
		// An emptied selection leaves no marks
		if (0 == n)
		{
			files.disableExportAll();
			clearFolderMarks();
		}
	}

	// No folder: an empty grid and the hint
	public void showEmptyPlaceholder()
	{
		files.releaseEntries();
		refreshTitle();
		findViewById(R.id.empty_folder).setVisibility(View.VISIBLE);
	}

	public void onNoEntries()
	{
		findViewById(R.id.empty_folder).setVisibility(View.VISIBLE);
	}

	public void onEntriesLoaded()
	{
		findViewById(R.id.empty_folder).setVisibility(View.GONE);
	}

	public void invalidateCache()
	{
		cache.clear();
	}

	// The screen takes no taps until the next screen is up
	public void prepareTransition()
	{
		AppContextHolder.disableViews((ViewGroup) rootView);
	}

	//----------------------------------------------------------------------------------------------
	// States: the organize bar and the export bar slide in and out
	//----------------------------------------------------------------------------------------------
	public void setState(FileBrowserStates newState)
	{
		// Repeating the current state is a no-op, so the bars do not slide twice and the grid is
		// not rebuilt.
		if (newState == state)
		{
			return;
		}
		state = newState;
		// At most one bar is kept; normal state hides both.
		keepOrganizeBarVisible = (FileBrowserStates.eFileBrowserOrganize == state);
		keepExportBarVisible = (FileBrowserStates.eFileBrowserExport == state);
		ViewGroup organizeBar = (ViewGroup) findViewById(R.id.organize_bar);
		ViewGroup exportBar = (ViewGroup) findViewById(R.id.export_bar);
		slideBar(organizeBar, keepOrganizeBarVisible, new HideViewOnAnimationEnd(this, organizeBar));
		slideBar(exportBar, keepExportBarVisible, new HideExportBarOnAnimationEnd(this, exportBar));
		// The grid is built again for the state; folders lose their export marks
		if (null != currentDirectory)
		{
			files.refresh();
		}
		clearFolderMarks();
		refreshList();
	}

	private void clearFolderMarks()
	{
		for (int i = 0; i < directories.container.getChildCount(); i++)
		{
			((FileItemView) directories.container.getChildAt(i)).setExport(false);
		}
	}

	private void slideBar(ViewGroup bar, boolean show, Animation.AnimationListener hideOnEnd)
	{
		// Nothing to do when the bar already has the wanted visibility; only VISIBLE counts as
		// shown, INVISIBLE and GONE as hidden.
		if (show == (View.VISIBLE == bar.getVisibility()))
		{
			return;
		}
		// Both directions travel 48 dp below the resting place in 300 ms, e.g. 96 px at density 2.
		int height = AppContextHolder.dpToPx(48);
		TranslateAnimation slide = show ? new TranslateAnimation(0, 0, height, 0)
				: new TranslateAnimation(0, 0, 0, height);
		slide.setDuration(300);
		if (show)
		{
			// A bar sliding in must be visible before its animation starts; one sliding out stays
			// visible until hideOnEnd runs.
			bar.setVisibility(View.VISIBLE);
		}
		else
		{
			slide.setAnimationListener(hideOnEnd);
		}
		bar.startAnimation(slide);
	}

	public void onOrganize(View v)
	{
		setState((FileBrowserStates.eFileBrowserOrganize == state)
				? FileBrowserStates.eFileBrowserNormal : FileBrowserStates.eFileBrowserOrganize);
	}

	// Leaving export state with a selection asks what to do with it
	public void onExport(View v)
	{
		if (FileBrowserStates.eFileBrowserExport != state)
		{
			setState(FileBrowserStates.eFileBrowserExport);
		}
		else
		{
			setState(FileBrowserStates.eFileBrowserNormal);
			// The state changes first, so dialog 19 opens over the normal grid with the export bar
			// already sliding out.
			if (exportSelection.size() > 0)
			{
				showDialog(19);
			}
		}
	}

	public void onShare(View v)
	{
		showDialog(16);
	}

	public void onPaste(View v)
	{
		showDialog(17);
	}

	//----------------------------------------------------------------------------------------------
	// Other screens
	//----------------------------------------------------------------------------------------------
	// Settings may restore photos or change the storage: the lists are drawn again on its result
	public void onSettings(View v)
	{
		startActivityForResult(new Intent(this, Settings.class), 103);
	}

	public void onSearch(View v)
	{
		startActivity(new Intent(this, Search.class));
	}

	public void onHelp(View v)
	{
		startActivity(new Intent(this, Help.class));
	}

	// The lite build offers no purchase: the prompt only tells what the full version adds
	public void onUpgrade(View v)
	{
		showDialog(20);
	}

	// The one purchase state is AppContextHolder's
	public boolean isPremium()
	{
		return !AppContextHolder.isLocked();
	}

	// One activity at a time; a result clears the guard
	public void launchActivity(Intent intent, int requestCode)
	{
		// A second launch while one is pending is dropped silently.
		if (!launchingActivity)
		{
			launchingActivity = true;
			// Any progress dialog goes away before the other screen covers this one.
			dismissProgress();
			startActivityForResult(intent, requestCode);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Import: the gallery picker, then ImportPhotoRunnable off the UI thread
	//----------------------------------------------------------------------------------------------
	public void onImport(View v)
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Any image type; the picked image comes back in onActivityResult under request 101.
		intent.setType("image/*");
		launchActivity(intent, 101);
	}

	// Import thread: names the new photo and adds it to the current folder
	public void beginImport()
	{
		// currentDirectory must be non-null by now, or this throws NullPointerException.
		directoryEncoder = new NameEncoder(currentDirectory.getPhysicalName());
		// A fresh token is the photo's physical name; the encoders keep it for cancelImport.
		fileNameEncoder = new NameEncoder(new TokenGenerator().getToken());
		// The logical name is the current date and time in the short locale format.
		database.addEntry(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()),
				fileNameEncoder.encode(), directoryEncoder.encode(), false);
	}

	// UI thread, after a failed import: the photo that beginImport added goes again
	public void cancelImport()
	{
		// Null means beginImport has not named a photo yet, or the import was already cancelled,
		// so there is nothing to undo.
		if (null != fileNameEncoder)
		{
			database.removeEntry(fileNameEncoder.encode(), directoryEncoder.encode());
			database.updateFolder(directoryEncoder.encode(), true);
			// Cleared so a second cancel cannot remove the entry twice.
			fileNameEncoder = null;
			files.refresh();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result, a cancelled one included, releases the guard set by launchActivity.
		launchingActivity = false;
		// Only a successful pick that returns data imports; a cancel just releases the guard.
		if (101 == requestCode && RESULT_OK == resultCode && null != data)
		{
			// The first photo gets a folder
			if (null == currentDirectory)
			{
				database.addFolder(getString(R.string.kFolderDefaultName), new TokenGenerator().getToken(), false);
				directories.refresh();
			}
			progress = ProgressDialog.show(this, null, getString(R.string.kPleaseWait), true);
			// Reset before the thread starts, so cancelImport undoes nothing until beginImport has
			// run.
			fileNameEncoder = null;
			new Thread(new ImportPhotoRunnable(this, data.getData(), this)).start();
		}
		else if (102 == requestCode && null != data)
		{
			// Back from the editor: the photo is read again and queued for Dropbox
			String file = data.getStringExtra("fA");
			String directory = data.getStringExtra("dA");
			database.refreshEntry(cache, file, directory);
			DropboxManager.requestUpload(file, directory, null);
			files.refresh();
		}
		else if (103 == requestCode)
		{
			// Request 103 redraws both lists whatever its result code.
			updateViews();
		}
	}

	//----------------------------------------------------------------------------------------------
	// Busy indicator of the clipboard operations, polled by checkRunnable
	//----------------------------------------------------------------------------------------------
	public void showBusy()
	{
		progress = ProgressDialog.show(this, null, getString(R.string.kPleaseWait), true);
		// The first check comes after 100 ms; the progress dialog stays up until dismissProgress.
		rootView.postDelayed(checkRunnable, 100);
	}

	public boolean isLoading()
	{
		// True from showBusy or an import until dismissProgress.
		return null != progress;
	}

	public void dismissProgress()
	{
		if (null != progress)
		{
			progress.dismiss();
			progress = null;
		}
	}

	// Buttons of the clipboard dialog (17): move, copy or delete the selection
	public void moveSelection()
	{
		exportSelection.moveAll();
	}

	public void copySelection()
	{
		exportSelection.copyAll();
	}

	public void askDeleteSelection()
	{
		showDialog(18);
	}

	// Confirmed delete of the selection (18)
	public void confirmAction()
	{
		exportSelection.deleteAll();
	}

	//----------------------------------------------------------------------------------------------
	// Dropbox sync progress: 1000 start, 1001 progress (arg2 %), 1002 done, 1003 ended on an error
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean handleMessage(Message message)
	{
		TextView sync = (TextView) findViewById(R.id.sync_progress);
		// Start and progress both show arg2 as a percent; any other kind, unknown ones included,
		// hides the line.
		if (1000 == message.arg1 || 1001 == message.arg1)
		{
			sync.setText(getString(R.string.kSynchronizing) + " " + message.arg2 + "%");
			sync.setVisibility(View.VISIBLE);
		}
		else
		{
			sync.setVisibility(View.GONE);
		}
		// Done and error both reload the lists, since the sync may have changed files.
		if (1002 == message.arg1 || 1003 == message.arg1)
		{
			updateViews();
		}
		if (1003 == message.arg1)
		{
			// Ended without an account: offer to connect again
			if (!DropboxManager.linked)
			{
				showDialog(21);
			}
		}
		return true;
	}

	//----------------------------------------------------------------------------------------------
	// Dialogs
	//----------------------------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (11 == id)
		{
			// Quit is a plain alert, returned before the custom layout is inflated;
			// onPrepareDialog skips it too.
			return new AlertDialog.Builder(this)
					.setMessage(R.string.kQuit)
					.setPositiveButton(android.R.string.ok, new FinishAffinityClickListener(this))
					.setNegativeButton(android.R.string.cancel, new DismissAndPostListener(this))
					.create();
		}
		View view = getLayoutInflater().inflate(R.layout.custom_dialog, null);
		// delete and ok start hidden; button() shows only the ones a dialog uses.
		view.findViewById(R.id.delete).setVisibility(View.GONE);
		view.findViewById(R.id.ok).setVisibility(View.GONE);
		// The message, or the name field of 12 and 13, takes the dialog's id
		TextView content = (12 == id || 13 == id) ? new EditText(this) : new TextView(this);
		// onPrepareDialog finds this view through dialog.findViewById(id), so ids 12 to 21 must
		// not clash with ids in the layout.
		content.setId(id);
		content.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		((RelativeLayout) view.findViewById(R.id.content_group)).addView(content, params);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
		switch (id)
		{
		case 12:
		case 13:
			content.setOnFocusChangeListener(new SoftInputFocusListener(this, dialog));
			button(view, R.id.ok, 0, new FolderNameInputListener(this, (EditText) content, 12 == id, dialog));
			button(view, R.id.cancel, 0, new DismissAlertListener(this, dialog));
			break;
		case 14:
			button(view, R.id.ok, R.string.kRename, new DialogChoiceListener(this, true, dialog));
			button(view, R.id.ok_red, R.string.kNewFolder, new DialogChoiceListener(this, false, dialog));
			button(view, R.id.delete, 0, new RemoveEntryListener(this, true, dialog));
			button(view, R.id.cancel, 0, new CloseDialogListener(this, dialog));
			break;
		case 15:
			button(view, R.id.delete, 0, new RemoveEntryListener(this, false, dialog));
			button(view, R.id.cancel, 0, new CloseDialogListener(this, dialog));
			break;
		case 16:
			button(view, R.id.ok, R.string.kShare, new CommitDialogListener(this, dialog));
			button(view, R.id.delete, R.string.kClear, new ClearDialogListener(this, dialog));
			button(view, R.id.cancel, 0, new DismissAlertListener(this, dialog));
			break;
		case 17:
			button(view, R.id.ok, R.string.kMoveHere, new DismissDialogAfterMove(this, dialog));
			button(view, R.id.ok_red, R.string.kCopyHere, new DismissDialogAfterCopy(this, dialog));
			button(view, R.id.delete, 0, new DismissDialogAfterDeleteRequest(this, dialog));
			button(view, R.id.cancel, 0, new CloseDialogListener(this, dialog));
			break;
		case 18:
			button(view, R.id.ok_red, R.string.kDeleteMsg, new ConfirmDismissListener(this, dialog));
			button(view, R.id.cancel, 0, new DismissAlertListener(this, dialog));
			break;
		case 19:
			button(view, R.id.ok, R.string.kShare, new DialogActionListener(this, dialog));
			button(view, R.id.delete, R.string.kClear, new ClearAndDismissListener(this, dialog));
			button(view, R.id.cancel, 0, new CloseDialogListener(this, dialog));
			break;
		case 20:
			// Only an OK button: the upgrade prompt has nothing to cancel.
			view.findViewById(R.id.cancel).setVisibility(View.GONE);
			button(view, R.id.ok, 0, new DismissAlertListener(this, dialog));
			break;
		case 21:
			button(view, R.id.ok, 0, new DropboxConnectListener(this, dialog));
			button(view, R.id.cancel, 0, new CloseDialogListener(this, dialog));
			break;
		default:
			// Unknown ids give no dialog; the inflated view is dropped.
			return null;
		}
		// The views exist from now on, for onPrepareDialog
		dialog.create();
		return dialog;
	}

	private void button(View view, int id, int text, View.OnClickListener listener)
	{
		Button button = (Button) view.findViewById(id);
		button.setVisibility(View.VISIBLE);
		// 0 keeps the layout's own label.
		if (0 != text)
		{
			button.setText(text);
		}
		button.setOnClickListener(listener);
	}

	// Title and text of a dialog for the entry or selection it is shown for
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (11 == id)
		{
			return;
		}
		// Both tables are indexed by id - 12 and cover ids 12 to 21 in order; a new dialog id
		// needs an entry in each.
		String selection = exportSelection.size() + " " + getString(R.string.kPhotosSelected);
		// Entry-based titles fall back to an empty string while nothing is selected.
		String[] titles = { getString(R.string.kRename), getString(R.string.kNewFolder),
				selectedEntry == null ? "" : selectedEntry.getLogicalDirectoryName(),
				selectedEntry == null ? "" : selectedEntry.getLogicalDirectoryName(),
				getString(R.string.kExport), currentDirectory == null ? "" : currentDirectory.getLogicalDirectoryName(),
				getString(R.string.kDeleteMsg), getString(R.string.kExport),
				getString(R.string.kUpgrade), getString(R.string.kDropbox) };
		// For 12, the rename field starts with the entry's current name; 13 starts empty.
		String[] texts = { titles[2], "", "", getString(R.string.kDeleteFolder), selection, selection,
				getString(R.string.kDeleteSelection), selection, getString(R.string.kFullVersionOnly),
				getString(AppContextHolder.isSecondaryMode() ? R.string.kDB2 : R.string.kDB0) };
		((TextView) dialog.findViewById(R.id.title_text)).setText(titles[id - 12]);
		((TextView) dialog.findViewById(id)).setText(texts[id - 12]);
	}
}
