/*
 * Shows the ratings received by one target, which is identified by the integer extra "targetId",
 * in a list that reuses the address-list layout. onCreate starts a background task only when the
 * id is not negative. The task shows the loading overlay and fetches the ratings through
 * RESTManager. On completion it hides the overlay and then passes a non-empty list to
 * loadQualifications, clears the list for an empty result, or passes anything else to showError as
 * an error code. loadQualifications sorts the shared qualificationsList and switches between the
 * list and the empty-text view on the UI thread.
 */
package es.zenravia.mokmok.activities;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMQualificationAdapter;
import es.zenravia.mokmok.model.MMQualification;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;
import java.util.Collections;

public class QualificationListActivity extends BaseFragmentActivity {
	private TextView txtEmpty;
	private ImageView imgBack;
	private ImageView imgLoading;
	private ListView list;
	private ArrayList<MMQualification> qualificationsList;
	private MMQualificationAdapter mAdapter;
	private int targetId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_addresses);
		
		// A missing extra yields -1, so the title, list creation, fetch and tracking call are all
		// skipped.
		targetId = getIntent().getIntExtra("targetId", -1);
		if (targetId >= 0) {
			((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.qualifications_title));
			qualificationsList = new ArrayList<MMQualification>();
			GetQualificationsTask task = new GetQualificationsTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute((Void)null);
			}
			// Sends a screen-tracking event through the application singleton, only when a valid
			// id was given.
			MMApplication.getInstance().sendGoogleAnalyticsTrack("Valoraciones de conductor");
		}
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		
		// The shared layout's menu and action icons are hidden, and only the back icon is made
		// visible.
		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		findViewById(R.id.imgAction).setVisibility(View.GONE);
		
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		
		list = (ListView) findViewById(R.id.listAddresses);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		// The empty-text view from the addresses layout is reused to show the ratings message.
		txtEmpty = (TextView) findViewById(R.id.txtAddressesEmpty);
		txtEmpty.setText(getString(R.string.qualifications_empty));

		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		((TextView) findViewById(R.id.txtTitle)).setTypeface(face);
		
		face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		txtEmpty.setTypeface(face);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		
		// defaultClickListener is a field assigned during construction, so it is already set when
		// this hook runs.
		imgBack.setOnClickListener(defaultClickListener);
	}

	/**
	 * Hides the loading overlay and redraws from the current qualificationsList; any exception is
	 * only logged.
	 */
	protected void populateObjectList() {
		try {
			lockView(false);
			loadQualifications();
		} catch (Exception e) { Log.e("MokMok", "Read comments error: " + e.getMessage()); }
	}

	@Override
	public void onBackPressed() {
		this.finish();
		this.overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack: QualificationListActivity.this.onBackPressed(); break;
			}
		}
	};
	
	/**
	 * true starts the loading animation and shows the overlay; false stops the animation and hides
	 * the overlay.
	 */
	private void lockView(boolean locked) {
		if (!locked) {
			LoadingIconUtil.stopLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			LoadingIconUtil.startLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}
	
	private class GetQualificationsTask extends FewlapsAsyncTask<Void, Object, Object> {
		private Exception exception = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}
		
		@Override
		protected Object doInBackground(Void... params) {
			// -1 stays the result when the REST call throws, so onPostExecute hands it to
			// showError as the error code.
			Object response = -1; // FIXME CASE NULL
			try {
				response = RESTManager.wsGetDriverQualifications(targetId);
			} catch (Exception e) {
				exception = e;
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			lockView(false);
			try {
				// Only a non-empty list replaces the current data; an empty list shows the empty
				// text; any other result goes to showError as an Integer code.
				if (result != null && result instanceof ArrayList<?> && ((ArrayList<?>)result).size() > 0) {
					qualificationsList.clear();
					// The old list is emptied first, then the field is pointed at the fetched
					// list, which loadQualifications sorts in place.
					qualificationsList = (ArrayList<MMQualification>)result;
					loadQualifications();				
				} else if (result instanceof ArrayList<?>) {
					qualificationsList.clear();
					loadQualifications();
				} else {
					showError((Integer)result, null);
				}
			} catch (Exception e) {
				Log.e("MokMok", "Read qualifications error: " + e.getMessage());
				// A result that is neither a list nor an Integer fails the cast above and ends
				// here, leaving only a log line and a hidden overlay.
				lockView(false);
			}
		}
	}
	
	/**
	 * Sorts by MMQualification's natural order and builds a new adapter over the same list. With
	 * an empty list it only notifies any existing adapter and shows the empty text.
	 */
	private void loadQualifications() {
		if (qualificationsList.size() > 0) {
			Collections.sort(qualificationsList);
			mAdapter = new MMQualificationAdapter(this, qualificationsList);
			
			// runOnUiThread posts the work from a background thread or runs it at once on the UI
			// thread, so this works from either caller.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					list.setAdapter(mAdapter);
					
					txtEmpty.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
				}
			});			
		} else {
			if (mAdapter != null) mAdapter.notifyDataSetChanged();
			
			QualificationListActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtEmpty.setVisibility(View.VISIBLE);
					if (list != null) list.setVisibility(View.GONE);
				}
			});
		}
		
	}
}
