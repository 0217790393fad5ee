package com.evvinex.appartnerwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Widget instructions: opens the wall with its tutorial tips and finishes.
 */
public class tutorial extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent(this, AppWall.class);
		i.putExtra("openFrom", "tutorial");
		startActivity(i);
		finish();
	}
}
