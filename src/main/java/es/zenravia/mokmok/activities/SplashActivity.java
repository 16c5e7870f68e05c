/*
 * Runs the start-up login and routes the user either into the app or to the login screen. onCreate
 * reads the stored mail, password and Facebook token, and makes sure a Facebook session is active.
 * It then picks one path: password login, Facebook login, or the login screen after a delay. Each
 * login task calls the REST login on a background thread and loads favourite addresses and the
 * last vehicle into the application's user data. On success it registers for GCM, may show a
 * profile-completeness dialog, and opens TripsActivity. Every failure path ends in
 * loadLoginActivity. Separately, onResume reports a conversion once per installed versionCode.
 */
package es.zenravia.mokmok.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMAddress;
import es.zenravia.mokmok.model.MMUser;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;
import es.zenravia.mokmok.utils.PreferenceUtil;

import java.util.ArrayList;

public class SplashActivity extends Activity {

	/**
	 * Key in the default shared preferences that holds the versionCode last reported; the -1
	 * default means nothing was reported yet, so the first run always reports.
	 */
	private static final String LAST_RECORDED_VERSION_KEY = "last_recorded_app_version";
	/**
	 * Set once in onCreate and read later by the background tasks, so it must be filled before
	 * either task is started.
	 */
	private String mMail;
	private String mPwd;
	private String mToken;

