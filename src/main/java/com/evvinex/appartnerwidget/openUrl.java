package com.evvinex.appartnerwidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class openUrl extends Activity { 
	
	static final boolean LOG = Utils.isLog();
	
	private String url;
	private String title;
	private String packageName;
	private String dateTime;
	private WebView mWebView;
	private long startTime;
	/**
	 * True once a page has finished or failed, and false while a new page starts; the countdown
	 * acts only while it is true.
	 */
	private Boolean isFinished;
	/**
	 * Cleared by Back, so the WebView client stops handling redirects and openMarketUrl skips its
	 * chooser.
	 */
	private Boolean isContinue;
	/**
	 * Set by the first openMarketUrl or openBrowserUrl call and never reset, so a redirect chain
	 * holding several store links launches only one app.
	 */
	private Boolean isCalled;
	
	/**
	 * Chooses the countdown delay: 5500 ms when fast, 7500 ms otherwise.
	 */
	private Boolean isFastConnection;
	/**
	 * Static, so every instance of this screen shares it; it holds the last URL the client saw,
	 * and the countdown compares against it.
	 */
	private static String currentUrl;
	private WebView mWebView2;
	/**
	 * Set to false only in onCreate; once true, the slow-loading notice and any pending countdown
	 * checks do nothing.
	 */
	private Boolean ignoreUrlComparison;
	
	/**
	 * False from onCreate, so the first resume does not redirect; onPause sets it.
	 */
	private boolean openAppWall;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
    
        // Starts the SDK only when no session is active; onStart also starts a session.
        if (!FlurryAgent.isSessionActive()) {
			FlurryAgent.init(this, getResources().getString(R.string.flurry_app_id)); 
		}
        // Base time for the elapsed values reported by the countdown and the QA dialog.
        startTime = System.currentTimeMillis(); 
        isContinue = true;
        isCalled = false;
        
        final Intent i = getIntent();
  
        openAppWall = false;
    
        ignoreUrlComparison = false;
        
        try {
        	
            if(LOG){Log.i("moregames", "test if connection is fast");}
			
			isFastConnection = Connectivity.isConnectedFast(this);
			
			if(LOG){Log.i("moregames", "connectivity is fast:" + isFastConnection);}
		} catch (Exception e) {
			if(LOG){Log.w("moregames", "failed to test connectivity");}
			e.printStackTrace();
			// Any failure while testing the connection counts as fast, which picks the shorter
			// 5500 ms wait.
			isFastConnection = true;
		}
        
        final Runnable check = new Runnable() {
    		public void run() {
    			if(!ignoreUrlComparison){ //just a check - if user have moved away from our app, don't show the message
    				findViewById(R.id.txt_loading_slow).setVisibility(View.VISIBLE);
    			}
    		}
    	};
    	
    	// After 6 seconds this shows a slow-loading notice, unless openMarketUrl or onPause has
    	// already set ignoreUrlComparison.
    	new Handler().postDelayed(check, 6000);
		  
		   int appFlags = i.getFlags();
		   
		   // A relaunch from the recents list does not reopen the link; it starts AppWall with
		   // openFrom "background" and swallows any failure.
		   if( (Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY & appFlags) != 0){
			
			   try{
		           Intent intent = new Intent(this, AppWall.class);
		           intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		           
		           if(LOG){Log.i("moregames", "openurl opened from history");}
		           intent.putExtra("openFrom", "background");
		           startActivity( intent );
				   
			   }catch(Exception e){
				   //ignore
			   }
			 
		 }else{
		 
			Bundle extras = i.getExtras();
	            
			// Required outside the history case, because url is dereferenced below by startsWith.
			url = (String) extras.get("url");
			
			title = (String) extras.get("title");
				
			try {
				packageName = (String) extras.get("package_name");
			} catch (Exception e) {
				packageName = null;
			}
			
			if(LOG){Log.i("moregames", "openUrl opening, title:" + title + ", package:" + packageName + "url:" + url);}
	            
			try {
				// When this extra is absent, the cast yields null and unboxing throws; the catch
				// absorbs that, so such launches count as not coming from a notification.
				Boolean isNotification = (Boolean) extras.get("is_notification");

				if (isNotification) {
					// The origin is AppWall's origin with "_il" appended, and the
					// active-notification count is reset to 0 before the click is logged.
					String origin = AppWall.getOrigin(this) + "_il";
					Utils.setActiveNotifications(this,0); //clear active notifications
					Utils.logFlurryEventAdClicked(openUrl.this, origin, url, title, "INSTALL_LATER_NOTIFICATION");
				}
			} catch (Exception e) {
				//
			}
			
			if(LOG){Log.i("moregames", "openUrl package_name:" + packageName);}
				
			try {//get the dateTime of the click
				dateTime = (String) extras.get("datetime");
			} catch (Exception e) {
				dateTime = "";
			}	
			
			
			if(url.startsWith("market://")){
				 openMarketUrl(url);
			}else{	    
	          String GAID;
	            
	          if(Utils.GAID == null){ //Check if GAID is retrieved
	        	  SharedPreferences prefs = getSharedPreferences("com.evvinex.appartnerwidget", MODE_MULTI_PROCESS);
	              GAID = prefs.getString("GAID", "");
	          }else{
	        	  GAID = Utils.GAID;
	          }
	            
	          if(GAID == null || GAID.equals("")){
	              String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); 
	              String androidId = "&android_id=" + android_id;
	          }
	            
	           // Any other scheme, such as https, loads in the WebView.
	           userWebView(url);
			}
	        }
    }
    
    public void userWebView(String url) {
        
      setContentView(R.layout.webview);
         
      // Catches OutOfMemoryError from building the frame animation so the page still loads without
      // it; mWebView is assigned before the animation.
      try{
         
      mWebView = (WebView) findViewById(R.id.webview);
      
      ImageView loadingImage = (ImageView) findViewById(R.id.animation_image);
      
      loadingImage.setBackgroundResource(R.drawable.open_url_loading);
      
      AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
      loadingAnimation.start();
         
        
      }catch(OutOfMemoryError outOfMemory){
          
      }
      
      mWebView.setWebChromeClient(new WebChromeClient());
      
      // JavaScript is enabled so pages that redirect through script can carry on.
      mWebView.getSettings().setJavaScriptEnabled(true);
      
      // Stays hidden while redirects run; only the countdown reveals it, and only when there is no
      // package name to open.
      mWebView.setVisibility(View.INVISIBLE);
      
      mWebView.loadUrl(url);
      // RedirectWebViewClient handles this view's navigations, page events, errors and certificate
      // failures.
      mWebView.setWebViewClient(new RedirectWebViewClient());    
    }
	
   public void openMarketUrl(final String url){
		  
      // Marks the page as not finished and disables comparisons, so a countdown still pending from
      // the WebView does nothing once the store is the target.
      isFinished = false;
	  ignoreUrlComparison = true;
	  
	  // Only the first call on this screen launches anything.
	  if(!isCalled){
		  isCalled = true;
      
		  if(LOG){Log.i("moregames", "opening market url");}
		  
		  Intent googlePlay = null;
		  
		  try {
		    // First attempt is a SEARCH intent carrying the URL; if no app accepts it,
		    // startActivity throws and the fallback below runs.
		    googlePlay = new Intent("android.intent.action.SEARCH");
		    googlePlay.setData(Uri.parse(url));
		   
		    if(LOG){Log.i("moregames", "opening directly in google play");}
		    
		    startActivity(googlePlay);
		  
		  } catch (Exception ex) {
			  	ArrayList<Intent> customIntentList = null;	
			  	
			  	List<ResolveInfo> list = null;	
			  	
			  	Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ));
			  	PackageManager pm = getPackageManager();
				    // Lists every app that can VIEW the URL.
				    list = pm.queryIntentActivities( intent, 0 );  
	
				    String pkg_this_app = "com.evvinex.appartnerwidget";
				    customIntentList = new ArrayList<Intent>();
				    // The store package wins outright: the list is rebuilt with only its intent
				    // and the loop stops; otherwise every handler except this app is collected.
				    // Example: handlers [some browser, com.android.vending] leave a list holding
				    // only the store intent.
				    for( ResolveInfo ri : list ) {
				        String pkg = ri.activityInfo.packageName;
				        if ( pkg.equals("com.android.vending")){
				        	if(LOG){Log.i("moregames", "google play detected, giving this as only option");}
				            Intent cIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ));
				            cIntent.setPackage( pkg );
				            customIntentList = new ArrayList<Intent>();
				            customIntentList.add(cIntent);//Add the google play app only
				            break;
				        } else if ( !pkg_this_app.equals(pkg) )  {
				            Intent cIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ));
				            cIntent.setPackage( pkg );
				            customIntentList.add(cIntent);
				        }
				        
				    }
			  	
			  	// With no collected handlers, the plain VIEW intent is started; otherwise the
			  	// first one becomes the chooser target and the rest are offered as initial
			  	// intents.
			  	Intent chooser = intent;
		    	if(customIntentList.size()>0){
		    		chooser = Intent.createChooser(customIntentList.remove(0), "Open file with");			    		
		    		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,customIntentList.toArray(new Parcelable[] {}));
		    	}
			    
			    // Nothing is launched once Back has been pressed.
			    if(isContinue){
			    	startActivity(chooser);    	
			    }
			    
			   
		  }
	  }
		 		  
   }
   
   public void openBrowserUrl(String url){
		  
		  if(!isCalled){
		   isCalled = true;
		   
		   if(LOG){Log.i("moregames", "opening browser url");}
		   
		   Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ));
		   
		   PackageManager pm = getPackageManager();
		   List<ResolveInfo> list = pm.queryIntentActivities( intent, 0 );  
		
		   String pkg_this_app = "com.evvinex.appartnerwidget";
		   ArrayList<Intent> customIntentList = new ArrayList<Intent>();
		   Intent chooser = intent;
		   for( ResolveInfo ri : list ) {
		       String pkg = ri.activityInfo.packageName;
		       // The first of these two browser packages found in the list is launched directly
		       // and the screen closes, skipping the chooser.
		       if ( pkg.equals("com.sec.android.app.sbrowser") || pkg.equals("com.android.browser")){
		    	   if(LOG){Log.i("moregames", "chrome detected, giving this as only option");}
		           Intent cIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ));
		           cIntent.setPackage( pkg );
		           startActivity( cIntent );
		           finish();
		           return;
		       } else if ( !pkg_this_app.equals(pkg) )  {
		           Intent cIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ));
		           cIntent.setPackage( pkg );
		           // Each option, and the chooser below, carry NEW_TASK so they start in their own
		           // task.
		           cIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		           customIntentList.add(cIntent);
		       }
		       
		   }
		   
		   if(customIntentList.size()>0){
		   		chooser = Intent.createChooser(customIntentList.remove(0), "Open file with");        
		   		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,customIntentList.toArray(new Parcelable[] {}));
		   }
		   chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   startActivity(chooser);
           finish();
           return;
		   
		  }
	  
	  }           


	@Override
	protected void onStart() {
		super.onStart();

		// Pairs with onEndSession in onStop, so each visible period of the screen forms one
		// analytics session.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_app_id));

	}
 
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onPause(){
 	  	super.onPause();
 	  	// Leaving the screen, for example for the store, cancels pending checks and marks that the
 	  	// next resume should open AppWall.
 	  	ignoreUrlComparison = true;
 	  	openAppWall = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only true after a pause, so returning from the store or the chooser lands in AppWall.
		if (openAppWall) {
			openAppWall();
		}
	}  
	
	

    @Override
	public void onBackPressed(){
    	if(LOG){Log.i("moregames", "openurl onbackpressed");}
    	// Cleared first so WebView callbacks that arrive during shutdown stop redirecting.
    	isContinue = false;
    	finish();
    	try{
    		if (mWebView != null) {    			
    			// Stops the current load and pauses the view; any error here is ignored.
    			mWebView.stopLoading();
    			mWebView.onPause();
    			}    			    	
    	}catch(Exception e){
    		//ignore
    	}
	    
	  	super.onBackPressed();
	  	
	}  
	
    private void openAppWall(){
  		

  		Intent i = new Intent(this, AppWall.class);   		
  		i.putExtra("openFrom", "uo");
  		
  		if(LOG){Log.i("moregames", "calling appwall from openurl");}
  		
  		// SINGLE_TOP reuses an AppWall already on top instead of stacking a new one; this screen
  		// finishes before AppWall is started.
  		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
  		finish();
		startActivity(i);
  		
  	}
    
	private class RedirectWebViewClient extends WebViewClient {
	      @Override
	      public boolean shouldOverrideUrlLoading(WebView view, String url) {
	 		 
	    	  // Each navigation updates the shared currentUrl and clears isFinished, which
	    	  // invalidates a countdown still waiting on the previous page.
	    	  currentUrl = url;
	    	  
	     	  openUrl.this.isFinished = false;
	    	  
	    	  boolean override = true;
	    	  
	    	  
	    	  // After Back, override stays true, so the WebView loads nothing further.
	    	  if(isContinue){
	    		     	     		    	
	    		  if(LOG){Log.i("moregames", "override url: " +  url);}
	    
	      	      // Check specifically for market urls
	      	      if (url.startsWith("market") || url.contains("://play.google.com") || url.contains("://market.android.com")){
	      	    	  // Links with the market scheme or either store host are not loaded here;
	      	    	  // openMarketUrl takes them.
	      	    	  if(LOG){Log.i("moregames", "market url:" + url);}
	      	    	  openMarketUrl(url);
	      	      }else if (url.endsWith(".php") || url.contains(".php?")){
	      	    	  
	      	    	  if(LOG){Log.i("moregames", "url with php:" + url);}
	      	    	  WebSettings webSettings = view.getSettings();
	      	    	  webSettings.setDomStorageEnabled(true);
	      	    	  view.loadUrl(url);	      	    	 
	      	      }else{   	    	 
	      	    	// Returning false lets the WebView load the URL itself.
	      	    	override = false; // otherwise false
	      	    	
	      	    	if(LOG){Log.i("moregames", "other url:" + url);}    	    	
	      	     }
	    		  
	    	  }
	    	  
	    	  return override;
	      }
	      
	      @Override
	      public void onReceivedSslError(WebView view, SslErrorHandler handler,  
	           SslError error){ 
	    	  	if(LOG){Log.i("moregames", "sslError received");}
	          
	          handler.cancel(); // Don't load pages with an invalid certificate
	      }
	      
	      @Override
	      public void onPageStarted(WebView view, String url, Bitmap favicon){
	    	  	  
	    	  // While a new load is in progress, a countdown scheduled for an earlier page cannot
	    	  // act.
	    	  openUrl.this.isFinished = false;
	    	   
	    	  if(LOG){Log.i("moregames", "page started: " + url);}  
	    	
	      }
	      
	      @Override
	      public void onPageFinished(WebView view, String url) {
	    	  
	    	  currentUrl = url;
	    
	          if(LOG){Log.i("moregames", "page finished: " + url);}   
	          // Only the market scheme and play.google.com are checked here, not
	          // market.android.com as in shouldOverrideUrlLoading.
	          if (url.startsWith("market") || url.contains("://play.google.com")) {
	              if(LOG){Log.i("moregames", "page finished, market url:" + url);}
	              openMarketUrl(url);    
	           } else {    
	        	   
	        	 // A normal finish arms the countdown, with this URL as the one to compare
	        	 // against.
	        	 openUrl.this.isFinished = true; 	        	   
	        		startPageFinishedCountDown(4000, url);
	        	   
	                if(LOG){Log.i("moregames", "page finished, other url:" + url);}
	           } 
	          
	      }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				final String failingUrl) {
			if (failingUrl.startsWith("market")) {
					if(LOG){Log.i("moregames", "ReceivedError, market url:" + failingUrl);}
	                openMarketUrl(failingUrl);  
	                
	        } else{
	        	
	        	currentUrl = url; // set the current url to be the same as original     	
	    	    	   
	        	openUrl.this.isFinished = true;
	        		startPageFinishedCountDown(1000, failingUrl);
	        	   
	              if(LOG){Log.i("moregames", "ReceivedError, other url:" + failingUrl);}
	         }
      
		}    
	
	}
	
	private void startPageFinishedCountDown(int plus, final String prevUrl){
		
		Handler h = new Handler(); 
		
		// The scheduling time lets the report give both the time since the screen opened and how
		// long this check waited.
		final long handlerStartTime = System.currentTimeMillis();
		
		final Runnable r = new Runnable() {
     	    public void run(){
     	    	
     	    	if(LOG){Log.d("moregames", "compare current url with previous url. current: " +  currentUrl + " previous url: " + prevUrl);}
     	    	     	    	
     	    	// Acts only if the screen has not paused or gone to the store, the last page event
     	    	// was a finish or an error, and no navigation has changed currentUrl since this
     	    	// check was scheduled.
     	    	if(!ignoreUrlComparison && isFinished){ 
     	    		if(prevUrl.equals(currentUrl)){ //only if the current url is the same as the previous url
     	    			
     	    			if(LOG){Log.i("moregames", "current and previous urls are the same");}
     	    			
     	    			if(LOG){Log.i("moregames", "page finished loading without redirection");}
     	    			
     	    			// With a package name, the store page opens by id; without one, the hidden
     	    			// WebView is shown as the final page.
     	    			if(packageName != null && !"".equals(packageName)){
     	    				
     	    				if(LOG){Log.w("moregames", "has package name. open google play by package name");}
     	    				
     	    				long elapsedTimeFromUrlOpen = System.currentTimeMillis() - startTime;
     	    				long elapsedTimeFromHandler = System.currentTimeMillis() - handlerStartTime;
     	    				
     	    				// Example: opened 9000 ms ago after a 5500 ms wait gives
     	    				// "t_s:9000t_h:5500, p_u: ..., o_u: ..." followed by the compared URL
     	    				// and the original URL.
     	    				String infoAboutCall = "t_s:" +  elapsedTimeFromUrlOpen + "t_h:" +  elapsedTimeFromHandler + ", p_u: " + prevUrl + ", o_u:" + url;
     	    				
     	    				openGooglePlayOnPackageName(infoAboutCall);
     	    			}else{
     	    				if(LOG){Log.i("moregames", "doesn't have package name. set web view visible");}
     	    				mWebView.setVisibility(View.VISIBLE);
     	    			}
     	    			     	    			  	    			
     	    	    }    	    	    	
     	        	
     	    	}
   	    	   	    	   	 		
     	    }
		};
		
		// The Handler posts to the looper of the thread that scheduled it, which for the WebView
		// callbacks is the UI thread.
		if(isFastConnection){
			h.postDelayed(r, 5500);
		}else{
			h.postDelayed(r, 7500);
		}
     	
		if(LOG){Log.i("moregames", "call countdown");}
		
	}
	
    private void openGooglePlayOnPackageName(String infoAboutCall) {
        
		if(LOG){Log.i("moregames", "opening google play based on package name:" + packageName);}
		
		logFlurryEvent(url, title, "opening_gplay_by_package_name", infoAboutCall);
		
		openMarketUrl("market://details?id=" + packageName);
		
	}
    
    protected void logFlurryEvent(final String urlSend, final String titleSend, final String event,
			final String errorDetails) {
    	
    	// Runs on a new thread: it starts a session, adds title, error_details and country_code
    	// only when they are non-null, and swallows any exception.
    	new Thread(new Runnable() {
			public void run() {
    	
				    try{
				    	
						if(LOG){Log.i("moregames", "logging Flurry event :" + event);}
						
						
						FlurryAgent.onStartSession(openUrl.this, getResources().getString(R.string.flurry_app_id)); 
						Map<String, String> articleParams = new HashMap<String, String>();
						
						articleParams.put("url", urlSend);
						if(titleSend != null){
							articleParams.put("title", titleSend);
						}
						if (errorDetails != null) {
							articleParams.put("error_details", errorDetails);
						} 
						String countryCode = Utils.getCountryCode(openUrl.this, false);
						if (countryCode != null) {
							articleParams.put("country_code", countryCode);
						}
						FlurryAgent.logEvent(event, articleParams);
						
						
				    }catch(Exception e){
				    	//ignore, so we don't affect the working of the app
				    }
			}
    	}).start();
		
	}
    
    
	public void showQADialog(String currentUrl) {

					// Milliseconds since onCreate.
					long difference = System.currentTimeMillis() - startTime;
					
					// The parameter shadows the static field, so openUrl.currentUrl is named
					// explicitly to show the client's latest URL beside the one passed in.
					String mes = "time difference:" + difference + ", previous url: " + currentUrl + ", currentUrl:" + openUrl.currentUrl + ", original url:" + url;
							
					final Dialog qaDialog = new Dialog(openUrl.this);

					qaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					qaDialog.setContentView(R.layout.description_dialog);

					qaDialog.setCancelable(true);

					
					TextView messageText = (TextView) qaDialog.findViewById(R.id.txt_app_description_dialog);
					
					messageText.setText(mes);

					// If show throws, the dialog is dismissed instead.
					try {
						qaDialog.show();
					} catch (Exception e) {
						qaDialog.dismiss();
					}
	
	}
    
}
