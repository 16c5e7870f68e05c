/*
 * Resolves either a free-text address or a latitude/longitude pair to an Android Address on a
 * background AsyncTask, then reports it to a listener on the UI thread. Each lookup first asks the
 * device Geocoder for one result. If that finds nothing or throws IOException, it queries the HTTP
 * endpoint in AppConstants.GEOCODE_URL and maps the first JSON result by hand. Only one task is
 * tracked: starting a lookup cancels the previous one. The listener gets startSearching before
 * each lookup, then setLocation with the outcome of the latest one, or with nulls when nothing was
 * found.
 */
package es.zenravia.mokmok.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGeocoder {

	public static final String TAG = "GoogleGeocoder";

	public interface GoogleGeocoderListener {
		public void setLocation(LatLng position, Address address);

		public void startSearching();
	}

	private Context context;
	/**
	 * The single lookup in flight, replaced on each lookForAddress call.
	 */
	private GetAddressPositionTask currentTask;
	private GoogleGeocoderListener listener;
	private boolean fetchingAddress = false;

	public GoogleGeocoder(Context context, GoogleGeocoderListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void setListener(GoogleGeocoderListener listener) {
		this.listener = listener;
	}

	/**
	 * Text lookups pass one String to the task, and the position is later taken from the Address
	 * that is found.
	 */
	public void lookForAddress(String address) {

		if (currentTask != null) {
			// Once the old task is cancelled, AsyncTask calls onCancelled instead of its
			// onPostExecute, so a slow earlier lookup cannot overwrite the result of this one.
			currentTask.cancel(true);
		}
		currentTask = new GetAddressPositionTask();
		currentTask.execute(address);
	}

	/**
	 * The coordinates travel as the task's Object params. The type of the first param is what
	 * sends the task down the coordinate path in doInBackground.
	 */
	public void lookForAddress(Double latitude, Double longitude) {

		if (currentTask != null) {
			currentTask.cancel(true);
		}
		currentTask = new GetAddressPositionTask();
		currentTask.execute(latitude, longitude);
	}

	private class GetAddressPositionTask extends AsyncTask<Object, Integer, Address> {

		/**
		 * Set only for coordinate lookups, in doInBackground, and read later in onPostExecute.
		 */
		private LatLng position = null;

		@Override
		protected void onPreExecute() {

			fetchingAddress = true;
			// startSearching runs on the UI thread before any background work starts.
			if (listener != null)
				listener.startSearching();

			super.onPreExecute();
		};

		@Override
		protected Address doInBackground(Object... params) {

			Address address = null;
			// params[0] decides the path: a String goes to the text lookup. Otherwise params[0]
			// and params[1] must both be Doubles, or the casts throw ClassCastException.
			Object firstParam = params[0];

			Geocoder geocoderMobile = new Geocoder(context);

			// Si llega un string busca la direccion con reverse geocoding
			if (firstParam instanceof String) {
				address = reverseGeocoding(firstParam, geocoderMobile);
			} else {
				// Si llegan latitud y longitud busca las coordenadas
				Double latitude = (Double) params[0];
				Double longitude = (Double) params[1];
				// Keeping the requested coordinates means the listener receives exactly the point
				// that was asked for, even if the matched address carries other coordinates.
				position = new LatLng(latitude, longitude);
				address = geocoding(latitude, longitude, geocoderMobile);
			}

			return address;
		}

		private Address geocoding(Double latitude, Double longitude, Geocoder geocoderMobile) {

			// Direccion de salida
			Address address = null;

			// Buscar con el geocoder
			if (geocoderMobile != null) {
				try {
					// Asks for at most one result; a non-empty list returns straight away and
					// skips the network.
					List<Address> listAddress = geocoderMobile.getFromLocation(latitude, longitude, 1);
					if (listAddress != null && !listAddress.isEmpty()) {
						address = listAddress.get(0);
						return address;
					}
				} catch (IOException e) {
					Log.e(TAG, "geocoder failed, moving on to HTTP: " + e.getMessage());
				}
			}

			// Lookup by coord in Google maps
			HttpGet httpGet = new HttpGet(es.zenravia.mokmok.constants.AppConstants.GEOCODE_URL + "?latlng=" + latitude + "," + longitude + "&sensor=true");
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			params.setBooleanParameter("http.protocol.expect-continue", false);
			HttpClient client = new DefaultHttpClient(params);
			HttpResponse response;
			String stringResponse = "";
			// Network errors are logged and the response stays "". The JSONObject constructor
			// rejects that, so the method logs and returns null.
			try {
				response = client.execute(httpGet);
				stringResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
			} catch (ClientProtocolException e) {
				Log.e(TAG, "HTTP geocoding failed: " + e.getMessage(), e);
			} catch (IOException e) {
				Log.e(TAG, "HTTP geocoding failed: " + e.getMessage(), e);
			} finally {
				client.getConnectionManager().shutdown();
			}

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = new JSONObject(stringResponse);
				String status = jsonObject.getString("status");
				if (status.equals("OK")) {
					address = mapAddress(jsonObject);
					return address;
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			return null;
		}

		private Address mapAddress(JSONObject jsonObject) throws JSONException {

			// Only the first entry of "results" is used. An empty array with status OK throws
			// JSONException here, which both callers catch and turn into a null result.
			JSONObject result = jsonObject.getJSONArray("results").getJSONObject(0);
			JSONObject geoObj = result.getJSONObject("geometry");
			JSONObject locObj = geoObj.getJSONObject("location");

			String lat = locObj.getString("lat");
			String lng = locObj.getString("lng");

			Address address = new Address(Locale.getDefault());

			address.setLatitude(Double.valueOf(lat));
			address.setLongitude(Double.valueOf(lng));

			// Sacar nombre de la calle, ciudad, ...
			JSONArray addressComp = result.getJSONArray("address_components");
			// Each component is classified by the first entry of its "types" array only, and a
			// later component that maps to the same field overwrites an earlier one. For example,
			// {"types":["route"],"long_name":"Calle Mayor"} sets the thoroughfare to Calle Mayor.
			for (int i = 0; i < addressComp.length(); i++) {
				JSONObject addrComp = addressComp.getJSONObject(i);

				JSONArray types = addrComp.getJSONArray("types");
				String type = types.getString(0);
				String long_name = addrComp.getString("long_name");

				if (type.equals("route") || type.equals("bus_station") || type.equals("establishment") || type.equals("transit_station")) {
					address.setThoroughfare(long_name);
				} else if (type.equals("country")) {
					address.setCountryName(long_name);
				} else if (type.equals("locality")) {
					address.setLocality(long_name);
				} else if (type.equals("postal_code")) {
					address.setPostalCode(long_name);
				} else if (type.equals("street_number")) {
					address.setSubThoroughfare(long_name);
				}
			}
			return address;
		}

		private Address reverseGeocoding(Object firstParam, Geocoder geocoderMobile) {

			// Direccion introducida
			String lookupString = (String) firstParam;
			// Uri.encode escapes the text for the query string, so "Calle Mayor 5" is sent as
			// "Calle%20Mayor%205".
			String lookupStringUriencoded = Uri.encode(lookupString);

			// Direccion de salida
			Address address = null;

			// Buscar con el geocoder
			if (geocoderMobile != null) {
				try {
					// The text lookup uses the same device-first order as the coordinate path: a
					// non-empty result returns without any HTTP request.
					List<Address> listAddress = geocoderMobile.getFromLocationName(lookupString, 1);
					if (listAddress != null && !listAddress.isEmpty()) {
						address = listAddress.get(0);
						return address;
					}
				} catch (IOException e) {
					Log.e(TAG, "geocoder failed, moving on to HTTP: " + e.getMessage());
				}
			}

			// Lookup by addres in Google maps
			String urlString = es.zenravia.mokmok.constants.AppConstants.GEOCODE_URL + "?address=" + lookupStringUriencoded + "&sensor=true";
			HttpGet httpGet = new HttpGet(urlString);
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			params.setBooleanParameter("http.protocol.expect-continue", false);
			HttpClient client = new DefaultHttpClient(params);
			HttpResponse response;
			String stringResponse = "";
			try {
				response = client.execute(httpGet);
				stringResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
			} catch (ClientProtocolException e) {
				Log.e(TAG, "HTTP geocoding failed: " + e.getMessage(), e);
			} catch (IOException e) {
				Log.e(TAG, "HTTP geocoding failed: " + e.getMessage(), e);
			} finally {
				client.getConnectionManager().shutdown();
			}
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = new JSONObject(stringResponse);
				// Any status other than "OK" falls through to return null. A missing "status" key
				// throws JSONException, which also ends in null.
				String status = jsonObject.getString("status");
				if (status.equals("OK")) {
					address = mapAddress(jsonObject);
					return address;
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Address address) {

			fetchingAddress = false;
			super.onPostExecute(address);
			// The catch keeps an exception thrown by the listener from propagating on the UI
			// thread; it is only logged.
			try {
				if (listener != null) {
					// For a text lookup the position comes from the result. If nothing was found,
					// the listener gets a null address and position.
					if (position == null && address != null) {
						position = new LatLng(address.getLatitude(), address.getLongitude());
					}
					listener.setLocation(position, address);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

}
