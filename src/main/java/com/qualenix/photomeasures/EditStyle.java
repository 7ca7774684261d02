/*
 * Lets the user restyle one Line over a preview of its photo: arrow style, dash pattern, color,
 * measure position, measure offset and rotation. onCreate restores the line, the full primitive
 * list, the photo's directory and file name and optional image info, either from the launching
 * "PrimBundle" or from saved state. initViews then loads the bitmap, hands everything to the
 * PrimitivePreview with the line selected, wires the buttons and opens on the line tab. Each
 * handler changes a field of line, refreshes the matching buttons and calls refreshPreview to
 * recalculate and redraw. saveChanges returns the edited line as an OK result unless cancel has
 * cleared confirmed.
 */
package com.qualenix.photomeasures;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Space;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.ErrorReporter;
import com.qualenix.utils.ImageData;
import com.qualenix.utils.ImageProcessor;

import java.io.IOException;
import java.util.ArrayList;

public class EditStyle extends BaseActivity
{
	//////////////////////////////////////////////////////////////////////
	// Instance variables
	private Boolean				confirmed;

	/**
	 * The preview bitmap is the entry's original photo, loaded from the directory and fileName
	 * that were restored in restoreState.
	 */
	private Bitmap				previewBitmap;
	/**
	 * Optional image data passed to the preview; restoreState accepts null for it and
	 * onSaveInstanceState writes it back as is.
	 */
	private ImageData           imageInfo;

	private PrimitivePreview	previewView;

	private Button				measureTabButton;
	private Button				lineTabButton;

	private View				measureFrame;
	private View				measureTab;
	private View				lineFrame;
	private View				lineTab;
	
	/**
	 * Index order matches the arrowStyle values 0 to 6 that onButtonStyle sets and
	 * updateLineStyleButtons reads.
	 */
	private ImageButton			lineStyleButtons[];
	/**
	 * Index order matches the dashStyle values 0 to 3.
	 */
	private ImageButton			lineDashButtons[];
	private ImageButton			colorButtons[];
	/**
	 * Index order matches the measurePosition values 0 to 4; position 4 is the one that swaps in
	 * the disabled position bar.
	 */
	private ImageButton			measurePositionButtons[];

	/**
	 * positionBar edits the offset; positionBarDisabled is disabled for good in initViews and
	 * shown in its place when the measure position is 4.
	 */
	private SeekBar				positionBar;
	private SeekBar				positionBarDisabled;
	private Button				centerButton;
	private Button				rotateButton;
	private Space				rotateSpacer;

	//	primitives data
	private ArrayList<Primitive>	primitives;
	/**
	 * The line being edited and also the preview's selection; it is the only thing returned to the
	 * caller, while the primitive list serves the preview and saved state.
	 */
	Line							line;

	//	file names
	private String					directory;
	private String					fileName;
	
