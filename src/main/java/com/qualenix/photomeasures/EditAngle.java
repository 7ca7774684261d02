/*
 * Activity that edits a Measure's main text, comment and unit; a segmented control picks the unit,
 * 8 or 0. onCreate loads the measure from the "PK" entry, taken from the intent's "PrimBundle"
 * extra or from saved state after recreation, and finishes at once if none is found. It then wires
 * the fields and the extra key buttons and calls populateViews, which fills the fields and sets
 * the result. saveChanges, an override, writes the fields back into the same measure object.
 */
package com.qualenix.photomeasures;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.BackButtonHandlerLayout;
import com.qualenix.utils.ErrorReporter;
import com.qualenix.utils.SegmentedControl;

//--------------------------------------------------------------------------------------------------
public class EditAngle extends BaseActivity 
{
	//--------------------------------------------------------------------------------------------------
	private Measure measure;
	
	//--------------------------------------------------------------------------------------------------
	private void setupFocusListener(EditText edit)
	{
		// A null field gets no listeners.
		if(edit == null)
			return;
		
		MeasureFocusListener focusListener = new MeasureFocusListener(this);
		edit.setOnFocusChangeListener(focusListener);
		// setImeAction only has an effect on Ice Cream Sandwich and later.
		setImeAction(edit);
    }
	
	//--------------------------------------------------------------------------------------------------
	private void populateViews()
	{
		EditText measureEdit = (EditText) findViewById(R.id.measure_edit_text);
		measureEdit.setText("");
		// The main text is shown only if it differs from defaultText, ignoring case; mainText "?"
		// with defaultText "?" leaves the field empty.
		if(!measure.mainText.equalsIgnoreCase(measure.defaultText))
			measureEdit.append(measure.mainText);
		
		EditText commentEdit = (EditText) findViewById(R.id.comment_edit_text);
		commentEdit.setText("");
		commentEdit.append(measure.customText);
		
		// unit 8 stands for degrees
		SegmentedControl segment = (SegmentedControl) findViewById(R.id.unit);
		// Any unit other than 8 shows as none, and saveChanges stores none as 0, so such values
		// become 0 after a save.
		if(measure.unit != 8)
			segment.check(R.id.unit_none);
		else
			segment.check(R.id.unit_deg);
		
		// hand the measure back to our caller
		Intent intent = new Intent();
		// The result carries the measure under the same keys onCreate reads, so the caller can
		// unpack it the same way.
		Bundle bundle = new Bundle();
		bundle.putParcelable("PK", measure);
		intent.putExtra("PrimBundle", bundle);
		setResult(RESULT_OK, intent);
		
		// The delayed refocus runs only below Ice Cream Sandwich; later versions get the editor
		// action listener in setImeAction instead.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			scheduleFocus();
	}
	
