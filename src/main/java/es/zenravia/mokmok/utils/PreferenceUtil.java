package es.zenravia.mokmok.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.model.MMUser;
import es.zenravia.mokmok.service.MapperManager;

public class PreferenceUtil {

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

    public static void setUserMail(Context context, String message) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor scoresEditor = myScores.edit();
        scoresEditor.putString(PREF_USER_MAIL, message);
        scoresEditor.commit();
    }

    public static String getUserMail(Context context) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(context);
        return myScores.getString(PREF_USER_MAIL, "");
    }

    public static void setUserPwd(Context context, String message) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor scoresEditor = myScores.edit();
        scoresEditor.putString(PREF_USER_PWD, message);
        scoresEditor.commit();
    }

    public static String getUserPwd(Context context) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(context);
        return myScores.getString(PREF_USER_PWD, "");
    }

    public static String getFacebookToken(Context context) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(context);
        return myScores.getString(PREF_FACEBOOK_TOKEN, "");
    }

    public static void setFacebookToken(Context context, String token) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor scoresEditor = myScores.edit();
        scoresEditor.putString(PREF_FACEBOOK_TOKEN, token);
        scoresEditor.commit();
    }

    public static boolean getUserLogout(Context context) {
        boolean value = false;
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(context);
        value = myScores.getBoolean(PREF_USER_LOGOUT, false);
        return value;
    }

    public static void setUserLogout(Context context, boolean value) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor scoresEditor = myScores.edit();
        scoresEditor.putBoolean(PREF_USER_LOGOUT, value);
        scoresEditor.commit();
    }

    public static boolean isMessageUpdateProfileActive(Context context) {
        boolean message = false;
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(context);
        message = myScores.getBoolean(PREF_MSG_PROFILE_ACTIVE, true);
        return message;
    }

    public static void setMessageUpdateProfileActive(Context context, boolean active) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor scoresEditor = myScores.edit();
        scoresEditor.putBoolean(PREF_MSG_PROFILE_ACTIVE, active);
        scoresEditor.commit();
    }

    public static boolean isMessageRequestActive(Context context) {
        boolean active = false;
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(context);
        active = myScores.getBoolean(PREF_MSG_REQUEST_ACTIVE, true);
        return active;
    }

    public static void setMessageRequestActive(Context context, boolean active) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor scoresEditor = myScores.edit();
        scoresEditor.putBoolean(PREF_MSG_REQUEST_ACTIVE, active);
        scoresEditor.commit();
    }


    public static String getToken() {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        return myScores.getString(PREF_PUSH_TOKEN, "");
    }

    public static void setToken(String registrationId) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor scoresEditor = myScores.edit();
        scoresEditor.putString(PREF_PUSH_TOKEN, registrationId);
        scoresEditor.commit();
    }

    public static int getDeviceId() {
        int deviceId = -1;
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        deviceId = myScores.getInt(PREF_DEVICE_ID, -1);
        return deviceId;
    }

    public static void setDeviceId(int deviceId) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor scoresEditor = myScores.edit();
        scoresEditor.putInt(PREF_DEVICE_ID, deviceId);
        scoresEditor.commit();
    }

    public static int getNotificationId() {
        int notificationId = -1;
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        notificationId = myScores.getInt(PREF_NOTIFICATION_ID, -1);
        return notificationId;
    }

    public static int setNotificationId(int notificationId) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor scoresEditor = myScores.edit();
        scoresEditor.putInt(PREF_NOTIFICATION_ID, notificationId);
        scoresEditor.commit();
        return notificationId;
    }

    public static int getLastVehicleId() {
        int vehicleId = -1;
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        vehicleId = myScores.getInt(PREF_VEHICLE_ID, -1);
        return vehicleId;
    }

    public static int setLastVehicleId(int vehicleId) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor scoresEditor = myScores.edit();
        scoresEditor.putInt(PREF_VEHICLE_ID, vehicleId);
        scoresEditor.commit();
        return vehicleId;
    }

    public static int getTripsType() {
        int tripsType = 1;
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        tripsType = myScores.getInt(PREF_TRIPS_TYPE, 1);
        return tripsType;
    }

    public static int setTripsType(int tripsType) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor scoresEditor = myScores.edit();
        scoresEditor.putInt(PREF_TRIPS_TYPE, tripsType);
        scoresEditor.commit();
        return tripsType;
    }

    public static int getAppVersion() {
        int appVersion = 1;
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        appVersion = myScores.getInt(PREF_APP_VERSION, 1);
        return appVersion;
    }

    public static int setAppVersion(int appVersion) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor scoresEditor = myScores.edit();
        scoresEditor.putInt(PREF_APP_VERSION, appVersion);
        scoresEditor.commit();
        return appVersion;
    }


    public static MMUser getUserData() {
        String strData = "";
        MMUser result = null;
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        strData = myScores.getString(PREF_USER_DATA, "");
        try {
            if(!strData.equalsIgnoreCase("")) {
                result = MapperManager.readValue(strData, MMUser.class);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static void setUserData(MMUser user) {
        SharedPreferences myScores = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor scoresEditor = myScores.edit();
        try {
            scoresEditor.putString(PREF_USER_DATA, user.toJsonData().toString());
            scoresEditor.commit();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

}
