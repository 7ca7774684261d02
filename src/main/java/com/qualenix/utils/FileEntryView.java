package com.qualenix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualenix.photomeasures.lite.R;

/**
 * A photo cell of the grid: the thumbnail of the entry's photo above its name. The thumbnail is
 * the given snap when it is a Bitmap, else it is read from the entry's data.jpg.
 */
public class FileEntryView extends FileItemView
{
	private final ImageView image;
	private Bitmap bitmap = null;

	public FileEntryView(Context context, FSEntry entry, FileBrowserBase browser, Object snap)
	{
		super(context, entry, browser, snap);
		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int width = (int) getResources().getDimension(R.dimen.file_drawable_width);
		addView(image, 0, new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.CENTER_HORIZONTAL));
		// A snap Bitmap is shared with its giver; only a bitmap decoded here belongs to this view.
		bitmap = (snap instanceof Bitmap) ? (Bitmap) snap : loadThumbnail(width);
		image.setImageBitmap(bitmap);
	}

	// Decodes the picture with its drawings (data.ctf), or the photo while there is none, at a
	// sample size that keeps it near the cell width
	private Bitmap loadThumbnail(int width)
	{
		String path = StoragePaths.getLocalPath(entry.getPath() + "/data.ctf");
		if (!StoragePaths.exists(path))
		{
			path = StoragePaths.getLocalPath(entry.getPath() + "/data.jpg");
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// The sample size doubles while halving again still leaves the width at or above the cell.
		// For example, 4000 px wide with a 300 px cell gives 8, which decodes 500 px wide.
		while (options.outWidth / (options.inSampleSize * 2) >= width)
		{
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	// Frees the thumbnail this view decoded itself
	public void release()
	{
		image.setImageBitmap(null);
		// A shared snap is never recycled here, only a thumbnail this view decoded itself.
		if (null != bitmap && bitmap != snap)
		{
			bitmap.recycle();
		}
		bitmap = null;
	}

	@Override
	public int getContentWidth()
	{
		// This is zero until the image has been laid out.
		return image.getWidth();
	}

	@Override
	public FileItemView duplicate()
	{
		// The copy gets this bitmap as its snap, so it does not decode again and its release
		// leaves the bitmap alone.
		return sized(new FileEntryView(getContext(), entry, browser, bitmap));
	}
}
