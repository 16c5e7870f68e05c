/*
 * Lists the logged-in user's vehicles, either for browsing and editing or, with the "select"
 * extra, for picking one whose id is returned to the caller. onResume fetches the list each time
 * through GetVehiclesTask, or redirects to LoginActivity when no user is logged in. The task locks
 * the buttons and shows the loading overlay, then calls RESTManager.wsGetUserVehicles off the UI
 * thread. On a list result it either opens ProfileAddVehicleActivity, shows the add button, or
 * rebuilds the adapter through loadVehicles. Back returns RESULT_CANCELED.
 */
package es.zenravia.mokmok.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMVehiclesAdapter;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;

public class ListVehicleActivity extends BaseListActivity {

	private MMVehiclesAdapter mAdapter;
	private ArrayList<MMVehicle> vehiclesList;
	private ImageView imgAction;
	private ImageView imgBack;
	private ImageView imgLoading;
	private TextView txtProfileVehicleButton;
	private TextView txtTitle;
	private TextView txtProfileVehicleEmpty;
	/**
	 * True when the caller asked, through the "select" extra, for a vehicle to be picked rather
	 * than edited.
	 */
	private boolean selection;
	/**
	 * Lets an empty list in selection mode open the add-vehicle screen only once; later empty
	 * results show the add button instead.
	 */
	private boolean isCreation = true;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_list_vehicle);
		
		vehiclesList = new ArrayList<MMVehicle>();
		initList();
		
		txtTitle.setText(getString(R.string.profile_vehicle_title));
		imgAction.setVisibility(View.VISIBLE);
		
		selection = getIntent().getBooleanExtra("select", false);
		
		// Selection mode relabels the button and hides the add action until an empty result shows
		// it again.
		if(selection){
			txtProfileVehicleButton.setText(getString(R.string.profile_vehicle_selection_button));
			imgAction.setVisibility(View.GONE);
		}
		
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Listado de vehículos");
		
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		
		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		imgAction = (ImageView) findViewById(R.id.imgAction);
		imgAction.setImageResource(R.drawable.ic_action_add);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		txtProfileVehicleButton = (TextView) findViewById(R.id.txtProfileVehicleButton);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtProfileVehicleEmpty = (TextView) findViewById(R.id.txtProfileVehicleEmpty);

		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		txtProfileVehicleButton.setTypeface(typeFace);
		txtTitle.setTypeface(typeFace);
		
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		txtProfileVehicleEmpty.setTypeface(typeFace);
		
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		
		imgBack.setOnClickListener(defaultClickListener);
		imgAction.setOnClickListener(defaultClickListener);

	}
	
	/**
	 * Inicia el listener de botones de la barra.<br><br>
	 */
	private final View.OnClickListener defaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.imgAction:
					Intent myIntent = new Intent(ListVehicleActivity.this, ProfileAddVehicleActivity.class);
					// The empty-list branch of GetVehiclesTask sends the same empty "vehicle"
					// extra.
					myIntent.putExtra("vehicle", "");
					startActivity(myIntent);
					overridePendingTransition(R.anim.enter_down, R.anim.nothing);
					break;
				case R.id.imgBack:
					onBackPressed();
					break;
			}

		}
	};
	
	/**
	 * Lanza la tarea que obtiene los vehículos del usuario.<br>
	 */
	protected void populateObjectList() {

		try {
			GetVehiclesTask task = new GetVehiclesTask();
			
			final int sdk = Build.VERSION.SDK_INT;
			// Uses the thread-pool executor where the API level supports executeOnExecutor; older
			// levels fall back to execute.
			if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute((Void) null);
            }

		} catch (Exception e) {
			Log.e("MokMok", "Read vehicles error: " + e.getMessage());
		}
		

	}
	
	protected void initList(){
		
		mAdapter = new MMVehiclesAdapter(this, R.layout.item_vehicle, vehiclesList, selection);
		getListView().setAdapter(mAdapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// In selection mode the row id from the adapter goes back as the "vehicle" extra
				// with RESULT_OK, and this screen closes.
				if(selection){
					Intent intent = getIntent();
					intent.putExtra("vehicle", id);
					setResult(RESULT_OK, intent);
					finish();				
				}else{
					Intent myIntent = new Intent(getApplicationContext(), ProfileEditVehicleActivity.class);
					try {
						// The vehicle travels as its JSON text; if serialising fails, the stack
						// trace is printed and the edit screen opens without the extra.
						myIntent.putExtra("vehicle", vehiclesList.get(position).toJSONData().toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					startActivity(myIntent);
					overridePendingTransition(R.anim.enter_down, R.anim.nothing);
				}
				
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so returning from the add or edit screens reloads the list from
		// the server.
		if(MMApplication.getInstance().getUserData() != null){
			populateObjectList();
		}else{//Si el usuario no esta logado se pide que inicie sesion
			// With no user, LoginActivity replaces this screen with "initScreen" set to false, and
			// finish removes this screen from the back stack.
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("initScreen", false);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.nothing);
			finish();
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
    }
	

	/**
	 * Bloquea los botones de la vista y muestra u oculta el indicador de carga.<br><br>
	 * @param locked Indicador de bloqueo de vista.<br>
	 */
	private void lockView(boolean locked) {
		imgAction.setEnabled(!locked);
		imgBack.setEnabled(!locked);
		
		if(!locked){
			LoadingIconUtil.stopLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		}else{
			LoadingIconUtil.startLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}

	}
	
	private void loadVehicles(){
		
		// A new adapter is built on the current vehiclesList because GetVehiclesTask replaces that
		// field with the list the server returned.
		if(vehiclesList.size() > 0){
			mAdapter = new MMVehiclesAdapter(this, R.layout.item_vehicle, vehiclesList, selection);
			runOnUiThread(new Runnable() {
				public void run() {
					getListView().setAdapter(mAdapter);
					txtProfileVehicleEmpty.setVisibility(View.GONE);
					getListView().setVisibility(View.VISIBLE);
				}
			});
		}else{
			// In the empty case any existing adapter is refreshed, and the empty text is shown
			// instead of the list.
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtProfileVehicleEmpty.setVisibility(View.VISIBLE);
					getListView().setVisibility(View.GONE);
				}
			});
		}
	}
	
	
	/**
	 * Clase utilizada para obtener desde MM el listado de vehículos del usuario.<br>
	 * Hereda de FewlapsAsyncTask.<br><br>
	 */
	private class GetVehiclesTask extends FewlapsAsyncTask<Void, Object, Object>{

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Object doInBackground(final Void... voids) {
			// Starts as the Integer -1 so that a failed REST call reaches onPostExecute as an
			// error code for showError.
			Object result = -1;
			
			try{
				
				result = RESTManager.wsGetUserVehicles();
			} catch (final Exception e){
				this.exception = e;
			}

			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(final Object result) {
			super.onPostExecute(result);
			try {
				if(result != null && result instanceof ArrayList<?>){
					// Clears the list the current adapter shows and redraws it, then swaps the
					// field to the returned list, which a later loadVehicles wraps in a new
					// adapter.
					vehiclesList.clear();
					if(mAdapter != null)
						mAdapter.notifyDataSetChanged();
					vehiclesList = (ArrayList<MMVehicle>) result;
					
					// Only selection mode with zero vehicles skips loadVehicles. The first time,
					// it opens the add screen; after that, it only reveals the add button.
					// Browsing mode with zero vehicles shows the empty text.
					if(selection && vehiclesList.size() == 0){
						if(isCreation){
							isCreation = false;
							Intent myIntent = new Intent(ListVehicleActivity.this, ProfileAddVehicleActivity.class);
							myIntent.putExtra("vehicle", "");
							startActivity(myIntent);
							overridePendingTransition(R.anim.enter_down, R.anim.nothing);							
						}else{
							imgAction.setVisibility(View.VISIBLE);
						}
					}else{
						loadVehicles();							
					}
					
				}else{
					// Non-list results are cast to Integer as an error code, e.g. -1 from a call
					// that threw.
					showError((Integer)result, null);
				}		
			} catch (final Exception e) {
				
			}finally{
				// Runs on every path, including an exception from the cast above, so the buttons
				// are re-enabled and the overlay is hidden.
				lockView(false);
			}
		}
	}

	
	
}