	//--------------------------------------------------------------------------------------------------
	protected void setImeAction(EditText view)
	{
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			int options = view.getImeOptions();
			// The no-extract flag is ORed into the existing options, keeping them, so the keyboard
			// does not switch to a full-screen editor.
			view.setImeOptions(options|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			MeasureEditorActionListener editorListener = new MeasureEditorActionListener(this);
			view.setOnEditorActionListener(editorListener);
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	protected void setupKeyboardButtons()
	{
		try
		{
			// The buttons are wired in order. If one is missing, the exception is reported and the
			// buttons after it stay unwired.
			findViewById(R.id.button_keyboard_slash).setOnClickListener(new SlashKeyListener(this));
			findViewById(R.id.button_keyboard_space).setOnClickListener(new SpaceKeyListener(this));
			findViewById(R.id.button_keyboard_minus).setOnClickListener(new MinusKeyListener(this));
			findViewById(R.id.button_keyboard_diameter).setOnClickListener(new DiameterKeyListener(this));
		}
		catch(Exception ex)
		{
			ErrorReporter.report(ex);
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	protected void scheduleFocus()
	{
		try
		{
			// put the focus back in the first view
			EditText edit = (EditText) findViewById(R.id.measure_edit_text);
			// The runnable runs 200 ms later on the field's handler.
			edit.postDelayed(new FocusMeasureRunnable(this, edit), 200);
		}
		catch(Exception ex)
		{
			ErrorReporter.report(ex);
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	// public
	//--------------------------------------------------------------------------------------------------
	public void onButtonSlash(View sender)
	{
		// Each key button appends at the end of whichever field has focus, not at the cursor. If
		// focus is not on an EditText, the press is ignored.
		View edit = getCurrentFocus();
		if(edit instanceof EditText)
		{
			EditText text = (EditText) edit;
			text.append("/");
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	public void onButtonSpaceBar(View sender)
	{
		View edit = getCurrentFocus();
		if(edit instanceof EditText)
		{
			EditText text = (EditText) edit;
			text.append(" ");
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	public void onButtonMinus(View sender)
	{
		View edit = getCurrentFocus();
		if(edit instanceof EditText)
		{
			EditText text = (EditText) edit;
			text.append("-");
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	public void onButtonDiameter(View sender)
	{
		View edit = getCurrentFocus();
		if(edit instanceof EditText)
		{
			EditText text = (EditText) edit;
			// U+2205 is the empty set sign, inserted as the diameter mark.
			text.append("\u2205");
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	// protected
	//--------------------------------------------------------------------------------------------------
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		
		// Fullscreen is set before setContentView is called.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Boolean success = false;
		// Null saved state means a fresh start from the intent. Otherwise the measure saved in
		// onSaveInstanceState is used and the intent is ignored.
		if(savedInstanceState == null)
		{
			// we were called by intent, reading parameters from the bundle
			Intent intent = getIntent();
			Bundle bundle = intent.getBundleExtra("PrimBundle");
			success = loadMeasure(bundle);
		}
		else
			success = loadMeasure(savedInstanceState);
		if(!success)
		{
			// Without a measure the activity closes before any layout or context is set.
			finish();
			return;
		}
		AppContextHolder.setContext(this);
		
		setContentView(R.layout.edit_angle);
		initLayout();
		
		((BackButtonHandlerLayout) findViewById(R.id.main_view)).activity = this;
		
		EditText measureEdit = (EditText) findViewById(R.id.measure_edit_text);
		setupFocusListener(measureEdit);
		// The measure field takes focus first, so typing starts there.
		measureEdit.requestFocus();
		
		EditText commentEdit = (EditText) findViewById(R.id.comment_edit_text);
		setImeAction(commentEdit);
		
		setupKeyboardButtons();
		populateViews();
	}
	
	//--------------------------------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Besides the views' own state, only the measure is saved, under the same "PK" key that
		// loadMeasure reads.
		outState.putParcelable("PK", measure);
	}
	
	//--------------------------------------------------------------------------------------------------
	@Override
	protected void saveChanges()
	{
		try
		{
			EditText mainCommentEdit = (EditText) findViewById(R.id.measure_edit_text);
			measure.mainText = mainCommentEdit.getText().toString();
			// This editor always clears subText.
			measure.subText = "";
			
			EditText customCommentEdit = (EditText) findViewById(R.id.comment_edit_text);
			measure.customText = customCommentEdit.getText().toString();
			
			SegmentedControl segment = (SegmentedControl) findViewById(R.id.unit);
			if(segment.getCheckedRadioButtonId() == R.id.unit_deg)
				measure.unit = 8;
			else
				measure.unit = 0;
			
			// Since subText was just cleared, only mainText decides showMain. For example, an
			// empty main text with comment "note" gives showMain false, showCustom true and
			// defaultText "?".
			if(measure.mainText.length() > 0 || measure.subText.length() > 0)
			{
				measure.showMain = true;
				measure.defaultText = "?";
			}
			else
				measure.showMain = false;

			if(measure.customText.length() > 0)
			{
				measure.showCustom = true;
				measure.defaultText = "?";
			}
			else
				measure.showCustom = false;
		}
		catch(Exception ex)
		{
			// Fields assigned before a failure keep their new values.
			ErrorReporter.report(ex);
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	// private
	//--------------------------------------------------------------------------------------------------
	private Boolean loadMeasure(Bundle bundle)
	{
		// Returns false when the bundle is null or holds no measure under "PK".
		if(bundle != null)
		{
			measure = (Measure) bundle.getParcelable("PK");
			if(measure != null)
				return true;
		}
		return false;
	}
}
