/*
 * Adds a fourth score to the three-score rating and maps it to and from JSON; MMDriver holds one
 * of these as its qData.
 */
package es.zenravia.mokmok.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MMQDriverData extends MMQData {

    private int qualif4;

    public void setQualif4(int qualif4) {
        this.qualif4 = qualif4;
    }

    public int getQualif4() {
        return qualif4;
    }

    /**
     * Static, so it hides rather than overrides MMQData.mapJSON, and the class named at the call
     * site picks the method. It returns null for a null argument, and otherwise an object filled
     * up to the first key it cannot read.
     */
    public static MMQDriverData mapJSON(JSONObject json) {
        MMQDriverData obj=null;
        if(json == null){
            obj=null;
        } else {
            obj = new MMQDriverData();
            try {
                obj.qualif1 = json.getInt("qualif1");
                obj.qualif2 = json.getInt("qualif2");
                obj.qualif3 = json.getInt("qualif3");
                obj.qualif4 = json.getInt("qualif4");
                obj.comments = json.getString("comments");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    @Override
    public JSONObject toJSONData() {
        JSONObject dato = new JSONObject();
        try {
            dato.put("qualif1", qualif1);
            dato.put("qualif2", qualif2);
            dato.put("qualif3", qualif3);
            dato.put("qualif4", qualif4);
            try {
                // A null comments is logged and left out, and the four scores are still returned.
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
