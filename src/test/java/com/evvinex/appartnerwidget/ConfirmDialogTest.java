package com.evvinex.appartnerwidget;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The confirm dialog that the screens and install later share, measured with real text. It runs
 * in a sandbox of its own, without the ad server, which the install-later screen does not call.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfirmDialogTest {

	@Test
	public void installLaterConfirmShowsTheWholeMessage() {
		Robolectric.buildActivity(CatchAds1.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.example.games.goalrush"))).setup();
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_install_later_confirm_text);
		assertTrue(message.getLineCount() > 1);
		assertTrue(message.getHeight() >= message.getLayout().getHeight());
	}
}
