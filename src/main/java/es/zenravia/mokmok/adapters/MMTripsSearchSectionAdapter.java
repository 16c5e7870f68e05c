/*
 * Builds a sectioned trip search list with one section per day and one row per trip in that day.
 * Each day's header shows its selected date, and each row shows route, price, time, seats, driver
 * rating and status, and opens InfoTripActivity when clicked. Driver and vehicle photos come from
 * the application bitmap cache when present; otherwise BitmapWorkerTask records the photo URL in a
 * synchronized map keyed by id and queues the view. ImageLoaderQueue then feeds the view to
 * ImageLoader on the UI thread, and ImageLoader downloads and caches the photo. Each image view
 * carries the driver or vehicle id as its view id and a Boolean tag, so late results are dropped
 * once a view is rebound.
 */
package es.zenravia.mokmok.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.activities.InfoTripActivity;
import es.zenravia.mokmok.model.MMDayTripExtended;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.ui.SectionAdapter;
import es.zenravia.mokmok.utils.BitmapUtils;
import es.zenravia.mokmok.utils.Utils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Adapter personalizado para mostrar anuncios de viajes en el listado de búsqueda de viajes de la aplicacion.
 */
public class MMTripsSearchSectionAdapter extends SectionAdapter {
	
	/**
	 * Trips keyed by trip id, filled in the constructor; when two trips share an id, the later one
	 * replaces the earlier.
	 */
	private SparseArray<MMTrip> hshTripsById;
	/**
	 * Trips keyed by a running index across all days, e.g. a first day with 2 trips and a second
	 * with 3 give positions 0-1 and 2-4.
	 */
	private SparseArray<MMTrip> hshTripsByPosition;
	/**
	 * Days keyed by section index 0..n-1 in list order; row counts, row items and headers are all
	 * read from here.
	 */
	private SparseArray<MMDayTripExtended> hshDayTrips;
	/**
	 * Number of days passed to the constructor; it is set once, so days added later never become
	 * sections.
	 */
	private int sections = 0;
	/**
	 * When true, the driver info block of every row is made invisible; it is fixed for the
	 * adapter's lifetime, so all rows agree.
	 */
	private boolean isDriver;
	/**
	 * Passed through unchanged to InfoTripActivity when a row is clicked.
	 */
	private int luggage;
	private Activity activity;
	/**
	 * Photo URLs keyed by vehicle id, written and read only through the synchronized putPath and
	 * getPath because UI and background threads both use it.
	 */
	private SparseArray<String> hshPathsVehicle;
	/**
	 * Photo URLs keyed by driver id, with the same locking as the vehicle map.
	 */
	private SparseArray<String> hshPathsDriver;
	/**
	 * One loader shared by all rows; its worker thread is started only when a view is queued.
	 */
	private ImageLoaderQueue imgLoader;

	public MMTripsSearchSectionAdapter(Activity context,
			int textViewResourceId, ArrayList<MMDayTripExtended> objects, boolean isDriver, int luggage) {

		this.hshTripsById = new SparseArray<MMTrip>();
		this.hshTripsByPosition = new SparseArray<MMTrip>();
		this.hshDayTrips = new SparseArray<MMDayTripExtended>();
		this.hshPathsVehicle = new SparseArray<String>();
		this.hshPathsDriver = new SparseArray<String>();
		this.imgLoader = new ImageLoaderQueue();
		this.activity = context;
		this.isDriver = isDriver;
		this.luggage = luggage;
		
		this.sections = objects.size();
		
		int i=0;
		
		int x = 0;
		// x counts days while i keeps counting across days, so trip positions are global rather
		// than per section.
		for(MMDayTripExtended day : objects){
			this.hshDayTrips.put(x++, day);
			for(MMTrip trip : day.getTrips()){
				this.hshTripsById.put(trip.getId(), trip);
				this.hshTripsByPosition.put(i, trip);
				i++;
			}
		}
	}

	@Override
	public int numberOfSections() {
		return sections;
	}

	@Override
	public int numberOfRows(int section) {
		// Any exception, such as a missing section or a null trip list, is swallowed, so the
		// section reports 0 rows instead of failing.
		int tps = 0;
		
		try{
			tps = this.hshDayTrips.get(section).getTrips().size();
		}catch(Exception e){}
		
		return tps;
	}

	@Override
	public Object getRowItem(int section, int row) {
		// Unlike numberOfRows, this throws when the section or row is out of range.
		return this.hshDayTrips.get(section).getTrips().get(row);
	}

