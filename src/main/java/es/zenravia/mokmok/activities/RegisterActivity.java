/*
 * Collects sign-up data either from a validated form or from an opened Facebook session, then
 * hands it to a background task that calls the REST layer. One shared click listener routes the
 * clicks: the form button runs attemptRegister, and the Facebook button locks the view and opens a
 * session whose status callback sets mToken. The task reads mToken, mMail, mPwd and mName from the
 * activity's fields, so they must be set before execRegister runs. lockView brackets each wait
 * with the loading overlay. A non-negative result closes the screen with RESULT_OK, and a negative
 * one unlocks the form and goes to showError.
 */
package es.zenravia.mokmok.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.Arrays;

/**
 * Registration screen with two paths, a mail form and a Facebook login. Both end in execRegister,
 * which makes the account through the Facebook session's token when one opened here, and from
 * mMail, mPwd and mName otherwise.
 */
public class RegisterActivity extends BaseFragmentActivity {
	private EditText edtRegisterPwd, edtRegisterMail, edtRegisterPwdRepeat, edtRegisterName;
	private CheckBox cbRegisterRights;
	private View lLayoutRegisterButton, lLayoutRegisterFacebook;
	private TextView txtRegisterButton, txtTerms;
	private ImageView imgBack;
	// Facebook
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	// Mail register
	private String mMail, mPwd, mPwdRepeat, mName;
	/**
	 * Set only by the session callback and never cleared here, so once it is non-null any later
	 * execRegister in this activity takes the Facebook endpoint, even when started from the form
	 * button.
	 */
	private String mToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// Controles.
		initComponents();

		// Listeners.
		initListeners();

		((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.register_title));

