/*
 * Lists trips by day: each position is one MMDayTrip, drawn as a date header whose llItem holds
 * one child view per trip, in sorted order. Trips whose driver has the id of the user data in
 * MMApplication get the driver layout, the rest the user layout with time, passengers and driver
 * details. Vehicle pictures take their own path: BitmapWorkerTask checks the application cache and
 * on a miss stores the URL in hshPaths and queues the ImageView on ImageLoaderQueue. Its thread
 * starts an ImageLoader on the UI thread for each view, which downloads and caches the bitmap.
 * Every step keys on the ImageView's id.
 */
package es.zenravia.mokmok.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMDayTrip;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.utils.BitmapUtils;
import es.zenravia.mokmok.utils.Utils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class MMTripsAdapter extends ArrayAdapter<MMDayTrip> {

	/**
	 * Widgets of one trip view; a new holder is made for each trip, and only initDriverUser fills
	 * its fields.
	 */
	static class ViewHolder {
        public TextView place;
        public TextView price;
        public TextView time;
        public TextView passengers;
        public TextView driver;
        public TextView vehicle;
        public TextView txtAge;
        public ImageView imgFacebook;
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
	 * Widgets of a day header, kept as the row's tag and looked up again on each getView.
	 */
	static class HeaderHolder {
	    public TextView txtDay;
	    public TextView txtDayNumber;
	    public TextView txtMonth;
	    public TextView txtYear;
	    public TextView lblDay;
	    public LinearLayout llItem;
	}
	
	private Activity activity;
	/**
	 * Values are days, so several trip ids can point at the same day.
	 */
	private SparseArray<MMDayTrip> hshTripsById = new SparseArray<MMDayTrip>();
	/**
	 * Keyed by position 0 to n-1, one per day; getCount and getItem read only this map.
	 */
	private SparseArray<MMDayTrip> hshTripsByPosition = new SparseArray<MMDayTrip>();
	/**
	 * Maps an image key, the id of the ImageView, to its picture URL; BitmapWorkerTask writes it
	 * and ImageLoader reads it, both on background threads.
	 */
	private SparseArray<String> hshPaths = new SparseArray<String>();
	/**
	 * One queue per adapter, so all its picture loads share a single consumer thread at a time.
	 */
	private ImageLoaderQueue imgLoader = new ImageLoaderQueue();
	
	public MMTripsAdapter(Activity context, int textViewResourceId,
			ArrayList<MMDayTrip> objects) {
		super(context, textViewResourceId, objects.size());
		this.activity = context;
		
		// Every day gets its own position, whatever number of trips it holds. hshTripsById is
		// keyed by trip id, and a repeated id overwrites the earlier entry.
		int i = 0;
		for (MMDayTrip day : objects) {
			for (MMTrip trip : day.getTrips()) {
				hshTripsById.put(trip.getId(), day);
			}
			hshTripsByPosition.put(i, day);
			i++;
		}
	}

	@Override
	public int getCount() {
		// The count is the number of day positions.
		return hshTripsByPosition.size();
	}
	
	@Override
	public MMDayTrip getItem(int position) {
		// Positions outside 0 to getCount() - 1 return null from the SparseArray.
		return hshTripsByPosition.get(position);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        HeaderHolder holder;
        
		// A recycled row keeps its HeaderHolder in the tag; a new row gets a new holder.
		if (rowView == null) {
			LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			holder = new HeaderHolder();
			rowView = inflater.inflate(R.layout.item_day_list, null, true);
	        rowView.setTag(holder);
	        
		} else {
			holder = (HeaderHolder) rowView.getTag();
		}
		
		holder.llItem = (LinearLayout) rowView.findViewById(R.id.llItem);
		holder.txtDay = (TextView) rowView.findViewById(R.id.lblListDay);
		holder.txtDayNumber = (TextView) rowView.findViewById(R.id.lblListDayNumber);
		holder.txtMonth = (TextView) rowView.findViewById(R.id.lblMonth);
		holder.txtYear = (TextView) rowView.findViewById(R.id.lblYear);
		holder.lblDay = (TextView) rowView.findViewById(R.id.lblDay);
		
		Typeface face=Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Bold.ttf");
		holder.txtDay.setTypeface(face);
		holder.txtDayNumber.setTypeface(face);
		holder.txtMonth.setTypeface(face);
		holder.txtYear.setTypeface(face);
		holder.lblDay.setTypeface(face);
		
		MMDayTrip day = getItem(position);
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(day.getDateSelected());
		SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());
		String text = sdfDay.format(cal.getTime()).toUpperCase();
		holder.txtDay.setText(text);
		holder.txtDayNumber.setText("" + cal.get(Calendar.DAY_OF_MONTH));
		SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM", Locale.getDefault());
		String textMonth = sdfMonth.format(cal.getTime()).toUpperCase();
		holder.txtMonth.setText(textMonth);
		holder.txtYear.setText("" + cal.get(Calendar.YEAR));
		holder.lblDay.setText(text);

        // A recycled row still holds the trip views of the day it showed before; removing all but
        // the first child first keeps trips from piling up across days.
        clearTripsViews(holder.llItem);
		// Sorts the day's own list in place by MMTrip's natural order, so the model's order
		// changes too and each redraw sorts again.
		Collections.sort(day.getTrips()); 
		for (MMTrip trip : day.getTrips()) {
			addTripView(holder.llItem, trip);
		}
		
        return rowView;
	}
	
	/**
	 * Remove all children except the first one
	 */
	private void clearTripsViews(LinearLayout llItem) {
		while (llItem.getChildCount() > 1) {
			llItem.removeViewAt(1);
		}
	}
	
	/**
	 * Add view to llItem
	 */
	private void addTripView(LinearLayout llItem, MMTrip trip) {
		LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        ViewHolder holder = new ViewHolder();
        
        // Compares the driver's id with the id in MMApplication's user data; only equality picks
        // the driver layout.
        if(trip.getDriver().getId() == MMApplication.getInstance().getUserData().getId().intValue()) {
        	// The user is the driver
        	initDriverView(llItem, trip, holder, inflater);
        	
        } else {
        	initDriverUser(llItem, trip, holder, inflater);
        }
        
	}
	
	/**
	 * Only inflates the driver layout and appends it; the holder fields stay unset and the trip's
	 * data is not bound here.
	 */
	private void initDriverView(LinearLayout llItem, MMTrip trip, ViewHolder holder, LayoutInflater inflater) {
		View rowView = inflater.inflate(R.layout.item_trip_driver, null, true);
		rowView.setTag(holder);
		
		llItem.addView(rowView);
		
        rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
        	
        });
	}
	
	private void initDriverUser(LinearLayout llItem, MMTrip trip, ViewHolder holder, LayoutInflater inflater) {
		View rowView = inflater.inflate(R.layout.item_trip_user, null, true);
		rowView.setTag(holder);
		
		holder.place = (TextView) rowView.findViewById(R.id.item_trip_name);
		holder.price = (TextView) rowView.findViewById(R.id.item_trip_euro);
		holder.time = (TextView) rowView.findViewById(R.id.item_trip_time);
		holder.passengers = (TextView) rowView.findViewById(R.id.item_trip_passengers);
		holder.driver = (TextView) rowView.findViewById(R.id.item_trip_name_driver);
		holder.vehicle = (TextView) rowView.findViewById(R.id.item_trip_name_vehicle);
		holder.imgFacebook = (ImageView) rowView.findViewById(R.id.item_trip_facebook);
		holder.txtAge = (TextView) rowView.findViewById(R.id.item_trip_age);
		holder.imgDriver = (ImageView) rowView.findViewById(R.id.item_trip_driver);
		holder.imgVehicle = (ImageView) rowView.findViewById(R.id.item_trip_vehicle);
		holder.imgCalendar = (ImageView) rowView.findViewById(R.id.item_trip_calendar);
		holder.imgStar1 = (ImageView) rowView.findViewById(R.id.item_trip_star1);
		holder.imgStar2 = (ImageView) rowView.findViewById(R.id.item_trip_star2);
		holder.imgStar3 = (ImageView) rowView.findViewById(R.id.item_trip_star3);
		holder.imgStar4 = (ImageView) rowView.findViewById(R.id.item_trip_star4);
		holder.imgStar5 = (ImageView) rowView.findViewById(R.id.item_trip_star5);
		
		// Set data
		holder.place.setText("" + trip.getId());
		holder.price.setText("" + trip.getId());
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(trip.getDepartureTime());
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		// Hours are not padded and minutes are padded to two digits, so 9 h 5 min shows "9:05" and
		// 14 h 30 min "14:30", read in the default time zone.
		holder.time.setText(hour + ":" + (minutes < 10 ? "0" + minutes : minutes));
		// Confirmed over total, for example "2/4".
		holder.passengers.setText(trip.getConfirmedPassengers() + "/" + trip.getPassengers());
		holder.driver.setText(trip.getDriver().getName());
		holder.vehicle.setText(trip.getVehicle().getMotor());
		if (trip.getDriver().getFacebook() != null && !trip.getDriver().getFacebook().isEmpty()) {
			holder.imgFacebook.setVisibility(View.VISIBLE);
		} else {
			holder.imgFacebook.setVisibility(View.GONE);
		}
		// The age is set only for a positive birthday; otherwise txtAge keeps whatever text the
		// layout gives it.
		if (trip.getDriver().getBirthday() != null && trip.getDriver().getBirthday() > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(trip.getDriver().getBirthday());
			int age = Utils.getAge(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			holder.txtAge.setText("" + age);
		}
		
		// Set fonts
		Typeface face=Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Regular.ttf");
		// The regular face loaded just above is replaced here, so all seven text fields get the
		// bold face.
		face=Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Bold.ttf");
		holder.place.setTypeface(face);
		holder.price.setTypeface(face);
		holder.time.setTypeface(face);
		holder.passengers.setTypeface(face);
		holder.driver.setTypeface(face);
		holder.vehicle.setTypeface(face);
		holder.txtAge.setTypeface(face);
	
		llItem.addView(rowView);
		
        rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
        	
        });
	}
	
	/**
	 * Get a pretty hour:minute
	 * 
	 * @param time in milliseconds if isMiliseconds, otherwise in seconds
	 */
	private String getDate(long time, boolean isMiliseconds) {
		// Seconds are scaled by 1000 first, so 3600 with isMiliseconds false becomes 3600000 ms
		// before formatting as 24-hour HH:mm.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		return sdf.format(new Date((isMiliseconds?1:1000)*time));
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Async task	
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

        private ImageView view;
        private int id;
        private Bitmap bitmap = null;

        /**
         * params must be, in order, the ImageView, its id as an Integer and the MMTrip whose
         * vehicle's first picture is wanted.
         */
        @Override
		protected Bitmap doInBackground(Object... params) {
        	view = (ImageView)params[0];
        	id = (Integer) params[1];
        	
        	MMTrip trip = (MMTrip)params[2];
			try {
				// The lookup uses the path stored for this id, null until one is recorded; on a
				// miss the URL of the vehicle's first picture is recorded and the view queued, and
				// null is returned, so this task sets nothing and the queued ImageLoader brings
				// the image.
				bitmap = MMApplication.getInstance().getBitmapFromCache(hshPaths.get(id));
				if (bitmap == null) {
					hshPaths.put(id, ((MMPicture) trip.getVehicle().getPicList().get(0)).getUrl());
					imgLoader.add(view);
				} else {
					// On a hit the same bitmap is put back into the cache under its path.
					MMApplication.getInstance().addBitmapToCache(hshPaths.get(id), bitmap);
				}
			} catch (OutOfMemoryError e) {
			}
			
			return bitmap;
		}
        
        @Override
        protected void onPostExecute(Bitmap bitmap) {
        	// Only set if the view still belongs to this id
			if (view.getId() == id && bitmap != null && view != null && !isCancelled()) {
				view.setImageBitmap(bitmap);
			}

		}
    }

	private class ImageLoaderQueue implements Runnable  {
		
		private LinkedBlockingQueue<View> queue = new LinkedBlockingQueue<View>();
		private Thread thread;
			
		/**
		 * Synchronized together with the locked poll in run, so a view added while the thread is
		 * ending is either taken by it or starts a new thread.
		 */
		public synchronized void add(View view) {
			queue.add(view);
			// Starts one consumer thread when none is running; it ends once the queue is empty.
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		}

		@Override
		public void run() {
			while (true) {
				try {
					while (true) {
						// Takes the next queued view; the thread ends when none is left.
						final ImageView view;
						synchronized (this) {
							view = (ImageView) queue.poll();
							if (view == null) {
								thread = null;
								return;
							}
						}
						// The view's id is passed on as the key into hshPaths, so it must match
						// the id BitmapWorkerTask stored the URL under.
						final int id = view.getId();
						// Waits 100 ms per view, so loads start at most about ten per second.
						Thread.sleep(100); 
						if (view != null) {
							// AsyncTask.execute is called from the UI thread here, as the platform
							// requires for AsyncTask.
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									ImageLoader loader = new ImageLoader();
									loader.execute(view, id);
								}
							});
						}
					}
				} catch (Exception e) {
					// Any exception, such as an interrupt during the sleep, is printed and the
					// outer loop goes back to polling.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Loads the picture for one queued view; parameters are the ImageView and its id as an
	 * Integer, which keys hshPaths.
	 */
	private class ImageLoader extends AsyncTask<Object, String, Bitmap> {
		
		public ImageLoader() {
		}
		
        private ImageView view;
        private int position;
        private Bitmap bitmap = null;
		
		protected Bitmap doInBackground(Object... parameters) {
			view = (ImageView)parameters[0];
			position = (Integer) parameters[1];
			
			// The cache is keyed by URL; on a hit nothing is downloaded.
			bitmap = MMApplication.getInstance().getBitmapFromCache(hshPaths.get(position));
			if (bitmap == null) {
				try {
					// Any failure building the URL or reading it, a null path included, is logged
					// and leaves bitmap null, so nothing is cached or shown.
					bitmap = BitmapUtils.readURL(new URL(hshPaths.get(position)), 600, 400);
				} catch (Exception e) {
					Log.e("MokMok", "Error getting bitmap", e);
				}
				
				if (bitmap != null) {
					// Only a loaded bitmap is cached, so a failed URL is tried again the next time
					// its view is queued.
					MMApplication.getInstance().addBitmapToCache(hshPaths.get(position), bitmap);
				} else {
					Log.e("MokMok", "No se ha podido cargar la imagen: " + hshPaths.get(position));
				}
			}
			
			return bitmap;
		}

		protected void onPostExecute(Bitmap bitmap) {
			// Only set if the view still belongs to this position
			if (view.getId() == position && bitmap != null && view != null && !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}
	}
}
