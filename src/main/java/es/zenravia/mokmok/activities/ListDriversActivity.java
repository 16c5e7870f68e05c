/*
 * Lists the user's favourite drivers, fetched with RESTManager.wsGetDrivers; the action button
 * opens DriverSearchActivity. populateObjectList runs from onCreate and from every onResume. With
 * user data it starts a GetDriversTask; without it, it shows the current list state without
 * querying. The task shows the loading overlay before it starts. It returns either the fetched
 * list or -1 on failure. Afterwards it swaps in the new list and rebuilds the adapter, or it
 * passes the code to showError. In every case it hides the overlay at the end.
 */
package es.zenravia.mokmok.activities;

import android.content.Intent;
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
import es.zenravia.mokmok.adapters.MMDriversAdapter;
import es.zenravia.mokmok.model.MMDriver;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;

public class ListDriversActivity extends BaseFragmentActivity {

	/**
	 * Components
	 */
	private ListView list;
	private TextView txtDriversEmpty;
	
	/**
	 * Variables
	 */
	private MMDriversAdapter mAdapter;
	private ArrayList<MMDriver> driverList;
		
	/** Buttons */
	private ImageView imgAction;	
	private ImageView imgLoading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_drivers);
		
		MMApplication.getInstance().setActivityPositionSelected(5);
		((TextView) findViewById(R.id.txtTitle))
				.setText(getString(R.string.drivers_title));

		/*
		 * Initialization
		 */
		driverList = new ArrayList<MMDriver>();
		
		/*
		 *  Load driver list
		 */
		populateObjectList();

		MMApplication.getInstance().sendGoogleAnalyticsTrack("Lista de conductores favoritos");
		
	}
	
	@Override
	protected void initComponents() {
		
		super.initComponents();
		
		/*
		 * Initialization
		 */
		imgAction = (ImageView) findViewById(R.id.imgAction);
		imgAction.setImageResource(R.drawable.ic_action_search);
		imgAction.setVisibility(View.VISIBLE);
		
		list = (ListView) findViewById(R.id.listDrivers);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		txtDriversEmpty = (TextView) findViewById(R.id.txtDriversEmpty);
		
		/*
		 * Fonts
		 */
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/Sansation_Bold.ttf");
		((TextView) findViewById(R.id.txtTitle)).setTypeface(face);
		face = Typeface.createFromAsset(getAssets(),
				"fonts/Sansation_Regular.ttf");
		txtDriversEmpty.setTypeface(face);

	}
	
	@Override
	protected void initListeners() {
		
		super.initListeners();

		/* Listeners */
		imgAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/*
				 * Open the driver search
				 */
				Intent intent = new Intent(ListDriversActivity.this,
						DriverSearchActivity.class);
				ListDriversActivity.this.startActivity(intent);
				ListDriversActivity.this.overridePendingTransition(
						R.anim.enter_right, R.anim.nothing);
			}
		});
		
	}
	
	/**
	 * Function to populate the driver list
	 */
	protected void populateObjectList() {

		try {
						
			/*
			 * Start the asynchronous task to query the drivers
			 */
			if (MMApplication.getInstance().getUserData() != null) {

				GetDriversTask task = new GetDriversTask();
				// executeOnExecutor exists only from Honeycomb on; older versions fall back to
				// execute().
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

					task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
					
				}else{

					task.execute((Void) null);
					
				}

			} else {

				// With no user data nothing is fetched; driverList is rendered as it stands, which
				// on first entry is empty and so shows the empty message.
				lockView(false);
				loadDrivers();
				
			}

		} catch (Exception ex) {
			
			Log.e("MokMok", "Read drivers error: " + ex.getMessage());
			
		}

	}

	@Override
	public void onBackPressed() {
		
		closeApp();
		
	}

	@Override
	protected void onResume() {

		super.onResume();

		populateObjectList();
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}
	
	/**
	 * Function to set block and update the layout when loading data
	 * 
	 * @param blocked
	 */
	private void lockView(boolean blocked) {

		if (!blocked) {

			LoadingIconUtil.stopLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);

		} else {

			LoadingIconUtil.startLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);

		}

	}
	
	/**
	 * Function to load the driver list
	 */
	private void loadDrivers() {
		
		// A non-empty list always gets a fresh adapter. runOnUiThread runs the block at once when
		// already on the UI thread, so this also works when called from onPostExecute.
		if (driverList.size() > 0) {
			
			/*
             * Load driver list
			 */
            mAdapter = new MMDriversAdapter(ListDriversActivity.this,
                    R.layout.item_driver, driverList);

            runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					list.setAdapter(mAdapter);
					txtDriversEmpty.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);

				}
			});


		} else {

			// The existing adapter still holds the list object that onPostExecute cleared, so
			// notifying it redraws it as empty before the empty message replaces the list.
			if (mAdapter != null) {
									
				mAdapter.notifyDataSetChanged();
				
			}
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					txtDriversEmpty.setVisibility(View.VISIBLE);
					
					if (list != null) {

						list.setVisibility(View.GONE);
						
					}
					
				}
			});
			

		}
		
	}
	
	/*** Asynchronous task ***/
	
	/**
	 * Async task to get the favourite drivers
	 */
	private class GetDriversTask extends FewlapsAsyncTask<Void, Object, Object> {

		private Exception exception = null;

		/** Constructors */
		public GetDriversTask() {

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			lockView(true);

		}

		@Override
		protected Object doInBackground(Void... params) {

			try {

				return RESTManager.wsGetDrivers();

			} catch (Exception ex) {
				exception = ex;

				// The autoboxed -1 marks failure; onPostExecute sends any non-list result through
				// showError as an Integer.
				return -1;
			}

		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {

			super.onPostExecute(result);

			try {

				if (result != null) {

					if (result instanceof ArrayList) {

						// Clearing before reassigning empties the list the current adapter was
						// built on, which is what lets the empty branch of loadDrivers show it as
						// empty.
						driverList.clear();
						driverList = (ArrayList<MMDriver>) result;
						loadDrivers();

					} else {

						showError((Integer) result, null);

					}

				} else {

					showError((Integer) result, null);

				}

			} catch (Exception ex) {

			} finally {

				// The overlay is hidden whether the result was shown, reported or threw;
				// exceptions in the try are swallowed by the empty catch.
				lockView(false);

			}

		}

	}
	
	
}
