/*
 * Handles an ad click link: it records an install-later reminder and notification for the link,
 * then drives the link to a store address. It does this directly, by rewriting a store web link,
 * or by following redirects in a hidden WebView. The first store address found is handed once to
 * the UpdateReminder service with the original link, a timestamp and an id. Two flags,
 * notifFinished and webViewFinished, track the reminder work and the link resolution. isFinished
 * checks them after each step and closes the activity, unless the install-later confirmation
 * dialog is up, in which case dismissing that dialog closes it.
 */
package com.evvinex.appartnerwidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CatchAds1 extends Activity {		
	private String clickUrl;
	private Boolean isCalledBrowser;	
	private Boolean webViewFinished;
	private Boolean notifFinished;
	private String id;
	private WindowManager windowManager;
	private ImageView chatHead;
	/**
	 * Last address seen by the WebView client, overwritten on every redirect and every page
	 * finish.
	 */
	private String finalUrl;
	/**
	 * Set once any loaded or redirected address is a store address; MyRunnable reads it to skip
	 * its fallback call.
	 */
	private Boolean isFinalMarket;
	private String dateTime,gaid;
	/**
	 * Guards startService so the reminder service is started at most once per activity instance.
	 */
	private Boolean isCalled;
	/**
	 * True from the moment the confirmation dialog is built; while true, isFinished and the
	 * delayed finish leave closing to the dialog's dismiss listener.
	 */
	private Boolean isDialogShown = false;
	
	static final boolean LOG =Utils.isLog();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    FlurryAgent.init(this, this.getResources().getString(R.string.flurry_app_id));
	    Fabric.with(this, new Crashlytics());
	    isFinalMarket = false;
	    Intent i = getIntent();
	    int flags =  i.getFlags();
        // A relaunch from the recent-apps list would replay the old click, so the app wall opens
        // with a history marker instead and no reminder is stored.
        if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
        	Intent myIntent = new Intent(this, AppWall.class);
        	myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        	myIntent.putExtra("openFrame", "history");
            startActivity(myIntent);
        } else {
	    setContentView(R.layout.webview);
	    ImageView loadingImage = (ImageView)findViewById(R.id.animation_image);
	    loadingImage.setBackgroundResource(R.drawable.open_url_loading);
	    AnimationDrawable loadingAnimation = (AnimationDrawable)loadingImage.getBackground();
	    loadingAnimation.start();
	    clickUrl = i.getData().toString();
	    
	    if (clickUrl == null || clickUrl.equals("")){
	    	this.finish();
	    }
	
	    if (LOG) Log.i("moregames","opened catch ad, click url: " + clickUrl);
	    notifFinished=false;
	    webViewFinished = false;
	    isCalledBrowser = false;
	    isCalled=false;
	    // Time-based id shared by the stored reminder and the service extras, so the two can be
	    // matched.
	    id = Integer.toString(currentTimeMillis());
	    Calendar cal = Calendar.getInstance(Locale.getDefault());
	    dateTime= (String) DateFormat.format("MMM-dd HH:mm:ss", cal);

	    // run() is called directly below, not start(), so this work executes on the main thread
	    // and completes before the link is examined; notifFinished is therefore true when the link
	    // branches run.
	    final Thread t = new Thread(new Runnable() {
            public void run() {
            	Utils.makeToast(getResources().getString(R.string.laterz_item_added_toast),CatchAds1.this);
                AppData appData = new AppData("",getResources().getString(R.string.laterz_item_title),clickUrl,"","Install","0.0","","","","","");
                appData.setId(id);
                int adsNum = Utils.storeInstalLaterReminder(CatchAds1.this, appData);
                Utils.createNotification(null, CatchAds1.this, true, "Laterz",adsNum);
                notifFinished=true;
                isFinished();  		    	
            }
        });
        t.run();
        if (clickUrl.startsWith("market://")){
    	    if (LOG) Log.i("moregames","market url: "+ clickUrl);
    	    webViewFinished = true;
        	startService(clickUrl);
        	isFinished();
        }
        else if (clickUrl.contains("://play.google.com") || clickUrl.contains("://market.android.com")) {
    	    if (LOG) Log.i("moregames","market url: "+ clickUrl);
        	// A Play web link without an id parameter is neither rewritten nor loaded, so
        	// webViewFinished stays false and the earlier isFinished call has already scheduled
        	// the 5-second delayed finish.
        	if (clickUrl.contains("?id=") || clickUrl.contains("&id=")){
        		int start = clickUrl.indexOf("://");
				clickUrl = "market" + clickUrl.substring(start);
				webViewFinished = true;
				startService(clickUrl);
				isFinished();
        	}
        }
        else {
    	    if (LOG) Log.i("moregames","non-market url: "+ clickUrl);
    	    if (isWebUrl(clickUrl)) {
    	    	userWebView(clickUrl);
    	    }
    	    else {
    	    	webViewFinished = true;
    	    	isFinished();
    	    }
        }
	    
        }
	}
	
	
	/**
	 * Loads the link invisibly so its redirects can be watched by StoreLinkWebViewClient while
	 * only the loading animation shows; with JavaScript enabled, script-driven redirects run too.
	 */
	public void userWebView(String clickUrl) {
	    setContentView(R.layout.webview);
	    ImageView loadingImage = (ImageView)findViewById(R.id.animation_image);
	    loadingImage.setBackgroundResource(R.drawable.open_url_loading);
	    AnimationDrawable loadingAnimation = (AnimationDrawable)loadingImage.getBackground();
	    loadingAnimation.start();
	    WebView mWebView = (WebView) findViewById(R.id.webview);
	    mWebView.setWebChromeClient(new WebChromeClient());
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    mWebView.getSettings().setAllowFileAccess(false);
	    mWebView.setVisibility(View.INVISIBLE);
	    mWebView.loadUrl(clickUrl);
	    mWebView.setWebViewClient(new StoreLinkWebViewClient());
		
	}
    /**
     * The remainder by Integer.MAX_VALUE keeps the value between 0 and Integer.MAX_VALUE - 1
     * before the cast, so the id is never negative.
     */
    public static int currentTimeMillis() {
        return (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
    }

    /**
     * Only http and https count; a link with no scheme parses to a null scheme and gives false.
     */
    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
    

    /**
     * Watches each navigation of the hidden WebView and sends the first store address it meets to
     * startService.
     */
    private class StoreLinkWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		boolean res = false;
    		Log.i("moregames","should override url:" + url);
    		finalUrl = url;
            // Returning true stops the WebView from loading the store address itself.
            if (url.startsWith("market")) {
            	isFinalMarket = true;
            	startService(url);
            	webViewFinished = true;
            	isFinished();
            	res = true;
            }
            else if (url.contains("://play.google.com") || url.contains("://market.android.com")) {
            	isFinalMarket = true;
            	if (url.contains("?id=") || url.contains("&id=")){
            		int start = url.indexOf("://");
    				url = "market" + url.substring(start);
    				webViewFinished = true;
    				startService(url);
    				res = true;
            	}
            	else {
            		res = false;
            	}
            }
            else {
            	res = false;
            }
            return res;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	// Runs for pages that redirect onward as well, so webViewFinished is set by the first
        	// page that finishes loading.
        	finalUrl = url;
        	if (url.startsWith("market")) {
        		if (LOG)Log.i("moregames","found final market url: " + url);
        		isFinalMarket = true;
            	startService(url);
            }
           else if (url.contains("://play.google.com")) {
        		if (LOG)Log.i("moregames","found final market url: " + url);
        		isFinalMarket = true;
        		if (url.contains("?id=") || url.contains("&id=")){
            		int start = url.indexOf("://");
    				url = "market" + url.substring(start);
    				webViewFinished = true;
    				startService(url);
            	}

            }
            else {
            	// Any other page starts a 1.5-second check through MyRunnable; if finalUrl has not
            	// changed by then and no store address has turned up, startServiceChrome is called
            	// with it.
            	isFinalUrl(url);
            }
        	webViewFinished = true;
        	isFinished();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// A failed load of a store address still reaches the service, passed on without
        	// rewriting.
        	if (failingUrl.startsWith("market") || failingUrl.contains("://play.google.com")) {
            	startService(failingUrl);
        	}
        	webViewFinished = true;
        	isFinished();        	
        }
    }
    
    public void startServiceChrome(String marketUrl){

	}


    /**
     * Because of the isCalled guard, only the first store address reaches UpdateReminder and later
     * calls do nothing. The url extra is clickUrl as it stands at that moment, which is the
     * original link unless onCreate rewrote it.
     */
    public void startService(String marketUrl){
    	if (LOG)Log.i("moregames", "starting update reminder service for url:" + marketUrl);
    	if (isCalled==false){
    		isCalled=true;
    		Intent i= new Intent(this, UpdateReminder.class); 
    		i.putExtra("url", clickUrl);
    		i.putExtra("marketUrl", marketUrl);
    		i.putExtra("dateTime", dateTime);
    		i.putExtra("id",id);
    	    if (LOG)Log.i("moregames", "starting service for update reminder");
    		startService(i);	
    	}
		

    }
    
    /**
     * Called after each step completes. With both steps done it finishes at once, unless the
     * dialog owns closing. With the reminder done but the link still loading, it schedules a
     * finish after 5 seconds, again unless the dialog is up. The dialog check runs first on every
     * call until the dialog has been shown.
     */
    public void isFinished(){
    	if (isDialogShown == false) {
    		handleConfirmDialog();
    	}
    	if (notifFinished==true && webViewFinished==true){
    		if (isDialogShown == false){
    			finish();
    		}
    	}
    	else if (notifFinished==true && webViewFinished==false){
    		Handler handler = new Handler();
    		Runnable r = new Runnable() {
    		    public void run() {
    		    	if (isDialogShown == false){
    		    		finish();
    		    	}		    }
    		};

    		// 5000 ms caps how long an unresolved link keeps the activity open; the posted finish
    		// is not cancelled if the link resolves sooner.
    		handler.postDelayed(r, 5000);
    	}
    }
    /**
     * Captures the address that finished loading, so a later run can tell whether navigation has
     * moved on.
     */
    public class MyRunnable implements Runnable{
    	private String lastFinal;
    	public MyRunnable(String url){
    		lastFinal=url;
    	}
        @Override
        public void run() {
        	if (lastFinal.equals(finalUrl) && isFinalMarket == false){
	        	startServiceChrome(finalUrl);
	        }
        }
     }
    
    /**
     * The Handler is created on the main thread that delivers onPageFinished, so the check runs
     * there after 1500 ms.
     */
    private void isFinalUrl(String lastFinal){
    	Handler handler = new Handler();
    	
    	MyRunnable r = new MyRunnable(lastFinal);
    	handler.postDelayed(r, 1500);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_app_id));
        Map<String, String> articleParams = new HashMap<String, String>();
		// On a history launch onCreate never sets clickUrl, so it is still null here.
		articleParams.put("url", clickUrl);
        FlurryAgent.logEvent("ad_opened_with_laterz", articleParams);
      }
    
    
    
      @Override
      protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
       }
      
      /**
       * Base for dismiss listeners that keep a reference to their dialog; subclasses supply
       * onDismiss.
       */
      public abstract class MyOnDismissListenerDialog implements DialogInterface.OnDismissListener {

    	  private Dialog myDialog;

    	  public MyOnDismissListenerDialog(Dialog d) { 
    	    myDialog = d;
    	  } 

    	}
      
      /**
       * When the user has not opted out, shows the confirmation dialog and makes its dismissal the
       * way the activity closes; otherwise it finishes if the link has already resolved.
       */
      private void handleConfirmDialog(){
  		Boolean isShowConfimDialog = Utils.getIsShowInstallLaterConfirmDialog(this);
  		if (isShowConfimDialog){
  			// Set before the dialog is shown, so isFinished and the delayed finish stop closing
  			// the activity behind it.
  			isDialogShown = true;
  			final Dialog confirmDialog = new Dialog(this);
  			confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  			confirmDialog.setContentView(R.layout.install_later_confirm_dialog);
  			confirmDialog.setCancelable(true);
  			CheckBox checkBox = (CheckBox) confirmDialog.findViewById(R.id.checkbox_install_later_confirm);
  			checkBox.setVisibility(View.VISIBLE);  		
            Utils.setIsShowInstallLaterConfirmDialogCheckBox(this, true);
  			
  			confirmDialog.setOnDismissListener(new MyOnDismissListenerDialog(confirmDialog){
  				@Override
  				public void onDismiss(DialogInterface dialog){
  			  			// Ticking the box turns the dialog off for all later clicks.
  			  			CheckBox checkBox = (CheckBox) confirmDialog.findViewById(R.id.checkbox_install_later_confirm);
  						if (checkBox.isChecked()){
	  			            Utils.setIsShowInstallLaterConfirmDialog(CatchAds1.this, false);
  			            }
  						CatchAds1.this.finish();
  				}
  			});
  			TextView  continueButton = (TextView) confirmDialog.findViewById(R.id.txt_install_later_confirm_continue);
  			continueButton.setOnClickListener(new View.OnClickListener(){
  				@Override
    			public void onClick(View v) {
  					confirmDialog.dismiss();
  				}
  			});
  			// If show throws, the activity is closed here instead of waiting on the dialog.
  			try {
  				confirmDialog.show();
  			}
  			catch (Exception e) {
  				confirmDialog.dismiss();
  				finish();
  			}
  			
  		
  		}
  		else if (webViewFinished) {
  			// without the dialog, finish once the link has reached the store
  			finish();
  		}
  		
  	}
}
