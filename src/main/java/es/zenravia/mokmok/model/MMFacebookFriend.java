/*
 * Holds a friend's name, image URL and facebook value, built from a JSON object by mapJSON.
 */
package es.zenravia.mokmok.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MMFacebookFriend {


    private String name;
    private String imageURL;
    private String facebook;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    /**
     * Declared to return Object, so callers must cast to MMFacebookFriend. A missing imageURL
     * leaves all three fields null, because reading stops at the first failure.
     */
    public static Object mapJSON(JSONObject json) {
        MMFacebookFriend obj = new MMFacebookFriend();
        try {
            obj.imageURL = json.getString("imageURL");
            obj.facebook = json.getString("facebook");
            obj.name = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

}
