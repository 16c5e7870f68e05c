/*
 * Holds one passenger's user, status, luggage, rating totals and a pair of index values, and maps
 * them to and from org.json objects. MMPassengerExtended reuses the protected fields and adds a
 * rating record.
 */
package es.zenravia.mokmok.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MMPassenger {

    protected MMUser user;
    protected int status;
    /**
     * Boxed so it can be null; a null luggage leaves the key out of toJsonData's output.
     */
    protected Integer luggage;
    protected double qualification;
    protected int numComments;
    protected int friendsInCommon;
    protected int startIndex;
    protected int endIndex;

    public MMUser getUser() {
        return user;
    }

    public void setUser(MMUser user) {
        this.user = user;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLuggage(Integer luggage) {
        this.luggage = luggage;
    }

    public Integer getLuggage() {
        return luggage;
    }

    public void setQualification(double qualification) {
        this.qualification = qualification;
    }

    public double getQualification() {
        return qualification;
    }

    public void setNumComments(int numComments) {
        this.numComments = numComments;
    }

    public int getNumComments() {
        return numComments;
    }

    public void setFriendsInCommon(int friendsInCommon) {
        this.friendsInCommon = friendsInCommon;
    }

    public int getFriendsInCommon() {
        return friendsInCommon;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    /**
     * user is read first; if it is missing or not an object, no other field is read and the result
     * holds only defaults. Any later missing key also stops mapping; for example, no startIndex
     * leaves startIndex and endIndex at 0.
     */
    public static MMPassenger mapJSON(JSONObject json) {
        MMPassenger obj = new MMPassenger();
        try {
            obj.user = MMUser.mapJSON(json.getJSONObject("user"));
            obj.status = json.getInt("status");
            // getInt yields an int that is boxed here, so luggage is non-null once this line
            // succeeds.
            obj.luggage = json.getInt("luggage");
            obj.qualification = json.getDouble("qualification");
            obj.numComments = json.getInt("numComments");
            obj.friendsInCommon = json.getInt("friendsInCommon");
            obj.startIndex = json.getInt("startIndex");
            obj.endIndex = json.getInt("endIndex");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;

    }

    public JSONObject toJsonData() {
        JSONObject dato = new JSONObject();
        try {
            dato.put("status", status);
            dato.put("luggage", luggage);
            // A NaN or infinite qualification makes put throw JSONException, so the method returns
            // null.
            dato.put("qualification", qualification);
            dato.put("numComments", numComments);
            dato.put("friendsInCommon", friendsInCommon);
            dato.put("startIndex", startIndex);
            dato.put("endIndex", endIndex);
            // user must be non-null here: a NullPointerException is not a JSONException, so it
            // escapes this method.
            dato.put("user", user.toJsonData());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MokMok", "getJsonData: MMPoint --> " + e.getMessage());
            dato = null;
        }
        return dato;
    }

}
