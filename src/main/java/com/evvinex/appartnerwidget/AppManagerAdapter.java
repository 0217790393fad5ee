/*
 * Adapts a list of installed-app models into rows that show two apps side by side, in both the
 * list and the spinner drop-down. Every even position inflates a paired row that holds the item at
 * that position on the left and the next item on the right. Every odd position inflates an empty
 * layout, since its item already appears in the row above. Each half opens the app-manager menu on
 * the owning AppWall. Each half also asks the package manager, by reflection, for the app's size,
 * which an asynchronous callback writes back on the UI thread.
 */
package com.evvinex.appartnerwidget;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class AppManagerAdapter extends ArrayAdapter<String> {

    /**
     * Raw list whose elements are cast to AppDropDownSpinnerModel when rows are built, even though
     * the superclass is typed for String.
     */
    private ArrayList              data;
    public Resources                    res;
    /**
     * Scratch fields overwritten on every getCustomView call; they only ever hold the models of
     * the last row built.
     */
    AppDropDownSpinnerModel           tempValuesLeft=null, tempValuesRight=null;
    LayoutInflater              inflater;
    private AppWall             appWall;
    PackageManager pm;
    
    public AppManagerAdapter(AppWall appWallActivity, int textViewResourceId,
                                ArrayList objects, Resources resLocal) {
        super(appWallActivity, textViewResourceId, objects);
        
        /********** Take passed values **********/
        appWall = appWallActivity;
        data       = objects;
        res        = resLocal;
        pm=appWall.getPackageManager();
        
        /***********  Layout inflator to call external xml layout () **********************/
        inflater = ( LayoutInflater )appWall.
                                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }
    
   // This funtion called for each row
 public View getDropDownView(int position, View convertView, ViewGroup parent) {

     // Drop-down rows and list rows share the same paired layout.
     return getCustomView(position, convertView, parent);
 }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
 
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        
    	View row;
    	// Bitwise test for an even position: 4 gives a paired row of items 4 and 5, while 5 gives
    	// an empty row.
    	if ((position&1) == 0)
    	{
    		row = inflater.inflate(R.layout.list_app_manager_two_apps, parent, false);

	        /***** Get each Model object from Arraylist ********/
	        tempValuesLeft = ( AppDropDownSpinnerModel ) data.get(position);
	
	        TextView label = ( TextView ) row.findViewById(R.id.txt_app_name_left);
	        ImageView app_icon = ( ImageView ) row.findViewById(R.id.big_image_left);
	        final TextView txt_app_size_left = ( TextView ) row.findViewById(R.id.txt_app_size_left);
        	// Final copies let the click listeners capture them; both halves pass the whole row,
        	// not just their half, to the menu dialog.
        	final View rowFinal = row;
	        final String packageNameFinal = tempValuesLeft.getPackageName();
	        View leftApp = row.findViewById(R.id.leftApp);
	        leftApp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					appWall.showAppManagerMenuDialog(rowFinal, packageNameFinal);
				}
			});
	        label.setText(tempValuesLeft.getAppName());
	        app_icon.setImageDrawable(tempValuesLeft.getImage());
	        
	        /*Individual app size*/
			try {
				// getPackageSizeInfo is looked up at runtime and its result arrives later through
				// the observer, so the size text keeps its inflated value until the callback runs.
				Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
		        getPackageSizeInfo.invoke(pm, packageNameFinal, new IPackageStatsObserver.Stub() {

					@Override
					public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
						// Sums cache, code and data bytes and divides by 1048576, the bytes in a
						// MiB: 5,767,168 bytes gives 5.5, shown as "5.5 MB".
						double sizeDouble=((double)pStats.cacheSize+pStats.codeSize+pStats.dataSize)/1048576;	
						final String size = Double.toString(roundDouble(sizeDouble,2));
                        // The observer callback may run off the UI thread, so the view update is
                        // posted to the activity.
                        appWall.runOnUiThread(new Runnable() {
							public void run() {
		        				txt_app_size_left.setText(size+ " MB");						
							}
						});				
					}         
		        	});
			} catch (IllegalAccessException | IllegalArgumentException
					| NoSuchMethodException | InvocationTargetException e) {
				Log.w("moregames","error getting code size");
				e.printStackTrace();
			}
	
	        // Guards the last item of an odd-length list: with 5 items, position 4 has no right
	        // neighbour and takes the else branch.
	        if (position<data.size()-1 )
	        {
		        tempValuesRight = ( AppDropDownSpinnerModel ) data.get(position+1);
		        TextView label_right = ( TextView ) row.findViewById(R.id.txt_app_name_right);
		        ImageView app_icon_right = ( ImageView ) row.findViewById(R.id.big_image_right);
		        final TextView txt_app_size_right = ( TextView ) row.findViewById(R.id.txt_app_size_right);
		        label_right.setText(tempValuesRight.getAppName());
		        app_icon_right.setImageDrawable(tempValuesRight.getImage());
		        View rightApp = row.findViewById(R.id.rightApp);
		        final String packageNameRightFinal = tempValuesRight.getPackageName();
		        rightApp.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						appWall.showAppManagerMenuDialog(rowFinal, packageNameRightFinal);
					}
				});

		        /*Individual app size for right app*/
		        try {
					Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
			        getPackageSizeInfo.invoke(pm, packageNameRightFinal, new IPackageStatsObserver.Stub() {

						@Override
						public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
							double sizeDouble=((double)pStats.cacheSize+pStats.codeSize+pStats.dataSize)/1048576;
							final String size = Double.toString(roundDouble(sizeDouble,2));
                            appWall.runOnUiThread(new Runnable() {
								public void run() {
			        				txt_app_size_right.setText(size+ " MB");
								}
							});
						}         
			        	});
				} catch (IllegalAccessException | IllegalArgumentException
						| NoSuchMethodException | InvocationTargetException e) {
					Log.w("moregames","error getting code size for right app");
					e.printStackTrace();
				}
    		}
    		else
    		{
    			View rightApp = row.findViewById(R.id.rightApp);
    			// INVISIBLE keeps the empty half's space in the layout.
    			rightApp.setVisibility(View.INVISIBLE);    			
    		}
    	}
    	else
    	{
    		row = inflater.inflate(R.layout.empty, parent, false);
    	}
    	
    	// Clears any row-level click listener and focus, leaving clicks to the leftApp and
    	// rightApp halves.
    	row.setOnClickListener(null);
    	row.setFocusable(false);
        return row;
 }
    
    /**
     * Scales by 10^places, rounds half up to a long and scales back: 3.14159 with 2 places gives
     * 314/100 = 3.14. Negative places are rejected.
     */
    public static double roundDouble(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        long tmp = Math.round(value * factor);

        return (double) tmp / factor;
    }
    
}
