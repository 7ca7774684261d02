package com.qualenix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Layer above the browsers where dragged entries are drawn as enlarged, half-transparent copies.
 */
public class FileBrowserOverlay extends FrameLayout
{

	// the set of all rendered views
    ArrayList<FileItemView> overlayViews = null;
    private Offset origin;
    // Overlay scale and alpha
 	private static float SCALE_FACTOR = 1.5f;
 	private static float FADE_ALPHA = 0.5f;

    private void initList()
    {
    	overlayViews = new ArrayList<FileItemView>();
    }
    
    public FileBrowserOverlay(Context context)
 	{
 		super(context);
 		initList();
 	}

 	public FileBrowserOverlay(Context context, AttributeSet attrs)
 	{
 		super(context, attrs);
 		initList();
 	}
 	
 	public Boolean hasOverlays()
 	{
 		return  (!overlayViews.isEmpty());
 	}
 	
	/**
	 * Matches by entry identity (==), not equals(), so a copy of an entry with the same physical
	 * name finds nothing. Returns null when no overlay matches.
	 */
	private FileItemView findOverlay(FileItemView view)
	{
		for (FileItemView i: overlayViews)
		{
			// Same entry instance
			if (i.entry == view.entry)
			{
				return i;
			}
		}
		
		return null;
	}
	

    // Places the overlay at the touched point of the source view, shifted by the origin.
    private void positionOverlay(Offset position, FileItemView source, FileItemView overlay)
	{
		Offset initialOffset;
		
			// Source position plus touch position
			initialOffset = Offset.add(Offset.positionOf(source), position);
		
	
		// Minus the origin shift
		Offset	screenRelativeOffset = Offset.subtract(initialOffset, this.origin);
	
		FrameLayout.LayoutParams params;
		// This cast needs the overlay to be attached to this FrameLayout already, so it must run
		// after addView.
		params = (android.widget.FrameLayout.LayoutParams) overlay.getLayoutParams();
	    params.gravity =  Gravity.TOP; 
	    params.setMargins((int)screenRelativeOffset.x, (int)screenRelativeOffset.y, 0 , 0);
	    overlay.setLayoutParams(params);
	}
	
