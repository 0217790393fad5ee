/*
 * Holds fixed key names, key prefixes and ad-serving addresses shared across the app, all assigned
 * once in static initializers.
 */
package com.evvinex.appartnerwidget;

public class Constants {	
	protected static String installDate;
	protected static String installedVersion;
	protected static String clickedApp;
	protected static String clickedAppUrl;
	protected static String clickedAppOrigin;
	protected static String PROD_AD_SERVING;
	protected static String DEV_AD_SERVING;

	
	public static class Rubrics {
		protected static String BEST_MATCH;
		protected static String APP_WALL;

		static {
			BEST_MATCH = "best_match";
			APP_WALL = "app_wall";
		}
	}

	static {
		
		installDate = "INSTALL_DATE";
		installedVersion = "INSTALLED_VERSION";
		clickedApp = "clicked_app_";
		clickedAppUrl = "clicked_app_url_";
		clickedAppOrigin = "clicked_app_origin_";
		PROD_AD_SERVING = "http://ads-reporting.example";
		DEV_AD_SERVING = "http://ads-serving-dev.example";
	}

	/**
	 * Always returns the production address; DEV_AD_SERVING is never returned here.
	 */
	protected static String getAdServingDomain() {
		return PROD_AD_SERVING;
	}
}
