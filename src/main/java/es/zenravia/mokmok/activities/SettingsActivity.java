/*
 * Shows 25 push-notification switches, sets their on/off state from the current user's
 * disabled-option list, and sends the whole set to the server when the user saves. initComponents
 * looks up the views, initListeners makes each switch write its state into hshOptions, and
 * onResume either rebuilds hshOptions and the switches through initOptions or sends the user to
 * LoginActivity when there is no user data. The save button starts UpdateOptionsTask, which locks
 * the screen, posts one MMOption per map entry in the background, and on a 0 result stores the new
 * disabled list on the user data and closes the screen. hshOptions is the state shared by the
 * switch clicks, initOptions and the task.
 */
package es.zenravia.mokmok.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMOption;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.ui.SwitchComponent;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity para el manejo de los settings de los push del usuario.
 * 
 */
public class SettingsActivity extends BaseFragmentActivity 
{
	/**
	 * Componentes
	 */
	private ImageView imgLoading, imgBack;
	/**
	 * Save button. It shares defaultClickListener with imgBack and is disabled by lockView while a
	 * save runs.
	 */
	private LinearLayout lLayoutSettingsButton;
	/**
	 * switchPushN edits option key N-1 in hshOptions, is set from it in initOptions, and is
	 * enabled or disabled together with the others in lockView.
	 */
	private SwitchComponent switchPush1, switchPush2, switchPush3, switchPush4, switchPush5, switchPush6, switchPush7, switchPush8, switchPush9, 
		switchPush10, switchPush11, switchPush12, switchPush13, switchPush14, switchPush15, switchPush16, switchPush17, switchPush18, switchPush19, 
		switchPush20, switchPush21, switchPush22, switchPush23, switchPush24, switchPush25;
	/**
	 * Row containers for each switch. onCreate hides fifteen of them, but the hidden options are
	 * still kept in hshOptions and still sent on save.
	 */
	private View viewPush1, viewPush2, viewPush3, viewPush4, viewPush5, viewPush6, viewPush7, viewPush8, viewPush9, 
		viewPush10, viewPush11, viewPush12, viewPush13, viewPush14, viewPush15, viewPush16, viewPush17, viewPush18, viewPush19, 
		viewPush20, viewPush21, viewPush22, viewPush23, viewPush24, viewPush25;
	
	/** Opciones */
	private HashMap<Integer, Boolean> hshOptions = new HashMap<Integer, Boolean>();
	
