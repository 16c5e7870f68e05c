/*
 * Lists the Facebook friends the signed-in user has in common with another user, whose id comes
 * from the "userId" extra. It reuses the drivers layout, with its own title, an empty-list message
 * and a back button; the menu and action buttons are hidden. The analytics label depends on the
 * "isDriver" extra. Only onResume calls populateObjectList. With user data it starts a
 * GetFriendsTask that shows the loading overlay, fetches with RESTManager.wsGetFriends, then shows
 * the list or reports the error code through showError, and hides the overlay at the end.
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
import es.zenravia.mokmok.adapters.MMFacebookFriendAdapter;
import es.zenravia.mokmok.model.MMFacebookFriend;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;

public class ListFriendsActivity extends BaseFragmentActivity {

	/**
	 * Components
	 */
	private ListView list;
	private TextView txtFriendsEmpty;
	
	/**
	 * Variables
	 */
	private MMFacebookFriendAdapter mAdapter;
	private ArrayList<MMFacebookFriend> friendsList;
	private Integer userId;
		
	/** Buttons */
	private ImageView imgBack;
	private ImageView imgLoading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The layout is shared with the drivers screen, so the list and empty label keep the
		// listDrivers and txtDriversEmpty ids.
		setContentView(R.layout.activity_drivers);
		
		((TextView) findViewById(R.id.txtTitle))
				.setText(getString(R.string.friends_title));

		/*
		 * Initialization
		 */
		friendsList = new ArrayList<MMFacebookFriend>();
		// A missing extra gives -1, which is passed to wsGetFriends unchanged.
		userId = getIntent().getIntExtra("userId", -1);
		
		MMApplication.getInstance().sendGoogleAnalyticsTrack(getIntent().getBooleanExtra("isDriver", false) ? "Amigos en común con conductor" : "Amigos en común con pasajero");
		
	}
	
	@Override
	protected void initComponents() {
		
		super.initComponents();
		
		/*
		 * Initialization
		 */
		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		findViewById(R.id.imgAction).setVisibility(View.GONE);
		
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		
		list = (ListView) findViewById(R.id.listDrivers);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		txtFriendsEmpty = (TextView) findViewById(R.id.txtDriversEmpty);
		// Replaces the drivers layout's empty-list text with the friends message.
		txtFriendsEmpty.setText(getString(R.string.friends_empty));
		
		/*
		 * Fonts
		 */
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/Sansation_Bold.ttf");
		((TextView) findViewById(R.id.txtTitle)).setTypeface(face);
		face = Typeface.createFromAsset(getAssets(),
				"fonts/Sansation_Regular.ttf");
		txtFriendsEmpty.setTypeface(face);

	}
	
	@Override
	protected void initListeners() {
		
		super.initListeners();

		/* Listeners */
		imgBack.setOnClickListener(defaultClickListener);
		
	}
	
	/**
	 * Only the back button is wired to this listener; any other id does nothing.
	 */
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.imgBack:

				onBackPressed();
				
				break;

			default:
				
				break;
				
			}

		}

	};
	
	/**
	 * Function to populate the friend list
	 */
	protected void populateObjectList() {

		try {
						
			/*
			 * Start the asynchronous task to query the friends
			 */
			if (MMApplication.getInstance().getUserData() != null) {

				GetFriendsTask task = new GetFriendsTask();
				// executeOnExecutor exists only from Honeycomb on; older versions fall back to
				// execute().
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

					task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
					
				}else{

					task.execute((Void) null);
					
				}

			} else {

				// With no user data nothing is fetched and the empty friendsList shows the empty
				// message.
				lockView(false);
				loadFriends();
				
			}

		} catch (Exception ex) {
			
			Log.e("MokMok", "Read friends error: " + ex.getMessage());
			
		}

	}

	@Override
	public void onBackPressed() {
		
		finish();
		// Closes just this screen with the leave_down exit animation, unlike the drivers list,
		// which calls closeApp.
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
		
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
	 * Function to load the friend list
	 */
	private void loadFriends() {
		
		// A non-empty list always gets a fresh adapter; runOnUiThread runs the block at once when
		// already on the UI thread.
		if (friendsList.size() > 0) {
			
			/*
             * Load friend list
			 */
            mAdapter = new MMFacebookFriendAdapter(ListFriendsActivity.this,
                    R.layout.item_friend, friendsList);

            runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					list.setAdapter(mAdapter);
					txtFriendsEmpty.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);

				}
			});


		} else {

			// The old adapter still holds the list object cleared in onPostExecute, so notifying
			// it redraws it as empty.
			if (mAdapter != null) {
									
				mAdapter.notifyDataSetChanged();
				
			}
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					txtFriendsEmpty.setVisibility(View.VISIBLE);
					
					if (list != null) {

						list.setVisibility(View.GONE);
						
					}
					
				}
			});
			

		}
		
	}
	
	/*** Asynchronous task ***/
	
	/**
	 * Async task to get the friends in common with the user
	 */
	private class GetFriendsTask extends FewlapsAsyncTask<Void, Object, Object> {

		private Exception exception = null;

		/** Constructors */
		public GetFriendsTask() {

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			lockView(true);

		}

		@Override
		protected Object doInBackground(Void... params) {

			try {

				return RESTManager.wsGetFriends(userId);

			} catch (Exception ex) {
				exception = ex;

				// The autoboxed -1 marks failure and reaches showError through the Integer cast in
				// onPostExecute.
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

						// Clearing first empties the list the current adapter is bound to before
						// friendsList points at the new result.
						friendsList.clear();
						friendsList = (ArrayList<MMFacebookFriend>) result;
						loadFriends();

					} else {

						showError((Integer) result, null);

					}

				} else {

					// A null result is also passed to showError through the Integer cast.
					showError((Integer) result, null);

				}

			} catch (Exception ex) {

			} finally {

				// Runs whatever happened in the try, so the loading overlay never stays up;
				// exceptions there are swallowed.
				lockView(false);

			}

		}

	}
	
	
}
