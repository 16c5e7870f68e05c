package es.zenravia.mokmok.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's vehicle. mapJSON reads it from JSON and toJSONData writes it back with the same keys.
 * year is text because vehicle/add sends "" for an old vehicle.
 */
public class MMVehicle {

    private int id;
    private String name;
    private String brand;
    private String model;
    private String type;
    private String plate;
    private String year;
    private String motor;
    private int luggage;
    private int passengers;
    private ArrayList<MMPicture> picList = new ArrayList<MMPicture>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getType() {
        return type;
    }

    public String getPlate() {
        return plate;
    }

    public String getYear() {
        return year;
    }

    public String getMotor() {
        return motor;
    }

    public int getLuggage() {
        return luggage;
    }

    public int getPassengers() {
        return passengers;
    }

    /**
     * Returns the live list, never null after construction or mapJSON.
     */
    public ArrayList<MMPicture> getPicList() {
        return picList;
    }

    /**
     * Every key is optional: an absent or JSON null key leaves the default (0, null, empty
     * picList). A mistyped key stops the keys after it. The object is returned either way.
     */
    public static MMVehicle mapJSON(JSONObject json) {
        MMVehicle obj = new MMVehicle();
        try {
            if (!json.isNull("id"))
                obj.id = json.getInt("id");
            if (!json.isNull("name"))
                obj.name = json.getString("name");
            if (!json.isNull("brand"))
                obj.brand = json.getString("brand");
            if (!json.isNull("model"))
                obj.model = json.getString("model");
            if (!json.isNull("type"))
                obj.type = json.getString("type");
            if (!json.isNull("plate"))
                obj.plate = json.getString("plate");
            if (!json.isNull("year"))
                obj.year = json.getString("year");
            if (!json.isNull("motor"))
                obj.motor = json.getString("motor");
            if (!json.isNull("luggage"))
                obj.luggage = json.getInt("luggage");
            if (!json.isNull("passengers"))
                obj.passengers = json.getInt("passengers");
            if (!json.isNull("picList")) {
                JSONArray jsonArray = json.getJSONArray("picList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    obj.picList.add(MMPicture.mapJSON(jsonArray.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * A null string drops its key. Returns null only on a JSONException.
     */
    public JSONObject toJSONData() {
        JSONObject dato = new JSONObject();
        try {
            dato.put("id", id);
            dato.put("name", name);
            dato.put("brand", brand);
            dato.put("model", model);
            dato.put("type", type);
            dato.put("plate", plate);
            dato.put("year", year);
            dato.put("motor", motor);
            dato.put("luggage", luggage);
            dato.put("passengers", passengers);
            JSONArray jsonArray = new JSONArray();
            for (MMPicture picture : picList) {
                jsonArray.put(picture.toJsonData());
            }
            dato.put("picList", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MokMok", "getJsonData: MMVehicle --> " + e.getMessage());
            dato = null;
        }
        return dato;
    }
}
