/*
 * Starts MainActivity in Robolectric the way Android would, through its full start-up, with native
 * graphics and a 400×800 dp screen. It then draws the window's decor view into an ARGB bitmap and
 * writes it as a PNG, so the laid-out screen can be looked at without a device.
 */
package com.ei.bmicalc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * The start: runs MainActivity through its start-up in Robolectric, as Android starts it, and
 * writes a picture of its window to target/screen.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// Reports external storage as mounted, as the activity tests do, before start-up.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final View window = Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView();
		// The bitmap takes the decor view's size after layout, which the screen qualifiers decide.
		final Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			// PNG is lossless, so the quality argument has no effect here.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
