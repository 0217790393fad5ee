/*
 * Holds one or two AppData entries, with a null second entry meaning a single app; isTwo reports
 * whether the second slot is filled.
 */
package com.evvinex.appartnerwidget;

public class TwoApps {
	protected AppData a1;
	protected AppData a2;
	
	public TwoApps(AppData firstApp, AppData secondApp) {
		this.a1 = firstApp;
		this.a2 = secondApp;
	}
	
	public Boolean isTwo() {
		Boolean isTwo = false;
		if (this.a2 != null) isTwo = true;
		return isTwo;
	}
}
