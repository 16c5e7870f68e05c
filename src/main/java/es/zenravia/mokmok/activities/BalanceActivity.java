/*
 * Shows the user's credit and runs the money operations, all through background tasks. Each tap on
 * a button is checked locally first by readAmount and checkAccount, then runs a FewlapsAsyncTask
 * through runTask. Every task locks the buttons and shows the loading overlay in onPreExecute, and
 * unlocks them in onPostExecute. A withdrawal takes two calls in order: ComissionTask gets the
 * fee, showConfirmWithdraw asks the user to confirm, and only then does TakeMoneyTask move the
 * money. The credit is read again in onResume and after a successful withdrawal.
 */
package es.zenravia.mokmok.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMObjectResponse;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The user's balance: the credit, a card top-up (the payment page of SermepaActivity), a withdrawal
 * to a bank or PayPal account after showing its fee, and the movements list. Opened from the side
 * menu (position 7) or, with the "back" extra, from the "not enough balance" dialogs of the trip
 * screens.
 */
public class BalanceActivity extends BaseFragmentActivity {

	/**
	 * Views looked up in initComponents and used later by the listeners, the tasks and lockView.
	 */
	private TextView txtBalanceCredit;
	private EditText edtBalanceAmount;
	private EditText edtBalanceAccount;
	private CheckBox ckBalancePayPal;
	private View lLayoutBalanceCardButton;
	private View lLayoutBalanceWithdrawButton;
	private View lLayoutBalanceTransactionsButton;
	private ImageView imgBack;
	/**
	 * Spinner inside the llayoutLoading overlay, started and stopped by lockView.
	 */
	private ImageView imgLoading;

