/*
 * Lets a signed-in user edit their profile: it fills the form from the application's user data,
 * validates the input, saves it through RESTManager, and can also upload a new photo and link a
 * Facebook account. Saving is a chain of background tasks. EditProfileTask sends the fields and,
 * on success, starts PictureUserTask when a photo was picked; the last success finishes the
 * activity. A photo comes from the camera or gallery through onActivityResult, is rewritten to a
 * temporary file by setImageProfile and kept as a pending MMPicture. The fields user, cameraUri,
 * picture, localities and the m-prefixed form values are shared between the UI thread and these
 * tasks, and lockView disables the form while a task runs.
 */
package es.zenravia.mokmok.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMLocality;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.model.MMUser;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.BitmapUtils;
import es.zenravia.mokmok.utils.LoadingIconUtil;
import es.zenravia.mokmok.utils.PreferenceUtil;
import es.zenravia.mokmok.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;

public class ProfileEditUserActivity extends BaseFragmentActivity {
    /**
     * Tag for the chooser dialog. It equals the initial value of selectedDialog, so any chooser is
     * treated as a locality list.
     */
    private static final int LOCALITIES = 0;
    private MMUser user;
    /**
     * Added in onStart and removed in onStop. Its call method does nothing, so login results are
     * handled in onActivityResult instead.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    /**
     * Link target used by updateView when the stored user has no Facebook profile URL.
     */
    private String facebookLink = "http://www.facebook.com";
    /**
     * Facebook access token read in onActivityResult after a login and sent to the server by
     * FacebookTask.
     */
    private String mToken;
    /**
     * The form values below are captured by attemptEditProfile on the UI thread. EditProfileTask
     * reads them in the background and copies them into the user only after the server accepts
     * them.
     */
    private String mMail;
    private String mName;
    private String mMobile;
    private String mPwd;
    private String mPwdRepeat;
    private String mPostalcode;
    private String mCountry;
    private String mCity;
    private TextView txtProfileUserButton, txtProfileUserFacebook, txtProfileUserFacebookOnline;
    private TextView txtProfileUserMobileHelp, txtProfileUserFacebookHelp, txtProfileUserAgeHelp, txtProfileUserPostalcodeHelp;
    private EditText edtProfileUserMail, edtProfileUserName, edtProfileUserMobile, edtProfileUserAge, edtPostalcode;
    private EditText edtProfileUserPostalcode, edtProfileUserPwd, edtProfileUserPwdRepeat, edtCountries, edtLocalities;
    private View lLayoutProfileUserFacebook, lLayoutProfileUserButton, lLayoutProfileUserFacebookOnline;
    private ImageView imgBack, imgProfileUser, imgProfileUserAdd, btnSearchPostal, imgProfileUserEdit;
    /**
     * Target file for the camera capture. It is cleared when the gallery is chosen or the capture
     * is cancelled, and it survives recreation through the saved-state bundle.
     */
    private Uri cameraUri;
    /**
     * Tells the chooser how to map a tapped item; only LOCALITIES is ever assigned.
     */
    private int selectedDialog = 0;
    /**
     * Result of the last postal-code search. Its order matches the items shown in the chooser, so
     * a tapped index maps straight back to an MMLocality.
     */
    private ArrayList<MMLocality> localities = new ArrayList<MMLocality>();
    /**
     * Photo waiting to be uploaded after the profile is saved; null means no new photo was chosen.
     */
    private MMPicture picture;
    private Calendar cAge;
    /**
     * Birthday in epoch milliseconds, sent with the profile. It stays null when the user has none
     * and never picks a date.
     */
    private Long mBirthday;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_user);
        ((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.profile_user_title));

        // Reuses the app-wide Facebook session, or else restores it from saved state or creates a
        // new one. It is then made active, so onStart, onStop and updateView can call
        // getActiveSession without a null check.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            // A token cached from an earlier login is reopened without the login button, asking
            // for the same three read permissions.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList("public_profile", "user_friends", "email")).setCallback(statusCallback));
            }
        }

        // Rebuilds the camera target path saved in onSaveInstanceState, so a photo taken while the
        // activity was recreated can still be read back.
        if (savedInstanceState != null && savedInstanceState.containsKey("cameraUri")) {
            File f = new File(savedInstanceState.getString("cameraUri"));
            cameraUri = Uri.fromFile(f);
        }

        // Must run before any lockView call, because lockView reads user and only updateUI assigns
        // it here.
        updateUI();

        MMApplication.getInstance().sendGoogleAnalyticsTrack("Editar perfil de usuario");
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        findViewById(R.id.imgMenu).setVisibility(View.GONE);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setVisibility(View.VISIBLE);
        txtProfileUserButton = (TextView) findViewById(R.id.txtProfileUserButton);
        txtProfileUserMobileHelp = (TextView) findViewById(R.id.txtProfileUserMobileHelp);
        txtProfileUserPostalcodeHelp = (TextView) findViewById(R.id.txtProfileUserPostalcodeHelp);
        txtProfileUserFacebookHelp = (TextView) findViewById(R.id.txtProfileUserFacebookHelp);
        txtProfileUserAgeHelp = (TextView) findViewById(R.id.txtProfileUserAgeHelp);
        txtProfileUserFacebook = (TextView) findViewById(R.id.txtProfileUserFacebook);
        txtProfileUserFacebookOnline = (TextView) findViewById(R.id.txtProfileUserFacebookOnline);
        edtProfileUserMail = (EditText) findViewById(R.id.edtProfileUserMail);
        edtProfileUserName = (EditText) findViewById(R.id.edtProfileUserName);
        edtProfileUserMobile = (EditText) findViewById(R.id.edtProfileUserMobile);
        edtProfileUserPostalcode = (EditText) findViewById(R.id.edtProfileUserPostalcode);
        edtProfileUserPwd = (EditText) findViewById(R.id.edtProfileUserPwd);
        edtProfileUserPwdRepeat = (EditText) findViewById(R.id.edtProfileUserPwdRepeat);
        edtCountries = (EditText) findViewById(R.id.edtProfileUserCountries);
        edtLocalities = (EditText) findViewById(R.id.edtProfileUserLocalities);
        edtProfileUserAge = (EditText) findViewById(R.id.edtProfileUserAge);
        lLayoutProfileUserFacebook = findViewById(R.id.lLayoutProfileUserFacebook);
        lLayoutProfileUserButton = findViewById(R.id.lLayoutProfileUserButton);
        lLayoutProfileUserFacebookOnline = findViewById(R.id.lLayoutProfileUserFacebookOnline);
        imgProfileUser = (ImageView) findViewById(R.id.imgProfileUser);
        imgProfileUserAdd = (ImageView) findViewById(R.id.imgProfileUserAdd);
        imgProfileUserEdit = (ImageView) findViewById(R.id.imgProfileUserEdit);
        btnSearchPostal = (ImageView) findViewById(R.id.btnSearchPostal);
        edtPostalcode = (EditText) findViewById(R.id.edtPostalcode);

        // Bold face for the button, the Facebook label and the title; the regular face below is
        // for the help texts and the online label.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
        txtProfileUserButton.setTypeface(face);
        txtProfileUserFacebook.setTypeface(face);
        ((TextView) findViewById(R.id.txtTitle)).setTypeface(face);

        face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
        txtProfileUserMobileHelp.setTypeface(face);
        txtProfileUserPostalcodeHelp.setTypeface(face);
        txtProfileUserFacebookHelp.setTypeface(face);
        txtProfileUserAgeHelp.setTypeface(face);
        txtProfileUserFacebookOnline.setTypeface(face);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // Every click goes through defaultClickListener, which dispatches by view id.
        imgBack.setOnClickListener(defaultClickListener);
        lLayoutProfileUserButton.setOnClickListener(defaultClickListener);
        lLayoutProfileUserFacebook.setOnClickListener(defaultClickListener);
        imgProfileUser.setOnClickListener(defaultClickListener);
        edtProfileUserAge.setOnClickListener(defaultClickListener);
        btnSearchPostal.setOnClickListener(defaultClickListener);

        txtProfileUserMobileHelp.setOnClickListener(defaultClickListener);
        txtProfileUserPostalcodeHelp.setOnClickListener(defaultClickListener);
        txtProfileUserFacebookHelp.setOnClickListener(defaultClickListener);
        txtProfileUserAgeHelp.setOnClickListener(defaultClickListener);

        // Pressing Done on the search box keyboard runs the same postal-code search as tapping the
        // search button, and consumes the action.
        edtPostalcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btnSearchPostal.performClick();
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * Copies the stored user into the form and skips null fields, so the layout defaults stay. If
     * no user is stored, the form is left as laid out.
     */
    private void updateUI() {
        user = MMApplication.getInstance().getUserData();
        if (user != null) {
            // Type 0 accounts cannot edit their mail here. lockView also re-enables mail only for
            // type 1.
            if (user.getType() == 0) {
                edtProfileUserMail.setEnabled(false);
            }

            if (user.getEmail() != null) {
                edtProfileUserMail.setText(user.getEmail());
            }
            if (user.getPhone() != null) {
                edtProfileUserMobile.setText(user.getPhone());
            }
            if (user.getName() != null) {
                edtProfileUserName.setText(user.getName());
            }
            if (user.getPostalCode() != null) {
                edtProfileUserPostalcode.setText(user.getPostalCode());
            }
            if (user.getCountry() != null) {
                edtCountries.setText(user.getCountry());
            }
            if (user.getCity() != null) {
                edtLocalities.setText(user.getCity());
            }
            // A null or 0 birthday counts as unset. For example, a birthday on 5 March gives MONTH
            // 2, so the field shows "5 - 3 - <year> " with a trailing space.
            if (user.getBirthday() != null && user.getBirthday() > 0) {
                cAge = Calendar.getInstance();
                cAge.setTimeInMillis(user.getBirthday());
                edtProfileUserAge.setText(new StringBuilder().append(cAge.get(Calendar.DAY_OF_MONTH)).append(" - ").append((cAge.get(Calendar.MONTH) + 1)).append(" - ")
                        .append(cAge.get(Calendar.YEAR)).append(" "));
                mBirthday = user.getBirthday();
            }

            // The password fields are hidden for type 1 users, or when a password is already
            // stored in preferences. Otherwise they stay visible and mail editing is also turned
            // off.
            if (user.getType() == 1 || !PreferenceUtil.getUserPwd(getApplicationContext()).isEmpty()) {
                edtProfileUserPwd.setVisibility(View.GONE);
                edtProfileUserPwdRepeat.setVisibility(View.GONE);
            }
            else {
                edtProfileUserMail.setEnabled(false);
            }

            if (user.getPicture() != null) {
                // A restored camera photo takes priority over the server picture, so the pending
                // change stays on screen.
                if (cameraUri != null) {
                    try {
                        setImageProfile(cameraUri);
                    } catch (IOException e) {
                    }
                } else {
                    // The cache lookup runs off the UI thread and posts its result back with
                    // runOnUiThread. On a miss the placeholder is shown and BitmapWorkerTask hands
                    // the view to the loader queue.
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                final Bitmap bitmap = MMApplication.getInstance().getBitmapFromCache(user.getPicture().getUrl());
                                if (bitmap != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgProfileUser.setImageBitmap(bitmap);
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgProfileUser.setImageResource(R.drawable.ic_pic_user);
                                            new BitmapWorkerTask().execute(imgProfileUser);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    };
                    task.execute((Void) null, (Void) null);
                    // Hides the add-photo hint as soon as loading starts, even before any image
                    // arrives.
                    imgProfileUserAdd.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling super, so the exit uses the slide-down animation.
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.leave_down);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Depends on onCreate having set an active session.
        Session.getActiveSession().addCallback(statusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(statusCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts the image loader thread so its blocking take() ends.
        imgLoader.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return, including after camera, gallery and Facebook results, so the
        // Facebook rows and any camera photo are refreshed each time.
        if (MMApplication.getInstance().getUserData() != null) {
            updateView();
        } else {
            // El usuario tiene que estar logado
            Intent intent = new Intent(this, LoginActivity.class);
            // Without user data the form cannot be filled, so the login screen opens with
            // initScreen false and this activity closes.
            intent.putExtra("initScreen", false);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.nothing);
            finish();
        }
    }

    private void chooseInputMethod() {
        // Item 0 of image_input_methods opens the camera; any other item opens the gallery.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.profile_user_choose_input_method));
        builder.setItems(getResources().getStringArray(R.array.image_input_methods), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    showCamera();
                } else {
                    showGallery();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showGallery() {
        // Clearing cameraUri stops onResume and updateUI from showing an earlier camera photo over
        // the gallery pick.
        cameraUri = null;
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, 1000);
    }

    private void showCamera() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes into a per-user folder, MokMok/<user id>/user_image.jpg on
            // external storage, replacing the previous capture. mkdirs creates the folder when it
            // is missing, and any exception here means no camera opens.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator
                    + String.format("MokMok/%s", MMApplication.getInstance().getUserData().getId())
                    + File.separator;
            File wallpaperDirectory = new File(path);
            wallpaperDirectory.mkdirs();
            path += "user_image.jpg";
            File f = new File(path);
            // Kept in a field because onActivityResult reads the capture from this path rather
            // than from the result intent.
            cameraUri = Uri.fromFile(f);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            startActivityForResult(cameraIntent, 999);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1000 is the gallery and 999 the camera. Any other code is handed to the Facebook
        // session.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                try {
                    Uri selectedImage = data.getData();
                    setImageProfile(selectedImage);
                } catch (Exception e) {
                    Log.e("MokMok", "Error save user image: " + e.getMessage());
                }
            }
        } else if (requestCode == 999) {
            if (resultCode == RESULT_OK) {
                try {
                    setImageProfile(cameraUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A cancelled capture drops the target, so the old file is not shown again on
                // resume.
                cameraUri = null;
            }
        } else {
            // After the session processes the login result, an opened session sends its token to
            // the server. A failed or cancelled login only unlocks the form that
            // onClickFacebookLogin locked.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            mToken = Session.getActiveSession().getAccessToken();
            if (Session.getActiveSession().isOpened()) {
                execUpdateFacebook();
            } else {
                lockView(false);
            }
        }
    }

    /**
     * Decodes the picked image, re-encodes it as JPEG at quality 100 and writes it to
     * mokmok/temp/user_image.jpg on external storage, replacing any earlier temp file. That path
     * becomes the url of a new MMPicture with id -1, which is uploaded after the profile is saved.
     * A write error is thrown before the preview or the picture field change.
     */
    private void setImageProfile(Uri selectedImage) throws FileNotFoundException, IOException {
        Bitmap bitmap = BitmapUtils.decodeUri(selectedImage);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        String path = Environment.getExternalStorageDirectory() + File.separator + "mokmok/temp";
        File imageDirectory = new File(path);
        imageDirectory.mkdirs();
        File f = new File(path + File.separator + "user_image.jpg");
        f.createNewFile();
        FileOutputStream fo = new FileOutputStream(f);
        try {
            fo.write(bytes.toByteArray());
        } finally {
            fo.close();
        }
        imgProfileUser.setImageBitmap(bitmap);
        imgProfileUserAdd.setVisibility(View.GONE);

        // Cargamos la imagen para subirla
        picture = new MMPicture();
        picture.setId(-1);
        picture.setUrl(path + File.separator + "user_image.jpg");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Saves the session and the camera target path so that both survive activity recreation.
        Session.saveSession(session, outState);
        if (cameraUri != null) {
            outState.putString("cameraUri", cameraUri.getPath());
        }
    }

    /**
     * Shows the connect row and its help while the Facebook session is not open, and the online
     * row once it is. The online row holds a link to the user's profile URL or to the default
     * link. It then reapplies any pending camera photo, and every failure is only logged.
     */
    private void updateView() {
        try {
            Session session = Session.getActiveSession();
            lLayoutProfileUserFacebook.setVisibility(session.isOpened() ? View.GONE : View.VISIBLE);
            txtProfileUserFacebookHelp.setVisibility(session.isOpened() ? View.GONE : View.VISIBLE);
            lLayoutProfileUserFacebookOnline.setVisibility(session.isOpened() ? View.VISIBLE : View.GONE);

            String s = MMApplication.getInstance().getUserData().getFacebook() == null ? facebookLink : MMApplication.getInstance().getUserData().getFacebook();

            txtProfileUserFacebookOnline.setText(Html.fromHtml("<a href=\"" + s + "\">" + getString(R.string.profile_user_facebook_online) + "</a> "));
            // LinkMovementMethod makes the anchor in the HTML text respond to taps.
            txtProfileUserFacebookOnline.setMovementMethod(LinkMovementMethod.getInstance());

            if (cameraUri != null) {
                setImageProfile(cameraUri);
            }
        } catch (Exception e) {
            Log.e("MokMok", "Error update profile user view: " + e.getMessage());
        }
    }

    /**
     * Enables or disables all form controls together and shows or hides the loading overlay. Tasks
     * pass true when they start and false when they end.
     */
    private void lockView(boolean locked) {
        lLayoutProfileUserButton.setEnabled(!locked);
        lLayoutProfileUserFacebook.setEnabled(!locked);
        // Mail is toggled only for type 1, so it stays disabled for type 0 accounts.
        if (user.getType() == 1) {
            edtProfileUserMail.setEnabled(!locked);
        }
        edtProfileUserMobile.setEnabled(!locked);
        edtProfileUserAge.setEnabled(!locked);
        edtProfileUserName.setEnabled(!locked);
        edtProfileUserPostalcode.setEnabled(!locked);
        edtProfileUserPwd.setEnabled(!locked);
        edtProfileUserPwdRepeat.setEnabled(!locked);
        txtProfileUserMobileHelp.setEnabled(!locked);
        txtProfileUserPostalcodeHelp.setEnabled(!locked);
        txtProfileUserFacebookHelp.setEnabled(!locked);
        txtProfileUserAgeHelp.setEnabled(!locked);
        edtCountries.setEnabled(!locked);
        edtLocalities.setEnabled(!locked);

        if (!locked) {
            LoadingIconUtil.stopLoading(findViewById(R.id.imgLoading));
            findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
        } else {
            LoadingIconUtil.startLoading(findViewById(R.id.imgLoading));
            findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
        }
    }

    public void attemptEditProfile() {
        // Reset errors.
        edtProfileUserMail.setError(null);
        edtProfileUserPwd.setError(null);
        edtProfileUserName.setError(null);
        edtProfileUserMobile.setError(null);
        edtProfileUserPostalcode.setError(null);
        edtProfileUserPwdRepeat.setError(null);

        // Store values at the time of the edit attempt.
        mMail = edtProfileUserMail.getText().toString();
        mPwd = edtProfileUserPwd.getText().toString();
        mName = edtProfileUserName.getText().toString();
        mMobile = edtProfileUserMobile.getText().toString();
        mPostalcode = edtProfileUserPostalcode.getText().toString();
        mPwdRepeat = edtProfileUserPwdRepeat.getText().toString();
        mCountry = edtCountries.getText().toString();
        mCity = edtLocalities.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (mPwd.length() > 0 && mPwd.length() < 5) {
            edtProfileUserPwd.setError(String.format(getString(R.string.error_pwd_short), 5));
            focusView = edtProfileUserPwd;
            cancel = true;
        } else if (!mPwdRepeat.contentEquals(mPwd)) {
            edtProfileUserPwdRepeat.setError(getString(R.string.error_invalid_pwd_repeat));
            focusView = edtProfileUserPwdRepeat;
            cancel = true;
        }

        // Check for a valid name.
        if (TextUtils.isEmpty(mName)) {
            edtProfileUserName.setError(getString(R.string.error_field_required));
            focusView = edtProfileUserName;
            cancel = true;
        }

        // Check for a valid email address.
        if (MMApplication.getInstance().getUserData().getType() == 0) {
            if (TextUtils.isEmpty(mMail)) {
                edtProfileUserMail.setError(getString(R.string.error_field_required));
                focusView = edtProfileUserMail;
                cancel = true;
            } else if (!Patterns.EMAIL_ADDRESS.matcher(mMail).matches()) {
                edtProfileUserMail.setError(getString(R.string.error_invalid_mail));
                focusView = edtProfileUserMail;
                cancel = true;
            }
        }

        // Every branch that sets cancel also sets focusView, so focusView is non-null here. Checks
        // run in the order password, name, mail, so mail gets focus when several fail.
        if (cancel) {
            // There was an error; don't attempt the update and focus the
            // last form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to update the user profile.
            execUpdateUserProfile();
        }
    }

    @SuppressLint("NewApi")
    private void execUpdateUserProfile() {
        EditProfileTask task = new EditProfileTask();
        // From API 11 on, the task runs on THREAD_POOL_EXECUTOR from the base task class; older
        // versions fall back to execute.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute((Void) null);
        }
    }

    /**
     * A session that is neither opened nor closed is opened with the three read permissions, and
     * the form stays locked until onActivityResult. Any other session goes through
     * openActiveSession with the login UI allowed.
     */
    private void onClickFacebookLogin() {
        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            lockView(true);
            session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList("public_profile", "user_friends", "email")).setCallback(statusCallback));
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }
    }

    @SuppressLint("NewApi")
    private void execUpdateFacebook() {
        FacebookTask task = new FacebookTask();
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute((Void) null);
        }
    }

    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        }
    }

    /**
     * Looks up localities for the search box's postal code. doInBackground returns the REST
     * result, or -1 when the call throws, and onPostExecute treats -1 as an error code.
     */
    private class GetLocalitiesTask extends FewlapsAsyncTask<Void, Object, Object> {
        private Exception exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lockView(true);
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object response = -1;
            try {
                response = RESTManager.loadLocalitiesFromPostalCode(edtPostalcode.getText().toString());
            } catch (Exception e) {
                exception = e;
            }
            return response;
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            try {
                // A list fills localities and opens the chooser, and an empty list shows the
                // no-localities message. Any other result is passed to showError as an integer
                // code.
                if (result != null && result instanceof ArrayList) {
                    localities.clear();
                    localities.addAll((ArrayList<MMLocality>) result);
                    CharSequence[] values = new CharSequence[localities.size()];
                    for (int i = 0; i < localities.size(); i++) {
                        values[i] = localities.get(i).toString();
                    }
                    if (values.length != 0) {
                        showDialog(values);
                    } else {
                        showError(getString(R.string.profile_user_no_localities));
                    }
                } else {
                    lockView(false);
                    showError((Integer) result, null);
                }
            } catch (Exception e) {
            } finally {
                // The form is unlocked on every path, including when the chooser opens.
                lockView(false);
            }
        }
    }

    /**
     * Sends mToken to the server to link the account; -1 stands for a call that threw.
     */
    private class FacebookTask extends FewlapsAsyncTask<Void, Object, Integer> {
        private Exception exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lockView(true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer response = -1;
            try {
                response = RESTManager.wsUpdateFacebook(mToken);
            } catch (Exception e) {
                exception = e;
            }
            return response;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            try {
                // On success the view is refreshed from the stored user data. On failure the
                // session and its token are cleared so the connect row shows again, and then the
                // error is shown.
                if (result.intValue() >= 0) {
                    user = MMApplication.getInstance().getUserData();
                    updateView();
                } else {
                    Session.getActiveSession().closeAndClearTokenInformation();
                    updateView();
                    lockView(false);
                    showError((Integer) result, null);
                }
            } catch (Exception e) {
            } finally {
                lockView(false);
            }
        }
    }

    /**
     * Saves the captured form values and then either finishes or chains the photo upload.
     */
    private class EditProfileTask extends FewlapsAsyncTask<Void, Object, Integer> {
        private Exception exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((TextView) findViewById(R.id.txtLoading)).setText(getString(R.string.loading_update_user));
            lockView(true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer response = -1;
            try {
                // Actualizamos los datos del usuario
                response = RESTManager.wsUpdateUserProfile(mMail, mName, mMobile, mPostalcode, mPwd, mCountry, mCity, "", mBirthday);
            } catch (Exception e) {
                exception = e;
            }
            return response;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            try {
                // Only type 0 accounts keep mail and password in preferences, and only non-empty
                // values overwrite them, so an empty password field keeps the stored password.
                if (result.intValue() >= 0) {
                    if (user.getType() == 0) {
                        if (!mMail.isEmpty()) {
                            PreferenceUtil.setUserMail(getApplicationContext(), mMail);
                        }
                        if (!mPwd.isEmpty()) {
                            PreferenceUtil.setUserPwd(getApplicationContext(), mPwd);
                        }
                    }
                    // The local user changes only after the server accepts the update, and is then
                    // stored back in the application.
                    user.setCity(mCity);
                    user.setCountry(mCountry);
                    user.setEmail(mMail);
                    user.setName(mName);
                    user.setPhone(mMobile);
                    user.setPostalCode(mPostalcode);
                    user.setBirthday(mBirthday);

                    MMApplication.getInstance().setUserData(user);

                    // With a pending photo, the upload runs next and finishes the activity itself;
                    // the form stays locked meanwhile.
                    if (picture != null) {
                        PictureUserTask task = new PictureUserTask();
                        if (Build.VERSION.SDK_INT >= 11) {
                            task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            task.execute((Void) null);
                        }
                    } else {
                        finish();
                    }
                } else {
                    lockView(false);
                    showError((Integer) result, null);
                }
            } catch (Exception e) {
                // Any exception here leaves the activity open and unlocks the form.
                lockView(false);
            }
        }
    }

    /**
     * Uploads the pending picture. A null result covers both a call that threw and a server that
     * returned nothing.
     */
    private class PictureUserTask extends FewlapsAsyncTask<Void, Object, MMPicture> {
        private Exception exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((TextView) findViewById(R.id.txtLoading)).setText(getString(R.string.loading_veh_pictures));
            lockView(true);
        }

        @Override
        protected MMPicture doInBackground(Void... params) {
            MMPicture response = null;
            try {
                response = RESTManager.wsUploadPicture(picture);
            } catch (Exception e) {
                exception = e;
            }
            return response;
        }

        @Override
        protected void onPostExecute(final MMPicture result) {
            super.onPostExecute(result);
            try {
                if (result != null) {
                    // The returned picture replaces the user's picture before the activity closes.
                    MMApplication.getInstance().getUserData().setPicture(result);
                    finish();
                } else {
                    lockView(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditUserActivity.this);
                    builder.setCancelable(true);
                    builder.setTitle(getString(android.R.string.dialog_alert_title));
                    builder.setMessage(getString(R.string.ws_error_server));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The error alert is skipped when the activity is already finishing.
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
            } catch (Exception e) {
            } finally {
                lockView(false);
            }
        }
    }

    private void hideSoftInput() {
        // Hides the keyboard by way of the window tokens of the country, locality and age fields.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtCountries.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edtLocalities.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edtProfileUserAge.getWindowToken(), 0);
    }

    /**
     * Searches with the separate search box edtPostalcode, not the profile postal code field.
     * Empty input shows an error and starts no task.
     */
    private void loadLocalitiesFromPostalCode() {
        hideSoftInput();
        if (!edtPostalcode.getText().toString().isEmpty()) {
            selectedDialog = LOCALITIES;
            localities.clear();
            GetLocalitiesTask task = new GetLocalitiesTask();
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute((Void) null);
            }
        } else {
            showError(getString(R.string.profile_user_error_postal_empty));
        }
    }

    /**
     * Routes every registered click by view id: photo chooser, help dialogs, date picker, postal
     * search, Facebook login, save and back.
     */
    private View.OnClickListener defaultClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgProfileUser:
                    imgProfileUser.setEnabled(false);
                    chooseInputMethod();
                    imgProfileUser.setEnabled(true);
                    break;
                case R.id.txtProfileUserMobileHelp:
                    showDialog(getString(R.string.info_mobile_help));
                    break;
                case R.id.edtProfileUserAge:
                    // The picker opens on the stored user's birthday, not on a date picked earlier
                    // in this visit. Without a birthday it opens on today's day and month with the
                    // year lowered by 18.
                    Calendar c = Calendar.getInstance();
                    if (user.getBirthday() != null && user.getBirthday() > 0) {
                        c.setTimeInMillis(user.getBirthday());
                    } else {
                        c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 18);
                    }
                    DatePickerDialog d = new DatePickerDialog(ProfileEditUserActivity.this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    d.show();
                    break;
                case R.id.txtProfileUserAgeHelp:
                    showDialog(getString(R.string.info_age_help));
                    break;
                case R.id.btnSearchPostal:
                    loadLocalitiesFromPostalCode();
                    break;
                case R.id.txtProfileUserPostalcodeHelp:
                    showDialog(getString(R.string.info_postaladdress_help));
                    break;
                case R.id.lLayoutProfileUserFacebook:
                    onClickFacebookLogin();
                    break;
                case R.id.txtProfileUserFacebookHelp:
                    showDialog(getString(R.string.info_facebook_help));
                    break;
                case R.id.lLayoutProfileUserButton:
                    attemptEditProfile();
                    break;
                case R.id.imgBack:
                    onBackPressed();
                    break;
            }
        }

        // Help popup with a single OK button that only closes it; it is not shown while the
        // activity is finishing, and errors are ignored.
        private void showDialog(String message) {
            try {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProfileEditUserActivity.this);
                alertDialogBuilder.setTitle(getString(R.string.help));
                alertDialogBuilder.setMessage(message).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();

                if (!isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Uses the tapped index directly on localities, which is valid because items were built from
     * that list in the same order. A choice fills the country and locality fields and moves focus
     * to the postal code field.
     */
    public void showDialog(final CharSequence[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditUserActivity.this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String selectedName = items[item].toString();
                if (selectedDialog == LOCALITIES) {
                    MMLocality locality = localities.get(item);
                    edtCountries.setText(locality.getCountry());
                    edtLocalities.setText(locality.getPlaceName());
                }
                edtProfileUserPostalcode.requestFocus();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Accepts a date only when Utils.getAge gives 18 or more. Otherwise it shows a toast and keeps
     * the previous birthday.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (Utils.getAge(year, monthOfYear, dayOfMonth) >= 18) {
                if (cAge == null) {
                    cAge = Calendar.getInstance();
                }
                // set changes only the date, so mBirthday keeps cAge's time of day. monthOfYear is
                // 0-based and is shown plus one.
                cAge.set(year, monthOfYear, dayOfMonth);
                mBirthday = cAge.getTimeInMillis();
                edtProfileUserAge.setText(new StringBuilder().append(dayOfMonth).append(" - ").append((monthOfYear + 1)).append(" - ").append(year).append(" "));
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_field_age), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Worker thread that takes views from a blocking queue and starts an ImageLoader for each one.
     */
    private class ImageLoaderQueue implements Runnable {
        private LinkedBlockingQueue<View> queue;
        private Thread thread;

        public ImageLoaderQueue() {
            queue = new LinkedBlockingQueue<View>();
            thread = new Thread(this);
            thread.start();
        }

        @Override
        public void run() {
            // isFinishing is checked only between items, so an idle thread stays blocked in take()
            // until stop() interrupts it.
            while (!isFinishing()) {
                try {
                    final ImageView view = (ImageView) queue.take();
                    final int id = view.getId();
                    // Each view waits 100 ms, then its ImageLoader starts on the UI thread,
                    // because an AsyncTask must be executed there.
                    Thread.sleep(100);
                    if (view != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader loader = new ImageLoader();
                                loader.execute(view, id);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // The interrupt from stop() ends the thread.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public LinkedBlockingQueue<View> getQueue() {
            return queue;
        }

        public void stop() {
            thread.interrupt();
        }
    }

    /**
     * Loads the user's picture for a queued view, first from the cache and then from the network.
     */
    private class ImageLoader extends AsyncTask<Object, String, Bitmap> {
        private ImageView view;
        private int position;
        private Bitmap bitmap = null;

        public ImageLoader() {
        }

        @Override
        protected Bitmap doInBackground(Object... parameters) {
            this.view = (ImageView) parameters[0];
            this.position = (Integer) parameters[1];

            // Tries the cache first, then downloads the image at up to 200 by 200 and caches it
            // under the picture URL. A failed download is only logged and yields null.
            bitmap = MMApplication.getInstance().getBitmapFromCache(user.getPicture().getUrl());
            if (bitmap == null) {
                try {
                    bitmap = BitmapUtils.readURL(new URL(user.getPicture().getUrl()), 200, 200);
                } catch (Exception e) {
                    Log.e("MokMok", "Error getting bitmap", e);
                }

                if (bitmap != null) {
                    MMApplication.getInstance().addBitmapToCache(user.getPicture().getUrl(), bitmap);
                } else {
                    Log.e("MokMok", "No se ha podido cargar la imagen: " + user.getPicture().getUrl());
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The bitmap is applied only if the view still has the id it had when it was queued.
            if (view.getId() == position && bitmap != null && view != null && !isCancelled()) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * First step of loading the server picture: a cache hit is applied directly, and a miss is
     * deferred to the loader queue.
     */
    class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private ImageView view;
        private Bitmap bitmap = null;

        @Override
        protected Bitmap doInBackground(Object... params) {
            this.view = (ImageView) params[0];

            try {
                bitmap = MMApplication.getInstance().getBitmapFromCache(user.getPicture().getUrl());
                // On a miss the view goes to the loader queue and null is returned, so nothing is
                // set here; ImageLoader applies the download later.
                if (bitmap == null) {
                    imgLoader.getQueue().add(view);
                } else {
                    MMApplication.getInstance().addBitmapToCache(user.getPicture().getUrl(), bitmap);
                }
            } catch (OutOfMemoryError e) {
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && view != null && !isCancelled()) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Created together with the activity object, so the loader thread is running before onCreate
     * and lasts until onDestroy interrupts it or it finds the activity finishing.
     */
    private ImageLoaderQueue imgLoader = new ImageLoaderQueue();
}