	@Override
	public boolean hasSectionHeaderView(int section) {
		return true;
	}

	@Override
	public int getSectionHeaderViewTypeCount() {
		return 1;
	}

	@Override
	public int getSectionHeaderItemViewType(int section) {
		// Any int modulo 1 is 0, so every header uses the single type declared by
		// getSectionHeaderViewTypeCount.
		return section % 1;
	}

	@Override
	public Object getSectionHeaderItem(int section) {
		return this.hshDayTrips.get(section);
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		HeaderHolder holder = null;
		View rowView = convertView;

		// A recycled header reuses the holder from its tag, but the text views are looked up again
		// on every bind.
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			holder = new HeaderHolder();
			rowView = inflater.inflate(R.layout.item_day_list, null, true);
			rowView.setTag(holder);
		} else {
			holder = (HeaderHolder) rowView.getTag();
		}
		
		holder.txtDay = (TextView)rowView.findViewById(R.id.lblListDay);
		holder.txtDayNumber = (TextView)rowView.findViewById(R.id.lblListDayNumber);
		holder.txtMonth = (TextView)rowView.findViewById(R.id.lblMonth);
		holder.txtYear = (TextView)rowView.findViewById(R.id.lblYear);
		holder.lblDay = (TextView)rowView.findViewById(R.id.lblDay);
		
		// Only the first section hides its divider, so the list does not start with a line.
		if(section==0)
			rowView.findViewById(R.id.lLayoutDivider).setVisibility(View.GONE);
		else
			rowView.findViewById(R.id.lLayoutDivider).setVisibility(View.VISIBLE);
		
		// The font asset is loaded again on every header bind.
		Typeface face = Typeface.createFromAsset(activity.getAssets(),"fonts/Sansation_Bold.ttf");
		holder.txtDay.setTypeface(face);
		holder.txtDayNumber.setTypeface(face);
		holder.txtMonth.setTypeface(face);
		holder.txtYear.setTypeface(face);
		holder.lblDay.setTypeface(face);
		
		MMDayTripExtended day = (MMDayTripExtended)getSectionHeaderItem(section);
		// The day's selected millis are read in the default time zone; the weekday name,
		// upper-cased in the default locale, is shown in both txtDay and lblDay.
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(day.getDateSelected());
		
