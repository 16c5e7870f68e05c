/*
 * Collects a new vehicle's brand, model, type, year, alias and plate, sends them to the server,
 * and on success opens the pictures screen with the returned id. Brand, model and type are picked
 * from dialogs whose name lists come from background RESTManager calls and are cached in fields;
 * selectedDialog tells the shared dialog handler which list a tap belongs to. Picking a different
 * brand resets the model and type choices and their cached lists, and picking a different model
 * resets the type, so each list is fetched for the current parent id. The year comes from a local
 * list whose last entry sets isOld, and attemptCreateVehicle validates every field before
 * AddVehicleTask sends the alias, year text, plate, selected type id and isOld.
 */
package es.zenravia.mokmok.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMKeyValue;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The screen needs a logged-in user: onResume hands over to the login screen whenever user data is
 * missing.
 */
public class ProfileAddVehicleActivity extends BaseFragmentActivity {

	/************** Constants **************/
	private final int BRANDS = 0;
	/**
	 * BRANDS (0) through YEARS (3) are the values selectedDialog takes; the dialog click handler
	 * compares against them to decide which list a tapped index belongs to.
	 */
	private final int MODELS = 1;
	private final int TYPES = 2;
	private final int YEARS = 3;


	/************** Properties **************/
	private String mAlias, mYear, mPlate, mBrand, mModel, mType;
	private MMVehicle vehicle;
	/**
	 * Built anew each time the year field is tapped: the current year and the nine before it, then
	 * "+ 10". The dialog handler reads it by the tapped index.
	 */
	private CharSequence[] yearsList;

	/**
	 * Cached lookup results; a null or empty list makes the matching load method fetch again. That
	 * is why choosing a new brand or model clears the lists below it rather than keeping stale
	 * entries.
	 */
	private ArrayList<MMKeyValue> brandsList, modelsList, typesList;

