/*
 * Supplies the shared behaviour of the app's screens: a left slide-out menu, screen-on window
 * setup, navigation helpers, error dialogs, logout and app-wide broadcast handling. onCreate
 * builds the drawer and registers two permission-protected receivers, which onDestroy unregisters.
 * The overridden setContentView then calls initComponents and initListeners, so subclasses bind
 * views in those hooks. Menu taps are compared with the position stored in MMApplication to decide
 * whether to navigate. A "finish" broadcast closes every live screen built on this class, and a
 * "confirmed_anuled" broadcast asks the user to approve or deny a trip cancellation.
 */
package es.zenravia.mokmok.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.navdrawer.SimpleSideDrawer;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMMenuArrayAdapter;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.ErrorCodeUtils;
import es.zenravia.mokmok.utils.PreferenceUtil;

public abstract class BaseFragmentActivity extends FragmentActivity {

	protected Handler handler = new Handler();
	public SimpleSideDrawer mNav;
    private MMMenuArrayAdapter menuAdapter;
    private AdapterView.OnItemClickListener menuListener;
    private ListView menuList;
	private Context ctx;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// The screen-on flag and the no-title feature are applied before any content view is
			// set.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			ctx =  this;
			// Everything in onCreate sits in one try block, so a failure here only logs and leaves
			// later steps, such as receiver registration, undone.
			initBaseActivity();

	        // The drawer wraps this activity and gets the menu layout as its left-hand view.
	        // setMenuView needs that view in place.
	        mNav = new SimpleSideDrawer(this);
	        mNav.setLeftBehindContentView(R.layout.menu_view);
	        
	        setMenuView();
	        
