package com.qualenix.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A folder row of the folder list. The current folder is expanded: bold name and a side bar.
 */
public class DirectoryView extends FileItemView
{
	private final View currentMark;

	public DirectoryView(Context context, FSEntry entry, FileBrowserBase browser, Object snap)
	{
		super(context, entry, browser, snap);
		// Reuses the label's existing layout params; only the gravity changes, to centre the name
		// vertically.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) label.getLayoutParams();
		params.gravity = Gravity.CENTER_VERTICAL;
		label.setLayoutParams(params);
		currentMark = new View(context);
		currentMark.setBackgroundColor(0xFF007AFF);
		currentMark.setVisibility(View.INVISIBLE);
		// A 4 dp bar spanning the row's height at its left edge; INVISIBLE keeps its space when
		// the folder is not current.
		addView(currentMark, new FrameLayout.LayoutParams(AppContextHolder.dpToPx(4),
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public void collapse()
	{
		label.setTypeface(Typeface.DEFAULT);
		label.setTextColor(Color.DKGRAY);
		currentMark.setVisibility(View.INVISIBLE);
	}

	// Marks this folder as the current one
	public void expand()
	{
		label.setTypeface(Typeface.DEFAULT_BOLD);
		label.setTextColor(Color.BLACK);
		currentMark.setVisibility(View.VISIBLE);
	}

	// Also scrolls the folder list until the row is shown
	public void expandAndReveal()
	{
		expand();
		// The whole row in its own coordinates; true asks for an immediate jump rather than a
		// smooth scroll.
		requestRectangleOnScreen(new Rect(0, 0, getWidth(), getHeight()), true);
	}

	@Override
	public FileItemView duplicate()
	{
		return sized(new DirectoryView(getContext(), entry, browser, snap));
	}
}
