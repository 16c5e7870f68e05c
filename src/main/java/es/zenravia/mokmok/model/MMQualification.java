package es.zenravia.mokmok.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rating received, as listed by qualify/get/driver and qualify/get/user: who left it (name and
 * picture URL), the score (0-10, two points per star), the comment and its date in ms.
 * Instances sort newest first.
 */
public class MMQualification implements Comparable<MMQualification> {

    private String name;
    private String picURL;
    private double qualification;
    private String comments;
    private long date;

    public String getName() {
        return name;
    }

    public String getPicURL() {
        return picURL;
    }

    public double getQualification() {
        return qualification;
    }

    public String getComments() {
        return comments;
    }

    public long getDate() {
        return date;
    }

    /**
     * Later date first, so a comment list shows the newest on top. Equal dates return 0.
     */
    @Override
    public int compareTo(MMQualification another) {
        return Long.valueOf(another.getDate()).compareTo(Long.valueOf(this.date));
    }

    /**
     * Every key is optional: an absent or JSON null key leaves the default (null, 0). A
     * mistyped key stops the keys after it. The object is returned either way.
     */
    public static MMQualification mapJSON(JSONObject json) {
        MMQualification obj = new MMQualification();
        try {
            if (!json.isNull("name"))
                obj.name = json.getString("name");
            if (!json.isNull("picURL"))
                obj.picURL = json.getString("picURL");
            if (!json.isNull("qualification"))
                obj.qualification = json.getDouble("qualification");
            if (!json.isNull("comments"))
                obj.comments = json.getString("comments");
            if (!json.isNull("date"))
                obj.date = json.getLong("date");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