	/**
	 * Binds every view, loads the photo, sets up the preview and listeners, and shows the line
	 * tab. done becomes true only after all of that, so any exception, including the IOException
	 * for an unreadable photo, is reported and the finally block closes the activity with
	 * RESULT_CANCELED. confirmed is set true near the end, so a failure before that point leaves
	 * it null.
	 */
	private void initViews()
	{
		Boolean		done = false;
	    try
	    {
		    previewView = (PrimitivePreview)findViewById(R.id.style_preview);
	
	    	measureTabButton = (Button) findViewById( R.id.button_measure);
	        lineTabButton = (Button) findViewById( R.id.button_line);
	
	    	measureFrame = findViewById( R.id.measure_frame);
	    	lineFrame = findViewById( R.id.line_frame);
	    	measureTab = findViewById( R.id.measure_tab);
	    	lineTab = findViewById( R.id.line_tab);

	    	positionBar = (SeekBar) findViewById( R.id.measure_position_bar);
	    	positionBarDisabled = (SeekBar) findViewById( R.id.measure_position_bar_disabled);
	    	centerButton = (Button) findViewById( R.id.measure_center);
	    	rotateButton = (Button) findViewById( R.id.measure_rotate);
	    	rotateSpacer = (Space) findViewById( R.id.measure_rotate_spacer);
	
	    	lineStyleButtons = new ImageButton[] {
	    			(ImageButton) findViewById( R.id.eLineWithArrows),
	    			(ImageButton) findViewById( R.id.eLineWithArrowsReversed),
	    			(ImageButton) findViewById( R.id.eLineWithLimits),
	    			(ImageButton) findViewById( R.id.eLineWithCrosses),
	    			(ImageButton) findViewById( R.id.eLineWithSingleArrow),
	    			(ImageButton) findViewById( R.id.eLineWithoutArrows),
	    			(ImageButton) findViewById( R.id.eLineWithArrowsOnly)
	    	};
	
	    	lineDashButtons = new ImageButton[] {
	    			(ImageButton) findViewById( R.id.eLineContinuous),
	    			(ImageButton) findViewById( R.id.eLineDotted),
	    			(ImageButton) findViewById( R.id.eLineDottedLarge),
	    			(ImageButton) findViewById( R.id.eLineDottedMorse)
	    	};
	
	    	measurePositionButtons = new ImageButton[] {
	    			(ImageButton) findViewById( R.id.eMeasurePositionHorizontal),
	    			(ImageButton) findViewById( R.id.eMeasurePositionAlignedMiddle),
	    			(ImageButton) findViewById( R.id.eMeasurePositionAlignedUp),
	    			(ImageButton) findViewById( R.id.eMeasurePositionAlignedDown),
	    			(ImageButton) findViewById( R.id.eMeasurePositionNone)
	    	};
	    	
	    	// Index i is the color index passed to AppContextHolder.getColor.
	    	colorButtons = new ImageButton[] {
	    			(ImageButton) findViewById( R.id.color_black),
	    			(ImageButton) findViewById( R.id.color_white),
	    			(ImageButton) findViewById( R.id.color_yellow),
	    			(ImageButton) findViewById( R.id.color_red),
	    			(ImageButton) findViewById( R.id.color_blue),
	    			(ImageButton) findViewById( R.id.color_purple),
	    			(ImageButton) findViewById( R.id.color_orange),
	    			(ImageButton) findViewById( R.id.color_bluegreen),
	    			(ImageButton) findViewById( R.id.color_green)
	    	};

	    	positionBarDisabled.setEnabled( false);
	    	
	    	///////////////////////////////////////////////////////////////////////
	    	//	load the image for the live preview display
	    	previewBitmap = ImageProcessor.loadBitmap( fileName, directory, true);
			if( previewBitmap == null )
				throw new IOException();	//	if we can't read the file, just fail/exit here
	
	        //	primitives //
	        if( previewView != null )
	        {
	        	// The preview gets the bitmap, the image info and the whole primitive list, and
	        	// the line is selected between its first and second points.
	        	previewView.setBackground( previewBitmap);
				previewView.setImageInfo( imageInfo);
	        	previewView.setPrimitiveList( primitives);
	        	previewView.setSelection( line, line.firstPoint, line.secondPoint);
	        }
	
	    	confirmed = true;
	        	
	    	setupButtonListeners();
	    	showLineTab();
	    	done = true;
	    }
		catch( Exception e )
		{
			ErrorReporter.report( e );
	    }
	    finally
	    {
	    	//	close with a cancelled result if setup failed //
	    	if( ! done )
	    	{
	        	Intent     intent = new Intent();
		        setResult( Activity.RESULT_CANCELED, intent);
		        finish();
	    	}
	    }
	}
	    
    /**
     * Grays the measure tab button, colors the line tab button blue, and shows measureFrame in
     * place of its tab. It then refreshes the arrow-style and dash buttons from line; onButtonLine
     * calls this.
     */
    private void showMeasureTab()
    {
        measureTabButton.setTextColor( getApplication().getResources().getColor( R.color.button_disabled) );
        lineTabButton.setTextColor( getApplication().getResources().getColor( R.color.button_blue) );
        measureFrame.setVisibility( View.VISIBLE);
        measureTab.setVisibility( View.GONE);
        lineFrame.setVisibility( View.GONE);
        lineTab.setVisibility( View.VISIBLE);
        
        updateLineStyleButtons();
        updateLineDashButtons();
    }

    /**
     * Mirror of showMeasureTab: shows lineFrame, then rebuilds the position bar and sets the
     * center and position buttons from line; initViews and onButtonMeasure call it, so setup opens
     * here.
     */
    private void showLineTab()
    {
        measureTabButton.setTextColor( getApplication().getResources().getColor( R.color.button_blue) );
        lineTabButton.setTextColor( getApplication().getResources().getColor( R.color.button_disabled) );
        measureFrame.setVisibility( View.GONE);
        measureTab.setVisibility( View.VISIBLE);
        lineFrame.setVisibility( View.VISIBLE);
        lineTab.setVisibility( View.GONE);

        setupPositionBar();
        updateCenterState();
        updatePositionButtons();
    }

