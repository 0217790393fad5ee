/*
 * Sends installed package names to a category-ranking endpoint on a background AsyncTask and
 * stores what comes back. getCategories submits every non-system installed package in one POST,
 * while getOneCategory submits a single package name in a GET query. Either mode may add a one-app
 * result to recent apps in the background. The raw response text then goes on the main thread to
 * storeCategories, which increments one category or stores a parsed map of many. Both entry points
 * write the shared static context the task reads later, so a newer call replaces it for any task
 * still running.
 */
package com.evvinex.appartnerwidget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCategories {
	static final boolean LOG = Utils.isLog();
	/**
	 * Set by each entry point before its task starts; read on the background thread and again in
	 * storeCategories.
	 */
	static Context contextStatic;
	final static String FULL = "FULL";
	public static Boolean isLog(){
		return true;
	}
	
	
	protected static void getCategories(Context context) {
		GetCategories.contextStatic = context;
		DownloadWebPageTask task = new DownloadWebPageTask();
		task.execute(new String[]{FULL});
	}
	
	private static boolean isSystemPackage(ApplicationInfo applicationInfo) {
	    return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	
	protected static void getOneCategory(String pkg, Context context) {
		GetCategories.contextStatic = context;
		DownloadWebPageTask task = new DownloadWebPageTask();
		task.execute(new String[]{pkg});
	}

	
	/**
	 * An empty array stores nothing, exactly one element increments that category, and more than
	 * one is parsed into a map and stored whole. A failed request leaves the text empty, which
	 * JSONArray rejects, so the JSONException is caught and nothing is stored.
	 */
	private static void storeCategories(String result) {
		try {
			JSONArray cats = new JSONArray(result);
			if (cats.length() == 0) {
				return;
			}
			else if (cats.length() == 1) {
				JSONObject app = (JSONObject) cats.get(0);
				String category = app.getString("category");
				Utils.incrementCategory(contextStatic, category);
			}
			else {
				Utils.storeHashmap(Utils.parseCategories(cats), contextStatic);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	private static class DownloadWebPageTask extends AsyncTask<String, Void, String> {


		@Override
		protected String doInBackground(String... pkglist) {
			// Response lines from every entry are appended into this one string with no
			// separators.
			String response = "";
			for (String pkg : pkglist) {
				// FULL selects the whole-device scan; any other value is taken as a single package
				// name.
				if (pkg.equals(FULL)){
					JSONArray packages = new JSONArray();
					PackageManager pm = contextStatic.getPackageManager();
					List<ApplicationInfo> appinfo;
					try{
						appinfo=pm.getInstalledApplications(PackageManager.GET_META_DATA);

					for (int i = 0; i < appinfo.size(); i++) {
				        ApplicationInfo ai = appinfo.get(i);
			        	if(isSystemPackage(ai)){
			        		continue;
			        	}
				        String pname = ai.packageName;
				        // Besides system apps, any package whose name contains android is left
				        // out.
				        if (pname.contains("android")){
				        	continue;
				        }
				        packages.put(pname);
				    }
					
					JSONObject packagesObject = new JSONObject();
					try {
						packagesObject.put("packages", packages);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String url = "http://user-details.example/get_category_ranking";
					if (LOG) Log.i("moregames","calling categories url:" + url);
					HttpURLConnection urlConn = null;
					try {
						URL mUrl = new URL(url);
						urlConn = (HttpURLConnection) mUrl.openConnection();
						urlConn.setRequestMethod("POST");
						urlConn.setDoOutput(true);
						
						urlConn.addRequestProperty("Content-Type", "application/POST");
						
						urlConn.setRequestProperty("Content-Length", Integer.toString(packagesObject.toString().length()));
						
						urlConn.getOutputStream().write(packagesObject.toString().getBytes("UTF8"));
						InputStream content = urlConn.getInputStream();
					    BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
					    String s = "";
					    while ((s = buffer.readLine()) != null) {
					        response += s;
					    }
					    if (LOG) Log.i("moregames","categories response: " + response);
				        // Parsed here only for the recent-apps check; the same text still reaches
				        // storeCategories afterward, so a one-element reply to a one-package
				        // request also increments that category.
				        JSONArray cats = new JSONArray(response);
				        // a single category is known to be an app's only when one app was sent
				        if (cats.length() == 1 && packages.length() == 1) {
				        	JSONObject app = (JSONObject) cats.get(0);
				        	String category = app.getString("category");
				        	Utils.addToRecentApps(contextStatic, packages.getString(0), category);
				        }
						
				        
					    
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (urlConn != null) urlConn.disconnect();
					}
			        
					}catch (Exception e){
						// installed applications unavailable: skip this entry
					}
				
				

				}
				else {
				    JSONArray packages = new JSONArray();
				    packages.put(pkg);
				    
					JSONObject packagesObject = new JSONObject();
					try {
						packagesObject.put("packages", packages);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					DefaultHttpClient client = new DefaultHttpClient();
					String packagesEncoded = "";
					try {
						// The JSON object is URL-encoded so it can travel in the packages query
						// parameter.
						packagesEncoded = URLEncoder.encode(packagesObject.toString(), "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					String url = "http://user-details.example/get_category_ranking?packages=" + packagesEncoded;
					if (LOG) Log.i("moregames","calling categories url:" + url);
					HttpGet httpGet = new HttpGet(url);
					try {
					    InputStream content = client.execute(httpGet).getEntity().getContent();
					    BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
					    String s = "";
					    while ((s = buffer.readLine()) != null) {
					        response += s;
					    }
					    if (LOG) Log.i("moregames","categories response: " + response);
				        JSONArray cats = new JSONArray(response);
				        // Only one package was sent here, so a one-element reply is taken as that
				        // package's category.
				        if (cats.length() == 1) {
				        	JSONObject app = (JSONObject) cats.get(0);
				        	String category = app.getString("category");
				        	Utils.addToRecentApps(contextStatic, pkg, category);
				        }
					    
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Releases the client's connections whether or not the request succeeded.
						client.getConnectionManager().shutdown();
					}
				}
			}
			
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			if (LOG)Log.i("moregames","json_response:" + result);
			storeCategories(result);
		}
	}
}
