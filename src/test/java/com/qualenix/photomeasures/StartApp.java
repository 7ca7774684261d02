/*
 * Launches the app's launcher activity under Robolectric with native graphics, lets the main
 * looper run for a second, then draws the window's decor view into a PNG file. When StoragePaths
 * lists no directories, it first seeds two folders of solid-colour 400×300 photos. Each folder and
 * photo is stored under a fresh token name, with a readable logical name beside it.
 */
package com.qualenix.photomeasures;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.qualenix.utils.ImageProcessor;
import com.qualenix.utils.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;

import app.token.TokenGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher would (mvn -q test -Dtest=StartApp) and writes its window to
 * target/start-app.png. An empty storage first gets two folders with a few photos to show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		StoragePaths storage = StoragePaths.getInstance();
		// Seeding happens only on empty storage, so any existing directories are left as they are.
		if (storage.getDirectories().isEmpty())
		{
			String[] folders = { "Kitchen", "Garden" };
			for (int f = 0; f < folders.length; f++)
			{
				String folder = new TokenGenerator().getToken();
				storage.addFolder(folders[f], folder, false);
				// Because the count is 3 - f, Kitchen gets three photos and Garden two.
				for (int i = 0; i < 3 - f; i++)
				{
					String photo = new TokenGenerator().getToken();
					storage.addEntry(folders[f] + " " + (i + 1), photo, folder, false);
					Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
					// Red steps with i (40, 100, 160) and blue with f (200, 150), so every photo
					// within a folder has its own shade.
					bitmap.eraseColor(Color.rgb(60 * i + 40, 120, 200 - 50 * f));
					ImageProcessor.saveImage(bitmap, new int[] { 400, 300 }, photo, folder);
				}
			}
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the launch intent's component, and asSubclass fails if
		// that class is not an Activity.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Idling runs the work posted during setup, so the window is drawn only after it settles.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(window));
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/start-app.png");
		window.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Window of " + activity.getClass().getSimpleName() + " written to target/start-app.png");
	}
}