    /**
     * Exactly one dash button shows its selected image when dashStyle is 0 to 3; any other value
     * leaves none selected.
     */
    private void updateLineDashButtons()
    {
        if( line.dashStyle == 0 )
            lineDashButtons[0].setImageResource( R.drawable.buttonstylecontinuousselected );
        else
            lineDashButtons[0].setImageResource( R.drawable.buttonstylecontinuous );
        if( line.dashStyle == 1 )
            lineDashButtons[1].setImageResource( R.drawable.buttonstyledottedselected );
        else
            lineDashButtons[1].setImageResource( R.drawable.buttonstyledotted );
        if( line.dashStyle == 2 )
            lineDashButtons[2].setImageResource( R.drawable.buttonstyledottedlargeselected );
        else
            lineDashButtons[2].setImageResource( R.drawable.buttonstyledottedlarge );
        if( line.dashStyle == 3 )
            lineDashButtons[3].setImageResource( R.drawable.buttonstylemorseselected );
        else
            lineDashButtons[3].setImageResource( R.drawable.buttonstylemorse );
    }
    
	/**
	 * Offsets within 0.01 of zero count as centered and give the center button its disabled look;
	 * for example 0.005 is centered and 0.02 is not. Only the look changes, not whether the button
	 * is enabled.
	 */
	final void updateCenterState()
	{
    	if( Math.abs( line.measureOffset ) < 0.01f )
        	updateCenterButton( false );
    	else
        	updateCenterButton( true );
	}
    
    /**
     * The offset range -1.0 to 1.0 is scaled by 100 and shifted by 100 onto the bar's 0 to 200:
     * offset -0.25 gives progress 75, and 0 gives 100. The int cast drops the fraction, so 0.005
     * also gives 100. A new SeekBarListener is attached on each call.
     */
    private void setupPositionBar()
    {
    	positionBar.setMax( 200);	//	 measure positions from -1.0 to 1.0
    	positionBar.setProgress( (int) ((line.measureOffset * 100) + 100) );	//	convert (-1.0 < 0 < 1.0) to (0 < 100 < 200)
    	positionBar.setOnSeekBarChangeListener( new SeekBarListener(this) );
    }
    
    /**
     * Each position button shows its selected image only when it matches measurePosition.
     * Positions 0 and 4 hide the rotate button and spacer, while 1 to 3 show them. Position 4 also
     * shows the disabled bar instead of the live one and disables the center button; any other
     * value restores the bar and re-evaluates the center look from the offset. A value outside 0
     * to 4 selects no button and leaves rotate visibility as it was.
     */
    private void updatePositionButtons()
    {
        if( line.measurePosition == 0 )
        {
            measurePositionButtons[0].setImageResource( R.drawable.buttonmeasurehorizontalselected );
            setRotateVisible( false);
        }
        else
        {
            measurePositionButtons[0].setImageResource( R.drawable.buttonmeasurehorizontal );
        }
        
        if( line.measurePosition == 1 )
        {
            measurePositionButtons[1].setImageResource( R.drawable.buttonmeasurealignedmiddleselected );
            setRotateVisible( true);
        }
        else
        {
            measurePositionButtons[1].setImageResource( R.drawable.buttonmeasurealignedmiddle );
        }
        
        if( line.measurePosition == 2 )
        {
            measurePositionButtons[2].setImageResource( R.drawable.buttonmeasurealignedupselected );
            setRotateVisible( true);
        }
        else
        {
            measurePositionButtons[2].setImageResource( R.drawable.buttonmeasurealignedup );
        }
        
        if( line.measurePosition == 3 )
        {
            measurePositionButtons[3].setImageResource( R.drawable.buttonmeasurealigneddownselected );
            setRotateVisible( true);
        }
        else
        {
            measurePositionButtons[3].setImageResource( R.drawable.buttonmeasurealigneddown );
        }

        if( line.measurePosition == 4 )
        {
            measurePositionButtons[4].setImageResource( R.drawable.buttonmeasurenoneselected );
            setRotateVisible( false);

            //	disable and hide position bar
            positionBar.setVisibility( View.GONE);
            positionBarDisabled.setVisibility( View.VISIBLE);
            centerButton.setEnabled( false);
            updateCenterButton( false);
        }
        else
        {
        	//	enable and show position bar
            measurePositionButtons[4].setImageResource( R.drawable.buttonmeasurenone );
            positionBar.setVisibility( View.VISIBLE);
            positionBarDisabled.setVisibility( View.GONE);
            centerButton.setEnabled( true);
            updateCenterState();
        }
    }
    
