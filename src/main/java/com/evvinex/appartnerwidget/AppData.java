/*
 * Holds one app's listing fields and converts them to and from JSON. An instance comes either from
 * the positional constructor or from a parsed ad object. toStoreJson writes most fields back under
 * the same keys that the JSON constructor reads, so a stored object can be rebuilt. The JSON form
 * carries no call-to-action, recommendation flag or second image, so a rebuilt instance gets the
 * default "Install" call-to-action and loses the other two values.
 */
package com.evvinex.appartnerwidget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for holding the data of a single app
 */
public class AppData {
    protected String title;
    protected String description;
    protected String icon;
    protected String call_to_action;
    protected String packageName;
    protected String rating;
    protected String imp_url;
    protected String click_url;
    protected String category;
    protected String video_url;
    protected String big_image_url;
    /**
     * Boxed so it can stay unset; the getter reports an unset value as false.
     */
    private Boolean isRecommendedForYou;
    private String image2;
    /**
     * Stored as ad_id. The positional constructor never sets it, so such instances store an empty
     * ad_id unless setId is called first.
     */
    private String id;

    /**
     * Arguments come in an order that differs from the field order: the icon is first and the
     * call-to-action is fifth. The id, recommendation flag and second image are left unset.
     */
    public AppData(String icon, String title, String click_url, String description, String cta, String rating, String imp_url, String big_image_url, String category, String package_name, String video_url){
        this.icon=icon;
        this.title=title;
        this.click_url=click_url;
        this.description=description;
        this.call_to_action=cta;
        this.rating=rating;
        this.imp_url=imp_url;
        this.big_image_url = big_image_url;
        this.category=category;
        this.packageName=package_name;
        this.video_url=video_url;
    }

    public String getVideoUrl(){
        // Treats both null and the literal text "null" as no video, so a stored value of "null"
        // returns "".
        return video_url != null && ! "null".equals(video_url) ? video_url : "";
    }

    /**
     * Returns null if any put throws, so callers get either the whole object or nothing.
     */
    public JSONObject toStoreJson (){
        JSONObject json = new JSONObject();
        try {
            json.put("title", title);
            json.put("description", description);
            json.put("click_url", click_url);
            json.put("icon_url", icon);
            json.put("package_name", packageName);
            json.put("imp_url", imp_url);
            json.put("rating", rating);
            json.put("category", category);
            // put drops the key for a null value, so a null video link is written as empty
            json.put("video_url", video_url == null ? "" : video_url);
            json.put("big_image_url", big_image_url);

            if (id == null)
                json.put("ad_id", "");
            else
                json.put("ad_id", id);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Reads the keys in order inside one try block. The first missing required key stops the rest:
     * fields read before it keep their values, and later ones, including call_to_action, stay
     * null. The error is only printed.
     */
    public AppData(JSONObject ad) {
        try {
            title = ad.getString("title");
            description = ad.getString("description");
            icon = ad.getString("icon_url");
            click_url = ad.getString("click_url");
            imp_url = ad.getString("imp_url");
            rating = ad.getString("rating");
            category = ad.getString("category");
            packageName = ad.getString("package_name");
            video_url = ad.getString("video_url");

            // ad_id is optional. If it is missing, the id becomes "" and parsing goes on.
            try {
                id = ad.getString("ad_id");
            } catch (JSONException e) {
                id = "";
            }

            big_image_url = ad.getString("big_image_url");
            // A missing cta_text falls back to "Install" instead of aborting the object.
            try {
                call_to_action = ad.getString("cta_text");
            } catch (Exception e) {
                call_to_action = "Install";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setIsRecommendedForYou(Boolean mIsRecommendedForYou) {
        this.isRecommendedForYou = mIsRecommendedForYou;
    }

    public Boolean getIsRecommendedForYou() {
        return this.isRecommendedForYou == null ? false : isRecommendedForYou;
    }

    public void setId(String mId) {
        this.id = mId;
    }

    public String getId() {
        return this.id;
    }

    public String getImage2() {
        // An empty string reads the same as unset and returns null.
        return "".equals(image2) ? null : image2;
    }

    public void setImage2(String mImage2) {
        this.image2 = mImage2;
    }

}
