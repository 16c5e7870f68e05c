/*
 * Carries a driver's profile, rating totals, fault counts and a nested rating record, and converts
 * them to and from org.json objects. mapJSON reads keys in a fixed order and stops at the first
 * one it cannot read, returning a partly filled driver rather than failing. toJSONData writes the
 * numbers first, then each string field in its own try block, so a null string is logged and left
 * out while the rest is still written. The nested rating goes through MMQDriverData in both
 * directions.
 */
package es.zenravia.mokmok.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MMDriver {

    private int id;
    private String name;
    private String url;
    private String facebook;
    private String city;
    private String phone;
    private int friendsInCommon;
    private double qualification;
    private int numComments;
    /**
     * Boxed so it can be null; a null birthday is left out of toJSONData's output, since org.json
     * removes a key put with null.
     */
    private Long birthday;
    private boolean favourite;
    private int highFaults;
    private int lowFaults;
    //los datos de la calificación recibida
    private MMQDriverData qData;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public int getFriendsInCommon() {
        return friendsInCommon;
    }

    public void setFriendsInCommon(int friendsInCommon) {
        this.friendsInCommon = friendsInCommon;
    }

    public double getQualification() {
        return qualification;
    }

    public void setQualification(double qualification) {
        this.qualification = qualification;
    }

    public Long getBirthday() {
        return birthday;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getNumComments() {
        return numComments;
    }

    public void setNumComments(int numComments) {
        this.numComments = numComments;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public MMQDriverData getqData() {
        return qData;
    }

    public void setqData(MMQDriverData qData) {
        this.qData = qData;
    }

    public int getLowFaults() {
        return lowFaults;
    }

    public void setLowFaults(int lowFaults) {
        this.lowFaults = lowFaults;
    }

    public int getHighFaults() {
        return highFaults;
    }

    public void setHighFaults(int highFaults) {
        this.highFaults = highFaults;
    }

    /**
     * Any JSONException is caught and printed, and the object is still returned; fields after the
     * failing key keep their defaults. For example, if highFaults is missing, id through
     * friendsInCommon are set while lowFaults stays 0, favourite false and name null.
     */
    public static MMDriver mapJSON(JSONObject json) {
        MMDriver obj = new MMDriver();
        try {
            // qData is read first so a later failure cannot lose it. When it is absent or JSON
            // null, qData stays null: the viewer has not rated this driver yet.
            if (json.has("qData") && !JSONObject.NULL.equals(json.get("qData"))) {
                obj.qData = MMQDriverData.mapJSON(json.getJSONObject("qData"));
            }
            obj.id = json.getInt("id");
            obj.qualification = json.getDouble("qualification");
            obj.numComments = json.getInt("numComments");
            obj.friendsInCommon = json.getInt("friendsInCommon");
            obj.highFaults = json.getInt("highFaults");
            obj.lowFaults = json.getInt("lowFaults");
            obj.favourite = json.getBoolean("favourite");
            // If birthday cannot be read as a long, mapping stops here, so name and the four
            // optional strings below stay null.
            obj.birthday = json.getLong("birthday");
            obj.name = json.getString("name");
            // The four optional strings are read only when present and not JSON null, so either
            // case leaves the field null instead of ending the mapping.
            if (json.has("url") && !JSONObject.NULL.equals(json.get("url"))) {
                obj.url = json.getString("url");
            }
            if (json.has("facebook") && !JSONObject.NULL.equals(json.get("facebook"))) {
                obj.facebook = json.getString("facebook");
            }
            if (json.has("phone") && !JSONObject.NULL.equals(json.get("phone"))) {
                obj.phone = json.getString("phone");
            }
            if (json.has("city") && !JSONObject.NULL.equals(json.get("city"))) {
                obj.city = json.getString("city");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public JSONObject toJSONData() {
        JSONObject dato = new JSONObject();
        try {
            // A put with a double throws JSONException for NaN or infinity, which sends control to
            // the outer catch and makes the method return null.
            dato.put("qualification", qualification);
            dato.put("id", id);
            dato.put("numComments", numComments);
            dato.put("friendsInCommon", friendsInCommon);
            dato.put("highFaults", highFaults);
            dato.put("lowFaults", lowFaults);
            dato.put("birthday", birthday);
            dato.put("favourite", favourite);
            // A null qData writes no key, and mapJSON reads that absence back as null.
            if (qData != null) {
                dato.put("qData", qData.toJSONData());
            }
            dato.put("favourite", favourite);
            try {
                // A null name makes getBytes throw; the inner catch logs it and leaves the key
                // out, so the other fields are still written. The same holds for the four strings
                // below.
                dato.put("name", new String(name.getBytes(), "UTF8"));
            } catch (Exception e) {
                Log.e("MokMok", "getJsonData: MMUser --> " + name + " " + e.getMessage());
            }
            try {
                dato.put("facebook", new String(facebook.getBytes(), "UTF8"));
            } catch (Exception e) {
                Log.e("MokMok", "getJsonData: MMUser --> " + facebook + " " + e.getMessage());
            }
            try {
                dato.put("city", new String(city.getBytes(), "UTF8"));
            } catch (Exception e) {
                Log.e("MokMok", "getJsonData: MMUser --> " + city + " " + e.getMessage());
            }
            try {
                dato.put("phone", new String(phone.getBytes(), "UTF8"));
            } catch (Exception e) {
                Log.e("MokMok", "getJsonData: MMUser --> " + phone + " " + e.getMessage());
            }
            try {
                dato.put("url", new String(url.getBytes(), "UTF8"));
            } catch (Exception e) {
                Log.e("MokMok", "getJsonData: MMUser --> " + url + " " + e.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MokMok", "getJsonData: MMUser --> " + e.getMessage());
            dato = null;
        }
        return dato;
    }

}
