/*
 * Signs the user in either with a mail and password or with a Facebook session, then checks the
 * stored profile and either opens the trips screen or just closes. onCreate restores or reopens a
 * saved Facebook session, and every session change, through the shared statusCallback or
 * onActivityResult, ends in updateView(true), which starts FacebookTask once the session is open.
 * LoginTask, FacebookTask and RecoveryPwdTask make their REST calls off the main thread, lock the
 * form while they run and unlock it when they finish. The fields mMail, mPwd, mToken and
 * mRecoveryPwd carry input from the UI thread to those tasks, so each must be set before its task
 * starts.
 */
package es.zenravia.mokmok.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMAddress;
import es.zenravia.mokmok.model.MMUser;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.ErrorCodeUtils;
import es.zenravia.mokmok.utils.LoadingIconUtil;
import es.zenravia.mokmok.utils.PreferenceUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Pantalla de login (mail y password)
 */
public class LoginActivity extends BaseFragmentActivity {

    private static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends?access_token=";

    private View lLayoutLoginFacebook, lLayoutLoginRegister;
    private EditText edtLoginPwd, edtLoginMail;
    private TextView txtLoginTitle, txtLoginRemember, txtLoginRegister, txtLoginButton, txtLoginMail, txtLoginPwd, txtLoginFacebook, txtLoginSkip;

    /**
     * Read by LoginTask (mail, password) and FacebookTask (token) in the background, so they are
     * filled on the UI thread before the task starts.
     */
    private String mToken, mPwd, mMail;

    /**
     * Last text typed in the recovery dialog, kept so that a dialog reopened after a validation
     * error still shows it; RecoveryPwdTask sends it and clears it when it finishes.
     */
    private String mRecoveryPwd;
    /**
     * One shared instance, so the callback added in onStart and removed in onStop is the same
     * object passed to the open requests.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    /**
     * True when this screen is the app's entry point; it decides whether skip and a successful
     * login start TripsActivity and whether back sends the finish broadcast.
     */
    private boolean initScreen = true;
    /**
     * One-shot guards: updateView runs on every resume and status change, so these keep the
     * automatic Facebook login and the FacebookTask launch to once per activity instance.
     */
    private boolean firstLoginFB = true, firstLoginOpenedFB = true;

    /**
     * Set only from the Graph "me" callback, so it may still be null while FacebookTask is
     * running.
     */
    private String profileName;
    private String user_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // A missing extra counts as true, so a plain launch behaves as the entry screen.
        initScreen = getIntent().getBooleanExtra("initScreen", true);
        MMApplication.getInstance().setActivityPositionSelected(12);

        findViewById(R.id.imgMenu).setVisibility(View.GONE);
        findViewById(R.id.txtTitle).setVisibility(View.GONE);
        findViewById(R.id.imgLogoText).setVisibility(View.VISIBLE);

