package com.qualenix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import app.token.TokenGenerator;

import com.qualenix.photomeasures.Line;
import com.qualenix.photomeasures.Primitive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Real JPEGs: an imported photo is stored upright with its image data, and the rendered picture
 * carries the shapes drawn on the photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProcessorTest
{
	private String folder;
	private String photo;

	@Before
	public void setUp()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric makes a new Application for each test, so the static holder is pointed at
		// this one before StoragePaths is used.
		AppContextHolder.context = app;
		StoragePaths storage = StoragePaths.getInstance();
		storage.updateFolder(null, false);
		folder = new TokenGenerator().getToken();
		photo = new TokenGenerator().getToken();
		storage.addFolder("Trips", folder, false);
		storage.addEntry("Beach", photo, folder, false);
	}

	private static Bitmap filled(int width, int height, int color)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void importedPhotoIsStoredUprightWithItsImageData() throws IOException
	{
		// A camera picture 40 wide and 20 high whose EXIF says to turn it by 90°.
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(picked);
		filled(40, 20, Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 95, out);
		// The stream is closed before ExifInterface opens the file, so the JPEG is complete when
		// its tag is written.
		out.close();
		ExifInterface exif = new ExifInterface(picked.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();

		// The steps of ImportPhotoRunnable
		ImageProcessor.ProcessedImage processed = ImageProcessor.process(Uri.fromFile(picked),
				new ExifInterface(picked.getPath()), photo, folder);
		ImageData imageData = new ImageData();
		imageData.values = processed.imageData;
		ImageProcessor.saveImageInfo(imageData, photo, folder);
		ImageProcessor.saveImage(processed.bitmap, processed.imageData, photo, folder);
		ImageProcessor.finish(processed.bitmap, null);

		Bitmap stored = ImageProcessor.loadBitmap(photo, folder, true);
		// Turned by 90°, the 40 by 20 picture is stored 20 wide and 40 high.
		assertEquals(20, stored.getWidth());
		assertEquals(40, stored.getHeight());
		ImageData info = ImageProcessor.loadImageInfo(photo, folder);
		assertArrayEquals(new int[] { 20, 40 }, info.values);
		// The pixels are already turned, so the stored orientation is Up and nothing turns them
		// again.
		assertEquals(ImageOrientation.UIImageOrientationUp, info.orientation);

		// The editor turns the photo; the photo keeps its name beside the new image data.
		info.orientation = ImageOrientation.UIImageOrientationLeft;
		info.flipped = true;
		ImageProcessor.saveImageInfo(info, photo, folder);
		ImageData turned = ImageProcessor.loadImageInfo(photo, folder);
		assertEquals(ImageOrientation.UIImageOrientationLeft, turned.orientation);
		assertTrue(turned.flipped);
		// saveImageInfo rewrites data.xfo, which also holds the name under LN, so the name must
		// survive that rewrite.
		assertEquals("Beach", StoragePaths.readLogicalName(folder + "/" + photo));
		// A data.xfo that holds a tag twice, as another device may write it, keeps only the new value.
		File xfo = new File(StoragePaths.getLocalPath(folder + "/" + photo + "/data.xfo"));
		Files.write(xfo.toPath(), "<Document><LN>Beach</LN><IO>0</IO><IO>0</IO></Document>".getBytes("UTF-8"));
		ImageProcessor.saveImageInfo(turned, photo, folder);
		assertEquals(ImageOrientation.UIImageOrientationLeft, ImageProcessor.loadImageInfo(photo, folder).orientation);
		// Without a rendered picture, the picture shown is the photo.
		assertEquals(20, ImageProcessor.loadBitmap(photo, folder, false).getWidth());
	}

	@Test
	public void renderedPictureHasTheShapesDrawnOnThePhoto()
	{
		Bitmap white = filled(100, 60, Color.WHITE);
		Line line = new Line(1);
		line.setFirstPoint(Offset.of(10, 30));
		line.onDrag(Offset.of(90, 30));
		ArrayList<Primitive> shapes = new ArrayList<>();
		shapes.add(line);
		ImageData info = new ImageData();

		ImageProcessor.saveRendered(white, shapes, info, photo, folder);
		Bitmap rendered = ImageProcessor.loadBitmap(photo, folder, false);
		assertEquals(100, rendered.getWidth());
		// The line runs along y 30 from x 10 to 90, so (50, 30) lies on it.
		assertNotEquals(Color.WHITE, rendered.getPixel(50, 30));
		// JPEG leaves near-white pixels slightly off. Setting the low four bits of each channel
		// accepts any channel from 0xf0 up: 0xfff3f8fa | 0x0f0f0f gives 0xffffffff, which is
		// white.
		assertEquals(Color.WHITE, rendered.getPixel(50, 5) | 0x0f0f0f);

		// Turned left, the picture is upright as the editor shows it, and so is the line.
		info.orientation = ImageOrientation.UIImageOrientationLeft;
		ImageProcessor.saveRendered(white, shapes, info, photo, folder);
		rendered = ImageProcessor.loadBitmap(photo, folder, false);
		// Turned a quarter, 100 by 60 becomes 60 wide and 100 high.
		assertEquals(60, rendered.getWidth());
		assertEquals(100, rendered.getHeight());
		// The line along y 30 now runs down near x 30, so (30, 50) lies on it and (5, 50) is
		// background.
		assertNotEquals(Color.WHITE, rendered.getPixel(30, 50));
		assertEquals(Color.WHITE, rendered.getPixel(5, 50) | 0x0f0f0f);
	}
}
