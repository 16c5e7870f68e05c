/*
 * Edits a list of dates held as Long values, received in the "dates" extra and returned on back
 * through the same intent with RESULT_OK. Adding and editing both open AddDateActivity for a
 * result, and onActivityResult uses positionEdited to tell an edit from an add before sorting the
 * list and refreshing the adapter. Removal comes from the adapter through removeDateListener.
 * After every change the empty text, the list and the add button visibility are recomputed, and
 * the add button is hidden once the list holds ten dates.
 */
package es.zenravia.mokmok.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMDatesAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Actividad que muestra la lista de fechas seleccionadas.
 * 
 */
public class ListSelectDatesActivity extends BaseListActivity{

	private ArrayList<Long> datesList;
	private ImageView imgBack;
	private View lLayoutSelectDatesButton;
	private MMDatesAdapter mAdapter;
	private TextView txtSelectDatesButton;
	private TextView txtSelectDatesEmpty;
	private TextView txtTitle;
	/**
	 * Index of the row opened for editing, or -1 when the next AddDateActivity result is a new
	 * date.
	 */
	private int positionEdited = -1;
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_list_dates);

		datesList = new ArrayList<Long>();
		// Copies the passed dates into a list this activity owns, and that same list is what
		// onBackPressed sends back.
		if(getIntent().getSerializableExtra("dates") != null){
			ArrayList<Long> dates = (ArrayList<Long>)getIntent().getSerializableExtra("dates");
			for(Long date:dates)
				datesList.add(date);
		}
		initList();
		loadDates();
		
		// txtTitle is assigned only in initComponents, so initComponents must already have run by
		// this point.
		txtTitle.setText(getString(R.string.list_dates_title));

	}

	@Override
	protected void initComponents() {
		super.initComponents();
		
		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		
		txtSelectDatesButton = (TextView) findViewById(R.id.txtSelectDatesButton);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtSelectDatesEmpty = (TextView) findViewById(R.id.txtSelectDatesEmpty);
		lLayoutSelectDatesButton = findViewById(R.id.lLayoutSelectDatesButton);

		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		txtSelectDatesButton.setTypeface(typeFace);
		txtTitle.setTypeface(typeFace);
		
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		txtSelectDatesEmpty.setTypeface(typeFace);
		
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		
		imgBack.setOnClickListener(defaultClickListener);
		// Both views share one listener that dispatches on the view id.
		lLayoutSelectDatesButton.setOnClickListener(defaultClickListener);
		
	}
	
	/**
	 * Inicia el listener de botones de la barra.<br><br>
	 */
	private final View.OnClickListener defaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.lLayoutSelectDatesButton:
					Intent myIntent = new Intent(ListSelectDatesActivity.this, AddDateActivity.class);
					// Request code 0 serves both add and edit; positionEdited, not the request
					// code, tells them apart.
					startActivityForResult(myIntent, 0);
					overridePendingTransition(R.anim.enter_down, R.anim.nothing);
					break;
				
				case R.id.imgBack:
					onBackPressed();
					break;
			}

		}
	};
	
	/**
	 * Inicializa el adaptador de la lista y el listener de edición de fechas.
	 */
	protected void initList(){
		
		mAdapter = new MMDatesAdapter(this, datesList);
		getListView().setAdapter(mAdapter);
		mAdapter.addDateListener(removeDateListener);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Remembered before launching so that onActivityResult overwrites this row instead
				// of appending a new one.
				positionEdited = position;
				Intent myIntent = new Intent(ListSelectDatesActivity.this, AddDateActivity.class);
				myIntent.putExtra("date", datesList.get(position));
				startActivityForResult(myIntent, 0);
				overridePendingTransition(R.anim.enter_down, R.anim.nothing);
			}
		});

	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		Intent intent = getIntent();
		// The whole edited list goes back, including an empty one when every date was removed.
		intent.putExtra("dates", datesList);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(resultCode == RESULT_OK){
			// A missing or zero "date" extra is ignored; only positive values change the list.
			if(data.getLongExtra("date", 0) > 0){
				if(positionEdited >= 0){
					// The index refers to the list before sorting, and sorting afterwards moves
					// the edited date into place; e.g. editing row 0 of [5, 8] to 9 gives [9, 8],
					// then [8, 9].
					datesList.set(positionEdited, data.getLongExtra("date", 0));
				}else{
					datesList.add(data.getLongExtra("date", 0));
				}
				txtSelectDatesEmpty.setVisibility(datesList.size() == 0?View.VISIBLE:View.GONE);
				getListView().setVisibility(datesList.size() == 0?View.GONE:View.VISIBLE);
				// The limit is ten: at 10 dates the add button is hidden, and removing one brings
				// it back.
				lLayoutSelectDatesButton.setVisibility(datesList.size() > 9?View.GONE:View.VISIBLE);
				Collections.sort(datesList);
				mAdapter.notifyDataSetChanged();
			}
		}
		// Reset after every result, including a cancel, so a later add is never taken as an edit.
		positionEdited = -1;

	}
	
	/**
	 * Elimina una fecha de la lista, actualiza los datos y se muestra en la vista.
	 * 
	 */
	private final MMDatesAdapter.DateListener removeDateListener = new MMDatesAdapter.DateListener(){

		@Override
		public void onRemove(final int position) {
			
			// Removes by index, then refreshes the adapter and recomputes the same three
			// visibilities as onActivityResult.
			datesList.remove(position);
			mAdapter.notifyDataSetChanged();
			txtSelectDatesEmpty.setVisibility(datesList.size() == 0?View.VISIBLE:View.GONE);
			getListView().setVisibility(datesList.size() == 0?View.GONE:View.VISIBLE);
			lLayoutSelectDatesButton.setVisibility(datesList.size() > 9?View.GONE:View.VISIBLE);
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();

	}


	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
    }

	/**
	 * Habilita o deshabilita los botones de la vista.<br><br>
	 * @param locked Indicador de bloqueo de vista.<br>
	 */
	private void lockView(boolean locked) {
		lLayoutSelectDatesButton.setEnabled(!locked);
		imgBack.setEnabled(!locked);
	}
	
	private void loadDates(){
		
		// Called only from onCreate. A non-empty starting list is shown at once, with the add
		// button hidden when ten or more dates came in.
		if(datesList.size() > 0){
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getListView().setAdapter(mAdapter);
					txtSelectDatesEmpty.setVisibility(View.GONE);
					getListView().setVisibility(View.VISIBLE);
				}
			});
			lLayoutSelectDatesButton.setVisibility(datesList.size() > 9?View.GONE:View.VISIBLE);
		}else{
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
			runOnUiThread(new Runnable() {
				public void run() {
					txtSelectDatesEmpty.setVisibility(View.VISIBLE);
					getListView().setVisibility(View.GONE);
				}
			});
		}
	
	}


	
}
