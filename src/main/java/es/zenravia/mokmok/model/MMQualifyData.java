/*
 * Holds one rating record with three ids, three scores and a comment, mapped to and from JSON;
 * MMPassengerExtended stores one as its qData. It does not extend MMQData, so it keeps its own
 * copies of the score fields.
 */
package es.zenravia.mokmok.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MMQualifyData {

    private int userId;
    private int rdId;
    private int targetId;
    private int qualif1;
    private int qualif2;
    private int qualif3;
    private String comments;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getRdId() {
        return rdId;
    }

    public void setRdId(int rdId) {
        this.rdId = rdId;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public int getQualif1() {
        return qualif1;
    }

    public void setQualif1(int qualif1) {
        this.qualif1 = qualif1;
    }

    public int getQualif2() {
        return qualif2;
    }

    public void setQualif2(int qualif2) {
        this.qualif2 = qualif2;
    }

    public int getQualif3() {
        return qualif3;
    }

    public void setQualif3(int qualif3) {
        this.qualif3 = qualif3;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Reads the ids before the scores. For example, a missing targetId leaves userId set while
     * targetId, rdId, the scores and comments stay at their defaults.
     */
    public static MMQualifyData mapJSON(JSONObject json) {
        MMQualifyData obj = new MMQualifyData();
        try {
            obj.userId = json.getInt("userId");
            obj.targetId = json.getInt("targetId");
            obj.rdId = json.getInt("rdId");
            obj.qualif1 = json.getInt("qualif1");
            obj.qualif2 = json.getInt("qualif2");
            obj.qualif3 = json.getInt("qualif3");
            obj.comments = json.getString("comments");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public JSONObject toJsonData() {
        JSONObject dato = new JSONObject();
        try {
            dato.put("userId", userId);
            dato.put("targetId", targetId);
            dato.put("rdId", rdId);
            dato.put("qualif1", qualif1);
            dato.put("qualif2", qualif2);
            dato.put("qualif3", qualif3);
            // With a null comments this put removes the key, and the getBytes call below then
            // throws and is logged, so no comments key is written.
            dato.put("comments", comments);
            try {
                // For a non-null comments, this replaces the value put just above under the same
                // key.
                dato.put("comments", new String(comments.getBytes(), "UTF8"));
            } catch (Exception e) {
                Log.e("MokMok", "getJsonData: MMQualifyData --> " + comments + " " + e.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MokMok", "getJsonData: MMPoint --> " + e.getMessage());
            dato = null;
        }
        return dato;
    }

}