    /**
     * Same scheme for arrowStyle 0 to 6 against lineStyleButtons: only the matching button shows
     * its selected image.
     */
    private void updateLineStyleButtons()
    {
        if( line.arrowStyle == 0 )
            lineStyleButtons[0].setImageResource( R.drawable.buttonlinearrowsselected );
        else
            lineStyleButtons[0].setImageResource( R.drawable.buttonlinearrows );
            
        if( line.arrowStyle == 1 )
            lineStyleButtons[1].setImageResource( R.drawable.buttonlinearrowsreversedselected );
        else
        	lineStyleButtons[1].setImageResource( R.drawable.buttonlinearrowsreversed );
            
        if( line.arrowStyle == 2 )
            lineStyleButtons[2].setImageResource( R.drawable.buttonlinelimitsselected );
        else
        	lineStyleButtons[2].setImageResource( R.drawable.buttonlinelimits );
            
        if( line.arrowStyle == 3 )
            lineStyleButtons[3].setImageResource( R.drawable.buttonlinecrossesselected );
        else
        	lineStyleButtons[3].setImageResource( R.drawable.buttonlinecrosses );
            
        if( line.arrowStyle == 4 )
            lineStyleButtons[4].setImageResource( R.drawable.buttonlinesinglearrowselected );
        else
        	lineStyleButtons[4].setImageResource( R.drawable.buttonlinesinglearrow );
            
        if( line.arrowStyle == 5 )
            lineStyleButtons[5].setImageResource( R.drawable.buttonlineonlyselected );
        else
        	lineStyleButtons[5].setImageResource( R.drawable.buttonlineonly );
        
        if( line.arrowStyle == 6 )
            lineStyleButtons[6].setImageResource( R.drawable.buttonlinearrowsonlyselected );
        else
        	lineStyleButtons[6].setImageResource( R.drawable.buttonlinearrowsonly );
    }
    
    /**
     * All four lookups share one try, so a failure is reported and leaves the remaining buttons
     * unwired.
     */
    protected void setupButtonListeners()
    {
        try
        {
        	findViewById( R.id.button_measure).setOnClickListener( new MeasureClickListener(this) );
        	findViewById( R.id.button_line).setOnClickListener( new LineClickListener(this) );
            findViewById( R.id.cancel).setOnClickListener( new CancelClickListener(this) );
            findViewById( R.id.ok).setOnClickListener( new OkClickListener(this) );
        }
        catch( Exception e )
        {
            ErrorReporter.report( e);
		}
    }
   
   /**
    * Every handler that changes line calls this afterwards; recalculate runs first so the redraw
    * that invalidate schedules uses the updated line.
    */
   protected void refreshPreview()
   {
	   line.recalculate();
	   previewView.invalidate();
   }
    
    //////////////////////////////////////////////////////////////////////
    // Button actions
   public void onButtonAdvancedStyle( View target)
   {
	   // Buttons 1 to 3 set the matching dashStyle; any other view, including button 0, falls to
	   // 0.
	   if( target == lineDashButtons[1] )
		   line.dashStyle = 1;
	   else if( target == lineDashButtons[2] )
		   line.dashStyle = 2;
	   else if( target == lineDashButtons[3] )
		   line.dashStyle = 3;
	   else
		   line.dashStyle = 0;
	   
	   updateLineDashButtons();
	   refreshPreview();
   }
   
   public void onButtonCancel( View target)
   {
		// Clearing confirmed makes saveChanges report RESULT_CANCELED instead of returning the
		// line.
		confirmed = false;
        finish();		
   }
   
   public void onButtonCenter( View target)
	{
		// Resets the offset to zero, which gives the center button its disabled look, and rebuilds
		// the bar, putting its progress at 100.
		line.measureOffset = 0.0f;
    	updateCenterState();
		setupPositionBar();
	}
   
