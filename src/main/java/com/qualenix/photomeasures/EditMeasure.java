/*
 * Lets the user edit one Measure's text, unit, comment and visibility, starting from a Measure
 * parcel stored under "PK" inside the intent's "PrimBundle" extra or, after recreation, from saved
 * state. onCreate restores the measure, builds the layout and wires focus, editor-action,
 * custom-key and unit listeners. Only then does it call populateFields, so the radio checks made
 * while filling the form reach the unit listeners. saveChanges later copies the fields back into
 * the same measure object, choosing between the single text field and the split feet and inches
 * fields from the selected unit radios.
 */
package com.qualenix.photomeasures;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.BackButtonHandlerLayout;
import com.qualenix.utils.ErrorReporter;
import com.qualenix.utils.SegmentedControl;

public class EditMeasure extends BaseActivity
{
	/**
	 * Restored from the incoming bundle or saved state; populateFields reads it and saveChanges
	 * writes the edits back into it, so it must be non-null before either runs, which onCreate
	 * ensures by finishing otherwise.
	 */
	private	Measure			measure;
	/**
	 * Seeded from measure.unit in populateFields; saveChanges stores it as the measure's unit for
	 * every choice except the feet-and-inches case, so there it, not the unit radios, decides the
	 * saved unit.
	 */
	int						unitCode;			//	unit of the measure being edited

	Boolean 	feetInches = false;		//	are we feet and inches or what?
	
	/**
	 * Maps the checked unit-type and unit buttons to a numeric unit code. Under imperial, unit0,
	 * unit1 and unit3 give 4, 5 and 7; under metric, unit0 to unit3 give 1, 2, 3 and 9; any other
	 * type counts as symbols, where unit0, unit1 and unit2 give 10, 8 and 11. For example imperial
	 * with unit1 yields 5. Imperial unit2 has no branch here and, like any unmatched unit button,
	 * falls through to 0.
	 */
	final int getSelectedUnit()
	{
        RadioGroup		unitType = (SegmentedControl) findViewById( R.id.unit_type);
        RadioGroup 		unit = (SegmentedControl) findViewById( R.id.unit);
        int				selectedType = unitType.getCheckedRadioButtonId();
        int				selectedUnit = unit.getCheckedRadioButtonId();
        
        if( R.id.unit_imperial == selectedType ) {
        	if( R.id.unit0 == selectedUnit )			return 4;
        	else if( R.id.unit1 == selectedUnit )		return 5;
        	else if( R.id.unit3 == selectedUnit )		return 7;
        } else if( R.id.unit_metric == selectedType ) {
        	if( R.id.unit0 == selectedUnit )			return 1;
        	else if( R.id.unit1 == selectedUnit )		return 2;
        	else if( R.id.unit2 == selectedUnit )		return 3;
        	else if( R.id.unit3 == selectedUnit )		return 9;
        } else {	//	unit_symbols
        	if( R.id.unit0 == selectedUnit )			return 10;
        	else if( R.id.unit1 == selectedUnit )		return 8;
        	else if( R.id.unit2 == selectedUnit )		return 11;
        }
        
        return 0;	//	shouldn't happen unless bad flag
    }
	
	/**
	 * Fills the form from measure and sets the unit-type radio; the main text is left out whenever
	 * it equals the measure's default text, compared ignoring case, so the default never appears
	 * as typed input.
	 */
	private void populateFields()
	{
        EditText		measureText;

        measureText = (EditText) findViewById( R.id.measure_edit_text);
        // Each field is cleared before append, so text already in the view is replaced rather than
        // extended.
        measureText.setText("");
    	// The same main text goes into both the single field and the feet field below, so
    	// whichever layout the chosen unit shows is already filled.
    	if( ! measure.mainText.equalsIgnoreCase( measure.defaultText ) )
        {
        	measureText.append( measure.mainText );
        	feetInches = false;
        }

        //	the feet entry
        measureText = (EditText) findViewById( R.id.measure_edit_text_ft);
        measureText.setText("");
    	if( ! measure.mainText.equalsIgnoreCase( measure.defaultText ) )
        {
        	measureText.append( measure.mainText );
        	feetInches = true;
        }
        
        measureText = (EditText) findViewById( R.id.measure_edit_text_in);
        measureText.setText("");
    	// The inches field is filled only from subText, which saveChanges empties for every unit
    	// except the feet-and-inches case.
    	if( measure.subText.length() > 0 )
        {
        	measureText.append( measure.subText );
        	feetInches = true;
        }
        
        measureText = (EditText) findViewById( R.id.comment_edit_text);
        measureText.setText("");
    	measureText.append( measure.customText );

        unitCode = measure.unit;	//	remember in case toggling
        RadioGroup		unitType = (SegmentedControl) findViewById( R.id.unit_type);
        // Codes 1, 2, 3 and 9 select the metric group and 4 to 7 the imperial group; every other
        // value, including 0, 8, 10 and 11, falls to symbols. Unit 6, which saveChanges writes for
        // split feet and inches, lands on imperial. Because setupUnitListeners has already run,
        // each check here reaches the unit-type listener.
        switch( measure.unit )
        {
        	case 1:
        	case 2:
        	case 3:
        	case 9:
        	{
        		unitType.check( R.id.unit_metric);
	            break;
	         }
        	case 4:
        	case 5:
        	case 6:
        	case 7:
        	{
        		unitType.check( R.id.unit_imperial);
	            break;
	        }
        	default:
	        {
	        	unitType.check( R.id.unit_symbols);
	        }
        }
        
        RadioGroup		visibilityType = (SegmentedControl) findViewById( R.id.visible);
        // Visibility 1 checks the on button; any other value, including 2, checks off, matching
        // saveChanges, which writes only 1 or 2.
        if( measure.visibility == 1 )
            visibilityType.check( R.id.visible_on);
        else
        	visibilityType.check( R.id.visible_off);
    	
    	// An OK result carrying the measure under "PK" inside "PrimBundle", the same layout
    	// onCreate reads, is in place from the moment the form is filled, before any edit.
    	Intent     intent = new Intent();
        Bundle 	bundle = new Bundle();
        bundle.putParcelable( "PK", measure);
        intent.putExtra( "PrimBundle", bundle);
        setResult( Activity.RESULT_OK, intent);
	}

