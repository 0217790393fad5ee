/*
 * Plain data holder that pairs a navigation entry's type, one of the TYPE_ integer constants, with
 * an int title; it has no behavior.
 */
package com.evvinex.appartnerwidget;

public class NavigationElement {
	public static final int TYPE_STATUS = 0;
	public static final int TYPE_APPS = 1;
	public static final int TYPE_CHANGE = 2;
	public static final int TYPE_SETTINGS = 3;
	public static final int TYPE_STATISTICS= 4;
	public static final int TYPE_TEST = 6;
	public static final int TYPE_CHANGE_HOME = 8;
	public static final int TYPE_FORGET = 9;
	public static final int TYPE_CHANGE_EMAIL = 10;
	
	public int type;
	public int title;
}