    public void onButtonColor( View target)
    {
        // Each color button passes its own index to AppContextHolder.getColor and logs it. Index 3
        // has no branch of its own and is the fallback, so colorButtons[3] and any unmatched view
        // both give color 3.
        if( target == colorButtons[0] )
        {
            line.color = AppContextHolder.getColor( 0 );
            EventLogger.logColor( 0 );
        }
        else if( target == colorButtons[1] )
        {
            line.color = AppContextHolder.getColor( 1 );
            EventLogger.logColor( 1 );
        }
        else if( target == colorButtons[2] )
        {
            line.color = AppContextHolder.getColor( 2 );
            EventLogger.logColor( 2 );
        }
        else if( target == colorButtons[4] )
        {
            line.color = AppContextHolder.getColor( 4 );
            EventLogger.logColor( 4 );
        }
        else if( target == colorButtons[5] )
        {
            line.color = AppContextHolder.getColor( 5 );
            EventLogger.logColor( 5 );
        }
        else if( target == colorButtons[6] )
        {
            line.color = AppContextHolder.getColor( 6 );
            EventLogger.logColor( 6 );
        }
        else if( target == colorButtons[7] )
        {
            line.color = AppContextHolder.getColor( 7 );
            EventLogger.logColor( 7 );
        }
        else if( target == colorButtons[8] )
        {
            line.color = AppContextHolder.getColor( 8 );
            EventLogger.logColor( 8 );
        }
        else
        {
            line.color = AppContextHolder.getColor( 3 );
            EventLogger.logColor( 3 );
        }
       
   	    refreshPreview();
   }
   
	public void onButtonLine( View target)
	{
		showMeasureTab();
	}
	
	public void onButtonMeasure( View target)
	{
		showLineTab();
	}
	
	public void onButtonMeasurePosition( View target)
	{
	    // Choosing "none" also sets the measure's visibility to 2 (off), and the other positions
	    // set it to 1.
	    if( target == measurePositionButtons[4] )
	    {
	    	line.measurePosition = 4;
	    	line.measure.visibility = 2;
	    	EventLogger.logMeasurePosition( 4 );
	    }
	    else if( target == measurePositionButtons[1] )
	    {
	    	line.measurePosition = 1;
	    	line.measure.visibility = 1;
	    	EventLogger.logMeasurePosition( 1 );
	    }
	    else if( target == measurePositionButtons[2] )
	    {
	    	line.measurePosition = 2;
	    	line.measure.visibility = 1;
	    	EventLogger.logMeasurePosition( 2 );
	    }
	    else if( target == measurePositionButtons[3] )
	    {
	    	line.measurePosition = 3;
	    	line.measure.visibility = 1;
	    	EventLogger.logMeasurePosition( 3 );
	    }
	    else
	    {
	    	// Button 0 and any unmatched view give position 0.
	    	line.measurePosition = 0;
	    	line.measure.visibility = 1;
	    	EventLogger.logMeasurePosition( 0 );
	    }

   		// The buttons, the rotate control and the position bar are brought in line with the new
   		// position before the preview redraws.
   		updatePositionButtons();
   	    refreshPreview();
	}
	
   public void onButtonOk( View target)
	{
        // confirmed is left as initViews set it, which is what makes saveChanges return the line
        // with RESULT_OK.
        finish();
	}
   
   public void onButtonRotate( View target)
	{
		// The rotate button is visible only for positions 1 to 3, so this runs only while the
		// measure is aligned to the line.
		line.rotateMeasure();
   	    refreshPreview();
	}
   
   public void onButtonStyle( View target)
	{
	    // Buttons 1 to 6 map to the same arrowStyle value; button 0 and anything unmatched give 0.
	    // The style is logged and applied to the line before the buttons and the preview refresh.
	    if( target == lineStyleButtons[1] )
	    	line.arrowStyle = 1;
	    else if( target == lineStyleButtons[2] )
	    	line.arrowStyle = 2;
	    else if( target == lineStyleButtons[3] )
	    	line.arrowStyle = 3;
	    else if( target == lineStyleButtons[4] )
	    	line.arrowStyle = 4;
	    else if( target == lineStyleButtons[5] )
	    	line.arrowStyle = 5;
	    else if( target == lineStyleButtons[6] )
	    	line.arrowStyle = 6;
	    else
	    	line.arrowStyle = 0;

		EventLogger.logArrowStyle( line.arrowStyle );
        line.applyArrowStyle( line.arrowStyle );
   		updateLineStyleButtons();
  		refreshPreview();
	}

