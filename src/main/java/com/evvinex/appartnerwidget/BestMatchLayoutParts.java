/*
 * Holds the views of the best-match card and binds one app's data to them: name, category, HTML
 * description, rating image, images through the activity's shared ImageLoader, and click handlers.
 * The left and right arrows step currentApp and ask Utils to rebuild the card for that index.
 * configureArrow hides whichever arrow would step past either end. Image clicks report an ad
 * click, while name, button and three-dots clicks open the activity's menu dialog. The view fields
 * are never assigned here, so they must be set before the setters and setArrowsClickable run.
 */
package com.evvinex.appartnerwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class BestMatchLayoutParts {
	
	protected FrameLayout freeButton;
	protected ImageView bigImage;
	protected ImageView smallImage;
	protected ImageView ratingImage;
	protected TextView appName;
	protected ImageView threeDots;
	protected TextView appCategory;
	protected TextView appDescription;
	private AppWall appWall;
	protected RelativeLayout leftArrow;
	protected RelativeLayout rightArrow;
	protected Bitmap previousBitmap, previousIconBitmap;
    protected Context context;
    /**
     * Tags that tell MyOnClickListenerAppDataRowView which action a click performs.
     */
    private String THREE_DOTS = "three_dots";
    private String DESCRIPTION = "description";
	private String origin;
    
    static final boolean LOG = Utils.isLog();
    /**
     * Index of the shown best-match app. The arrows change it, and do not clamp it; a new
     * favourite app sets it back to 0. It stays in range only while configureArrow hides the
     * arrow at each end.
     */
    int currentApp = 0;
    
    public BestMatchLayoutParts(Context contextToUse, AppWall appWallToUse, String originToUse)
    {
    	context =  contextToUse;
    	setAppWall(appWallToUse);
    	origin = originToUse;
    }
    
    /*arrow click*/
    protected void setArrowsClickable() {

		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
		    		if(LOG)
		    			Log.i("moregames", "clicked left arrow");
					currentApp = currentApp-1;
					// Utils redraws the card for the new index; a JSONException from it is
					// printed, and the index keeps its new value.
					Utils.updateBestMatchLayout(currentApp);
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		});
		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
		    		if(LOG)
		    			Log.i("moregames", "clicked right arrow");
					currentApp = currentApp+1;
					Utils.updateBestMatchLayout(currentApp);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
    
    /*the left arrow is invisible if on the left most, the right arrow if on the right most*/
	protected void configureArrow (int appsSum) {
		// Examples: 3 apps at index 2 show only the left arrow; 1 app at index 0 hides both; 0
		// apps hide both, with the appsSum!=0 branch catching the index-0 case.
		if (currentApp==0)
			showLeftArrow(false);
		else
			showLeftArrow(true);
		if (currentApp==appsSum-1)
			showRightArrow(false);
		else if (appsSum!=0)
			showRightArrow(true);
		else
			showRightArrow(false);
	}

	/**
	 * Maps a rating to the highest half-star drawable it reaches, from 5.0 down to 2.5. Anything
	 * lower, including NaN, gets rating_2_0, and a null rating fails on unboxing.
	 */
	protected static Drawable getRatingDrawable (Context context, Double rating) throws Exception {
		Drawable d;
		if (rating >= 5.0) {
			d = context.getResources().getDrawable(R.drawable.rating_5_0);
		} else if (rating >= 4.5) {
			d = context.getResources().getDrawable(R.drawable.rating_4_5);
		} else if (rating >= 4.0) {
			d = context.getResources().getDrawable(R.drawable.rating_4_0);
		} else if (rating >= 3.5) {
			d = context.getResources().getDrawable(R.drawable.rating_3_5);
		} else if (rating >= 3.0) {
			d = context.getResources().getDrawable(R.drawable.rating_3_0);
		} else if (rating >= 2.5) {
			d = context.getResources().getDrawable(R.drawable.rating_2_5);
		} else {
			d = context.getResources().getDrawable(R.drawable.rating_2_0);
		}
		return d;
	}
	
	protected void setRating(String ratingStr)
	{
		Drawable d;
		try {
			Double rating = Double.parseDouble(ratingStr);
    		if(LOG)
    			Log.i("moregames", "app rating:"+rating);
			// Adding 0.5 lets ratings round up into a bucket: 4.2 becomes 4.7 and shows
			// rating_4_5, while 3.9 becomes 4.4 and shows rating_4_0.
			rating+=0.5;
			d = getRatingDrawable (context, rating);
		} catch (Exception e) {
			e.printStackTrace();
			// Unparseable or null text falls back to the 4.5 drawable.
			d=context.getResources().getDrawable(R.drawable.rating_4_5);	
		}		
		ratingImage.setImageDrawable(d);
	}
	
	/*******set image using image-loader*********/
	protected void setBigImageUrl (String url, String url2) { 

		
		// The ImageLoader lives on the activity and is created on first use, so every card shares
		// one loader.
		if (getAppWall().imageLoader == null)
		{
			getAppWall().imageLoader = new ImageLoader(getAppWall(), Build.VERSION.SDK_INT);
		}

		try {
			// The second url and the true flag go through to the loader unchanged; on any
			// exception the big image gets a white background instead.
			getAppWall().imageLoader.DisplayImage(url, url2, bigImage, context, true);
		} catch (Exception e) {
			e.printStackTrace();
			bigImage.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
	}
	protected void setSmallIconUrl (String url) {
		if (getAppWall().imageLoader == null)
		{
			getAppWall().imageLoader = new ImageLoader(getAppWall(), Build.VERSION.SDK_INT);
		}
		try {
			getAppWall().imageLoader.DisplayImage(url, null, smallImage,context, false);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed icon load hides the icon but keeps its space.
			smallImage.setVisibility(View.INVISIBLE);
		}
	}


	protected void setTextAppName (String nameApp) {
		appName.setText(nameApp);
	}
	protected void setTextAppCategory (String category) {
		appCategory.setText(category);
	}
	protected void setTextAppDescription (AppData appData, View rowView) {
		appDescription.setText(Html.fromHtml(appData.description));
		appDescription.setOnClickListener(new MyOnClickListenerAppDataRowView(appData, rowView, DESCRIPTION));
	}
	
	protected void setInstallButton (String url, String title, String packageName) {
		if(LOG)
			Log.i("moregames", "setting install button. title:"+title+", package:"+packageName);
		// Both images report the same ad click, with origin passed for two arguments and
		// Best_Match as the last.
		bigImage.setOnClickListener(new MyOnClickListener(url, title, packageName));
		smallImage.setOnClickListener(new MyOnClickListener(url, title, packageName));
	}
	
	/*get image (not using image loader)*/
	public static Drawable loadImageFromWebOperations(String url) 
	{
		Drawable d;
	try 
	{
		if (LOG)
			Log.i("moregames","getting image from url"+url);
		// Blocking network read; any exception, including a malformed url, returns null, so
		// callers must handle a missing drawable.
		InputStream is = (InputStream) new URL(url).getContent();
		if (LOG)
			Log.i("moregames","creating drawable");
		d = Drawable.createFromStream(is, "src name");
		is.close();
		return d;
	}catch (Exception e) 
	{
		if (LOG)
			Log.w("moregames","error getting image from url"+url);
		return null;
	}
}

	private void showLeftArrow (Boolean isShow)
	{
		if (isShow)
			leftArrow.setVisibility(View.VISIBLE);
		else
			leftArrow.setVisibility(View.INVISIBLE);
			
	}
	private void showRightArrow (Boolean isShow)
	{
		if (isShow)
			rightArrow.setVisibility(View.VISIBLE);
		else
			rightArrow.setVisibility(View.INVISIBLE);
			
	}
    
	/**
	 * Captures one app's url, title and package, so each image reports the click for that app.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		private String url;
		private String title;
		private String packageName;
		
		public MyOnClickListener(String url, String title, String packageName) {
			this.url = url;
			this.title = title;
			this.packageName = packageName;
		}
	
		@Override
		public void onClick(View v) {
			Utils.adClicked(context, packageName, title,  url, origin, origin, true,
                    "Best_Match");
		}
	}

	/**
	 * Carries the app, the row view handed to the menu dialog, and a destination tag that chooses
	 * the action.
	 */
	public class MyOnClickListenerAppDataRowView implements View.OnClickListener {
		View rowView;
		AppData appData;
		String destination;
		
		public MyOnClickListenerAppDataRowView(AppData appData, View rowView, String destination) {
			this.appData = appData;
			this.rowView = rowView;
			this.destination = destination;
		}
	
		@Override
		public void onClick(View v) {
	      	// Any destination other than the two tags does nothing.
	      	if (THREE_DOTS.equals(destination))
	      	{
	    		if(LOG)
	    			Log.i("moregames", "clicked three dots");
               getAppWall().hideVideoWebViews();
	      		getAppWall().showThreeDotMenuDialog(rowView, appData, true, Constants.Rubrics.BEST_MATCH, true, false, false, "Best_Match");
	      	}
	      	else if (DESCRIPTION.equals(destination))
	      	{
				getAppWall().showDescription(appData);
	      	}
		}
	}
	
	protected void hideBestMatch() {
		logFlurryEvent("no_best_match_found", -1, "");

	    LayoutInflater inflater = (LayoutInflater)context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    // Swaps the shared best-match row and title for empty layouts, so code that later uses
	    // these views gets empty ones.
	    Utils.bestMatchRowView = inflater.inflate(R.layout.empty, null);
	    Utils.bestMatchTitle = inflater.inflate(R.layout.empty, null);
	}
	
    /**
     * Each call starts a new thread that opens a Flurry session, logs the event with ad_num and,
     * when not null, title, then closes the session. hideBestMatch passes -1 and an empty title.
     */
    protected void logFlurryEvent(final String event, final int adNumSend, final String titleSend) {
    	new Thread(new Runnable(){ public void run() {
	    	try {
	    		if(LOG)
	    			Log.i("moregames", "logging Flurry event for best match click");
	        	FlurryAgent.onStartSession(context, context.getResources().getString(R.string.flurry_app_id));

	        	Map<String, String> articleParams = new HashMap<String, String>();
	            articleParams.put("ad_num",  Integer.toString(adNumSend));
	            if (titleSend!=null)
		             articleParams.put("title",  titleSend);
	            FlurryAgent.logEvent(event, articleParams);
	            FlurryAgent.onEndSession(context);
	    	} catch (Exception e) {
	    		 /*logging failures are ignored*/
	    	}
    	}}).start();
	}
	
	public void setThreeDotMenu(final AppData appData) {
		// All three views open the three-dot menu with the bestMatchRowView captured now, so
		// Utils.bestMatchRowView must be set before this call.
		threeDots.setOnClickListener(
	     	   new MyOnClickListenerAppDataRowView(appData, Utils.bestMatchRowView, THREE_DOTS));
		freeButton.setOnClickListener(
		 	   new MyOnClickListenerAppDataRowView(appData, Utils.bestMatchRowView, THREE_DOTS));
		appName.setOnClickListener(
		 	   new MyOnClickListenerAppDataRowView(appData, Utils.bestMatchRowView, THREE_DOTS));
	}
	public AppWall getAppWall() {
		return appWall;
	}
	public void setAppWall(AppWall appWall) {
		this.appWall = appWall;
	}

	
}