	/** Listener para los botones de guardar y volver */
	private View.OnClickListener defaultClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Both clickable controls are told apart by view id. Any other id is ignored.
			switch(v.getId()) 
			{
				case R.id.lLayoutSettingsButton:
					saveSettings();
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
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_settings );
		
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.settings_title));
		
		// viewPushN is assigned only in initComponents, so it must already have run by this point.
		// Rows 1, 2, 4, 5, 7, 10, 12, 13, 14, 17, 18, 19, 21, 22 and 23 are hidden, which leaves
		// ten rows visible (3, 6, 8, 9, 11, 15, 16, 20, 24 and 25).
		viewPush1.setVisibility(View.GONE);
		viewPush2.setVisibility(View.GONE);
		viewPush4.setVisibility(View.GONE);
		viewPush5.setVisibility(View.GONE);
		viewPush7.setVisibility(View.GONE);
		viewPush10.setVisibility(View.GONE);
		viewPush12.setVisibility(View.GONE);
		viewPush13.setVisibility(View.GONE);
		viewPush14.setVisibility(View.GONE);
		viewPush17.setVisibility(View.GONE);
		viewPush18.setVisibility(View.GONE);
		viewPush19.setVisibility(View.GONE);
		viewPush21.setVisibility(View.GONE);
		viewPush22.setVisibility(View.GONE);
		viewPush23.setVisibility(View.GONE);
		
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Configuración de notificaciones");
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	@Override
	public void initComponents() 
	{
		// If any lookup or font load throws, the assignments after it are skipped and the
		// exception is only logged, so the fields that follow stay null.
		try
		{
			super.initComponents();
			
			findViewById(R.id.imgMenu).setVisibility(View.GONE);

			imgBack = (ImageView)findViewById(R.id.imgBack);
			imgBack.setVisibility(View.VISIBLE);

			imgLoading = (ImageView)findViewById(R.id.imgLoading);
			lLayoutSettingsButton = (LinearLayout)findViewById(R.id.lLayoutSettingsButton);
			
			// Both fonts are built from the app assets each time the screen is set up. The bold
			// one goes to the save button text and the title, and the regular one goes to every
			// row label.
			Typeface tfSansationBold = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
			TextView txtSettings = (TextView)findViewById(R.id.txtSettingsButton);
			txtSettings.setTypeface(tfSansationBold);
			((TextView)findViewById(R.id.txtTitle)).setTypeface(tfSansationBold);
			
			Typeface tfSansationRegular = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
			((TextView)findViewById(R.id.txtPush1)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush2)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush3)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush4)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush5)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush6)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush7)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush8)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush9)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush10)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush11)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush12)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush13)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush14)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush15)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush16)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush17)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush18)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush19)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush20)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush21)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush22)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush23)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush24)).setTypeface(tfSansationRegular);
			((TextView)findViewById(R.id.txtPush25)).setTypeface(tfSansationRegular);
			
			// The switches are cast to SwitchComponent, so each of these ids must refer to that
			// view type in activity_settings.
			switchPush1 = (SwitchComponent)findViewById(R.id.switchPush1);
			switchPush2 = (SwitchComponent)findViewById(R.id.switchPush2);
			switchPush3 = (SwitchComponent)findViewById(R.id.switchPush3);
			switchPush4 = (SwitchComponent)findViewById(R.id.switchPush4);
			switchPush5 = (SwitchComponent)findViewById(R.id.switchPush5);
			switchPush6 = (SwitchComponent)findViewById(R.id.switchPush6);
			switchPush7 = (SwitchComponent)findViewById(R.id.switchPush7);
			switchPush8 = (SwitchComponent)findViewById(R.id.switchPush8);
			switchPush9 = (SwitchComponent)findViewById(R.id.switchPush9);
			switchPush10 = (SwitchComponent)findViewById(R.id.switchPush10);
			switchPush11 = (SwitchComponent)findViewById(R.id.switchPush11);
			switchPush12 = (SwitchComponent)findViewById(R.id.switchPush12);
			switchPush13 = (SwitchComponent)findViewById(R.id.switchPush13);
			switchPush14 = (SwitchComponent)findViewById(R.id.switchPush14);
			switchPush15 = (SwitchComponent)findViewById(R.id.switchPush15);
			switchPush16 = (SwitchComponent)findViewById(R.id.switchPush16);
			switchPush17 = (SwitchComponent)findViewById(R.id.switchPush17);
			switchPush18 = (SwitchComponent)findViewById(R.id.switchPush18);
			switchPush19 = (SwitchComponent)findViewById(R.id.switchPush19);
			switchPush20 = (SwitchComponent)findViewById(R.id.switchPush20);
			switchPush21 = (SwitchComponent)findViewById(R.id.switchPush21);
			switchPush22 = (SwitchComponent)findViewById(R.id.switchPush22);
			switchPush23 = (SwitchComponent)findViewById(R.id.switchPush23);
			switchPush24 = (SwitchComponent)findViewById(R.id.switchPush24);
			switchPush25 = (SwitchComponent)findViewById(R.id.switchPush25);
			
			viewPush1 = findViewById(R.id.viewPush1);
			viewPush2 = findViewById(R.id.viewPush2);
			viewPush3 = findViewById(R.id.viewPush3);
			viewPush4 = findViewById(R.id.viewPush4);
			viewPush5 = findViewById(R.id.viewPush5);
			viewPush6 = findViewById(R.id.viewPush6);
			viewPush7 = findViewById(R.id.viewPush7);
			viewPush8 = findViewById(R.id.viewPush8);
			viewPush9 = findViewById(R.id.viewPush9);
			viewPush10 = findViewById(R.id.viewPush10);
			viewPush11 = findViewById(R.id.viewPush11);
			viewPush12 = findViewById(R.id.viewPush12);
			viewPush13 = findViewById(R.id.viewPush13);
			viewPush14 = findViewById(R.id.viewPush14);
			viewPush15 = findViewById(R.id.viewPush15);
			viewPush16 = findViewById(R.id.viewPush16);
			viewPush17 = findViewById(R.id.viewPush17);
			viewPush18 = findViewById(R.id.viewPush18);
			viewPush19 = findViewById(R.id.viewPush19);
			viewPush20 = findViewById(R.id.viewPush20);
			viewPush21 = findViewById(R.id.viewPush21);
			viewPush22 = findViewById(R.id.viewPush22);
			viewPush23 = findViewById(R.id.viewPush23);
			viewPush24 = findViewById(R.id.viewPush24);
			viewPush25 = findViewById(R.id.viewPush25);
			
			
		}
		catch(Exception e)
		{
			Log.e( "MokMok", "Settings init --> " + e.getMessage() );
		}
	}
	
	@Override
	protected void initListeners() 
	{
		super.initListeners();
		
		// Needs imgBack, lLayoutSettingsButton and all switchPushN fields to have been assigned by
		// initComponents first.
		imgBack.setOnClickListener(defaultClickListener);
		lLayoutSettingsButton.setOnClickListener(defaultClickListener);
		
		View.OnClickListener switchClickListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Only switches are given this listener, so the cast holds. The value written is
				// the switch's checked state after the click.
				SwitchComponent switchButton = (SwitchComponent)v;
				 
				// Writes key N-1 for switchPushN.
				switch(v.getId()) 
				{
					case R.id.switchPush1:
						hshOptions.put(0, switchButton.isChecked());
						break;
						
					case R.id.switchPush2:
						hshOptions.put(1, switchButton.isChecked());
						break;
						
					case R.id.switchPush3:
						hshOptions.put(2, switchButton.isChecked());
						break;
						
					case R.id.switchPush4:
						hshOptions.put(3, switchButton.isChecked());
						break;
						
					case R.id.switchPush5:
						hshOptions.put(4, switchButton.isChecked());
						break;
						
					case R.id.switchPush6:
						hshOptions.put(5, switchButton.isChecked());
						break;
						
					case R.id.switchPush7:
						hshOptions.put(6, switchButton.isChecked());
						break;
						
					case R.id.switchPush8:
						hshOptions.put(7, switchButton.isChecked());
						break;
						
					case R.id.switchPush9:
						hshOptions.put(8, switchButton.isChecked());
						break;
						
					case R.id.switchPush10:
						hshOptions.put(9, switchButton.isChecked());
						break;
						
					case R.id.switchPush11:
						hshOptions.put(10, switchButton.isChecked());
						break;
						
					case R.id.switchPush12:
						hshOptions.put(11, switchButton.isChecked());
						break;
						
					case R.id.switchPush13:
						hshOptions.put(12, switchButton.isChecked());
						break;
						
					case R.id.switchPush14:
						hshOptions.put(13, switchButton.isChecked());
						break;
						
					case R.id.switchPush15:
						hshOptions.put(14, switchButton.isChecked());
						break;
						
					case R.id.switchPush16:
						hshOptions.put(15, switchButton.isChecked());
						break;
						
					case R.id.switchPush17:
						hshOptions.put(16, switchButton.isChecked());
						break;
						
					case R.id.switchPush18:
						hshOptions.put(17, switchButton.isChecked());
						break;
						
					case R.id.switchPush19:
						hshOptions.put(18, switchButton.isChecked());
						break;
						
					case R.id.switchPush20:
						hshOptions.put(19, switchButton.isChecked());
						break;
						
					case R.id.switchPush21:
						hshOptions.put(20, switchButton.isChecked());
						break;
						
					case R.id.switchPush22:
						hshOptions.put(21, switchButton.isChecked());
						break;
						
					case R.id.switchPush23:
						hshOptions.put(22, switchButton.isChecked());
						break;
						
					case R.id.switchPush24:
						hshOptions.put(23, switchButton.isChecked());
						break;
						
					case R.id.switchPush25:
						hshOptions.put(24, switchButton.isChecked());
						break;

				}
			}
		
		};

		// All 25 switches share one listener, which tells them apart by view id.
		switchPush1.setOnClickListener(switchClickListener);
		switchPush2.setOnClickListener(switchClickListener);
		switchPush3.setOnClickListener(switchClickListener);
		switchPush4.setOnClickListener(switchClickListener);
		switchPush5.setOnClickListener(switchClickListener);
		switchPush6.setOnClickListener(switchClickListener);
		switchPush7.setOnClickListener(switchClickListener);
		switchPush8.setOnClickListener(switchClickListener);
		switchPush9.setOnClickListener(switchClickListener);
		switchPush10.setOnClickListener(switchClickListener);
		switchPush11.setOnClickListener(switchClickListener);
		switchPush12.setOnClickListener(switchClickListener);
		switchPush13.setOnClickListener(switchClickListener);
		switchPush14.setOnClickListener(switchClickListener);
		switchPush15.setOnClickListener(switchClickListener);
		switchPush16.setOnClickListener(switchClickListener);
		switchPush17.setOnClickListener(switchClickListener);
		switchPush18.setOnClickListener(switchClickListener);
		switchPush19.setOnClickListener(switchClickListener);
		switchPush20.setOnClickListener(switchClickListener);
		switchPush21.setOnClickListener(switchClickListener);
		switchPush22.setOnClickListener(switchClickListener);
		switchPush23.setOnClickListener(switchClickListener);
		switchPush24.setOnClickListener(switchClickListener);
		switchPush25.setOnClickListener(switchClickListener);
	}

	@Override
	public void onBackPressed() 
	{
		// Does not call super. The activity finishes and slides out with leave_down. A successful
		// save also leaves through here.
		finish();
		overridePendingTransition (R.anim.nothing, R.anim.leave_down);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Without user data the screen cannot be filled, so it opens LoginActivity with initScreen
		// set to false and closes itself.
		if(MMApplication.getInstance().getUserData() != null)
			initOptions();
		else
		{
			Intent in = new Intent(this,LoginActivity.class);
			in.putExtra("initScreen", false);
			startActivity(in);
			overridePendingTransition(R.anim.fade_in, R.anim.nothing);
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
	
	private void initOptions()
	{
		// Runs on every onResume, so switch changes that were never saved are reset to the stored
		// values when the user comes back. Each option 0 to 24 starts enabled.
		for(int i=0; i<25; i++)
			hshOptions.put(i, true);
		
		// Each listed option index is then turned off. For example, a disabled list of [2, 7]
		// leaves every switch checked except switchPush3 and switchPush8.
		for(int option : MMApplication.getInstance().getUserData().getDisabledOptions())
		{
			hshOptions.put(option, false);
		}
		
		
		// Each switch takes the value stored under its own index minus one. All 25 keys were just
		// filled, so none of these lookups is missing.
		switchPush1.setChecked(hshOptions.get(0));
		switchPush2.setChecked(hshOptions.get(1));
		switchPush3.setChecked(hshOptions.get(2));
		switchPush4.setChecked(hshOptions.get(3));
		switchPush5.setChecked(hshOptions.get(4));
		switchPush6.setChecked(hshOptions.get(5));
		switchPush7.setChecked(hshOptions.get(6));
		switchPush8.setChecked(hshOptions.get(7));
		switchPush9.setChecked(hshOptions.get(8));
		switchPush10.setChecked(hshOptions.get(9));
		switchPush11.setChecked(hshOptions.get(10));
		switchPush12.setChecked(hshOptions.get(11));
		switchPush13.setChecked(hshOptions.get(12));
		switchPush14.setChecked(hshOptions.get(13));
		switchPush15.setChecked(hshOptions.get(14));
		switchPush16.setChecked(hshOptions.get(15));
		switchPush17.setChecked(hshOptions.get(16));
		switchPush18.setChecked(hshOptions.get(17));
		switchPush19.setChecked(hshOptions.get(18));
		switchPush20.setChecked(hshOptions.get(19));
		switchPush21.setChecked(hshOptions.get(20));
		switchPush22.setChecked(hshOptions.get(21));
		switchPush23.setChecked(hshOptions.get(22));
		switchPush24.setChecked(hshOptions.get(23));
		switchPush25.setChecked(hshOptions.get(24));
	}
	
	private void saveSettings()
	{
		try
		{
			// The task is only started when a user is logged in. Otherwise the view is unlocked
			// and nothing is sent.
			if(MMApplication.getInstance().getUserData() != null)
			{
				UpdateOptionsTask task = new UpdateOptionsTask();
				// On API level 11 and above the task runs on
				// FewlapsAsyncTask.THREAD_POOL_EXECUTOR. Below that, plain execute is used.
				if(Build.VERSION.SDK_INT >= 11)
					task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
				else
					task.execute((Void)null);
			}
			else
				lockView(false);
			
		}
		catch(Exception e)
		{
			Log.e("MokMok", "Update options error: " + e.getMessage());
		}
		
	}
	
	private void lockView(boolean locked)
	{
		// Blocks the save button, the back arrow and every switch while locked. It is called with
		// true in onPreExecute and with false in onPostExecute's finally block, so the controls
		// come back whatever the result.
		lLayoutSettingsButton.setEnabled(!locked);
		imgBack.setEnabled(!locked);
		switchPush1.setEnabled(!locked);
		switchPush2.setEnabled(!locked);
		switchPush3.setEnabled(!locked);
		switchPush4.setEnabled(!locked);
		switchPush5.setEnabled(!locked);
		switchPush6.setEnabled(!locked);
		switchPush7.setEnabled(!locked);
		switchPush8.setEnabled(!locked);
		switchPush9.setEnabled(!locked);
		switchPush10.setEnabled(!locked);
		switchPush11.setEnabled(!locked);
		switchPush12.setEnabled(!locked);
		switchPush13.setEnabled(!locked);
		switchPush14.setEnabled(!locked);
		switchPush15.setEnabled(!locked);
		switchPush16.setEnabled(!locked);
		switchPush17.setEnabled(!locked);
		switchPush18.setEnabled(!locked);
		switchPush19.setEnabled(!locked);
		switchPush20.setEnabled(!locked);
		switchPush21.setEnabled(!locked);
		switchPush22.setEnabled(!locked);
		switchPush23.setEnabled(!locked);
		switchPush24.setEnabled(!locked);
		switchPush25.setEnabled(!locked);
		
		// The loading overlay is shown while locked and hidden otherwise, and the spinning icon is
		// started or stopped to match.
		if(!locked)
		{
			LoadingIconUtil.stopLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		}
		else
		{
			LoadingIconUtil.startLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
		
	}
	
	private class UpdateOptionsTask extends FewlapsAsyncTask<Void, Object, Object>
	{
		private Exception exception = null;
		/**
		 * A snapshot of exactly what was sent. onPostExecute builds the new disabled list from
		 * this snapshot rather than from the live map.
		 */
		private ArrayList<MMOption> options;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Locks the screen on the UI thread before the background work reads hshOptions, so
			// switch clicks cannot change the map during the upload.
			lockView(true);
		}
		
		@Override
		protected Object doInBackground(Void... params) 
		{
			Object response = null;
			
			try
			{
				// Builds one MMOption per index from 0 to size-1, reading the enabled flag stored
				// under that index. After initOptions there are 25 entries, giving options 0 to
				// 24.
				options = new ArrayList<MMOption>();
				for(int i=0; i<hshOptions.size(); i++)   
					options.add(new MMOption(i,hshOptions.get(i)));
				 
				// The server call runs off the UI thread, and its return value becomes the result
				// passed to onPostExecute.
				response = RESTManager.wsUpdateOptions(options);
			}
			catch(Exception e)
			{
				// Any failure is reported as -1, so onPostExecute takes the error path with that
				// code.
				response = -1;
				this.exception = e;
			}
				
			return response;
		}
		
		@Override
		protected void onPostExecute(Object result) 
		{
			super.onPostExecute(result);
			
			try
			{
				// 0 indica que el servidor ha aceptado los cambios
				if(result != null && (Integer)result == 0)
				{
					// Only the options sent as disabled are collected. For example, if options 3
					// and 7 were sent as false, the user data is set to [3, 7] and the next
					// initOptions unchecks switchPush4 and switchPush8.
					ArrayList<Integer> disableds = new ArrayList<Integer>();
					for(MMOption op : options)
						if(!op.isEnabled())
							disableds.add(op.getOption());
					MMApplication.getInstance().getUserData().setDisabledOptions(disableds);
					Toast.makeText(getApplicationContext(), getString(R.string.settings_update_ok), Toast.LENGTH_SHORT).show();
					// Closes the screen after the confirmation toast. Any other result goes to
					// showError with its code instead.
					onBackPressed();
				}
				else
					showError((Integer)result, null);
			}
			catch(Exception e){	}
			finally
			{
				// Runs even after onBackPressed has finished the activity, and also when the
				// result handling throws, since such exceptions are caught and dropped.
				lockView(false);
			}
			
		}
	}
}
