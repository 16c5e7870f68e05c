/*
 * Base for trip list screens: it inflates the trips layout, binds the user and driver lists, the
 * loading overlay, the empty-state texts and two segmented role selectors, and sets their fonts.
 * Choosing user or driver in either selector sets filterSelected, calls the subclass's loadTrips
 * and saves the choice through PreferenceUtil. Subclasses provide loadTrips and populateObjectList
 * and can wrap loading with lockView. initListeners uses views found by initComponents, so it must
 * run after it.
 */
package es.zenravia.mokmok.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMBaseTripsSectionAdapter;
import es.zenravia.mokmok.model.MMDayTrip;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.ui.HeaderListView;
import es.zenravia.mokmok.ui.SegmentedRadioGroup;
import es.zenravia.mokmok.utils.LoadingIconUtil;
import es.zenravia.mokmok.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class BaseTripsActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener {
	protected HeaderListView list, listDriver;
	protected SegmentedRadioGroup segmentText, segmentTextHistory;
	protected MMBaseTripsSectionAdapter mAdapter;
	protected ImageView imgLoading;
	protected TextView txtTripsEmpty, txtTripsInfo, txtTripsEmptyLink;
	protected ArrayList<MMTrip> tripList;
	protected HashMap<Date, MMDayTrip> hshDays = new HashMap<Date, MMDayTrip>();
	protected ArrayList<MMDayTrip> dayTrips;
	/**
	 * Holds USER (1) or DRIVER (2) and starts as USER. loadTrips implementations are expected to
	 * read it.
	 */
	protected Integer filterSelected = 1;
	protected final Integer USER = 1;
	protected final Integer DRIVER = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the parent's setContentView rather than this class's own, so an override of
		// setContentView in a subclass is bypassed.
		super.setContentView(R.layout.activity_trips);
		
		tripList = new ArrayList<MMTrip>();
	}
	
	@Override
	protected void initComponents() {
		super.initComponents();
		
		list = (HeaderListView)findViewById(R.id.listTrips);
		listDriver = (HeaderListView)findViewById(R.id.listTripsAsDriver);
		imgLoading = (ImageView)findViewById( R.id.imgLoading );
		txtTripsEmpty = (TextView)findViewById(R.id.txtTripsEmpty);
		txtTripsInfo = (TextView)findViewById(R.id.txtTripsInfo);
		txtTripsEmptyLink = (TextView)findViewById(R.id.txtTripsEmptyLink);
		
		Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		((TextView)findViewById(R.id.txtTitle)).setTypeface(type);
		((RadioButton)findViewById(R.id.rbProposalUser)).setTypeface(type);
		((RadioButton)findViewById(R.id.rbProposalDriver)).setTypeface(type);
		((RadioButton)findViewById(R.id.rbProposalHistoryUser)).setTypeface(type);
		((RadioButton)findViewById(R.id.rbProposalHistoryDriver)).setTypeface(type);
		txtTripsInfo.setTypeface(type);
		type = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		txtTripsEmpty.setTypeface(type);
		txtTripsEmptyLink.setTypeface(type);
		
		segmentText = (SegmentedRadioGroup)findViewById(R.id.proposal_segment_radiobutton);
		segmentTextHistory = (SegmentedRadioGroup)findViewById(R.id.proposal_segment_radiobutton_history);
		
		// Only the history selector gets the grey colour; the main selector keeps its default.
		segmentTextHistory.setColor(SegmentedRadioGroup.GREY);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		
		segmentText.setOnCheckedChangeListener(this);
		segmentTextHistory.setOnCheckedChangeListener(this);
		
		txtTripsEmptyLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(HelpActivity.class);
			}
		});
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
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	abstract void loadTrips();
	abstract void populateObjectList();
	
	/**
	 * true shows the overlay and starts the loading animation; false stops the animation and hides
	 * the overlay.
	 */
	public void lockView(boolean locked) {
		
		if(!locked) {
			LoadingIconUtil.stopLoading( imgLoading );
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			LoadingIconUtil.startLoading( imgLoading );
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		// Both selectors share this listener, so the group decides which one changed. For example,
		// checking rbProposalHistoryDriver sets filterSelected to 2 and reloads.
		if (group == segmentText) {
		
			if (checkedId == R.id.rbProposalUser) {
				filterSelected = USER;
				loadTrips();
			} else if (checkedId == R.id.rbProposalDriver) {
				filterSelected = DRIVER;
				loadTrips();
			}
			
			// Saved even when checkedId matches neither button, in which case the previous filter
			// value is written again.
			PreferenceUtil.setTripsType(filterSelected);
		}
		else if (group == segmentTextHistory) {
			
			if (checkedId == R.id.rbProposalHistoryUser) {
				filterSelected = USER;
				loadTrips();
			} else if (checkedId == R.id.rbProposalHistoryDriver) {
				filterSelected = DRIVER;
				loadTrips();
			}
			
			PreferenceUtil.setTripsType(filterSelected);
		}
	}
}
