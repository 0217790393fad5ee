/*
 * Forwards a launch to the wall, with source "fs" when the fromService extra is true and "m"
 * otherwise, then finishes so no screen of its own stays behind.
 */
package com.evvinex.appartnerwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher's entry: opens the wall and finishes.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent(this, AppWall.class);
		i.putExtra("openFrom", getIntent().getBooleanExtra("fromService", false) ? "fs" : "m");
		startActivity(i);
		finish();
	}
}
