/*
 * Runnable entry point built on the JUnit and Robolectric machinery. main starts the local ad
 * server, runs this class's single test through JUnitCore, prints any failure traces and exits
 * with 0 on success or 1 otherwise. The test launches MainActivity and follows its next started
 * intent into AppWall. It then pumps the main looper for about ten seconds while background
 * requests answer, prints visible texts and renders the decor view to a PNG. The class runs in
 * Robolectric's native graphics mode, under which the draw produces real pixels.
 */
package com.evvinex.appartnerwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvinex.appartnerwidget.adserver.AdServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts the ad-server replacement, launches the launcher activity under
 * Robolectric, follows it to the wall, prints the screen's texts and saves target/app-wall.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		// Started before the run because launch does not call TestSupport.reset, so nothing else
		// starts the server.
		AdServer.start();
		Result result = new JUnitCore().run(StartApp.class);
		for (org.junit.runner.notification.Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Intent toWall = shadowOf(main).getNextStartedActivity();
		Activity wall = Robolectric.buildActivity(AppWall.class, toWall).setup().get();
		View screen = wall.getWindow().getDecorView();
		// the ads and their images come from the server on other threads
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("Screen: " + wall.getTitle());
		printTexts(screen);
		// Needs a laid-out decor view, since Bitmap.createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist, or opening the stream throws.
		FileOutputStream out = new FileOutputStream("target/app-wall.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/app-wall.png");
	}

	/**
	 * Walks the tree depth-first, printing a view's text before its children's. A view that is not
	 * VISIBLE is skipped together with its whole subtree, and empty texts are not printed. Buttons
	 * are TextViews, so their labels print too.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