	/**
	 * Starts a drag: it adds a duplicate of the source and animates it from the source's place to
	 * the touch point while it grows and half fades.
	 */
	public void showOverlay(Offset position, FileItemView source)
	{
		final FileItemView overlay = source.duplicate();

		// Prevents it from being purged along with the others.
		overlay.purgeable = false; 

		// The view is added before positioning because positionOverlay reads the layout params
		// that addView assigns.
		addView(overlay);
		overlayViews.add(overlay);

		// Origin shift: half of the scaled source size.
		origin = Offset.of(source.getWidth()/2  * SCALE_FACTOR,
				source.getHeight()/2 * SCALE_FACTOR);

			Offset scrollings = Offset.of(source.browser.getScrollX(),
					source.browser.getScrollY());

		positionOverlay(position, source, overlay);

		// The overlay is now at the end state of the animation; the source
		// has not changed yet, so its info gives the start state.
		
		// Overlay margins
		ViewGroup.MarginLayoutParams overlayParams = (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();;
		int x1 = overlayParams.leftMargin;
		int y1 = overlayParams.topMargin;
		
		// Source margins
		ViewGroup.MarginLayoutParams entryParams = (ViewGroup.MarginLayoutParams) source
				.getLayoutParams();
		
		// Source position minus the scrolling
		int x0 = entryParams.leftMargin - (int) scrollings.x;
		int y0 = entryParams.topMargin - (int) scrollings.y;

		// Plus the browser offset and the centering of the content
		Offset offset = Offset.positionOf(source.browser);
		
		// Shifts the start point right by half of the empty space around the content, so the
		// animation begins from the drawn content rather than the cell edge.
		x0 = (int) (x0 + (offset.x + (source.getWidth() - source.getContentWidth())  / 2));
		y0 = (int) (y0 + offset.y);
	
		final AnimationSet set = new AnimationSet(false);
		// Offsetted taped position
		TranslateAnimation shifting = new TranslateAnimation(x0 - x1, 0,
				y0 - y1,
				0);
		shifting.setDuration(300);
		shifting.setFillAfter(true);
		set.addAnimation(shifting);

		AlphaAnimation fading = new AlphaAnimation(1f, FADE_ALPHA);
		fading.setDuration(300);
		fading.setFillAfter(true);
		set.addAnimation(fading);

		ScaleAnimation scaling = new ScaleAnimation(1f, SCALE_FACTOR, 1f,
				SCALE_FACTOR);
		scaling.setDuration(300);
		scaling.setFillAfter(true);
		set.addAnimation(scaling);

		set.setFillAfter(true);
		overlay.clearAnimation();
		overlay.startAnimation(set);	
	}
	
	/**
	 * Needs an overlay for this source's entry from showOverlay; otherwise findOverlay returns
	 * null and this throws.
	 */
	public void updateOverlay(Offset position, FileItemView source)
	{
		FileItemView	overlay = findOverlay(source);
	
		positionOverlay(position, source, overlay);
		
		 int w =(int) ((overlay.getWidth() * SCALE_FACTOR));
		 int h =(int) ((overlay.getHeight() * SCALE_FACTOR));
		
		// Invalidates the scaled area plus a 15 px margin, because the scale animation draws
		// outside the unscaled bounds.
		overlay.invalidate(0, 0, w+15, h+15);
	}

	/**
	 * Sends the overlay back to the source's on-screen place, corrected for scrolling, without the
	 * shrink-away effect.
	 */
	public Boolean animateBack(Offset position, FileItemView view) 
	{
		Offset scrollings = Offset.of(view.browser.getScrollX(),
				view.browser.getScrollY());
		Offset offset = Offset.positionOf(view.browser);
		ViewGroup.MarginLayoutParams entryParams = 
			(ViewGroup.MarginLayoutParams) view.getLayoutParams();
		int x0 = entryParams.leftMargin - 
			(int) scrollings.x + (int) offset.x;
		int y0 = entryParams.topMargin - 
			(int) scrollings.y + (int) offset.y;
		Offset target = Offset.of(x0, y0);
		
		return animateOverlay(position, target, view, false, false);
	}


	/**
	 * Finishes a drag. When shrinkAway is true, the overlay shrinks to 0.2 and fades out toward
	 * shifting; otherwise it returns to full size and opacity at shifting. The x value of shifting
	 * is changed in place.
	 */
	public Boolean animateOverlay(Offset position, Offset shifting, 
			FileItemView source, Boolean shrinkAway,
			Boolean moved) 
	{
		FileItemView	overlay = findOverlay(source);
		
        // Compute the corrected offset		
		ViewGroup.MarginLayoutParams overlayParams = 
			(ViewGroup.MarginLayoutParams) overlay.getLayoutParams();;
		int x1 = overlayParams.leftMargin;
		int y1 = overlayParams.topMargin;
		
	
		int centerCorr = (source.getWidth() - source.getContentWidth())/2 ;
		
		shifting.x += centerCorr;
		
		final AnimationSet set = new AnimationSet(false);
		
		if (shrinkAway)
		{
			final float shrinkFactor = 0.2f;
			// Fading out
			AlphaAnimation fading = new AlphaAnimation(FADE_ALPHA, 0.05f);
			fading.setDuration(300);
			fading.setFillAfter(true);
			set.addAnimation(fading);
			
			// Scaling
			ScaleAnimation scaling = new ScaleAnimation (SCALE_FACTOR, shrinkFactor, SCALE_FACTOR, shrinkFactor); 
			scaling.setDuration(300);
			scaling.setFillAfter(true);
			set.addAnimation(scaling);
			
			// Translation corrected for the shrunk size
			float widthCorrection = source.getWidth() * shrinkFactor;
			float heightCorrection = source.getHeight() * shrinkFactor*2;
			TranslateAnimation translation = new TranslateAnimation(0, shifting.x + widthCorrection - x1, 0,
					shifting.y + heightCorrection - y1);
			translation.setDuration(300);
			translation.setFillAfter(true);
			set.addAnimation(translation);
		}
		else 
		{
			AlphaAnimation fading = new AlphaAnimation(FADE_ALPHA, 1f);
			fading.setDuration(300);
			fading.setFillAfter(true);
			set.addAnimation(fading);
		
			TranslateAnimation translation = new TranslateAnimation(0, shifting.x - x1, 0,
					shifting.y - y1);
			
			translation.setDuration(300);
			translation.setFillAfter(true);
			set.addAnimation(translation);
				
			ScaleAnimation scaling = new ScaleAnimation (SCALE_FACTOR, 1f, SCALE_FACTOR, 1f); 
			scaling.setDuration(300);
			scaling.setFillAfter(true);
			set.addAnimation(scaling);
		}
		// The end listener receives the mode and moved flag, so any clean-up after the drop
		// happens there.
		set.setAnimationListener(new AnimationEndListener (this, overlay, shrinkAway, source, moved));
		overlay.clearAnimation();
		overlay.startAnimation(set);
		// True when this is the last overlay
		return getChildCount() > 1 ? false : true;
	}

	
	// Posts a repositioning for each entry view that has an overlay.
	public void refreshOverlays()
	{
		// Walk through the overlays and the children of their browser to find
		// the views of the same entry.
		if (!overlayViews.isEmpty())
		{
			// Each child of the browser container is cast to FileItemView, so the container must
			// hold only those.
			for (FileItemView overlay: overlayViews)
			{
				for (int i = 0; i < overlay.browser.container.getChildCount(); i++)
				{
					FileItemView target = (FileItemView) overlay.browser.container.getChildAt(i);
					if (target.entry == overlay.entry)
					{
						Offset absolutePosition = Offset.add(Offset.positionOf(overlay), 
							Offset.of (overlay.getWidth(), overlay.getHeight())) ;
						
						this.post(new PostLayoutRunnable (this, target, absolutePosition));
					}
				}
			}
		}
	}
}