    /**
     * Both listeners get this activity; the unit-type one is also handed the unit control.
     */
    private void setupUnitListeners()
    {
    	//	set event handlers for unit type, this also reformats
        RadioGroup		unitType = (SegmentedControl) findViewById( R.id.unit_type);
        SegmentedControl		unit = (SegmentedControl) findViewById( R.id.unit);
        unit.setOnCheckedChangeListener( new UnitChangeListener(this) );
        unitType.setOnCheckedChangeListener( new UnitTypeChangeListener(this,unit) );
    }
    
    /**
     * All four lookups share one try, so if one throws the remaining keys are not wired; the
     * exception is reported, not rethrown.
     */
    protected void setupKeyboardListeners()
    {
        try
        {
	    	//	buttons in our custom keyboard	//
	        findViewById( R.id.button_keyboard_slash).setOnClickListener( new SlashKeyListener(this) );
	        findViewById( R.id.button_keyboard_space).setOnClickListener( new SpaceKeyListener(this) );
	        findViewById( R.id.button_keyboard_minus).setOnClickListener( new MinusKeyListener(this) );
	        findViewById( R.id.button_keyboard_diameter).setOnClickListener( new DiameterKeyListener(this) );
        }
        catch( Exception e )
        {
            ErrorReporter.report( e);
		}
    }
    
    /**
     * Each custom key appends its character to the end of whichever view has focus, not at the
     * cursor, and does nothing when the focus is not an EditText.
     */
    public void onButtonDiameter( View target)
    {
		View focus = getCurrentFocus();
		if( focus instanceof EditText )
			((EditText) focus).append( "\u2205" );
   }
    
    public void onButtonMinus( View target)
    {
		View focus = getCurrentFocus();
		if( focus instanceof EditText )
			((EditText) focus).append( "-" );
   }

    public void onButtonSlash( View target)
    {
		View focus = getCurrentFocus();
		if( focus instanceof EditText )
			((EditText) focus).append( "/" );
   }
    
   public void onButtonSpaceBar( View target)
    {
		View focus = getCurrentFocus();
		if( focus instanceof EditText )
			((EditText) focus).append( " " );
   }

	/////////////////////////////////////////////////////////////////////
	// Lifecycle
    @SuppressLint("InlinedApi")
	@Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Boolean		okay = false;
        
        // A null savedInstanceState means a fresh start, so the measure comes from the launching
        // intent; otherwise it comes from the "PK" entry onSaveInstanceState wrote. A missing
        // bundle or measure ends the activity before any layout is set.
        if( savedInstanceState == null ) {
	        Intent 		intent = getIntent();
	        Bundle      bundle = intent.getBundleExtra( "PrimBundle");
	        if( bundle != null )
	            okay = restoreMeasure( bundle);
	        else
	        	okay = false;
        } else {
 	        okay = restoreMeasure( savedInstanceState);
       }

