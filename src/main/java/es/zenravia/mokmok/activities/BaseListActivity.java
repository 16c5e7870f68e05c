/*
 * Base screen for list activities that adds a left slide-out menu, shared navigation helpers, a
 * logout flow and app-wide broadcast handling. onCreate builds the drawer, fills the menu through
 * setMenuView and registers two receivers that onDestroy unregisters. The menu adapter reports
 * taps to selectedMenuListener, which launches screens through the startActivity helpers and
 * closes the drawer with toggle. The overridden setContentView runs initComponents and then
 * initListeners, so subclasses get their hooks right after their layout is inflated. Error codes
 * from background REST calls end up in showError dialogs.
 */
package es.zenravia.mokmok.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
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

/**
 * Subclasses call setContentView with a layout that contains imgMenu; otherwise initListeners
 * throws and the exception is only logged.
 */
public abstract class BaseListActivity extends ListActivity {

	private Context ctx;
	private MMMenuArrayAdapter menuAdapter;
	public SimpleSideDrawer mNav;
	private ListView menuList;
	private AdapterView.OnItemClickListener menuListener;
	protected Handler handler = new Handler();
	
	/**
	 * Maps menu rows to screens: 0 trips, 1 profile, 2 trips map, 3 search map, 4 near, 5 drivers,
	 * 6 addresses, 7 balance, 8 share, 9 feedback, 10 help, 11 logout.
	 */
	private MMMenuArrayAdapter.SelectedMenuListener selectedMenuListener = new MMMenuArrayAdapter.SelectedMenuListener() {
		
		@Override
		public void onSelect(int index) {
			
			// Taps count only while the drawer is open. Tapping the row of the screen already
			// shown only closes the drawer.
			if (!mNav.isClosed()) {
				
				if (index != MMApplication.getInstance().getActivityPositionSelected()) {
					switch (index) {
					case 0:
						startActivity(TripsActivity.class);
						break;
					case 1:
						startActivity(ProfileMainActivity.class);
						break;
					case 2:
						startActivity(TripsMapActivity.class);
						break;
					case 3:
						startActivity(SearchTripsMapActivity.class);
						break;
					case 4:
						startActivity(NearActivity.class);
						break;
					case 5:
						startActivity(ListDriversActivity.class);
						break;
					case 6:
						startActivity(AddressesListActivity.class);
						break;
					case 7:
						startActivity(BalanceActivity.class);
						break;
					case 8:
						try {
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
									R.string.shared_subject));
							shareIntent
									.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shared_text));

							startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shared_title)));
						} catch (Exception e) {
							Log.e("MokMok", "Error doShare: " + e.getMessage());
						}
						// Share closes the drawer here and returns, so the toggle after the switch
						// does not run a second time.
						toggle();
						return;
					case 9:
						startActivity(FeedbackActivity.class);
						break;
					case 10:
						startActivity(HelpActivity.class);
						break;
					case 11:
						doLogout();
						break;
					default:
						break;
					}
					toggle();
				} else {
					toggle();
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// requestWindowFeature must come before any content is set. setMenuView must run after
		// mNav exists because it reads mNav.getLeftBehindView(). Any exception here is logged and
		// the activity carries on, possibly half built.
		try {
			super.onCreate(savedInstanceState);
			getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			ctx = this;
			initBaseActivity();
			mNav = new SimpleSideDrawer(this);
			mNav.setLeftBehindContentView(R.layout.menu_view);
			setMenuView();
			// Both receivers are registered with MMApplication.BROADCAST_PERMISSION, so only
			// senders holding that permission can reach them. The finish broadcast closes every
			// activity that registered it, which doLogout uses.
			registerReceiver(closeActivity, new IntentFilter("es.zenravia.mokmok.broadcast.finish"), MMApplication.BROADCAST_PERMISSION, null);
			registerReceiver(confirmAnuled, new IntentFilter("es.zenravia.mokmok.broadcast.confirmed_anuled"), MMApplication.BROADCAST_PERMISSION, null);
		} catch (Exception e) {
			Log.e("MokMok", "BaseListActivity: onCreate --> " + e.getMessage());
		}
		
	}
	
	/**
	 * Every layout set through this override gets the subclass hooks in a fixed order: components
	 * first, then listeners, because listeners attach to views found in initComponents.
	 */
	@Override
	public void setContentView(int layoutResID) {
		try {
			super.setContentView(layoutResID);
			
			initComponents();
			initListeners();
			
		} catch (Exception e) {
			Log.e("MokMok", "BaseListActivity: setContentView --> " + e.getMessage());
		}
	}
	
	/**
	 * Sets the layout without running initComponents or initListeners.
	 */
	public void setContentViewDefault(int layoutResID) {
		super.setContentView(layoutResID);
	}
	
	private void initBaseActivity(){
		
	}
	
	protected void initComponents() {
		
	}
	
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
	 * Clears the back stack above the target and finishes this screen. When the target is this
	 * screen's own class, nothing happens at all.
	 */
	protected void startActivityHome(Class<?> activity) {
		
		final Intent intent = new Intent(this, activity);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setPackage("es.zenravia.mokmok");
		
		if (getClass() != activity) {
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
			finish();
		}
	}
	
	/**
	 * Same as startActivityHome(Class), and also passes idActivity to the target as the
	 * "callingActivity" extra.
	 */
	protected void startActivityHome(Class<?> activity, int idActivity) {
		
		final Intent intent = new Intent(this, activity);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setPackage("es.zenravia.mokmok");
		intent.putExtra("callingActivity", idActivity);
		
		if (getClass() != activity) {
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
			finish();
		}
	}
	
	/**
	 * Used by the menu. Unlike startActivityHome it keeps this screen alive, and it does nothing
	 * when the target is the current class.
	 */
	protected void startActivity(Class<?> activity) {
		
		final Intent intent = new Intent(this, activity);
		intent.setPackage("es.zenravia.mokmok");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		if (getClass() != activity) {
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
		}
	}
	
	/**
	 * Passes idActivity as the "callingActivity" extra. The slide transition is applied even when
	 * no activity was started.
	 */
	public void startActivity(Class<?> activity, int idActivity) {
		
		final Intent intent = new Intent(this, activity);
		intent.setPackage("es.zenravia.mokmok");
		intent.putExtra("callingActivity", idActivity);
		
		if (getClass() != activity) {
			startActivity(intent);
		} 
		overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
	}
		
	private void refresh()
	{
	    finish();
	    final Intent myIntent = new Intent(this, getClass());   
	    startActivity(myIntent);
	}
	
	protected void closeApp() {
		startActivity(TripsActivity.class);
	}
	
	/**
	 * Asks for confirmation first. On yes, the server token update runs in the background and is
	 * not waited for, local session data and the Facebook session are cleared, and the finish
	 * broadcast closes all open base screens.
	 */
	private void doLogout() {
				
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BaseListActivity.this);
			alertDialogBuilder.setTitle(getString(R.string.logout_title));
			alertDialogBuilder.setMessage(getString(R.string.logout_info));
			alertDialogBuilder.setPositiveButton(
					getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							
							
							try {
								
								AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

									
									@Override
									protected Integer doInBackground(Void... params) {
										
										// The returned status code is not read anywhere.
										return RESTManager.updateToken(PreferenceUtil.getToken(), PreferenceUtil.getDeviceId(), true);
										
									}
									
								};
								if (Build.VERSION.SDK_INT >= 11)
									task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
								else
									task.execute();
							
							} catch(Exception e) {
								e.printStackTrace();
							}
							execLogout();

							Intent i = new Intent("es.zenravia.mokmok.broadcast.finish");
							sendBroadcast(i, MMApplication.BROADCAST_PERMISSION);
							finish();
						}
					});
			alertDialogBuilder.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} catch (Exception e) {
			Log.e("MokMok", "BaseListActivity --> Error doLogout: " + e.getMessage());
		}
	}
	
	/**
	 * Resets application state and closes any open Facebook session, removing its cached token.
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
	
	private BroadcastReceiver closeActivity = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receivers run on the main thread, and runOnUiThread then runs finish right away.
			BaseListActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					finish();
				}
			});
		}
	};
	
	/**
	 * Expects string extras passenger, trip and date for the message, plus tripId and
	 * userCancelledId for the approve or deny call.
	 */
	private BroadcastReceiver confirmAnuled = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, final Intent intent) {
			BaseListActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						showConfirmedAnuled(intent.getStringExtra("passenger"), 
								intent.getStringExtra("trip"), 
								intent.getStringExtra("date"), 
								intent.getStringExtra("tripId"), 
								intent.getStringExtra("userCancelledId"));
					} catch (Exception e) {
						Log.e("MokMok", "Error reciever Confirmed Anuled: " + e.getMessage());
					}
				}
			});
		}
	};
	
	/**
	 * The positive button approves the cancellation request and the negative button denies it;
	 * each starts its own ApproveCancelRequestTask with the same ids.
	 */
	private void showConfirmedAnuled(String passenger, String trip, String date, 
			final String tripId, final String userCanceledId) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BaseListActivity.this);
		alertDialogBuilder.setTitle(getString(R.string.alert));
		alertDialogBuilder.setMessage(String.format(getString(R.string.notif_passenger_confirmed_anuled), passenger, trip, date) + getString(R.string.notify_pass_confirmed_anuled));
		alertDialogBuilder.setPositiveButton(getString(R.string.aproved),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						
						ApproveCancelRequestTask task = new ApproveCancelRequestTask();
						
						if (Build.VERSION.SDK_INT >= 11)
							task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, tripId, userCanceledId, true);
						else
							task.execute(tripId, userCanceledId, true);
					}
				});
		alertDialogBuilder.setNegativeButton(getString(R.string.denied),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ApproveCancelRequestTask task = new ApproveCancelRequestTask();
						
						if (Build.VERSION.SDK_INT >= 11)
							task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, tripId, userCanceledId, false);
						else
							task.execute(tripId, userCanceledId, false);
						
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
	}
	
	/**
	 * Takes params in the order tripId, userCanceledId, approve flag (Boolean). A failed call
	 * leaves the result at -1, so onPostExecute shows an error dialog.
	 */
	private class ApproveCancelRequestTask extends FewlapsAsyncTask<Object, Object, Integer> {
		
		private Exception exception = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		@Override
		protected Integer doInBackground(Object... params) {
			
			int response = -1;
			try {
				response = RESTManager.wsApproveCancelRequest(
						params[0].toString(), 
						params[1].toString(), 
						(Boolean)params[2]);
			} catch (Exception e) {
				exception = e;
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				
				// Only negative codes count as errors and are turned into messages by
				// ErrorCodeUtils; zero and positive results show nothing.
				if (result < 0) {
					showError(result, null);
				}
				
			} catch (Exception e) {
				
			}
		}
		
	}
	
	public void menuPerformClick() {
		
		menuList = (ListView) mNav.getLeftBehindView().findViewById(R.id.menulist);
		menuList.performClick();
	}
	
	/**
	 * If the version name or a resource cannot be found, the header setup stops early, but the
	 * menu list below is still built.
	 */
	protected void setMenuView() {
		
		try {
			
			Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
			
			((TextView)findViewById(R.id.txtVersion)).setTypeface(type);
			((TextView)findViewById(R.id.txtVersion)).setText(String.format(getResources().getString(R.string.version), getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName));
			((TextView)findViewById(R.id.txtMenuTitle)).setTypeface(type);
			
			
			// With a logged-in user, the header shows the user's name instead of the logo.
			if (MMApplication.getInstance().getUserData() != null) {
				((TextView)findViewById(R.id.txtMenuTitle)).setText(MMApplication.getInstance().getUserData().getName());
				((ImageView)findViewById(R.id.imgMenuLogo)).setVisibility(View.GONE);
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Resources.NotFoundException e) {
		}
		
		menuList = (ListView) mNav.getLeftBehindView().findViewById(R.id.menulist);
		menuAdapter = new MMMenuArrayAdapter(BaseListActivity.this);
		menuAdapter.addSelectedMenuListener(selectedMenuListener);
		menuList.setAdapter(menuAdapter);
		// Setting the cache colour hint to 0 (transparent) keeps list rows from drawing a solid
		// background while scrolling over the drawer.
		menuList.setCacheColorHint(0);
		
		// menuListener is never assigned in this class, so by default row taps reach the adapter's
		// SelectedMenuListener only.
		if (menuListener != null)
			menuList.setOnItemClickListener(menuListener);
		
	}
	
	public void toggle() {

		if (mNav.isClosed()) {
			mNav.openLeftSide();
		} else {
			mNav.closeLeftSide();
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
	 * Like the String variant, the dialog is skipped while the activity is finishing, since
	 * showing a window for a finishing activity can fail.
	 */
	public void showError(final int errorCode, Object[] params) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseListActivity.this);
		builder.setCancelable(true);
		builder.setTitle(getString(android.R.string.dialog_alert_title));
		builder.setMessage(ErrorCodeUtils.getErrorMessage(getBaseContext(), errorCode, params));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if (!BaseListActivity.this.isFinishing()) {
			builder.show();
		}
	}

	public void showError(final String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseListActivity.this);
		builder.setCancelable(true);
		builder.setTitle(getString(android.R.string.dialog_alert_title));
		builder.setMessage(error);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if (!BaseListActivity.this.isFinishing()) {
			builder.show();
		}
	}
		
}
