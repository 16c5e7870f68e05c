package es.zenravia.mokmok.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session user (login/register replies, MMPassenger.user). mapJSON reads it from JSON and
 * toJsonData writes it back with the same keys, so PreferenceUtil can store and reload it.
 * Not an MMDriver: the id is boxed here, and the rating fields of a driver do not apply.
 */
public class MMUser {

    private Integer id;
    private String name;
    private String email;
    private String phone;
    private String city;
    private String country;
    private String postalCode;
    private String facebook;
    private Long birthday;
    private int type;
    private MMPicture picture;
    private int highFaults;
    private int lowFaults;
    private ArrayList<MMAddress> addressesFav;
    private ArrayList<Integer> disabledOptions = new ArrayList<Integer>();

    public MMUser() {
        super();
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getFacebook() {
        return facebook;
    }

    /**
     * Milliseconds; null when the reply had no birthday.
     */
    public Long getBirthday() {
        return birthday;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    /**
     * 0 for a mail/password account, 1 for an account without a password of its own.
     */
    public int getType() {
        return type;
    }

    public MMPicture getPicture() {
        return picture;
    }

    public void setPicture(MMPicture picture) {
        this.picture = picture;
    }

    public int getHighFaults() {
        return highFaults;
    }

    public void setHighFaults(int highFaults) {
        this.highFaults = highFaults;
    }

    public int getLowFaults() {
        return lowFaults;
    }

    public void setLowFaults(int lowFaults) {
        this.lowFaults = lowFaults;
    }

    /**
     * Null until the favourites are loaded or set; callers create the list when it is null.
     */
    public ArrayList<MMAddress> getAddressesFav() {
        return addressesFav;
    }

    public void setAddressesFav(ArrayList<MMAddress> addressesFav) {
        this.addressesFav = addressesFav;
    }

    /**
     * Never null unless set so: starts empty.
     */
    public ArrayList<Integer> getDisabledOptions() {
        return disabledOptions;
    }

    public void setDisabledOptions(ArrayList<Integer> disabledOptions) {
        this.disabledOptions = disabledOptions;
    }

    /**
     * The fields the login screens check before the "profile incomplete" dialog: a birthday
     * above 0 and non-empty city, country, email, name, phone and postal code.
     */
    public boolean isProfileComplete() {
        return birthday != null && birthday > 0 && !isEmpty(city) && !isEmpty(country)
                && !isEmpty(email) && !isEmpty(name) && !isEmpty(phone) && !isEmpty(postalCode);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Every key is optional, so a partial object still maps: an absent or JSON null key leaves
     * the default (null, 0, no favourites, no disabled options). A mistyped key stops the keys
     * after it. The object is returned either way.
     */
    public static MMUser mapJSON(JSONObject json) {
        MMUser obj = new MMUser();
        try {
            if (!json.isNull("id"))
                obj.id = json.getInt("id");
            if (!json.isNull("name"))
                obj.name = json.getString("name");
            if (!json.isNull("email"))
                obj.email = json.getString("email");
            if (!json.isNull("phone"))
                obj.phone = json.getString("phone");
            if (!json.isNull("city"))
                obj.city = json.getString("city");
            if (!json.isNull("country"))
                obj.country = json.getString("country");
            if (!json.isNull("postalCode"))
                obj.postalCode = json.getString("postalCode");
            if (!json.isNull("facebook"))
                obj.facebook = json.getString("facebook");
            if (!json.isNull("birthday"))
                obj.birthday = json.getLong("birthday");
            if (!json.isNull("type"))
                obj.type = json.getInt("type");
            if (!json.isNull("picture"))
                obj.picture = MMPicture.mapJSON(json.getJSONObject("picture"));
            if (!json.isNull("highFaults"))
                obj.highFaults = json.getInt("highFaults");
            if (!json.isNull("lowFaults"))
                obj.lowFaults = json.getInt("lowFaults");
            if (!json.isNull("addressesFav")) {
                JSONArray jsonArray = json.getJSONArray("addressesFav");
                obj.addressesFav = new ArrayList<MMAddress>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    obj.addressesFav.add(MMAddress.mapJSON(jsonArray.getJSONObject(i)));
                }
            }
            if (!json.isNull("disabledOptions")) {
                JSONArray jsonArray = json.getJSONArray("disabledOptions");
                for (int i = 0; i < jsonArray.length(); i++) {
                    obj.disabledOptions.add(jsonArray.getInt(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * The keys mapJSON reads. A null field drops its key. Returns null only on a JSONException.
     */
    public JSONObject toJsonData() {
        JSONObject dato = new JSONObject();
        try {
            dato.put("id", id);
            dato.put("name", name);
            dato.put("email", email);
            dato.put("phone", phone);
            dato.put("city", city);
            dato.put("country", country);
            dato.put("postalCode", postalCode);
            dato.put("facebook", facebook);
            dato.put("birthday", birthday);
            dato.put("type", type);
            if (picture != null) {
                dato.put("picture", picture.toJsonData());
            }
            dato.put("highFaults", highFaults);
            dato.put("lowFaults", lowFaults);
            if (addressesFav != null) {
                JSONArray jsonArray = new JSONArray();
                for (MMAddress address : addressesFav) {
                    jsonArray.put(address.toJsonData());
                }
                dato.put("addressesFav", jsonArray);
            }
            if (disabledOptions != null) {
                dato.put("disabledOptions", new JSONArray(disabledOptions));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MokMok", "getJsonData: MMUser --> " + e.getMessage());
            dato = null;
        }
        return dato;
    }
}
