package es.zenravia.mokmok.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A passenger with its rating data attached as qData.
 */
public class MMPassengerExtended extends MMPassenger {

    private MMQualifyData qData;

    public MMQualifyData getqData() {
        return qData;
    }

    public void setqData(MMQualifyData qData) {
        this.qData = qData;
    }

    /**
     * Reads the same keys as MMPassenger.mapJSON plus qData. qData is read last, so a missing
     * qData (a passenger not rated yet) keeps the other fields and leaves qData null.
     */
    public static MMPassengerExtended mapJSON(JSONObject json) {
        MMPassengerExtended obj = new MMPassengerExtended();
        try {
            obj.user = MMUser.mapJSON(json.getJSONObject("user"));
            obj.status = json.getInt("status");
            obj.luggage = json.getInt("luggage");
            obj.qualification = json.getDouble("qualification");
            obj.numComments = json.getInt("numComments");
            obj.friendsInCommon = json.getInt("friendsInCommon");
            obj.startIndex = json.getInt("startIndex");
            obj.endIndex = json.getInt("endIndex");
            obj.qData = MMQualifyData.mapJSON(json.getJSONObject("qData"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public JSONObject toJsonData() {
        JSONObject dato = new JSONObject();
        try {
            dato.put("status", status);
            dato.put("luggage", luggage);
            dato.put("qualification", qualification);
            dato.put("numComments", numComments);
            dato.put("friendsInCommon", friendsInCommon);
            dato.put("startIndex", startIndex);
            dato.put("endIndex", endIndex);
            // user must be non-null, or a NullPointerException escapes this method. A null qData
            // (not rated yet) leaves the key out, since org.json removes a key put with null.
            dato.put("qData", qData != null ? qData.toJsonData() : null);
            dato.put("user", user.toJsonData());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MokMok", "getJsonData: MMPoint --> " + e.getMessage());
            dato = null;
        }
        return dato;
    }

}
