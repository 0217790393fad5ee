/*
 * Builds one of several screens inside the AppWall activity, chosen by viewId: a wish list of
 * saved reminders, a ranked top-apps list fetched as JSON with a chooser for the user's own
 * favourite app, a list of installed launcher apps, or a web page for restoring apps. Each branch
 * of onCreateView inflates its layout and sets the title or icon. Each branch also passes a
 * Runnable to appWall.showTextConfirmDialog under its own key. Reading installed packages and
 * network requests run on new threads, and their results reach the views through runOnUiThread.
 * The static isTopAppSubmitted flag and Utils.appWallForAppManager are shared across fragment
 * instances.
 */
package com.evvinex.appartnerwidget;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFragment extends Fragment {

	/**
	 * Selects the screen onCreateView builds; it is compared with AppWall.WISH_LIST and the
	 * literals 3, 0 and 1, and any other value gives the empty layout.
	 */
	private int viewId;
	/**
	 * Host activity; when it is null, onCreateView inflates only the empty layout.
	 */
	private AppWall appWall;
	/**
	 * Static, so it holds for the whole process: once SpinnerItemSelectedListener sets it, every
	 * later top-apps screen hides the chooser button and shows the list at once.
	 */
	static Boolean isTopAppSubmitted= false;
	static boolean LOG= Utils.isLog();
	/**
	 * Leaves appWall null and viewId 0, so onCreateView falls back to the empty layout instead of
	 * the viewId 0 screen.
	 */
	public AppFragment(){
		if (LOG)
			Log.w("moregames","called empty AppFragment");		
	}
	public AppFragment(AppWall aw, int vi) {
		super();
		appWall=aw;
		viewId=vi;
	}
	@Override
	public void onResume() {
		// Refreshes the menu each time the fragment resumes and, for the wish list, shows the
		// default-apps dialog again.
		super.onResume();
		if (appWall!=null)
			appWall.updateMenuOptions(false);
		if (viewId==AppWall.WISH_LIST)
			appWall.showDefaultAppsDialog();
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Cleared on every view creation; only the app-manager branch sets it again, and only once
		// its first confirmation Runnable runs.
		Utils.appWallForAppManager= null;
		View rootView=null;
		if (appWall!=null)
			appWall.updateMenuOptions(false);
		
		if (appWall==null)
			rootView = inflater.inflate(R.layout.empty, container, false);
		else
		{
			if (viewId==AppWall.WISH_LIST)
				appWall.getActionBar().setIcon(R.drawable.ic_wishlist);
			else
				appWall.getActionBar().setIcon(R.drawable.ic_launcher);
			
			if (viewId==AppWall.WISH_LIST)
			{
				// Opening the wish list cancels all of the app's notifications and resets the
				// stored active count to zero.
				NotificationManager mNotificationManager = (NotificationManager) appWall.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		    	mNotificationManager.cancelAll();
		    	Utils.setActiveNotifications(appWall, 0);
				rootView = inflater.inflate(R.layout.install_later_list, container, false);
				LinearLayout installLaterList = (LinearLayout)rootView.findViewById(R.id.ll_install_later_list);
				getActivity().setTitle("Your Wish List");
				
				// True only when at least one reminder row was added.
				Boolean isItems=addItemsToInstallLaterList(installLaterList,appWall,inflater,container);
				// The example block appears only for an empty list and only while the stored flag
				// for the confirm dialog is set.
				if (!isItems && Utils.getIsShowInstallLaterConfirmDialog(appWall))
				{
					LinearLayout ll_example= (LinearLayout) rootView.findViewById(R.id.ll_install_later_example);
					ll_example.setVisibility(View.VISIBLE);
				}
				String confirmString = appWall.getResources().getString(R.string.app_wishlist_confirmation);
				Runnable r=new Runnable(){
					@Override
					public void run() {
						appWall.logFlurryEvent("Opened_Wish_List",null);
						Utils.setLastWishListOpened(appWall,System.currentTimeMillis());
					}
				};
				
				// With saved items the open event and timestamp are recorded at once; with none,
				// they are left to the confirm dialog's Runnable.
				if (isItems)
					r.run();
				else
					appWall.showTextConfirmDialog("com.evvinex.appartnerwidget.showappwishlistconfirm",confirmString,r,false,true);
			}
			else if (viewId==3)
			{
				rootView = inflater.inflate(R.layout.top_apps_layout, container, false);
				TextView topAppsWhatsThis= (TextView) rootView.findViewById(R.id.txt_top_apps_whats_this);
				String txt=topAppsWhatsThis.getText().toString();
				// Wraps the layout's own text in white and appends a gray read more tail; tapping
				// it opens the explanation dialog.
				topAppsWhatsThis.setText(Html.fromHtml("<font color='white'>" + txt+ "</font>  "+ "<font color='gray'>read more</font>"), TextView.BufferType.SPANNABLE);
				topAppsWhatsThis.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String s=appWall.getResources().getString(R.string.top_apps_explanation);
						appWall.showTextDialog(s);
					}
				});
				// get reference to the top apps linear layout
				ArrayList<AppDropDownSpinnerModel> CustomListViewValuesArr = new ArrayList<AppDropDownSpinnerModel>();
				// row 0 of the chooser is the prompt, so the installed apps follow it
				CustomListViewValuesArr.add(new AppDropDownSpinnerModel());
				// ll_top_apps holds the chooser button that the spinner later replaces;
				// ll_top_apps_list holds the ranked rows.
				final LinearLayout ll_top_apps= (LinearLayout) rootView.findViewById(R.id.ll_top_apps);
				final LinearLayout ll_top_apps_list= (LinearLayout) rootView.findViewById(R.id.ll_top_apps_list);
				if (!isTopAppSubmitted)
				{
					// The spinner is not added to any layout here; SpinnerSetupRunnable swaps it
					// in for the button once the installed apps are loaded, and it copies the
					// button's layout params so it fills the same place.
					final Spinner appsSpinner= new Spinner(appWall);
					appsSpinner.setPrompt(appWall.getResources().getString(R.string.installed_apps_spinner_default_text));
					Button ChooseApps= (Button) rootView.findViewById(R.id.btn_choose_app);
					ChooseApps.setOnClickListener(new MyOnClickListener(CustomListViewValuesArr, appWall,appsSpinner,ChooseApps,ll_top_apps,ll_top_apps_list));
					appsSpinner.setLayoutParams(ChooseApps.getLayoutParams());
				}
				else
				{
					// After a submission the chooser is hidden but keeps its space, and the list
					// is shown without waiting.
					Button ChooseApps= (Button) rootView.findViewById(R.id.btn_choose_app);
					ChooseApps.setVisibility(View.INVISIBLE);
					ll_top_apps_list.setVisibility(View.VISIBLE);
				}
				// Started in both cases, so the list is filled in the background even while it is
				// still hidden.
				getTopApps(appWall,inflater,ll_top_apps_list);
				getActivity().setTitle("Top Apps");
				String confirmString= appWall.getResources().getString(R.string.top_apps_confirmation);

				Runnable r=new Runnable(){
					@Override
					public void run() {
						appWall.logFlurryEvent("Opened_Top_Apps",AppWall.getOrigin(appWall));
					}
				};
				// The top-apps open event is logged only from this dialog's Runnable, with the
				// origin from AppWall.getOrigin.
				appWall.showTextConfirmDialog("com.evvinex.appartnerwidget.showtopappsconfirm", confirmString,r,false,true);

			}
			else if (viewId==0)
			{
				rootView = inflater.inflate(R.layout.list_view, container, false);
				// Captured so the worker thread can find the ListView after onCreateView has
				// returned.
				final View appManagerView=rootView;
				Runnable r=new Runnable(){
					@Override
					public void run() {
						Utils.appWallForAppManager= appWall;
						appWall.setProgressBarIndeterminateVisibility(true);
						// The dialog cannot be cancelled, so it stays until the UI-thread block
						// below dismisses it after the adapter is set.
						final Dialog loadingAppsDialog=showLoadingAppsDialog(appWall);
						Thread t= new Thread(new Runnable() {
							@Override
							public void run() {
								// Package queries, icon loading and size reads all happen here,
								// off the UI thread; only the finished adapter is handed back.
								ArrayList<AppDropDownSpinnerModel> CustomListViewValuesArr = new ArrayList<AppDropDownSpinnerModel>();
								setListData(CustomListViewValuesArr,appWall);
								Resources res =appWall.getResources();
								AppManagerAdapter adapter = new AppManagerAdapter(appWall, R.layout.installed_apps_spinner_row,CustomListViewValuesArr,res);
								ListView listView = (ListView) appManagerView.findViewById(android.R.id.list);
								
								// View changes must run on the UI thread; the second confirmation
								// is shown only after the list is in place.
								appWall.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										listView.setAdapter(adapter);
										appWall.setProgressBarIndeterminateVisibility(false);
										listView.setCacheColorHint(appWall.getResources().getColor(R.color.app_background));
										listView.setBackgroundColor(appWall.getResources().getColor(R.color.app_background));
										loadingAppsDialog.dismiss();
										String confirmString= appWall.getResources().getString(R.string.app_manager_confirmation_2);
										Runnable r2=new Runnable(){
											@Override
											public void run() {
												appWall.logFlurryEvent("Opened_App_Manager",AppWall.getOrigin(appWall));
											}
										};
										appWall.showTextConfirmDialog("com.evvinex.appartnerwidget.showappmanagerconfirm", confirmString,r2,false,true);
									}
								});																
							}
						});
						t.start();
					}
				};
				String confirmString= appWall.getResources().getString(R.string.app_manager_confirmation);
				// Nothing loads until this first dialog's Runnable runs; the same key is also
				// passed to the second dialog above.
				appWall.showTextConfirmDialog("com.evvinex.appartnerwidget.showappmanagerconfirm", confirmString,r,false,true);
			}
			else if (viewId==1)
			{
				rootView = inflater.inflate(R.layout.recover_apps_webview, container, false);
				// Stored in a field of appWall; the confirm Runnable below reads it from there.
				appWall.restoreAppsWebview = (WebView) rootView.findViewById(R.id.webview);
				// Loading starts before the settings and clients below are applied, and the view
				// is made visible only in the confirmation Runnable.
				appWall.restoreAppsWebview.loadUrl("https://play.google.com/apps");
				appWall.restoreAppsWebview.getSettings().setJavaScriptEnabled(true);
				appWall.restoreAppsWebview.getSettings().setDomStorageEnabled(true);		
				// Hands app-details links to appWall instead of opening them in the view.
				appWall.restoreAppsWebview.setWebViewClient(new MyWebViewClientRecoverApps(appWall));
				appWall.restoreAppsWebview.setWebChromeClient(new WebChromeClient());
				String confirmString=appWall.getResources().getString(R.string.restore_apps_confirmation);
				Runnable r=new Runnable(){
					@Override
					public void run() {
						appWall.restoreAppsWebview.setVisibility(View.VISIBLE);
						appWall.logFlurryEvent("Opened_App_Recovery",AppWall.getOrigin(appWall));
					}
				};
				appWall.showTextConfirmDialog("com.evvinex.appartnerwidget.showapprecoveryconfirm",confirmString,r,false,true);

			}
			else
				rootView = inflater.inflate(R.layout.empty, container, false);
		}
		return rootView;


	}

	/**
	 * Adds one row per stored reminder, iterating from the last index down: with three reminders
	 * the rows come from indices 2, 1, 0, so the last stored one is on top. Both the row and its
	 * three-dots area get a menu listener tagged Wish_List. Returns false for an empty list, which
	 * the caller uses to show the example block and defer the open event.
	 */
	private static Boolean addItemsToInstallLaterList(LinearLayout ll, final AppWall appWall, final LayoutInflater inflater,final ViewGroup vg) {
		ImageLoader imageLoader= new ImageLoader(appWall,android.os.Build.VERSION.SDK_INT);
		
		ArrayList<AppData> notifications = Utils.getInstalLaterReminders(appWall);
		for (int i=notifications.size()-1;i>=0;i--)
		{
			final AppData ad= notifications.get(i);
			RelativeLayout n=(RelativeLayout)inflater.inflate(R.layout.install_later_list_button, vg, false);
			TextView title=(TextView) n.findViewById(R.id.txt_install_later_button_title);
			title.setText(ad.title);
			ImageView icon=(ImageView) n.findViewById(R.id.img_install_later_button_icon);
			imageLoader.DisplayImage(ad.icon, null, icon,appWall,true);

			RelativeLayout threeDots= (RelativeLayout) n.findViewById(R.id.relative_wish_list_three_dots);
			threeDots.setOnClickListener(new MobileArrayAdapter.MyOnClickListenerShowThreeDotMenu(ad,n,appWall,false,true,false,"Wish_List"));

			n.setOnClickListener(new MobileArrayAdapter.MyOnClickListenerShowThreeDotMenu(ad,n,appWall,false,true,false,"Wish_List"));
			ll.addView(n);
			
		}
		if (notifications.size()==0)
			return false;
		else 
			return true;
	}
	
	/**
	 * Keeps the restore page inside the WebView but routes app-details pages to the activity.
	 */
	protected class MyWebViewClientRecoverApps extends WebViewClient {
		private AppWall appWall;
        public MyWebViewClientRecoverApps(final AppWall appWall)
          {
            this.appWall = appWall;
          }
        
        /**
         * Returning true tells the WebView not to load the URL itself; a URL containing the
         * app-details path goes to appWall.openMarketUrl, and every other URL returns false and
         * loads in place.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
          {
        	boolean stayInside=false;
        	Log.i("moregames","shouldoverrideurl:"+url);
        	if (url.contains("play.google.com/store/apps/details?id="))
        	{
        		appWall.openMarketUrl(url);
        		stayInside=true;
        	}
        	return stayInside;
          }
        @Override
		public void onPageFinished(WebView view, String url) {				
			}
           
        }

	
	
	
	/**
	 * Appends one model per launcher activity matched by ACTION_MAIN with CATEGORY_LAUNCHER,
	 * sorted by display name, so a package with several launcher activities yields several
	 * entries. Existing contents are kept, so a prompt row the caller added stays first. Each
	 * entry gets label, package name, APK size and icon. Every caller here runs it on a worker
	 * thread.
	 */
	public static void setListData(ArrayList<AppDropDownSpinnerModel> CustomListViewValuesArr, Context context) throws RuntimeException
    {
          final PackageManager pm =context.getPackageManager();
          //get a list of all the apps installed
       
          Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
          mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
         
          List<ResolveInfo> allAppsList = pm.queryIntentActivities(mainIntent, 0);
          Collections.sort(allAppsList, new ResolveInfo.DisplayNameComparator(pm));
         
          for(ResolveInfo ri : allAppsList) {
              	ApplicationInfo app_info=ri.activityInfo.applicationInfo;
              	
                String app_name=app_info.loadLabel(pm).toString();
                String package_name=app_info.packageName;
                // Stays 0 when getApkSize throws because the package is not found.
                long appSize=0;
				try {
					appSize = getApkSize(context,package_name);
				} catch (PackageManager.NameNotFoundException e) {
				}
                
                if (context.getApplicationInfo().packageName.equals(package_name) || "com.android.vending".equals(package_name))
                	continue; //ignore itself and the play store
                // Stays null when the icon lookup fails, and the entry is still added.
                Drawable app_icon=null;
        		try {
					app_icon = pm.getApplicationIcon(package_name);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					app_icon=null;
				}
          //here we add data object filled with above parameters
                AppDropDownSpinnerModel appModel = new AppDropDownSpinnerModel();
              appModel.setAppName(app_name);
              appModel.setImage(app_icon);
              appModel.setPackageName(package_name);
              appModel.setAppSize(appSize);
              // Add this list item to the list
              CustomListViewValuesArr.add(appModel);
          }

    }
	/**
	 * Holds the shared state for the chooser flow: LoadAppsRunnable, SpinnerSetupRunnable,
	 * SpinnerItemSelectedListener and LoadFailedRunnable all reach these package-private fields
	 * through this listener.
	 */
	public static class MyOnClickListener implements View.OnClickListener 
    {
		ArrayList<AppDropDownSpinnerModel> customListViewValuesArr;
		AppWall activity;
		Spinner appsSpinner;
		Button chooseApps;
		/**
		 * Container of the chooser button; the button and later the spinner are removed from or
		 * swapped within it.
		 */
		LinearLayout linearLayout;
		/**
		 * Null until SpinnerSetupRunnable builds it on the UI thread.
		 */
		AppDropDownCustomAdapter adapter;
		LinearLayout ll_top_apps_list;
		public MyOnClickListener(ArrayList<AppDropDownSpinnerModel> customListViewValuesArr,
				AppWall activity,  Spinner appsSpinner, Button chooseApps, LinearLayout linearLayout,LinearLayout tops) {
			this.customListViewValuesArr=customListViewValuesArr;
			this.activity=activity;
			this.appsSpinner=appsSpinner;
			this.chooseApps=chooseApps;
			this.linearLayout=linearLayout;
			this.ll_top_apps_list=tops;
		}
		/**
		 * Shows the loading text and makes the button unclickable before starting the worker, so a
		 * second tap cannot start another load.
		 */
		@Override
		public void onClick(View v) {
			
			chooseApps.setText(activity.getResources().getString(R.string.loading_apps));
			chooseApps.setClickable(false);
			Thread t= new Thread(new LoadAppsRunnable(this));
			t.start();
			
    	}
    }
	
	
	
	/**
	 * Loads the top apps on a background thread and fills the given list.
	 */	
	private void getTopApps(final Activity activity, final LayoutInflater inflater,final LinearLayout ll) {
		// The request, JSON parsing and row building all run on this worker thread; only view
		// changes are posted to the UI thread.
		Thread t= new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Asks for eight results and appends the parameters built by
				// appWall.setExtraUrlParamsTopApps.
				String url=Constants.getAdServingDomain()+"/get_top_apps?results=8"+appWall.setExtraUrlParamsTopApps();
				JSONObject json;
				ArrayList<AppData> apps=new ArrayList<AppData>();
				// If parsing fails partway, the apps parsed before the error are kept and still
				// shown.
				try {
					json = AppWall.readJsonFromUrl(url);
					JSONArray ads=json.getJSONArray("ads");
					for (int i=0;ads.length()>i;i++)
					{
						
						AppData appData=new AppData(ads.getJSONObject(i));
						apps.add(appData);
					}
				
				} catch (JSONException e1) {
					e1.printStackTrace();
					appWall.logFlurryErrorEvent("Failed_Loading_Top_Apps",e1);

				} catch (IOException e) {
					e.printStackTrace();
					appWall.logFlurryErrorEvent("Failed_Loading_Top_Apps",e);
				}
				
				// An empty result, from an error or an empty ads array, replaces the loading text
				// with the error string; that TextView is found inside ll, so on success
				// createTopAppsList removes it with the other children.
				if (apps.size()>0)
					createTopAppsList(ll,inflater, apps, activity);
				else
				{
					final TextView text=((TextView)ll.findViewById(R.id.txt_top_apps_loading));
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							text.setText(activity.getResources().getString(R.string.something_went_wrong));							
						}
					});
					// Wrapped separately so an exception from logging does not escape the worker
					// thread.
					try{
					appWall.logFlurryErrorEvent("Failed_Loading_Top_Apps",null);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		});
		
		t.start();
	}
	/**
	 * Called on the worker thread. The clear is posted first and each row after it; runOnUiThread
	 * from another thread queues them in order, so the old children, including the loading text,
	 * are gone before any new row appears.
	 */
	private void createTopAppsList(final LinearLayout ll,final LayoutInflater inflater, final ArrayList<AppData> apps, final Activity activity) {
		//first clear everything that is there
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ll.removeAllViews();				
			}
		});
		
		for (int i=0;i<apps.size();i++)
		{
			AppData app= apps.get(i);
			final RelativeLayout topAppRow=(RelativeLayout)inflater.inflate(R.layout.top_apps_row, ll, false);
			TextView appName=(TextView) topAppRow.findViewById(R.id.txt_top_app_name);
			ImageView appIcon=(ImageView) topAppRow.findViewById(R.id.img_top_app_icon);
			TextView appRank= (TextView) topAppRow.findViewById(R.id.txt_top_apps_rank);
			RelativeLayout threeDots= (RelativeLayout) topAppRow.findViewById(R.id.relative_top_apps_three_dots);
			
			appName.setText(app.title);
			// Rank is one-based: the first app shows 1.
			appRank.setText((i+1)+".");
			// Unlike the wish list, which passes each row, these listeners receive the whole list
			// ll.
			topAppRow.setOnClickListener(new MobileArrayAdapter.MyOnClickListenerShowThreeDotMenu(app, ll,appWall,true,false,false,"Wish_List"));
			threeDots.setOnClickListener(new MobileArrayAdapter.MyOnClickListenerShowThreeDotMenu(app, ll,appWall,true,false,false,"Wish_List"));
			
			String iconUrl= app.icon;
			// The icon is fetched synchronously here, on the worker thread, before the row is
			// posted.
			final Drawable d= BestMatchLayoutParts.loadImageFromWebOperations(iconUrl);
			appIcon.setImageDrawable(d);
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ll.addView(topAppRow);
				}
			});
		}
		
		
		
	}
	
	/**
	 * Not cancelable and without a title, so it stays until the caller dismisses it; it is already
	 * showing when returned.
	 */
	private static Dialog showLoadingAppsDialog(final AppWall appWall)
	{
		Dialog menu= new Dialog(appWall);
		menu.requestWindowFeature(Window.FEATURE_NO_TITLE);
		menu.setContentView(R.layout.loading_your_apps_window);

		menu.setCancelable(false);
		menu.show();
		return menu;
	}


	
	
	
	/**
	 * Returns the byte length of the APK at publicSourceDir; File.length gives 0 if that file
	 * cannot be read. Throws NameNotFoundException for an unknown package, which setListData turns
	 * into size 0.
	 */
	public static long getApkSize(final Context context, final String packageName) throws PackageManager.NameNotFoundException {
	    final PackageManager pm = context.getPackageManager();
	    final ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
	    final File apkFile = new File(ai.publicSourceDir);
	    return apkFile.length();
	}

	

}
