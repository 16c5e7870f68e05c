/*
 * Holds a picture's id and URL, which can be converted to and from JSON and passed as a
 * Parcelable. Both the Parcel form and the JSON form carry just these two fields.
 */
package es.zenravia.mokmok.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MMPicture implements Parcelable {

    private Integer id;
    private String url;

    public MMPicture() {
        super();
    }

    /**
     * Reads id then url, matching the order writeToParcel uses.
     */
    public MMPicture(Parcel in) {
        this.id = in.readInt();
        this.url = in.readString();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeInt unboxes id, so id must be non-null before parceling.
        out.writeInt(id);
        out.writeString(url);
    }

    public static final Parcelable.Creator<MMPicture> CREATOR
            = new Parcelable.Creator<MMPicture>() {
        public MMPicture createFromParcel(Parcel in) {
            return new MMPicture(in);
        }

        public MMPicture[] newArray(int size) {
            return new MMPicture[size];
        }
    };

    /**
     * Reads id first; a missing id leaves url null as well, and the object is still returned.
     */
    public static MMPicture mapJSON(JSONObject json) {
        MMPicture obj = new MMPicture();
        try {
            obj.id = json.getInt("id");
            obj.url = json.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public JSONObject toJsonData() {
        JSONObject dato = new JSONObject();
        try {
            try {
                // A null url throws inside this inner try, is logged, and leaves the key out while
                // id is still written.
                dato.put("url", new String(url.getBytes(), "UTF8"));
            } catch (Exception e) {
                Log.e("MokMok", "getJsonData: MMPoint --> " + url + " " + e.getMessage());
            }
            // A null id removes the key rather than writing JSON null.
            dato.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MokMok", "getJsonData: MMPoint --> " + e.getMessage());
            dato = null;
        }
        return dato;
    }

}
