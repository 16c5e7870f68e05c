/*
 * Holds three integer scores and a comment text, with JSON mapping in both directions.
 * MMQDriverData extends it and fills these fields directly, which is why they are protected. Both
 * directions handle the scores first and the comment last.
 */
package es.zenravia.mokmok.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MMQData {

    protected int qualif1;
    protected int qualif2;
    protected int qualif3;
    protected String comments;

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
     * Reads the keys in order and stops at the first one it cannot read; a missing comments key
     * still leaves all three scores set.
     */
    public static MMQData mapJSON(JSONObject json) {
        MMQData obj = new MMQData();
        try {
            obj.qualif1 = json.getInt("qualif1");
            obj.qualif2 = json.getInt("qualif2");
            obj.qualif3 = json.getInt("qualif3");
            obj.comments = json.getString("comments");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public JSONObject toJSONData() {
        JSONObject dato = new JSONObject();
        try {
            dato.put("qualif1", qualif1);
            dato.put("qualif2", qualif2);
            dato.put("qualif3", qualif3);
            try {
                // A null comments makes getBytes throw; the inner catch logs it, and the object is
                // returned without a comments key.
                dato.put("comments", new String(comments.getBytes(), "UTF8"));
            } catch (Exception e) {
                Log.e("MokMok", "getJsonData: MMUser --> " + comments + " " + e.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MokMok", "getJsonData: MMUser --> " + e.getMessage());
            dato = null;
        }
        return dato;
    }

}