	/** true when a trip screen opened this one: back returns there instead of closing the app. */
	private boolean back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance);

		// The side menu's selection is moved only when this screen was opened as a menu entry, so
		// a trip screen that opens it keeps its own menu position.
		if (!back)
			MMApplication.getInstance().setActivityPositionSelected(7);
		((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.balance_title));

		MMApplication.getInstance().sendGoogleAnalyticsTrack("Saldo");
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		// Read from the intent; when true, the menu icon is swapped for the back arrow and
		// onBackPressed closes only this screen.
		back = getIntent().getBooleanExtra("back", false);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		if (back) {
			findViewById(R.id.imgMenu).setVisibility(View.GONE);
			imgBack.setVisibility(View.VISIBLE);
		}

		txtBalanceCredit = (TextView) findViewById(R.id.txtBalanceCredit);
		edtBalanceAmount = (EditText) findViewById(R.id.edtBalanceAmount);
		edtBalanceAccount = (EditText) findViewById(R.id.edtBalanceAccount);
		ckBalancePayPal = (CheckBox) findViewById(R.id.ckBalancePayPal);
		lLayoutBalanceCardButton = findViewById(R.id.lLayoutBalanceCardButton);
		lLayoutBalanceWithdrawButton = findViewById(R.id.lLayoutBalanceWithdrawButton);
		lLayoutBalanceTransactionsButton = findViewById(R.id.lLayoutBalanceTransactionsButton);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);

		// The bold face is used for the title, the button labels and the credit; the regular face
		// below is used for the label, the inputs and the checkbox.
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		((TextView) findViewById(R.id.txtTitle)).setTypeface(face);
		((TextView) findViewById(R.id.txtBalanceCardButton)).setTypeface(face);
		((TextView) findViewById(R.id.txtBalanceWithdrawButton)).setTypeface(face);
		((TextView) findViewById(R.id.txtBalanceTransactionsButton)).setTypeface(face);
		txtBalanceCredit.setTypeface(face);

		face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		((TextView) findViewById(R.id.txtBalanceCreditLabel)).setTypeface(face);
		edtBalanceAmount.setTypeface(face);
		edtBalanceAccount.setTypeface(face);
		ckBalancePayPal.setTypeface(face);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		imgBack.setOnClickListener(defaultClickListener);
		lLayoutBalanceCardButton.setOnClickListener(defaultClickListener);
		lLayoutBalanceWithdrawButton.setOnClickListener(defaultClickListener);
		lLayoutBalanceTransactionsButton.setOnClickListener(defaultClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The credit is read again on every return, e.g. from the payment page.
		if (MMApplication.getInstance().getUserData() != null) {
			runTask(new GetCreditTask());
		} else {
			// The trips screen stays under the login screen, so logging in or skipping it leaves a screen.
			startActivity(new Intent(this, TripsActivity.class));
			// The login screen is opened on top of TripsActivity with initScreen set to false, and
			// this screen finishes so that back cannot return to it without a user.
			Intent in = new Intent(this, LoginActivity.class);
			in.putExtra("initScreen", false);
			startActivity(in);
			overridePendingTransition(R.anim.fade_in, R.anim.nothing);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Opened from a trip screen, back slides back to that screen; opened from the menu, back
		// closes the app.
		if (back) {
			finish();
			overridePendingTransition(R.anim.enter_left, R.anim.leave_right);
		} else {
			closeApp();
		}
	}

	/**
	 * One listener serves the three buttons and the back arrow, and picks the action by view id.
	 */
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.lLayoutBalanceCardButton: {
				// The amount is sent with a dot and two decimals whatever the device locale, e.g.
				// 12.5 becomes "12.50".
				Double amount = readAmount();
				if (amount != null)
					runTask(new CardOperationTask(), String.format(Locale.US, "%.2f", amount));
				break;
			}
			case R.id.lLayoutBalanceWithdrawButton: {
				Double amount = readAmount();
				// The account is checked only when the amount is valid, so at most one field shows
				// an error at a time.
				if (amount != null && checkAccount())
					runTask(new ComissionTask(), accountType(), amount);
				break;
			}
			case R.id.lLayoutBalanceTransactionsButton:
				startActivity(new Intent(BalanceActivity.this, TransactionsListActivity.class));
				overridePendingTransition(R.anim.enter_down, R.anim.nothing);
				break;
			case R.id.imgBack:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The amount typed, or null after marking the field: empty → error_field_required, not a number
	 * or not above 0 → error_invalid_amount.
	 */
	private Double readAmount() {
		// A decimal comma is accepted: "12,5" becomes "12.5" and parses as 12.5.
		String text = edtBalanceAmount.getText().toString().trim().replace(',', '.');
		if (text.length() == 0) {
			edtBalanceAmount.setError(getString(R.string.error_field_required));
			edtBalanceAmount.requestFocus();
			return null;
		}
		try {
			double amount = Double.parseDouble(text);
			// Zero and negative amounts fail this test, as does "NaN" because NaN > 0 is false, so
			// each of them gets the invalid-amount error.
			if (amount > 0)
				return amount;
		} catch (NumberFormatException e) {
			// shown below
		}
		edtBalanceAmount.setError(getString(R.string.error_invalid_amount));
		edtBalanceAmount.requestFocus();
		return null;
	}

	/** The withdrawal account: required; a bank account (not PayPal) has at least 20 characters. */
	private boolean checkAccount() {
		String account = edtBalanceAccount.getText().toString().trim();
		if (account.length() == 0) {
			edtBalanceAccount.setError(getString(R.string.error_field_required));
		} else if (!ckBalancePayPal.isChecked() && account.length() < 20) {
			edtBalanceAccount.setError(getString(R.string.error_card_operation));
		} else {
			return true;
		}
		edtBalanceAccount.requestFocus();
		return false;
	}

	/** Account type as the server takes it: 1 PayPal, 0 bank account. */
	private int accountType() {
		return ckBalancePayPal.isChecked() ? 1 : 0;
	}

	/**
	 * From Honeycomb on, the task is sent to FewlapsAsyncTask's thread pool; before that, plain
	 * execute is used.
	 */
	private void runTask(FewlapsAsyncTask<Object, ?, ?> task, Object... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			task.execute(params);
	}

	/**
	 * Disables the three action buttons while a task runs, so a second tap cannot start another
	 * operation before the first one answers.
	 */
	private void lockView(boolean lock) {
		lLayoutBalanceCardButton.setEnabled(!lock);
		lLayoutBalanceWithdrawButton.setEnabled(!lock);
		lLayoutBalanceTransactionsButton.setEnabled(!lock);

		if (!lock) {
			LoadingIconUtil.stopLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			LoadingIconUtil.startLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	private void showConfirmWithdraw(final double amount, double fee) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.alert));
		// The message format gets the amount and then the fee, in that order.
		builder.setMessage(String.format(getString(R.string.balance_withdraw_confirm), amount, fee));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The account is read again when OK is pressed, but the amount is the one
				// ComissionTask priced, passed in with two decimals as for the card top-up.
				runTask(new TakeMoneyTask(), accountType(), edtBalanceAccount.getText().toString().trim(),
						String.format(Locale.US, "%.2f", amount));
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		// The fee can arrive after the screen started closing, and a dialog shown on a finishing
		// activity would fail, so the dialog is skipped in that case.
		if (!isFinishing())
			builder.create().show();
	}

	private class GetCreditTask extends FewlapsAsyncTask<Object, Object, MMObjectResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected MMObjectResponse doInBackground(Object... params) {
			return RESTManager.wsGetCredit();
		}

		@Override
		protected void onPostExecute(MMObjectResponse response) {
			super.onPostExecute(response);
			lockView(false);
			// A code of 0 or more means the object holds the credit as a number; a negative code
			// goes to showError.
			if (response.getError() >= 0)
				txtBalanceCredit.setText(String.format(getString(R.string.balance_credit),
						((Number) response.getObject()).doubleValue()));
			else
				showError(response.getError(), null);
		}
	}

	/** Creates the card operation and opens the payment page with it. */
	private class CardOperationTask extends FewlapsAsyncTask<Object, Object, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected JSONObject doInBackground(Object... params) {
			// params[0] is the amount string made in the card button handler, e.g. "12.50".
			return RESTManager.createCardOperation(params[0].toString());
		}

		@Override
		protected void onPostExecute(JSONObject operation) {
			super.onPostExecute(operation);
			lockView(false);
			// Any missing key makes getString or getInt throw, and the payment page is not opened
			// with partial data.
			try {
				Intent intent = new Intent(BalanceActivity.this, SermepaActivity.class);
				intent.putExtra("description", operation.getString("description"));
				intent.putExtra("order", operation.getString("order"));
				intent.putExtra("signature", operation.getString("signature"));
				intent.putExtra("params", operation.getString("params"));
				intent.putExtra("amount", operation.getString("amount"));
				intent.putExtra("opId", operation.getInt("opId"));
				startActivity(intent);
				overridePendingTransition(R.anim.enter_down, R.anim.nothing);
			} catch (Exception e) {
				// null (the server refused the operation) or an answer without the payment data
				showError(getString(R.string.balance_card_error));
			}
		}
	}

	/** Reads the withdrawal fee (params: account type, amount), then asks the user to confirm. */
	private class ComissionTask extends FewlapsAsyncTask<Object, Object, Double> {

		/**
		 * Set in doInBackground and read in onPostExecute, so the confirmation shows the same
		 * amount that was priced.
		 */
		private double amount;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Double doInBackground(Object... params) {
			// Parameter order is account type (Integer) and then amount (Double), as passed by the
			// withdraw button.
			amount = (Double) params[1];
			return RESTManager.wsGetComission((Integer) params[0], amount);
		}

		@Override
		protected void onPostExecute(Double fee) {
			super.onPostExecute(fee);
			lockView(false);
			// -1 (no answer) and -99 (timeout) are error codes, not fees.
			if (fee >= 0)
				showConfirmWithdraw(amount, fee);
			else
				showError(fee.intValue(), null);
		}
	}

	/** Withdraws the amount (params: account type, account, amount). */
	private class TakeMoneyTask extends FewlapsAsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Object... params) {
			return RESTManager.takeMoneyBack((Integer) params[0], params[1].toString(), params[2].toString());
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			lockView(false);
			// After a successful withdrawal the amount field is cleared and the credit is read
			// again to show the new balance.
			if (result >= 0) {
				edtBalanceAmount.setText("");
				Toast.makeText(BalanceActivity.this, getString(R.string.balance_withdraw_ok), Toast.LENGTH_SHORT).show();
				runTask(new GetCreditTask());
			} else {
				showError(result, null);
			}
		}
	}
}
