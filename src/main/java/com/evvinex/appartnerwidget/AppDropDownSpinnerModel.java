package com.evvinex.appartnerwidget;

import android.graphics.drawable.Drawable;

/**
 * Class for holding information of apps which are in
 * the spinner of installed applications.
 * This contains AppName, AppIcon, AppPackageName and AppSize
 */
public class AppDropDownSpinnerModel {

	private String AppName="";
	/**
	 * Stays null until setImage is called; the adapter then shows no logo.
	 */
	private Drawable Image=null;
    private String package_name="";
    /**
     * Stays 0 until setAppSize is called; the string fields start empty, not null.
     */
    private long appSize;

	public AppDropDownSpinnerModel(){}

	/*********** Set Methods ******************/
	public void setAppName(String AppName)
	{
		this.AppName = AppName;
	}

	public void setImage(Drawable Image)
	{
		this.Image = Image;
	}

    public void setPackageName(String package_name)
    {
        this.package_name = package_name;
    }


	/*********** Get Methods ****************/
	public String getAppName()
	{
		return this.AppName;
	}

	public Drawable getImage()
	{
		return this.Image;
	}

    public String getPackageName()
    {
        return this.package_name;
    }

    public long getAppSize() {
        return appSize;
    }

    public void setAppSize(long mAppSize) {
        this.appSize = mAppSize;
    }
}
