/*
 * Runs the screen that edits one text label drawn over a photo. onCreate takes the Text, the full
 * primitive list, the image's file name, directory and ImageData from the "PrimBundle" intent
 * extra or from saved state. setupViews then loads the background bitmap into the preview and
 * wires up the edit field, the size bar and the arrow buttons. The helper listener classes write
 * each change straight into the shared text object and repaint the preview. saveChanges sends the
 * edited Text back under "PK" inside a "PrimBundle" extra only when confirmed is true; otherwise
 * it sends RESULT_CANCELED.
 */
package com.qualenix.photomeasures;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.Action;
import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.BackButtonHandlerLayout;
import com.qualenix.utils.ErrorReporter;
import com.qualenix.utils.ImageData;
import com.qualenix.utils.ImageProcessor;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EditTextBox extends BaseActivity implements Action {

	/**
	 * Package-visible because the listener classes change its rawText, scale and dirty fields
	 * directly.
	 */
	Text text;
	/**
	 * Handed to the preview so the label is drawn among the other primitives.
	 */
	private ArrayList<Primitive> primitives;
	PrimitivePreview preview;
	private EditText editText;
	private String fileName;
	private String directory;
	private ImageData imageInfo;
	private Bitmap background;
	/**
	 * Decides which result saveChanges sends; it stays false until setupViews finishes, so a
	 * screen that failed to set up never returns RESULT_OK.
	 */
	private Boolean confirmed = false;
	/**
	 * The date/time buttons and the arrow buttons; FocusToggleListener shows one group and hides
	 * the other as the edit field gains or loses focus.
	 */
	View timeGroup;
	View arrowsGroup;

	/**
	 * Looks the field up again instead of using the editText field, and returns quietly if the
	 * layout has no such view.
	 */
	private void clearEditFocus() {
		EditText editText = (EditText) findViewById(R.id.edit_text);
		if (editText==null) return;
		editText.clearFocus();
	}

	private void setupViews() {
		Boolean ok = false;
		Intent intent = null;
		try {
			preview = (PrimitivePreview) findViewById(R.id.text_preview);
			editText = (EditText) findViewById(R.id.edit_text);
			arrowsGroup=findViewById(R.id.arrows_group);
			timeGroup=findViewById(R.id.time_group);

			background = ImageProcessor.loadBitmap(fileName, directory, true);
			// A null bitmap is turned into an exception so that the same catch and finally path
			// reports it and cancels the screen.
			if (background == null) throw new IOException ();
			if (preview!= null) {
				preview.setBackground(background);
				preview.setImageInfo(imageInfo);
				preview.setPrimitiveList(primitives);
				preview.setSelection(text, text.firstPoint, text.secondPoint);
			}
			// The text is filled in before the TextChangeWatcher is attached below, so loading it
			// does not mark the label dirty.
			editText.setText("");
			if (text.rawText != null)
				editText.append(text.rawText);

			// Get the extra stuff like text size
			SeekBar textSize = (SeekBar) findViewById(R.id.text_size);
			// Progress 0..430 maps to scale 0.7..5.0 through scale = 0.7 + progress/100; for
			// example, scale 1.2 gives (1.2-0.7)*100, about 50 after the int cast truncates it.
			textSize.setMax(430);
			textSize.setProgress((int)((text.scale-0.7f)*100));
			textSize.setOnSeekBarChangeListener(new TextSizeSeekListener(this));

			TextView title = (TextView) findViewById(R.id.arrows_text);

			int arrowCount = (text.arrows!=null) ? text.arrows.size():0;
			title.setText(AppContextHolder.getString(R.string.kArrow)+": "+arrowCount);
			updateArrowButtons();

			bindButtons();
			editText.addTextChangedListener(new TextChangeWatcher(this));
			editText.setOnFocusChangeListener(new FocusToggleListener(this));

			// Reaching this point arms confirmed; a later cancel clears it so saveChanges reports
			// RESULT_CANCELED.
			confirmed = true;
			ok=true;
		} catch (Exception e) {
			ErrorReporter.report(e);
		} finally {
			// Any failure above, including a missing view or bitmap, ends the screen with
			// RESULT_CANCELED and an empty intent.
			if (!ok) {
				intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		}
	}

	/**
	 * Keeps the arrow count between 0 and 9. With 0 arrows the minus button is disabled and grey,
	 * and with 9 or more the plus button is. Otherwise both buttons are blue and enabled. It also
	 * refreshes the count label.
	 */
	private void updateArrowButtons() {
		int arrowCount = text.arrows!=null ? text.arrows.size():0;
		TextView title = (TextView) findViewById(R.id.arrows_text);
		if (title != null)
			title.setText(AppContextHolder.getString(R.string.kArrow)+": "+arrowCount);

		Button arrowMinusButton = (Button) findViewById(R.id.button_arrow_minus);
		if (arrowMinusButton != null) {
			if (arrowCount<=0) {
				arrowMinusButton.setEnabled(false);
				arrowMinusButton.setTextColor(getApplication().getResources().getColor(R.color.button_grey_light));
				arrowMinusButton.setBackground(getResources().getDrawable(R.drawable.greyborderbutton));
			} else {
				arrowMinusButton.setEnabled(true);
				arrowMinusButton.setTextColor(getApplication().getResources().getColor(R.color.button_blue));
				arrowMinusButton.setBackground(getResources().getDrawable(R.drawable.blueborderbutton));
			}
		}
		Button arrowPlusButton = (Button) findViewById(R.id.button_arrow_plus);
		if (arrowPlusButton != null) {
			if (arrowCount>=9) {
				arrowPlusButton.setEnabled(false);
				arrowPlusButton.setTextColor(getApplication().getResources().getColor(R.color.button_grey_light));
				arrowPlusButton.setBackground(getResources().getDrawable(R.drawable.greyborderbutton));
			} else {
				arrowPlusButton.setEnabled(true);
				arrowPlusButton.setTextColor(getApplication().getResources().getColor(R.color.button_blue));
				arrowPlusButton.setBackground(getResources().getDrawable(R.drawable.blueborderbutton));
			}
		}
	}

	/**
	 * Each arrow change marks the label dirty, repaints the preview and refreshes the buttons so
	 * the 0..9 limits apply at once.
	 */
	public void arrowAdd(View v){
		text.addArrow();
		text.dirty = true;
		preview.invalidate();
		updateArrowButtons();
	}

	/**
	 * Mirror of arrowAdd; the minus button is disabled at 0, which keeps it from being pressed
	 * with no arrows.
	 */
	public void arrowRemove(View v){
		text.removeLastArrow();
		text.dirty = true;
		preview.invalidate();
		updateArrowButtons();
	}

	/**
	 * Clearing confirmed before finishing makes saveChanges send RESULT_CANCELED instead of the
	 * edited text.
	 */
	public void onButtonCancel(View v){
		confirmed = false;
		finish();
	}

	/**
	 * Appends today's date in the default locale's format, plus a trailing space, to whichever
	 * EditText holds focus; it does nothing when focus is elsewhere.
	 */
	public void onButtonDate(View v) {
		View focus = getCurrentFocus();
		if (focus instanceof EditText) {
			EditText editText = (EditText)focus;
			DateFormat df = DateFormat.getDateInstance();
			Date date=new Date();
			editText.append(df.format(date)+" ");
		}
		
	}

	/**
	 * Leaves confirmed unchanged, so after a successful setup saveChanges reports RESULT_OK with
	 * the edited text.
	 */
	public void onButtonOk(View v){
		finish();
	}

	/**
	 * Same as onButtonDate but appends the current time.
	 */
	public void onButtonTime(View v) {View focus = getCurrentFocus();
	if (focus instanceof EditText) {
		EditText editText = (EditText)focus;
		DateFormat df = DateFormat.getTimeInstance();
		Date date=new Date();
		editText.append(df.format(date)+" ");
	}
	}


	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Boolean ok = false;

		// Determine whether we are creating a new window or re-creating one
		// that was already closed for some reason
		if (savedInstanceState == null)
			ok = restoreState(getIntent().getBundleExtra("PrimBundle"));
		else
			ok = restoreState(savedInstanceState);
		// When restoreState gets no bundle at all, the activity finishes before any layout is
		// inflated.
		if (ok) {
			AppContextHolder.setContext(this);

			setContentView(R.layout.edit_text);
			initLayout();
			BackButtonHandlerLayout mainView = (BackButtonHandlerLayout) findViewById(R.id.main_view);
			if (mainView != null) {
				// Registers this activity as the layout's back-press Action; its execute clears
				// the edit focus.
				mainView.activity = this;
				mainView.backPressListener = this;
			}
			// Must run after setContentView, since it looks up views in the inflated layout.
			setupViews();
		} else
			finish();
	}


	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// These keys must match the ones read in restoreState and the ones in the incoming
		// PrimBundle extra.
		state.putParcelable("PK", text);
		state.putParcelableArrayList("PKS", primitives);
		state.putString("DIN", directory);
		state.putString("FIN", fileName);
		state.putParcelable("IIN", imageInfo);
	}

	/**
	 * Returns false only when the bundle itself is null; otherwise it copies all five fields out
	 * of it.
	 */
	private Boolean restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			text = savedInstanceState.getParcelable("PK");
			primitives = savedInstanceState.getParcelableArrayList("PKS");
			directory = savedInstanceState.getString("DIN");
			fileName = savedInstanceState.getString("FIN");
			imageInfo = savedInstanceState.getParcelable("IIN");
			if (text == null || primitives == null || directory == null || fileName == null) {
				// Incomplete state is still accepted
				return true;
			}
			else return true;
		} else return false;
	}

	@Override
	protected void saveChanges() {
		try {
			Intent intent = null;
			// Null-safe check on the boxed flag; any other state sends RESULT_CANCELED with no
			// data.
			if (confirmed != null && confirmed==true) {
				intent = new Intent();
				Bundle data = new Bundle();
				data.putParcelable("PK", text);
				intent.putExtra("PrimBundle", data);
				setResult(RESULT_OK, intent);
			} else
				setResult(RESULT_CANCELED);

		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	// ======== Bind Buttons ========
	protected void bindButtons() {
		// If the cancel view is missing, the exception is only reported and the ok button is not
		// bound either.
		try {
			findViewById(R.id.cancel).setOnClickListener(new TextBoxCancelClickListener(this));
			findViewById(R.id.ok).setOnClickListener(new TextBoxOkClickListener(this));

		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	@Override
	public void execute() {
		// Clearing focus fires FocusToggleListener, which hides the time group and shows the
		// arrows group again.
		clearEditFocus();
	}

	@Override
	public void onBackgroundClick(View v) {
	}
}