	/**
	 * Set by each load method, or by the year case, before its dialog appears, and read only when
	 * an item is tapped, so it must match the dialog currently shown.
	 */
	private int selectedDialog = 0;
	/**
	 * Starts at -1 like the model and type: no brand is picked yet, so every brand (id 1 too) can be.
	 */
	private Integer selectedBrand = -1;
	/**
	 * -1 means no model or type chosen. lockView checks brand and model against -1 to keep the
	 * dependent field disabled, and selectedType is the id sent on create.
	 */
	private Integer selectedModel = -1;
	private Integer selectedType = -1;
	/**
	 * True only while the "+ 10" entry (index 10) is the last year picked.
	 */
	private boolean isOld = false;

	
	/************* UI ****************/
	private EditText edtAddVehicleBrand, edtAddVehicleModel, edtAddVehicleType,
		edtAddVehicleYear, edtAddVehicleAlias, edtAddVehiclePlate;
	private ImageView imgBack, imgLoading;
	private View lLayoutAddVehicleButton;
	private TextView txtAddVehicleButton, txtAddVehicleStep1;

	
	/************* LISTENER ****************/
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// The brand, model, type and year fields act as buttons that open pickers instead of
			// taking typed input.
			switch (view.getId()) {

				case R.id.lLayoutAddVehicleButton:
					attemptCreateVehicle();
					break;
	
				case R.id.imgBack:
					onBackPressed();
					break;
	
				case R.id.edtAddVehicleType:
					loadTypes();
					break;
				
				case R.id.edtAddVehicleModel:
					loadModels();
					break;
				
				case R.id.edtAddVehicleBrand:
					loadBrands();
					break;
				
				case R.id.edtAddVehicleYear:
					selectedDialog = YEARS;
					// Example: with current year Y, the loop fills indexes 0 to 9 with Y down to
					// Y-9, and index 10 holds "+ 10".
					yearsList = new CharSequence[11];
					int currentYear = Calendar.getInstance().get(Calendar.YEAR);
					for (int i = 0; i < (yearsList.length-1); i++) {
						yearsList[i] = ""+currentYear;
						currentYear--;
					}
					yearsList[yearsList.length-1] = "+ 10";
					showDialog(yearsList);
					break;

				default:
					break;

			}

		}
	};



	/******************************************************************************
	 ***************************** DEFAULT FRAGMENT PER ACTIVITY ******************
	 ******************************************************************************/


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_add_vehicle);

		// Set titulo
		((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.profile_add_vehicle_title));

		// Send track to google analytics
		MMApplication.getInstance().sendGoogleAnalyticsTrack("A\u00f1adir veh\u00edculo");
	}


	/********************* INIT UI AND LISTENERS *************************/

	@Override
	protected void initComponents() {
		super.initComponents();

		// The menu icon is hidden and the back icon shown, so the header offers back navigation on
		// this screen.
		findViewById(R.id.imgMenu).setVisibility(View.GONE);

		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);

		// TextView
		txtAddVehicleButton = (TextView) findViewById(R.id.txtAddVehicleButton);
		txtAddVehicleStep1 = (TextView) findViewById(R.id.txtAddVehicleStep1);

		// Button layout
		lLayoutAddVehicleButton = findViewById(R.id.lLayoutAddVehicleButton);

		edtAddVehicleBrand = (EditText) findViewById(R.id.edtAddVehicleBrand);
		edtAddVehicleModel = (EditText) findViewById(R.id.edtAddVehicleModel);
		edtAddVehicleType = (EditText) findViewById(R.id.edtAddVehicleType);
		edtAddVehicleYear = (EditText) findViewById(R.id.edtAddVehicleYear);
		edtAddVehicleAlias = (EditText) findViewById(R.id.edtAddVehicleAlias);
		edtAddVehiclePlate = (EditText) findViewById(R.id.edtAddVehiclePlate);
		

		// The bold face goes to the button and title and the regular face to the step label; both
		// are loaded from the app assets here.
		Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		txtAddVehicleButton.setTypeface(lightFont);
		((TextView) findViewById(R.id.txtTitle)).setTypeface(lightFont);

		Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		txtAddVehicleStep1.setTypeface(regularFont);

	}

	@Override
	protected void initListeners() {
		super.initListeners();

		// Relies on initComponents having filled these view fields; without it, these calls would
		// hit null references.
		imgBack.setOnClickListener(defaultClickListener);
		edtAddVehicleBrand.setOnClickListener(defaultClickListener);
		edtAddVehicleModel.setOnClickListener(defaultClickListener);
		edtAddVehicleType.setOnClickListener(defaultClickListener);
		lLayoutAddVehicleButton.setOnClickListener(defaultClickListener);
		edtAddVehicleYear.setOnClickListener(defaultClickListener);
		
		// PLATE
		edtAddVehiclePlate.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT);
		// The input type asks the keyboard for capitals. The plate is validated on every edit, so
		// the error appears while typing and clears once the text matches; an empty field also
		// fails the check and shows the plate error.
		edtAddVehiclePlate.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) {
				if (!checkPlateSpain(s.toString())) { edtAddVehiclePlate.setError(getString(R.string.error_field_plate)); }
				else edtAddVehiclePlate.setError(null);
			}
		});

	}



	/******************************************************************************
	 ************************************* INTERACTION ****************************
	 ******************************************************************************/


	@Override
	public void onBackPressed() {
		// Closes with a slide-down exit animation instead of the default transition.
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}




	/******************************************************************************
	 ***************************** ACTIVITY'S WORKFLOW ****************************
	 ******************************************************************************/

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, not only on create, so the form closes and hands over to login
		// whenever user data is absent.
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
	}

	/******************************************************************************
	 ***************************** ACTIVITY'S ASYNCTASKS **************************
	 ******************************************************************************/

	private class GetBrandsTask extends FewlapsAsyncTask<Void, Object, Object> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((TextView) findViewById(R.id.txtLoading)).setText(getString(R.string.loading_countries));
			// Locks the form and shows the loading overlay until onPostExecute unlocks it.
			lockView(true);
		}

		@Override
		protected Object doInBackground(Void... unused) {

			// -1 stays the result when the request throws, so onPostExecute gets an Integer code
			// instead of a list; any non-list value returned by the call is handled the same way.
			Object data = -1;

			try {

				data = RESTManager.wsGetBrands();

			}
			catch (Exception e) {
				exception = e;
			}

			return data;

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// Si hay excepcion o se recibe un objeto distintoa un arraylist se notifica
			try {

				// A list result is cached in brandsList and shown as names in the same order. Any
				// other result goes to showError as an Integer code; a result that is neither a
				// list nor an Integer ends in the catch with no message. The finally block unlocks
				// the form in every case, after the dialog has been shown.
				if (result != null && result instanceof ArrayList<?>) { 

					// Load brands in brandsList
					brandsList = (ArrayList<MMKeyValue>) result;
					CharSequence[] _brands = new CharSequence[brandsList.size()];
					for (int i=0; i<brandsList.size(); i++) {
						_brands[i] = brandsList.get(i).getName();
					}

					// Dialog
					showDialog(_brands);

				}
				else { lockView(false); showError((Integer) result, null); }

			}
			catch (Exception e) { }
			finally { lockView(false); }

		}

	}


	/**
	 * Same flow as GetBrandsTask, but it fetches models for the brand id held in selectedBrand
	 * when the background work runs, and caches them in modelsList.
	 */
	private class GetModelsTask extends FewlapsAsyncTask<Void, Object, Object> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((TextView) findViewById(R.id.txtLoading)).setText(getString(R.string.loading_countries));
			lockView(true);
		}

		@Override
		protected Object doInBackground(Void... unused) {

			Object data = -1;

			try {

				data = RESTManager.wsGetModels(ProfileAddVehicleActivity.this.selectedBrand);

			}
			catch (Exception e) {
				exception = e;
			}

			return data;

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// Si hay excepcion o se recibe un objeto distintoa un arraylist se notifica
			try {

				if (result != null && result instanceof ArrayList<?>) { 

					// Load models in modelsList
					modelsList = (ArrayList<MMKeyValue>) result;
					CharSequence[] _models = new CharSequence[modelsList.size()];
					for (int i=0; i<modelsList.size(); i++) {
						_models[i] = modelsList.get(i).getName();
					}

					// Dialog
					showDialog(_models);

				}
				else { lockView(false); showError((Integer) result, null); }

			}
			catch (Exception e) { }
			finally { lockView(false); }

		}

	}

	private class GetTypesTask extends FewlapsAsyncTask<Void, Object, Object> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((TextView) findViewById(R.id.txtLoading)).setText(getString(R.string.loading_countries));
			lockView(true);
		}

		@Override
		protected Object doInBackground(Void... unused) {

			Object data = -1;

			// Same flow again, but for the types of the model id in selectedModel, which are
			// cached in typesList.
			try {

				// Get types for the selected model
				data = RESTManager.wsGetTypes(ProfileAddVehicleActivity.this.selectedModel);

			}
			catch (Exception e) {
				exception = e;
			}

			return data;

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// Si hay excepcion o se recibe un objeto distintoa un arraylist se notifica
			try {

				if (result != null && result instanceof ArrayList<?>) { 

					// Load types in typesList
					typesList = (ArrayList<MMKeyValue>) result;
					CharSequence[] _types = new CharSequence[typesList.size()];
					for (int i=0; i<typesList.size(); i++) {
						_types[i] = typesList.get(i).getName();
					}

					// Dialog
					showDialog(_types);

				}
				else { lockView(false); showError((Integer) result, null); }

			}
			catch (Exception e) { }
			finally { lockView(false); }

		}

	}


	/**
	 * Sends the validated form and, on a non-negative reply, moves on to the pictures screen for
	 * the new vehicle.
	 */
	private class AddVehicleTask extends FewlapsAsyncTask<Void, Object, Integer> {


		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((TextView) findViewById(R.id.txtLoading)).setText(getString(R.string.loading_add_vehicle));
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... unused) {

			// -1 stays the result when the call throws, which routes the reply to showError.
			int response = -1;

			try {

				// mType is not sent: the type goes as the id chosen in the dialog. The year goes
				// as the field text, which is "+ 10" for the last entry, together with isOld.
				response = RESTManager.wsAddVehicle(mAlias, ProfileAddVehicleActivity.this.mYear, 
						mPlate, ProfileAddVehicleActivity.this.selectedType, ProfileAddVehicleActivity.this.isOld);

			}
			catch (Exception e) {
				exception = e;
			}
			return response;


		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			try {

				// A result of 0 or more is taken as the new vehicle id and passed as the vehicleId
				// extra, and finishing removes this form from the back stack. Negative results are
				// error codes for showError. An exception here only unlocks the form.
				if (result >= 0) {

					Intent intent = new Intent(ProfileAddVehicleActivity.this, ProfileAddPicturesActivity.class);
					intent.putExtra("vehicleId", result);
					startActivity(intent);
					overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
					finish();

				}
				else {

					lockView(false);
					showError(result, null);

				}
				
			}
			catch (Exception e) { lockView(false); }
		}

	}


	/**************************************************************************
	 ************************* AUXILIARES **************************************
	 **************************************************************************/

	private void lockView(boolean lock) {

		// The inputs and the back icon are disabled or re-enabled together, and the loading
		// overlay and its animation are toggled to match.
		lLayoutAddVehicleButton.setEnabled(!lock);
		edtAddVehicleYear.setEnabled(!lock);
		edtAddVehicleAlias.setEnabled(!lock);
		edtAddVehiclePlate.setEnabled(!lock);
		// Model and type stay as they are while their parent is unset (-1), so unlocking never
		// enables a picker that has no parent id to fetch with.
		if (selectedBrand != -1) edtAddVehicleModel.setEnabled(!lock);
		if (selectedModel != -1) edtAddVehicleType.setEnabled(!lock);
		edtAddVehicleBrand.setEnabled(!lock);

		imgBack.setEnabled(lock ? false : true);
		
		if (!lock) {
			LoadingIconUtil.stopLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		}
		else {
			LoadingIconUtil.startLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Closes the keyboard before a picker dialog opens, using the window tokens of the three
	 * picker fields.
	 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtAddVehicleBrand.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(edtAddVehicleModel.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(edtAddVehicleType.getWindowToken(), 0);
	}

	private void loadBrands() {

		hideSoftInput();

		selectedDialog = BRANDS;
		// selectedDialog is set first because the dialog handler reads it on tap. A cached
		// non-empty list opens the dialog at once; otherwise GetBrandsTask fetches the list and
		// shows it. brandsList is assigned only by that task, so after one success the brands are
		// not fetched again.
		if (brandsList != null && brandsList.size() > 0) {

			// Load Brands from brandsList
			CharSequence[] _brands = new CharSequence[brandsList.size()];
			for (int i=0; i<brandsList.size(); i++) {
				_brands[i] = brandsList.get(i).getName();
			}
			showDialog(_brands);

		}
		else {

			// GetBrandsTask
			GetBrandsTask getBrandsTask = new GetBrandsTask();
			// On Honeycomb and later the task is started on THREAD_POOL_EXECUTOR; older versions
			// call execute() with a single null argument.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) getBrandsTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
			else getBrandsTask.execute((Void) null);

		}

	}

	private void loadModels() {

		hideSoftInput();

		selectedDialog = MODELS;
		// modelsList is cleared whenever a different brand is picked, so an empty list here means
		// the models for the current selectedBrand still have to be fetched.
		if (modelsList != null && modelsList.size() > 0) {

			// Load models from modelsList
			CharSequence[] _models = new CharSequence[modelsList.size()];
			for (int i=0; i<modelsList.size(); i++) {
				_models[i] = modelsList.get(i).getName();
			}
			showDialog(_models);

		}
		else {

			// GetModels Task
			GetModelsTask getModelsTask = new GetModelsTask();
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) getModelsTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
			else getModelsTask.execute((Void) null);

		}

	}

	private void loadTypes() {

		hideSoftInput();

		selectedDialog = TYPES;
		// typesList is cleared when a different brand or model is picked, so an empty list leads
		// to a fetch for the current selectedModel.
		if (typesList != null && typesList.size() > 0) {

			// Load Types from typesList
			CharSequence[] _types = new CharSequence[typesList.size()];
			for (int i=0; i<typesList.size(); i++) {
				_types[i] = typesList.get(i).getName();
			}
			showDialog(_types);

		}
		else {

			// GetTypes Task
			GetTypesTask getTypesTask = new GetTypesTask();
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) getTypesTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
			else getTypesTask.execute((Void) null);

		}


	}

	/**
	 * One builder serves all four pickers. The listener captures items and interprets the tapped
	 * index according to the value selectedDialog holds at tap time.
	 */
	public void showDialog(final CharSequence[] items) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				// Brands, models and types are matched back by name rather than by index, so the
				// first entry with that name is used; years use the index directly.
				String selectedItem = items[item].toString();

				// BRANDS
				if (ProfileAddVehicleActivity.this.selectedDialog == ProfileAddVehicleActivity.this.BRANDS) {

					// First entry with the chosen name that is not already the selected brand
					for (MMKeyValue _brand : ProfileAddVehicleActivity.this.brandsList) {
						// Example: if brand id 5 is already chosen and its name is tapped again,
						// the id check skips it and nothing is reset. Tapping another brand's name
						// clears the cached model and type lists and resets both ids to -1.
						if (_brand.getName().equals(selectedItem)
								&& (ProfileAddVehicleActivity.this.selectedBrand == null || ProfileAddVehicleActivity.this.selectedBrand.intValue() != _brand.getId())) {

							// Select brand and check it's break with models, if exists
							// Clear array modelsList
							if (ProfileAddVehicleActivity.this.modelsList != null) ProfileAddVehicleActivity.this.modelsList.clear();
							// Clear array typesList
							if (ProfileAddVehicleActivity.this.typesList != null) ProfileAddVehicleActivity.this.typesList.clear();
							// Clear edittext Model and disable
							ProfileAddVehicleActivity.this.selectedModel = -1;
							ProfileAddVehicleActivity.this.selectedType = -1;
							// The model field is emptied and then re-enabled once the new brand id
							// is stored, so the next loadModels fetches with that id.
							ProfileAddVehicleActivity.this.edtAddVehicleModel.setEnabled(false);
							ProfileAddVehicleActivity.this.edtAddVehicleModel.setText("");
							

							// Set selectedBrand and info
							ProfileAddVehicleActivity.this.selectedBrand = _brand.getId();
							ProfileAddVehicleActivity.this.edtAddVehicleBrand.setText(_brand.getName());
							ProfileAddVehicleActivity.this.edtAddVehicleModel.setEnabled(true);

							break;

						}
					}

				}
				else if (ProfileAddVehicleActivity.this.selectedDialog == ProfileAddVehicleActivity.this.MODELS) {

					// First entry with the chosen name that is not already the selected model
					for (MMKeyValue _model : ProfileAddVehicleActivity.this.modelsList) {
						// Models follow the same rule: choosing another model clears the cached
						// types and selectedType, and the type field is emptied, then re-enabled
						// for the new model.
						if (_model.getName().equals(selectedItem)
								&& (ProfileAddVehicleActivity.this.selectedModel == null || ProfileAddVehicleActivity.this.selectedModel.intValue() != _model.getId())) {

							// Clear array typesList
							if (ProfileAddVehicleActivity.this.typesList != null) ProfileAddVehicleActivity.this.typesList.clear();
							// Clear edittext Type and disable
							ProfileAddVehicleActivity.this.selectedType = -1;
							ProfileAddVehicleActivity.this.edtAddVehicleType.setEnabled(false);
							ProfileAddVehicleActivity.this.edtAddVehicleType.setText("");

							// Set selectedModel and info
							ProfileAddVehicleActivity.this.selectedModel = _model.getId();
							ProfileAddVehicleActivity.this.edtAddVehicleModel.setText(_model.getName());
							ProfileAddVehicleActivity.this.edtAddVehicleType.setEnabled(true);

							break;

						}
					}

				}
				else if (ProfileAddVehicleActivity.this.selectedDialog == ProfileAddVehicleActivity.this.TYPES) {

					for (MMKeyValue _type : ProfileAddVehicleActivity.this.typesList) {
						// A type has nothing below it, so a type pick only stores its id and shows
						// its name; picking the same type again rewrites the same values.
						if (_type.getName().equals(selectedItem)) {

							// Set selectedType
							ProfileAddVehicleActivity.this.selectedType = _type.getId();
							ProfileAddVehicleActivity.this.edtAddVehicleType.setText(_type.getName());

							break;
						}
					}

				}
				
				else if (ProfileAddVehicleActivity.this.selectedDialog == ProfileAddVehicleActivity.this.YEARS) {

					ProfileAddVehicleActivity.this.edtAddVehicleYear.setText(ProfileAddVehicleActivity.this.yearsList[item]);
					// Index 10 is the "+ 10" entry. Any other index clears isOld, so the flag
					// follows the last year picked.
					ProfileAddVehicleActivity.this.isOld = item == 10 ? true : false;

				}

			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}


	/**************************************************************************
	 ************************** REGISTER ***************************************
	 **************************************************************************/

	private void attemptCreateVehicle() {

		// Reset errors.
		edtAddVehicleBrand.setError(null);
		// Errors are cleared first so that only the failures from this attempt are shown.
		edtAddVehicleModel.setError(null);
		edtAddVehicleType.setError(null);
		edtAddVehicleYear.setError(null);
		edtAddVehicleAlias.setError(null);
		edtAddVehiclePlate.setError(null);


		// Store values at the time of the create attempt.
		mBrand = edtAddVehicleBrand.getText().toString();
		mModel = edtAddVehicleModel.getText().toString();
		mType = edtAddVehicleType.getText().toString();
		mYear = edtAddVehicleYear.getText().toString();
		mAlias = edtAddVehicleAlias.getText().toString();
		// The plate is uppercased and written back. Writing it back fires the plate TextWatcher,
		// which validates the plate once more before the checks below run.
		mPlate = edtAddVehiclePlate.getText().toString().toUpperCase();
		edtAddVehiclePlate.setText(mPlate);

		// The checks run in the order year, type, model, brand, plate, alias, and each failure
		// overwrites focusView, so focus goes to the last failing field in that order. For
		// example, an empty year and an empty alias put the focus on the alias.
		boolean cancel = false;
		View focusView = null;

		// Check for a year.
		if (TextUtils.isEmpty(mYear)) {
			edtAddVehicleYear.setError(getString(R.string.error_field_required));
			focusView = edtAddVehicleYear;
			cancel = true;
		}
		// Check for a type.
		if (TextUtils.isEmpty(mType)) {
			// Brand, model and type are checked only for non-empty text, which the pickers fill
			// in. The value actually sent is the selected type id.
			edtAddVehicleType.setError(getString(R.string.error_field_required));
			focusView = edtAddVehicleType;
			cancel = true;
		}
		// Check for a model.
		if (TextUtils.isEmpty(mModel)) {
			edtAddVehicleModel.setError(getString(R.string.error_field_required));
			focusView = edtAddVehicleModel;
			cancel = true;
		}
		// Check for a brand.
		if (TextUtils.isEmpty(mBrand)) {
			edtAddVehicleBrand.setError(getString(R.string.error_field_required));
			focusView = edtAddVehicleBrand;
			cancel = true;
		}
		// Check for a valid plate.
		if (TextUtils.isEmpty(mPlate)) {
			edtAddVehiclePlate.setError(getString(R.string.error_field_required));
			focusView = edtAddVehiclePlate;
			cancel = true;
		}
		else if (!checkPlateSpain(mPlate)) {
			// A non-empty plate must also pass checkPlateSpain; an empty plate gets only the
			// required-field error.
			edtAddVehiclePlate.setError(getString(R.string.error_field_plate));
			focusView = edtAddVehiclePlate;
			cancel = true;
		}
		// Check for an alias.
		if (TextUtils.isEmpty(mAlias)) {
			edtAddVehicleAlias.setError(getString(R.string.error_field_required));
			focusView = edtAddVehicleAlias;
			cancel = true;
		}
		
		// cancel is true only when at least one check failed, and every failing check also sets
		// focusView.
		if (cancel) {
			// There was an error; don't attempt the creation and focus the
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Kick off a background task to create the vehicle.
			execCreateVehicle();
		}

	}

	/**
	 * Returns false for any input that does not match, or that makes the pattern or matcher throw.
	 */
	public static boolean checkPlateSpain(String input){

		boolean isPlate = false;

		try{

			// With matches(), the whole string must fit one alternative. One is four digits then
			// three letters (1234ABC). The other is one or two letters, four digits, then one or
			// two letters (M1234AB, AB1234CD). 1234AB fits neither.
			String expression = "^[0-9]{4}[A-Z]{3}|[A-Z]{1,2}[0-9]{4}[A-Z]{1,2}$";
			CharSequence inputStr = input;

			// CASE_INSENSITIVE lets lowercase letters pass too, so the watcher accepts 1234abc
			// even before attemptCreateVehicle uppercases it.
			Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(inputStr);

			if(matcher.matches()) isPlate = true;
			else isPlate = false;

		}

		catch(Exception e){ }

		return isPlate;

	}


	/**
	 * Called only from attemptCreateVehicle after every check has passed; the task reads the
	 * alias, year and plate stored there, along with the current selectedType and isOld.
	 */
	@SuppressLint("NewApi")
	private void execCreateVehicle() {

		// CreateTask
		AddVehicleTask addVehicleTask = new AddVehicleTask();

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) addVehicleTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		else addVehicleTask.execute((Void) null);

	}



}