        if( okay ) {
	        // setContentView must precede every findViewById below, and populateFields runs last
	        // so the listeners wired before it are already in place.
	        AppContextHolder.setContext(this);
	        setContentView( R.layout.edit_measure);
	
	        initLayout();
	
	        BackButtonHandlerLayout backLayout = (BackButtonHandlerLayout) findViewById( R.id.main_view);
	        backLayout.activity = this;
	        
	        //	Focus handlers
	        View    target = findViewById( R.id.measure_edit_text);
	        // The main field goes through setupFocusListener, which skips a null view; the feet
	        // and inches fields get the same focus listener and IME setup directly, and the
	        // comment field gets only the IME setup.
	        setupFocusListener( (EditText) target);
	        target.requestFocus();
	
	        target = findViewById( R.id.measure_edit_text_ft);
	        ((EditText) target).setOnFocusChangeListener( new MeasureFocusListener(this) );
	        setupImeAction( (EditText) target);
	        
	        target = findViewById( R.id.measure_edit_text_in);
	        ((EditText) target).setOnFocusChangeListener( new MeasureFocusListener(this) );
	        setupImeAction( (EditText) target);
	
	        target = findViewById( R.id.comment_edit_text);
	        setupImeAction( (EditText) target);
	
	        setupKeyboardListeners();
	        setupUnitListeners();
	
	        populateFields();
        } else {
       		finish();
        }
   }
   
    /**
     * Besides the views' own state, only the measure is saved here; the form fields are refilled
     * from it on recreation, then the framework puts back what was typed in them.
     */
    @Override
	protected void onSaveInstanceState( Bundle outState)
	{
		super.onSaveInstanceState( outState);
		outState.putParcelable( "PK", measure);
	}
    
	private void setupFocusListener( EditText text)
	{
        if( text == null )
        	return;
        
        text.setOnFocusChangeListener( new MeasureFocusListener(this) );
        setupImeAction( text);
	}
	
	protected void setupImeAction( EditText text)
	{
		// The flag is OR'd in so other IME options stay; IME_FLAG_NO_EXTRACT_UI keeps the keyboard
		// from replacing the form with its full-screen extract editor in landscape.
		text.setImeOptions( text.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI );
		text.setOnEditorActionListener( new MeasureEditorActionListener(this) );
	}

    @Override
    protected void saveChanges()
    {
	    //	save the edited texts, unit and visibility into the measure

        try {
            RadioGroup		unitType = (SegmentedControl) findViewById( R.id.unit_type);
            RadioGroup 		unit = (SegmentedControl) findViewById( R.id.unit);
	        int				selectedType = unitType.getCheckedRadioButtonId();
	        int				selectedUnit = unit.getCheckedRadioButtonId();
	    	
	        // Only the imperial type with unit2 uses the split fields and stores unit 6;
	        // everything else reads the single field, clears subText and keeps unitCode. Example:
	        // imperial, unit2, feet "5", inches "3" stores mainText "5", subText "3", unit 6.
	        if( (R.id.unit_imperial == selectedType) && (selectedUnit == R.id.unit2) ) {	//	special case feet and inches, separate fields
	       		measure.mainText = ((EditText) findViewById( R.id.measure_edit_text_ft)).getText().toString();
	       		measure.subText = ((EditText) findViewById( R.id.measure_edit_text_in)).getText().toString();
	       		measure.customText = ((EditText) findViewById( R.id.comment_edit_text)).getText().toString();
	       		measure.unit = 6;
	       	} else {
		        measure.mainText = ((EditText) findViewById( R.id.measure_edit_text)).getText().toString();
		        measure.subText = "";
		        measure.customText = ((EditText) findViewById( R.id.comment_edit_text)).getText().toString();
		        measure.unit = unitCode;
	       	}
	        
	        int visible = ((SegmentedControl) findViewById( R.id.visible)).getCheckedRadioButtonId();
	        // Any visibility state other than on, including nothing checked, stores 2.
	        measure.visibility = (R.id.visible_on == visible) ? 1 : 2;

	        EventLogger.logUnit( measure.unit);
	
	        // showMain follows whether any measurement text exists, so inches alone (mainText "",
	        // subText "3") still shows it; showCustom follows the comment alone.
	        if( (measure.mainText.length() > 0) || (measure.subText.length() > 0) )
	        {
	        	measure.showMain = true;
	        }
	        else
	        {
	        	measure.showMain = false;
	        }
	        if( measure.customText.length() > 0 )
	        {
	        	measure.showCustom = true;
	        }
	        else
	        {
	        	measure.showCustom = false;
	        }
	    }
        catch( Exception e )
        {
            ErrorReporter.report( e);
		}
    }
   
    /**
     * Returns true only when the bundle exists and holds a non-null measure under "PK"; when the
     * bundle exists, measure is overwritten even if the lookup gives null.
     */
    private Boolean restoreMeasure( Bundle inBundle )
    {
        if( null != inBundle )
        {
            //	retrieve main package  //
            measure = (Measure) inBundle.getParcelable( "PK");
            if( null != measure )
                return true;
        }

        return false;
    }

}