		// Analíticas
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Registro");
	}

	@Override
	protected void initComponents() {

		// The shared header shows a back arrow here instead of the menu icon.
		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);

		lLayoutRegisterButton = findViewById(R.id.lLayoutRegisterButton);
		lLayoutRegisterFacebook = findViewById(R.id.lLayoutRegisterFacebook);

		edtRegisterPwd = (EditText) findViewById(R.id.edtRegisterPwd);
		edtRegisterMail = (EditText) findViewById(R.id.edtRegisterMail);
		edtRegisterPwdRepeat = (EditText) findViewById(R.id.edtRegisterPwdRepeat);
		edtRegisterName = (EditText) findViewById(R.id.edtRegisterName);

		txtRegisterButton = (TextView) findViewById(R.id.txtRegisterButton);

		cbRegisterRights = (CheckBox) findViewById(R.id.cbRegisterRights);
		txtTerms = (TextView) findViewById(R.id.txtTerms);

		// Fuentes
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		txtRegisterButton.setTypeface(face);
		((TextView) findViewById(R.id.txtTitle)).setTypeface(face);

		// The same variable is reused for the regular face, so the bold face must be applied
		// before this reassignment.
		face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		cbRegisterRights.setTypeface(face);
		txtTerms.setTypeface(face);
	}

	@Override
	protected void initListeners() {

		lLayoutRegisterButton.setOnClickListener(defaultClickListener);
		lLayoutRegisterFacebook.setOnClickListener(defaultClickListener);
		imgBack.setOnClickListener(defaultClickListener);

		// The terms text is wrapped in an anchor, and LinkMovementMethod is what makes a tap on it
		// open the link.
		txtTerms.setText(Html.fromHtml("<a href=\"http://www.rideshare.example/condiciones.html\">" + getString(R.string.register_rights) + "</a>"));
		txtTerms.setClickable(true);
		txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * One listener serves all three clickable views and dispatches on the view id; any other id
	 * falls into the no-op default.
	 */
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.lLayoutRegisterButton:
				// Registro con mail
				attemptRegister();
				break;

			case R.id.lLayoutRegisterFacebook:
				// Registro con facebook
				lockView(true);
				// The view is locked before the session opens. SessionStatusCallback unlocks it
				// only when the session is not opened; otherwise it stays locked through
				// RegisterTask until the result arrives.
				onClickFacebookLogin();
				break;

			case R.id.imgBack:
				// Volver atras
				onBackPressed();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Attaching the callback on start and detaching it on stop limits status handling to while
		// the activity is visible; both steps are skipped when no session exists yet.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().addCallback(statusCallback);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().removeCallback(statusCallback);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the login screen's result to the active session so it can finish opening and
		// fire statusCallback. The active session is dereferenced directly, so one must have been
		// set, as onClickFacebookLogin does.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the active session's state into the bundle so a recreated activity can restore
		// it.
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	/**
	 * Disables the text fields, both register buttons and the back arrow while locked, and toggles
	 * the loading overlay. It is called with true before each network step and with false when a
	 * step fails.
	 */
	private void lockView(boolean locked) {
		lLayoutRegisterButton.setEnabled(!locked);
		edtRegisterPwd.setEnabled(!locked);
		edtRegisterMail.setEnabled(!locked);
		edtRegisterPwdRepeat.setEnabled(!locked);
		edtRegisterName.setEnabled(!locked);
		lLayoutRegisterFacebook.setEnabled(!locked);
		lLayoutRegisterButton.setEnabled(!locked);
		imgBack.setEnabled(!locked);

		if (!locked) {
			// Apagar gif
			LoadingIconUtil.stopLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			// Cargando gif
			LoadingIconUtil.startLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	// Facebook login
	private void onClickFacebookLogin() {
		// Reuses the active session or creates one, then makes it active. A session with a cached
		// token, or one neither opened nor closed, is opened for read with the profile, friends
		// and email permissions. An opened or closed session goes through openActiveSession with
		// the login UI allowed. All three branches report to statusCallback.
		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(this);
		}
		Session.setActiveSession(session);
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			session.openForRead(new Session.OpenRequest(this).setPermissions(
					Arrays.asList("public_profile", "user_friends", "email")).setCallback(statusCallback));
		} else if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setPermissions(
					Arrays.asList("public_profile", "user_friends", "email")).setCallback(statusCallback));
		} else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	// ----------------------------------------------------------
	// Facebook methods.
	// ----------------------------------------------------------
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			// Any status change lands here. An opened session starts registration, and any other
			// state only unlocks the form so the user can try again.
			if (session.isOpened()) {
				// The profile request runs on its own and only shows the name and id in a toast;
				// registration below does not wait for it and uses only the token.
				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
					private String profileName = null;
					private String user_ID = null;

					@Override
					public void onCompleted(GraphUser user, Response response) {
						// Ignores answers that arrive without a user or for a session that is no
						// longer the active one.
						if ((session == Session.getActiveSession()) && (user != null)) {
							user_ID = user.getId();
							profileName = user.getName();
							Toast.makeText(getApplicationContext(), "Name: " + profileName + "\nUserID: " + user_ID,
									Toast.LENGTH_LONG).show();
						}
					}
				});
				Request.executeBatchAsync(request);

				// Sesion de facebook abierta. Registramos
				mToken = session.getAccessToken();
				// mToken is assigned first because RegisterTask chooses the Facebook endpoint by
				// whether it is non-null.
				execRegister();
			} else {
				lockView(false);
			}
		}
	}

	// ----------------------------------------------------------
	// Mail register methods.
	// ----------------------------------------------------------
	public void attemptRegister() {

		// Reset errors.
		edtRegisterMail.setError(null);
		edtRegisterName.setError(null);
		edtRegisterPwd.setError(null);
		edtRegisterPwdRepeat.setError(null);
		cbRegisterRights.setError(null);

		// Store values at the time of the register attempt.
		mName = edtRegisterName.getText().toString();
		mMail = edtRegisterMail.getText().toString();
		mPwd = edtRegisterPwd.getText().toString();
		mPwdRepeat = edtRegisterPwdRepeat.getText().toString();

		// cancel records any failure, while focusView ends on the field of the last failing check,
		// so lower checks win the focus. For an empty name and a malformed mail, both fields show
		// errors and focus lands on the mail field.
		boolean cancel = false;
		View focusView = null;

		// Check for a valid repeat password
		if (TextUtils.isEmpty(mPwdRepeat)) {
			edtRegisterPwdRepeat.setError(getString(R.string.error_field_required));
			focusView = edtRegisterPwdRepeat;
			cancel = true;
		} else if (mPwd.length() < 5) {
			// Length is checked only when the repeat field is filled, so with an empty repeat a
			// short password gets no length error. The minimum 5 is both compared and passed into
			// the format string, so the two must change together.
			edtRegisterPwd.setError(String.format(getString(R.string.error_pwd_short), 5));
			focusView = edtRegisterPwd;
			cancel = true;
		} else if (!mPwdRepeat.contentEquals(mPwd)) {
			edtRegisterPwdRepeat.setError(getString(R.string.error_invalid_pwd_repeat));
			focusView = edtRegisterPwdRepeat;
			cancel = true;
		}

		// Check for a valid password
		if (TextUtils.isEmpty(mPwd)) {
			// An empty password replaces any length error the block above put on the same field
			// with the required message.
			edtRegisterPwd.setError(getString(R.string.error_field_required));
			focusView = edtRegisterPwd;
			cancel = true;
		}

		// Check for a valid name
		if (TextUtils.isEmpty(mName)) {
			edtRegisterName.setError(getString(R.string.error_field_required));
			focusView = edtRegisterName;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(mMail)) {
			edtRegisterMail.setError(getString(R.string.error_field_required));
			focusView = edtRegisterMail;
			cancel = true;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(mMail).matches()) {
			edtRegisterMail.setError(getString(R.string.error_invalid_mail));
			focusView = edtRegisterMail;
			cancel = true;
		}

		// An unchecked terms box also cancels the attempt, and focus is sent to the mail field.
		if (!cbRegisterRights.isChecked()) {
			cbRegisterRights.setError(getString(R.string.error_field_required));
			focusView = edtRegisterMail;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt registration and focus a form field with an error.
			focusView.requestFocus();
		} else {
			// Registro por mail
			execRegister();
		}
	}

	/**
	 * Launches the asynchronous registration task.
	 */
	@SuppressLint("NewApi")
	private void execRegister() {
		// Each call builds a new task, which reads mToken and the stored form values on its
		// background thread.
		RegisterTask mAuthTask = new RegisterTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mAuthTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mAuthTask.execute((Void) null);
		}
	}

	/**
	 * The Integer result decides in onPostExecute whether the screen closes or the form reopens.
	 */
	private class RegisterTask extends FewlapsAsyncTask<Void, Object, Integer> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The lock set here is released only on a negative result or an exception in
			// onPostExecute; on success the activity finishes while still locked.
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The value -1 stays when the call throws. Any result of 0 or more counts as
			// success, and a negative one is handed to showError as an error code.
			Integer response = -1;
			try {
				response = mToken != null ? RESTManager.wsLoginFacebook(mToken) : RESTManager.wsRegister(mMail, mPwd, mName);
			} catch (Exception e) {
				exception = e;
			}
			return response;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				// A null result would throw when unboxed here and fall into the catch, which only
				// unlocks the form.
				if (result >= 0) {
					setResult(RESULT_OK);
					finish();
				} else {
					lockView(false);
					showError(result, null);
				}

			} catch (Exception e) {
				lockView(false);
			}
		}
	}
}
