package es.zenravia.mokmok.service;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.constants.AppConstants;
import es.zenravia.mokmok.model.MMAddress;
import es.zenravia.mokmok.model.MMDriver;
import es.zenravia.mokmok.model.MMLatLng;
import es.zenravia.mokmok.model.MMLocality;
import es.zenravia.mokmok.model.MMObjectResponse;
import es.zenravia.mokmok.model.MMOption;
import es.zenravia.mokmok.model.MMPassenger;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMRequestRoute;
import es.zenravia.mokmok.model.MMTripData;
import es.zenravia.mokmok.model.MMTripDate;
import es.zenravia.mokmok.model.MMTripExtended;
import es.zenravia.mokmok.model.MMTripRequestData;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.model.MappableObject;
import es.zenravia.mokmok.utils.PreferenceUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and only static methods; each call builds its own client and request, and the only
 * shared state it touches is MMApplication's user data and PreferenceUtil.
 */
public class RESTManager
{

	/**
	 * Issues a GET to BASE_URL/page with parameter values appended as path segments and returns
	 * the raw body. Only values are used and names are ignored: the first value follows a slash,
	 * later ones a comma, so page vehicle/models with idModel=5 gives BASE_URL/vehicle/models/5,
	 * and values 5 and 7 give .../5,7. Values are inserted as given, without URL encoding. Returns
	 * null if the body exhausts memory; any other failure is logged and rethrown.
	 */
	public static String getRequest(String page,
			ArrayList<BasicNameValuePair> parametros) throws Exception
	{
		String consultaResultado = "";

		try
		{
			String urlToGet = String.format("%s/%s",
					AppConstants.BASE_URL, page);

			// A null list means the page alone is requested, as wsGetBrands does.
			if (parametros != null)
			{
				// Vamos construyendo la url con los parametros.
				boolean first = true;

				for (BasicNameValuePair parametro : parametros)
				{
					// Concatenating with an empty string turns a null value into the text null
					// instead of throwing.
					String tmpParam = "" + parametro.getValue();

					if (first)
					{
						first = false;
						urlToGet = String.format("%s/%s", urlToGet, tmpParam);
					}
					else
					{
						urlToGet = String.format("%s,%s", urlToGet, tmpParam);
					}
				}
			}

			Log.d("MokMok", "Request: " + urlToGet);

			// The connect timeout bounds opening the connection and the socket timeout bounds each
			// wait for data; both come from REST_TIMEOUT milliseconds.
			HttpParams httpParameters = new BasicHttpParams();
			// Timeout for the connection.
			int timeoutMilliseconds = AppConstants.REST_TIMEOUT;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutMilliseconds);
			HttpConnectionParams.setSoTimeout(httpParameters,
					timeoutMilliseconds);

			// Defecto de get, debemos declarar metodo y direccion.
			HttpClient cliente = new DefaultHttpClient(httpParameters);
			HttpGet get = new HttpGet(urlToGet);

			get.setHeader("content-type", "application/json");

			try
			{
				// Recojemos la respuesta en un httpresponse.
				HttpResponse respuesta = cliente.execute(get);

				// Serializamos la respuesta.
				consultaResultado = EntityUtils.toString(respuesta.getEntity());

				Log.d("MokMok", "Response from get: " + consultaResultado);
			}
			catch (Exception ex)
			{
				Log.e("MokMok" + RESTManager.class.toString(), "Error: "
						+ ex.getMessage());

				// Rethrowing keeps the original type, so a ConnectTimeoutException from execute
				// still reaches callers' timeout handlers, while a SocketTimeoutException arrives
				// at their generic handler.
				throw ex;
			}
			finally
			{
				// Runs on success and failure alike to release the per-call client's connections;
				// on success the body has already been copied into a string by then.
				cliente.getConnectionManager().shutdown();
			}

		}
		catch (OutOfMemoryError out)
		{
			Log.e("MokMok" + RESTManager.class.toString(),
					"consultaString OutOfMemoryError: " + out.getMessage());
			consultaResultado = null;
		}

