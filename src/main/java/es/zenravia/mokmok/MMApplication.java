package es.zenravia.mokmok;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.LruCache;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import es.zenravia.mokmok.model.MMUser;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.PreferenceUtil;

/**
 * The app's state shared by every screen: the logged-in user (kept in step with the one stored
 * by PreferenceUtil, so it is back after a restart), the picture cache, the side menu's selected
 * position, the last vehicle used and whether the trips changed.
 */
public class MMApplication extends Application {

	// Push service project the device registers with.
	private static final String GCM_SENDER_ID = "YOUR_SENDER_ID";
	// PreferenceUtil's key for the stored user; PreferenceUtil has no way to remove it.
	private static final String PREF_USER_DATA = "MokMok_user_data";
	// Held only by apps signed like this one: the screens' broadcasts are sent and received with it.
	public static final String BROADCAST_PERMISSION = "es.zenravia.mokmok.permission.BROADCAST";

	private static MMApplication instance;

	private MMUser userData;
	private MMVehicle lastVehicle;
	private boolean modified = false;
	private int activityPositionSelected = 0;

	// Pictures by URL, up to an eighth of the memory the app may use.
	private LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	public static MMApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		userData = PreferenceUtil.getUserData();
	}

	public MMUser getUserData() {
		return userData;
	}

	/**
	 * Sets the logged-in user and stores it; null removes the stored one.
	 */
	public void setUserData(MMUser user) {
		this.userData = user;
		if (user != null)
			PreferenceUtil.setUserData(user);
		else
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove(PREF_USER_DATA).commit();
	}

	/**
	 * Logout: forgets the user and the stored credentials (mail, password and Facebook token),
	 * so the next start opens the login screen. The push token stays: the logout's token update
	 * still reads it.
	 */
	public void reset() {
		setUserData(null);
		lastVehicle = null;
		PreferenceUtil.setUserMail(this, "");
		PreferenceUtil.setUserPwd(this, "");
		PreferenceUtil.setFacebookToken(this, "");
	}

	public Bitmap getBitmapFromCache(String key) {
		// A missing URL is a cache miss.
		return key == null ? null : bitmapCache.get(key);
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		bitmapCache.put(key, bitmap);
	}

	/**
	 * Analytics stand-in: the screen or event is only logged.
	 */
	public void sendGoogleAnalyticsTrack(String track) {
		Log.i("MokMok", "Analytics track: " + track);
	}

	/**
	 * Registers the device with the push service, stores the registration id and sends it to the
	 * backend for the logged-in user, in the background.
	 */
	public void execGcmRegister(final Activity activity) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String token = GoogleCloudMessaging.getInstance(activity).register(GCM_SENDER_ID);
					PreferenceUtil.setToken(token);
					RESTManager.updateToken(token, PreferenceUtil.getDeviceId(), false);
				} catch (Exception e) {
					Log.e("MokMok", "Error GCM register: " + e.getMessage());
				}
				return null;
			}
		}.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public int getActivityPositionSelected() {
		return activityPositionSelected;
	}

	public void setActivityPositionSelected(int activityPositionSelected) {
		this.activityPositionSelected = activityPositionSelected;
	}

	public MMVehicle getLastVehicle() {
		return lastVehicle;
	}

	public void setLastVehicle(MMVehicle lastVehicle) {
		this.lastVehicle = lastVehicle;
	}
}
