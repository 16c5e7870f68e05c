/*
 * Lets the signed-in user attach up to four pictures to the vehicle whose id arrives in the
 * intent, and then upload them. Tapping a slot opens a camera-or-gallery chooser. The result is
 * decoded, copied as a JPEG into an external temp folder and drawn in the tapped slot. Each
 * picture is recorded twice: its bitmap in hshPictures under its 1-based slot, and an MMPicture
 * with the copy's path appended to pics. Slots are revealed one after another, so list index plus
 * one matches the slot, and deletion keeps this by shifting later pictures down. The upload button
 * sends every MMPicture on a background task while the screen is locked, and saved instance state
 * carries the list, the pending slot and the camera file across recreation.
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
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.BitmapUtils;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;

public class ProfileAddPicturesActivity extends BaseFragmentActivity {

	// images
	private ImageView imgBack, imgAddPicture1, imgAddPicture2, imgAddPicture3, imgAddPicture4, imgDelete1, imgDelete2,
			imgDelete3, imgDelete4, imgLoading;
	// text and buttons
	private TextView txtAddPictureButton, txtAddPictureStep2;
	private View lLayoutAddPictureButton;

	/**
	 * One MMPicture per picture in slot order; each holds the path of its local JPEG copy and a
	 * negative placeholder id, and is what gets uploaded.
	 */
	private ArrayList<MMPicture> pics = new ArrayList<MMPicture>();
	/**
	 * Bitmap shown in each slot, keyed 1 to 4; a missing key marks the slot as empty, which is
	 * what lets a tap on it start a new pick.
	 */
	private HashMap<Integer, Bitmap> hshPictures = new HashMap<Integer, Bitmap>();

	/**
	 * File the camera app is told to write to; null unless a camera capture was started since the
	 * chooser last opened.
	 */
	private Uri cameraUri;
	/**
	 * Vehicle the pictures belong to, taken from the intent extra; -1 when the extra is absent.
	 */
	private Integer vehicleId;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_profile_add_pictures);

		// get vehicle info
		vehicleId = getIntent().getIntExtra("vehicleId", -1);
		// Without a vehicle there is nothing to attach pictures to, so the screen closes at once.
		if (vehicleId == -1) {
			finish();
		} else {
			((TextView) findViewById(R.id.txtTitle)).setText(this.getString(R.string.profile_add_vehicle_title));

			// A saved state means the activity was recreated, as can happen while the camera app
			// is in front: the pictures added so far are shown again from their stored copies, and
			// the slot and file of a pending capture are taken back for its result.
			if (savedInstanceState != null) {
				try {
					if (savedInstanceState.containsKey("pics")) {
						JSONArray jArray = new JSONArray(savedInstanceState.getString("pics"));
						for (int i = 0; i < jArray.length(); i++) {
							// Each restored picture goes through setImagesVehicle with position
							// set to its slot, so it is redrawn, copied again and given a fresh
							// entry in pics.
							position = i + 1;
							setImagesVehicle(Uri.fromFile(new File(MMPicture.mapJSON(jArray.getJSONObject(i)).getUrl())));
						}
					}
				} catch (Exception e) {
					showError(getString(R.string.error_camera));
				}
				// Overwrites the position left by the loop; the key is written only while a
				// capture is pending, so otherwise this reads 0.
				position = savedInstanceState.getInt("position");
				if (savedInstanceState.containsKey("cameraUri")) {
					// Rebuilt here because the camera result arrives after onCreate and is read
					// from this field.
					cameraUri = Uri.fromFile(new File(savedInstanceState.getString("cameraUri")));
				}
			}

			MMApplication.getInstance().sendGoogleAnalyticsTrack("Añadir foto");
		}
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		findViewById(R.id.imgMenu).setVisibility(View.GONE);

		this.imgBack = (ImageView) findViewById(R.id.imgBack);
		this.imgBack.setVisibility(View.VISIBLE);
		this.imgLoading = (ImageView) findViewById(R.id.imgLoading);
		this.imgAddPicture1 = (ImageView) findViewById(R.id.imgAddPicture1);
		this.imgAddPicture2 = (ImageView) findViewById(R.id.imgAddPicture2);
		this.imgAddPicture3 = (ImageView) findViewById(R.id.imgAddPicture3);
		this.imgAddPicture4 = (ImageView) findViewById(R.id.imgAddPicture4);
		this.imgDelete1 = (ImageView) findViewById(R.id.imgDelete1);
		this.imgDelete2 = (ImageView) findViewById(R.id.imgDelete2);
		this.imgDelete3 = (ImageView) findViewById(R.id.imgDelete3);
		this.imgDelete4 = (ImageView) findViewById(R.id.imgDelete4);
		this.txtAddPictureButton = (TextView) findViewById(R.id.txtAddPictureButton);
		this.txtAddPictureStep2 = (TextView) findViewById(R.id.txtAddPictureStep2);
		this.lLayoutAddPictureButton = findViewById(R.id.lLayoutAddPictureButton);

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		this.txtAddPictureButton.setTypeface(tf);
		((TextView) findViewById(R.id.txtTitle)).setTypeface(tf);

		tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		this.txtAddPictureStep2.setTypeface(tf);
	}

	@Override
	protected void initListeners() {
		super.initListeners();

		// All clickable views share one listener that dispatches on the view id.
		this.imgBack.setOnClickListener(DefaultClickListener);
		this.imgAddPicture1.setOnClickListener(DefaultClickListener);
		this.imgAddPicture2.setOnClickListener(DefaultClickListener);
		this.imgAddPicture3.setOnClickListener(DefaultClickListener);
		this.imgAddPicture4.setOnClickListener(DefaultClickListener);
		this.imgDelete1.setOnClickListener(DefaultClickListener);
		this.imgDelete2.setOnClickListener(DefaultClickListener);
		this.imgDelete3.setOnClickListener(DefaultClickListener);
		this.imgDelete4.setOnClickListener(DefaultClickListener);
		this.lLayoutAddPictureButton.setOnClickListener(DefaultClickListener);
	}

	@Override
	public void onBackPressed() {
		finish();
		this.overridePendingTransition(R.anim.enter_left, R.anim.leave_right);
	}

	private View.OnClickListener DefaultClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack:
				onBackPressed();
				break;
			case R.id.imgAddPicture1:
				// A filled slot ignores taps, so a picture can only be replaced by deleting it
				// first.
				if (hshPictures.get(1) == null) {
					position = 1;
					chooseInputMethod();
				}
				break;
			case R.id.imgAddPicture2:
				if (hshPictures.get(2) == null) {
					position = 2;
					chooseInputMethod();
				}
				break;
			case R.id.imgAddPicture3:
				if (hshPictures.get(3) == null) {
					position = 3;
					chooseInputMethod();
				}
				break;
			case R.id.imgAddPicture4:
				if (hshPictures.get(4) == null) {
					position = 4;
					chooseInputMethod();
				}
				break;
			case R.id.imgDelete4:
			case R.id.imgDelete3:
			case R.id.imgDelete2:
			case R.id.imgDelete1:
				// falls through so that p ends up as the 1-based index of the deleted picture
				int p = 0;
				switch (v.getId()) {
				case R.id.imgDelete4:
					p++;
				case R.id.imgDelete3:
					p++;
				case R.id.imgDelete2:
					p++;
				case R.id.imgDelete1:
					p++;
					break;
				}
				updateImages(p);
				break;
			case R.id.lLayoutAddPictureButton:
				// With nothing picked, the button just leaves the screen instead of uploading.
				if (pics.size() > 0) {
					execUploadPic();
				} else {
					onBackPressed();
				}
				break;
			}
		}
	};

	/**
	 * Removes the picture in the given 1-based slot and shifts later ones down. For example, with
	 * three pictures and position 2, slot 1 keeps its bitmap and slot 3's bitmap moves to key 2.
	 * pics then drops index 1, and the switch on the new size of 2 resets slot 3 to the add button
	 * and hides slot 4.
	 */
	private void updateImages(final int position) {
		HashMap<Integer, Bitmap> hshTemp = new HashMap<Integer, Bitmap>();
		// The bound uses pics.size() before the removal, so the loop covers every filled slot.
		for (int i = 1; i <= pics.size(); i++) {
			if (i < position) {
				hshTemp.put(i, hshPictures.get(i));
			} else if (i != position) {
				hshTemp.put(i - 1, hshPictures.get(i));
			}
		}
		hshPictures = hshTemp;
		pics.remove(position - 1);

		// The new count names the first empty slot: it gets the add image back and loses its
		// delete icon, and the slot after it is hidden again.
		switch (pics.size()) {
		case 0:
			imgAddPicture1.setImageResource(R.drawable.btn_add_vehicle);
			imgDelete1.setVisibility(View.GONE);
			imgAddPicture2.setVisibility(View.GONE);
			break;
		case 1:
			imgAddPicture2.setImageResource(R.drawable.btn_add_vehicle);
			imgDelete2.setVisibility(View.GONE);
			imgAddPicture3.setVisibility(View.GONE);
			break;
		case 2:
			imgAddPicture3.setImageResource(R.drawable.btn_add_vehicle);
			imgDelete3.setVisibility(View.GONE);
			imgAddPicture4.setVisibility(View.GONE);
			break;
		case 3:
			imgAddPicture4.setImageResource(R.drawable.btn_add_vehicle);
			imgDelete4.setVisibility(View.GONE);
			break;
		}

		// Only slots 1 to 3 are redrawn, since at most three pictures remain after a removal.
		if (hshPictures.get(1) != null) {
			imgAddPicture1.setImageBitmap(hshPictures.get(1));
		}
		if (hshPictures.get(2) != null) {
			imgAddPicture2.setImageBitmap(hshPictures.get(2));
		}
		if (hshPictures.get(3) != null) {
			imgAddPicture3.setImageBitmap(hshPictures.get(3));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A session lost while the screen was in the background sends the user to login and closes
		// this screen.
		if (MMApplication.getInstance().getUserData() == null) {
			Intent intent = new Intent(this, LoginActivity.class);

			intent.putExtra("initScreen", false);
			startActivity(intent);
			this.overridePendingTransition(R.anim.fade_in, R.anim.nothing);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Slot and camera file are saved only while a capture may be pending, matching the restore
		// in onCreate.
		if (cameraUri != null) {
			outState.putInt("position", position);
			outState.putString("cameraUri", cameraUri.getPath());
		}
		if (pics != null && pics.size() > 0) {
			try {
				JSONArray jAray = new JSONArray();

				for (MMPicture pic : pics) {
					// Each picture is stored as JSON; onCreate reads its url back as the path of
					// the local copy.
					jAray.put(pic.toJsonData());
				}
				outState.putString("pics", jAray.toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
			outState.putSerializable("hshPictures", hshPictures);
		}
	}

	private void chooseInputMethod() {
		// Cleared first so that a gallery pick does not leave an old camera file to be saved in
		// the instance state.
		cameraUri = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.profile_user_choose_input_method));
		builder.setItems(getResources().getStringArray(R.array.image_input_methods),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Item 0 of the input-method array opens the camera; any other item opens
						// the gallery.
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

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		// Request code 1000 marks gallery results in onActivityResult.
		startActivityForResult(photoPickerIntent, 1000);

	}

	private void showCamera() {
		try {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The capture file lives in a per-user folder and always has the same name, so each
			// capture overwrites the previous one; the picture kept is the timestamped copy made
			// by setImagesVehicle.
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ String.format("MokMok/%s", MMApplication.getInstance().getUserData().getId()) + File.separator;

			File wallpaperDirectory = new File(path);
			wallpaperDirectory.mkdirs();

			path += "vehicle_image.jpg";
			File f = new File(path);
			cameraUri = Uri.fromFile(f);

			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

			// Request code 999 marks camera results; the image is read back from cameraUri because
			// the capture is written to EXTRA_OUTPUT.
			startActivityForResult(cameraIntent, 999);
		} catch (Exception e) {
			// Covers failures such as a missing user or no app able to capture.
			showError(getString(R.string.error_camera));
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results and other request codes are ignored, leaving the slot empty.
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			// get gallery image
			try {
				// Get the Image from data
				Uri selectedImage = data.getData();
				// A result without data fails here and falls into the error dialog.
				setImagesVehicle(selectedImage);

			} catch (Exception e) {
				Log.e("MokMok", "Error save vehicle image: " + e.getMessage());
				showError(getString(R.string.error_camera));
			}
		} else if (requestCode == 999 && resultCode == RESULT_OK) {
			// get camera image
			try {
				// A null cameraUri makes setImagesVehicle do nothing.
				setImagesVehicle(cameraUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				showError(getString(R.string.error_camera));
			} catch (IOException e) {
				e.printStackTrace();
				showError(getString(R.string.error_camera));
			}
		}
	}

	/**
	 * Decodes the image and writes a full-quality JPEG copy to external mokmok/temp, named with
	 * the vehicle id and the current millis. It then shows the picture in the slot held by
	 * position and appends its MMPicture. Throws IOException when the copy cannot be created or
	 * written; a null uri does nothing.
	 */
	private void setImagesVehicle(final Uri selectedImage) throws IOException {
		if (selectedImage != null) {
			Bitmap bitmap = BitmapUtils.decodeUri(selectedImage);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

			String path = Environment.getExternalStorageDirectory() + File.separator + "mokmok/temp";
			File imageDirectory = new File(path);
			imageDirectory.mkdirs();

			String file = path + File.separator + "veh" + vehicleId + "_"
					+ Calendar.getInstance().getTimeInMillis() + ".jpg";
			File f = new File(file);
			f.createNewFile();

			FileOutputStream fo = new FileOutputStream(f);
			try {
				fo.write(bytes.toByteArray());
			} finally {
				fo.close();
			}

			// Filling a slot reveals the next one and this slot's delete icon; slot 4 has no next
			// slot.
			switch (position) {
			case 1:
				imgAddPicture2.setVisibility(View.VISIBLE);
				imgAddPicture1.setImageBitmap(bitmap);
				hshPictures.put(1, bitmap);
				imgDelete1.setVisibility(View.VISIBLE);
				break;
			case 2:
				imgAddPicture3.setVisibility(View.VISIBLE);
				imgAddPicture2.setImageBitmap(bitmap);
				hshPictures.put(2, bitmap);
				imgDelete2.setVisibility(View.VISIBLE);
				break;
			case 3:
				imgAddPicture4.setVisibility(View.VISIBLE);
				imgAddPicture3.setImageBitmap(bitmap);
				hshPictures.put(3, bitmap);
				imgDelete3.setVisibility(View.VISIBLE);
				break;
			case 4:
				imgAddPicture4.setImageBitmap(bitmap);
				hshPictures.put(4, bitmap);
				imgDelete4.setVisibility(View.VISIBLE);
				break;
			}

			MMPicture picture = new MMPicture();
			// assign a negative value for id
			picture.setId(-1 - pics.size());
			picture.setUrl(file);
			pics.add(picture);
		}
	}

	/**
	 * 1-based slot the current pick will fill; set by a slot tap and by restore.
	 */
	int position = 0;

	/**
	 * Locking disables every control and shows the loading overlay; unlocking reverses both.
	 */
	private void lockView(final boolean locked) {
		lLayoutAddPictureButton.setEnabled(!locked);
		imgAddPicture1.setEnabled(!locked);
		imgAddPicture2.setEnabled(!locked);
		imgAddPicture3.setEnabled(!locked);
		imgAddPicture4.setEnabled(!locked);
		imgDelete1.setEnabled(!locked);
		imgDelete2.setEnabled(!locked);
		imgDelete3.setEnabled(!locked);
		imgDelete4.setEnabled(!locked);
		this.imgBack.setEnabled(!locked);
		if (!locked) {
			LoadingIconUtil.stopLoading(this.imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			LoadingIconUtil.startLoading(this.imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("NewApi")
	private void execUploadPic() {
		PictureTask task = new PictureTask();
		// From Honeycomb on, the task is given the thread-pool executor explicitly; older versions
		// use execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute(new Void[] { null });
		}
	}

	private class PictureTask extends FewlapsAsyncTask<Void, Object, Integer> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Counts the pictures for which the server call returned a result.
			Integer response = 0;

			try {
				for (MMPicture pic : pics) {

					// Uploads run one after another; an exception ends the loop, keeps earlier
					// successes in the count and is passed on to onPostExecute.
					MMPicture p = RESTManager.wsUploadVehiclePicture(pic, vehicleId);
					if (p != null) {
						response++;
					}
				}
			} catch (Exception e) {
				exception = e;
			}
			return response;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);

			try {
				// An error shows its text and keeps the screen open, with the pictures still
				// listed, so the user can send again.
				if (exception != null) {
					lockView(false);
					showError(exception.toString());
				} else if (result >= 0) {
					// Otherwise the number of uploaded pictures is shown in a toast and the screen
					// closes.
					Toast.makeText(getApplicationContext(), result + " fotos subidas", Toast.LENGTH_LONG).show();
					finish();
				} else {
					lockView(false);
					showError(result, null);
				}
			} catch (Exception e) {
			} finally {
				// Runs in every case, so the controls are unlocked even after finish or a failure
				// while showing the result.
				lockView(false);
			}
		}
	}
}