	        // Both receivers accept only senders holding BROADCAST_PERMISSION. They stay
	        // registered until onDestroy.
	        registerReceiver(closeActivity, new IntentFilter("es.zenravia.mokmok.broadcast.finish"), MMApplication.BROADCAST_PERMISSION, null);
	        registerReceiver(confirmAnuled, new IntentFilter("es.zenravia.mokmok.broadcast.confirmed_anuled"), MMApplication.BROADCAST_PERMISSION, null);
		}
		catch (Exception e) {
			Log.e("MokMok", "BaseFragmentActivity: onCreate --> " + e.getMessage());
		}
	}

	/**
	 * Subclasses call this after super.onCreate, so their initComponents and initListeners run
	 * with the layout inflated. Exceptions from either hook are logged, not thrown.
	 */
	@Override
	public void setContentView(int layoutResID) {
		try {
			super.setContentView(layoutResID);
			initComponents();
			initListeners();
		}
		catch (Exception e) {
			Log.e("MokMok", "BaseFragmentActivity: setContentView --> " + e.getMessage());
		}
	}

	/**
	 * Inflates the layout without running the initComponents and initListeners hooks.
	 */
	public void setContentViewDefault(int layoutResID) {
		super.setContentView(layoutResID);
	}

	private void initBaseActivity() {
	}
	
	protected void initComponents() {
	}

	/**
	 * Subclasses that override this must call super, or the menu button stops opening the drawer.
	 */
	protected void initListeners() {

		findViewById(R.id.imgMenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.leave_right);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
        unregisterReceiver(closeActivity);
        unregisterReceiver(confirmAnuled);
	}

	/**
	 * Starts the target with CLEAR_TOP and finishes this screen, but only when the target is
	 * another class. Otherwise nothing happens.
	 */
	protected void startActivityHome(Class<?> activity) {
    	
		Intent intent = new Intent(this, activity);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.setPackage("es.zenravia.mokmok");
	    
	    if (getClass() != activity) {
		    startActivity(intent);
		    overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
		    finish();
	    }
    }
	
	protected void startActivityHome(Class<?> activity, int type) {

		Intent intent = new Intent(this, activity);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setPackage("es.zenravia.mokmok");
		intent.putExtra("callingActivity", type);

		if (getClass() != activity) {
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
			finish();
		}
	}
	
	/**
	 * Unlike startActivityHome, this finishes the current screen whether or not the target differs
	 * from it.
	 */
	protected void startActivity(Class<?> activity) {

	    Intent intent = new Intent(this, activity);
	    intent.setPackage("es.zenravia.mokmok");
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	    if (getClass() != activity) {
	        startActivity(intent);
	    	overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
	    }
	    finish();
    }
	
	/**
	 * Adds the caller type as "callingActivity", leaves the current screen running and does not
	 * set CLEAR_TOP. The transition override runs even when no activity was started.
	 */
	public void startActivity(Class<?> activity, int type) {
		
		Intent intent = new Intent(this, activity);
		intent.setPackage("es.zenravia.mokmok");
		intent.putExtra("callingActivity", type);
		
		if (getClass() != activity) {
	        startActivity(intent);
	    }
		overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
	}
	
    @SuppressWarnings("unused")
	private void refresh() {
    	
	  finish();
	  Intent myIntent = new Intent(this, getClass());
	  startActivity(myIntent);
	}
    
	/**
	 * Close application.
	 */
	protected void closeApp() {
		
		if (TripsActivity.class != getClass())
			startActivity(TripsActivity.class);
		else {
			
			try {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		        alertDialogBuilder.setTitle(getString(R.string.close_title));
		        alertDialogBuilder.setMessage(getString(R.string.close_info));
		        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent("es.zenravia.mokmok.broadcast.finish");
						sendBroadcast(i, MMApplication.BROADCAST_PERMISSION);
					    finish();
					    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
				});
		        
		        alertDialogBuilder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
		        
		        AlertDialog alertDialog = alertDialogBuilder.create();
		        alertDialog.show();
			}
			catch (Exception e) {
				Log.e("MokMok", "BaseFragmentActivity --> Error close app: " + e.getMessage());
			}
		}
	}
	
	/**
	 * On "yes", the device token update runs in the background and is not awaited. Local logout
	 * and the "finish" broadcast then follow at once. Failure to start the task is only printed.
	 */
	private void doLogout() {
		
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        alertDialogBuilder.setTitle(getString(R.string.logout_title));
	        alertDialogBuilder.setMessage(getString(R.string.logout_info));
	        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					
					try {
						AsyncTask<Void, Void, Integer> updateTokenTask = new AsyncTask<Void, Void, Integer>() {
					    	@Override
							protected Integer doInBackground(Void... params) {
					    		return RESTManager.updateToken(PreferenceUtil.getToken(), PreferenceUtil.getDeviceId(), true);
							}
						};
						
						// executeOnExecutor exists only from Honeycomb, and older devices fall
						// back to execute().
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						    updateTokenTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
						else
							updateTokenTask.execute();
					}
			    	catch (Exception e) {
			    		e.printStackTrace();
					}
					
					execLogout();
					
					Intent i = new Intent("es.zenravia.mokmok.broadcast.finish");
					sendBroadcast(i, MMApplication.BROADCAST_PERMISSION);
				    finish();
				}
			});
	        
	        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
	        
	        AlertDialog alertDialog = alertDialogBuilder.create();
	        alertDialog.show();
		}
		catch (Exception e) {
			Log.e("MokMok", "BaseFragmentActivity --> Error doLogout: " + e.getMessage());
		}
	}

	/**
	 * Clears the application's in-memory state, then closes any open Facebook session and clears
	 * its cached token.
	 */
	protected void execLogout() {
		MMApplication.getInstance().reset();
		
		Session session = Session.getActiveSession();
		if (session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		}
	}
	
	/**
	 * Task that approves or denies a trip cancellation request.
	 *
	 */
	private class ApproveCancelRequestTask extends FewlapsAsyncTask<Object, Object, Integer> {

		private Exception exception = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Object... params) {
			// Stays -1 when the REST call throws, so onPostExecute shows the error dialog for code
			// -1.
			int response = -1;
			
			try {
				response = RESTManager.wsApproveCancelRequest(params[0].toString(), params[1].toString(), (Boolean) params[2]);
			}
			catch (Exception e) {
				exception =  e;
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			try {
				if (exception != null)
					Log.e("MokMok", "ApproveCancelRequestTask --> " + exception.getMessage(), exception);
				// Any negative result, from the server or the -1 default, is shown as an
				// error-code dialog.
				if (result < 0) 
					showError(result, null);
			}
			catch (Exception e) {
				// Empty
			}
		}
	}	
	
	private BroadcastReceiver closeActivity = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Broadcasts arrive on the main thread anyway; finish() is still posted there.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					finish();
				}
			});
		}
	};
	
	/**
	 * Shows the cancellation request as the formatted passenger, trip and date text followed by a
	 * fixed note. Either button sends tripId and userCanceledId to ApproveCancelRequestTask with
	 * true or false. The positive button relies on the dialog's own dismissal.
	 */
	private void showConfirmedAnuled(final String passenger, final String trip, final String date, final String tripId, final String userCanceledId) {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.alert));
        alertDialogBuilder.setMessage(String.format(getString(R.string.notif_passenger_confirmed_anuled), passenger, trip, date) + getString(R.string.notify_pass_confirmed_anuled));
        
        alertDialogBuilder.setPositiveButton(getString(R.string.aproved), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				ApproveCancelRequestTask task = new ApproveCancelRequestTask();
				
				int currentapiVersion = android.os.Build.VERSION.SDK_INT;
				Object[] obj = { tripId, userCanceledId, true };
				
				if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, obj);
				}
				else {
					task.execute(obj);
				}
			}
		});
        
        alertDialogBuilder.setNegativeButton(getString(R.string.denied),new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				
				ApproveCancelRequestTask task = new ApproveCancelRequestTask();
				
				int currentapiVersion = android.os.Build.VERSION.SDK_INT;
				Object[] obj = { tripId, userCanceledId, false };
				
				if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, obj);
				}
				else {
					task.execute(obj);
				}
				
				dialog.cancel();
			}
		});
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	
	private BroadcastReceiver confirmAnuled = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, final Intent intent) {
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The cancelling user's id is read from the "userCancelledId" extra.
						showConfirmedAnuled(intent.getStringExtra("passenger"), 
											intent.getStringExtra("trip"), 
											intent.getStringExtra("date"), 
											intent.getStringExtra("tripId"), 
											intent.getStringExtra("userCancelledId"));
					}
					catch (Exception e) {
						Log.e("MokMok", "Error reciever Confirmed Anuled: " + e.getMessage());
					}
				}
			});
		}
	};
	
	private MMMenuArrayAdapter.SelectedMenuListener selectedMenuListener = new MMMenuArrayAdapter.SelectedMenuListener() {

		@Override
		public void onSelect(int pos) {
			
			// Taps are ignored while the drawer is closed. Tapping the current screen's own
			// position only closes the drawer.
			if (!mNav.isClosed())
				if (pos != MMApplication.getInstance().getActivityPositionSelected()) {
					
					// Navigating entries use startActivity(Class), so the current screen finishes
					// even if the new one is already open. For example, pos 2 on the Addresses
					// screen (position 6) opens TripsMapActivity and ends the Addresses screen.
					switch (pos) {
						case 0: // Trips
							startActivity(TripsActivity.class);
							break;
	
	                    case 1: // Profile
							startActivity(ProfileMainActivity.class);
	                        break;
	                        
	                    case 2: // Trips map
	                    	startActivity(TripsMapActivity.class);
	                    	break;
	                    	
	                    case 3: // Search trips
	                    	startActivity(SearchTripsMapActivity.class);
	                    	break;
	                    	
	                    case 4: // Near trips
	                    	startActivity(NearActivity.class);
	                    	break;
	                    	
	                    case 5: // Drivers
	                    	startActivity(ListDriversActivity.class);
	                        break;
	                        
	                    case 6: // Addresses
	                    	startActivity(AddressesListActivity.class);
	                    	break;
	                    	
	                    case 7: // Balance
	                    	startActivity(BalanceActivity.class);
	                    	break;
	                    	
	                    case 8: // Shared
	                    	// Opens the system share chooser with the shared subject and text. It
	                    	// returns after closing the drawer so the common toggle below does not
	                    	// run twice.
	                    	try {
								Intent share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_SUBJECT, 
										       getResources().getString(R.string.shared_subject));
								share.putExtra(Intent.EXTRA_TEXT, 
											   getResources().getString(R.string.shared_text));
								
								startActivity(Intent.createChooser(share, 
																   getResources().getString(R.string.shared_title)));
	                    	}
	                    	catch (Exception e) {
	                    		Log.e("MokMok", "Error doShare: " + e.getMessage());
	                    	}
	                    	
	                    	toggle();
	                    	return;
	                    	
	                    case 9: // Feedback
	                    	startActivity(FeedbackActivity.class);
	                    	break;
	                    	
	                    case 10: // Help
	                    	startActivity(HelpActivity.class);
	                    	break;
	                    	
	                    case 11: // Logout
	                    	// Only shows the confirmation dialog; the drawer is closed straight
	                    	// after.
	                    	doLogout();
	                    	break;
	                }
					
					toggle();
				}
				else {
					toggle();
				}
		}
	};
	
	public void menuPerformClick() {
		menuList = (ListView) this.mNav.getLeftBehindView().findViewById(R.id.menulist);
		menuList.performClick();
	}

	/**
	 * Text setup errors from a missing resource or package lookup are swallowed, so the menu
	 * adapter below is still wired. With user data present, the title shows the user's name and
	 * the logo is hidden.
	 */
	protected void setMenuView() {
		
		try {
			Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
			
			((TextView)findViewById(R.id.txtVersion)).setTypeface(face);
			((TextView)findViewById(R.id.txtVersion)).setText(String.format(getResources().getString(R.string.version), ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName));
			
			((TextView)findViewById(R.id.txtMenuTitle)).setTypeface(face); 
			if (MMApplication.getInstance().getUserData() != null) {
				
				((TextView)findViewById(R.id.txtMenuTitle)).setText(MMApplication.getInstance().getUserData().getName());
				((ImageView)findViewById(R.id.imgMenuLogo)).setVisibility(View.GONE);
			}
		}
		catch (Resources.NotFoundException e) {
			// empty
		}
		catch (PackageManager.NameNotFoundException e) {
			// empty
		}
		
		menuList = (ListView) this.mNav.getLeftBehindView().findViewById(R.id.menulist);
		menuAdapter = new MMMenuArrayAdapter(this);
		menuAdapter.addSelectedMenuListener(selectedMenuListener);
		menuList.setAdapter(menuAdapter);
		// A zero cache colour hint stops the list painting an opaque background while scrolling
		// over the drawer.
		menuList.setCacheColorHint(0);
        
		if (menuListener != null)
            menuList.setOnItemClickListener(menuListener);
	}
	
	public void toggle() {
		if (this.mNav.isClosed()) {
			this.mNav.openLeftSide();
		} 
		else {
			this.mNav.closeLeftSide();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case android.R.id.home:
				toggle();
				break;
				
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Show error messages to the user.
	 * 
	 * @param errorCode			Error code
	 * @param msg				Parameters for the error message
	 */
	public void showError(final int errorCode, Object[] msg) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(getString(android.R.string.dialog_alert_title));
		builder.setMessage(ErrorCodeUtils.getErrorMessage(getBaseContext(), errorCode, msg));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		
		if (!isFinishing())
			builder.show();
	}
	
	/**
	 * Same dialog as the error-code version, but shows the given text unchanged.
	 */
	public void showError(final String error) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(getString(android.R.string.dialog_alert_title));
		builder.setMessage(error);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		
		if (!isFinishing())
			builder.show();
	}
}
