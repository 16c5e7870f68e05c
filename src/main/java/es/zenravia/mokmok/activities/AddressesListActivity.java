/*
 * Shows the signed-in user's favourite addresses in a list and opens AddressActivity either empty,
 * from the add button, or with a chosen address. The base class's setContentView runs
 * initComponents and initListeners, so every view field is bound inside the super.setContentView
 * call in onCreate. onResume re-reads the addresses from the application's user data each time and
 * either fills the list or shows the empty-state text.
 */
package es.zenravia.mokmok.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMAddressAdapter;
import es.zenravia.mokmok.model.MMAddress;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;

public class AddressesListActivity extends BaseFragmentActivity implements MMAddressAdapter.SelectedAddressListener {

	private ImageView imgLoading;
	private ImageView imgAction;
	private TextView txtAddressesEmpty;
	
	private ListView list;
	private ArrayList<MMAddress> addressesList;
	private MMAddressAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_addresses);
		
		// Position 6 matches the Addresses entry of the side menu, so picking that entry again
		// only closes the drawer.
		MMApplication.getInstance().setActivityPositionSelected(6);
		
		((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.addresses_title));
		
		// imgAction is only non-null here because super.setContentView above has already run
		// initComponents.
		imgAction.setVisibility(View.VISIBLE);
		// Starts empty so loadAddresses has a list to check even when no user data is loaded.
		addressesList = new ArrayList<MMAddress>();
		
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Lista de direcciones favoritas");
	}
	
	@Override
	protected void initComponents() {
		super.initComponents();
		
		imgAction = (ImageView) findViewById(R.id.imgAction);
		imgAction.setImageResource(R.drawable.ic_action_add);

		list = (ListView) findViewById(R.id.listAddresses);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		txtAddressesEmpty = (TextView) findViewById(R.id.txtAddressesEmpty);

		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		((TextView)findViewById(R.id.txtTitle)).setTypeface(face);
		
		face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		txtAddressesEmpty.setTypeface(face);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();

		// The add button opens AddressActivity with no "address" extra, unlike onSelectAddress.
		imgAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddressesListActivity.this, AddressActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.enter_right, R.anim.nothing);
			}
		});
	}

	/**
	 * Runs on every resume so the list reflects changes made in AddressActivity. If getUserData()
	 * is null, the previous list is kept, which is empty on first entry. Any exception, including
	 * from loadAddresses, is only logged.
	 */
	protected void populateObjectList() {
		try {
			if (MMApplication.getInstance().getUserData() != null)
				addressesList = MMApplication.getInstance().getUserData().getAddressesFav();
			
			lockView(false);
			loadAddresses();
			
		} catch (Exception e) {
			Log.e("MokMok", "Read addresses error: " + e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		// closeApp sends this screen to TripsActivity rather than simply finishing it.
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
	
	private void lockView(boolean locked) {
		if (!locked) {
			LoadingIconUtil.stopLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		}
		else {
			LoadingIconUtil.startLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A non-empty list gets a fresh adapter wired to this activity as the selection listener. An
	 * empty list keeps any earlier adapter, refreshes it and swaps the list view for the empty
	 * message.
	 */
	private void loadAddresses() {
		
		if (addressesList.size() > 0) {
			mAdapter = new MMAddressAdapter(this, addressesList);
			mAdapter.addSelectedAddressListener(this);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					list.setAdapter(mAdapter);
					txtAddressesEmpty.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
				}
			});
		}
		else {
			
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtAddressesEmpty.setVisibility(View.VISIBLE);
					
					if (list != null)
						list.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void onSelectAddress(MMAddress item) {
		try {
			Intent intent = new Intent(AddressesListActivity.this, AddressActivity.class);
			// The selected address is passed as a JSON string under "address". If serialisation or
			// the launch throws, the tap is silently ignored.
			intent.putExtra("address", item.toJsonData().toString());
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.nothing);
		}
		catch (Exception e) {
			// empty
		}		
	}
}
