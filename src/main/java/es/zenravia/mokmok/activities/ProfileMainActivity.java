/*
 * Profile hub screen. It shows a notice with the signed-in user's high and low fault counts,
 * refreshes those counts from the server in the background, and routes taps to the user, vehicle
 * and settings screens. Unsubscribing is a chain: a confirmation dialog starts UnsubscribeTask,
 * which calls the server with no refund data. A -51 reply opens the refund dialog, and its
 * accepted input goes to takeMoneyBack for a second call with the chosen type and account. A
 * non-negative reply from either call reaches exitApp, which clears the shared MMApplication user
 * data and logs out, while lockView disables the buttons and shows a loading overlay around the
 * pending call.
 */
package es.zenravia.mokmok.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMObjectResponse;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileMainActivity extends BaseFragmentActivity {

	private TextView txtButtonUser;
	private TextView txtButtonVehicle;
	private TextView txtButtonNotifications;
	private TextView txtButtonUserDonations;
	private TextView txtButtonUnsubscribe;
	private TextView txtProfileFaults;

	private View viewButtonUser;
	private View viewButtonVehicle;
	private View viewButtonNotifications;
	private View viewButtonUserDonations;
	private View viewButtonUnsubscribe;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_main);
		MMApplication.getInstance().setActivityPositionSelected(1);
		((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.profile_main_title));
		
		// txtProfileFaults is assigned in initComponents, so it must be set before this point.
		showFaults();

		// The stored counts are shown first, then FaultsTask fetches fresh ones and calls
		// showFaults again when they arrive.
		FaultsTask task = new FaultsTask();
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor is
		// named explicitly to let this fetch run in parallel with other tasks; older versions fall
		// back to execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute((Void) null);
	}

	/**
	 * The notice shows only for a logged-in user with at least one fault of either kind.
	 */
	private void showFaults() {
		// Example: 0 high and 2 low faults pass the check and the format string receives (0, 2); 0
		// and 0 take the GONE branch.
		if(MMApplication.getInstance().getUserData() != null && (MMApplication.getInstance().getUserData().getHighFaults() > 0 || MMApplication.getInstance().getUserData().getLowFaults() > 0)) {
			txtProfileFaults.setText(String.format(getString(R.string.info_driver_faults), MMApplication.getInstance().getUserData().getHighFaults(), MMApplication.getInstance().getUserData().getLowFaults()));
			txtProfileFaults.setVisibility(View.VISIBLE);
		} else {
			txtProfileFaults.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		closeApp();
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		txtButtonUser = (TextView) findViewById(R.id.txtButtonUser);
		txtButtonVehicle = (TextView) findViewById(R.id.txtButtonVehicle);
		txtButtonNotifications = (TextView) findViewById(R.id.txtButtonNotifications);
		txtButtonUserDonations = (TextView) findViewById(R.id.txtButtonUserDonations);
		txtButtonUnsubscribe = (TextView) findViewById(R.id.txtButtonUnsubscribe);
		txtProfileFaults = (TextView) findViewById(R.id.txtProfileFaults);

		viewButtonUser = findViewById(R.id.viewButtonUser);
		viewButtonVehicle = findViewById(R.id.viewButtonVehicle);
		viewButtonNotifications = findViewById(R.id.viewButtonNotifications);
		viewButtonUserDonations = findViewById(R.id.viewButtonUserDonations);
		viewButtonUnsubscribe = findViewById(R.id.viewButtonUnsubscribe);

		// Both font files are loaded from the app's assets; the bold face goes to the five button
		// labels and the title, the regular one to the faults notice.
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		txtButtonUser.setTypeface(face);
		txtButtonVehicle.setTypeface(face);
		txtButtonNotifications.setTypeface(face);
		txtButtonUserDonations.setTypeface(face);
		txtButtonUnsubscribe.setTypeface(face);
		((TextView) findViewById(R.id.txtTitle)).setTypeface(face);

		face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		txtProfileFaults.setTypeface(face);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		// All five rows share one listener, which dispatches on the clicked view's id.
		viewButtonUser.setOnClickListener(defaultClickListener);
		viewButtonVehicle.setOnClickListener(defaultClickListener);
		viewButtonNotifications.setOnClickListener(defaultClickListener);
		viewButtonUserDonations.setOnClickListener(defaultClickListener);
		viewButtonUnsubscribe.setOnClickListener(defaultClickListener);
	}

	/**
	 * Being a field initializer, it is assigned when the instance is built, before onCreate and
	 * initListeners read it.
	 */
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each navigation case starts its screen and replaces the transition with the
			// enter_down animation; ids with no case fall to default and do nothing.
			switch(v.getId()) {
				case R.id.viewButtonUser:
					Intent intentUser = new Intent(ProfileMainActivity.this, ProfileEditUserActivity.class);
					startActivity(intentUser);
					overridePendingTransition(R.anim.enter_down, R.anim.nothing);
					break;
				case R.id.viewButtonVehicle:
					Intent intentVehicle = new Intent(ProfileMainActivity.this, ListVehicleActivity.class);
					startActivity(intentVehicle);
					overridePendingTransition(R.anim.enter_down, R.anim.nothing);
					break;
				case R.id.viewButtonNotifications:
					Intent intentSettings = new Intent(ProfileMainActivity.this, SettingsActivity.class);
					startActivity(intentSettings);
					overridePendingTransition(R.anim.enter_down, R.anim.nothing);
					break;
				case R.id.viewButtonUnsubscribe:
					// A logged-in user gets the confirmation dialog; without user data the login
					// screen opens instead, with initScreen set to false.
					if(MMApplication.getInstance().getUserData() != null) {
						showDialogUnsubscribe(getString(R.string.unsubscribe));
					} else {
						Intent intentLogin = new Intent(ProfileMainActivity.this, LoginActivity.class);
						intentLogin.putExtra("initScreen", false);
						startActivity(intentLogin);
						overridePendingTransition(R.anim.fade_in, R.anim.nothing);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Fetches the fault counts and writes them into the shared user data before redrawing the
	 * notice.
	 */
	private class FaultsTask extends FewlapsAsyncTask<Void, Object, MMObjectResponse> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected MMObjectResponse doInBackground(Void... params) {
			MMObjectResponse response = null;
			try {
				// Any exception leaves response null and is kept in exception.
				response = RESTManager.wsGetFaults();
			} catch (Exception e) {
				this.exception = e;
			}
			return response;
		}

		@Override
		protected void onPostExecute(final MMObjectResponse response) {
			super.onPostExecute(response);
			try {
				// A null response makes this line throw and the outer catch only prints it, so the
				// notice keeps its old counts; negative error codes are skipped the same way.
				int result = response.getError();
				if (result >= 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// The response object is re-parsed through its string form; it
								// must carry integer highFaults and lowFaults keys, and a missing
								// or non-integer key throws JSONException before any count is
								// stored.
								JSONObject json = new JSONObject(response.getObject().toString());
								int highFaults = json.getInt("highFaults");
								int lowFaults = json.getInt("lowFaults");
								
								// If the user data is gone by the time the reply arrives, the
								// counts are dropped and showFaults hides the notice.
								if(MMApplication.getInstance().getUserData() != null) {
									MMApplication.getInstance().getUserData().setHighFaults(highFaults);
									MMApplication.getInstance().getUserData().setLowFaults(lowFaults);
								}
								showFaults();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Runs the first unsubscribe call, with the screen locked while it is pending.
	 */
	private class UnsubscribeTask extends FewlapsAsyncTask<Void, Object, Integer> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int response = -1;
			try{
				// Type 0 and a null account: the first attempt carries no refund details.
				response = RESTManager.wsUnsubscribeUser(0, null);
				
				// doInBackground runs off the UI thread, so the refund dialog is posted to it
				// rather than built here.
				if(response == -51) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showRefundDialog();
						}
					});
					// 99: the refund dialog continues the unsubscription
					response = 99;
				}
			} catch(Exception e) {
				// If the call throws, response stays -1 and onPostExecute shows that code as an
				// error.
				exception = e;
			}
			return response;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try{
				// 99 does nothing here because showRefundDialog already unlocked the screen;
				// otherwise a non-negative code completes the unsubscription and a negative one
				// unlocks and shows the error, e.g. -1 after an exception.
				if(result == 99);
				else if (result >= 0) {
					exitApp();
				} else {
					lockView(false);
					showError(result, null);
				}
			} catch(Exception e) {
				lockView(false);
			}
		}
	}

	/**
	 * Asks for confirmation with the given message; only OK starts UnsubscribeTask, while Cancel
	 * just lets the dialog close.
	 */
	private void showDialogUnsubscribe(String sMessage) {

		try {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProfileMainActivity.this);
			alertDialogBuilder.setTitle(getString(R.string.alert));
			alertDialogBuilder.setMessage(sMessage);
			
			alertDialogBuilder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					UnsubscribeTask task = new UnsubscribeTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
					else
						task.execute((Void) null);
				}
			});
			alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {

				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			// A dialog is not shown on a finishing activity, whose window is going away; any
			// exception while building or showing it is swallowed.
			if(!isFinishing())
				alertDialog.show();
		}
		catch (Exception e1) {
		}
	}

	/**
	 * true disables the five buttons and shows the spinning loading overlay; false reverses both.
	 * Locking happens in UnsubscribeTask.onPreExecute, and unlocking in showRefundDialog and on
	 * the error branches of both result handlers.
	 */
	private void lockView(boolean bFlag) {
		viewButtonNotifications.setEnabled(!bFlag);
		viewButtonUnsubscribe.setEnabled(!bFlag);
		viewButtonUser.setEnabled(!bFlag);
		viewButtonUserDonations.setEnabled(!bFlag);
		viewButtonVehicle.setEnabled(!bFlag);

		if(!bFlag) {
			LoadingIconUtil.stopLoading((ImageView) findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			LoadingIconUtil.startLoading((ImageView) findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Drops the shared user data before execLogout, then shows a dialog that cannot be cancelled,
	 * so the user can only leave through OK.
	 */
	private void exitApp() {
		try {
			MMApplication.getInstance().setUserData(null);
			execLogout();

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProfileMainActivity.this);
			alertDialogBuilder.setTitle(getString(R.string.alert));
			alertDialogBuilder.setMessage(getString(R.string.unsubscribe_ok));
			alertDialogBuilder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The finish broadcast reaches only receivers holding BROADCAST_PERMISSION;
					// this activity then finishes itself.
					Intent i = new Intent("es.zenravia.mokmok.broadcast.finish");
					sendBroadcast(i, MMApplication.BROADCAST_PERMISSION);
					ProfileMainActivity.this.finish();
				}
			});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.setCancelable(false);
			if(!isFinishing())
				alertDialog.show();
		} catch (Exception e1) {}
	}
	
	/**
	 * Called on the UI thread after a -51 reply. It unlocks the screen, since the 99 result skips
	 * onPostExecute's unlocking, and collects where a refund should go: a PayPal text field or an
	 * account split across five fields.
	 */
	public void showRefundDialog() {
		lockView(false);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Get the layout inflater
		LayoutInflater inflater = getLayoutInflater();

		View dialoglayout = inflater.inflate(R.layout.refund_dialog, null);
		final CheckBox ckPaypal = (CheckBox) dialoglayout.findViewById(R.id.ckPayPal);
		final CheckBox ckAccount = (CheckBox) dialoglayout.findViewById(R.id.ckAccount);
		final EditText edtPayPal = (EditText) dialoglayout.findViewById(R.id.edtPayPal);
		final EditText edtAccount0 = (EditText) dialoglayout.findViewById(R.id.edtAccount0);
		final EditText edtAccount1 = (EditText) dialoglayout.findViewById(R.id.edtAccount1);
		final EditText edtAccount2 = (EditText) dialoglayout.findViewById(R.id.edtAccount2);
		final EditText edtAccount3 = (EditText) dialoglayout.findViewById(R.id.edtAccount3);
		final EditText edtAccount4 = (EditText) dialoglayout.findViewById(R.id.edtAccount4);

		// PayPal is the initial choice, so the five account fields start disabled.
		ckPaypal.setChecked(true);
		edtAccount0.setEnabled(false);
		edtAccount1.setEnabled(false);
		edtAccount2.setEnabled(false);
		edtAccount3.setEnabled(false);
		edtAccount4.setEnabled(false);

		// The account watchers move focus forward once a field reaches its length: 4, 4, 4 and 2
		// characters, then 10 in the last field, 24 characters in all.
		edtAccount0.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(edtAccount0.getText().length() == 4) {
					edtAccount1.requestFocus();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		edtAccount1.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(edtAccount1.getText().length() == 4) {
					edtAccount2.requestFocus();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		edtAccount2.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(edtAccount2.getText().length() == 4) {
					edtAccount3.requestFocus();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		edtAccount3.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The fourth field advances after only 2 characters, unlike the first three.
				if(edtAccount3.getText().length() == 2) {
					edtAccount4.requestFocus();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		edtAccount4.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Reaching 10 characters in the last field closes the keyboard instead of moving
				// focus.
				if(edtAccount4.getText().length() == 10) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtAccount4.getWindowToken(), 0);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		// Done on a field moves focus to the next one, or hides the keyboard on the last; Done on
		// edtAccount0 matches no case. Returning false leaves the keyboard's own Done handling in
		// place as well.
		TextView.OnEditorActionListener editListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					
					if(v == edtAccount1) {
						edtAccount2.requestFocus();
					} else if(v == edtAccount2) {
						edtAccount3.requestFocus();
					} else if(v == edtAccount3) {
						edtAccount4.requestFocus();
					} else if(v == edtAccount4){
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edtAccount4.getWindowToken(), 0);
					}
				}
				return false;
			}};

			edtAccount0.setOnEditorActionListener(editListener);
			edtAccount1.setOnEditorActionListener(editListener);
			edtAccount2.setOnEditorActionListener(editListener);
			edtAccount3.setOnEditorActionListener(editListener);
			edtAccount4.setOnEditorActionListener(editListener);

			// Checking one box unchecks the other and switches which inputs are enabled;
			// unchecking a box does nothing, so both can end up unchecked.
			ckPaypal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						ckAccount.setChecked(false);
						edtAccount0.setEnabled(false);
						edtAccount1.setEnabled(false);
						edtAccount2.setEnabled(false);
						edtAccount3.setEnabled(false);
						edtAccount4.setEnabled(false);
						edtPayPal.setEnabled(true);
					}
				}
			});

			ckAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						ckPaypal.setChecked(false);
						edtAccount0.setEnabled(true);
						edtAccount1.setEnabled(true);
						edtAccount2.setEnabled(true);
						edtAccount3.setEnabled(true);
						edtAccount4.setEnabled(true);
						edtPayPal.setEnabled(false);
					}
				}
			});

			builder.setTitle(getString(R.string.unsubscribe_refund));
			builder.setView(dialoglayout);

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}); 

			// Type 1 means PayPal and 0 the account, and with both boxes unchecked it falls to 0.
			// For type 0 the five fields are joined: 4+4+4+2+6 characters gives 20 and passes,
			// while any total under 20 shows error_card_operation and keeps the dialog open. The
			// PayPal text has no length check.
			final DialogInterface.OnClickListener positiveListener =
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int type = 0;
					if(ckPaypal.isChecked()) {
						type = 1;
					} else {
						type = 0;
					}

					String account = "";
					switch(type) {
					case 0:
						account = String.format("%s%s%s%s%s", edtAccount0.getText().toString(), edtAccount1.getText().toString(), 
								edtAccount2.getText().toString(), edtAccount3.getText().toString(), edtAccount4.getText().toString());
						break;

					case 1:
						account = edtPayPal.getText().toString();
						break;

					default:
						break;
					}
					
					if(type == 0 && account.length() < 20) {
						showError(getResources().getString(R.string.error_card_operation));
					} else {
						dialog.dismiss();
						takeMoneyBack(type, account);
					}
				}
			};
			builder.setPositiveButton(R.string.ok, positiveListener);
			final AlertDialog refundDialog = builder.create();
			refundDialog.show();
			// AlertDialog closes itself after any button click, so once shown, the positive
			// button's click is replaced with a direct call to positiveListener, which dismisses
			// only after the input passes.
			refundDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					positiveListener.onClick(refundDialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
	}
	
	/**
	 * Second unsubscribe call, carrying the refund type and account; a non-negative result leads
	 * to exitApp and a negative one unlocks and shows the error, with no 99 case.
	 */
	protected void takeMoneyBack(final int type, final String account) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			
			@Override
			protected Integer doInBackground(Void... params) {
				return RESTManager.wsUnsubscribeUser(type, account);
			}

			@Override
			protected void onPostExecute(Integer result) {
				if(result >= 0) {
					exitApp();
				} else {
					lockView(false);
					showError(result, null);
				}
			}
		};
		
		// Same executor choice as the faults fetch in onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}
}
