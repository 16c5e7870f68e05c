/*
 * Lets the user pick a future date and time and hands it back to the calling screen. The starting
 * value comes from the "date" long extra; 0 means the current time. The date picker and time
 * picker listeners both write into one shared Calendar. populateDate and populateTime then copy
 * that Calendar into the year/month/day/hour/minute fields, the text labels and the date field in
 * milliseconds. The add button returns that date field as a "date" extra with RESULT_OK, but only
 * when it lies after the current moment.
 */
package es.zenravia.mokmok.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import es.zenravia.mokmok.R;

import java.util.Calendar;

public class AddDateActivity extends BaseFragmentActivity {
	
	/**
	 * Single source of truth for the selection; both picker listeners modify it, so changing the
	 * day keeps the chosen hour and minute, and changing the time keeps the day.
	 */
	private Calendar calendar;
	private TextView lblDate, lblTime, txtAddDateButton, txtDisplayDate, txtDisplayTime;
	private ImageView imgBack;
	private View lLayoutAddDateButton;
	private DatePicker dpResult;
	private TimePicker tpResult;
	/**
	 * Selected moment in epoch milliseconds, rewritten by populateDate and populateTime after
	 * every change, so the submit check always reads the latest pick.
	 */
	private long date = 0;
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private String mTime, mDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_date);

		((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.add_date_title));
		
		calendar = Calendar.getInstance();
		
		// A missing extra gives 0, which leaves calendar at the current time.
		date = getIntent().getLongExtra("date", 0);
		
		// Both calls apply the same starting value; each one also installs the change listener for
		// its own picker.
		setCurrentDateOnView(date);
		setCurrentTimeOnView(date);
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		
		txtAddDateButton = (TextView) findViewById(R.id.txtAddDateButton);
		lLayoutAddDateButton = findViewById(R.id.lLayoutAddDateButton);
		
		txtDisplayDate = (TextView) findViewById(R.id.txtDate);
		lblDate = (TextView) findViewById(R.id.lblDate);
		lblTime = (TextView) findViewById(R.id.lblTime);
		txtDisplayTime = (TextView) findViewById(R.id.txtTime);
		dpResult = (DatePicker) findViewById(R.id.dpResult);
		tpResult = (TimePicker) findViewById(R.id.tpResult);
		
		// Midnight of today becomes the picker's lower bound (the millisecond field is left as
		// is), so earlier days cannot be chosen; earlier times on today are still possible and are
		// rejected on submit.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		
		dpResult.setMinDate(cal.getTimeInMillis());
		
		Typeface tb = Typeface.createFromAsset(getAssets(),
				"fonts/Sansation_Bold.ttf");
		txtAddDateButton.setTypeface(tb);
		((TextView) findViewById(R.id.txtTitle)).setTypeface(tb);
		
		Typeface tt = Typeface.createFromAsset(getAssets(),
				"fonts/Sansation_Regular.ttf");
		
		txtDisplayDate.setTypeface(tt);
		lblDate.setTypeface(tt);
		txtDisplayTime.setTypeface(tt);
		lblTime.setTypeface(tt);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		imgBack.setOnClickListener(defaultClickListener);
		lLayoutAddDateButton.setOnClickListener(defaultClickListener);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.lLayoutAddDateButton:
				// Strictly later than now; a moment already passed, such as an earlier hour today,
				// shows the invalid date dialog and keeps the screen open.
				if (date > Calendar.getInstance().getTimeInMillis()) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("date",date);
					setResult(RESULT_OK,returnIntent);
					finish();
					overridePendingTransition(R.anim.nothing, R.anim.leave_down);
				} else {
					showDialog(getString(R.string.error_invalid_date));
				}
				break;
			case R.id.imgBack:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void lockView(boolean lock) {
		lLayoutAddDateButton.setEnabled(!lock);
		imgBack.setEnabled(!lock);
	}
	
	 public void setCurrentDateOnView(long date) {
		 if (date != 0) {
			 calendar.setTimeInMillis(date);
		 }
		 populateDate();
		 // init seeds the picker from the fields just filled by populateDate; calendar.set(yy, mm,
		 // dd) changes only the day, so the chosen time survives a date change.
		 dpResult.init(year, month, day, new DatePicker.OnDateChangedListener() {	
				public void onDateChanged(DatePicker view, int yy, int mm, int dd) {
					calendar.set(yy, mm, dd);
					populateDate();
				}
		 }); 
		
	}
	 
	/**
	 * Calendar.MONTH is zero based, hence month + 1 in the label: a MONTH of 0 with day 7 shows as
	 * "1-7-" followed by the year.
	 */
	private void populateDate() {
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		txtDisplayDate.setText(new StringBuilder().append(month + 1).append("-").append(day).append("-").append(year)
				.append(" "));
		date = calendar.getTimeInMillis();
		calendar.setTimeInMillis(date);
	}
	
	public void setCurrentTimeOnView(long time) {
		if (time != 0) {
			 calendar.setTimeInMillis(time);
		 }
		populateTime();
		tpResult.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				populateTime();
			}
		});
	}
	
	/**
	 * Only minutes are zero padded: hour 9 and minute 5 show as "9:05h ", hour 14 and minute 30 as
	 * "14:30h ".
	 */
	private void populateTime() {
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		txtDisplayTime.setText(new StringBuilder().append(hour).append(":").append(minute < 10 ? "0" + minute : minute).append("h").append(" "));
		// Pushes the values back into the time picker so it shows the preset time when first
		// called from onCreate.
		tpResult.setCurrentHour(hour);
		tpResult.setCurrentMinute(minute);
		date = calendar.getTimeInMillis();
	}
	
	/**
	 * Simple alert whose OK button only dismisses it; used for the invalid date message.
	 */
	public void showDialog(CharSequence message) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(AddDateActivity.this);
		alert.setTitle(getString(R.string.alert));
		alert.setMessage(message);
		alert.setCancelable(true);
		alert.setPositiveButton(getString(R.string.ok), null);
		final AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
}
