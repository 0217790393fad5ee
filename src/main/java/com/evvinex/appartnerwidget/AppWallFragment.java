/*
 * Fragment that shows the AppWall activity's list adapter in a ListView without dividers, and on
 * creation resolves the user's age group and gender for the activity. When built with no
 * arguments, it registers itself with Utils. Until setAppWall is called, it then renders only an
 * empty layout. Every AppWall access below is guarded by that null check.
 */
package com.evvinex.appartnerwidget;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class AppWallFragment extends Fragment {


    AppWall appWall;

    Boolean LOG = Utils.isLog();
    
    /*constructor*/
	public AppWallFragment() {
		// This path leaves appWall null, so onCreateView falls back to the empty layout unless
		// setAppWall runs first.
		Utils.setAppWallFragment(this);
	}
	public AppWallFragment(AppWall appWallActivity)
	{
		appWall = appWallActivity;
	}
	
	public AppWall getAppWall() {
		return appWall;
	}
	public void setAppWall(AppWall appWall) {
		this.appWall = appWall;
	}

	/*create view*/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
	    if (appWall!=null)
    		appWall.updateMenuOptions(true);
        View view;
	    if (appWall==null)
	        {
	            view = inflater.inflate(R.layout.empty, container, false);
	        }
	    	else
	    	{
	    		RelativeLayout relativeLayout= (RelativeLayout) inflater.inflate(R.layout.list_view, container, false);
		        ListView list = (ListView)relativeLayout.findViewById(android.R.id.list);
		        // Scroll events go to the activity's listener; list-level item clicks are cleared.
		        list.setOnScrollListener(appWall.getOnScrollListener());
		        list.setOnItemClickListener(null);
		        list.setDivider(null);
		        list.setDividerHeight(0);
		        list.setCacheColorHint(getResources().getColor(R.color.app_background));
				list.setBackgroundColor(getResources().getColor(R.color.app_background));
		        ListAdapter adapter= appWall.getListAdapter();
		        list.setAdapter(adapter);
		        list.focusableViewAvailable(list);
		        relativeLayout.bringChildToFront(list);
		        
	            getResources().getString(R.string.more_apps_confirmation);
		        
	            // Runs synchronously on the calling thread through run(), not on a new thread.
	            Runnable r = new Runnable() { 
	                public void run() { 

	        		    /*take gender and age from the intent, otherwise from the stored user (asking for details if none)*/
	        	    	appWall.ageGroup = appWall.getIntent().getIntExtra("ageGroup",-1);
	        	    	appWall.gender =  appWall.getIntent().getStringExtra("gender");
	        			// Intent extras win. Otherwise the stored user fills both fields, and an
	        			// empty stored user also opens the user-details screen while its values
	        			// are still copied.
	        			if (appWall.ageGroup==-1 || appWall.gender==null)
	        			{
	        				UserDetails.User u = Utils.getUser(appWall);
	        				if (u.isUserEmpty())
	        					appWall.openUserDetails();
	        				appWall.ageGroup = u.ageGroup;
	        				appWall.gender = u.gender;
	        			}
	        			appWall.logFlurryEvent("Opened_More_Apps", AppWall.getOrigin(appWall));
	                } 
	            }; 
	            r.run(); 	    		
		        
	            view = relativeLayout;
	    	}

	        return view;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    if(appWall!=null){
	    	// Returning to this fragment clears the activity's saved web view reference and
	    	// refreshes its menu.
	    	appWall.restoreAppsWebview = null;
	    	appWall.updateMenuOptions(true);
	    }
	}
	
}
