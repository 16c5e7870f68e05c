/*
 * Reads and writes app settings and the user's session data in the default SharedPreferences, with
 * one getter and setter pair per key. Setters write with commit, which blocks until the value is
 * saved, so a getter called right afterwards sees the new value. Methods that take a Context use
 * it to reach the preferences. The others use the MMApplication instance's application context,
 * which must exist before they are called. The user object is stored as JSON text and parsed back
 * through MapperManager.
 */
package es.zenravia.mokmok.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.model.MMUser;
import es.zenravia.mokmok.service.MapperManager;

public class PreferenceUtil {

    /**
     * Keys under which each value is saved; renaming one leaves values stored under the old key
     * unreadable.
     */
    private static final String PREF_USER_MAIL = "MokMok_user_mail";
    private static final String PREF_DEVICE_ID = "MokMok_device_id";
    private static final String PREF_VEHICLE_ID = "MokMok_vehicle_id";
    private static final String PREF_PUSH_TOKEN = "MokMok_push_token";
    private static final String PREF_USER_PWD = "MokMok_pwd";
    private static final String PREF_FACEBOOK_TOKEN = "MokMok_fb_token";
    private static final String PREF_USER_LOGOUT = "MokMok_logout_user";
    private static final String PREF_MSG_PROFILE_ACTIVE = "MokMok_msg_profile";
    private static final String PREF_MSG_REQUEST_ACTIVE = "MokMok_msg_request";
    private static final String PREF_NOTIFICATION_ID = "MokMok_notification_id";
    private static final String PREF_APP_VERSION = "MokMok_app_version";
    private static final String PREF_USER_NAME = "MokMok_user_name";
    private static final String PREF_USER_DATA = "MokMok_user_data";
    private static final String PREF_TRIPS_TYPE = "MokMok_trips_type";

    public static void setUserMail(Context context, String mail) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_USER_MAIL, mail);
        // commit returns whether the write succeeded, and that result is ignored here and in the
        // other setters.
        editor.commit();
    }

    public static String getUserMail(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when no mail has been saved.
        return prefs.getString(PREF_USER_MAIL, "");
    }

    public static void setUserPwd(Context context, String pwd) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_USER_PWD, pwd);
        editor.commit();
    }

    public static String getUserPwd(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when nothing has been saved.
        return prefs.getString(PREF_USER_PWD, "");
    }

    public static String getFacebookToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREF_FACEBOOK_TOKEN, "");
    }

    public static void setFacebookToken(Context context, String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_FACEBOOK_TOKEN, token);
        editor.commit();
    }

    public static boolean getUserLogout(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false until setUserLogout stores a value.
        return prefs.getBoolean(PREF_USER_LOGOUT, false);
    }

    public static void setUserLogout(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_USER_LOGOUT, value);
        editor.commit();
    }

    public static boolean isMessageUpdateProfileActive(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so this message counts as active until it is switched off.
        return prefs.getBoolean(PREF_MSG_PROFILE_ACTIVE, true);
    }

    public static void setMessageUpdateProfileActive(Context context, boolean active) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_MSG_PROFILE_ACTIVE, active);
        editor.commit();
    }

    public static boolean isMessageRequestActive(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true as well, so the request message stays active until it is switched off.
        return prefs.getBoolean(PREF_MSG_REQUEST_ACTIVE, true);
    }

    public static void setMessageRequestActive(Context context, boolean active) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_MSG_REQUEST_ACTIVE, active);
        editor.commit();
    }


    public static String getToken() {
        // Uses the application context instead of a passed one, so it works without an activity
        // but needs the application instance to exist.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        return prefs.getString(PREF_PUSH_TOKEN, "");
    }

    public static void setToken(String registrationId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_PUSH_TOKEN, registrationId);
        editor.commit();
    }

    public static int getDeviceId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        // -1 means no device id has been saved yet.
        return prefs.getInt(PREF_DEVICE_ID, -1);
    }

    public static void setDeviceId(int deviceId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_DEVICE_ID, deviceId);
        editor.commit();
    }

    public static int getNotificationId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        return prefs.getInt(PREF_NOTIFICATION_ID, -1);
    }

    /**
     * Returns its argument so a caller can save and use the id in one expression; for example,
     * setNotificationId(5) stores 5 and returns 5.
     */
    public static int setNotificationId(int notificationId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_NOTIFICATION_ID, notificationId);
        editor.commit();
        return notificationId;
    }

    public static int getLastVehicleId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        // -1 means no vehicle has been stored.
        return prefs.getInt(PREF_VEHICLE_ID, -1);
    }

    public static int setLastVehicleId(int vehicleId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_VEHICLE_ID, vehicleId);
        editor.commit();
        return vehicleId;
    }

    public static int getTripsType() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        // Defaults to 1 when no trips type has been stored.
        return prefs.getInt(PREF_TRIPS_TYPE, 1);
    }

    public static int setTripsType(int tripsType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_TRIPS_TYPE, tripsType);
        editor.commit();
        return tripsType;
    }

    public static int getAppVersion() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        // Defaults to 1 when no version has been stored, so the first comparison against a stored
        // version sees 1.
        return prefs.getInt(PREF_APP_VERSION, 1);
    }

    public static int setAppVersion(int appVersion) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_APP_VERSION, appVersion);
        editor.commit();
        return appVersion;
    }


    /**
     * Returns null when no user is stored or when parsing the stored JSON fails; the parse error
     * is only printed.
     */
    public static MMUser getUserData() {
        String strData = "";
        MMUser result = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        strData = prefs.getString(PREF_USER_DATA, "");
        try {
            // An empty stored string means no user was saved, so parsing is skipped and null is
            // returned.
            if(!strData.equalsIgnoreCase("")) {
                result = MapperManager.readValue(strData, MMUser.class);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Stores the user as the string form of toJsonData.
     */
    public static void setUserData(MMUser user) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // A null user or a failing conversion throws inside this try, so nothing is committed and
        // the earlier stored user stays in place.
        try {
            editor.putString(PREF_USER_DATA, user.toJsonData().toString());
            editor.commit();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

}
