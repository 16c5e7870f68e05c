/*
 * Shows passenger requests for a trip as a sectioned list, with one header per request state and
 * one row per passenger, each row giving name, age, rating stars, optional stops and photo.
 * Pending rows carry confirm and reject buttons whose clicks go to every registered
 * ActionPassengerListener, and tapping a row opens the passenger's detail screen. Photos come from
 * the application bitmap cache; on a miss a BitmapWorkerTask hands the image view to the
 * ImageLoaderQueue thread, which starts an ImageLoader per view from the UI thread. Picture URLs
 * are shared between these threads through hshPathsPassenger keyed by user id, and each photo
 * view's id is set to that user id so a late result is applied only where the ids still match.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.activities.InfoPassengerActivity;
import es.zenravia.mokmok.model.MMPassenger;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMStatePassenger;
import es.zenravia.mokmok.model.MMTripData;
import es.zenravia.mokmok.ui.SectionAdapter;
import es.zenravia.mokmok.utils.BitmapUtils;
import es.zenravia.mokmok.utils.Utils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class MMRequestsSectionAdapter extends SectionAdapter{
	
	/**
	 * Action codes passed to firePassengerListener to pick which listener callback runs.
	 */
	protected static final int ACTION_REJECT = -1;
	protected static final int ACTION_CONFIRM = 1;
	
	private List<ActionPassengerListener> listeners = new ArrayList<ActionPassengerListener>();
	
	/**
	 * Passengers keyed by user id; a later passenger with the same id replaces the earlier one.
	 */
	protected SparseArray<MMPassenger> hshPassengerById = new SparseArray<MMPassenger>();
	/**
	 * Passengers keyed by a running index across all sections, e.g. states holding 2 and 3
	 * passengers give positions 0 to 4, so section 1 row 0 is position 2.
	 */
	protected SparseArray<MMPassenger> hshPassengerByPosition = new SparseArray<MMPassenger>();
	
	/**
	 * Request states keyed by section index in the order given to the constructor.
	 */
	protected SparseArray<MMStatePassenger> hshStateRequest = new SparseArray<MMStatePassenger>();
	
	protected int sections = 0;
	
	protected Activity activity;
	
	private MMTripData trip;

	/**
	 * Picture URL per user id, written on the UI thread and read by background tasks, so access
	 * goes through getPath and putPath.
	 */
	protected SparseArray<String> hshPathsPassenger = new SparseArray<String>();
	
	/**
	 * Built with the adapter. Its loader thread starts when a view is queued and ends once the
	 * queue is empty.
	 */
	protected ImageLoaderQueue imgLoader = new ImageLoaderQueue();

	/**
	 * Fills the three maps in one pass: each state becomes the next section and each of its
	 * passengers gets the next position and an entry under its user id. The section count equals
	 * the list size.
	 */
	public MMRequestsSectionAdapter(Activity context, final int textViewResourceId, ArrayList<MMStatePassenger> objects, MMTripData trip) {
		this.activity = context;
		this.trip = trip;
		
		sections = objects.size();
		int i = 0;
		int x = 0;
		
		for(MMStatePassenger state : objects){
			hshStateRequest.put(x, state);
			x++;
			
			for(MMPassenger passenger : state.getPassengers()){
				hshPassengerById.put(passenger.getUser().getId(), passenger);
				hshPassengerByPosition.put(i, passenger);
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
		try{
			// A section with no stored state makes get return null, and the resulting exception is
			// caught so the section reports zero rows.
			return hshStateRequest.get(section).getPassengers().size();
		}catch(Exception e){
			return 0;
		}
	}

	@Override
	public Object getRowItem(int section, int row) {
		// Not guarded like numberOfRows: an unknown section or row throws.
		return hshStateRequest.get(section).getPassengers().get(row);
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
		// Any int modulo 1 is 0, so every header uses the single view type declared by
		// getSectionHeaderViewTypeCount.
		return section % 1;
	}

	@Override
	public Object getSectionHeaderItem(int section) {
		return hshStateRequest.get(section);
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		// A new header view is inflated on every call; convertView is not reused.
		LayoutInflater inflater = activity.getLayoutInflater();
		HeaderHolder viewHolder;
		View rowView;			
		
		viewHolder = new HeaderHolder();
		rowView = inflater.inflate(R.layout.item_state_list, null,
				true);
		rowView.setTag(viewHolder);
		viewHolder.lblTitle = (TextView) rowView.findViewById(R.id.lblStateTitle);
		
		// The first section hides its divider so the list does not start with a line.
		if(section == 0)
			rowView.findViewById(R.id.lLayoutDivider).setVisibility(View.GONE);
		
		Typeface face = Typeface.createFromAsset(activity.getAssets(),
				"fonts/Sansation_Regular.ttf");
		viewHolder.lblTitle.setTypeface(face);	
		MMStatePassenger state = (MMStatePassenger) getSectionHeaderItem(section);
		
		String title = "";

		// State codes map to titles: 0 pending, -1 and -3 annulled, 1 confirmed, -2 denied; any
		// other code leaves the title empty.
		switch (state.getState()) {
		case 0: title = activity.getString(R.string.requests_pendent); break;
		case -1:
		case -3: title = activity.getString(R.string.requests_anuled); break;
		case 1: title = activity.getString(R.string.requests_confirmed); break;
		case -2: title = activity.getString(R.string.requests_denied); break;
		}
		
		viewHolder.lblTitle.setText(title);
		
		return rowView;
	}

	@Override
	public View getRowView(int section, int row, View convertView,
			ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder viewHolder;
	
		viewHolder = new ViewHolder();
		final MMPassenger passenger = (MMPassenger) getRowItem(section, row);
		// The last-row flag is true when row + 1 equals the section size, e.g. row 2 of 3
		// passengers.
		return initView(convertView, passenger, viewHolder, inflater, hshStateRequest.get(section).getPassengers().size() == (row + 1));
		
	}

	/**
	 * Removes every child except the first, leaving a single child in place.
	 */
	private void clearTripsViews(LinearLayout llItem) {
		while(llItem.getChildCount() > 1){
			llItem.removeViewAt(1);
		}
	}

	private String getDate(long timeInSegs, boolean isMilliseconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// Seconds are scaled to milliseconds unless already in them, e.g. 3600 seconds becomes
		// 3,600,000 ms, formatted as hours and minutes in the default time zone.
		return sdf.format(new Date(timeInSegs * (isMilliseconds ? 1 : 1000)));
	}
	
	/**
	 * Inflates a fresh row each call, binds the passenger's fields and attaches the click
	 * handlers; convertView is not used.
	 */
	protected View initView(View convertView, final MMPassenger passenger,  ViewHolder viewHolder, LayoutInflater inflater, boolean isLastRow){
		View rowView;			

		rowView = inflater.inflate(R.layout.item_request, null,
				true);
		rowView.setTag(viewHolder);

		viewHolder.name = (TextView) rowView.findViewById(R.id.txtPassengerName);
		viewHolder.imgFacebook = ((ImageView) rowView.findViewById(R.id.imgPassengerFacebook));
		viewHolder.txtAge = ((TextView) rowView.findViewById(R.id.txtPassengerAge));
		viewHolder.txtPassengerOrigin = ((TextView) rowView.findViewById(R.id.txtPassengerOrigin));
		viewHolder.txtPassengerDestination = ((TextView) rowView.findViewById(R.id.txtPassengerDestination));
		viewHolder.imgPassenger = ((ImageView) rowView.findViewById(R.id.imgPassenger));
		viewHolder.imgStar1 = ((ImageView) rowView.findViewById(R.id.item_trip_star1));
		viewHolder.imgStar2 = ((ImageView) rowView.findViewById(R.id.item_trip_star2));
		viewHolder.imgStar3 = ((ImageView) rowView.findViewById(R.id.item_trip_star3));
		viewHolder.imgStar4 = ((ImageView) rowView.findViewById(R.id.item_trip_star4));
		viewHolder.imgStar5 = ((ImageView) rowView.findViewById(R.id.item_trip_star5));
		
		viewHolder.lLayoutPassengerButtons = rowView.findViewById(R.id.lLayoutPassengerButtons);
		viewHolder.lLayoutPassengerCancel = rowView.findViewById(R.id.lLayoutPassengerCancel);
		viewHolder.lLayoutPassengerConfirm = rowView.findViewById(R.id.lLayoutPassengerConfirm);
		viewHolder.txtPassengerCancel = (TextView) rowView.findViewById(R.id.txtPassengerCancel);
		viewHolder.txtPassengerConfirm = (TextView) rowView.findViewById(R.id.txtPassengerConfirm);
		
		// Confirm and reject buttons stay only for status 0; other statuses hide them.
		if(passenger.getStatus() != 0){
			viewHolder.lLayoutPassengerButtons.setVisibility(View.GONE);
		}
		
		viewHolder.name.setText(passenger.getUser().getName().toUpperCase());			
		
		if(passenger.getUser().getFacebook() != null && !passenger.getUser().getFacebook().isEmpty()){
			viewHolder.imgFacebook.setVisibility(View.VISIBLE);
		}else{
			viewHolder.imgFacebook.setVisibility(View.GONE);
		}
		
		// Age is shown only for a positive birthday in milliseconds, otherwise the age label keeps
		// its layout text.
		if(passenger.getUser().getBirthday() != null && passenger.getUser().getBirthday() > 0){
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(passenger.getUser().getBirthday());
			
			int age = Utils.getAge( cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		
			viewHolder.txtAge.setText(age + "");
		}
		
		
		if(isLastRow){
			rowView.findViewById(R.id.vDivider).setVisibility(View.VISIBLE);
		}
		
		// Rating is drawn star by star on a two-points-per-star scale; see fillStars.
		for(int i = 1; i <= 5; i++){
				if(fillStars(passenger, viewHolder, i)){
					break;
				}
		}
		
		if(passenger.getUser().getPicture() != null){
			Bitmap bitmapDriver = MMApplication.getInstance().getBitmapFromCache(passenger.getUser().getPicture().getUrl());
			// The URL is recorded before any loading starts so background tasks can find it by
			// user id.
			putPath(passenger.getUser().getId(), "" + passenger.getUser().getPicture().getUrl()); 
			
			if (null != viewHolder.imgPassenger) {
				// The view id becomes the user id, which both loader tasks compare against before
				// setting a bitmap.
				viewHolder.imgPassenger.setId(passenger.getUser().getId());
				
				if (bitmapDriver != null) {
					viewHolder.imgPassenger.setImageBitmap(bitmapDriver);
				}else{
					viewHolder.imgPassenger.setImageResource(R.drawable.ic_pic_user);
					// On a cache miss a placeholder shows until a loader supplies the photo.
					new BitmapWorkerTask().execute(viewHolder.imgPassenger, passenger.getUser().getId(), passenger);
					
				}

			}
		}
		
		// Index 0 hides the label; other indexes look up the stop in the trip's stop list, which
		// throws if the index is out of range.
		if(passenger.getStartIndex() != 0){
			viewHolder.txtPassengerOrigin.setVisibility(View.VISIBLE);
			viewHolder.txtPassengerOrigin.setText(String.format(activity.getString(R.string.requests_origin), ((MMPoint) trip.getStops().get(passenger.getStartIndex())).getCity()));
		}
		
		if(passenger.getEndIndex() != 0){
			viewHolder.txtPassengerDestination.setVisibility(View.VISIBLE);
			viewHolder.txtPassengerDestination.setText(String.format(activity.getString(R.string.requests_destination), ((MMPoint) trip.getStops().get(passenger.getEndIndex())).getCity()));
		}
		
		// Typefaces are loaded from assets on every row built.
		Typeface face = Typeface.createFromAsset(activity.getAssets(),
				"fonts/Sansation_Regular.ttf");
		viewHolder.txtAge.setTypeface(face);
		viewHolder.txtPassengerDestination.setTypeface(face);
		viewHolder.txtPassengerOrigin.setTypeface(face);
		
		
		face = Typeface.createFromAsset(activity.getAssets(),
				"fonts/Sansation_Bold.ttf");
		viewHolder.name.setTypeface(face);
		
		viewHolder.lLayoutPassengerCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				firePassengerListener(passenger, ACTION_REJECT);
			}
		});
		
		viewHolder.lLayoutPassengerConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				firePassengerListener(passenger, ACTION_CONFIRM);
			}
		});
		
		
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The passenger is passed as its JSON text under the "passenger" extra.
				Intent i = new Intent(activity.getApplicationContext(), InfoPassengerActivity.class);
				i.putExtra("passenger", passenger.toJsonData().toString());
				
				activity.startActivity(i);
			}
		});
		
		return rowView;
	}

	/**
	 * Sets star i to on, half or off from the qualification: with qualification 7, stars 1 to 3
	 * are on (7 is at least 2, 4, 6), star 4 is half (at least 7) and star 5 is off. Returns true
	 * only for i outside 1 to 5, which ends the caller's loop.
	 */
	private boolean fillStars(MMPassenger passenger, ViewHolder viewHolder, int i) {
		ImageView view;
		
		switch (i) {
			case 1:
				view = viewHolder.imgStar1;
				break;
			case 2:
				view = viewHolder.imgStar2;
				break;
			case 3:
				view = viewHolder.imgStar3;
				break;
			case 4:
				view = viewHolder.imgStar4;
				break;
			case 5:
				view = viewHolder.imgStar5;
				break;
	
			default:
				return true;
		}
			
		if(passenger.getQualification() >= i * 2){
			view.setImageResource(R.drawable.ic_trip_star_plus_on);
		}else if(passenger.getQualification() >= (i*2) - 1){
			view.setImageResource(R.drawable.ic_trip_star_plus_half);
		}else{
			view.setImageResource(R.drawable.ic_trip_star_plus_off);
		}
		return false;
	}
	
	/**
	 * Built new for each row and stored as the row's tag; holds the row's child views found by id.
	 */
	static class ViewHolder{
		public TextView name;
		public ImageView imgFacebook;
		public TextView txtAge;
		public TextView txtPassengerOrigin;
		public TextView txtPassengerDestination;
		public ImageView imgPassenger;
		public ImageView imgStar1;
		public ImageView imgStar2;
		public ImageView imgStar3;
		public ImageView imgStar4;
		public ImageView imgStar5;
		public View lLayoutPassengerButtons;
		public View lLayoutPassengerCancel;
		public View lLayoutPassengerConfirm;
		public TextView txtPassengerCancel;
		public TextView txtPassengerConfirm;
	}
	
	static class HeaderHolder{
		public LinearLayout llItem;
		public TextView lblTitle;
	}

	public interface ActionPassengerListener{
		public void onRejectedPassenger(MMPassenger passenger);
		public void onConfirmedPassenger(MMPassenger passenger);
	}
	
	/**
	 * Listeners are kept in insertion order and never removed; adding one twice makes it fire
	 * twice.
	 */
	public void addActionPassengerListener(ActionPassengerListener listener){
		listeners.add(listener);
	}
	
	
	/**
	 * Calls each listener in turn with the callback matching the action; any other action value
	 * calls nothing.
	 */
	private void firePassengerListener(MMPassenger p, int accion){
		for(ActionPassengerListener listener : listeners){
			switch (accion) {
			case ACTION_CONFIRM:
				listener.onConfirmedPassenger(p);
				break;
				
			case ACTION_REJECT:
				listener.onRejectedPassenger(p);
				break;
			}
		}		
	}
	
	
	private String getPath(int id) {
		// Locked because UI-thread binding and background tasks read and write the same map.
		synchronized (hshPathsPassenger) {
			return hshPathsPassenger.get(id);
		}
	}

	private void putPath(int id, String path) {
		synchronized (hshPathsPassenger) {
			hshPathsPassenger.put(id, path);
		}
	}

	/**
	 * First step of loading a photo: runs the cache check off the UI thread and either returns the
	 * cached bitmap or passes the view to the loader queue.
	 */
	class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
	    private ImageView view;
	    private int id;
	    private Bitmap bitmap = null;

		@Override
		protected Bitmap doInBackground(Object... params) {
			view = (ImageView) params[0];
			id = (Integer) params[1];
			MMPassenger passenger = (MMPassenger) params[2];
				
			try{	
				// The path was stored by initView under this id, so the lookup uses the same key.
				bitmap = MMApplication.getInstance().getBitmapFromCache(
						getPath(id));
			
	   			if(bitmap == null){
	    			// Not cached yet: hand the view over to the loader queue
	    			putPath(id, passenger.getUser().getPicture().getUrl());
	    			imgLoader.add(view);
	    		}else{
	    			// A hit is written back to the cache under the same path.
	    			MMApplication.getInstance().addBitmapToCache(getPath(id),	bitmap);
	    		}
			}catch (OutOfMemoryError e1) {}
			
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The bitmap is applied only if the view still carries this task's id, the bitmap is
			// non-null and the task was not cancelled.
			if(view.getId() == id && bitmap != null){
				if (null != view) {
					if (!isCancelled()) {
						view.setImageBitmap(bitmap);
					}
				}
			}
		}
	}
	
	/**
	 * A single worker thread that drains queued image views one by one and launches an ImageLoader
	 * for each.
	 */
	private class ImageLoaderQueue implements Runnable{
		
		private LinkedBlockingQueue<View> queue = new LinkedBlockingQueue<View>();
		private Thread thread;
		
		/**
		 * Runs under the same lock as the poll in run, so an add either lands before the worker
		 * sees an empty queue or finds thread cleared and starts a new one.
		 */
		public synchronized void add(View view) {
			queue.add(view);
			if(thread == null){
				thread = new Thread(this);
				thread.start();
			}
		}

		@Override
		public void run() {
			// The thread ends once the queue is empty; add starts a new one when needed. Any
			// exception is printed and skipped.
			while(true){
				try {
					final ImageView view;
					synchronized(this){
						view = (ImageView) queue.poll();
						if(view == null){
							thread = null;
							return;
						}
					}
					// The id is read before the pause so the loader works for the passenger the
					// view carried when dequeued.
					final int id = view.getId();
					// Spaces loader launches 100 ms apart.
					Thread.sleep(100);
					if(view != null){
						// The ImageLoader is started from the UI thread, as AsyncTask execution
						// there is the usual requirement.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ImageLoader loader = new ImageLoader();
								loader.execute(view, id, view.getTag());								
							}
						});
						
					}
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
			}
			
		}
	}
	
	/**
	 * Second step of loading a photo: fetches it from the recorded URL when the cache still
	 * misses, stores it, and shows it if the view is still bound to the same id.
	 */
	private class ImageLoader extends AsyncTask<Object, String, Bitmap>{
		private ImageView view;
		private int id;
		private Bitmap bitmap = null;
		
		public ImageLoader() {
			
		}
		

		@Override
		protected Bitmap doInBackground(Object... params) {
			 view = (ImageView) params[0];
			 id = (Integer)params[1];
			
			 if (null == view)
			 	return null;
			 
			 // Checks the cache again, as another task may have filled it since the view was
			 // queued.
			 bitmap = MMApplication.getInstance().getBitmapFromCache(getPath(id));
				
	    	if(bitmap == null){
	    		try {
	    			// A failed download is logged and leaves bitmap null, so the placeholder
	    			// stays.
	    			bitmap = BitmapUtils.readURL(new URL(getPath(id)), 600, 400);
				} catch (Exception e) {
					Log.e("MokMok", "Error getting bitmap", e);
				}
	    			
	    		if(bitmap != null){
	    			MMApplication.getInstance().addBitmapToCache(getPath(id), bitmap);
	    		}else{
	    			Log.e("MokMok", "No se ha podido cargar la imagen: " + getPath(id));
	    		}
	    	}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// As in BitmapWorkerTask, a result is dropped once the view's id no longer matches or
			// the task was cancelled.
			if(view.getId() == id){
			if (bitmap != null) {
				if (null != view && !isCancelled())
					view.setImageBitmap(bitmap);
			}}
		}
	}
}