		return consultaResultado;
	}

	/**
	 * Same GET flow as the page variant but takes a complete URL, which the geocoding lookups
	 * build themselves with their query strings. A ConnectTimeoutException is replaced by a new
	 * one whose message is Timeout; other exceptions are rethrown unchanged, and memory exhaustion
	 * returns null.
	 */
	public static String getRequest(String url) throws Exception,
			ConnectTimeoutException
	{
		String consultaResultado = "";

		try
		{

			Log.d("MokMok", "Request: " + url);

			HttpParams httpParameters = new BasicHttpParams();
			// Timeout for the connection.
			int timeoutMilliseconds = AppConstants.REST_TIMEOUT;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutMilliseconds);
			HttpConnectionParams.setSoTimeout(httpParameters,
					timeoutMilliseconds);

			// Defecto de get, debemos declarar metodo y direccion.
			HttpClient cliente = new DefaultHttpClient(httpParameters);
			HttpGet get = new HttpGet(url);

			get.setHeader("content-type", "application/json");

			try
			{
				// Recojemos la respuesta en un httpresponse.
				HttpResponse respuesta = cliente.execute(get);

				// Serializamos la respuesta.
				consultaResultado = EntityUtils.toString(respuesta.getEntity());

				Log.d("MokMok", "Response from get: " + consultaResultado);
			}
			catch (ConnectTimeoutException time)
			{
				Log.e("MokMok" + RESTManager.class.toString(), "Error timeout: "
						+ time.getMessage());

				throw new ConnectTimeoutException("Timeout");
			}
			catch (Exception ex)
			{
				Log.e("MokMok" + RESTManager.class.toString(), "Error: "
						+ ex.getMessage());
				
				throw ex;
			}
			finally
			{
				cliente.getConnectionManager().shutdown();
			}

		}
		catch (OutOfMemoryError out)
		{
			Log.e("MokMok" + RESTManager.class.toString(),
					"consultaString OutOfMemoryError: " + out.getMessage());
			consultaResultado = null;
		}

		return consultaResultado;
	}

	/**
	 * Merges the mixed parameter list into one JSON object, POSTs it as a UTF-8 body to
	 * BASE_URL/page and returns the response body. Connect and socket timeouts are both thrown as
	 * ConnectTimeoutException; other execution errors, JSON building errors and memory exhaustion
	 * are logged and give null. Callers parse that string, so a null makes their JSONObject
	 * constructor throw and their generic handler applies, usually yielding -1.
	 */
	public static String postRequest(String page, ArrayList<Object> parametros)
			throws ConnectTimeoutException
	{
		// Stays null unless the exchange completes; the success path returns from inside the inner
		// try.
		String responseBody = null;
		StringEntity stringentity = null;

		try
		{

			String host = String.format("%s/%s",
					AppConstants.BASE_URL, page);
			HttpParams httpParameters = new BasicHttpParams();
			// Timeout for the connection.
			int timeoutMilliseconds = AppConstants.REST_TIMEOUT;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutMilliseconds);
			HttpConnectionParams.setSoTimeout(httpParameters,
					timeoutMilliseconds);

			HttpClient client = new DefaultHttpClient(httpParameters);

			Log.d("MokMok", "Request: " + host);
			HttpPost httppost = new HttpPost(host);

			httppost.setHeader("content-type", "application/json");

			// The request body; each list entry is put into this one object under its own key, so
			// a later entry with the same key overwrites an earlier one.
			JSONObject dato = new JSONObject();

			// Entries of any other type, including a bare JSONArray, are ignored, which is why the
			// callers wrap arrays in name/value JSONObjects.
			for (Object obj : parametros)
			{

				// Pairs become string properties, e.g. userId=42 gives {"userId":"42"}, so numbers
				// arrive quoted. JSONObject.put with a null value removes the key, so a pair whose
				// value is null is left out of the body.
				if (obj instanceof BasicNameValuePair)
				{
					dato.put(((BasicNameValuePair) obj).getName(),
							((BasicNameValuePair) obj).getValue());
				}
				else if (obj instanceof JSONObject)
				{
					// Wrapped entries need a name key or they are skipped. The value must be a
					// JSONArray or JSONObject; any other value, or a missing value key, makes the
					// JSON call throw a JSONException, which abandons the request and returns
					// null.
					if (((JSONObject) obj).has("name"))
					{
						if (((JSONObject) obj).get("value") instanceof JSONArray)
						{
							dato.put(((JSONObject) obj).getString("name"),
									((JSONObject) obj).getJSONArray("value"));
						}
						else
						{
							dato.put(((JSONObject) obj).getString("name"),
									((JSONObject) obj).getJSONObject("value"));
						}
					}
				}
				else if (obj instanceof MappableObject)
				{
					// A named mappable is nested under its name. An unnamed one replaces the whole
					// body with its own JSON, discarding entries added before it, while entries
					// after it are merged into the replacement.
					if (((MappableObject) obj).getObjectName() != null)
						dato.put(((MappableObject) obj).getObjectName(),
								((MappableObject) obj).toJson());
					else
						dato = ((MappableObject) obj).toJson();
				}
			}

			// The explicit UTF-8 charset keeps non-ASCII text such as names and comments intact in
			// the body.
			stringentity = new StringEntity(dato.toString(), "UTF-8");

			httppost.setEntity(stringentity);

			try
			{
				// Recojemos la respuesta en un httpresponse.
				HttpResponse response = client.execute(httppost);

				// Serializamos la respuesta.
				responseBody = EntityUtils.toString(response.getEntity());
				Log.d("MokMok", "Response from post: " + responseBody);

				return responseBody;
			}
			catch (ConnectTimeoutException time)
			{
				Log.e("MokMok" + RESTManager.class.toString(), "Error timeout: "
						+ time.getMessage());

				throw new ConnectTimeoutException("Timeout");
			}
			catch (SocketTimeoutException e)
			{
				throw new ConnectTimeoutException("Timeout");
			}
			catch (Exception ex)
			{
				Log.e("MokMok" + RESTManager.class.toString(), "Error: "
						+ ex.getMessage());
			}
			finally
			{
				client.getConnectionManager().shutdown();
			}

		}
		catch (OutOfMemoryError out)
		{
			Log.e("MokMok" + RESTManager.class.toString(),
					"postRequest OutOfMemoryError: " + out.getMessage());
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("MokMok" + RESTManager.class.toString(),
					"postRequest UnsupportedEncodingException: "
							+ e.getMessage());
		}
		catch (JSONException e)
		{
			Log.e("MokMok" + RESTManager.class.toString(),
					"postRequest JSONException: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Logs in with mail and password and returns the server result code, -99 on timeout or -1 on
	 * any other failure. Only a code of exactly 0 counts as success: the credentials are then
	 * saved to preferences and the user built from the object key becomes MMApplication's current
	 * user, whose id later calls send as userId.
	 */
	public static Integer wsLogin(String userMail, String password)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("email", userMail));
			al.add(new BasicNameValuePair("password", password));
			String response = RESTManager.postRequest("user/login", al);

			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);

			if (result == 0)
			{
				PreferenceUtil.setUserMail(MMApplication.getInstance()
						.getApplicationContext(), userMail);
				PreferenceUtil.setUserPwd(MMApplication.getInstance()
						.getApplicationContext(), password);

				// Credentials are stored before the user object is read, so a reply with code 0
				// but no usable object leaves them saved while the method returns -1.
				JSONObject object = json.getJSONObject("object");

				MMApplication.getInstance().setUserData(
						MapperManager.getJSONUser(object));
			}
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws login: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws login: " + e.getMessage());

			result = -1;
		}

		return result;
	}

	/**
	 * Logs in with a token; unlike wsLogin, any non-negative code counts as success, saving the
	 * token and setting the current user. Only a strictly positive code also tracks the Adjust
	 * login event, so 0 and 1 both log the user in but only 1 is counted. Returns the same code,
	 * or -99 on timeout and -1 on other failures.
	 */
	public static Integer wsLoginFacebook(String token)
	{
		Integer error = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("token", token));
			String response = RESTManager.postRequest(
					"user/loginFB", al);

			JSONObject json = new JSONObject(response);

			if (MapperManager.getJSONResult(json) >= 0)
			{
				PreferenceUtil.setFacebookToken(MMApplication.getInstance()
						.getApplicationContext(), token);

				JSONObject object = json.getJSONObject("object");

				MMApplication.getInstance().setUserData(
						MapperManager.getJSONUser(object));

				if (MapperManager.getJSONResult(json) > 0)
				{
					AdjustEvent event = new AdjustEvent("FB_LOGIN_EVENT_TOKEN");
					Adjust.trackEvent(event);
				}
			}

			// Read again only after the success branch has finished, so if building the user
			// throws, the method returns -1 rather than the server's code.
			error = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws login facebook: " + time.getMessage());

			error = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws login facebook: " + e.getMessage());

			error = -1;
		}

		return error;
	}

	/**
	 * Links a token to the current user, whose id must already be present; without user data the
	 * dereference throws and the generic handler returns -1. On code 0 the token is saved, the
	 * refreshed user replaces the current one and an Adjust event is tracked.
	 */
	public static Integer wsUpdateFacebook(String mToken)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("token", mToken));
			String response = RESTManager.postRequest("user/updateFB", al);

			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);

			if (result == 0)
			{
				PreferenceUtil.setFacebookToken(MMApplication.getInstance()
						.getApplicationContext(), mToken);

				JSONObject object = json.getJSONObject("object");

				MMApplication.getInstance().setUserData(
						MapperManager.getJSONUser(object));
				
				AdjustEvent event = new AdjustEvent("FB_UPDATE_EVENT_TOKEN");
				Adjust.trackEvent(event);
			}
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws update facebook: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws update facebook: " + e.getMessage());

			result = -1;
		}

		return result;
	}

	/**
	 * Registers an account and, on code 0, behaves like wsLogin while also persisting the new user
	 * through PreferenceUtil.setUserData and then tracking the registration event. A failure while
	 * building the user skips both the persisting and the tracking and returns -1.
	 */
	public static Integer wsRegister(String userMail, String password,
			String userName)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("email", userMail));
			al.add(new BasicNameValuePair("password", password));
			al.add(new BasicNameValuePair("name", userName));
			String response = RESTManager.postRequest("user/register", al);

			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);

			if (result == 0)
			{
				PreferenceUtil.setUserMail(MMApplication.getInstance()
						.getApplicationContext(), userMail);
				PreferenceUtil.setUserPwd(MMApplication.getInstance()
						.getApplicationContext(), password);

				JSONObject object = json.getJSONObject("object");

				MMApplication.getInstance().setUserData(
						MapperManager.getJSONUser(object));

				PreferenceUtil.setUserData(MMApplication.getInstance()
						.getUserData());

				AdjustEvent event = new AdjustEvent("REGISTER_EVENT_TOKEN");
				Adjust.trackEvent(event);
			}
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws register: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws register: " + e.getMessage());

			result = -1;
		}

		return result;
	}

	/**
	 * Posts the full profile of the current user, every field as a string pair, and returns the
	 * server code, -99 on timeout, or -1 when any other failure leaves the initial value. A null
	 * string argument is dropped from the body by postRequest rather than sent as an empty value.
	 */
	public static Integer wsUpdateUserProfile(String mMail, String mName,
			String mMobile, String mPostalcode, String mPwd, String mCountry,
			String mCity, String skype, Long birthday)
	{
		Integer error = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("email", mMail));
			al.add(new BasicNameValuePair("password", mPwd));
			al.add(new BasicNameValuePair("name", mName));
			al.add(new BasicNameValuePair("phone", mMobile));
			al.add(new BasicNameValuePair("postalCode", mPostalcode));
			al.add(new BasicNameValuePair("country", mCountry));
			al.add(new BasicNameValuePair("city", mCity));
			al.add(new BasicNameValuePair("skype", skype));
			// A missing birthday is sent as an empty string instead of being dropped, e.g. null
			// gives "" while 5 gives "5".
			al.add(new BasicNameValuePair("birthday", (birthday != null) ? birthday.toString() : ""));
			
			String response = RESTManager.postRequest("user/update", al);

			JSONObject json = new JSONObject(response);

			error = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws register: " + time.getMessage());

			error = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws register: " + e.getMessage());
		}

		return error;
	}

	/**
	 * Returns the current user's vehicle list as mapped by MapperManager, or an Integer: the
	 * server code when the object key is missing or not an array, -99 on timeout, -1 on other
	 * failures.
	 */
	public static Object wsGetUserVehicles()
	{
		Object obj = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			String response = RESTManager.postRequest(
					"vehicle/get", al);
			JSONObject json = new JSONObject(response);

			// Cleared once the reply parses so the null check below can tell a mapped list from a
			// failed mapping.
			obj = null;

			try
			{
				obj = MapperManager.getJSONVehicleList(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
			}

			if (obj == null)
				obj = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws  get user: " + time.getMessage());

			obj = -99;
		}
		catch (Exception e)
		{
			// The log prints 0 when user data is missing, because the failure may itself have come
			// from that null.
			Log.e("MokMok",
					"Error ws get user ("
							+ ((MMApplication.getInstance().getUserData() != null) ? MMApplication
									.getInstance().getUserData().getId()
									.intValue() : 0) + ") vehicles: "
							+ e.getMessage());

			obj = -1;
		}

		return obj;
	}

	/**
	 * Uploads the local file at picture.getUrl() as multipart form data with the current user's id
	 * and returns a new MMPicture, or null on any failure, timeouts included. A non-negative
	 * server code becomes the new picture's id and the object string its URL.
	 */
	public static MMPicture wsUploadPicture(MMPicture picture)
	{
		HttpParams httpParameters = new BasicHttpParams();
		// Timeout for the connection.
		int timeoutMilliseconds = AppConstants.REST_TIMEOUT;
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutMilliseconds);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutMilliseconds);

		httpParameters.setParameter("http.protocol.version",
				HttpVersion.HTTP_1_1);
		// Created outside the try so the finally block can shut it down even when building the
		// multipart body fails.
		HttpClient client = new DefaultHttpClient(httpParameters);

		try
		{
			File file = new File(picture.getUrl());

			MultipartEntity fileentity = new MultipartEntity();

			FileBody fb = new FileBody(file);
			fileentity.addPart("file", fb);
			fileentity.addPart("userId",
					new StringBody("" + MMApplication.getInstance().getUserData().getId()));

			String host = String.format("%s/%s",
					AppConstants.BASE_URL, "user/upload");
			HttpPost httppost = new HttpPost(host);

			httppost.setEntity(fileentity);

			HttpResponse response = client.execute(httppost);
			String responseBody = EntityUtils.toString(response.getEntity());

			Log.d("MokMok", "Response from wsUploadPicture: " + responseBody);

			JSONObject json = new JSONObject(responseBody);

			Integer result = MapperManager.getJSONResult(json);

			// Zero is accepted as an id here, while negative codes fall through to the null
			// return.
			if (result >= 0)
			{
				MMPicture pic = new MMPicture();
				pic.setId(result);
				pic.setUrl(json.getString("object"));

				return pic;
			}
		}
		catch (Exception ex)
		{
			Log.e("MokMok", "wsUploadPicture Error: " + ex.getMessage());
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * Removes one of the current user's vehicle pictures by id; returns the server code, -99 on
	 * timeout, or -1 because the generic handler leaves the initial value.
	 */
	public static Integer wsRemoveVehiclePicture(Integer id)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("pictureId", "" + id));
			String response = RESTManager.postRequest(
					"vehicle/pic/remove", al);
			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws remove picture: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws remove picture: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Uses the GET helper with no parameters, so the URL is just BASE_URL/vehicle/brands. Returns
	 * the mapped key-value list, or the server code when object is not an array. Only connection
	 * timeouts give -99, since the GET helper passes read timeouts on as ordinary exceptions,
	 * which give -1.
	 */
	public static Object wsGetBrands()
	{
		Object obj = -1;

		try
		{
			String response = RESTManager.getRequest("vehicle/brands",
					null);
			JSONObject json = new JSONObject(response);

			obj = null;

			try
			{
				obj = MapperManager.getJSONKeyValue(json.getJSONArray("object"));
			}
			catch (Exception e)
			{

			}

			if (obj == null)
				obj = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get brands: " + time.getMessage());

			obj = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get brands: " + e.getMessage());

			obj = -1;
		}

		return obj;
	}

	/**
	 * GET with one value segment, e.g. idModel 12 requests BASE_URL/vehicle/models/12; the name
	 * idModel is not sent. Returns the same list-or-code result as wsGetBrands.
	 */
	public static Object wsGetModels(Integer idModel)
	{
		Object obj = -1;

		try
		{
			ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			nvps.add(new BasicNameValuePair("idModel", "" + idModel));
			String response = RESTManager.getRequest("vehicle/models",
					nvps);

			JSONObject json = new JSONObject(response);

			obj = null;

			try
			{
				obj = MapperManager.getJSONKeyValue(json.getJSONArray("object"));
			}
			catch (Exception e)
			{

			}

			if (obj == null)
				obj = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get models: " + time.getMessage());

			obj = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get models: " + e.getMessage());

			obj = -1;
		}

		return obj;
	}

	/**
	 * Same as wsGetModels against vehicle/types; a null idType becomes the segment null through
	 * string concatenation.
	 */
	public static Object wsGetTypes(Integer idType)
	{
		Object obj = -1;

		try
		{
			ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			nvps.add(new BasicNameValuePair("idType", "" + idType));
			String response = RESTManager
					.getRequest("vehicle/types", nvps);

			JSONObject json = new JSONObject(response);

			obj = null;

			try
			{
				obj = MapperManager.getJSONKeyValue(json.getJSONArray("object"));
			}
			catch (Exception e)
			{

			}

			if (obj == null)
				obj = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get types: " + time.getMessage());

			obj = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get types: " + e.getMessage());

			obj = -1;
		}

		return obj;
	}

	/**
	 * Creates a vehicle for the current user. Each request sends id -1 and month 1, replaces the
	 * year with an empty string when mOld is true, and sends mOld itself as "true" or "false".
	 * Returns the server code, -99 on timeout or -1 on other failures.
	 */
	public static Integer wsAddVehicle(String mAlias, String mYear,
			String mPlate, Integer selectedType, boolean mOld)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("id", "-1"));
			al.add(new BasicNameValuePair("name", mAlias));
			al.add(new BasicNameValuePair("month", "1"));
			al.add(new BasicNameValuePair("year", mOld ? "" : mYear));
			al.add(new BasicNameValuePair("plate", mPlate));
			al.add(new BasicNameValuePair("modelType", "" + selectedType));
			al.add(new BasicNameValuePair("old", "" + mOld));

			String response = RESTManager.postRequest(
					"vehicle/add", al);

			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws add vehicle: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws add vehicle: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Same multipart flow as wsUploadPicture but posts to vehicle/upload with vehId instead of the
	 * user id, so it reads no user data; returns the new picture or null.
	 */
	public static MMPicture wsUploadVehiclePicture(MMPicture picture,
			Integer vehicleId)
	{

		HttpParams httpParameters = new BasicHttpParams();
		// Timeout for the connection.
		int timeoutMilliseconds = AppConstants.REST_TIMEOUT;
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutMilliseconds);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutMilliseconds);

		httpParameters.setParameter("http.protocol.version",
				HttpVersion.HTTP_1_1);
		HttpClient client = new DefaultHttpClient(httpParameters);

		try
		{
			File file = new File(picture.getUrl());

			MultipartEntity fileentity = new MultipartEntity();

			FileBody fb = new FileBody(file);
			fileentity.addPart("file", fb);
			fileentity.addPart("vehId", new StringBody(vehicleId + ""));

			String host = String.format("%s/%s",
					AppConstants.BASE_URL, "vehicle/upload");
			HttpPost httppost = new HttpPost(host);

			httppost.setEntity(fileentity);

			HttpResponse response = client.execute(httppost);
			String responseBody = EntityUtils.toString(response.getEntity());

			Log.d("MokMok", "Response from wsUploadVehiclePicture: "
					+ responseBody);

			JSONObject json = new JSONObject(responseBody);

			Integer result = MapperManager.getJSONResult(json);

			// As with the user picture, a non-negative code is the picture id and object its URL.
			if (result >= 0)
			{
				MMPicture pic = new MMPicture();
				pic.setId(result);
				pic.setUrl(json.getString("object"));

				return pic;
			}
		}
		catch (Exception ex)
		{
			Log.e("MokMok", "wsUploadVehiclePicture Error: " + ex.getMessage());
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}

		return null;

	}

	/**
	 * Sends the vehicle id, alias and plate for the current user and returns the server code, -99
	 * on timeout or -1 on other failures.
	 */
	public static Integer wsUpdateVehicle(String mAlias, String mYear,
			String mPlate, boolean isOld, Integer id)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("id", "" + id));
			al.add(new BasicNameValuePair("name", mAlias));
			al.add(new BasicNameValuePair("plate", mPlate));

			String response = RESTManager.postRequest(
					"vehicle/update", al);

			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws update vehicle: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws update vehicle: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Removes a vehicle; the id is sent as vehId, while wsUpdateVehicle sends it as id. Returns
	 * the server code, -99 or -1.
	 */
	public static Integer wsRemoveVehicle(Integer id)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("vehId", "" + id));

			String response = RESTManager.postRequest(
					"vehicle/remove", al);

			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws remove vehicle: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws remove vehicle: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Sends a feedback comment with its numeric type for the current user; returns the server
	 * code, -99 or -1.
	 */
	public static Integer sendFeedback(String comment, int type)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("type", "" + type));
			al.add(new BasicNameValuePair("comment", comment));

			String response = RESTManager.postRequest("feedback/send", al);

			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws send feedback: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws send feedback: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Fetches the current user's trips. Here object must be a JSON object rather than an array for
	 * getJSONTripList; otherwise the server code is returned, or -99 or -1 on failure.
	 */
	public static Object wsGetTrips()
	{
		Object obj = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));

			String response = RESTManager.postRequest("trip/user", al);
			JSONObject json = new JSONObject(response);

			obj = null;

			try
			{
				obj = MapperManager.getJSONTripList(json
						.getJSONObject("object"));
			}
			catch (Exception e)
			{
			}

			if (obj == null)
				obj = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get trips: " + time.getMessage());

			obj = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get trips: " + e.getMessage());

			obj = -1;
		}

		return obj;
	}

	/**
	 * Searches trips with the request model as the body and returns an array whose shape tells the
	 * outcome: one element holding the list, two elements holding the server code and the integer
	 * under object when no list was mapped, or the single element -99 or -1 on failure. For
	 * example a reply whose object is 3 gives {code, 3}. The Adjust search event is tracked before
	 * the request, so it counts failed searches too.
	 */
	public static Object[] wsSearchTrips(MMTripRequestData trip)
	{
		Object[] result = null;

		try
		{
			AdjustEvent event = new AdjustEvent("SEARCH_EVENT_TOKEN");
			Adjust.trackEvent(event);
			
			ArrayList<Object> al = new ArrayList<Object>();
			// The model is the only entry, so if it has no object name its JSON becomes the entire
			// body.
			al.add(trip);

			String response = RESTManager.postRequest(
					"trip/search", al);

			JSONObject json = new JSONObject(response);

			ArrayList<MMTripExtended> list = null;
			try
			{
				list = MapperManager.getJSONTripRequestList(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// If object is neither an array nor an integer, getInt throws and the result becomes
			// {-1}.
			if (list != null)
				result = new Object[] { list };
			else
				result = new Object[] { MapperManager.getJSONResult(json),
						json.getInt("object") };
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws search trips: " + time.getMessage());

			result = new Object[] { -99 };
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws search trips: " + e.getMessage());

			result = new Object[] { -1 };
		}

		return result;
	}

	/**
	 * Searches by coordinates and works without a logged-in user by sending userId -1. origin is
	 * required, since its toJson is called unconditionally; destination is left out when null. The
	 * returned array follows the same shapes as wsSearchTrips.
	 */
	public static Object[] wsSearchTripsByPosition(MMLatLng origin,
			MMLatLng destination)
	{
		Object[] result = null;

		try
		{
			AdjustEvent event = new AdjustEvent("SEARCH_EVENT_TOKEN");
			Adjust.trackEvent(event);
			
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId",
					(MMApplication.getInstance().getUserData() != null) ? ""
							+ MMApplication.getInstance().getUserData().getId()
							: "-1"));

			// Wrapped as a name/value object so postRequest nests the coordinates under the origin
			// key.
			JSONObject j = new JSONObject();
			j.put("name", "origin");
			j.put("value", origin.toJson());
			al.add(j);

			if (destination != null)
			{
				j = new JSONObject();
				j.put("name", "destination");
				j.put("value", destination.toJson());
				al.add(j);
			}

			String response = RESTManager.postRequest(
					"trip/search/position", al);

			JSONObject json = new JSONObject(response);

			ArrayList<MMTripExtended> list = null;
			try
			{
				list = MapperManager.getJSONTripRequestList(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (list != null)
				result = new Object[] { list };
			else
				result = new Object[] { MapperManager.getJSONResult(json),
						json.getInt("object") };
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws search trips: " + time.getMessage());

			result = new Object[] { -99 };
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws search trips: " + e.getMessage());

			result = new Object[] { -1 };
		}

		return result;
	}

	/**
	 * Fetches date details for a found trip, sending the trip's request id as tripId; returns the
	 * mapped list or the server code, -99 or -1.
	 */
	public static Object wsGetDatesTrips(MMTripExtended trip)
	{
		Object result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("tripId", "" + trip.getReqId()));

			String response = RESTManager.postRequest(
					"trip/dates/detail", al);

			JSONObject json = new JSONObject(response);

			result = null;

			try
			{
				result = MapperManager.getJSONTripRequestList(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws search trip: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws search trips: " + e.getMessage());

			result = -1;
		}

		return result;
	}

	/**
	 * Same object-shaped mapping as wsGetTrips, against the history endpoint.
	 */
	public static Object wsGetHistoryTrips()
	{
		Object result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));

			String response = RESTManager.postRequest(
					"trip/user/history", al);

			JSONObject json = new JSONObject(response);

			result = null;

			try
			{
				result = MapperManager.getJSONTripList(json
						.getJSONObject("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws history trips: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get history trips: " + e.getMessage());

			result = -1;
		}

		return result;
	}

	/**
	 * Removes the current user's account. accType is always sent, but the account string only when
	 * longer than five characters, so "12345" is left out while "123456" is sent. Returns the
	 * server code, -99 or -1.
	 */
	public static Integer wsUnsubscribeUser(int accType, String account)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("accType", "" + accType));
			if (account != null && account.length() > 5)
				al.add(new BasicNameValuePair("account", account));

			String response = RESTManager.postRequest("user/remove", al);

			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok",
					"Timeout ws unsubscribe user: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws unsubscribe user: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Posts the address model with the current userId. Whether userId reaches the body depends on
	 * the address having an object name, since postRequest replaces the body with an unnamed
	 * model's JSON. Returns the server code, -99 or -1.
	 */
	public static Integer createAddress(MMAddress address)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(address);

			String response = RESTManager.postRequest("address/add", al);

			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws add address: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws add address: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Same body layout and result codes as createAddress, against address/update.
	 */
	public static Integer updateAddress(MMAddress address)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(address);

			String response = RESTManager.postRequest("address/update", al);

			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws update address: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws update address: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Sends only the address id, under addressId, rather than the model itself.
	 */
	public static Integer removeAddress(MMAddress address)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("addressId", ""
					+ address.getId()));

			String response = RESTManager.postRequest("address/remove",
					al);

			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws remove address: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws remove address: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Returns the mapped addresses, or null for every failure, timeouts and error replies
	 * included, since one handler catches all exceptions.
	 */
	public static ArrayList<MMAddress> wsGetAddresses()
	{
		ArrayList<MMAddress> result = null;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));

			String response = RESTManager.postRequest("address/get", al);
			
			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONAddresses(json
					.getJSONArray("object"));
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get addresses: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Tracks the trip creation event with Adjust before posting, so it fires even if the request
	 * then fails. The trip model is the only list entry. Returns the server code, -99 or -1.
	 */
	public static Integer wsCreateTrip(MMTripData trip)
	{
		Integer result = -1;

		try
		{
			AdjustEvent event = new AdjustEvent("CREATE_TRIP_EVENT_TOKEN");
			Adjust.trackEvent(event);
			
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(trip);

			String response = RESTManager.postRequest("trip/add", al);

			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws add trip: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws add trip: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Reads the account credit with a GET whose path ends in the user id, e.g. user 42 requests
	 * BASE_URL/account/credit/42. The response defaults to error -1 and object 0; if the reply has
	 * an error key that code is stored first, then object is read as a double, so a reply with a
	 * code but a non-numeric object keeps the code while object stays 0. Timeouts also leave the
	 * default.
	 */
	public static MMObjectResponse wsGetCredit()
	{
		MMObjectResponse obj = new MMObjectResponse(-1, 0);

		try
		{
			ArrayList<BasicNameValuePair> al = new ArrayList<BasicNameValuePair>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));

			String response = RESTManager.getRequest("account/credit",
					al);

			JSONObject json = new JSONObject(response);

			if (json.has("error"))
			{
				obj.setError(json.getInt("error"));
				obj.setObject(json.getDouble("object"));
			}
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get credit: " + e.getMessage());
		}

		return obj;
	}

	/**
	 * Lists the current user's drivers; returns the mapped drivers or the server code, -99 or -1.
	 */
	public static Object wsGetDrivers()
	{
		Object result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));

			String response = RESTManager.postRequest("driver/get",
					al);
			
			JSONObject json = new JSONObject(response);

			result = null;

			try
			{
				result = MapperManager.getJSONDrivers(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get drivers: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get drivers: " + e.getMessage());

			result = -1;
		}

		return result;
	}

	/**
	 * Searches drivers by free text; a null query is dropped from the body. Returns the mapped
	 * drivers or the server code, -99 or -1.
	 */
	public static Object wsSearchDrivers(String query)
	{
		Object result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("query", query));

			String response = RESTManager.postRequest("driver/search", al);

			JSONObject json = new JSONObject(response);

			result = null;

			try
			{
				result = MapperManager.getJSONDrivers(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get drivers: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get drivers: " + e.getMessage());

			result = -1;
		}

		return result;
	}

	/**
	 * Lists the trips of a driver for the current user; returns the mapped list or the server
	 * code, -99 or -1.
	 */
	public static Object wsGetDriverTrips(int id)
	{
		Object result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("driverId", "" + id));

			String response = RESTManager.postRequest(
					"driver/trips", al);

			JSONObject json = new JSONObject(response);

			result = null;

			try
			{
				result = MapperManager.getJSONDriverTripList(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get trips: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get trips: " + e.getMessage());

			result = -1;
		}

		return result;
	}

	/**
	 * Adds a driver to the current user's list; returns the server code, -99 or -1.
	 */
	public static Integer wsAddDriver(Integer id)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("driverId", "" + id));

			String response = RESTManager.postRequest("driver/add", al);

			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws add driver: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws add driver: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Removes a driver from the current user's list; returns the server code, -99 or -1.
	 */
	public static Integer wsRemoveDriver(Integer id)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("driverId", "" + id));

			String response = RESTManager.postRequest("driver/remove", al);

			JSONObject json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws remove driver: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws remove driver: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Asks the server to create a card payment for the given amount string and returns the JSON
	 * under object only when the error field is exactly 0. Any other code, a JSONException or a
	 * timeout gives null; the amount is passed through without formatting.
	 */
	public static JSONObject createCardOperation(String amount)
	{
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", MMApplication
					.getInstance().getUserData().getId().toString()));
			al.add(new BasicNameValuePair("amount", amount));

			String res = RESTManager.postRequest("sermepa/create", al);
			try
			{
				JSONObject json = new JSONObject(res);
				if (json.getInt("error") == 0)
					return json.getJSONObject("object");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		catch (ConnectTimeoutException time)
		{
			time.printStackTrace();
		}

		return null;
	}

	/**
	 * Requests a withdrawal to the given account and returns the reply's error field directly,
	 * without MapperManager. Timeouts are only printed and fall through to -1, so here a timeout
	 * is not reported as -99.
	 */
	public static Integer takeMoneyBack(Integer type, String account,
			String amount)
	{
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", MMApplication
					.getInstance().getUserData().getId().toString()));
			al.add(new BasicNameValuePair("accountType", "" + type));
			al.add(new BasicNameValuePair("account", account));
			al.add(new BasicNameValuePair("amount", amount));

			String res = RESTManager.postRequest("account/takeMoney", al);

			try
			{
				JSONObject json = new JSONObject(res);

				return json.getInt("error");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (ConnectTimeoutException time)
		{
			time.printStackTrace();
		}

		return -1;
	}

	/**
	 * Registers an external payment operation id with its amount and returns the reply's error
	 * field; parse failures and timeouts both give -1.
	 */
	public static Integer addPaypalOperation(String operationId, String amount)
	{
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", MMApplication
					.getInstance().getUserData().getId().toString()));
			al.add(new BasicNameValuePair("operationId", operationId));
			al.add(new BasicNameValuePair("amount", amount));

			String res = RESTManager.postRequest("account/paypal",
					al);

			try
			{
				JSONObject json = new JSONObject(res);

				return json.getInt("error");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (ConnectTimeoutException time)
		{
			time.printStackTrace();
		}

		return -1;
	}

	/**
	 * Requests account movements with a fixed from and to range and numberOfMovements 20, all sent
	 * as strings exactly as written. Returns the mapped transactions or the server code, -99 or
	 * -1.
	 */
	public static Object wsGetTransactions()
	{
		Object result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("from", "0"));
			al.add(new BasicNameValuePair("to", "99999999999999999"));
			al.add(new BasicNameValuePair("numberOfMovements", "20"));

			String response = RESTManager.postRequest(
					"account/movements", al);
			
			JSONObject json = new JSONObject(response);

			result = null;

			try
			{
				result = MapperManager.getJSONTransactions(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get transactions: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get transactions: " + e.getMessage());

			result = -1;
		}

		return result;
	}

	/**
	 * Fetches a trip's route and tolerates a missing user by sending userId -1. object must be a
	 * JSON object for getJSONRoute; otherwise the server code is returned, or -99 or -1.
	 */
	public static Object getRoute(int tripId)
	{
		Object result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("tripId", "" + tripId));
			al.add(new BasicNameValuePair("userId", ""
					+ ((MMApplication.getInstance().getUserData() == null) ? -1
							: MMApplication.getInstance().getUserData().getId()
									.intValue())));

			String response = RESTManager.postRequest("trip/route", al);
			
			JSONObject json = new JSONObject(response);

			result = null;

			try
			{
				result = MapperManager.getJSONRoute(json.getJSONObject("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get route: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get route: " + e.getMessage());

			result = -1;
		}

		return result;
	}
	
	/**
	 * Sends a registration id for a device. With logout true the userId is -1 and the conditional
	 * never reads user data, so the call also works after the user has been cleared; type is
	 * always 0. Returns the server code, -99 on timeout, -1 otherwise.
	 */
	public static int updateToken(String registrationId, int deviceId, boolean logout)
	{
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", (logout) ? "-1" : ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("deviceId", "" + deviceId));
			al.add(new BasicNameValuePair("type",
					String.valueOf(0)));
			al.add(new BasicNameValuePair("token", registrationId));

			String response = RESTManager.postRequest("user/token", al);
			
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);

			return MapperManager.getJSONResult(json);
		}
		catch (JSONException e)
		{
			Log.e("MokMok", "Error updating token: " + e.getMessage());
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws updating token: " + time.getMessage());

			return -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error updating token: " + e.getMessage());
		}

		return -1;
	}
	
	/**
	 * Fetches one vehicle by id and maps object directly; any failure, including an error reply
	 * without an object or a timeout, gives null.
	 */
	public static MMVehicle wsGetVehicle(int vehId)
	{
		MMVehicle result = null;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("vehId", "" + vehId));

			String response = RESTManager.postRequest("vehicle/getById", al);
			JSONObject json = new JSONObject(response);

			json = json.getJSONObject("object");
			
			result = MapperManager.getJSONVehicle(json);
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get vehicle: " + e.getMessage());
		}

		return result;
	}
	
	/**
	 * Requests a seat on a trip for the current user with a luggage count and start and end
	 * indexes, all as strings. A timeout returns -99 straight from its handler; other failures
	 * keep -1.
	 */
	public static Integer wsPassengerRequest(int tripId, int luggage, int startIndex, int endIndex)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("tripId", "" + tripId));
			al.add(new BasicNameValuePair("luggage", "" + luggage));
			al.add(new BasicNameValuePair("startIndex", "" + startIndex));
			al.add(new BasicNameValuePair("endIndex", "" + endIndex));

			
			String response = RESTManager.postRequest("trip/passenger/request", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws passenger request: " + time.getMessage());

			return -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error passenger request: " + e.getMessage());
		}

		return result;
	}
	
	/**
	 * Requests seats on several dated trips at once: the ids of the selected dates are collected
	 * into a JSONArray under tripIds, e.g. dates with ids 4 and 9 give tripIds [4,9], and an empty
	 * selection sends an empty array. Returns the server code, -99 or -1.
	 */
	public static Integer wsPassengerRequestDates(ArrayList<MMTripDate> selecteds, int luggage, int startIndex, int endIndex)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			
			ArrayList<Integer> dates = new ArrayList<Integer>();
			
			for (MMTripDate date : selecteds)
				dates.add(date.getId());
			
			
			// The array has to be wrapped in a name/value object, since postRequest ignores a bare
			// JSONArray in the list.
			JSONArray jsArray = new JSONArray(dates);
			
			JSONObject j = new JSONObject();
			j.put("name", "tripIds");
			j.put("value", jsArray);
			al.add(j);
			
			al.add(new BasicNameValuePair("luggage", "" + luggage));
			al.add(new BasicNameValuePair("startIndex", "" + startIndex));
			al.add(new BasicNameValuePair("endIndex", "" + endIndex));

			
			String response = RESTManager.postRequest("trip/passenger/request/dates", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws passenger request dates: " + time.getMessage());

			return -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error passenger request dates: " + e.getMessage());
		}

		return result;
	}
	
	/**
	 * Lists the dates of a trip, sending userId -1 when no user is loaded. Returns the mapped
	 * dates or the server code, -99 or -1.
	 */
	public static Object getTripDates(int reqId)
	{
		Object obj = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ ((MMApplication.getInstance().getUserData() == null) ? -1
							: MMApplication.getInstance().getUserData().getId()
									.intValue())));
			al.add(new BasicNameValuePair("tripId", "" + reqId));

			String response = RESTManager.postRequest("trip/dates",
					al);
			
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);

			obj = null;

			try
			{
				obj = MapperManager.getJSONTripDates(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (obj == null)
				obj = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws passenger request dates: " + time.getMessage());

			obj = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error passenger request dates: " + e.getMessage());

			obj = -1;
		}

		return obj;
	}
	
	/**
	 * Cancels a trip for the current user; returns the server code, -99 or -1.
	 */
	public static Integer wsCancelTrip(int tripId)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("tripId", "" + tripId));

			String response = RESTManager.postRequest("trip/cancel", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws cancel trip: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error cancel trip: " + e.getMessage());
		}

		return result;
	}
	
	/**
	 * Lists the seat requests on a trip; returns the mapped requests or the server code, -99 or
	 * -1.
	 */
	public static Object wsGetRequests(int tripId)
	{
		Object result = -1;
	
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("tripId", "" + tripId));
	
			String response = RESTManager.postRequest("trip/requests", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);
	
			result = null;
	
			try
			{
				result = MapperManager.getJSONRequests(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws requests: " + time.getMessage());
	
			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error requests: " + e.getMessage());
	
			result = -1;
		}
	
		return result;
	}
		
	/**
	 * Lists the passengers of a trip; returns the mapped passengers or the server code, -99 or -1.
	 */
	public static Object wsGetPassengers(int tripId)
	{
		Object result = -1;
	
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("tripId", "" + tripId));
	
			String response = RESTManager.postRequest("trip/passengers", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);
	
			result = null;
	
			try
			{
				result = MapperManager.getJSONPassengers(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get passengers: " + time.getMessage());
	
			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error get passengers: " + e.getMessage());
	
			result = -1;
		}
	
		return result;
	}
	
	/**
	 * Confirms a passenger's request. userId is the passenger passed in, not the logged-in user,
	 * so no user data is read. The object array is mapped to one passenger by getJSONPassenger;
	 * otherwise the server code, -99 or -1 is returned.
	 */
	public static Object wsConfirmRequests(int userId, int tripId)
	{
		Object result = -1;
	
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", "" + userId));
			al.add(new BasicNameValuePair("tripId", "" + tripId));
	
			String response = RESTManager.postRequest("trip/passenger/confirm", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);
	
			result = null;
	
			try
			{
				result = MapperManager.getJSONPassenger(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws confirm request: " + time.getMessage());
	
			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error confirm request: " + e.getMessage());
	
			result = -1;
		}
	
		return result;
	}
	
	/**
	 * Cancels a passenger's request on a trip with the same inputs and result shapes as
	 * wsConfirmRequests.
	 */
	public static Object wsCancelRequests(int userId, int tripId)
	{
		Object result = -1;
	
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", "" + userId));
			al.add(new BasicNameValuePair("tripId", "" + tripId));
	
			String response = RESTManager.postRequest("trip/request/cancel", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);
	
			result = null;
	
			try
			{
				result = MapperManager.getJSONPassenger(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws confirm request: " + time.getMessage());
	
			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error cancel request: " + e.getMessage());
	
			result = -1;
		}
	
		return result;
	}
	
	/**
	 * Fetches one trip; object must be a JSON object for getJSONTrip, otherwise the server code,
	 * -99 or -1 is returned.
	 */
	public static Object wsGetTrip(int tripId)
	{
		Object result = -1;
	
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("tripId", "" + tripId));
	
			String response = RESTManager
					.postRequest("trip/get", al);
			
			JSONObject json = new JSONObject(response);
			
			result = null;
	
			try
			{
				result = MapperManager.getJSONTrip(json
						.getJSONObject("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get trip: " + time.getMessage());
	
			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get trip: " + e.getMessage());
	
			result = -1;
		}
	
		return result;
	}
	
	/**
	 * Asks for the commission on an amount of a given type and returns object as a double. A
	 * timeout gives -99.0 and other failures -1.0, including a non-numeric object, since the inner
	 * catch only prints and falls through. The amount goes through double-to-string conversion,
	 * e.g. 10 becomes "10.0".
	 */
	public static double wsGetComission(int type, double amount)
	{
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("type", "" + type));
			al.add(new BasicNameValuePair("amount", "" + amount));
	
			String response = RESTManager.postRequest(
					"account/comission", al);
	
			JSONObject object = new JSONObject(response);
	
			try
			{
				return object.getDouble("object");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get commission: " + time.getMessage());
	
			return -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get commission: " + e.getMessage());
		}
	
		return -1;
	}
	
	/**
	 * Same mapping as wsGetTrip, against the confirmed-trip endpoint.
	 */
	public static Object wsGetConfirmedTrip(int tripId)
	{
		Object result = -1;
	
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("tripId", "" + tripId));
	
			String response = RESTManager
					.postRequest("trip/get/confirmed", al);
			
			JSONObject json = new JSONObject(response);
			
			result = null;
	
			try
			{
				result = MapperManager.getJSONTrip(json
						.getJSONObject("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get trip: " + time.getMessage());
	
			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get trip: " + e.getMessage());
	
			result = -1;
		}
	
		return result;
	}
	
	/**
	 * Fetches ratings given to a driver target; returns the mapped list or the server code, -99 or
	 * -1.
	 */
	public static Object wsGetDriverQualifications(int targetId)
	{
		Object result = -1;
	
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("targetId", "" + targetId));
	
			String response = RESTManager.postRequest(
					"qualify/get/driver", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);
	
			result = null;
	
			try
			{
				result = MapperManager.getJSONQualify(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get qualifications: " + time.getMessage());
	
			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get qualifications: " + e.getMessage());
	
			result = -1;
		}
	
		return result;
	}
	
	/**
	 * Same as wsGetDriverQualifications, against the user endpoint.
	 */
	public static Object wsGetUserQualifications(int targetId)
	{
		Object result = -1;
	
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("targetId", "" + targetId));
	
			String response = RESTManager.postRequest(
					"qualify/get/user", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);
	
			result = null;
	
			try
			{
				result = MapperManager.getJSONQualify(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get qualifications: " + time.getMessage());
	
			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get qualifications: " + e.getMessage());
	
			result = -1;
		}
	
		return result;
	}
	
	/**
	 * Cancels the current user's seat on a trip; returns the server code, -99 or -1.
	 */
	public static Integer wsPassengerCancel(int tripId)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("tripId", "" + tripId));

			String response = RESTManager.postRequest("trip/passenger/cancel", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws passenger cancel: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error trip passenger cancel: " + e.getMessage());
		}

		return result;
	}
	
	/**
	 * Adds dates to a trip request: reqId is sent as id and the Long values as a JSON array under
	 * dates, in list order. Returns the server code, -99 or -1.
	 */
	public static Integer wsAddTripDates(int reqId, ArrayList<Long> dates)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("id", ""
					+ reqId));
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			
			// JSONArray keeps each Long as a number, so these values go unquoted, unlike the
			// string pairs.
			JSONArray jsArray = new JSONArray(dates);
			
			JSONObject j = new JSONObject();
			j.put("name", "dates");
			j.put("value", jsArray);
			al.add(j);
			
			
			String response = RESTManager.postRequest("trip/add/dates", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);
			

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws add trip dates: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error add trip dates: " + e.getMessage());
		}

		return result;
	}
	
	/**
	 * Rates a passenger on a trip with three scores and a comment; the target is the passenger's
	 * user id and the trip goes under rdId. If passenger.getUser() is null the dereference throws
	 * and the generic handler returns -1.
	 */
	public static Integer qualifyPassenger(MMPassenger passenger, int tripId, int qualif1, int qualif2, int qualif3, String comments)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("targetId", "" + passenger.getUser().getId()));
			al.add(new BasicNameValuePair("rdId", "" + tripId));
			al.add(new BasicNameValuePair("qualif1", "" + qualif1));
			al.add(new BasicNameValuePair("qualif2", "" + qualif2));
			al.add(new BasicNameValuePair("qualif3", "" + qualif3));
			al.add(new BasicNameValuePair("comments", comments));

			String response = RESTManager.postRequest("qualify/user", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws trip passenger cancel: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error trip passenger cancel: " + e.getMessage());
		}

		return result;
	}
	
	/**
	 * Same as qualifyPassenger with a fourth score, and the target is the driver's own id.
	 */
	public static Integer qualifyDriver(MMDriver driver, int tripId, int qualif1, int qualif2, int qualif3, int qualif4, String comments)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("targetId", "" + driver.getId()));
			al.add(new BasicNameValuePair("rdId", "" + tripId));
			al.add(new BasicNameValuePair("qualif1", "" + qualif1));
			al.add(new BasicNameValuePair("qualif2", "" + qualif2));
			al.add(new BasicNameValuePair("qualif3", "" + qualif3));
			al.add(new BasicNameValuePair("qualif4", "" + qualif4));
			al.add(new BasicNameValuePair("comments", comments));

			String response = RESTManager.postRequest("qualify/driver", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws trip passenger cancel: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error trip passenger cancel: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Sends the current position for a trip; coordinates go as Java double strings, e.g. 40.5
	 * gives "40.5", while small values use exponent form such as 1.0E-4. Returns the server code,
	 * -99 or -1.
	 */
	public static Integer wsConfirmPosition(int tripId, double latitude, double longitude)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("tripId", "" + tripId));
			al.add(new BasicNameValuePair("latitude", "" + latitude));
			al.add(new BasicNameValuePair("longitude", "" + longitude));

			String response = RESTManager.postRequest("trip/position/confirm", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws confirm position: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error confirm position: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Withdraws a position confirmation for a trip; returns the server code, -99 or -1.
	 */
	public static Integer wsCancelConfirm(int tripId)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("tripId", "" + tripId));

			String response = RESTManager.postRequest("trip/position/cancel", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws cancel confirm: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error cancel confirm: " + e.getMessage());
		}

		return result;
	}
	
	/**
	 * Looks up localities for a postal code with two GETs to the GEONAMES_URL service: one for the
	 * places, then one for the names of their countries, which are copied onto each locality by
	 * country code. Returns the locality list, -99 if either request times out connecting, or -1
	 * on other failures.
	 */
	public static Object loadLocalitiesFromPostalCode(String postalCode)
	{
		Object obj = -1;
		ArrayList<String> countryCodes = null;
		
		try
		{
			// The postal code is URL-encoded so spaces and symbols survive in the query string;
			// the lang parameter asks for Spanish names.
			String url = String.format(AppConstants.GEONAMES_URL + "/postalCodeLookupJSON?lang=es&postalcode=%s&username=%s", URLEncoder.encode(postalCode, "UTF-8"), "your_geonames_user");
			String response = RESTManager.getRequest(url);
			
			JSONObject json = new JSONObject(response);
			
			obj = MapperManager.getJSONLocalities(json);
	
			//Obtenemos los códigos de los países para luego pedir los nombres:
			countryCodes = new ArrayList<String>();
			
			// Collects distinct codes in first-seen order, e.g. localities in ES, ES and FR give
			// [ES, FR]. The cast expects the mapper to return an ArrayList of MMLocality; anything
			// else throws and gives -1.
			for (MMLocality locality : (ArrayList<MMLocality>) obj) 
			{
				if (!countryCodes.contains(locality.getCountryCode()))
					countryCodes.add(locality.getCountryCode());
			}
			
			HashMap<String, String> countries = new HashMap<String, String>();

			Object tmp = getCountriesFromCode(countryCodes);

			// A map means the country lookup ran, possibly partly; localities whose code is
			// missing from it keep their current country. A non-map is the -99 timeout code, which
			// replaces the list so the caller sees the timeout.
			if (tmp != null && (tmp instanceof HashMap<?, ?>))
			{
				countries = (HashMap<String, String>) tmp;

				for (MMLocality locality : (ArrayList<MMLocality>) obj) 
				{
					if (countries.containsKey(locality.getCountryCode()))
						locality.setCountry(countries.get(locality.getCountryCode()));
				}
			}
			else if (tmp != null)
				obj = ((Integer) tmp).intValue();
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws loadLocalitiesFromPostalCode: " + time.getMessage());

			obj = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error loadLocalitiesFromPostalCode: " + e.getMessage());

			obj = -1;
		}

		return obj;
	}
	
	//Obtenemos descripciones de los países a partir de los códigos:
	private static Object getCountriesFromCode(ArrayList<String> countryCodes)
	{
		// Returns a code-to-name map, or Integer -99 on a connect timeout. Other failures return
		// whatever entries were added before the error, possibly none, so a partial map looks like
		// a complete one.
		HashMap<String, String> countries = new HashMap<String, String>();
		
		try
		{
			String countryStr = "";
			
			// Adds a comma only once text exists, so [ES, FR] gives ES,FR and an empty list gives
			// an empty country parameter. The codes are inserted without URL encoding.
			for (String country : countryCodes)
			{
				countryStr = (countryStr.length() != 0) ? (countryStr + ",") : countryStr;
				countryStr = countryStr + country;
			}
			
			String url = String.format(AppConstants.GEONAMES_URL + "/countryInfoJSON?lang=es&country=%s&username=%s", countryStr, "your_geonames_user");
			String response = RESTManager.getRequest(url);
			
			JSONObject json = new JSONObject(response);
			
			JSONArray geonames = json.getJSONArray("geonames");
			
			// Each entry maps its countryCode to its countryName; a repeated code keeps the last
			// name.
			for (int i = 0; i < geonames.length(); i++)
			{
				JSONObject j = geonames.getJSONObject(i);
				countries.put(j.getString("countryCode"), j.getString("countryName"));
			}
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws getCountriesFromCode: " + time.getMessage());
	
			return -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error getCountriesFromCode: " + e.getMessage());
		}
		
		return countries;
	}
	
	/**
	 * Answers another user's cancellation on a trip; the Boolean is sent as "true", "false" or
	 * "null" through string concatenation, and both ids pass through as strings. Returns the
	 * server code, -99 or -1.
	 */
	public static Integer wsApproveCancelRequest(String tripId, String userCancelId, Boolean aproved)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("tripId", "" + tripId));
			al.add(new BasicNameValuePair("userCancelId", "" + userCancelId));
			al.add(new BasicNameValuePair("aproved", "" + aproved));

			String response = RESTManager.postRequest("trip/passenger/cancel/approve", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws approve cancel request: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error approve cancel request: " + e.getMessage());
		}

		return result;
	}
	
	/**
	 * Needs no logged-in user; a null mail is sent as the text null because of the concatenation.
	 * Returns the server code, -99 or -1.
	 */
	public static Integer wsRecoveryPwd(String mail)
	{
		Integer result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("email", "" + mail));

			String response = RESTManager.postRequest("user/recover/password", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);

			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws recover password: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error recover password: " + e.getMessage());
		}

		return result;
	}
	
	/**
	 * Asks the server to price a trip from distance, toll, an urban flag and a vehicle. A negative
	 * error field returns the server code as an Integer; otherwise object is returned as a Double,
	 * so callers must check for Double before using the price. Null distance or toll are sent as
	 * the text null; a timeout gives -99 and other failures keep -1.
	 */
	public static Object wsGetTripPrice(Double distance, Double tollPrice, int urban, int vehId)
	{
		Object result = -1;

		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("distance", "" + distance));
			al.add(new BasicNameValuePair("toll", "" + tollPrice));
			al.add(new BasicNameValuePair("urban", "" + urban));
			al.add(new BasicNameValuePair("vehId", "" + vehId));

			String response = RESTManager.postRequest("trip/price", al);
			JSONObject json = new JSONObject();
			
			json = new JSONObject(response);

			if (json.getInt("error") < 0)
				result = MapperManager.getJSONResult(json);
			else 
				result = json.getDouble("object");
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get trip price: " + time.getMessage());

			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error get trip price: " + e.getMessage());
		}

		return result;
	}
	
	/**
	 * Sends the current user as userId1 and the other user as userId2; returns the mapped common
	 * friends or the server code, -99 or -1.
	 */
	public static Object wsGetFriends(Integer userId)
	{
		Object result = -1;
	
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId1", "" + MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("userId2", "" + userId));
	
			String response = RESTManager
					.postRequest("user/commonFriends", al);
			
			JSONObject json = new JSONObject(response);
			
			result = null;
	
			try
			{
				result = MapperManager.getJSONFriends(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws get common friends: " + time.getMessage());
	
			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get common friends: " + e.getMessage());
	
			result = -1;
		}
	
		return result;
	}
	
	/**
	 * Searches trips related to an existing one via trip/search/old; returns the mapped list or
	 * the server code, -99 or -1.
	 */
	public static Object wsGetAvailableTrips(int tripId)
	{
		Object result = -1;
	
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("tripId", "" + tripId));
	
			String response = RESTManager
					.postRequest("trip/search/old", al);
			
			JSONObject json = new JSONObject(response);
			
			result = null;
	
			try
			{
				result = MapperManager.getJSONTripRequestList(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws search trips old: " + time.getMessage());
	
			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws search trips old: " + e.getMessage());
	
			result = -1;
		}
	
		return result;
	}
	
	/**
	 * Searches trips for a coincidence id; returns the mapped list or the server code, -99 or -1.
	 */
	public static Object searchByCoincidence(int coincidenceId)
	{
		Object result = -1;
	
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			al.add(new BasicNameValuePair("id", "" + coincidenceId));
	
			String response = RESTManager
					.postRequest("coincidence/search", al);
			
			JSONObject json = new JSONObject(response);
			
			result = null;
	
			try
			{
				result = MapperManager.getJSONTripRequestList(json
						.getJSONArray("object"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			if (result == null)
				result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws search trips by coincidence: " + time.getMessage());
	
			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws search trips by coincidence: " + e.getMessage());
	
			result = -1;
		}
	
		return result;
	}
	
	/**
	 * Posts the option flags for the current user as an array of objects with option and enabled
	 * keys, nested under options. Returns the server code, -99 on timeout or -1 on other failures.
	 */
	public static Object wsUpdateOptions(ArrayList<MMOption> options)
	{
		Integer result = -1;
	
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
			
			JSONArray jsArray = new JSONArray();
			
			for (MMOption o : options)
			{
				JSONObject j = new JSONObject();
				j.put("option", o.getOption());
				j.put("enabled", o.isEnabled());
				
				al.add(j);
				jsArray.put(j);
			}
			
			JSONObject j = new JSONObject();
			j.put("name", "options");
			j.put("value", jsArray);
			al.add(j);
			
			String response = RESTManager
					.postRequest("user/options/update", al);
	
			JSONObject json = new JSONObject(response);
	
			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws search trips old: " + time.getMessage());
	
			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws search trips old: " + e.getMessage());
	
			result = -1;
		}
	
		return result;
	}
	
	/**
	 * Returns an MMObjectResponse defaulting to error -1 and object 0. When the reply has an error
	 * key the code is stored first and object must then be a JSON object; otherwise the code stays
	 * set while object remains 0. Timeouts are not told apart from other failures.
	 */
	public static MMObjectResponse wsGetFaults()
	{
		MMObjectResponse obj = new MMObjectResponse(-1, 0);
	
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("userId", ""
					+ MMApplication.getInstance().getUserData().getId()));
	
			String response = RESTManager.postRequest("user/faults/get", al);
	
			JSONObject json = new JSONObject(response);
	
			if (json.has("error"))
			{
				obj.setError(json.getInt("error"));
				obj.setObject(json.getJSONObject("object"));
			}
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get faults: " + e.getMessage());
		}
	
		return obj;
	}
	
	/**
	 * Uses GET with the id as the only path segment, e.g. 8 gives BASE_URL/coincidence/get/8, then
	 * fills the response the same way as wsGetFaults.
	 */
	public static MMObjectResponse getCoincidence(int coincidenceId)
	{
		MMObjectResponse obj = new MMObjectResponse(-1, 0);
	
		try
		{
			ArrayList<BasicNameValuePair> al = new ArrayList<BasicNameValuePair>();
			al.add(new BasicNameValuePair("coincidenceId", "" + coincidenceId));
	
			String response = RESTManager.getRequest("coincidence/get", al);
	
			JSONObject json = new JSONObject(response);
	
			if (json.has("error"))
			{
				obj.setError(json.getInt("error"));
				obj.setObject(json.getJSONObject("object"));
			}
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws get coincidence: " + e.getMessage());
		}
	
		return obj;
	}
	
	/**
	 * Posts a route and its stops for a coincidence, with reqId and the coincidence id as strings.
	 * route must be non-null since its toJson is called before anything is sent; a null route ends
	 * in the generic handler with -1. Returns the server code, -99 or -1.
	 */
	public static Object coincidenceAddStops(int coincidenceId, int reqId, ArrayList<MMPoint> stops, MMRequestRoute route)
	{
		Integer result = -1;
	
		try
		{
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new BasicNameValuePair("reqId", ""
					+ reqId));
			al.add(new BasicNameValuePair("id", "" + coincidenceId));
			
			JSONObject r = new JSONObject();
			r.put("name", "route");
			r.put("value", route.toJson());
			al.add(r);
			
			JSONArray jsArray = new JSONArray();
			
			// Each stop is converted with its own toJson and keeps its list order in the array.
			for (MMPoint stop : stops)
			{
				JSONObject j = stop.toJson();
				jsArray.put(j);
			}
			
			JSONObject j = new JSONObject();
			j.put("name", "stops");
			j.put("value", jsArray);
			al.add(j);
			
			String response = RESTManager
					.postRequest("coincidence/addStops", al);
	
			JSONObject json = new JSONObject(response);
	
			result = MapperManager.getJSONResult(json);
		}
		catch (ConnectTimeoutException time)
		{
			Log.e("MokMok", "Timeout ws search trips old: " + time.getMessage());
	
			result = -99;
		}
		catch (Exception e)
		{
			Log.e("MokMok", "Error ws search trips old: " + e.getMessage());
	
			result = -1;
		}
	
		return result;
	}
}
