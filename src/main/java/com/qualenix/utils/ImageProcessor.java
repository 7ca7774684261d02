package com.qualenix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import com.qualenix.photomeasures.MainApplication;
import com.qualenix.photomeasures.Primitive;

/**
 * Reads and writes the pictures of a photo entry <storage>/<dir>/<file>/: data.jpg is the photo,
 * data.ctf the photo with its shapes drawn on it, and data.xfo keeps the ImageData beside the
 * photo's logical name.
 */
public class ImageProcessor
{
	// Longer side of an imported photo, the editor's 2048 pixel reference.
	private static final int maxSide = 2048;

	/**
	 * An imported photo: the picture, turned upright, and its width and height.
	 */
	public static class ProcessedImage
	{
		public Bitmap bitmap;
		public int[] imageData;
	}

	//--------------------------------------------------------------------------------------------------
	private static String entryPath(String file, String dir)
	{
		return StoragePaths.getLocalPath(dir + "/" + file);
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Decodes the image at uri, scaled down by powers of two until its longer side is at most
	 * 2048 pixels, and turns it as its EXIF orientation says (none without exif). The entry's
	 * directory is created.
	 */
	public static ProcessedImage process(Uri uri, ExifInterface exif, String file, String dir) throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size; the stream is opened again because this decode
		// consumes it.
		options.inJustDecodeBounds = true;
		InputStream in = MainApplication.getAppContext().getContentResolver().openInputStream(uri);
		try
		{
			BitmapFactory.decodeStream(in, null, options);
		}
		finally
		{
			in.close();
		}
		options.inSampleSize = 1;
		// For example, 6000×4000 gives a sample size of 4 and decodes to about 1500×1000.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide)
		{
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap decoded;
		in = MainApplication.getAppContext().getContentResolver().openInputStream(uri);
		try
		{
			decoded = BitmapFactory.decodeStream(in, null, options);
		}
		finally
		{
			in.close();
		}
		// A null result means the stream held no picture BitmapFactory can read.
		if (decoded == null)
		{
			throw new IOException("cannot decode " + uri);
		}

		Matrix matrix = new Matrix();
		// Without exif, the picture is kept as decoded.
		int orientation = (exif == null) ? ExifInterface.ORIENTATION_NORMAL
				: exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch (orientation)
		{
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
			case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
			case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
			default: break;
		}

		ProcessedImage processed = new ProcessedImage();
		// Without a turn, the decoded bitmap is used as it is; otherwise a filtered, turned copy
		// is made.
		processed.bitmap = matrix.isIdentity() ? decoded
				: Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
		// The decoded bitmap is recycled only when a separate turned bitmap replaced it.
		if (processed.bitmap != decoded)
		{
			decoded.recycle();
		}
		// Taken after the turn, so a 90° turn swaps the decoded width and height.
		processed.imageData = new int[] { processed.bitmap.getWidth(), processed.bitmap.getHeight() };
		// The directory must exist before saveImage writes data.jpg into it.
		new File(entryPath(file, dir)).mkdirs();
		return processed;
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Writes bitmap as a JPEG of the given quality (the app's own files use 90).
	 */
	public static void writeJpeg(Bitmap bitmap, File destination, int quality) throws IOException
	{
		// Writing beside the destination and renaming means a failed compress leaves no partial
		// file under the final name.
		File temp = new File(destination.getPath() + ".tmp");
		FileOutputStream out = new FileOutputStream(temp);
		try
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		finally
		{
			out.close();
		}
		if (!temp.renameTo(destination))
		{
			throw new IOException("cannot write " + destination);
		}
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Writes an imported photo as the entry's data.jpg, then queues the whole entry for upload.
	 * values (the picture's width and height) are kept in data.xfo by saveImageInfo.
	 */
	public static void saveImage(Bitmap bitmap, int[] values, String file, String dir) throws IOException
	{
		writeJpeg(bitmap, new File(entryPath(file, dir), "data.jpg"), 90);
		DropboxManager.requestUpload(file, dir, null);
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Frees the pictures of an import.
	 */
	public static void finish(Bitmap bitmap, Bitmap other)
	{
		// Either bitmap may be null; neither can be drawn after this.
		if (bitmap != null)
		{
			bitmap.recycle();
		}
		if (other != null)
		{
			other.recycle();
		}
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * The photo (data.jpg) when original is true; otherwise the rendered picture (data.ctf), or the
	 * photo while there is none. Null when it cannot be read.
	 */
	public static Bitmap loadBitmap(String file, String dir, boolean original)
	{
		File rendered = new File(entryPath(file, dir), "data.ctf");
		// original true always gives data.jpg, even when data.ctf exists.
		File picture = (!original && rendered.exists()) ? rendered : new File(entryPath(file, dir), "data.jpg");
		return BitmapFactory.decodeFile(picture.getPath());
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * The entry's ImageData; defaults (upright, not flipped) for what data.xfo does not hold.
	 */
	public static ImageData loadImageInfo(String file, String dir)
	{
		XmlDocument document = new XmlDocument(entryPath(file, dir) + "/data.xfo", XmlDocument.ParseFromBuilder);
		ImageData info = new ImageData();
		// A missing IO gives values()[0].
		info.orientation = ImageOrientation.values()[document.getIntOrDefault("IO", 0)];
		info.flipped = document.getBooleanOrDefault("IF", false);
		// IW decides whether there are values; IH is read together with it.
		if (document.getString("IW") != null)
		{
			info.values = new int[] { document.getInt("IW"), document.getInt("IH") };
		}
		return info;
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Writes the ImageData into the entry's data.xfo, keeping its logical name, and queues it.
	 */
	public static void saveImageInfo(ImageData info, String file, String dir)
	{
		// The existing file is opened, so keys this method does not set, such as the logical name,
		// are kept.
		XmlDocument document = new XmlDocument(entryPath(file, dir) + "/data.xfo", XmlDocument.ParseFromBuilder);
		document.setInt(info.orientation.getValue(), "IO");
		document.setBoolean(info.flipped, "IF");
		// Null values leave any IW and IH already in the file as they were.
		if (info.values != null)
		{
			document.setInt(info.values[0], "IW");
			document.setInt(info.values[1], "IH");
		}
		document.save();
		DropboxManager.requestUpload(file, dir, "xfo");
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Draws the photo as the editor shows it (turned by the ImageData) with its shapes at full size,
	 * and writes it as the entry's data.ctf. The shapes are drawn from copies, so the editor's own
	 * keep their screen layout; the shared drawing scales are restored afterwards.
	 */
	public static void saveRendered(Bitmap bitmap, ArrayList<Primitive> primitives, ImageData info, String file, String dir)
	{
		// Only Left swaps the width and height of the output; every other orientation is drawn
		// unturned.
		boolean left = (info.orientation == ImageOrientation.UIImageOrientationLeft);
		Bitmap rendered = Bitmap.createBitmap(left ? bitmap.getHeight() : bitmap.getWidth(),
				left ? bitmap.getWidth() : bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rendered);

		// Same turns as the editor's view: 270° for Left, then 180° when flipped.
		Matrix matrix = new Matrix();
		if (left)
		{
			// Pre-concatenated, so the translate acts first: a point (x, y) goes to (y, w - x).
			// The top-right (w, 0) lands at (0, 0), and the top-left at (0, w).
			matrix.preRotate(270.0f);
			matrix.preTranslate(-bitmap.getWidth(), 0.0f);
		}
		if (info.flipped)
		{
			// The rotation acts first, then this translate: (x, y) goes to (w - x, h - y), so the
			// flipped photo covers the same area. This happens before any Left turn.
			matrix.preTranslate(bitmap.getWidth(), bitmap.getHeight());
			matrix.preRotate(180.0f);
		}
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		canvas.drawBitmap(bitmap, matrix, paint);

		// The shapes draw with these shared statics; they are restored in finally, even when
		// drawing fails.
		Matrix oldMatrix = Primitive.canvasMatrix;
		float oldZoom = Primitive.zoom;
		float oldTextScale = Primitive.textScale;
		float oldLineScale = Primitive.lineScale;
		try
		{
			Primitive.canvasMatrix = matrix;
			Primitive.zoom = 1.0f;
			Primitive.textScale = Primitive.minZoomFactor;
			Primitive.lineScale = 1.0f;
			Primitive.updateTextSize();

			if (primitives != null && !primitives.isEmpty())
			{
				// A copy through the shapes' own XML form starts with paths to build.
				XmlDocument copies = new XmlDocument(entryPath(file, dir) + "/data.tmp", XmlDocument.CreateNew);
				copies.setElements(primitives, "PL");
				for (XmlSerializable item : copies.getElements("PL"))
				{
					Primitive primitive = (Primitive) item;
					primitive.prepareForDraw();
					primitive.finishDraw();
					primitive.drawContent(canvas);
				}
			}
			// The upload is queued only after data.ctf has been written.
			writeJpeg(rendered, new File(entryPath(file, dir), "data.ctf"), 90);
			DropboxManager.requestUpload(file, dir, "ctf");
		}
		catch (IOException e)
		{
			// Only IOException is caught and reported; other exceptions pass through after the
			// finally block.
			ErrorReporter.report(e);
		}
		finally
		{
			Primitive.canvasMatrix = oldMatrix;
			Primitive.zoom = oldZoom;
			Primitive.textScale = oldTextScale;
			Primitive.lineScale = oldLineScale;
			Primitive.updateTextSize();
			// Recycled only after writeJpeg has finished with it.
			rendered.recycle();
		}
	}
}
