/*
 * Holds a trip request: a user, origin and destination points, a departure time with a margin,
 * luggage, passenger count and two distances. toJson and mapJSON use the same key names, so a
 * request written by one can be read back by the other.
 */
package es.zenravia.mokmok.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MMTripRequestData implements MappableObject {
	private int userId;
	private MMPoint origin;
	private MMPoint destination;
	/**
	 * The explicit 0L matches Java's default, so a request with no departure time set serialises
	 * 0.
	 */
	private long departureTime = 0L;
	private long departureMarginTime;
	private int luggage;
	private int passengers;
	private double originDistance;
	private double destinationDistance;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public MMPoint getOrigin() {
		return origin;
	}

	public void setOrigin(MMPoint origin) {
		this.origin = origin;
	}

	public MMPoint getDestination() {
		return destination;
	}

	public void setDestination(MMPoint destination) {
		this.destination = destination;
	}

	public long getDepartureTime() {
		return departureTime;
	}

	public void setDepartureTime(long departureTime) {
		this.departureTime = departureTime;
	}

	public long getDepartureMarginTime() {
		return departureMarginTime;
	}

	public void setDepartureMarginTime(long departureMarginTime) {
		this.departureMarginTime = departureMarginTime;
	}

	public int getLuggage() {
		return luggage;
	}

	public void setLuggage(int luggage) {
		this.luggage = luggage;
	}

	public int getPassengers() {
		return passengers;
	}

	public void setPassengers(int passengers) {
		this.passengers = passengers;
	}

	public double getOriginDistance() {
		return originDistance;
	}

	public void setOriginDistance(double originDistance) {
		this.originDistance = originDistance;
	}

	public double getDestinationDistance() {
		return destinationDistance;
	}

	public void setDestinationDistance(double destinationDistance) {
		this.destinationDistance = destinationDistance;
	}

	@Override
	public String getObjectName() {
		// Always returns null, so no name is reported for this type.
		return null;
	}

	@Override
	public JSONObject toJson() {
		JSONObject dato = new JSONObject();
		try {
			dato.put("userId", this.getUserId());
			dato.put("departureMarginTime", this.getDepartureMarginTime());
			dato.put("luggage", this.getLuggage());
			dato.put("passengers", this.getPassengers());
			dato.put("departureTime", this.getDepartureTime());
			dato.put("originDistance", this.getOriginDistance());
			dato.put("destinationDistance", this.getDestinationDistance());
			// origin and destination must be set before calling, as both are dereferenced without
			// a null check.
			dato.put("origin", origin.toJsonData());
			dato.put("destination", destination.toJsonData());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dato;
	}

	/**
	 * Unlike MMTripExtended.mapJSON, every key here is required. The first missing or mistyped key
	 * throws, and every field read after it keeps its default. For example, a missing "passengers"
	 * leaves departureTime at 0, both distances at 0.0, and origin and destination null.
	 */
	public static MMTripRequestData mapJSON(JSONObject json) {
		MMTripRequestData obj = new MMTripRequestData();
		try {
			obj.userId = json.getInt("userId");
			obj.luggage = json.getInt("luggage");
			obj.passengers = json.getInt("passengers");
			obj.departureTime = json.getLong("departureTime");
			obj.departureMarginTime = json.getLong("departureMarginTime");
			obj.originDistance = json.getDouble("originDistance");
			obj.destinationDistance = json.getDouble("destinationDistance");
			obj.origin = MMPoint.mapJSON(json.getJSONObject("origin"));
			obj.destination = MMPoint.mapJSON(json.getJSONObject("destination"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

}
