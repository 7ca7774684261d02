package com.qualenix.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One cell of a browser list: a photo (FileEntryView) or a folder (DirectoryView). Its place in
 * the list is kept in its margins, where the drag overlay reads it back. Taps and long presses go
 * to its browser: a tap to onEntryTapped, a long press starts a drag.
 */
public abstract class FileItemView extends FrameLayout
{
	public FSEntry entry;
	public FileBrowserBase browser;
	// Position in the list, set by the browser after each reload
	public int gridIndex = 0;
	public boolean exported = false;
	// Overlay copies are not purged with the list's views
	public boolean purgeable = true;

	protected final Object snap;
	protected final TextView label;
	private final TextView exportMark;
	private View organizeBar = null;
	private Offset cellOrigin = Offset.of(0, 0);
	// Last touch point, relative to this view
	Offset touchPoint = Offset.of(0, 0);

	public FileItemView(Context context, FSEntry entry, FileBrowserBase browser, Object snap)
	{
		super(context);
		this.entry = entry;
		this.browser = browser;
		this.snap = snap;
		// Both flags are needed for the view's touch handling to call performClick and
		// performLongClick.
		setClickable(true);
		setLongClickable(true);

		label = new TextView(context);
		label.setText(entry.getLogicalDirectoryName());
		label.setSingleLine(true);
		label.setTextColor(Color.DKGRAY);
		label.setPadding(AppContextHolder.dpToPx(8), 0, AppContextHolder.dpToPx(8), 0);
		addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		// Check mark shown while the entry is in the export selection
		exportMark = new TextView(context);
		exportMark.setText("\u2713");
		exportMark.setTextColor(Color.WHITE);
		exportMark.setGravity(Gravity.CENTER);
		exportMark.setBackgroundColor(0xFF007AFF);
		exportMark.setVisibility(View.GONE);
		int size = AppContextHolder.dpToPx(24);
		addView(exportMark, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
	}

	public void setExport(boolean export)
	{
		exported = export;
		exportMark.setVisibility(export ? View.VISIBLE : View.GONE);
	}

	public void setHighlighted(boolean highlighted)
	{
		// 0x33 alpha gives a light tint of the same blue as the export mark.
		setBackgroundColor(highlighted ? 0x33007AFF : Color.TRANSPARENT);
	}

	/**
	 * Shows the organize tap zones over the top band (54 dp): duplicate on the left half, the
	 * entry's actions on the right half. animated fades them in.
	 */
	public void setOrganizeMode(boolean animated)
	{
		// The bar is built once, then only shown again.
		if (null == organizeBar)
		{
			LinearLayout bar = new LinearLayout(getContext());
			// Zero width with weight 1 on both zones splits the bar into two equal halves.
			bar.addView(zoneLabel("\u2750"), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			bar.addView(zoneLabel("\u270E"), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			addView(bar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					AppContextHolder.dpToPx(54), Gravity.TOP));
			organizeBar = bar;
		}
		organizeBar.setVisibility(View.VISIBLE);
		if (animated)
		{
			AlphaAnimation fading = new AlphaAnimation(0, 1);
			fading.setDuration(300);
			organizeBar.startAnimation(fading);
		}
	}

	private TextView zoneLabel(String text)
	{
		TextView zone = new TextView(getContext());
		zone.setText(text);
		zone.setGravity(Gravity.CENTER);
		zone.setTextColor(Color.WHITE);
		zone.setBackgroundColor(0x88000000);
		return zone;
	}

	public void setCellOrigin(Offset origin)
	{
		cellOrigin = origin;
	}

	// Writes the cell origin into the margins of the list container
	public void updateLayout()
	{
		// The cast needs margin-based layout params, as the RelativeLayout container gives.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
		// The origin's fractions are dropped, as the cast to int truncates.
		params.leftMargin = (int) cellOrigin.x;
		params.topMargin = (int) cellOrigin.y;
		setLayoutParams(params);
	}

	// Width of what is drawn inside the cell
	public int getContentWidth()
	{
		return getWidth();
	}

	// Copy drawn by the drag overlay: same entry instance, same size
	public abstract FileItemView duplicate();

	protected FileItemView sized(FileItemView copy)
	{
		// Takes this view's current size, which is 0×0 before it has been laid out.
		copy.setLayoutParams(new FrameLayout.LayoutParams(getWidth(), getHeight()));
		copy.setExport(exported);
		return copy;
	}

	//----------------------------------------------------------------------------------------------
	// Touch: while this view is dragged its moves and its release go to the browser
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Stored before any handling, so performClick and performLongClick see the point of the
		// current gesture.
		touchPoint = Offset.of(event.getX(), event.getY());
		// While dragged, every event goes to the browser and none reaches the click handling, so
		// the release is not taken for a tap.
		if (browser.dragged == this)
		{
			browser.dragTo(touchPoint, this, event.getActionMasked());
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick()
	{
		// Keeps the view's click listener and its accessibility event.
		super.performClick();
		browser.onEntryTapped(touchPoint, this);
		return true;
	}

	@Override
	public boolean performLongClick()
	{
		// Returning true consumes the long press, so the release that follows does not also count
		// as a tap.
		browser.startDrag(touchPoint, this);
		return true;
	}
}
