/*
 * Renders a spinner of installed apps from a list of AppDropDownSpinnerModel items. Both the
 * closed view and the drop-down rows go through getCustomView, so they look the same. Position 0
 * acts as a header and shows the caller's topValue text instead of its item's data. Every later
 * position shows the model's name, package name and icon.
 */
package com.evvinex.appartnerwidget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AppDropDownCustomAdapter extends ArrayAdapter<String>   {

	private Context activity;
	/**
	 * Raw list. Every element getCustomView reads is cast to AppDropDownSpinnerModel.
	 */
	private ArrayList data;
	public Resources res;
    private String topValue;
	/**
	 * Scratch reference that each getCustomView call overwrites; it carries nothing between rows.
	 */
	AppDropDownSpinnerModel tempValues=null;
	LayoutInflater inflater;

	public AppDropDownCustomAdapter(Context activitySpinner, int textViewResourceId,
			ArrayList objects, Resources resLocal, String topValue) {
		super(activitySpinner, textViewResourceId, objects);

        activity = activitySpinner;
		data = objects;
		res = resLocal;
        this.topValue = topValue;

		inflater = ( LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }


	// Inflates a fresh row on every call; convertView is not reused
	public View getCustomView(int position, View convertView, ViewGroup parent) {
		// Passing parent with attachToRoot false applies the parent's layout params and leaves
		// attaching the row to the spinner.
		View row = inflater.inflate(R.layout.installed_apps_spinner_row, parent, false);

		// The cast runs before the position check, so even index 0 must hold a model or null.
		tempValues = ( AppDropDownSpinnerModel ) data.get(position);

			TextView txtInstalledAppName = ( TextView ) row.findViewById(R.id.txt_installed_app_name);
			TextView txtInstalledAppPackageName = ( TextView ) row.findViewById(R.id.txt_installed_app_package_name);

			ImageView appIcon = (ImageView)row.findViewById(R.id.img_installed_app_row);

			// Only the name is set for the header. Its package text and icon keep whatever the
			// layout defines.
			if(position==0){
				// Default selected Spinner item
				txtInstalledAppName.setText(topValue);
			}else{
                txtInstalledAppName.setText(tempValues.getAppName());
                txtInstalledAppPackageName.setText(tempValues.getPackageName());
				appIcon.setImageDrawable(tempValues.getImage());
			}

		return row;
	}
}
