/*
 * Static helpers for an app-wall client that keeps all its local state in one SharedPreferences
 * file named after the package. That state covers category scores, five recent-app slots, a
 * wishlist of install-later reminders stored as a JSON array, notification counters, the install
 * version and date, and per-package click records for conversion tracking. An ad click goes
 * through adClicked, which sends analytics events, records the click, and then opens either the
 * store or an in-app page. The best-match panel is filled by loadBestMatch: it builds a query,
 * GetBestMatch fetches JSON, and the result is rendered through the shared static
 * bestMatchLayoutParts. Many counter writes and all Flurry calls run on short-lived background
 * threads, so callers return before those writes land.
 */
package com.evvinex.appartnerwidget;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.leanplum.Leanplum;
import com.leanplum.callbacks.VariablesChangedCallback;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MobileAppTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	
	/**
	 * Fixed when the class loads from isLog, which returns false, so every block guarded by LOG is
	 * skipped. The few Log calls that are not wrapped in an if (LOG) check still run.
	 */
	static final boolean LOG = isLog();
	
	// shared pref strings
	protected static final String LAST_WISHLIST_ADDED = "LAST_WISHLIST_ADDED";
	protected static final String LAST_WISHLIST_OPENED = "LAST_WISHLIST_OPENED";
	
	/**
	 * Read by isRestrictedCountry; while it is null, that check treats the device as not being in
	 * myDevices.
	 */
	public static String android_id; 
	
	/**
	 * URLs that FirePixel has already attempted in this process. A URL is added before its request
	 * runs, so a failed request is not retried either. The list lives only in memory and starts
	 * empty again when the process restarts.
	 */
	private static ArrayList<String> firedPixels = new ArrayList<String>();
	
	protected static LinearLayout linearLayoutBestMatch, linearLayoutLoadingBestMatch;
	protected static View bestMatchLayout, bestMatchTitle, bestMatchRowView;
	public static View sharePhotoTitle;
	/**
	 * Cached country code. getCountryCode returns it only when a caller passes realLocation false
	 * and it is non-null, and clears it on every other call; that method never stores its own
	 * result here.
	 */
	protected static String countryCode;
	/**
	 * In-memory advertising id consulted first by getGAID; while it is null, getGAID reads the
	 * "GAID" preference instead.
	 */
	protected static String GAID;
	
	/**
	 * Views of the best-match panel shared by OneShotTask, GetBestMatch and updateBestMatchLayout.
	 * Only GetBestMatch.onPostExecute checks it for null before use; the other two dereference it
	 * directly.
	 */
	protected static BestMatchLayoutParts bestMatchLayoutParts;
	
	protected static String STRING_RECENT_APPS = "RECENT_APPS";
	protected static String STRING_INSTALL_LATER_REMINDER = "install_reminders";
	protected static String STRING_IS_SHOW_INSTALL_LATER_CONFIRM_DIALOG_CHECKBOX = "IS_SHOW_INSTALL_LATER_CONFIRM_DIALOG_CHECKBOX";
	protected static String STRING_IS_SHOW_INSTALL_LATER_CONFIRM_DIALOG = "IS_SHOW_INSTALL_LATER_CONFIRM_DIALOG";
	protected static String STRING_NUMBER_OF_ACTIVE_NOTIFICATONS = "STRING_NUMBER_OF_ACTIVE_NOTIFICATONS";
	
	protected static final String NOTIFICATION_CLICKS = "notification_clicks";
	protected static final String NOTIFICATION_SENT = "notification_sent";
	
	/**
	 * Android ids compared by exact string match in isMyDevices; a listed device is exempt from
	 * isRestrictedCountry.
	 */
	protected static final String[] myDevices ={"fbe7d18a2937d264","c698c52c7f109e81", "29346fe6b0c4a1bb", "1f8b6c0e7dbc50", "5b7a02170086c66a"};
	/**
	 * The "ads" array from the latest best-match response. When it is non-null, OneShotTask
	 * renders from it for non-cache loads instead of fetching again.
	 */
	protected static JSONArray bestMatchAds;
	protected static JSONObject bestMatchJson;
	/**
	 * Country codes are matched in upper case. "DE" appears in both this list and
	 * restrictedCoutries, so a German code counts as supported and as restricted.
	 */
	protected static String[] supportedCoutries = {"US","GB","CA","AU","CH","SE","NO","DK","HK","SG","AE", "DE"};
	protected static String[] restrictedCoutries = {"DE", "IL"};
	/**
	 * Categories
	 */
	private static String categories[] = {"Action", "Adventure", "Arcade",
		"Board", "Card", "Casino", "Casual", "Educational", "Family", "Music",
		"Puzzle", "Racing", "Role Playing", "Simulation", "Sports",
		"Strategy", "Trivia", "Word"}; 

	public static AppWall appWallForAppManager;
	protected static final String C_SLOTS = "c_slots";
	protected static final String C_CASUAL = "c_casual";
	protected static final String C_WAR = "c_war";
	public static AppWallFragment appWallFragment;
	
	public static void handleRefreshAppManager() {
		if (appWallForAppManager != null){
			appWallForAppManager.getDrawer().getCheckedItemPosition();
		}
	}
	
	/**
	 * Returns false for a null id, and also when no entry equals the id exactly, case included.
	 */
	protected static Boolean isMyDevices(String android_id) {
		if (android_id!=null) {
			for(String device: myDevices) {
				if (android_id.equals(device)) {
					return true;
				}
			}
		}
		return false; 
	}
	
	public static Boolean isLog() {
		return false;
	}
    
    /**
     * The argument is upper-cased with the English locale so that "gb" matches "GB". A null
     * argument throws NullPointerException, so callers must pass a code.
     */
    protected static Boolean isCountrySupported(String country_code) {
    	
    	//TODO: clean hardcoded countries
		for(int i=0; i<supportedCoutries.length; i++) {
		    if (supportedCoutries[i].equals(country_code.toUpperCase(Locale.ENGLISH))) {
		    	return true;
		    }
		}
		
		return false;
    }
  
    
    
	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1. Any exception ends the copy
	 * silently, so a caller cannot tell a partial copy from a full one. Neither stream is closed
	 * here; the caller keeps ownership of both.
	 */
	public static void CopyStream(InputStream is, OutputStream os)
	{
	    try {
	    	final int buffer_size=1024;
	        byte[] bytes=new byte[buffer_size];
	        for(;;)
	        {
	          int count=is.read(bytes, 0, buffer_size);
	          if(count==-1) {  break;}
	          os.write(bytes, 0, count);
	        }
	    } catch (Exception ex){}
	}

	protected static void getCountryFromUrl() {
		new Thread(new Runnable() {
			public void run() {
				try {
					if (LOG) {
						Log.i("moregames","getting country_code from JS");
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	/**
	 * Tries sources in a fixed order. First comes the cached code, but only when realLocation is
	 * false. Next is the network provider's last known location, reverse-geocoded to one Address;
	 * that result returns immediately. Next is the telephony network country. Last is the best
	 * enabled provider's location. Only a failure moves to the next source: an empty but
	 * non-throwing telephony answer is returned as it is. If everything fails, the result is "".
	 */
	protected static String getCountryCode(Context context, Boolean realLocation) {
		String mCarrierCountry;
		if (!realLocation && countryCode != null) {
			if (LOG) {
				Log.i("moregames","country_code from UT:" + countryCode);
			}
			mCarrierCountry = countryCode;
		} else {
			// Clearing here means later calls with realLocation false also reach the device
			// sources, because nothing below writes the cache back.
			countryCode = null;
			
			LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			
			Boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (network_enabled && locationManager!=null) {
				try {
					// getLastKnownLocation may return null. The getLatitude call then throws, the
					// catch below swallows it, and control falls through to the telephony lookup.
					Location curLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					Geocoder geo = new Geocoder(context);
					List<Address> countrylist = geo.getFromLocation(
										curLocation.getLatitude(),
										curLocation.getLongitude(),
									1); // max result as 1 and most probably fistly returned result is country
					// An empty geocoder result makes get(0) throw; that exception is caught the
					// same way and also falls through to telephony.
					mCarrierCountry = countrylist.get(0).getCountryCode();
					
					if (LOG) {
						Log.i("moregames","country_code from NP:" + mCarrierCountry);
					}
					return mCarrierCountry;
				} catch (Exception e) {
					//do nothing
				}
				
			} 
			
			try {
				TelephonyManager tManager 	= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				try {
					mCarrierCountry = tManager.getNetworkCountryIso();
					if (LOG) {
						Log.i("moregames","country_code from TM:" + mCarrierCountry);
					}
				} catch (SecurityException e) {
					// Rethrowing passes a permission failure to the outer catch, so a
					// SecurityException also leads to the location-provider fallback.
					throw e;
				}

			} catch (Exception e) {

					try {
						Criteria criteria = new Criteria();
						criteria.setAccuracy(Criteria.ACCURACY_FINE);
						// With enabledOnly true, getBestProvider names only a provider that is
						// switched on. If it returns null, the lookup throws and the result
						// becomes "".
						String provider = locationManager.getBestProvider(criteria, true);
						Location curLocation = locationManager.getLastKnownLocation(provider);
						Geocoder geo = new Geocoder(context, Locale.getDefault());
						List<Address> countrylist = geo.getFromLocation(
										curLocation.getLatitude(),
										curLocation.getLongitude(),
								1); // max result as 1 and most probably fistly returned result is country
						mCarrierCountry = countrylist.get(0).getCountryCode();
						if (LOG) {
							Log.i("moregames","country_code from LM:" + mCarrierCountry);
						}

					} catch (Exception ex) {
						// The empty string is the final fallback. isRestrictedCountry upper-cases
						// it and finds no match, so a device with no known country is not
						// restricted.
						mCarrierCountry ="";
					}
			}
		}
		return mCarrierCountry;
        
	}
	
	/**
	 * Read, increment and apply all happen on a new thread, so the caller returns before the count
	 * changes. Any failure is swallowed and leaves the count as it was.
	 */
	protected static void countAdClickedFromNotification(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				try {
					SharedPreferences prefs = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_MULTI_PROCESS);
					int clickedFromNotifCount = prefs.getInt(NOTIFICATION_CLICKS, 0);
					clickedFromNotifCount+=1;
					prefs.edit().putInt(NOTIFICATION_CLICKS, clickedFromNotifCount).apply();
					if (LOG) {
						Log.i("moregames","count of notification clicks:" + clickedFromNotifCount);
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	/**
	 * Mirrors the click counter, but for NOTIFICATION_SENT; the local variable's name is shared
	 * with that method, yet here it holds the sent count.
	 */
	protected static void countNotificationSent(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				try {
					SharedPreferences prefs = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_MULTI_PROCESS);
					int clickedFromNotifCount = prefs.getInt(NOTIFICATION_SENT, 0);
					clickedFromNotifCount+=1;
					prefs.edit().putInt(NOTIFICATION_SENT, clickedFromNotifCount).apply();
					if (LOG) {
						Log.i("moregames","count of notification sent:" + clickedFromNotifCount);
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	/**
	 * Returns 0 both when nothing is stored yet and when reading the preferences throws.
	 */
	protected static int getNotificationClicked(Context context) {
		int r=0;
		try {
			SharedPreferences prefs = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_MULTI_PROCESS);
			r = prefs.getInt(NOTIFICATION_CLICKS, 0);
			if (LOG) {
				Log.i("moregames","count of notification clicks:" + r);
			}
		} catch (Exception e) {
			if (LOG) {
				Log.w("moregames","error getting count of notification clicks");
			}
			r=0;
		}
		return r;
	}
	
	/**
	 * Same contract as getNotificationClicked: 0 when nothing is stored and 0 on error.
	 */
	protected static int getNotificationSent(Context context) {
		int r=0;
		try {
			SharedPreferences prefs = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_MULTI_PROCESS);
			r = prefs.getInt(NOTIFICATION_SENT, 0);
			if (LOG) {
				Log.i("moregames","count of notification sent:" + r);
			}
		} catch (Exception e) {
			if (LOG) {
				Log.w("moregames","error getting count of notification sent");
			}
			r=0;
		}
		return r;
	}
	
	/**
	 * Each array element must be an object with a string "category" and an int "value"; a missing
	 * key throws JSONException to the caller. Duplicate categories keep the last value:
	 * [{"category":"c_puzzle","value":3},{"category":"c_puzzle","value":5}] yields {c_puzzle=5}.
	 */
	public static HashMap<String, Integer> parseCategories(JSONArray values) throws JSONException {
		HashMap<String, Integer> categories = new HashMap<String, Integer>();
        for (int i=0; i<values.length(); i++) {
        	String category = ((JSONObject) values.get(i)).getString("category");
        	int value = ((JSONObject) values.get(i)).getInt("value");
        	categories.put(category, value);
        }
        return categories;
	}
	
	/**
	 * Each category becomes its own int preference, and the "categories" string set lists the keys
	 * that belong to the map. A key dropped from a newer map keeps its old int but leaves the set,
	 * so readHashmap no longer returns it. commit writes synchronously before returning.
	 */
	public static void storeHashmap(HashMap<String, Integer> categories, Context context) {
		
	      SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
	      SharedPreferences.Editor keyValuesEditor = keyValues.edit();
	      Set<String> set = new HashSet<String>();
	      // store each value under its key and collect the keys in a string set
	      for (String s : categories.keySet()) {
	    	  keyValuesEditor.putInt(s, categories.get(s));
	    	  set.add(s); //adding key to string set
	    	  if (LOG) {
	    		  Log.i("moregames","adding category to sharedprefs: " + s + ", value: " + categories.get(s));
	    	  }
	      }
	      if (LOG) {
	    	  Log.i("moregames","categories string set: " + set.toString());
    	  }
		  keyValuesEditor.putStringSet("categories", set);
	      keyValuesEditor.commit();
	}

	/**
	 * Picks the entry with the largest value. On a tie, the entry met first in HashMap iteration
	 * wins, and that order is not defined. The "c_" text is removed wherever it occurs:
	 * {c_puzzle=7, c_word=2} gives "puzzle". With no stored map or an empty one, the result is "".
	 */
	public static String getTopCategory(Context context) {
		HashMap<String, Integer> cats = readHashmap(context);
		if (cats!=null) {
		    Map.Entry<String, Integer> maxEntry = null;
	
		    for (Map.Entry<String, Integer> entry : cats.entrySet()) {
		        if (maxEntry == null || entry.getValue().compareTo(maxEntry.getValue()) > 0) {
		            maxEntry = entry;
		        }
		    }
		    if (maxEntry == null) {
		    	return "";
		    }
		    return maxEntry.getKey().replace("c_", "");
		} else {
			return "";
		}
	}
	
	/**
	 * Read HashMap from Shared preference.
	 * 
	 * @param context
	 *        the context.
	 * @return map the HashMap to read, or null if none was stored.
	 */
	public static HashMap<String, Integer> readHashmap(Context context) {
		
		// Only keys listed in the "categories" set are read; a listed key with no int stored reads
		// as 0.
		SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
		int value;
	    HashMap<String, Integer> categories = new HashMap<String, Integer>();
	       
	   /*
	    * Read the category keys from the shared preferences using the 'getStringSet' method
	    */
		Set<String> set = keyValues.getStringSet("categories", null);
	   
	   /*
	    * If set is null means there is no stored hash map yet. Return null
	    */
	    if ( set != null ){
	    	// hash map found, create a list of keys using the Key set
	    	String[] cArray = set.toArray(new String[set.size()]);

	    	// loop through the array and read values according to the keys.
	    	for (int i = 0; i < cArray.length; i++) {
	    		final String s = cArray[i];
	    		value =  keyValues.getInt(s, 0);
	    		categories.put(s, value);
	    		if (LOG) {
	    			Log.i("moregames","read category from sharedprefs: " + s + ", value: " + value);
	    		}
	    	}
	    } else { 
	    	categories = null;
	    }
	    
	    return categories;
	}
	

	/**
	 * Strips a "package:" prefix, so "package:com.a.b" becomes "com.a.b", then hands the name to
	 * GetCategories.getOneCategory together with the context.
	 */
	public static void addAppToCategories(final Context context, String packageName, String appName) {
        GetCategories.getOneCategory(packageName.replace("package:",""), context);
		
	}
	
	/**
	 * Adds one to the int stored under s, treating a missing value as 0. It does not touch the
	 * "categories" set, so readHashmap sees the new value only if s was already listed there.
	 * apply writes asynchronously.
	 */
	public static void incrementCategory(final Context context, String s) {
		
			  SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
			  int value = keyValues.getInt(s, 0);
			  value++; //incrementing
			  if (LOG) {
				  Log.i("moregames","new value for : " + s + ", value: " + value);
			  }
			  keyValues.edit().putInt(s, value).apply();
	}
	
	/**
	 * Stores the age and gender strings that getUser later reads back; commit writes
	 * synchronously.
	 */
	protected static void saveUserDetails(String userAge, String userGender, String android_id, Context context) {
		SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
	    SharedPreferences.Editor keyValuesEditor = keyValues.edit();
        keyValuesEditor.putString("user_age",userAge);
        keyValuesEditor.putString("user_gender",userGender);
        keyValuesEditor.commit();
	    if (LOG) {
	    	Log.i("moregames","setting user values in shared prefs. age : " + userAge + ", gender: " + userGender);
	    }
	}
	
	/**
	 * Values are appended to the query as given, without URL encoding, and the request goes
	 * through FirePixel, which sends an identical URL only once per process.
	 */
	protected static void sendUserDetailsPixel(String userAge, String userGender, String android_id, Context context) {
	    FirePixel task = new FirePixel();
	    task.execute(new String[] { "http://pixel.example/upload_user" + "?android_id=" + android_id + "&gender=" + userGender + "&age_group=" + userAge });
	}

	protected static void sendPixel (String url) {
	    FirePixel task = new FirePixel();
	    task.execute(new String[] { url });
	}

	/**
	 * Issues one GET per URL not yet in firedPixels. Response lines are joined without separators,
	 * and the result is only logged in onPostExecute.
	 */
	private static class FirePixel extends AsyncTask<String, Void, String> {
	    @Override
	    protected String doInBackground(String... urls) {
	        String response = "";
	        for (String url : urls) {
	        	if (!firedPixels.contains(url)) {
	        		firedPixels.add(url);
	        		if (LOG) {
	        			Log.i("moregames","calling pixel url: " + url);
	        		}
		            // A fresh client is made per URL. The shutdown in finally releases its
		            // connections whether the request succeeds or throws.
		            DefaultHttpClient client = new DefaultHttpClient();
		            HttpGet httpGet = new HttpGet(url);
		            try {
		                HttpResponse execute = client.execute(httpGet);
		                InputStream content = execute.getEntity().getContent();
	
		                BufferedReader buffer = new BufferedReader(
		                        new InputStreamReader(content));
		                String s;
		                while ((s = buffer.readLine()) != null) {
		                    response += s;
		                }
	
		            } catch (Exception e) {
		                e.printStackTrace();
		            } finally {
		                client.getConnectionManager().shutdown();
		            }
	        	}
	        }
	        return response;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	        if (LOG) {
	        	Log.i("moregames","response:" + result);
	        }
	    }
	}

	/**
	 * Missing preferences read as "". The stored strings are converted to an age id and a short
	 * gender code by UserDetails.UserDetailsMap before the User is built.
	 */
	public static UserDetails.User getUser(Context context) {
		 SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
         String gender =  keyValues.getString("user_gender", "");
         String user_age =  keyValues.getString("user_age", "");
 		 UserDetails.UserDetailsMap uMap= new UserDetails.UserDetailsMap();
 		 int ageGroup = uMap.getAgeId(user_age);
 		String genderShort = uMap.getGenderShort(gender);
 		UserDetails.User u = new UserDetails.User(ageGroup, genderShort);	
 		return u;
	}
	
	/**
	 * Always returns a five-slot array; slots with nothing stored are null. Entries are stored as
	 * "slot:value" because a string set keeps no order. For example, {"1:com.b", "0:com.a"} gives
	 * [com.a, com.b, null, null, null]. An entry without a colon, or with one at position 0, goes
	 * to its iteration index instead. A slot number of 5 or more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected static String[] getRecentApps(Context c) {
		if (LOG) {
			Log.i("moregames","getting recentApps");
		}
	    SharedPreferences keyValues = c.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
	    Set<String> set = keyValues.getStringSet(STRING_RECENT_APPS, null);
	    String[] recentAppsArray;
	    // No set has been stored yet, so all five slots stay null.
	    if (set == null ) {
			recentAppsArray = new String[5];
	    } else {
	    	recentAppsArray = new String[5];
	    	// loop through the set and read values to array.
	    	int i=0;
	    	for (String str : set) {
	    	    if (LOG) {
	    	  		Log.i("moregames","recentApps[" + i + "]:" + str);
	    	  	}
	    		// each entry keeps its slot before a colon, since a stored set has no order
	    		int colon = str.indexOf(':');
	    		recentAppsArray[colon > 0 ? Integer.parseInt(str.substring(0, colon)) : i]=str.substring(colon + 1);
	    		i+=1;
	    	}
	    }
	    if (LOG) {
	    	Log.i("moregames","got recentApps:" + ArrayToString(recentAppsArray));
	    }
	    return recentAppsArray;
	}
	
	/**
	 * Nulls are dropped, and duplicates keep their first position. The unique values are also
	 * written back into the front of the caller's array, and later slots there are left unchanged.
	 * For example, [a, b, a, null, c] stores {"0:a", "1:b", "2:c"} and leaves the array as [a, b,
	 * c, null, c]. commit writes synchronously.
	 */
	protected static void setRecentApps(Context c, String[] recentApps) {
		if (LOG) {
			Log.i("moregames","setting recentApps");
		}
		if (LOG) {
			Log.i("moregames", "setting recentApps:"+ArrayToString(recentApps));
		}
	    SharedPreferences keyValues = c.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
	    SharedPreferences.Editor keyValuesEditor = keyValues.edit();
	    // collect the non-null entries without duplicates, keeping their order
	    Set<String> recentAppsSet = new LinkedHashSet<String>();
	    for (int i=0; i < recentApps.length; i++) {
	    	if (recentApps[i]!=null) {
	    		recentAppsSet.add(recentApps[i]);
	    	}	
	    }
	    Set<String> storedSet = new HashSet<String>();
	    int j = 0;
	    for (String str : recentAppsSet) {
	    	if (LOG) {
	  			Log.i("moregames","setting recentApps[" + j + "]:" + str);
	  		}
	    	recentApps[j] = str;
	    	storedSet.add(j + ":" + str);
	    	j+=1;
	    }
	    keyValuesEditor.putStringSet(STRING_RECENT_APPS, storedSet);
	    keyValuesEditor.commit();
	}

	/**
	 * Accepts a null category or one of the "c_" game categories. The new package goes into slot
	 * 0, each old entry moves right by one, and the old slot 4 is dropped. A package already
	 * present ends up at the front, because setRecentApps removes the later copy. For example, [a,
	 * b, c, d, e] plus c gives [c, a, b, c, d], which is stored as c, a, b, d.
	 */
	public static void addToRecentApps(Context c, String packageName, String category) {
		if (category == null || isCategory(category)) {
			if (LOG) {
				Log.i("moregames","add to recentApps:" + packageName);
			}
			String currentRecentApps[] = getRecentApps(c);
			String tmpStr1 = packageName;
			String tmpStr2;
			for (int i=0; i<5; i++) {
				tmpStr2 = currentRecentApps[i];
				currentRecentApps[i] = tmpStr1;
				tmpStr1 = tmpStr2;
			}
			setRecentApps(c, currentRecentApps);
		} else {
			if (LOG) {
				Log.i("moregames","not adding to recentApps:" + packageName + ", category:" + category);
			}
		}
	}
	
	/**
	 * The comparison is case-sensitive on c and keeps spaces, so "Role Playing" matches only
	 * "c_role playing". A null c throws NullPointerException.
	 */
	private static Boolean isCategory(String c) {
		for (String category: categories) {
			if (c.equals("c_" + category.toLowerCase(Locale.ENGLISH))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Formats for logging, for example [x, null] becomes "[x].[null].".
	 */
	private static String ArrayToString(String[] array) {
		String result = "";
		for(String str: array) {
			result += "["+str+"].";
		}
		return result;
	}

	/**
	 * Builds the best-match query from the recent-app slots (as a URL-encoded JSON array), the top
	 * category, and the user group, which is gender followed by age group. The origin is appended
	 * without encoding. The screen-width, id and Wi-Fi fragments are concatenated directly, so
	 * each must supply its own "&". getGAID's fallback does, while a non-empty GAID is appended
	 * exactly as stored.
	 */
	protected static void loadBestMatch(final AppWall appWall, Context context, String origin, boolean isCache) {
		UserDetails.User u = getUser(context);
		JSONArray jsonArray;
		
		//get recent apps
		try {
			String[] recentAppsStr = getRecentApps(context);
			jsonArray = new JSONArray();
			for (String s: recentAppsStr) 
				jsonArray.put(s);
			
		} catch (Exception e) {
			e.printStackTrace();
			jsonArray = new JSONArray();
		} 

		//encode recent apps
		String jsonArrayEncoded, topCategoryEncoded;
		try {
			jsonArrayEncoded = URLEncoder.encode(jsonArray.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			jsonArrayEncoded = "";
		}
		
		//get top category
		try {
			topCategoryEncoded = URLEncoder.encode(Utils.getTopCategory(context), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			topCategoryEncoded = "";
		}
		
		String url = Constants.getAdServingDomain()+"/get_best_matches?" +
				"recent_apps="+ jsonArrayEncoded 
				+ "&origin="+ origin +
				"&ugroup="+ u.gender + u.ageGroup +
				"&top_category="+ topCategoryEncoded  
				+ appWall.getScreenWidthUrlParam() +
				getGAID(context)+ appWall.getIsWifiParamString();

		OneShotTask task = new OneShotTask(url, isCache, context);
		Thread thread = new Thread(task);
		// run() is called directly, so OneShotTask executes on the caller's thread before this
		// method returns; the network request itself happens inside GetBestMatch.
		thread.run();
	}
	
	/**
	 * Uses the in-memory GAID first, then the "GAID" preference. When both are missing or empty,
	 * it returns "&android_id=" followed by the secure Android id. A non-empty GAID comes back
	 * unchanged.
	 */
	public static String getGAID(Context context) {
		String result;
		if (GAID==null) {
			SharedPreferences prefs = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_MULTI_PROCESS);
			result = prefs.getString("GAID", "");
		} else {
			result = GAID;
		}
		
		// fall back to the android id when no advertising id is known
		if (result==null || result.equals("")) {
			String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			result = "&android_id=" + android_id; 
		}
		return result;
	}

    /**
     * When a non-cache load finds bestMatchAds already filled, the first ad is shown at once
     * without a request. Otherwise, including every cache load, GetBestMatch fetches a fresh
     * response for the URL.
     */
    static class OneShotTask implements Runnable {
        String url;
        boolean isCache;
        Context context;
        OneShotTask(String url, boolean isCache, Context context) { 
        	this.url = url; 
        	this.isCache = isCache; 
        	this.context = context;
        }
        public void run() {
        	if (bestMatchAds != null && !isCache) {
	        	try {
					Utils.updateBestMatchLayout(0);
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.logFlurryErrorEvent(context, "Error_Showing_Best_Match", e);
					// A JSON failure while rendering is logged to Flurry and hides the panel. This
					// path requires bestMatchLayoutParts to be non-null.
					Utils.bestMatchLayoutParts.hideBestMatch();
				}
				if (Utils.bestMatchLayoutParts.getAppWall().showInAppTutorial) {
					Utils.bestMatchLayoutParts.getAppWall().showBestMatchThreeDotTip();
				}
        	} else {
	            GetBestMatch task = new GetBestMatch(isCache);
	            task.execute(new String[] { url });
        	}
            if (LOG) {
            	Log.i("moregames","called asynced task");
            }
        }
    }
    
    /**
     * isCache records whether this fetch only refreshes the stored ads or should also render them.
     */
    protected static class GetBestMatch extends AsyncTask<String, Void, String> {
    	private Boolean isCache;
    	
    	public GetBestMatch(boolean isCache) {
    		this.isCache = isCache;
    	}
        @Override
        protected String doInBackground(String... urls) {
            
        	// If the request throws, the response stays empty or partial. Parsing it in
        	// onPostExecute then throws JSONException, which is caught, and bestMatchAds stays
        	// unchanged.
        	String response = "";
            for (String url : urls) {
	            DefaultHttpClient client = new DefaultHttpClient();
	            if (LOG) {
	            	Log.i("moregames","getting best match url: " + url);
	            }
	            HttpGet httpGet = new HttpGet(url);
	            try {
	                HttpResponse execute = client.execute(httpGet);
	                InputStream content = execute.getEntity().getContent();
	
	                BufferedReader buffer = new BufferedReader(
	                        new InputStreamReader(content));
	                String s;
	                while ((s = buffer.readLine()) != null) {
	                    response += s;
	                }
	
	            } catch (Exception e) {
	                e.printStackTrace();
	            } finally {
	                client.getConnectionManager().shutdown();
	            }
	        }
	        return response;
        }

        @Override
        protected void onPostExecute(String result) {
            if (LOG) {
            	Log.i("moregames","best match response:" + result);
            }
            try {
                JSONObject data = new JSONObject(result);
                // The previous ads are replaced only after the response parses and contains "ads";
                // otherwise data.get throws and the old array stays.
                bestMatchAds = (JSONArray) data.get("ads");
                
                // Cache loads, and answers that come after the wall closed, only store the ads;
                // OneShotTask later shows them from bestMatchAds.
                if (!isCache && bestMatchLayoutParts != null) {
	                updateBestMatchLayout(0);
					if (bestMatchLayoutParts.getAppWall().showInAppTutorial) {
						bestMatchLayoutParts.getAppWall().showBestMatchThreeDotTip();
					}
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    
	/**
	 * An adNum outside 0..length-1 does nothing. The method requires bestMatchAds to be non-null,
	 * because length() is called before any other check. Each required field is read with
	 * getString, so a missing key throws JSONException to the caller, partway through filling the
	 * panel.
	 */
	protected static void updateBestMatchLayout(int adNum) throws JSONException {
		if (adNum>=0  && adNum<bestMatchAds.length()) {
			if (LOG) {
				Log.i("moregames","updateing best match to ad num:" + adNum);
			}
			if (bestMatchAds != null && bestMatchAds.length()!=0) {
				JSONObject ad = (JSONObject) bestMatchAds.get(adNum);
				if (LOG) {
					Log.i("moregames","setting big image:" + ad.getString("big_image_url"));
				}
				String bigImageUrl = ad.getString("big_image_url");
				// An empty big image URL falls back to the icon URL for the main image.
				if (bigImageUrl == null || "".equals(bigImageUrl)) {
					bigImageUrl = ad.getString("icon_url");
				}
				
				String bigImageUrl2 = null;
				// The second big image is optional; a missing key leaves it null.
				try {
					bigImageUrl2 = ad.getString("big_image_url2");
				} catch (Exception e) {}
				
				bestMatchLayoutParts.setBigImageUrl(bigImageUrl, bigImageUrl2);

				if (LOG) {
					Log.i("moregames","setting icon image");
				}
				bestMatchLayoutParts.setSmallIconUrl(ad.getString("icon_url"));
				if (LOG) {
					Log.i("moregames","setting rating:" + ad.getString("rating"));
				}
				bestMatchLayoutParts.setRating(ad.getString("rating"));
				if (LOG) {
					Log.i("moregames","setting title");
				}
				bestMatchLayoutParts.setTextAppName(ad.getString("title"));
				if (LOG) {
					Log.i("moregames","setting category");
				}
				bestMatchLayoutParts.setTextAppCategory(ad.getString("category"));
				if (LOG) {
					Log.i("moregames","setting description");
				}
				if (LOG) {
					Log.i("moregames","setting install button");
				}
				bestMatchLayoutParts.setInstallButton(ad.getString("click_url"), ad.getString("title"), ad.getString("package_name"));
				if (LOG) {
					Log.i("moregames","settifng arrows config");
				}
				// Receives the total ad count, not the index being shown.
				bestMatchLayoutParts.configureArrow(bestMatchAds.length());
				
    			// Built for the description view and the three-dot menu. Arguments follow
    			// AppData's constructor order, with the title passed twice and "Install" as a
    			// fixed value.
    			AppData appData = new AppData(
						ad.getString("icon_url"),
						ad.getString("title"), 
						ad.getString("click_url"), 
						ad.getString("description"), 
						"Install", 
						ad.getString("rating"), 
						ad.getString("imp_url"), 
						ad.getString("big_image_url"), 
						ad.getString("title"), 
						ad.getString("package_name"),
						ad.getString("video_url")
						);
				bestMatchLayoutParts.setTextAppDescription(appData, bestMatchLayout);
				bestMatchLayoutParts.setThreeDotMenu(appData); 
				
			} else {
				if (LOG) {
					Log.i("moregames","no best match found");
				}
				bestMatchLayoutParts.hideBestMatch();
			}
		}
	}

	/**
	 * Runs only while no install version or date has been saved. The date is packed as day ×
	 * 1000000 + month × 10000 + year, with Calendar's zero-based month raised by one. The last
	 * four digits therefore hold the year, the two before them the month, and the leading digits
	 * the day.
	 */
	protected static void saveInstalledVersionCode(Context context, int versionCode) {
    	if (getInstalledVersion(context) == null) {
	        SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget",  Context.MODE_MULTI_PROCESS);
	        SharedPreferences.Editor keyValuesEditor = keyValues.edit();
    		Calendar c = Calendar.getInstance(); 
    		int dateInt = c.get(Calendar.DAY_OF_MONTH) * 1000000;
    		dateInt += (c.get(Calendar.MONTH) +1) * 10000;
    		dateInt += c.get(Calendar.YEAR);
    		keyValuesEditor.putInt(Constants.installedVersion, versionCode);
    		keyValuesEditor.putInt(Constants.installDate, dateInt);
    		keyValuesEditor.commit();
    		if (LOG) {
    			Log.i("moregames","saved version code:" + versionCode);
    		}
    	}
    }
    
    /**
     * Returns null only when both the date and the version read as 0. Otherwise it returns
     * "date_version"; for example, a stored date D and version 12 give "D_12".
     */
    protected static String getInstalledVersion(Context context) {
    	SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_MULTI_PROCESS);
        int date = keyValues.getInt(Constants.installDate, 0);
        int version = keyValues.getInt(Constants.installedVersion, 0);
        if (date == 0 && version == 0) {
        	return null;
        }
        	else {
        	return date+"_"+version;
        }
    }
    
	/**
	 * Stores the click time, URL and origin under keys suffixed by the package name, so each
	 * package keeps only its latest click. This log call is not wrapped in LOG.
	 */
	private static void startConversionTracking(
			String packageName, 
			String url, 
			String origin, 
			Context context) {
		SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor keyValuesEditor = keyValues.edit();
        long currentTime = System.currentTimeMillis() ;
        keyValuesEditor.putLong(Constants.clickedApp + packageName, currentTime);
        keyValuesEditor.putString(Constants.clickedAppUrl + packageName, url);
        keyValuesEditor.putString(Constants.clickedAppOrigin + packageName, origin);
        keyValuesEditor.commit();
		Log.i("moregames", "saved clicked app for conversion tracking:" + packageName + ", at:" + currentTime);
	}
	
	/**
	 * Returns 0 when no click was ever recorded for the package.
	 */
	public static long getConversionTrackingStartTime(String packageName, Context context) {
		SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_MULTI_PROCESS);
		return keyValues.getLong(Constants.clickedApp + packageName, 0);
	}
	
	/**
	 * Returns "" when no click URL was recorded for the package.
	 */
	public static String getConversionTrackingUrl(String packageName, Context context) {
		SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_MULTI_PROCESS);
		return keyValues.getString(Constants.clickedAppUrl + packageName, "");
	}

	/**
	 * Returns "" when no origin was recorded for the package.
	 */
	public static String getConversionTrackingOrigin(String packageName, Context context) {
		SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_MULTI_PROCESS);
		return keyValues.getString(Constants.clickedAppOrigin + packageName, "");
	}
    
	/**
	 * Runs in a fixed order. First it sends analytics, with "_reco" appended to the origin for
	 * recommended ads. Next it records the click for conversion tracking using the plain origin,
	 * then registers the Leanplum handler, and then opens the target. isRecommended and click_url
	 * must be non-null. Store links open in the Play Store app through a chooser; every other URL
	 * opens in openUrl.
	 */
	protected static void adClicked(
			final Context context,
			String packageName,
			String title,
			String click_url,
			String origin,
			String baseOrigin,
			Boolean isRecommended,
			final String feature
			) {
		String isRecoStr;
		if (isRecommended) {
			isRecoStr = "_reco";
		} else {
			isRecoStr = "";
		}
		
		measureAdClickedTrckingEvent(context, origin + isRecoStr, click_url, title, feature);
		
		startConversionTracking(packageName, click_url, origin, context);
		
		//Leanplum
		try {
			// Each click registers one more handler. The ad_clicked event is tracked whenever
			// Leanplum calls the handler, not at this point, and any exception during registration
			// is ignored.
			Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
				@Override
				public void variablesChanged() {
					Leanplum.track("ad_clicked");
				}
			});
		} catch (Exception e) {}
		
		if (LOG) {
			Log.i("moregames","ad clicked. title:" + title + ", origin:" + origin);
		}
		
		if (!click_url.startsWith("market://") && !click_url.startsWith("https://play.google.com/store/apps/details?id=")) {
			Intent i = new Intent(context, openUrl.class);
			i.putExtra("url",click_url);
			i.putExtra("title",title);
			i.putExtra("package_name",packageName);
			context.startActivity(i);
		} else {
		    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		    marketIntent.setData(Uri.parse(click_url));
		    marketIntent.setPackage("com.android.vending");
		    if (LOG) {
		    	Log.i("moregames","opening directly in google play from MobileArrayAdapter");
		    }
		    
			ArrayList<Intent> targetIntents = new ArrayList<Intent>();
			targetIntents.add(marketIntent);
			// The chooser wraps the single store intent, so the initial-intents extra receives the
			// now-empty list.
			Intent chooserIntent = Intent.createChooser(targetIntents.remove(0), "Open file with");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[] {}));
			context.startActivity(chooserIntent);
		}

		// Only a baseOrigin of exactly "n" counts as a click that came from a notification.
		if (baseOrigin!=null && baseOrigin.equals("n")) {
			countAdClickedFromNotification(context);
		}
	}

	public static void logFlurryEvent(Context context, String s) {
		logFlurryEvent(context, s, null);
	}
	
	/**
	 * Runs on a new thread inside its own Flurry session. A null title, feature or origin is left
	 * out of the parameters. The event is "original_link_clicked" only when the title is
	 * "original_link" or the origin is exactly "original", so an origin of "original_reco" is
	 * logged as "ad_clicked".
	 */
	protected static void logFlurryEventAdClicked(final Context context, 
			final String originSend, 
			final String urlSend, 
			final String titleSend, 
			final String featureSend) {
		new Thread(new Runnable() {
			public void run() {
				try {
					if (LOG) {
						Log.i("moregames","logging Flurry event. url:" + urlSend + ", title:" + titleSend + ", origin:"+originSend);
					}
		            FlurryAgent.onStartSession(context, context.getResources().getString(R.string.flurry_app_id));
		            
					Map<String, String> articleParams = new HashMap<String, String>();
					articleParams.put("url", urlSend);
					if (titleSend!=null) {
						articleParams.put("title", titleSend);
					}
					if (featureSend!=null) {
						articleParams.put("feature", featureSend);
					}
					if (originSend!=null) {
						articleParams.put("origin", originSend);
					}

					String eventName;
					if ("original_link".equals(titleSend) || "original".equals(originSend)) {
						eventName = "original_link_clicked";
					} else {
						eventName = "ad_clicked";
					}
					FlurryAgent.logEvent(eventName,articleParams);

					FlurryAgent.onEndSession(context);
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	/**
	 * Both store URL forms are logged as "conversion_tracked_original"; everything else is
	 * "conversion_tracked". A null url throws inside the thread, and that throw is swallowed, so
	 * no event is logged.
	 */
	protected static void logFlurryEventConversion(final Context context, final String packageName, final String url, final String origin) {
		
		new Thread(new Runnable() {
			public void run() {
				try {
					if (LOG) {
						Log.i("moregames","logging Flurry conversion event: packageName:" + packageName);
					}
			        FlurryAgent.onStartSession(context, context.getResources().getString(R.string.flurry_app_id));
			        
			        Map<String, String> articleParams = new HashMap<String, String>();
			        articleParams.put("package_name", packageName);
			        articleParams.put("url", url);
			        articleParams.put("origin", origin);

			        String eventName;
			        if (url.startsWith("market://") || url.startsWith("https://play.google.com/store")) {
			        	eventName = "conversion_tracked_original";
			        } else {
			        	eventName = "conversion_tracked";
			        }
					FlurryAgent.logEvent(eventName,articleParams);
			
					FlurryAgent.onEndSession(context);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Returns 0 until a count has been stored.
	 */
	public static int getActiveNotifications(Context context) {
		SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
        
        int activeNotifications = keyValues.getInt(STRING_NUMBER_OF_ACTIVE_NOTIFICATONS, 0);
        if (LOG) {
        	Log.i("moregames","got number of active notifications:" + activeNotifications);
        }
        return activeNotifications;
	}
	public static void setActiveNotifications(Context context, int num) {
        SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
        SharedPreferences.Editor keyValuesEditor = keyValues.edit();
        keyValuesEditor.putInt(STRING_NUMBER_OF_ACTIVE_NOTIFICATONS,num);
        keyValuesEditor.commit();
	}
	
	public static void createNotification(AppData appData, Context context, boolean isLaterz, String origin) {
		// Passing -1 tells the full overload to use the wishlist size and update the stored active
		// count.
		createNotification(appData, context, isLaterz, origin, -1);
	}
	/**
	 * Chooses between a single-app reminder and a summary. The count is the wishlist size unless
	 * waitingApps is positive. All wishlist notifications share id and request code 4213998, so
	 * each call replaces the one already shown.
	 */
	public static void createNotification(AppData appData, Context context, boolean isLaterz, String origin, int waitingApps) {
		
		 NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context)
			        .setAutoCancel(true)
			        .setSmallIcon(R.drawable.ic_wishlist)
			        .setWhen(0)
			        .setOngoing(true);

		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
		     mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		 }
		 
		 Intent resultIntent;
		 int activeNotifs = getWishlistSize(context);
		 // Only when waitingApps is not positive is the active-notification count stored, as
		 // wishlist size plus one; a positive waitingApps replaces the count and stores nothing.
		 if (waitingApps>0) {
			 activeNotifs = waitingApps;
		 } else {
			 setActiveNotifications(context, activeNotifs + 1);
		 }
		 
		 // A count of 0 or 1 shows a single app. isLaterz selects the generic wishlist text;
		 // otherwise the app's own title is shown with an icon downloaded on this thread.
		 if (activeNotifs<=1) {
			
			 try {
		        if (isLaterz) {
			         mBuilder
				 	        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_wishlist))
				 	        .setContentTitle(context.getResources().getString(R.string.install_reminder_single_laterz_title))
				 	        .setContentText(context.getResources().getString(R.string.install_reminder_single_laterz_text));
		        } else {
			         // Here appData must be non-null. An IOException from the icon download skips
			         // the title and text but still posts the notification.
			         mBuilder
				 	        .setLargeIcon(drawableFromUrl(appData.icon))
				 	        .setContentTitle(appData.title)
				 	        .setContentText(context.getResources().getString(R.string.install_reminder_single_text));
		        }
			} catch (IOException e) {
				//Flurry
				Utils.logFlurryErrorEvent(context, "Error_Creating_Notification", e);
			}
			 if(isLaterz) {
				 resultIntent = new Intent(context, UrlOpener.class);
				 resultIntent.setData(Uri.parse("moregames://open.wish_list.mg"));
				 resultIntent.putExtra("is_notification", true);
				 resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				 resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 } else {
				 resultIntent = new Intent(context, UrlOpener.class);
				 // Every "&origin=" in the click URL becomes "&origin=il_", so "...&origin=wall"
				 // turns into "...&origin=il_wall". A URL without that exact text is passed on
				 // unchanged.
				 resultIntent.putExtra("url",appData.click_url.replace("&origin=", "&origin=il_"));
				 resultIntent.putExtra("title","install_later: " + appData.title);
				 resultIntent.putExtra("package_name",appData.packageName);
				 resultIntent.putExtra("origin", origin);
				 resultIntent.putExtra("is_notification", true);
				 resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				 resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 }
		 } else {
			 // The summary title puts the count first, for example 3 gives "3 " followed by the
			 // multiple-reminder title.
			 mBuilder
 	        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_wishlist))
 	        .setContentTitle(String.valueOf(activeNotifs) + " " +context.getResources().getString(R.string.install_reminder_multiple_title))
			 .setContentText(context.getResources().getString(R.string.install_reminder_multiple_text));
			 resultIntent = new Intent(context, UrlOpener.class);
			 resultIntent.setData(Uri.parse("moregames://open.wish_list.mg"));
			 resultIntent.putExtra("is_notification", true);
			 resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			 resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 }
		 NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		  // mId allows you to update the notification later on.
		 PendingIntent pending = PendingIntent.getActivity(context, 4213998, resultIntent, PendingIntent.FLAG_ONE_SHOT);
		 mBuilder.setContentIntent(pending);
		 mNotificationManager.notify(4213998, mBuilder.build());

		 // appData may be null only on branches that never read it, meaning the isLaterz single
		 // case or the summary.
		 if (appData!=null) {
		     Utils.logFlurryEvent(context, "Created_Wishlist_Notification",appData.click_url);
		 }
		 
	}
	
	/**
	 * Shows at most once per process, because the static flag is cleared before the notification
	 * is built. It uses id 4213900, so it does not replace the wishlist notification.
	 */
	public static void createFirstTimeNotification(Context context) {
		if (AppWall.showFirstTimeNotification) {
			AppWall.showFirstTimeNotification = false;
			 NotificationCompat.Builder mBuilder =
				        new NotificationCompat.Builder(context)
				        .setAutoCancel(true)
				        .setSmallIcon(R.drawable.ic_launcher)
				        .setWhen(0)
				        .setOngoing(true);
			 
			 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			     mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			 }
			 
			 Intent resultIntent;

				 mBuilder
		 	        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
		 	        .setContentTitle(context.getResources().getString(R.string.first_time_notification_title))
		 	        .setContentText(context.getResources().getString(R.string.first_time_notification_text));

			 resultIntent = new Intent(context, UrlOpener.class);
			 resultIntent.setData(Uri.parse("moregames://open.widget.instructions"));
			 resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			 resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			 NotificationManager mNotificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			  // mId allows you to update the notification later on.
			 PendingIntent pending = PendingIntent.getActivity(context, 4213900, resultIntent, PendingIntent.FLAG_ONE_SHOT);
			 mBuilder.setContentIntent(pending);
			 mNotificationManager.notify(4213900, mBuilder.build());

			 Utils.logFlurryEvent(context, "Created_First_Time_Notification");
		}
		 
	}
	

	/**
	 * A connection failure throws IOException before the try, so only a stream that was opened is
	 * closed. decodeStream returns null for data it cannot decode, and that null is returned.
	 */
	public static Bitmap drawableFromUrl(String url) throws IOException {
	    URL aURL = new URL(url);
	    HttpURLConnection conn = (HttpURLConnection)aURL.openConnection();
	    conn.connect();
	    InputStream is = conn.getInputStream();
		if (LOG) {
			Log.i("moregames","using bitmapfactory to decode stream");
		}
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            is.close();
            conn.disconnect();
        }
	}
	
	/**
	 * Defaults to true, so the dialog is shown until it has been turned off.
	 */
	protected static Boolean getIsShowInstallLaterConfirmDialog(Context context) {
		SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
        
        Boolean isShowInstallLaterConfirmDialog = keyValues.getBoolean(STRING_IS_SHOW_INSTALL_LATER_CONFIRM_DIALOG, true);
        if (LOG) {
        	Log.i("moregames","got IsShowInstallLaterConfirmDialog:" + isShowInstallLaterConfirmDialog);
        }
        return isShowInstallLaterConfirmDialog;
	}
	protected static void  setIsShowInstallLaterConfirmDialog(Context context, Boolean b) {
		if (LOG) {
			Log.i("moregames","setting IsShowInstallLaterConfirmDialog:" + b);
		}
		SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
	    SharedPreferences.Editor keyValuesEditor = keyValues.edit();
	    keyValuesEditor.putBoolean(STRING_IS_SHOW_INSTALL_LATER_CONFIRM_DIALOG, b);
	    keyValuesEditor.commit();
	}
	/**
	 * Defaults to false when no value has been stored.
	 */
	protected static Boolean getIsShowInstallLaterConfirmDialogCheckBox(Context context) {
		SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
        Boolean isShowInstallLaterConfirmDialog = keyValues.getBoolean(STRING_IS_SHOW_INSTALL_LATER_CONFIRM_DIALOG_CHECKBOX, false);
        return isShowInstallLaterConfirmDialog;
	}
	protected static void  setIsShowInstallLaterConfirmDialogCheckBox(Context context, Boolean b) {
		if (LOG) {
			Log.i("moregames","setting IsShowInstallLaterConfirmDialogCheckBox:" + b);
		}
		SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
	    SharedPreferences.Editor keyValuesEditor = keyValues.edit();
	    keyValuesEditor.putBoolean(STRING_IS_SHOW_INSTALL_LATER_CONFIRM_DIALOG_CHECKBOX, b);
	    keyValuesEditor.commit();
	}
	

	/**
	 * stores install reminder
	 * @param context the context
	 * @param appData the app data to save
	 * @return length of final install-remider array
	 */
	public static int storeInstalLaterReminder(Context context, AppData appData) {
		if (LOG) {
			Log.i("moregames","store install reminder called for title:"+appData.title);
		}
		// This write runs on this thread, before the reminder list below is committed.
		setLastWishListAdded(context, System.currentTimeMillis());
		JSONObject jsonAppData = appData.toStoreJson();
		JSONArray jArray;

		Boolean addData = true;

		// The wishlist string is read and written through the application context in multi-process
		// mode; a malformed stored string is treated as an empty list.
		SharedPreferences prefs= context.getApplicationContext().getSharedPreferences("com.evvinex.appartnerwidget",  Context.MODE_MULTI_PROCESS);
		String installRemindersArrayString = prefs.getString(STRING_INSTALL_LATER_REMINDER, new JSONArray().toString());
		//find identical package_name. store index
		try {
			
			jArray = new JSONArray(installRemindersArrayString);
		} catch (JSONException e) {
			e.printStackTrace();
			jArray = new JSONArray();
		}
		String packageName = appData.packageName;
		// Any earlier reminder with the same package name is removed first, but only the first
		// match. The new entry is then appended at the end unless an ad_id match below replaces it
		// in place.
		int removeIndex = -1;
		if (packageName!=null && !"".equals(packageName)) {
			for (int i=0; i< jArray.length(); i++) {
				try {
					if (packageName.equals(((JSONObject)jArray.get(i)).getString("package_name"))) {
						removeIndex = i;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		if (removeIndex>=0) {
			try {
				JSONArray list = new JSONArray();
				int len = jArray.length();
				if (jArray != null) {
				   for (int i=0;i<len;i++){
				      if (i != removeIndex) {
				    	  list.put(jArray.get(i));
				      }
				   }
				}
				jArray = list;
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		//find if installLater for same app already exists. change it to most updated.
		String id = appData.getId();
		// A reminder with the same ad_id is overwritten at its position, and addData becomes false
		// so nothing is appended. Matching runs after the package-name removal, so it only sees
		// the remaining entries.
		if (id!=null && !"".equals(id)) {
			for (int i=0; i< jArray.length(); i++) {
				try {
					if (id.equals(((JSONObject)jArray.get(i)).getString("ad_id"))) {
						jArray.put(i, jsonAppData);
						addData = false;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		//if ad not in install_later - append.
		if (addData) {
			jArray.put(jsonAppData);
		}
		
		
		//leave 20 most recent:
		try {
			// Keeps the newest 20, which are the ones at the end of the array. For example, 23
			// entries give a removeSize of 3, and indices 3 through 22 are kept.
			if (jArray.length()>20) {
				JSONArray newList = new JSONArray();
			    int removeSize = jArray.length() - 20;
			    for (int i = removeSize; i < jArray.length(); i++) {
			    	newList.put(jArray.get(i));
			    }
			    jArray = newList;
			}
			
		
		
		} catch (JSONException e) {
		}

		
		
		// commit writes synchronously; its result is only logged, and the returned length does not
		// depend on it.
		Boolean isCommited = prefs.edit().putString(STRING_INSTALL_LATER_REMINDER, jArray.toString()).commit();
		if (LOG) {
			Log.i("moregames","commited new install later reminder:" + isCommited);
		}
		return jArray.length();
		
	}
	
	/**
	 * get the install later reminders.
	 * @param context		the context.
	 * @return				installLaterReminders list
	 */
	public static ArrayList<AppData> getInstalLaterReminders(Context context) {
		// A malformed stored string yields an empty list, and entries that AppData cannot parse
		// are skipped instead of failing the whole read.
		JSONArray jArray;
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("com.evvinex.appartnerwidget",  Context.MODE_MULTI_PROCESS);
		String installRemindersArrayString = prefs.getString(STRING_INSTALL_LATER_REMINDER, new JSONArray().toString());
		try {
			jArray = new JSONArray(installRemindersArrayString);
		} catch (JSONException e) {
			e.printStackTrace();
			jArray = new JSONArray();
		}
		ArrayList<AppData> list = new ArrayList<AppData>();
		for (int i=0; i<jArray.length(); i++) {
			AppData a = null;
			try {
				a = new AppData((JSONObject)jArray.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (a!=null) {
				list.add(a);
			}
		}
		return list;
	}
	
	public static void removeInstallLater(Context context, AppData appData) {
		removeInstallLater(context, appData.packageName);
	}
	
	/**
	 * Matches by package name, and entries whose package name is null never match. The list is
	 * rewritten only if something was removed; its Log calls are not wrapped in LOG.
	 */
	public static void removeInstallLater(Context context, String packageName) {
		if (LOG) {
			Log.i("moregames","removing from install later list. package::" +packageName);
		}
        ArrayList<AppData> installLaterList = getInstalLaterReminders(context);
        Boolean isFound = false;
        for (int i =0; i<installLaterList.size(); i++) {
        	AppData a = installLaterList.get(i);
    		if (LOG) {
    			Log.i("moregames","ad from list, packagename:" +a.packageName);
    		}
        	if ((a.packageName != null) && (a.packageName.equals(packageName))) {
        		Log.i("moregames","found identical id");
        		installLaterList.remove(i);
        		isFound = true;
        	} 
        }
        
        if (isFound) {
        	
	        JSONArray jArray = new JSONArray();
			for (AppData a: installLaterList) {
				jArray.put(a.toStoreJson());
			}
    		Log.i("moregames","uploading new install-later list:" +jArray.toString());
	
			//upload list to shared prefs
			SharedPreferences prefs= context.getApplicationContext().getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
			// Two separate commits run here: the key is deleted first and then written again. A
			// reader between the two sees the empty default.
			Boolean isCommitedRemove = prefs.edit().remove(STRING_INSTALL_LATER_REMINDER).commit();
					Log.i("moregames","commited remove install later list:" + isCommitedRemove);
			Boolean isCommitedPut = prefs.edit().putString(STRING_INSTALL_LATER_REMINDER, jArray.toString()).commit();
			Log.i("moregames","commited new install later reminder:" + isCommitedPut);
        }
	}
	
	/**
	 * Asks for the real location on every call, which also clears the cached countryCode. A
	 * country that cannot be found comes back as "" and is not restricted.
	 */
	public static boolean isRestrictedCountry(Context context) {
		
		// own test devices are never restricted
		if (android_id==null || !isMyDevices(android_id)) {
		
			String country = getCountryCode(context, true).toUpperCase(Locale.ENGLISH);
			for (String c: restrictedCoutries) {
				if (c.equals(country)) {
					return true;
				}
			}
		}
		return false;
	}
		
	public static void makeToast(final String msg, final Activity activity) {

		// The Toast is built and shown on the UI thread, so this method can be called from any
		// thread holding the activity.
		activity.runOnUiThread(new Runnable() {
		    public void run() {
				Toast toast = Toast.makeText(activity.getApplicationContext(),msg, Toast.LENGTH_LONG);
				// On tablets the text is enlarged to 25. The casts assume the toast's default view
				// is a LinearLayout whose first child is a TextView.
				if (activity.getResources().getBoolean(R.bool.isTablet)) {
					((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).setTextSize(25);
				}
				toast.show();
		}});
	}
	
	public static void setAppWallFragment(AppWallFragment fragment) {
		appWallFragment = fragment;
	}

	/**
	 * The full stack trace becomes the event's "value", and the name gets an "ERROR:" prefix, so
	 * "Error_Showing_Best_Match" is logged as "ERROR:Error_Showing_Best_Match". A null exception
	 * sends "".
	 */
	public static void logFlurryErrorEvent(Context context, String eventName, Exception e) {
		String s="";
		if (e != null) {
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			s = writer.toString();
		}
		logFlurryEvent(context, "ERROR:"+eventName, s);
	}
	
	/**
	 * Each event opens and closes its own Flurry session on a new thread. A null s sends no
	 * parameters, and any failure is swallowed.
	 */
	public static void logFlurryEvent(final Context context, final String eventName, final String s) {
		new Thread(new Runnable() {
			public void run() {
				try {
			        FlurryAgent.onStartSession(context, context.getResources().getString(R.string.flurry_app_id));
			        
			        Map<String, String> articleParams = new HashMap<String, String>();
			        if (s!=null) {
			        	articleParams.put("value", s);
			        }
			        
					FlurryAgent.logEvent(eventName,articleParams);
					
					FlurryAgent.onEndSession(context);		
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * The write happens on a new thread, so a read right after this call may still see the old
	 * time.
	 */
	public static void setLastWishListOpened(final Context context, final long time) {
		new Thread(new Runnable() {
			public void run() {
				try {
					SharedPreferences prefs = context.getSharedPreferences("com.evvinex.appartnerwidget",  Context.MODE_MULTI_PROCESS);
					prefs.edit().putLong(LAST_WISHLIST_OPENED, time).commit();
				} catch (Exception e) {
				}
			}
		}).start();

	}

	/**
	 * The time argument is the default, returned when nothing is stored or reading fails.
	 */
	public static long getLastWishListOpened(final Context context, final long time) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("com.evvinex.appartnerwidget",  Context.MODE_MULTI_PROCESS);
			return prefs.getLong(LAST_WISHLIST_OPENED, time);
		} catch (Exception e) {
			return time;
		}
	}
	/**
	 * run() executes the Runnable on the caller's thread, so the commit is finished when this
	 * method returns, unlike setLastWishListOpened.
	 */
	public static void setLastWishListAdded(final Context context, final long time) {
		new Thread(new Runnable() {
			public void run() {
				try {
					SharedPreferences prefs = context.getSharedPreferences("com.evvinex.appartnerwidget",  Context.MODE_MULTI_PROCESS);
					prefs.edit().putLong(LAST_WISHLIST_ADDED, time).commit();
				} catch (Exception e) {
				}
			}
		}).run();
	}
	/**
	 * As with getLastWishListOpened, the argument is returned when no value is stored or reading
	 * fails.
	 */
	public static long getLastWishListAdded(final Context context, final long time) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("com.evvinex.appartnerwidget",  Context.MODE_MULTI_PROCESS);
			return prefs.getLong(LAST_WISHLIST_ADDED, time);
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * Counts the stored reminders; a missing or malformed wishlist counts as 0.
	 */
	public static int getWishlistSize(Context context) {
		JSONArray jArray;
		SharedPreferences prefs= context.getApplicationContext().getSharedPreferences("com.evvinex.appartnerwidget",  Context.MODE_MULTI_PROCESS);
		String installRemindersArrayString = prefs.getString(STRING_INSTALL_LATER_REMINDER, new JSONArray().toString());
		try {
			jArray = new JSONArray(installRemindersArrayString);
		} catch (JSONException e) {
			e.printStackTrace();
			jArray = new JSONArray();
		}
		return jArray.length();
		
	}

	/**
	 * Each tracker sits in its own try, so a Facebook failure does not stop the MobileAppTracker
	 * event. Both failures are reported as Flurry error events, and the Flurry click event itself
	 * runs on its own thread.
	 */
	private static void measureAdClickedTrckingEvent(
			Context context,
			String origin,
			String url,
			String title,
			String feature
			) {
		logFlurryEventAdClicked(context, origin, url, title, feature);
		
		try {
			//Facebook:
	        AppEventsLogger logger = AppEventsLogger.newLogger(context);
	        logger.logEvent("fb_mobile_add_to_cart");
		} catch (Exception e) {
			logFlurryErrorEvent(context, "Failed_Sending_Measurement_Event_Facebook", e);		
		}

		try {
			MobileAppTracker mMobileAppTracker = MobileAppTracker.getInstance();
			mMobileAppTracker.measureEvent(new MATEvent("add_to_cart"));
		} catch (Exception e) {
			logFlurryErrorEvent(context, "Failed_Sending_Measurement_Event_MAT", e);		
		}
	}
	
	/**
	 * The Flurry conversion event is sent for every URL. Facebook purchase and MobileAppTracker
	 * purchase events go out only when the URL is neither form of store link.
	 */
	public static void measureConversionTrckingEvent(Context context, String packageName, String url, String origin) {
		logFlurryEventConversion(context, packageName, url, origin);
		
		if (!url.startsWith("market://") && !url.startsWith("https://play.google.com/store")) {
			//Facebook:
			try {
		        AppEventsLogger logger = AppEventsLogger.newLogger(context);
		        logger.logEvent("fb_mobile_purchase");
			} catch (Exception e) {
				logFlurryErrorEvent(context, "Failed_Sending_Measurement_Event_Facebook", e);		
			}
			
			try {
			//MobileAppTracker
				MobileAppTracker mMobileAppTracker = MobileAppTracker.getInstance();
				mMobileAppTracker.measureEvent(new MATEvent("purchase"));
			} catch (Exception e) {
				logFlurryErrorEvent(context, "Failed_Sending_Measurement_Event_MAT", e);		
			}
		}
	}
    
    /**
     * Any key with no stored value reads as true, so a dialog shows until its key is set to false.
     */
    public static boolean getIsShowConfirmDialog(String prefKey, Context context) {
        Boolean isShow = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE).getBoolean(prefKey, true);
        if (LOG) {
        	Log.i("moregames","got IsShowInstallLaterConfirmDialog:" + isShow);
        }
        return isShow;
    }
    
    public static void setIsShowConfirmDialog(String prefKey, Context context, boolean val) {
        SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
        keyValues.edit().putBoolean(prefKey, val).apply();
    }
    
    /**
     * The counter starts at 2 when absent and is stored one higher after each call. The method
     * returns true when the value read is a multiple of 5. Successive calls read 2, 3, 4, 5, …, so
     * the fourth call returns true and every fifth call after it. apply writes asynchronously.
     */
    public static boolean isShowCallToConfigurePasswordThisTime(Context context) {
    	String prefKey = "com.evvinex.locker.isshowcalltoconfigurepasswordthistime";
        SharedPreferences keyValues = context.getSharedPreferences("com.evvinex.appartnerwidget", Context.MODE_PRIVATE);
        int countIsShow = keyValues.getInt(prefKey, 2);
        keyValues.edit().putInt(prefKey, countIsShow+1).apply();
        
        return ((countIsShow % 5) == 0);
    }

}
