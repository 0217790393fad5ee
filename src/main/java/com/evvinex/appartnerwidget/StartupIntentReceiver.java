/*
 * Starts LeanplumService on each broadcast it receives, whatever the action.
 */
package com.evvinex.appartnerwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, LeanplumService.class);
		context.startService(i);
	}
}
