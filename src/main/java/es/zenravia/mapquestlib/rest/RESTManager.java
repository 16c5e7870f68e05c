/*
 * Builds MapQuest directions queries and runs them as blocking HTTP GETs with a 45-second timeout.
 * The two getRoutes overloads assemble the same fixed options plus from and to parameters, call
 * getRequest, and parse the body into a JSONObject; any exception along the way is logged and
 * turned into a null result. getRequest appends the parameters to the URL, logs the request with
 * the key masked, and rethrows network errors to its callers. Key and base URL both come from
 * MapquestLib.
 */
package es.zenravia.mapquestlib.rest;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import es.zenravia.mapquestlib.MapquestLib;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RESTManager {


    /**
     * Performs a GET request with the given parameters appended to the url.
     * @throws Exception
     */
    public static String getRequest(String url, ArrayList<BasicNameValuePair> parameters)
            throws Exception {
        String result = null;
        try {
            // Calculate Url
            if (parameters != null) {
                // The first parameter opens the query with ? and later ones join with &: url u
                // with key=a and unit=k becomes u?key=a&unit=k. Names and values are inserted as
                // given; the string overload of getRoutes URL-encodes its from and to values
                // before calling.
                boolean first = true;
                for (BasicNameValuePair p : parameters) {
                    if (first) {
                        first = false;
                        url = String
                                .format("%s?%s=%s", url, p.getName(),
                                        p.getValue());
                    } else {
                        url = String.format("%s&%s=%s", url, p
                                .getName(), p.getValue());
                    }
                }
            }
            // The API key is masked in the log
            Log.d(MapquestLib.TAG, "Request: "
                    + url.replace("key=" + MapquestLib.getMapquestKey(), "key=***"));
            // A new client is built for every call, with both the connect and the read timeout set
            // to MapquestLib.REST_TIMEOUT.
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is
            // established.
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    MapquestLib.REST_TIMEOUT);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters,
                    MapquestLib.REST_TIMEOUT);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            HttpGet get = new HttpGet(url);
            try {
                HttpResponse resp = httpclient.execute(get);
                result = EntityUtils.toString(resp.getEntity());
                Log.d(MapquestLib.TAG, "Response from get: " + result);
            } catch (Exception ex) {
                // The error is logged and then rethrown, so the caller receives the original
                // exception rather than a null result.
                result = null;
                Log.e(MapquestLib.TAG + RESTManager.class.toString(),
                        "Error: " + ex.getMessage());
                throw ex;
            } finally {
                // Runs on success and on failure alike, releasing the connections of this call's
                // own client.
                httpclient.getConnectionManager().shutdown();
            }

        } catch (OutOfMemoryError out) {
            // An out-of-memory error anywhere in the request is swallowed here and reported only
            // as a null return value.
            result = null;
            Log.e(MapquestLib.TAG + RESTManager.class.toString(),
                    "consultaString OutOfMemoryError: " + out.getMessage());
        }

        return result;
    }

    /**
     * Obtiene des de mapquest rutas
     * alternativas entre un array de LatLng
     */
    public static JSONObject getRoutes(ArrayList<LatLng> points) {

        JSONObject res = null;
        try {
            ArrayList<BasicNameValuePair> al = new ArrayList<BasicNameValuePair>();
            // Fixed options shared with the string overload: raw full-shape coordinates, kilometre
            // units, no narrative and ambiguities ignored.
            al.add(new BasicNameValuePair("key", MapquestLib.getMapquestKey()));
            al.add(new BasicNameValuePair("sideOfStreetDisplay", "false"));
            al.add(new BasicNameValuePair("fullShape", "true"));
            al.add(new BasicNameValuePair("shapeFormat", "raw"));
            al.add(new BasicNameValuePair("unit", "k"));
            al.add(new BasicNameValuePair("ambiguities", "ignore"));
            al.add(new BasicNameValuePair("narrativeType", "none"));

            String originLat = String.format("%1$f", points.get(0).latitude);
            String originLong = String.format("%1$f", points.get(0).longitude);

            // %f formats with the default locale and six decimals, so 40.416775 can come out as
            // 40,416775; restoring the dot keeps the comma free to separate latitude from
            // longitude.
            originLat = originLat.replace(",", ".");
            originLong = originLong.replace(",", ".");

            String ori = originLat+","+originLong;

            al.add(new BasicNameValuePair("from", ori));
            // Each later point adds another to parameter, so three points produce one from and two
            // to entries in the query.
            for(int i = 1; i < points.size(); i++){
                LatLng target = points.get(i);

                String targetLat = String.format("%1$f", target.latitude);
                String targetLong = String.format("%1$f", target.longitude);

                targetLat = targetLat.replace(",", ".");
                targetLong = targetLong.replace(",", ".");

                String tar = targetLat +"," +targetLong;

                al.add(new BasicNameValuePair("to", tar));
            }
            String url = MapquestLib.MAPQUEST_URL + "/alternateroutes";
            // Exactly two points use the alternateroutes endpoint with up to three routes; more
            // points switch to the route endpoint, which gets no maxRoutes.
            if(points.size() > 2) {
                url = MapquestLib.MAPQUEST_URL + "/route";
            }else
                al.add(new BasicNameValuePair("maxRoutes", "3"));

            String str = getRequest(url,
                    al);
            // A body that is not valid JSON throws JSONException, caught below, which leaves res
            // null.
            res = new JSONObject(str);
        } catch (Exception e) {
            Log.e(MapquestLib.TAG, "Error getting routes: " + e.getMessage());
        }
        return res;
    }

    /**
     * Obtiene des de mapquest rutas
     * alternativas entre dos puntos
     */
    public static JSONObject getRoutes(String origin, String target) {

        JSONObject res = null;
        try {
            ArrayList<BasicNameValuePair> al = new ArrayList<BasicNameValuePair>();
            al.add(new BasicNameValuePair("key", MapquestLib.getMapquestKey()));
            al.add(new BasicNameValuePair("sideOfStreetDisplay", "false"));
            al.add(new BasicNameValuePair("fullShape", "true"));
            al.add(new BasicNameValuePair("shapeFormat", "raw"));
            al.add(new BasicNameValuePair("unit", "k"));
            al.add(new BasicNameValuePair("ambiguities", "ignore"));
            al.add(new BasicNameValuePair("narrativeType", "none"));

            al.add(new BasicNameValuePair("maxRoutes", "3"));

            // Free-text locations are URL-encoded here because getRequest inserts values verbatim
            // into the URL.
            al.add(new BasicNameValuePair("from", URLEncoder.encode(origin, "UTF-8")));
            al.add(new BasicNameValuePair("to", URLEncoder.encode(target, "UTF-8")));

            // Always the alternateroutes endpoint, since this overload has exactly one origin and
            // one destination.
            String url = MapquestLib.MAPQUEST_URL + "/alternateroutes";

            String str = getRequest(url, al);
            res = new JSONObject(str);
        } catch (Exception e) {
            Log.e(MapquestLib.TAG, "Error getting routes: " + e.getMessage());
        }
        return res;
    }
}