        String text, textMonth;
        SimpleDateFormat sdfDay;
        SimpleDateFormat sdfMonth;
        sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());
        text = sdfDay.format(cal.getTime()).toUpperCase();
        holder.txtDay.setText(text);
        // Day of month and year are shown as plain numbers, e.g. 7 and 2024, without padding.
        holder.txtDayNumber.setText(cal.get(Calendar.DAY_OF_MONTH)+"");
        sdfMonth = new SimpleDateFormat("MMMM", Locale.getDefault());
        textMonth = sdfMonth.format(cal.getTime()).toUpperCase();
        holder.txtMonth.setText(textMonth);
        holder.txtYear.setText(cal.get(Calendar.YEAR)+"");
        holder.lblDay.setText(text);
        
		return rowView;
	}

	@Override
	public void onRowItemClick(AdapterView<?> parent, View view, final int section,
			final int row, long id) {
		super.onRowItemClick(parent, view, section, row, id);
	}
	
	@Override
	public View getRowView(int section, final int row, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		final MMTrip trip = (MMTrip)getRowItem(section, row);
		// isLast is true only for the final trip of the section, e.g. row 2 of a section with 3
		// trips, which shows the bottom divider.
		return initUserView(convertView, trip, 
				inflater,
				(this.hshDayTrips.get(section).getTrips().size()==row+1));
	}
	
	private void clearTripsViews(LinearLayout llItem) {
		// Keeps the first child and removes every later one, one at a time from index 1.
		while (llItem.getChildCount() > 1) {
			llItem.removeViewAt(1);
		}
	}

	private View initUserView(View convertView, final MMTrip trip, LayoutInflater inflater, boolean isLast) {

		View rowView = convertView;
		ViewHolder holder;
		
		// View lookups happen once per inflated view; recycled views reuse the holder stored in
		// their tag.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.item_trip_user, null, true);
			
			holder = new ViewHolder();
			holder.place = (TextView)rowView.findViewById(R.id.item_trip_name);
			holder.price = (TextView)rowView.findViewById(R.id.item_trip_euro);
			holder.time = (TextView)rowView.findViewById(R.id.item_trip_time);
			holder.passengers = (TextView)rowView.findViewById(R.id.item_trip_passengers);
			holder.driver = (TextView)rowView.findViewById(R.id.item_trip_name_driver);
			holder.vehicle = (TextView)rowView.findViewById(R.id.item_trip_name_vehicle);
			holder.txtState = (TextView)rowView.findViewById(R.id.item_trip_state);
			holder.imgFacebook = (ImageView)rowView.findViewById(R.id.item_trip_facebook);
			holder.txtAge = (TextView)rowView.findViewById(R.id.item_trip_age);
			holder.imgDriver = (ImageView)rowView.findViewById(R.id.item_trip_driver);
			holder.imgVehicle = (ImageView)rowView.findViewById(R.id.item_trip_vehicle);
			holder.imgCalendar = (ImageView)rowView.findViewById(R.id.item_trip_calendar);
			holder.imgStar1 = (ImageView)rowView.findViewById(R.id.item_trip_star1);
			holder.imgStar2 = (ImageView)rowView.findViewById(R.id.item_trip_star2);
			holder.imgStar3 = (ImageView)rowView.findViewById(R.id.item_trip_star3);
			holder.imgStar4 = (ImageView)rowView.findViewById(R.id.item_trip_star4);
			holder.imgStar5 = (ImageView)rowView.findViewById(R.id.item_trip_star5);
			
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		if(isDriver){
			rowView.findViewById(R.id.lLayoutInfoDriver).setVisibility(View.INVISIBLE);
		}
		
		// The Facebook icon shows only for a driver with a non-empty Facebook value, and is hidden
		// otherwise so recycled rows do not keep it.
		if(trip.getDriver()!=null && trip.getDriver().getFacebook()!=null && trip.getDriver().getFacebook().length()>0){
			holder.imgFacebook.setVisibility(View.VISIBLE);
		}else{
			holder.imgFacebook.setVisibility(View.GONE);
		}
		
		// Age is computed from the birthday millis; a null or non-positive birthday clears the
		// text so a recycled row does not show the previous driver's age.
		if(trip.getDriver()!=null && trip.getDriver().getBirthday()!=null && trip.getDriver().getBirthday().longValue()>0){
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(trip.getDriver().getBirthday().longValue());
			int age = Utils.getAge(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			
			holder.txtAge.setText(age+"");
		}else{
			holder.txtAge.setText("");
		}
		
		if(isLast){
			rowView.findViewById(R.id.vDivider).setVisibility(View.VISIBLE);
		}else{
			rowView.findViewById(R.id.vDivider).setVisibility(View.GONE);
		}
		
		// Route label is the first stop's city and the last stop's city, so at least one stop is
		// required; a single stop gives "X - X".
		holder.place.setText(((MMPoint)trip.getStops().get(0)).getCity()+" - "+((MMPoint)trip.getStops().get(trip.getStops().size()-1)).getCity());
		
		holder.txtState.setVisibility(View.VISIBLE);
		// Maps the passenger status to a label and colour; any other value hides the label but
		// keeps its space because INVISIBLE is used.
		switch (trip.getPassengerStatus()) {
        case -3: //anulado
        case -1: //cancelado
			holder.txtState.setText(activity.getString(R.string.trips_item_state_anuled));
			holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_anuled));
        	break;
        case -2: //denegado
			holder.txtState.setText(activity.getString(R.string.trips_item_state_denay));
			holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_denay));
        	break;
        case 0: //no respondido
			holder.txtState.setText(activity.getString(R.string.trips_item_state_request));
			holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_request));
        	break;
        case 1: //aceptado o confirmado
			holder.txtState.setText(activity.getString(R.string.trip_user_confirmed));
			holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_accepted));
        	break;
        default:
			holder.txtState.setVisibility(View.INVISIBLE);
        	break;
		}
		

		int passengers = 1;

		if(trip.getPassengerStatus()!=1)
			passengers++;
		
		// Two decimals in the default locale, e.g. 12.5 becomes "12.50 €", or "12,50 €" under a
		// Spanish locale.
		holder.price.setText(String.format("%.2f", trip.getPrice())+" \u20AC");

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(trip.getDepartureTime());
		
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		// Minutes are zero-padded but the hour is not, e.g. 9:05 or 14:30.
		holder.time.setText(hour+":"+(minutes<10?"0"+minutes:minutes));
		
		// Shown as confirmed over total, e.g. "2/4".
		holder.passengers.setText(trip.getConfirmedPassengers()+"/"+trip.getPassengers());
		holder.driver.setText(trip.getDriver()!=null?trip.getDriver().getName():"");
		holder.vehicle.setText(trip.getVehicle()!=null?trip.getVehicle().getModel():"");
		
		// fillStars returns true only for i outside 1..5, so this loop always sets all five stars.
		for(int i=1; i<=5; i++){
			if(fillStars(trip, holder, i)) break;
		}
		
		holder.imgCalendar.setVisibility(trip.isMultipleDate()?View.VISIBLE:View.GONE);
		
		// Resets to the placeholder first so a recycled row does not show the previous driver's
		// photo while loading.
		if(holder.imgDriver!=null) holder.imgDriver.setImageResource(R.drawable.ic_pic_user);
		
		Bitmap bitmapDriver = null;
		if(trip.getDriver()!=null && trip.getDriver().getUrl()!=null){
			bitmapDriver = MMApplication.getInstance().getBitmapFromCache(trip.getDriver().getUrl());
			putPath(true, trip.getDriver().getId(), trip.getDriver().getUrl()+"");
			if(holder.imgDriver!=null){
				// The view id becomes the driver id; both async tasks compare against it before
				// setting an image, so a rebound view ignores stale results.
				holder.imgDriver.setId(trip.getDriver().getId());
				if(bitmapDriver!=null){
					holder.imgDriver.setImageBitmap(bitmapDriver);
				}else{
					holder.imgDriver.setImageResource(R.drawable.ic_pic_user);
					// A true tag marks this as a driver photo for ImageLoader's URL lookup.
					holder.imgDriver.setTag(true);
					// The parameter order is view, id, trip, driver flag, matching
					// BitmapWorkerTask.doInBackground.
					new BitmapWorkerTask().execute(holder.imgDriver, trip.getDriver().getId(), trip, true);
				}
				holder.imgDriver.invalidate();
			}
		}else{
			if(holder.imgDriver!=null){
				holder.imgDriver.setId(trip.getDriver()!=null?trip.getDriver().getId():View.NO_ID);
				holder.imgDriver.setImageResource(R.drawable.ic_pic_user);
				holder.imgDriver.invalidate();
			}
		}
		
		Bitmap bitmapVehicle = null;
		// A vehicle photo is only looked up when the vehicle has at least one picture, and the
		// first picture's URL is used.
		if(trip.getVehicle()!=null && trip.getVehicle().getPicList()!=null && trip.getVehicle().getPicList().size()>0){
			bitmapVehicle = MMApplication.getInstance().getBitmapFromCache(((MMPicture)trip.getVehicle().getPicList().get(0)).getUrl());
			putPath(false, trip.getVehicle().getId(), ((MMPicture)trip.getVehicle().getPicList().get(0)).getUrl()+"");
		}
		if(holder.imgVehicle!=null){
			holder.imgVehicle.setId(trip.getVehicle()!=null?trip.getVehicle().getId():View.NO_ID);
			if(bitmapVehicle!=null){
				holder.imgVehicle.setImageBitmap(bitmapVehicle);
			}else{
	
				holder.imgVehicle.setImageResource(R.drawable.ic_pic_vehicle);
				// Without a cached bitmap the placeholder stays, and a download is queued only
				// when there is a picture URL to fetch.
				if(trip.getVehicle()!=null && trip.getVehicle().getPicList()!=null && trip.getVehicle().getPicList().size()>0){
					holder.imgVehicle.setTag(false);
					new BitmapWorkerTask().execute(holder.imgVehicle, trip.getVehicle().getId(), trip, false);
				}
			}
		}
				
		
		// Every text in the row ends up in the bold face.
		Typeface face = Typeface.createFromAsset(activity.getAssets(), "fonts/Sansation_Regular.ttf");
		face = Typeface.createFromAsset(activity.getAssets(), "fonts/Sansation_Bold.ttf");

		holder.place.setTypeface(face);
		holder.price.setTypeface(face);
		holder.time.setTypeface(face);
		holder.passengers.setTypeface(face);
		holder.driver.setTypeface(face);
		holder.vehicle.setTypeface(face);
		holder.txtState.setTypeface(face);
		
		// The listener is replaced on each bind, so a recycled row opens the trip it currently
		// shows, sent as JSON with the luggage value and search set to true.
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(activity.getApplicationContext(), InfoTripActivity.class);
				i.putExtra("trip", trip.toJSONData().toString());
				i.putExtra("luggage", luggage);
				i.putExtra("search", true);
				activity.startActivity(i);
			}
		});
		
		return rowView;
	}

	/**
	 * Sets the image of star number i according to the driver's qualification.
	 * Returns true when i is outside 1..5.
	 */
	private boolean fillStars(MMTrip trip, ViewHolder holder, int i) {
		// A null view is never dereferenced, because each case 1..5 assigns a holder star and
		// every other value returns first.
		ImageView view = null;
		
		switch (i) {
		case 1:
			view = holder.imgStar1;
			break;
		case 2:
			view = holder.imgStar2;
			break;
		case 3:
			view = holder.imgStar3;
			break;
		case 4:
			view = holder.imgStar4;
			break;
		case 5:
			view = holder.imgStar5;
			break;
		default:
			return true;
		}
		
		// Star i is full at qualification 2i or more and half at 2i-1, e.g. 7 gives stars 1-3
		// full, star 4 half and star 5 off; without a driver, all five are off.
		if(trip.getDriver()!=null && trip.getDriver().getQualification()>=i*2){
			view.setImageResource(R.drawable.ic_trip_star_on);
		}else{
			if(trip.getDriver()!=null && trip.getDriver().getQualification()>=i*2-1){
				view.setImageResource(R.drawable.ic_trip_star_half);
			}else{
				view.setImageResource(R.drawable.ic_trip_star_off);
			}
		}
		return false;
	}
	
	private String getDate(long time, boolean isMiliseconds) {
        
		SimpleDateFormat sdf;
        // Formats as HH:mm in the default time zone; a time given in seconds is multiplied by 1000
        // first.
        sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        long s =  (isMiliseconds ? 1 : 1000);
        return sdf.format(new Date(s*time));
    }
	
	/**
	 * Synchronized on the adapter because ImageLoader calls this from a background thread.
	 */
	private synchronized String getPath(boolean driver, int id) {
		return driver?hshPathsDriver.get(id):hshPathsVehicle.get(id);
	}
	
	/**
	 * Synchronized with getPath, so the row binder and both tasks see consistent map contents.
	 */
	private synchronized void putPath(boolean driver, int id, String url) {
		if(driver)
			hshPathsDriver.put(id, url);
		else
			hshPathsVehicle.put(id, url);
	}
	
	/**
	 * Single background thread, started when a view is queued and ended once the queue is empty,
	 * that takes queued image views one at a time and starts an ImageLoader for each on the UI
	 * thread. Each queued view must already carry the driver or vehicle id as its view id and a
	 * Boolean tag, true for a driver photo and false for a vehicle photo.
	 */
	private class ImageLoaderQueue implements Runnable{
		
		private LinkedBlockingQueue<View> queue;
		private Thread t;

		public ImageLoaderQueue(){
			queue = new LinkedBlockingQueue<View>();
		}

		/**
		 * Shares its lock with the poll block in run, so a view added as the worker empties the
		 * queue is either taken by that worker or starts a new thread once t is null.
		 */
		public synchronized void add(View view){
			queue.add(view);
			if(t==null){
				t = new Thread(this);
				t.start();
			}
		}
		
		@Override
		public void run() {
			
			while(true){
				try {
		            // Takes the next view BitmapWorkerTask queued; the thread ends when none is
		            // left.
		            final ImageView view;
		            synchronized(this){
		            	view = (ImageView)queue.poll();
		            	if(view==null){
		            		t = null;
		            		return;
		            	}
		            }
		            // The id is read now and handed to ImageLoader, which compares it with the
		            // view's id after downloading.
		            final int id = view.getId();
		            
					// Pauses 100 ms between queued views, so loads start one after another rather
					// than all at once.
					Thread.sleep(100);
		        	
		            if(view!=null){
						// Each ImageLoader is created and executed on the UI thread through
						// runOnUiThread.
						activity.runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
				            	ImageLoader loader = new ImageLoader();
					            loader.execute(view, id, view.getTag());
				            }
				          });
			        }
				} catch (Exception e) {
					// An exception is logged and the loop continues with the next view.
					e.printStackTrace();
				}
			}
			
		}
	}
	
	private class ImageLoader extends AsyncTask<Object, String, Bitmap> {
	    
		/**
		 * These fields are set in doInBackground and read again in onPostExecute.
		 */
		private Bitmap bitmap;
		private ImageView view;
		private int id;
		private boolean driver;

	    public ImageLoader () {
	    	bitmap = null;
	    }
	   
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	    
	    // Loads the image from the cache or downloads it from its URL.
	    protected Bitmap doInBackground(Object... parameters) {
	    	
	    	// Parameters are the view, its id and its tag; the tag must be a Boolean or the cast
	    	// throws.
	    	view = (ImageView)parameters[0];
	    	id = (Integer)parameters[1];
	    	driver = (Boolean)parameters[2];

	    	// The URL is looked up by id in the driver or vehicle map that BitmapWorkerTask filled
	    	// before queuing the view.
	    	bitmap = MMApplication.getInstance().getBitmapFromCache(getPath(driver, id));

	    	if(bitmap==null){
	    		
		        try {
		        	URL aURL = new URL(getPath(driver, id));
			        
	        		bitmap = BitmapUtils.readURL(aURL, 600, 400);
			    } catch (Exception e) {
			        Log.e("MokMok", "Error getting bitmap", e);
			    }
			    
			    // A downloaded bitmap is cached under its URL, so later binds of the same driver
			    // or vehicle find it synchronously.
			    if(bitmap!=null)
			    	MMApplication.getInstance().addBitmapToCache(getPath(driver, id), bitmap);

			    else{
			    	Log.e("MokMok", "No se ha podido cargar la imagen: "+getPath(driver, id));
			    }
	    	}
	    	

	    	return bitmap;
	    }
	 
	    // Shows the image if the view still belongs to the same id.
	    protected void onPostExecute(final Bitmap bitmap) {

	    	// The result is dropped if the view now carries a different id, meaning it was rebound
	    	// to another driver or vehicle.
	    	if(view.getId()==id && bitmap!=null && view!=null && !isCancelled()){
				view.setImageBitmap(bitmap);
	    	}
	    }
	}
	
	/**
	 * Checks the cache off the UI thread; on a miss it records the URL by id and hands the view to
	 * the shared loader queue.
	 */
	class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
	    private ImageView view;
	    private int id;
	    private Bitmap bitmap = null;
	 
	    // Look up the cached image, or queue the view for download if it is not cached.
	    @Override
	    protected Bitmap doInBackground(Object... params) {
	        view = (ImageView)params[0];
	        id = (Integer)params[1];
	    	MMTrip trip = (MMTrip)params[2];
	    	boolean driver = (Boolean)params[3];
	        
	        // An OutOfMemoryError is caught here, leaving the bitmap null, so the view keeps its
	        // placeholder.
	        try {	        	
    			bitmap = MMApplication.getInstance().getBitmapFromCache(getPath(driver, id));

	        	if(bitmap==null){
		    		if(driver){
		    			// The URL is recorded before queuing so ImageLoader can find it from the
		    			// view's id alone.
		    			putPath(true, id, trip.getDriver().getUrl());
		    		}else{
		    			putPath(false, id, ((MMPicture)trip.getVehicle().getPicList().get(0)).getUrl());
		    		}
	
	    			imgLoader.add(view);
	        	}else{
			    	// A cache hit is added to the cache again under the same URL.
			    	MMApplication.getInstance().addBitmapToCache(getPath(driver, id), bitmap);
	        	}
	    	}
        	catch (OutOfMemoryError e) {
	        }
	    	
	        return bitmap;
	    }
	 
	    // Once complete, see if ImageView is still around and set bitmap.
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	    	// Same guard as ImageLoader: the bitmap is set only if the view still belongs to this
	    	// id.
	    	if(view.getId()==id && bitmap!=null && view!=null && !isCancelled()){
				view.setImageBitmap(bitmap);
	    	}
	    }
	}
	
	/**
	 * Holds a row's view lookups, stored as the row view's tag and reused when the view is
	 * recycled.
	 */
	static class ViewHolder {
		public TextView place;
		public TextView price;
		public TextView time;
		public TextView passengers;
		public TextView driver;
		public TextView vehicle;
		public TextView txtState;
		public ImageView imgFacebook;
		public TextView txtAge;
		public ImageView imgDriver;
		public ImageView imgVehicle;
		public ImageView imgCalendar;
		public ImageView imgStar1;
		public ImageView imgStar2;
		public ImageView imgStar3;
		public ImageView imgStar4;
		public ImageView imgStar5;
	}

	/**
	 * Holds a day header's text views, stored as the header view's tag.
	 */
	static class HeaderHolder {
		public TextView txtDay;
		public TextView txtDayNumber;
		public TextView txtMonth;
		public TextView txtYear;
		public TextView lblDay;
		public LinearLayout llItem;
	}
}