        // Only when a Facebook token has been saved: with no active session it is restored from
        // the saved bundle or created anew, and if the cached token was loaded
        // (CREATED_TOKEN_LOADED) it is opened for reading with the same permissions as a manual
        // Facebook login, so the status callback can finish the login without user input.
        if (PreferenceUtil.getFacebookToken(getApplicationContext()) != "") {
            Session session = Session.getActiveSession();
            if (session == null) {
                if (savedInstanceState != null) {
                    session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
                }
                if (session == null) {
                    session = new Session(this);
                }
                Session.setActiveSession(session);
                if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                    session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList("public_profile", "user_friends", "email")).setCallback(statusCallback));
                }
            }
        }
        // When another screen opened this one (initScreen false), the user is told through
        // showError why a login is needed.
        if (!initScreen)
            showError(getString(R.string.msg_login_info));

        MMApplication.getInstance().sendGoogleAnalyticsTrack("Inicio de sesi\u00f3n");

    }

    @Override
    protected void initComponents() {
        super.initComponents();

        lLayoutLoginFacebook = findViewById(R.id.lLayoutLoginFacebook);
        lLayoutLoginRegister = findViewById(R.id.lLayoutLoginRegister);

        edtLoginPwd = (EditText) findViewById(R.id.edtLoginPwd);
        edtLoginMail = (EditText) findViewById(R.id.edtLoginMail);
        txtLoginRemember = (TextView) findViewById(R.id.txtLoginRemember);
        txtLoginPwd = (TextView) findViewById(R.id.txtLoginPwd);
        txtLoginMail = (TextView) findViewById(R.id.txtLoginMail);
        txtLoginRegister = (TextView) findViewById(R.id.txtLoginRegister);
        txtLoginButton = (TextView) findViewById(R.id.txtLoginButton);
        txtLoginFacebook = (TextView) findViewById(R.id.txtLoginFacebook);
        txtLoginSkip = (TextView) findViewById(R.id.txtLoginSkip);

        // Bold face for the labels, buttons and title; the regular face below applies only to the
        // password recovery link.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
        txtLoginPwd.setTypeface(face);
        txtLoginMail.setTypeface(face);
        txtLoginRegister.setTypeface(face);
        txtLoginButton.setTypeface(face);
        txtLoginFacebook.setTypeface(face);
        txtLoginSkip.setTypeface(face);
        txtLoginTitle = ((TextView) findViewById(R.id.txtLoginTitle));
        txtLoginTitle.setTypeface(face);

        face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
        txtLoginRemember.setTypeface(face);

    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Every clickable view shares one listener, which dispatches on the view id.
        lLayoutLoginRegister.setOnClickListener(defaultClickListener);
        txtLoginButton.setOnClickListener(defaultClickListener);
        lLayoutLoginFacebook.setOnClickListener(defaultClickListener);
        txtLoginSkip.setOnClickListener(defaultClickListener);
        txtLoginRemember.setOnClickListener(defaultClickListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The callback is attached only while the activity is visible and removed in onStop, so
        // session changes in the background do not touch this screen.
        if (Session.getActiveSession() != null)
            Session.getActiveSession().addCallback(statusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Session.getActiveSession() != null)
            Session.getActiveSession().removeCallback(statusCallback);
    }

    @Override
    public void onBackPressed() {
        // On the entry screen back sends the finish broadcast, limited to receivers holding the
        // app's broadcast permission, and closes with a fade; otherwise it simply returns to the
        // caller.
        if (initScreen) {
            Intent i = new Intent("es.zenravia.mokmok.broadcast.finish");
            this.sendBroadcast(i, MMApplication.BROADCAST_PERMISSION);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the form from stored credentials on every resume; with nothing stored it falls
        // into the Facebook branch of updateView.
        updateView(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code used to open RegisterActivity; a RESULT_OK from there counts as
        // a login and goes straight to the profile check.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                if (Session.getActiveSession() != null)
                    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
                checkFieldsAndLaunchApp();
            }
        } else if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            // The Facebook login screen's result must reach the session so it can finish opening;
            // on success updateView(true) goes on to the Facebook login.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                updateView(true);
            }
        } else {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Stored so that restoreSession in onCreate can rebuild the session after the activity is
        // recreated.
        Session.saveSession(session, outState);
    }

    /**
     * With facebook false and both a stored mail and password, only fills the form and makes no
     * login call. Otherwise it follows the Facebook session: if it is open and this is the first
     * time, it takes the token, fires a Graph "me" request and starts FacebookTask. If it is
     * closed and this is the first time, it starts the Facebook login itself. In the other cases
     * it just unlocks the form. Any exception is logged and the view is left as it is.
     */
    private synchronized void updateView(boolean facebook) {
        try {
            if (!facebook && !PreferenceUtil.getUserMail(getApplicationContext()).isEmpty() && !PreferenceUtil.getUserPwd(getApplicationContext()).isEmpty()) {
                // Datos almacenados
                mMail = PreferenceUtil.getUserMail(getApplicationContext());
                edtLoginMail.setText(mMail);
                mPwd = PreferenceUtil.getUserPwd(getApplicationContext());
                edtLoginPwd.setText(mPwd);

            } else {

                Session session = Session.getActiveSession();
                // Trace: the Facebook dialog returns OK, onActivityResult calls updateView(true),
                // the session is open and the flag is still true, so the flag is cleared and
                // FacebookTask starts; later callbacks with the same open state take the else
                // branch and only unlock the form.
                if (session.getState().isOpened() && firstLoginOpenedFB) {
                    firstLoginOpenedFB = false;
                    // Datos de Facebook
                    mToken = session.getAccessToken();
                    Request request = Request.newMeRequest(
                            session, new Request.GraphUserCallback() {
                        // callback after Graph API response with user object
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            // Results are dropped if another session became active while the
                            // request was in flight.
                            if (session == Session.getActiveSession()) {
                                if (user != null) {
                                    user_ID = user.getId();
                                    profileName = user.getName();
                                }
                            }
                        }
                    }
                    );

                    // The Graph request and FacebookTask run side by side; FacebookTask only needs
                    // mToken and does not wait for user_ID or profileName.
                    Request.executeBatchAsync(request);
                    execLoginFacebook();
                } else {
                    if (session.getState().isClosed() && firstLoginFB) {
                        firstLoginFB = false;
                        onClickFacebookLogin();
                    }
                    lockView(false);
                }
            }
        } catch (Exception e) {
            Log.e("MokMok", "Error update login view: " + e.getMessage());
        }
    }

    /**
     * Enables or disables the form inputs and buttons together and shows or hides the loading
     * overlay with its spinning icon.
     */
    private void lockView(boolean locked) {
        lLayoutLoginFacebook.setEnabled(!locked);
        lLayoutLoginRegister.setEnabled(!locked);
        edtLoginPwd.setEnabled(!locked);
        edtLoginMail.setEnabled(!locked);
        txtLoginButton.setEnabled(!locked);
        txtLoginSkip.setEnabled(!locked);
        if (!locked) {
            LoadingIconUtil.stopLoading(findViewById(R.id.imgLoading));
            findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
        } else {
            LoadingIconUtil.startLoading(findViewById(R.id.imgLoading));
            findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Diálogo para la recuperacion de contraseña
     */
    protected void showDialogRecoveryPwd(String message) {
        // A null message shows no field error. On invalid input the method calls itself again with
        // the error text, building a new dialog that is prefilled from mRecoveryPwd. A valid mail
        // hides the keyboard and starts RecoveryPwdTask, which sends mRecoveryPwd.
        View promptsView = LayoutInflater.from(this).inflate(R.layout.recovery_pwd_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.user_input);
        userInput.setText(mRecoveryPwd);
        userInput.setSelection(userInput.length());
        userInput.setError(message);

        alertDialogBuilder.setTitle(getString(R.string.login_recover_title));

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String user_text = userInput.getText().toString();
                                // Saved before validation so the dialog reopened for an error
                                // keeps what was typed.
                                mRecoveryPwd = user_text;
                                if (TextUtils.isEmpty(user_text)) {
                                    showDialogRecoveryPwd(getString(R.string.error_field_required));
                                } else if (!Patterns.EMAIL_ADDRESS.matcher(user_text).matches()) {
                                    showDialogRecoveryPwd(getString(R.string.error_invalid_mail));
                                } else {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(userInput.getWindowToken(), 0);
                                    RecoveryPwdTask task = new RecoveryPwdTask();
                                    // From API 11 the task goes to the thread pool executor so it
                                    // runs in parallel instead of queueing on the serial default
                                    // executor; older versions use execute.
                                    if (Build.VERSION.SDK_INT >= 11)
                                        task.executeOnExecutor(RecoveryPwdTask.THREAD_POOL_EXECUTOR);
                                    else
                                        task.execute((Void) null);
                                }

                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(userInput.getWindowToken(), 0);
                                dialog.dismiss();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Manejador de eventos clicks por defecto
     */
    private View.OnClickListener defaultClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Register opens RegisterActivity for result 1001; Facebook locks the form before
            // starting the login; skip opens TripsActivity only on the entry screen, and otherwise
            // just closes back to the caller.
            switch (v.getId()) {
                case R.id.lLayoutLoginRegister:
                    Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                    startActivityForResult(intent, 1001);
                    overridePendingTransition(R.anim.enter_down, R.anim.nothing);
                    break;
                case R.id.txtLoginButton:
                    attemptLogin();
                    break;
                case R.id.lLayoutLoginFacebook:
                    lockView(true);
                    onClickFacebookLogin();
                    break;
                case R.id.txtLoginSkip:
                    if (initScreen) {
                        Intent in = new Intent(LoginActivity.this, TripsActivity.class);
                        startActivity(in);
                    }
                    finish();
                    break;
                case R.id.txtLoginRemember:
                    showDialogRecoveryPwd(null);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Reset errors.
        edtLoginMail.setError(null);
        // Clears errors left from the previous attempt so only the current problems are shown.
        edtLoginPwd.setError(null);

        // Store values at the time of the login attempt.
        mMail = edtLoginMail.getText().toString();
        mPwd = edtLoginPwd.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(mPwd)) {
            edtLoginPwd.setError(getString(R.string.error_field_required));
            focusView = edtLoginPwd;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(mMail)) {
            edtLoginMail.setError(getString(R.string.error_field_required));
            focusView = edtLoginMail;
            cancel = true;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mMail).matches()) {
            edtLoginMail.setError(getString(R.string.error_invalid_mail));
            focusView = edtLoginMail;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            execLogin();

        }
    }

    /**
     * Login de usuario en el sitema mediante un task asincrono
     */
    private class LoginTask extends
            FewlapsAsyncTask<Void, Object, Integer> {

        /**
         * Stores a thrown exception; onPostExecute decides only from the returned code.
         */
        private Exception exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            lockView(true);

        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Stays -1 (failure) if wsLogin throws; if wsLogin succeeds and a later call throws,
            // its code has already been stored, so the login still counts as successful.
            int response = -1;

            try {
                response = RESTManager.wsLogin(mMail, mPwd);
                ArrayList<MMAddress> addresses = RESTManager.wsGetAddresses();
                if (addresses != null) {
                    MMApplication.getInstance().getUserData().setAddressesFav(addresses);
                }
                // The last vehicle is fetched only when a positive id has been stored.
                if (PreferenceUtil.getLastVehicleId() > 0) {
                    MMApplication.getInstance().setLastVehicle(RESTManager.wsGetVehicle(PreferenceUtil.getLastVehicleId()));
                }
            } catch (Exception e) {
                exception = e;
            }

            return response;

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            try {
                // A non-negative code means success; a negative one is turned into a message by
                // ErrorCodeUtils and shown in an alert.
                if (result >= 0) {
                    checkFieldsAndLaunchApp();
                } else {
                    lockView(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setCancelable(true);
                    builder.setTitle(getString(android.R.string.dialog_alert_title));
                    builder.setMessage(ErrorCodeUtils.getErrorMessage(getBaseContext(), result, null));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The dialog is shown only if the activity is still alive, since showing one
                    // on a finishing activity's window can fail.
                    if (!isFinishing())
                        builder.show();
                }
            } catch (Exception e) {
                Log.e("MokMok", "Error login: " + e.getMessage());
            } finally {
                // Runs on every path, including after checkFieldsAndLaunchApp has started the next
                // screen.
                lockView(false);
            }
        }

    }

    /**
     * Login de usuario en el sitema mediante Facebook
     */
    private class FacebookTask extends
            FewlapsAsyncTask<Void, Object, Integer> {

        private Exception exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            lockView(true);

        }

        @Override
        protected Integer doInBackground(Void... params) {
            int response = -1;

            try {
                // Logs in with the Facebook access token that updateView copied from the open
                // session.
                response = RESTManager.wsLoginFacebook(mToken);

                // Recuperamos las direcciones favoritas del usuario
                ArrayList<MMAddress> addresses = RESTManager.wsGetAddresses();
                if (addresses != null) {
                    MMApplication.getInstance().getUserData().setAddressesFav(addresses);
                }
                // Si tenemos el id ultimo vehiculo seleccionado lo recuperamos
                if (PreferenceUtil.getLastVehicleId() > 0) {
                    MMApplication.getInstance().setLastVehicle(RESTManager.wsGetVehicle(PreferenceUtil.getLastVehicleId()));
                }

            } catch (Exception e) {
                exception = e;
            }
            return response;

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            try {
                if (result >= 0) {
                    // Registramos el token GCM en la plataforma
                    MMApplication.getInstance().execGcmRegister(LoginActivity.this);
                    checkFieldsAndLaunchApp();
                } else {
                    lockView(false);
                    // A negative code is shown through the base screen's error display instead of
                    // an alert built here.
                    showError(result, null);
                }
            } catch (Exception e) {
                Log.e("MokMok", "Error FBlogin: " + e.getMessage());
            } finally {
                lockView(false);
            }
        }

    }

    /**
     * Recuperar password
     */
    private class RecoveryPwdTask extends
            FewlapsAsyncTask<Void, Object, Integer> {

        private Exception exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            lockView(true);

        }

        @Override
        protected Integer doInBackground(Void... params) {
            int response = -1;

            try {
                // Sends the mail typed in the recovery dialog; -1 remains if the call throws.
                response = RESTManager.wsRecoveryPwd(mRecoveryPwd);

            } catch (Exception e) {
                exception = e;
            }
            return response;

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                // Cleared whatever the outcome, so the next recovery dialog opens empty.
                mRecoveryPwd = "";
                if (result >= 0) {
                    // Mostramos mensaje de aviso
                    Toast.makeText(getApplicationContext(), getString(R.string.login_remember_msg), Toast.LENGTH_LONG).show();
                } else {
                    showError(result, null);
                }
            } catch (Exception e) {
                Log.e("MokMok", "Error recover password: " + e.getMessage());
            } finally {
                lockView(false);
            }
        }

    }

    /**
     * Ejecuta la actividad para realizar el login del usuario
     */
    @SuppressLint("NewApi")
    private void execLogin() {

        // Same executor choice as the recovery dialog: thread pool on API 11 and later, execute
        // before that.
        LoginTask task = new LoginTask();
        if (Build.VERSION.SDK_INT >= 11)
            task.executeOnExecutor(LoginTask.THREAD_POOL_EXECUTOR);
        else
            task.execute((Void) null);

    }

    /**
     * Ejecuta la actividad para realizar el login del usuario a traves de Facebook
     */
    @SuppressLint("NewApi")
    private void execLoginFacebook() {
        FacebookTask task = new FacebookTask();
        if (Build.VERSION.SDK_INT >= 11)
            task.executeOnExecutor(FacebookTask.THREAD_POOL_EXECUTOR);
        else
            task.execute((Void) null);
    }

    /**
     * Every session change, whatever its state or error, goes to updateView(true), which skips the
     * stored-credentials branch.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            updateView(true);
        }
    }

    /**
     * First logs, under the "KeyHash:" tag, the Base64 SHA digest of each certificate the package
     * is signed with; a lookup or digest failure is only printed and the login goes on. A session
     * that exists but is neither opened nor closed is opened for reading with the profile, friends
     * and email permissions; in every other case openActiveSession builds a new session with the
     * login UI allowed. Either way the result comes back through statusCallback.
     */
    private void onClickFacebookLogin() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("es.zenravia.mokmok", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        Session session = Session.getActiveSession();
        if (session != null && !session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList("public_profile", "user_friends", "email"))
                    .setCallback(statusCallback));
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }
    }

    /**
     * Dialogo con los mensajes de actualización de perfil
     */
    private void showProfileMessage() {
        // The checkbox listener does nothing; its state is read only when one of the buttons is
        // pressed.
        View checkBoxView = View.inflate(this, R.layout.checkbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        checkBox.setText(getString(R.string.msg_profile_empty_cb));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.alert));
        builder.setMessage(getString(R.string.msg_profile_empty)).setView(checkBoxView).setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Ticking the box turns the prompt off for later logins; OK opens
                                // the profile on the next screen and Cancel does not.
                                if (checkBox.isChecked()) {
                                    PreferenceUtil.setMessageUpdateProfileActive(getApplicationContext(), false);
                                }
                                initApp(true);

                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (checkBox.isChecked()) {
                                    PreferenceUtil.setMessageUpdateProfileActive(getApplicationContext(), false);
                                }
                                initApp(false);
                            }
                        }).show();
    }

    /**
     * Inicia la aplicación
     */
    private void initApp(boolean profile) {

        // The profile flag goes to TripsActivity as the "openProfile" extra only on the entry
        // screen; otherwise finish just returns to the screen that opened this one.
        if (initScreen) {
            Intent intent = new Intent(LoginActivity.this, TripsActivity.class);
            intent.putExtra("openProfile", profile);
            startActivity(intent);
        }

        finish();
    }

    /**
     * Comprobar campos de perfil del usuario
     */
    private void checkFieldsAndLaunchApp() {
        // Registramos el token GCM en la plataforma
        MMApplication.getInstance().execGcmRegister(LoginActivity.this);

        // Comprobamos que exista datos en el perfil del usuario
        MMUser user = MMApplication.getInstance().getUserData();
        // The prompt appears only while the preference is on and at least one field is missing:
        // birthday 0, or an empty city, country, name, phone or postal code, or a null or empty
        // email. For example, a user with a birthday but phone "" gets the prompt; with every
        // field set the app opens without it.
        if (PreferenceUtil.isMessageUpdateProfileActive(getApplicationContext())
                && (user.getBirthday() == 0 || user.getCity().isEmpty() || user.getCountry().isEmpty() || user.getEmail() == null
                || user.getEmail().isEmpty() || user.getName().isEmpty() || user.getPhone().isEmpty() || user.getPostalCode().isEmpty())) {
            showProfileMessage();
        } else {
            initApp(false);
        }

    }
}
