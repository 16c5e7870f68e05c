/*
 * Shows one driver's profile, parsed from the JSON in the "driver" intent extra, and lists that
 * driver's trips fetched over REST and grouped by day. onCreate parses the driver, starts the
 * trips fetch and fills the header (name, faults, age, stars, city, phone, common friends,
 * favourite icon, photo). One click listener sends taps to the ratings list or the friends list,
 * or toggles the driver as favourite. Each REST task shows the progress bar before it runs and
 * hides it when it ends, except after a successful removal, which closes the screen. A missing
 * photo is handed to a background queue thread that starts when the activity is built. That thread
 * feeds download tasks on the UI thread, and the downloads fill the shared bitmap cache.
 */
package es.zenravia.mokmok.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMTripsSearchSectionAdapter;
import es.zenravia.mokmok.model.MMDayTripExtended;
import es.zenravia.mokmok.model.MMDriver;
import es.zenravia.mokmok.model.MMTripExtended;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.ui.HeaderListView;
import es.zenravia.mokmok.utils.BitmapUtils;
import es.zenravia.mokmok.utils.ListViewUtils;
import es.zenravia.mokmok.utils.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class InfoDriverActivity extends BaseFragmentActivity {
	

	/**
	 * Set from the "driver" extra. It stays null when the extra is missing or cannot be parsed,
	 * and then updateUI fills nothing.
	 */
	private MMDriver driver;
	
	//CONTROLS
	private TextView txtDriverName , txtInfoDriverComments , txtInfoDriverAge , txtInfoDriverCity , txtInfoDriverPhone , txtInfoDriverFacebook , txtInfoFaults;
	protected HeaderListView list;
	public ImageView imgStar1 , imgStar2 , imgStar3 , imgStar4 , imgStar5;
	// Controles
	private ImageView imgInfoDriver , imgBack , imgInfoDriverFacebook;

	// DATA
	protected ArrayList<MMTripExtended> tripList;
	protected MMTripsSearchSectionAdapter mAdapter;
	private TextView txtTripsEmpty;	
	protected ArrayList<MMDayTripExtended> dayTrips;
	/**
	 * Maps a day's local midnight to its group of trips. loadTrips clears and rebuilds it on each
	 * load.
	 */
	protected HashMap<Date , MMDayTripExtended> hshDays = new HashMap<Date , MMDayTripExtended>();

	/**
	 * Comes from the "showPhone" extra and defaults to false. It alone decides whether the phone
	 * line is visible.
	 */
	private boolean showPhoneDriver = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState); 
		// The layout must be set before any findViewById call. The title is set here directly.
		setContentView(R.layout.activity_info_user);
		TextView txt = (TextView) findViewById(R.id.txtTitle);
		txt.setText(getString(R.string.info_drivers_title));

		// Created before any task runs, so the clear() in GetDriverTripsTask.onPostExecute always
		// has a list.
		tripList = new ArrayList<MMTripExtended>();

		try
		{
			String obj = this.getIntent().getStringExtra("driver");			
			// A missing extra makes obj.toString() throw a NullPointerException. That is caught
			// below, along with any mapping error.
			this.driver = MapperManager.readValue(obj.toString(), MMDriver.class);
			showPhoneDriver = this.getIntent().getBooleanExtra("showPhone" , false);
		}
		catch (Exception e) {
			// finish() does not end onCreate, so the trips fetch and updateUI below still run.
			onBackPressed();
		}
		// The fetch is asynchronous, so the header below is filled while the trips load.
		execGetDriverTrips();

		updateUI();

		//Track Google Analytics
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Información de conductor");		
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		list = (HeaderListView) findViewById(R.id.listInfoUser); 
		txtTripsEmpty = (TextView)this.findViewById(R.id.txtInfoUserEmpty);
		(findViewById(R.id.imgMenu)).setVisibility(View.GONE);
		(findViewById(R.id.imgAction)).setVisibility(View.VISIBLE);
		imgBack = (ImageView) this.findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		txtDriverName = (TextView)this.findViewById(R.id.txtUserName);
		txtInfoDriverComments = (TextView)this.findViewById(R.id.txtInfoUserComments);
		txtInfoDriverCity = (TextView)this.findViewById(R.id.txtInfoUserCity);
		txtInfoDriverPhone = (TextView)this.findViewById(R.id.txtInfoUserPhone);
		txtInfoDriverFacebook = (TextView)this.findViewById(R.id.txtInfoUserFacebook);
		txtInfoFaults = (TextView)this.findViewById(R.id.txtInfoFaults);
		imgInfoDriver = (ImageView)this.findViewById(R.id.imgInfoUser);
		imgStar1 = (ImageView)this.findViewById(R.id.item_trip_star1);
		imgStar2 = (ImageView)this.findViewById(R.id.item_trip_star2);
		imgStar3 = (ImageView)this.findViewById(R.id.item_trip_star3);
		imgStar4= (ImageView)this.findViewById(R.id.item_trip_star4);
		imgStar5 = (ImageView)this.findViewById(R.id.item_trip_star5);
		imgInfoDriverFacebook = (ImageView)this.findViewById(R.id.imgInfoUserFacebook);
		txtInfoDriverAge = (TextView)this.findViewById(R.id.txtInfoUserAge);

		// Bold face for titles and links. The regular face loaded below is for body text.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		txtDriverName.setTypeface(font);
		((TextView)this.findViewById(R.id.txtTitle)).setTypeface(font);
		txtInfoDriverFacebook.setTypeface(font);
		((TextView)this.findViewById(R.id.txtInfoUserListTitle)).setTypeface(font);

		font = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		txtInfoDriverComments.setTypeface(font);
		txtInfoDriverCity.setTypeface(font);
		txtInfoDriverPhone.setTypeface(font);
		txtTripsEmpty.setTypeface(font);
		txtInfoFaults.setTypeface(font);
	}

	@Override
	protected void initListeners() {
		super.initListeners();

		// Every clickable view shares one listener, which dispatches on the view id.
		this.imgBack.setOnClickListener(this.defaultClickListener);
		(this.findViewById(R.id.imgAction)).setOnClickListener(this.defaultClickListener);
		this.txtInfoDriverComments.setOnClickListener(this.defaultClickListener);
		this.findViewById(R.id.lLayoutStars).setOnClickListener(this.defaultClickListener);
		this.imgInfoDriver.setOnClickListener(this.defaultClickListener);
		this.txtInfoDriverFacebook.setOnClickListener(this.defaultClickListener);
	}

	private void updateUI() {

		if (driver != null)
		{
			// Shown in upper case, or as an empty string when the name is null.
			this.txtDriverName.setText((driver.getName() != null)?driver.getName().toUpperCase() : "");
			// The line appears if either count is positive. For example, 0 high and 2 low still
			// shows "0" and "2" in the format's two slots. With both at zero the view is hidden.
			if (driver.getHighFaults() > 0 || driver.getLowFaults() > 0)
				this.txtInfoFaults.setText(String.format(getString(R.string.info_driver_faults) , driver.getHighFaults() , driver.getLowFaults()));
			else
				this.txtInfoFaults.setVisibility(View.GONE);
			
			// Comprobar si tiene enlace a facebook
			if (driver.getFacebook() != null && driver.getFacebook().isEmpty() == false)
				this.imgInfoDriverFacebook.setVisibility(View.VISIBLE);
			else
				this.imgInfoDriverFacebook.setVisibility(View.GONE);		

			// Mostrar edad
			if (driver.getBirthday() != null && driver.getBirthday() > 0)
			{
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(driver.getBirthday());
				// Calendar.MONTH is zero-based, so a January birthday passes 0 as the month.
				int age = Utils.getAge(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
				this.txtInfoDriverAge.setText(""+age);
			}
				
			// Mostrar comentario
			if (driver.getNumComments()>0)
				this.txtInfoDriverComments.setText(String.format(getString(R.string.info_driver_comments) , driver.getNumComments()));
			else
				this.txtInfoDriverComments.setText(getString(R.string.info_driver_comments_empty));
			
			// Mostrar estrellas 		 		
			for (int i=1;i<=5;i++)
				if (this.fillStars(driver , i))
					break;
			
			// Mostrar ciudad info driver
			if (driver.getCity() != null && driver.getCity().isEmpty() == false)
				this.txtInfoDriverCity.setText(driver.getCity());
						
			// Mostrar telefono info driver
			if (driver.getPhone() != null && driver.getPhone().isEmpty() == false)			
				this.txtInfoDriverPhone.setText(driver.getPhone());
			
			// Visibility follows only the extra. The text may still be the layout default when the
			// driver has no phone.
			this.txtInfoDriverPhone.setVisibility((this.showPhoneDriver)?View.VISIBLE:View.GONE);					
			
			// Mostrar amigos en comun
			if (driver.getFriendsInCommon()>0)
			{
				// The friends link is shown only when there is at least one friend in common.
				this.txtInfoDriverFacebook.setVisibility(View.VISIBLE);				
				this.txtInfoDriverFacebook.setText(String.format(getString(R.string.info_driver_facebook_friends) , driver.getFriendsInCommon()));
			}
			else
				this.txtInfoDriverFacebook.setVisibility(View.GONE);			

			// The icon matches the action the listener takes: the bin removes a favourite and the
			// add icon adds one.
			if (driver.isFavourite())
				((ImageView)this.findViewById(R.id.imgAction)).setImageResource(R.drawable.ic_bin);
			else
				((ImageView)this.findViewById(R.id.imgAction)).setImageResource(R.drawable.ic_action_add);

			if (driver.getUrl() != null)
			{
				// Looks up the cached bitmap off the UI thread and posts the result back. On a
				// miss it shows the placeholder and starts BitmapWorkerTask, which queues the view
				// for download.
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
					}

					@Override
					protected Void doInBackground(Void... arg0) {

						try {
							if (driver.getUrl() != null){
								final Bitmap bitmap = MMApplication.getInstance().getBitmapFromCache(driver.getUrl());
								if (bitmap != null)
								{
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											imgInfoDriver.setImageBitmap(bitmap);
										}
									});
								}
								else
								{
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											imgInfoDriver.setImageResource(R.drawable.ic_pic_user);
										}
									});
									new BitmapWorkerTask().execute(imgInfoDriver);
								}
							}										
						} catch (Exception e) {
							e.printStackTrace();
						}

						return null;
					}
				};
				task.execute(null,null);
			}

		}

	}

	private View.OnClickListener defaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The ratings text and the stars row both open the same list.
			switch (v.getId()) {
			case R.id.txtInfoUserComments:
			case R.id.lLayoutStars:

				Intent i = new Intent(getApplicationContext(), QualificationListActivity.class);
				// The ratings list is keyed by "targetId". The friends list below uses "userId"
				// plus "isDriver".
				i.putExtra("targetId", driver.getId());
				startActivity(i);

				InfoDriverActivity.this.overridePendingTransition(R.anim.enter_down, R.anim.nothing);

				break;
			case R.id.imgBack:
				onBackPressed();
				break;

			case R.id.txtInfoUserFacebook:
				//Track Google Analytics
				MMApplication.getInstance().sendGoogleAnalyticsTrack("Ver página facebook de conductor");
				final Intent intent2 = new Intent(getApplicationContext(), ListFriendsActivity.class);
				intent2.putExtra("userId", driver.getId());
				intent2.putExtra("isDriver", true);
				startActivity(intent2);
				break;
			case R.id.imgAction:

				// Adding happens at once. Removing first asks for confirmation, and only OK runs
				// execRemoveDriver.
				if (driver.isFavourite() == false)
					execAddDriver();
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(InfoDriverActivity.this);
					builder.setTitle(getString(R.string.alert));
					builder.setMessage(getString(R.string.info_driver_remove));
					builder.setCancelable(true);

					builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							execRemoveDriver();
						}
					});
					builder.setNegativeButton (getString(R.string.cancel), null);

					AlertDialog alert = builder.create();
					alert.show();					
				}

				break;		
			}

		}

		// Shows a help dialog only while the activity is not finishing. Any exception while
		// building it is swallowed.
		private void showDialog(String message)
		{
			try{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InfoDriverActivity.this);
				alertDialogBuilder.setTitle(getString(R.string.help));
				alertDialogBuilder.setMessage(message)	
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {

					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();
				if(!InfoDriverActivity.this.isFinishing())
					alertDialog.show();				
			}catch(Exception e){}			
		}
	};

	@Override
	public void onBackPressed() {
		// The transition override must follow finish() so the screen slides down on the way out.
		finish();
		overridePendingTransition(R.anim.nothing , R.anim.leave_down);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting the queue thread wakes its blocking take(). The InterruptedException then
		// makes run() return.
		imgLoader.t.interrupt();
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The app-wide flag is cleared before the refetch, so each change triggers only one
		// reload.
		if (MMApplication.getInstance().isModified())
		{
			MMApplication.getInstance().setModified(false);
			this.execGetDriverTrips();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows the progress bar while a task runs and hides it again. Nothing else is disabled.
	 */
	private void lockView(boolean locked)
	{
		if (locked == false)
		{
			((ProgressBar) this.findViewById(R.id.pbLoading)).setVisibility(View.GONE);
		}
		else
		{			
			((ProgressBar) this.findViewById(R.id.pbLoading)).setVisibility(View.VISIBLE);			
		}
	}

	// Returns true only for a star index outside 1..5
	private boolean fillStars(MMDriver driver , int iStar)
	{
		ImageView imgStar = null;

		switch (iStar) {
		case 1:
			imgStar = this.imgStar1;
			break;
		case 2:
			imgStar = this.imgStar2;
			break;
		case 3:
			imgStar = this.imgStar3;
			break;
		case 4:
			imgStar = this.imgStar4;
			break;
		case 5:
			imgStar = this.imgStar5;
			break;
		default:
			return true;
		}

		// Each star covers two points of the qualification. For qualification 7: stars 1 to 3 need
		// at most 6 and are full, star 4 needs 8 for full but 7 for half, and star 5 needs 9, so
		// it is off.
		if (driver.getQualification()>= (iStar * 2))
			imgStar.setImageResource(R.drawable.ic_trip_star_plus_on);
		else if (driver.getQualification() >= ((iStar * 2) - 1))
			imgStar.setImageResource(R.drawable.ic_trip_star_plus_half);
		else
			imgStar.setImageResource(R.drawable.ic_trip_star_plus_off);

		return false;
	}
	
	@SuppressLint("NewApi") private void execGetDriverTrips()
	{
		GetDriverTripsTask task = new GetDriverTripsTask();
		
		// executeOnExecutor exists only from API 11, hence the SDK check and the SuppressLint.
		// Older versions use plain execute().
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute((Void)null);
	}
	
	@SuppressLint("NewApi") private void execAddDriver()
	{
		// Same dispatch as execGetDriverTrips, for adding the driver.
		AddDriverTask task = new AddDriverTask();
		
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute((Void)null);
	}
	
	@SuppressLint("NewApi") private void execRemoveDriver()
	{
		// Same dispatch again, for removing the driver.
		RemoveDriverTask task = new RemoveDriverTask();
		
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute((Void)null);
	}
	
	/**
	 * Owns one background thread that waits on a queue of views. For each view it starts an
	 * ImageLoader on the UI thread. BitmapWorkerTask is the only producer.
	 */
	private class ImageLoaderQueue implements Runnable{

		private LinkedBlockingQueue<View> queue;
		private Thread t;
		
		public ImageLoaderQueue()
		{
			queue = new LinkedBlockingQueue<View>();
			// The thread starts in the constructor, that is, when the imgLoader field is
			// initialised with the activity.
			t = new Thread(this);
			t.start();
		}
		
		@Override
		public void run() {
			// isFinishing is checked only between items. A thread blocked in take() ends through
			// the interrupt sent from onDestroy.
			while (InfoDriverActivity.this.isFinishing() == false)
			{
				try {
					final ImageView view = (ImageView)queue.take();
					// The view id is captured now. ImageLoader.onPostExecute compares it with the
					// id at completion.
					final int id = view.getId();
					// Waits 100 ms before each dispatch, which spaces out the loader starts.
					Thread.sleep(100);

					if (view != null){
						// AsyncTask execution is started from the UI thread.
						InfoDriverActivity.this.runOnUiThread(new Runnable() {						
							@Override
							public void run() {
								ImageLoader loader = new ImageLoader();
								loader.execute(view , id);					
							}
						});					
					}	
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public LinkedBlockingQueue<View> getQueue() {
			return queue;
		}
	}

	private ImageLoaderQueue imgLoader = new ImageLoaderQueue();
	
	/**
	 * Takes the view and its captured id. Uses the cached bitmap if there is one, otherwise
	 * downloads it at 200 by 200 and caches it. A failed download is logged and leaves the view
	 * unchanged.
	 */
	private class ImageLoader extends AsyncTask<Object, String, Bitmap> {

		private Bitmap bitmap = null;
		private ImageView view = null;
		private int position;		

		public ImageLoader() {
		}

		@Override
		protected Bitmap doInBackground(final Object... parameters) {						

			view = (ImageView)(parameters[0]);	
			position = (Integer)parameters[1];			
			bitmap = MMApplication.getInstance().getBitmapFromCache(driver.getUrl());						
			if (bitmap == null){
				try {
					bitmap = BitmapUtils.readURL(new URL(driver.getUrl()), 200, 200);
				} catch (Exception e) {
					Log.e("MokMok" , "Error getting bitmap" , e);
				}

				if (bitmap != null){
					MMApplication.getInstance().addBitmapToCache(driver.getUrl(), bitmap);
				}
				else
					Log.e("MokMok" , "No se ha podido cargar la imagen: "+driver.getUrl());
			}

			return bitmap;
		}

		protected void onPostExecute(Bitmap result) 
		{ 
			// The bitmap is set only if the view still has the id it had when queued.
			if (view.getId() == position)
			{
				if (result != null && view != null && isCancelled() == false)
				{		        	
					view.setImageBitmap(result);
				}		
			}
		}
	}

	
	/**
	 * Returns the cached bitmap and re-stores it in the cache. On a miss it queues the view and
	 * returns null, so onPostExecute does nothing. An OutOfMemoryError here is swallowed and null
	 * is returned.
	 */
	class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

		private Bitmap bitmap = null;
		private ImageView view = null;
		
	    @Override
	    protected Bitmap doInBackground(Object ... params) {
	    	view = (ImageView)params[0];
	    	try
	    	{
	    		if (driver.getUrl() != null){
		    		bitmap = MMApplication.getInstance().getBitmapFromCache(driver.getUrl());		    		
		    		if (bitmap == null){
						imgLoader.getQueue().add(view);
					}
		    		else			
				    	MMApplication.getInstance().addBitmapToCache(driver.getUrl(), bitmap);							
					}
	    	}
	    	catch (OutOfMemoryError e) {
			}
	    	
	    	return bitmap;
	    }

	    protected void onPostExecute(Bitmap result) 
		{ 			
        	if (result != null && view != null && isCancelled() == false)
			{
        		view.setImageBitmap(result);
			}		
		}
	}

	//TASKS

	private class GetDriverTripsTask  extends FewlapsAsyncTask< Void, Object , Object>{

		private Exception exception = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Object doInBackground(Void... arg0) {
			// -1 is the result when the call throws. Otherwise it is what wsGetDriverTrips
			// returned.
			Object response = -1;

			try
			{
				response = (Object)RESTManager.wsGetDriverTrips(driver.getId());
			}
			catch (Exception e) {
				exception = e;
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {

			super.onPostExecute(result);
			lockView(false);

			try
			{
				// Anything other than a list is read as an Integer error code, and -1 is
				// what doInBackground returns when the call threw. An empty list goes to
				// loadTrips, which shows the empty text.
				if (result != null && result instanceof ArrayList)
				{
					tripList.clear();
					// The response list replaces tripList, which loadTrips then reads.
					tripList = (ArrayList<MMTripExtended>)result;
					loadTrips();
				}
				else
				{
					// The error code goes to the base class's showError.
					showError(((Integer)result).intValue() , null);				
				}
			}
			catch (Exception e) {
				// A result that is neither a list nor an Integer fails the cast and ends up here.
				lockView(false);
			}
		}
	}
	
	private class AddDriverTask  extends FewlapsAsyncTask<Void, Object , Integer>{

		private Exception exception = null;		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// -1 stands for a failed call. Results of 0 or more count as success in onPostExecute.
			Integer response = -1;

			try
			{
				response = (Integer)RESTManager.wsAddDriver(driver.getId());								
			}
			catch (Exception e) {
				exception = e;
			}
			return response;
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);
			InfoDriverActivity.this.lockView(false);

			try
			{
				if (result >= 0)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.info_driver_add_ok), Toast.LENGTH_SHORT).show();
					// Marking the driver as favourite makes the next tap on the action icon ask
					// for removal.
					driver.setFavourite(true);
					((ImageView)findViewById(R.id.imgAction)).setImageResource(R.drawable.ic_bin);
				}
				else
				{
					showError(result , null);				
				}
			}
			catch (Exception e) {
				lockView(false);
			}
		}
	}
	
	private class RemoveDriverTask  extends FewlapsAsyncTask<Void, Object , Integer>{
		
		private Exception exception = null;		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			Integer response = -1;

			try
			{
				// Same -1 default as AddDriverTask.
				response = (Integer)RESTManager.wsRemoveDriver(driver.getId());								
			}
			catch (Exception e) {
				exception = e;
			}
			return response;
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);

			try
			{
				// On success the screen closes. The progress bar stays visible because the
				// activity is finishing.
				if (result >= 0)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.info_driver_remove_ok), Toast.LENGTH_SHORT).show();
					onBackPressed();					
				}
				else
				{
					// Only the failure branch hides the progress bar before showing the error.
					lockView(false);
					showError(result , null);
				}
			}
			catch (Exception e) {				
				lockView(false);
			}	
		}
	}
	
	/**
	 * Groups tripList by the local calendar day of each departure, sorts the trips within each day
	 * and then the days, and binds a new section adapter. An empty list shows the empty text
	 * instead.
	 */
	protected void loadTrips()
	{
		if (tripList.size() > 0)
		{
			int user = MMApplication.getInstance().getUserData().getId();						
			hshDays.clear();

			if (dayTrips == null)
				dayTrips = new ArrayList<MMDayTripExtended>();
			else
				dayTrips.clear();

			Calendar cal = GregorianCalendar.getInstance();
			for (MMTripExtended trip : tripList)
			{
				// Zeroing the time fields gives the day's local midnight. Trips at 08:00 and 18:30
				// on one day produce the same key and share a group.
				cal.setTime(new Date(trip.getDepartureTime()));
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);

				// Date equality compares milliseconds, so every trip of a day finds the group made
				// by the first one.
				MMDayTripExtended day = hshDays.get(cal.getTime());

				if (day == null)
				{				
					day = new MMDayTripExtended();
					day.setDateSelected(cal.getTimeInMillis());

					hshDays.put(cal.getTime() , day);																	
				}

				day.getTrips().add(trip);					
			}

			// HashMap values come out in no set order, which is why the days are sorted below.
			dayTrips.addAll(hshDays.values());
			for (MMDayTripExtended d : dayTrips)
			{
				ArrayList<MMTripExtended> l = d.getTrips();
				// Trips use their own natural ordering, so MMTripExtended must be Comparable.
				Collections.sort(l);
				d.setTrips(l);
			}

			// Days are sorted by MMDayTripExtended's natural ordering.
			Collections.sort(dayTrips);

			mAdapter = new MMTripsSearchSectionAdapter(this, R.layout.item_trip_user, dayTrips , true , 0);

			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{					
					list.setAdapter(mAdapter);
					// Sets the list height from its children after the adapter is attached.
					ListViewUtils.setListViewHeightBasedOnChildren(list);
					txtTripsEmpty.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
				}
			});
		}
		else
		{			
			// The list is hidden below, and the old adapter is only told that its data changed.
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();

			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					txtTripsEmpty.setVisibility(View.VISIBLE);
					if (list != null)
						list.setVisibility(View.GONE);
				}
			});
		}
	}	

}
