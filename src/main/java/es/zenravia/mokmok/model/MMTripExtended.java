/*
 * Models a trip extended with two distances, distanceOrigin and distanceTarget, on top of the
 * inherited trip fields. Instances are built by copying an MMTrip or an MMTripData, or by mapJSON
 * parsing a JSON object. toJSONData writes the same key names that mapJSON reads, so a mapped trip
 * can be serialised again with matching keys. Both JSON paths catch JSONException, print the stack
 * trace and return whatever was filled in before the failure.
 */
package es.zenravia.mokmok.model;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMTripExtended extends MMTrip {
	/**
	 * Neither copy constructor sets these two fields, so they stay 0.0 unless a setter or mapJSON
	 * assigns them.
	 */
	private double distanceOrigin;
	private double distanceTarget;

	public MMTripExtended() {
	}

	/**
	 * Assigns each inherited field from the getters of result. The objects those getters return,
	 * such as stops, driver and vehicle, are stored as given and not cloned here, while both
	 * distances stay at 0.0.
	 */
	public MMTripExtended(MMTrip result) {
		super();

		userId = result.getUserId();
		reqId = result.getReqId();
		stops = result.getStops();
		departureTime = result.getDepartureTime();
		departureMarginTime = result.getDepartureMarginTime();
		luggage = result.getLuggage();
		passengers = result.getPassengers();
		requests = result.getRequests();
		confirmedPassengers = result.getConfirmedPassengers();
		confirmedLuggage = result.getConfirmedLuggage();
		urban = result.getUrban();
		road = result.getRoad();
		tripStatus = result.getTripStatus();
		passengerStatus = result.getPassengerStatus();

		timeInSeconds = result.getTimeInSeconds();
		distance = result.getDistance();
		name = result.getName();

		price = result.getPrice();
		profit = result.getProfit();
		comission = result.getComission();
		multipleDate = result.isMultipleDate();

		startIndex = result.getStartIndex();
		endIndex = result.getEndIndex();
		userConfirmId = result.getUserConfirmId();

		driver = result.getDriver();
		vehicle = result.getVehicle();
		id = result.getId();
	}

	/**
	 * Copies only the fields taken from MMTripData here. reqId, departureTime, price, the status
	 * and count fields, driver and vehicle are not assigned, so they keep whatever MMTrip's
	 * no-argument constructor leaves.
	 */
	public MMTripExtended(MMTripData result) {
		super();

		userId = result.getUserId();

		stops = result.getStops();
		departureMarginTime = result.getDepartureMarginTime();
		luggage = result.getLuggage();
		passengers = result.getPassengers();

		urban = result.getUrban();
		road = result.getRoad();

		name = result.getName();

		id = result.getId();
	}

	public double getDistanceOrigin() {
		return distanceOrigin;
	}

	public double getDistanceTarget() {
		return distanceTarget;
	}

	public void setDistanceOrigin(double distanceOrigin) {
		this.distanceOrigin = distanceOrigin;
	}

	public void setDistanceTarget(double distanceTarget) {
		this.distanceTarget = distanceTarget;
	}

	/**
	 * Starts from an empty trip and sets a field only when its key is present and not JSON null,
	 * so absent keys leave defaults untouched. A JSONException, for example a non-numeric
	 * "luggage" string, stops mapping at that key. Every later key, including stops, which is read
	 * last, stays unset, and the partial object is still returned.
	 */
	public static MMTripExtended mapJSON(JSONObject json) {
		MMTripExtended obj = new MMTripExtended();

		try {
			if (json.has("driver") && !JSONObject.NULL.equals(json.get("driver"))) {
				obj.driver = MMDriver.mapJSON(json.getJSONObject("driver"));
			}

			if (json.has("vehicle") && !JSONObject.NULL.equals(json.get("vehicle"))) {
				obj.vehicle = MMVehicle.mapJSON(json.getJSONObject("vehicle"));
			}

			if (json.has("userId") && !JSONObject.NULL.equals(json.get("userId"))) {
				obj.userId = json.getInt("userId");
			}

			if (json.has("reqId") && !JSONObject.NULL.equals(json.get("reqId"))) {
				obj.reqId = json.getInt("reqId");
			}

			if (json.has("id") && !JSONObject.NULL.equals(json.get("id"))) {
				obj.id = json.getInt("id");
			}

			if (json.has("name") && !JSONObject.NULL.equals(json.get("name"))) {
				obj.name = json.getString("name");
			}

			if (json.has("price") && !JSONObject.NULL.equals(json.get("price"))) {
				obj.price = json.getDouble("price");
			}

			if (json.has("profit") && !JSONObject.NULL.equals(json.get("profit"))) {
				obj.profit = json.getDouble("profit");
			}

			if (json.has("comission") && !JSONObject.NULL.equals(json.get("comission"))) {
				obj.comission = json.getDouble("comission");
			}

			if (json.has("multipleDate") && !JSONObject.NULL.equals(json.get("multipleDate"))) {
				obj.multipleDate = json.getBoolean("multipleDate");
			}

			if (json.has("luggage") && !JSONObject.NULL.equals(json.get("luggage"))) {
				obj.luggage = json.getInt("luggage");
			}

			if (json.has("passengers") && !JSONObject.NULL.equals(json.get("passengers"))) {
				obj.passengers = json.getInt("passengers");
			}

			if (json.has("requests") && !JSONObject.NULL.equals(json.get("requests"))) {
				obj.requests = json.getInt("requests");
			}

			if (json.has("confirmedPassengers") && !JSONObject.NULL.equals(json.get("confirmedPassengers"))) {
				obj.confirmedPassengers = json.getInt("confirmedPassengers");
			}

			if (json.has("confirmedLuggage") && !JSONObject.NULL.equals(json.get("confirmedLuggage"))) {
				obj.confirmedLuggage = json.getInt("confirmedLuggage");
			}

			if (json.has("urban") && !JSONObject.NULL.equals(json.get("urban"))) {
				obj.urban = json.getInt("urban");
			}

			if (json.has("road") && !JSONObject.NULL.equals(json.get("road"))) {
				obj.road = json.getInt("road");
			}

			if (json.has("tripStatus") && !JSONObject.NULL.equals(json.get("tripStatus"))) {
				obj.tripStatus = json.getInt("tripStatus");
			}

			if (json.has("passengerStatus") && !JSONObject.NULL.equals(json.get("passengerStatus"))) {
				obj.passengerStatus = json.getInt("passengerStatus");
			}

			if (json.has("timeInSeconds") && !JSONObject.NULL.equals(json.get("timeInSeconds"))) {
				obj.timeInSeconds = json.getInt("timeInSeconds");
			}

			if (json.has("distance") && !JSONObject.NULL.equals(json.get("distance"))) {
				// getInt truncates a fractional number, so a distance of 12.7 is stored as 12.
				obj.distance = json.getInt("distance");
			}

			if (json.has("startIndex") && !JSONObject.NULL.equals(json.get("startIndex"))) {
				obj.startIndex = json.getInt("startIndex");
			}

			if (json.has("endIndex") && !JSONObject.NULL.equals(json.get("endIndex"))) {
				obj.endIndex = json.getInt("endIndex");
			}

			if (json.has("userConfirmId") && !JSONObject.NULL.equals(json.get("userConfirmId"))) {
				obj.userConfirmId = json.getInt("userConfirmId");
			}

			if (json.has("departureTime") && !JSONObject.NULL.equals(json.get("departureTime"))) {
				obj.departureTime = json.getLong("departureTime");
			}

			if (json.has("departureMarginTime") && !JSONObject.NULL.equals(json.get("departureMarginTime"))) {
				obj.departureMarginTime = json.getLong("departureMarginTime");
			}

			if (json.has("distanceOrigin") && !JSONObject.NULL.equals(json.get("distanceOrigin"))) {
				obj.distanceOrigin = json.getDouble("distanceOrigin");
			}

			if (json.has("distanceTarget") && !JSONObject.NULL.equals(json.get("distanceTarget"))) {
				obj.distanceTarget = json.getDouble("distanceTarget");
			}

			if (json.has("stops") && !JSONObject.NULL.equals(json.get("stops"))) {
				JSONArray jsonArray = json.getJSONArray("stops");
				// Replaces any existing list with a fresh one. If an element is not an object, the
				// exception leaves the list holding only the points mapped before it.
				obj.stops = new ArrayList<MMPoint>();

				for (int i = 0; i < jsonArray.length(); i++) {
					obj.stops.add(MMPoint.mapJSON(jsonArray.getJSONObject(i)));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Driver, vehicle, name and stops must be non-null, because they are dereferenced without
	 * checks. A NullPointerException would not be caught by the JSONException handler below.
	 */
	@Override
	public JSONObject toJSONData() {
		JSONObject dato = new JSONObject();
		try {
			dato.put("driver", getDriver().toJSONData());
			dato.put("vehicle", getVehicle().toJSONData());
			dato.put("id", this.getId());
			dato.put("userId", this.getUserId());
			dato.put("reqId", this.getReqId());
			dato.put("price", this.getPrice());
			dato.put("profit", this.profit);
			dato.put("comission", this.comission);
			dato.put("multipleDate", this.multipleDate);
			dato.put("luggage", this.luggage);
			dato.put("passengers", this.passengers);
			dato.put("requests", this.requests);
			dato.put("confirmedPassengers", this.confirmedPassengers);
			dato.put("confirmedLuggage", this.confirmedLuggage);
			dato.put("urban", this.urban);
			dato.put("road", this.road);
			dato.put("tripStatus", this.tripStatus);
			dato.put("passengerStatus", this.passengerStatus);
			dato.put("timeInSeconds", this.timeInSeconds);
			dato.put("distance", this.distance);
			dato.put("startIndex", this.startIndex);
			dato.put("endIndex", this.endIndex);
			dato.put("userConfirmId", this.userConfirmId);
			dato.put("departureTime", this.departureTime);
			dato.put("departureMarginTime", this.departureMarginTime);

			// JSONObject.put rejects NaN and infinite doubles with JSONException. If
			// distanceOrigin is NaN, output stops here, and name and stops are never written.
			dato.put("distanceOrigin", this.distanceOrigin);
			dato.put("distanceTarget", this.distanceTarget);
			try {
				// Encodes the name with the platform default charset and decodes those bytes as
				// UTF-8. If "UTF8" is reported unsupported, only the name key is skipped and the
				// error is logged, while the stops are still written.
				dato.put("name", new String(getName().getBytes(), "UTF8"));
			} catch (UnsupportedEncodingException e) {
				Log.e("MokMok", "getJsonData: MMPoint --> " + getName() + " " + e.getMessage());
			}

			// Stops are written in list order, the same order mapJSON reads them back in.
			JSONArray jsonArray = new JSONArray();
			for (MMPoint stop : stops) {
				jsonArray.put(stop.toJsonData());
			}
			dato.put("stops", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dato;
	}

}
