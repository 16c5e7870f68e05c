/*
 * Shows an existing vehicle for editing. Only its alias can be changed, and the user can add
 * photos, delete the vehicle, or save it. The vehicle arrives as JSON in the "vehicle" extra and
 * is held in the vehicle field, which the form, the photo strip and the background tasks all read
 * and change. Photos from the camera (request 999) or gallery (1000) are re-encoded to a temp file
 * and appended to the vehicle's picture list, and the viewer screen (998) can replace that list.
 * Saving runs AddVehicleTask and then, if any pictures exist, UploadPicturesTask before the screen
 * closes; deleting runs RemoveVehicleTask.
 */
package es.zenravia.mokmok.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meetme.android.horizontallistview.HorizontalListView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.ImageVehicleAdapter;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.BitmapUtils;
import es.zenravia.mokmok.utils.ErrorCodeUtils;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileEditVehicleActivity extends BaseFragmentActivity {

	private ImageView imgLoading;
	private ImageView imgBack;
	private ImageView imgAction;
	private View lLayoutAddVehicleButton;
	private TextView txtAddVehicleButton;

	private EditText edtAddVehicleYear;
	private EditText edtAddVehicleType;
	private EditText edtAddVehicleBrand;
	private EditText edtAddVehicleModel;
	private EditText edtAddVehicleAlias;
	private EditText edtAddVehiclePlate;

	private HorizontalListView mHlvCustomListWithDividerAndFadingEdge;

	/**
	 * File Uri that the camera app writes to; onSaveInstanceState keeps it so a result can still
	 * be read after the activity is recreated.
	 */
	private Uri cameraUri;

	/**
	 * Snapshot of the form fields taken by attemptUpdateVehicle and read later on the background
	 * thread by AddVehicleTask.
	 */
	private String mBrand;
	private String mModel;
	private String mType;
	private String mYear;
	private String mAlias;
	private String mPlate;

	/**
	 * Tag stored in selectedDialog so the shared list dialog callback in showDialog knows the
	 * items are years.
	 */
	private final int YEARS = 3;

	private MMVehicle vehicle;

	private CharSequence[] yearsList;

	private int selectedDialog = 0;

	/**
	 * Set when the last entry of the year dialog ("+ 10") is picked, and sent to the server with
	 * the update.
	 */
	private boolean isOld = false;

	/**
	 * Next id for a locally added picture; it counts down -1, -2, -3, … so each new photo in this
	 * screen gets a distinct id.
	 */
	private int idTemp = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_update_vehicle);
		// A missing extra makes toString() throw, which the catch below swallows, leaving vehicle
		// null.
		String vehicleJson = getIntent().getStringExtra("vehicle");
		try {
			vehicle = MapperManager.readValue(vehicleJson.toString(), MMVehicle.class);
			if (vehicle != null) {
				((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.profile_add_vehicle_title_edit));
				// The delete icon is shown only when a vehicle was parsed, and this relies on
				// imgAction having already been bound before this point.
				imgAction.setVisibility(View.VISIBLE);
			} else
				((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.profile_add_vehicle_title));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (savedInstanceState != null) {
			// After recreation, the saved camera path is rebuilt so a pending camera result can
			// still be read by onActivityResult.
			if (savedInstanceState.containsKey("cameraUri")) {
				File cameraFile = new File(savedInstanceState.getString("cameraUri"));
				cameraUri = Uri.fromFile(cameraFile);
			}
		}

		// Runs after the camera Uri is restored, and fills the form from vehicle, so vehicle must
		// be non-null here.
		initUI();

		MMApplication.getInstance().sendGoogleAnalyticsTrack("Editar vehículo");
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		mHlvCustomListWithDividerAndFadingEdge = (HorizontalListView) findViewById(R.id.hlvCustomListWithDividerAndFadingEdge);

		findViewById(R.id.imgMenu).setVisibility(View.GONE);

		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);

		imgAction = (ImageView) findViewById(R.id.imgAction);
		imgAction.setImageResource(R.drawable.ic_bin);

		imgLoading = (ImageView) findViewById(R.id.imgLoading);

		txtAddVehicleButton = (TextView) findViewById(R.id.txtAddVehicleButton);
		lLayoutAddVehicleButton = findViewById(R.id.lLayoutAddVehicleButton);

		edtAddVehicleBrand = (EditText) findViewById(R.id.edtAddVehicleBrand);
		edtAddVehicleModel = (EditText) findViewById(R.id.edtAddVehicleModel);
		edtAddVehicleType = (EditText) findViewById(R.id.edtAddVehicleType);
		edtAddVehicleYear = (EditText) findViewById(R.id.edtAddVehicleYear);
		edtAddVehicleAlias = (EditText) findViewById(R.id.edtAddVehicleAlias);
		edtAddVehiclePlate = (EditText) findViewById(R.id.edtAddVehiclePlate);

		// Typefaces are loaded from bundled assets each time; the bold one goes to the button and
		// title, and the regular one to the empty-photos label.
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		txtAddVehicleButton.setTypeface(face);
		((TextView) findViewById(R.id.txtTitle)).setTypeface(face);

		face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		((TextView) findViewById(R.id.txtNoImages)).setTypeface(face);
	}

	@Override
	protected void initListeners() {
		super.initListeners();

		imgBack.setOnClickListener(defaultClickListener);
		imgAction.setOnClickListener(defaultClickListener);

		edtAddVehicleBrand.setOnClickListener(defaultClickListener);
		edtAddVehicleModel.setOnClickListener(defaultClickListener);
		edtAddVehicleType.setOnClickListener(defaultClickListener);
		((ImageView) findViewById(R.id.imgAddPicture)).setOnClickListener(defaultClickListener);

		lLayoutAddVehicleButton.setOnClickListener(defaultClickListener);

		edtAddVehicleYear.setOnClickListener(defaultClickListener);

		// Tapping a thumbnail opens the viewer in edit mode with the whole picture list and the
		// tapped index; its result comes back under request code 998.
		mHlvCustomListWithDividerAndFadingEdge.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent intent = new Intent(ProfileEditVehicleActivity.this, PictureViewActivity.class);
				intent.putExtra("edit", true);
				intent.putExtra("picList", vehicle.getPicList());
				intent.putExtra("position", position);
				startActivityForResult(intent, 998);
				overridePendingTransition(R.anim.fade_in, R.anim.nothing);
			}
		});

		// Validates the plate on every edit with the same check used on save, showing or clearing
		// the inline error as the user types.
		edtAddVehiclePlate.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!checkPlateSpain(s.toString())) {
					edtAddVehiclePlate.setError(getString(R.string.error_field_plate));
				} else {
					edtAddVehiclePlate.setError(null);
				}

			}
		});
	}

	/**
	 * Shared handler for the toolbar, form fields, add-photo icon and save button, dispatched by
	 * view id; brand, model and type clicks do nothing.
	 */
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.edtAddVehicleBrand:

				break;
			case R.id.edtAddVehicleModel:

				break;
			case R.id.edtAddVehicleType:

				break;
			case R.id.edtAddVehicleYear:
				selectedDialog = YEARS;
				// Builds 11 entries: the current year and the nine years before it, counting down,
				// then "+ 10" in the last slot (index 10), which showDialog treats as the
				// old-vehicle choice.
				yearsList = new CharSequence[11];
				int now = Calendar.getInstance().get(Calendar.YEAR);
				for (int i = 0; i < yearsList.length - 1; i++) {
					yearsList[i] = "" + now;
					now--;
				}
				yearsList[yearsList.length - 1] = "+ 10";

				showDialog(yearsList);

				break;
			case R.id.lLayoutAddVehicleButton:
				attemptUpdateVehicle();
				break;

			case R.id.imgBack:
				onBackPressed();
				break;
			case R.id.imgAction:
				// Deletion needs confirmation; only the positive button starts RemoveVehicleTask,
				// and cancel or back just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditVehicleActivity.this);
				builder.setTitle(getString(R.string.alert));
				builder.setMessage(getString(R.string.profile_add_vehicle_remove));
				builder.setCancelable(true);
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// nothing
					}
				});
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						execRemoveVehicle();
					}
				});

				AlertDialog alert = builder.create();

				alert.show();
				break;
			case R.id.imgAddPicture:

				((ImageView) findViewById(R.id.imgAddPicture)).setEnabled(false);

				// Clears any earlier camera target so a gallery pick cannot be mixed up with a
				// stale camera file.
				cameraUri = null;
				chooseInputMethod();

				((ImageView) findViewById(R.id.imgAddPicture)).setEnabled(true);
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A missing user session sends the user to login and closes this screen, since the REST
		// calls and camera path need the user's data.
		if (MMApplication.getInstance().getUserData() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("initScreen", false);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.nothing);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (cameraUri != null) {
			// Only the path is saved; onCreate turns it back into a file Uri.
			outState.putString("cameraUri", cameraUri.getPath());
		}
	}

	private void chooseInputMethod() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.profile_user_choose_input_method));
		builder.setItems(getResources().getStringArray(R.array.image_input_methods),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Item 0 of the image_input_methods array opens the camera; any other item
						// opens the gallery.
						if (item == 0) {
							ProfileEditVehicleActivity.this.showCamera();
						} else {
							ProfileEditVehicleActivity.this.showGallery();
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	private void showGallery() {

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, 1000);

	}

	private void showCamera() {

		try {
			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// The photo goes to a per-user folder under external storage, named by the user's id,
			// and the same file name is reused for every capture. The folders are created first so
			// the camera app can write there.
			String path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator
					+ String.format("MokMok/%s", MMApplication.getInstance().getUserData().getId())
					+ File.separator;
			File wallpaperDirectory = new File(path);
			wallpaperDirectory.mkdirs();

			path += "vehicle_image.jpg";

			File cameraFile = new File(path);

			cameraUri = Uri.fromFile(cameraFile);

			// EXTRA_OUTPUT makes the camera write the full image to cameraUri, so onActivityResult
			// for 999 reads that file rather than the returned data.
			cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(cameraIntent, 999);
		} catch (Exception e) {
			Log.e("MokMok", "Error opening camera: " + e.getMessage());
			Toast.makeText(getApplicationContext(), "No se ha podido abrir la cámara", Toast.LENGTH_LONG).show();
		}

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// 998 is the picture viewer, 1000 the gallery and 999 the camera; results other than
		// RESULT_OK are ignored for the gallery and camera.
		if (requestCode == 998) {
			if (resultCode == RESULT_OK) {
				// The viewer's returned list replaces the vehicle's pictures outright, keeping the
				// same list object that other code holds on vehicle.
				vehicle.getPicList().clear();
				if (data.getSerializableExtra("picList") != null) {
					ArrayList<MMPicture> pics = (ArrayList<MMPicture>) data.getSerializableExtra("picList");
					for (MMPicture picture : pics) {
						vehicle.getPicList().add(picture);
					}
					initUI();
				}
			}
		} else if (requestCode == 1000 && resultCode == RESULT_OK) {
			Uri selectedImage;
			try {
				selectedImage = data.getData();
				setImagesVehicle(selectedImage);
			} catch (Exception e) {
				Log.e("MokMok", "Error save vehicle image: " + e.getMessage());
			}

		} else if (requestCode == 999 && resultCode == RESULT_OK) {
			try {
				setImagesVehicle(cameraUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Decodes the chosen image, re-encodes it as JPEG at quality 100 and writes it under
	 * "mokmok/temp" as "veh<vehicleId>_<millis>.jpg". It then adds a picture pointing at that
	 * local path with the next negative temp id. A null Uri does nothing; I/O errors go to the
	 * caller.
	 */
	private void setImagesVehicle(Uri selectedImage) throws FileNotFoundException, IOException {

		if (selectedImage != null) {
			Bitmap bitmap = BitmapUtils.decodeUri(selectedImage);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

			String path = Environment.getExternalStorageDirectory() + File.separator + "mokmok/temp";

			File imageDirectory = new File(path);

			imageDirectory.mkdirs();

			String file = path + File.separator + "veh" + vehicle.getId() + "_" +
					Calendar.getInstance().getTimeInMillis() + ".jpg";

			File imageFile = new File(file);
			imageFile.createNewFile();

			FileOutputStream fileOutput = new FileOutputStream(imageFile);
			// The finally closes the stream even when the write fails, before the exception
			// reaches the caller.
			try {
				fileOutput.write(bytes.toByteArray());
			} finally {
				fileOutput.close();
			}

			MMPicture picture = new MMPicture();
			picture.setId(idTemp);
			idTemp--;
			picture.setUrl(file);
			vehicle.getPicList().add(picture);
			// Rebuilds the whole form and photo strip so the new thumbnail appears and the add
			// button hides once the limit is reached.
			initUI();
		}
	}

	/**
	 * Copies every vehicle property into the form. Plate, brand, model, type and year stay
	 * disabled, so the alias is the only field the user can edit.
	 */
	private void initUI() {
		edtAddVehicleAlias.setText(vehicle.getName());
		edtAddVehicleBrand.setText(vehicle.getBrand());
		edtAddVehicleModel.setText(vehicle.getModel());
		edtAddVehiclePlate.setText(vehicle.getPlate());
		edtAddVehicleType.setText(vehicle.getType());
		// Appending "" turns the year into text whatever its type.
		edtAddVehicleYear.setText(vehicle.getYear() + "");

		edtAddVehiclePlate.setEnabled(false);
		edtAddVehicleBrand.setEnabled(false);
		edtAddVehicleModel.setEnabled(false);
		edtAddVehicleType.setEnabled(false);
		edtAddVehicleYear.setEnabled(false);

		loadImages();
	}

	/**
	 * Locks or unlocks the editable controls and shows or hides the loading overlay. It is called
	 * with true when a task starts, and with false when a task fails.
	 */
	private void lockView(boolean locked) {
		lLayoutAddVehicleButton.setEnabled(!locked);

		edtAddVehicleAlias.setEnabled(!locked);

		imgBack.setEnabled(!locked);
		imgAction.setEnabled(!locked);
		((ImageView) findViewById(R.id.imgAddPicture)).setEnabled(!locked);

		if (!locked) {
			LoadingIconUtil.stopLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			LoadingIconUtil.startLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	public void showDialog(CharSequence[] items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditVehicleActivity.this);

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				if (selectedDialog == YEARS) {
					edtAddVehicleYear.setText(yearsList[item]);
					isOld = item == 10 ? true : false;
				}

			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Clears old errors, copies the fields into the m* fields for the background task, and
	 * validates them. The checks run in the order year, type, model, brand, plate, alias, and each
	 * failure overwrites focusView, so the last failing field gets focus. For example, with the
	 * plate invalid and the alias empty, focus goes to the alias.
	 */
	private void attemptUpdateVehicle() {

		edtAddVehicleBrand.setError(null);
		edtAddVehicleModel.setError(null);
		edtAddVehicleType.setError(null);
		edtAddVehicleYear.setError(null);
		edtAddVehicleAlias.setError(null);
		edtAddVehiclePlate.setError(null);

		mBrand = edtAddVehicleBrand.getText().toString();
		mModel = edtAddVehicleModel.getText().toString();
		mType = edtAddVehicleType.getText().toString();
		mYear = edtAddVehicleYear.getText().toString();
		mAlias = edtAddVehicleAlias.getText().toString();
		mPlate = edtAddVehiclePlate.getText().toString();

		boolean cancel = false;
		View focusView = null;
		// Check for a valid vehicle year
		if (TextUtils.isEmpty(mYear)) {
			edtAddVehicleYear.setError(getString(R.string.error_field_required));
			focusView = edtAddVehicleYear;
			cancel = true;
		}

		// Check for a valid vehicle type
		if (TextUtils.isEmpty(mType)) {
			edtAddVehicleType.setError(getString(R.string.error_field_required));
			focusView = edtAddVehicleType;
			cancel = true;
		}

		// Check for a valid vehicle model
		if (TextUtils.isEmpty(mModel)) {
			edtAddVehicleModel.setError(getString(R.string.error_field_required));
			focusView = edtAddVehicleModel;
			cancel = true;
		}

		// Check for a valid vehicle brand
		if (TextUtils.isEmpty(mBrand)) {
			edtAddVehicleBrand.setError(getString(R.string.error_field_required));
			focusView = edtAddVehicleBrand;
			cancel = true;
		}

		// Check for a valid vehicle plate
		if (TextUtils.isEmpty(mPlate)) {
			edtAddVehiclePlate.setError(getString(R.string.error_field_required));
			focusView = edtAddVehiclePlate;
			cancel = true;
		} else if (!checkPlateSpain(mPlate)) {
			edtAddVehiclePlate.setError(getString(R.string.error_field_plate));
			focusView = edtAddVehiclePlate;
			cancel = true;
		}

		// Check for a valid vehicle alias
		if (TextUtils.isEmpty(mAlias)) {
			edtAddVehicleAlias.setError(getString(R.string.error_field_required));
			focusView = edtAddVehicleAlias;
			cancel = true;
		}

		if (cancel) {
			// There was an error; focus the last checked field with an error.
			focusView.requestFocus();
		} else {
			// Kick off a background task to update the vehicle.
			execCreateVehicle();
		}

	}

	/**
	 * Returns true when the plate matches either four digits then three letters (1234ABC) or one
	 * or two letters, four digits and one or two letters (M1234AB, AB1234CD), ignoring case.
	 * matches() needs the whole string to match one branch, so "1234AB" fails. A null plate makes
	 * matcher() throw, and the catch turns that into false.
	 */
	public static boolean checkPlateSpain(String plate) {
		boolean matched = false;
		try {
			String expression = "^[0-9]{4}[A-Z]{3}|[A-Z]{1,2}[0-9]{4}[A-Z]{1,2}$";
			CharSequence inputStr = plate;
			Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(inputStr);
			matched = matcher.matches();
		} catch (Exception e) {
		}
		return matched;

	}

	@SuppressLint("NewApi")
	private void execCreateVehicle() {
		AddVehicleTask task = new AddVehicleTask();
		// From Honeycomb on, the pool executor is passed explicitly so the task can run in
		// parallel with other tasks; older versions use execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}

	/**
	 * Sends the alias, year, plate, old flag and vehicle id to the server. A result of 0 or more
	 * counts as success, and -1 stands for an exception on the background thread.
	 */
	private class AddVehicleTask extends FewlapsAsyncTask<Void, Object, Integer> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			try {
				return RESTManager.wsUpdateVehicle(mAlias, mYear, mPlate, isOld,
						vehicle.getId());
			} catch (Exception e) {
				exception = e;
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			try {
				// On success the view stays locked. If there are pictures, their upload follows
				// and closes the screen itself; otherwise the screen closes here. A negative code
				// unlocks the form and shows an error for that code.
				if (result >= 0) {

					try {

						if (vehicle.getPicList().size() > 0) {
							UploadPicturesTask task = new UploadPicturesTask();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								task.execute((Void) null);
							}
						} else {
							ProfileEditVehicleActivity.this.finish();
						}
					} catch (Exception e) {
						exception = e;
					}
				} else {
					lockView(false);
					showError(result, null);
				}
			} catch (Exception e) {
				lockView(false);
			}

		}

	}

	@SuppressLint("NewApi")
	private void execRemoveVehicle() {
		RemoveVehicleTask task = new RemoveVehicleTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}

	/**
	 * Deletes the vehicle by id on the server; a negative result, including -1 for an exception,
	 * is treated as failure.
	 */
	private class RemoveVehicleTask extends FewlapsAsyncTask<Void, Object, Integer> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			try {
				return RESTManager.wsRemoveVehicle(vehicle.getId());
			} catch (Exception e) {
				exception = e;
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			try {
				if (result >= 0) {
					// onBackPressed is used rather than finish() so the screen leaves with the
					// same slide-down animation as the back button.
					ProfileEditVehicleActivity.this.onBackPressed();
				} else {
					lockView(false);
					AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditVehicleActivity.this);
					builder.setCancelable(true);
					builder.setTitle(getString(android.R.string.dialog_alert_title));
					// The dialog text comes from ErrorCodeUtils for the returned code; the dialog
					// is skipped if the activity is already finishing, when showing it could fail.
					builder.setMessage(ErrorCodeUtils.getErrorMessage(getApplicationContext(), result, null));
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					if (!isFinishing()) {
						builder.show();
					}
				}
			} catch (Exception e) {
				lockView(false);
			}

		}

	}

	/**
	 * Binds a shallow copy of the picture list to the horizontal strip. The adapter is replaced
	 * only when there are pictures, and the "no images" label shows when there are none. The
	 * add-photo icon hides once the vehicle has four or more pictures.
	 */
	private void loadImages() {

		ArrayList<MMPicture> pictures = (ArrayList<MMPicture>) vehicle.getPicList().clone();

		if (pictures != null && pictures.size() != 0) {
			ImageVehicleAdapter adapter = new ImageVehicleAdapter(this, pictures);
			mHlvCustomListWithDividerAndFadingEdge.setAdapter(adapter);

		}

		((TextView) findViewById(R.id.txtNoImages)).setVisibility(pictures.size() != 0 ? View.GONE : View.VISIBLE);

		((ImageView) findViewById(R.id.imgAddPicture)).setVisibility(vehicle.getPicList().size() >= 4 ? View.GONE
				: View.VISIBLE);
		mHlvCustomListWithDividerAndFadingEdge.setVisibility(pictures.size() != 0 ? View.VISIBLE : View.GONE);

	}

	/**
	 * Uploads every picture in the vehicle's list, one after another, and counts the uploads that
	 * return a non-null picture. An exception stops the loop but keeps the count so far.
	 */
	private class UploadPicturesTask extends FewlapsAsyncTask<Void, Object, Integer> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int response = 0;
			try {
				for (MMPicture pic : vehicle.getPicList()) {
					MMPicture uploaded = RESTManager.wsUploadVehiclePicture(pic, vehicle.getId());
					if (uploaded != null) {
						response++;
					}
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
				// response starts at 0, so the result is never negative. The exception alone
				// decides between the count toast and the failure toast.
				if (exception == null && result >= 0) {
					Toast.makeText(getApplicationContext(), result + " fotos subidas", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), "No se han podido subir las imágenes del vehículo",
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				lockView(false);
			}

			// The screen closes after the upload whether it succeeded or not.
			ProfileEditVehicleActivity.this.finish();
		}

	}
}