	/////////////////////////////////////////////////////////////////////
	// Lifecycle
    @SuppressLint("InlinedApi")
	@Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState);
        Boolean		okay = false;
        
        // A fresh start reads the launching intent's "PrimBundle"; a recreation reads what
        // onSaveInstanceState wrote under the same keys. If restoreState fails, the activity
        // finishes without setting a layout.
        if( savedInstanceState == null ) {
	        Intent 		intent = getIntent();
	        Bundle      bundle = intent.getBundleExtra( "PrimBundle");
	        if( bundle != null )
	            okay = restoreState( bundle);
	        else
	        	okay = false;
        } else {
 	        okay = restoreState( savedInstanceState);
       }

        if( okay ) {
	        AppContextHolder.setContext(this);
	        setContentView( R.layout.edit_style);
	
	        // setContentView precedes initViews because initViews looks up every view by id.
	        initLayout();
	
		    initViews();
        } else {
       		finish();
        }
   }

    @Override
	protected void onSaveInstanceState( Bundle outState)
	{
		// Saves every value restoreState reads, under the same keys; confirmed is not saved and is
		// set again by initViews on recreation.
		super.onSaveInstanceState( outState);
		outState.putParcelable( "PK", line);
		outState.putParcelableArrayList( "PKS", primitives);

		outState.putString( "DIN", directory );
		outState.putString( "FIN", fileName );
		outState.putParcelable( "IIN", imageInfo);
	}
   
    /**
     * Succeeds only when the line, primitives, directory and fileName are present; imageInfo may be
     * null.
     */
    private Boolean restoreState( Bundle inBundle )
    {
        if( null != inBundle )
        {
            //	retrieve main package  //
            line = (Line) inBundle.getParcelable( "PK" );
            primitives = inBundle.getParcelableArrayList( "PKS");

			directory = inBundle.getString( "DIN" );
			fileName = inBundle.getString( "FIN" );
			imageInfo = inBundle.getParcelable( "IIN" );
            
            // On failure the fields already read stay assigned, but onCreate then finishes the
            // activity.
            if( (null != line) && (null != primitives) &&
            	(null != directory) && (null != fileName) )
                return true;
        }

        return false;
    }
    
    @Override
   protected void saveChanges()
    {
	    //	return the edited line unless the user cancelled
        try
        {
            // The null check matters because confirmed stays null until initViews gets through its
            // setup; a null or false value yields RESULT_CANCELED with no data.
            if( (null != confirmed) && confirmed )
            {
	        	Intent      intent = new Intent();
		        Bundle 	bundle = new Bundle();
		        bundle.putParcelable( "PK", line);
		        intent.putExtra( "PrimBundle", bundle);
		        setResult( Activity.RESULT_OK, intent);	
            }
            else	//	user cancelled
            {
            	setResult( Activity.RESULT_CANCELED);
            }
        }
        catch( Exception e )
        {
            ErrorReporter.report( e);
		}
    }

    //////////////////////////////////////////////////////////////////////
    //	Private helper methods  //
    private void updateCenterButton( Boolean enabled)
    {
    	// Only the text color and background change; whether the button is enabled is set
    	// separately in updatePositionButtons.
    	if( enabled )
    	{
    		centerButton.setTextColor( getResources().getColor( R.color.button_blue) );
    		centerButton.setBackground( getResources().getDrawable( R.drawable.blueborderbutton) );
    	}
    	else
    	{
    		centerButton.setTextColor( getResources().getColor( R.color.button_disabled_light) );
    		centerButton.setBackground( getResources().getDrawable( R.drawable.greyborderbutton) );
    	}
    }

    /**
     * The spacer is shown and hidden in step with the rotate button, so no gap remains while
     * rotate is unavailable.
     */
    private void setRotateVisible( Boolean visible)
    {
    	if( visible )
    	{
    		rotateButton.setVisibility( View.VISIBLE);
    		rotateSpacer.setVisibility( View.VISIBLE);
    	}
    	else
    	{
    		rotateButton.setVisibility( View.GONE);
    		rotateSpacer.setVisibility( View.GONE);
    	}
	}	
}