	/**
	 * Passed both to restoreSession and to open; its call method ignores every state change.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		LoadingIconUtil.startLoading(this);

		Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Sansation_Regular.ttf");
		((TextView) findViewById(R.id.txtSplashLoading)).setTypeface(tf);

		// The isEmpty checks further down call methods on these values directly, so these getters
		// must never return null.
		mMail = PreferenceUtil.getUserMail(getApplicationContext());
		mPwd = PreferenceUtil.getUserPwd(getApplicationContext());
		mToken = PreferenceUtil.getFacebookToken(getApplicationContext());

		// Check for an open session
		Session session = Session.getActiveSession();

		// A new session is built only when none is active yet. Restoring from saved state is tried
		// first, and a fresh Session is the fallback.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
			}

			if (session == null) {
				session = new Session(this);
			}

			Session.setActiveSession(session);

			// CREATED_TOKEN_LOADED means the SDK found a cached token; the session is then opened
			// with the token stored in preferences.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				AccessToken accessToken = AccessToken.createFromExistingAccessToken(mToken, null, null, null, null);
				session.open(accessToken, statusCallback);
			}
		}

		// Precedence: if mail and password are both stored, password login runs even when a token
		// also exists. If neither path applies, LoginActivity opens after 3000 ms.
		if (!mMail.isEmpty() && !mPwd.isEmpty()) {
			execLogin();
		} else if (!mToken.isEmpty()) {
			execLoginFacebook();
		} else {
			int ms = 3000;
			loadLoginActivity(ms);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		try {
			// Example: a saved value of 4 and a current versionCode of 5 means the conversion is
			// reported and 5 is stored. On the next resume 5 > 5 is false, so nothing is reported
			// again. Any exception is only logged.
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int currentVersionNumber = pinfo.versionCode;
			int savedVersionNumber;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(MMApplication.getInstance().getApplicationContext());
			savedVersionNumber = prefs.getInt(LAST_RECORDED_VERSION_KEY, -1);
			if (currentVersionNumber > savedVersionNumber) {
				AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID",
						"YOUR_CONVERSION_LABEL", "0", true);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(LAST_RECORDED_VERSION_KEY, currentVersionNumber);
				// commit writes synchronously, so the new version is stored before onResume
				// returns.
				editor.commit();
			}
		} catch (Exception e) {
			Log.w("MokMok", e.getMessage());
		}
	}

	// Cargando login
	private void loadLoginActivity(int ms) {
		try {
			// The Handler is bound to the calling thread's looper, here the UI thread, so run
			// executes there after ms milliseconds. The finally block closes the splash even if
			// starting LoginActivity throws.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						Intent i = new Intent(SplashActivity.this, LoginActivity.class);
						startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						finish();
					}
				}
			}, ms);
		} catch (Exception e) {
			finish();
		}
	}

	// Realizando login
	@SuppressLint("NewApi")
	private void execLogin() {
		try {
			LoginTask loginTask = new LoginTask();

			// From SDK 11 the task runs on the thread-pool executor instead of the default serial
			// one; older versions use plain execute.
			if (Build.VERSION.SDK_INT >= 11) {
				loginTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loginTask.execute((Void) null);
			}
		} catch (Exception ex) {
			// If the task cannot be started, the user falls back to the login screen after 100 ms.
			ex.printStackTrace();
			loadLoginActivity(100);
		}
	}

	// Login facebook
	@SuppressLint("NewApi")
	private void execLoginFacebook() {
		try {
			FacebookTask facebookTask = new FacebookTask();

			if (Build.VERSION.SDK_INT >= 11) {
				facebookTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				facebookTask.execute((Void) null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			loadLoginActivity(100);
		}
	}

	// Login task
	private class LoginTask extends FewlapsAsyncTask<Void, Object, Integer> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			((TextView) (findViewById(R.id.txtSplashLoading))).setText(getString(R.string.login));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Starts at -1, so if wsLogin throws, onPostExecute sees a negative result and sends
			// the user to login. If a later address or vehicle call throws, the login value
			// already assigned is kept.
			Integer response = -1;
			try {
				response = RESTManager.wsLogin(mMail, mPwd);
				ArrayList<MMAddress> lstAddress = RESTManager.wsGetAddresses();
				if (lstAddress != null) {
					MMApplication.getInstance().getUserData().setAddressesFav(lstAddress);
				}

				// The vehicle is fetched only for a stored id greater than 0.
				if (PreferenceUtil.getLastVehicleId() > 0) {
					MMApplication.getInstance()
							.setLastVehicle(RESTManager.wsGetVehicle(PreferenceUtil.getLastVehicleId()));
				}
			} catch (Exception ex) {
				exception = ex;
			}

			return response;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);

			try {
				// Any non-negative login result counts as success.
				if (result >= 0) {
					MMApplication.getInstance().execGcmRegister(SplashActivity.this);

					MMUser user = MMApplication.getInstance().getUserData();

					// The dialog appears only while the preference flag is on and at least one
					// profile field is missing. A birthday of 0 counts as missing; for example, an
					// empty phone alone triggers the dialog.
					if (PreferenceUtil.isMessageUpdateProfileActive(getApplicationContext())
							&& (user.getBirthday() == 0 || user.getCity().isEmpty() || user.getCountry().isEmpty()
									|| user.getEmail().isEmpty() || user.getName().isEmpty()
									|| user.getPhone().isEmpty() || user.getPostalCode().isEmpty())) {
						showProfileMessage();
					} else {
						initApp(false);
					}
				} else {
					// A failed login waits 1000 ms before showing the login screen.
					loadLoginActivity(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
				loadLoginActivity(100);
			}
		}
	}

	// Login Facebook task
	private class FacebookTask extends FewlapsAsyncTask<Void, Object, Integer> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			((TextView) (findViewById(R.id.txtSplashLoading))).setText(getString(R.string.login));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer response = -1;
			try {

				// Same flow as LoginTask, except that authentication uses the stored Facebook
				// token.
				response = RESTManager.wsLoginFacebook(mToken);

				ArrayList<MMAddress> lstAddress = RESTManager.wsGetAddresses();
				if (lstAddress != null) {
					MMApplication.getInstance().getUserData().setAddressesFav(lstAddress);
				}

				if (PreferenceUtil.getLastVehicleId() > 0) {
					MMApplication.getInstance()
							.setLastVehicle(RESTManager.wsGetVehicle(PreferenceUtil.getLastVehicleId()));
				}
			} catch (Exception ex) {
				exception = ex;
			}

			return response;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);

			try {
				if (result >= 0) {
					MMApplication.getInstance().execGcmRegister(SplashActivity.this);

					MMUser user = MMApplication.getInstance().getUserData();

					if (PreferenceUtil.isMessageUpdateProfileActive(getApplicationContext())
							&& (user.getBirthday() == 0 || user.getCity().isEmpty() || user.getCountry().isEmpty()
									|| user.getEmail().isEmpty() || user.getName().isEmpty()
									|| user.getPhone().isEmpty() || user.getPostalCode().isEmpty())) {
						showProfileMessage();
					} else {
						initApp(false);
					}
				} else {
					loadLoginActivity(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
				loadLoginActivity(100);
			}
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
		}

	}

	// Profile message
	private void showProfileMessage() {

		// If the box is ticked when either button is pressed, the profile prompt is turned off for
		// later launches.
		View checkBoxView = View.inflate(this, R.layout.checkbox, null);
		final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		checkBox.setText(getString(R.string.msg_profile_empty_cb));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.alert));
		// Not cancelable, so one of the two buttons must be pressed. OK opens TripsActivity with
		// openProfile true; Cancel passes false.
		builder.setMessage(getString(R.string.msg_profile_empty)).setView(checkBoxView).setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (checkBox.isChecked()) {
							PreferenceUtil.setMessageUpdateProfileActive(getApplicationContext(), false);
						}
						initApp(true);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (checkBox.isChecked()) {
							PreferenceUtil.setMessageUpdateProfileActive(getApplicationContext(), false);
						}
						initApp(false);
					}
				}).show();
	}

	/**
	 * finish removes the splash from the back stack once TripsActivity has started. If starting it
	 * throws, the user goes to the login screen instead.
	 */
	private void initApp(boolean showProfile) {

		try {
			Intent tripActivity = new Intent(this, TripsActivity.class);
			tripActivity.putExtra("openProfile", showProfile);
			startActivity(tripActivity);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			loadLoginActivity(100);
		}
	}
}
