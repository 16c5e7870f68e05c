/*
 * Shows a passenger's profile (name, age, city, phone, fault counts, star rating and mutual-friend
 * count) from a passenger passed as JSON in the launching intent, plus a list of qualifications
 * fetched in the background. onCreate parses the passenger, starts GetPassengerCommentsTask, then
 * fills the header views through updateUI. The task's result replaces qualificationsList, and
 * loadQualifications either binds it to the list or shows the empty message. The profile picture
 * path is a cache check, then BitmapWorkerTask, then the ImageLoaderQueue thread, which hands each
 * queued view to an ImageLoader that downloads and caches the bitmap. The queue thread starts when
 * the activity object is built and stops when onDestroy interrupts it.
 */
package es.zenravia.mokmok.activities;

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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMQualificationAdapter;
import es.zenravia.mokmok.model.MMPassenger;
import es.zenravia.mokmok.model.MMQualification;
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
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class InfoPassengerActivity extends BaseFragmentActivity {
	
	/**
	 * Parsed in onCreate from the "passenger" extra; if parsing fails it stays null and updateUI
	 * leaves the views untouched.
	 */
	private MMPassenger passenger;
	
	private TextView txtPassengerName;
	private TextView txtInfoPassengerComments;
	private TextView txtInfoPassengerCity;
	private TextView txtInfoPassengerPhone;
	private TextView txtInfoPassengerFacebook;
	private TextView txtInfoFaults;
	private ImageView imgInfoPassenger;
	/**
	 * Star views for the rating, set in order 1 to 5 by fillStars.
	 */
	public ImageView imgStar1;
	public ImageView imgStar2;
	public ImageView imgStar3;
	public ImageView imgStar4;
	public ImageView imgStar5;
	private ImageView imgInfoPassengerFacebook;
	private TextView txtInfoPassengerAge;
	
	private ImageView imgBack;

	
	/**
     * Listeners
     */
    private View.OnClickListener defaultClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only the friends text and the back arrow are handled. The profile image is
			// registered with this listener too, but its id matches no case, so its clicks do
			// nothing.
			switch(v.getId()) {
	    	case R.id.txtInfoUserFacebook:
	    		MMApplication.getInstance().sendGoogleAnalyticsTrack("Ver página facebook de pasajero");
	    		Intent i = new Intent(getApplicationContext(), ListFriendsActivity.class);
				// ListFriendsActivity receives the passenger's user id and an isDriver flag of
				// false.
				i.putExtra("userId", passenger.getUser().getId());
				i.putExtra("isDriver", false);
				startActivity(i);
	    		break;
	    	case R.id.imgBack:
	    		onBackPressed();
	    		break;
	    	}	
		}
		
		private void showDialog(String message) {
			try {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InfoPassengerActivity.this);
				
				alertDialogBuilder.setTitle(getString(R.string.help));
				alertDialogBuilder
					.setMessage(message)
					.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
						}
				});
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				// Showing a dialog on a finishing activity raises a window error, so the dialog is
				// shown only while the activity is alive. Any other failure while building it is
				// swallowed.
				if (!isFinishing()) {
					alertDialog.show();
				}
			
			} catch (Exception e) {}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_info_user);
		
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.info_passenger_title));
		
		// Created before the task starts so that onPostExecute has a list to clear.
		this.qualificationsList = new ArrayList<MMQualification>();
		
		// A missing extra makes toString throw, and malformed JSON makes the parser throw. Both
		// finish the activity through onBackPressed, but the rest of onCreate still runs with
		// passenger null.
		try {
			String passengerJson = getIntent().getStringExtra("passenger");
			passenger = MMPassenger.mapJSON(new JSONObject(passengerJson.toString()));
		} catch (Exception e) {
			onBackPressed();
		}
				
		GetPassengerCommentsTask task = new GetPassengerCommentsTask();
		// From API 11, plain execute runs tasks one at a time on a serial executor, so the thread
		// pool is named explicitly to let this request run alongside other tasks.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute((Void) null);
		}
		// Fills the header at once from the intent data, without waiting for the qualifications
		// task.
		updateUI();
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Información de pasajero");
	}
	
	@Override
    protected void initComponents() {
		super.initComponents();
		
		// The layout holds two lists. Here the HeaderListView is hidden, and listInfoPassenger is
		// shown and kept in list for loadQualifications.
		HeaderListView listView = (HeaderListView) findViewById(R.id.listInfoUser);
		listView.setVisibility(View.GONE);
		this.list = (ListView) findViewById(R.id.listInfoPassenger);
		this.list.setVisibility(View.VISIBLE);
		
		txtEmpty = (TextView) findViewById(R.id.txtInfoUserEmpty);
		txtEmpty.setText(getString(R.string.qualifications_empty));
		
		View imgMenu = findViewById(R.id.imgMenu);
    	imgMenu.setVisibility(View.GONE);
    	
    	imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		
		txtPassengerName = (TextView) findViewById(R.id.txtUserName);
		txtInfoPassengerComments = (TextView) findViewById(R.id.txtInfoUserComments);
		txtInfoPassengerCity = (TextView) findViewById(R.id.txtInfoUserCity);
		txtInfoPassengerPhone = (TextView) findViewById(R.id.txtInfoUserPhone);
		txtInfoPassengerFacebook = (TextView) findViewById(R.id.txtInfoUserFacebook);
		txtInfoFaults = (TextView) findViewById(R.id.txtInfoFaults);
		// Hidden until updateUI finds at least one fault.
		txtInfoFaults.setVisibility(View.GONE);
		imgInfoPassenger = (ImageView) findViewById(R.id.imgInfoUser);
		imgStar1 = (ImageView) findViewById(R.id.item_trip_star1);
		imgStar2 = (ImageView) findViewById(R.id.item_trip_star2);
		imgStar3 = (ImageView) findViewById(R.id.item_trip_star3);
		imgStar4 = (ImageView) findViewById(R.id.item_trip_star4);
		imgStar5 = (ImageView) findViewById(R.id.item_trip_star5);
		imgInfoPassengerFacebook = (ImageView) findViewById(R.id.imgInfoUserFacebook);
		txtInfoPassengerAge = (TextView) findViewById(R.id.txtInfoUserAge);
		
		TextView txtHeader = (TextView) findViewById(R.id.txtInfoUserListTitle);
		txtHeader.setText(getString(R.string.qualifications_title));
		
		// The bold face goes to the name, title, friends text and header; the regular face below
		// goes to the remaining text views.
		Typeface tf;
    	tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
    	txtPassengerName.setTypeface(tf);
    	TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
    	txtTitle.setTypeface(tf);  	
    	txtInfoPassengerFacebook.setTypeface(tf);
    	txtHeader.setTypeface(tf);
    	
    	tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
    	txtInfoPassengerComments.setTypeface(tf);
    	txtInfoPassengerCity.setTypeface(tf);
    	txtInfoPassengerPhone.setTypeface(tf);
    	txtEmpty.setTypeface(tf);
    	txtInfoFaults.setTypeface(tf);
	}

	@Override
	protected void initListeners() {
		super.initListeners();

    	imgBack.setOnClickListener(defaultClickListener);
    	imgInfoPassenger.setOnClickListener(defaultClickListener);
    	txtInfoPassengerFacebook.setOnClickListener(defaultClickListener);
	}

	private void updateUI() {
		if (passenger != null) {
			//NOMBRE
			txtPassengerName.setText((passenger.getUser().getName()!=null) ? ((passenger.getUser().getName()).toUpperCase()): "");
			
			//FALTAS DE PASAJERO
			if(passenger.getUser().getHighFaults() > 0 || passenger.getUser().getLowFaults() > 0){
				// The format receives high faults first, then low faults. The text shows when
				// either count is positive.
				txtInfoFaults.setText(String.format(getString(R.string.info_driver_faults), passenger.getUser().getHighFaults(), passenger.getUser().getLowFaults()));
				txtInfoFaults.setVisibility(View.VISIBLE);
			} else {
				txtInfoFaults.setVisibility(View.GONE);
			}
			
			//FACEBOOK
			if (passenger.getUser().getFacebook() != null && !passenger.getUser().getFacebook().isEmpty()) {
				imgInfoPassengerFacebook.setVisibility(View.VISIBLE);
			} else {
				imgInfoPassengerFacebook.setVisibility(View.GONE);
			}
			//EDAD DE PASAJERO
			if (passenger.getUser().getBirthday() != null && passenger.getUser().getBirthday() > 0) {
				// Birthday is in epoch milliseconds; a null or non-positive value leaves the age
				// text unchanged. Calendar.MONTH is zero-based, so January reaches Utils.getAge as
				// 0.
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(passenger.getUser().getBirthday());
				int age = Utils.getAge(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				txtInfoPassengerAge.setText(""+age);
			}
			//COMENTARIOS, VALORACIÓN, CIUDAD Y TELEFONO DE PASAJERO
			if (passenger.getNumComments() >0) {
				txtInfoPassengerComments.setText(String.format(getString(R.string.info_driver_comments), passenger.getNumComments()));
			} else {
				txtInfoPassengerComments.setText(getString(R.string.info_driver_comments_empty));
			}

			// fillStars returns true only for star numbers outside 1 to 5, so this loop sets all
			// five images.
			for(int i = 1;i <= 5;i++){
				boolean fin  = fillStars(passenger,i);
				if(fin)break;
			}	
			if (passenger.getUser().getCity() != null && !passenger.getUser().getCity().isEmpty()) {
				txtInfoPassengerCity.setText(passenger.getUser().getCity());
			}
			
			if (passenger.getUser().getPhone() != null && !passenger.getUser().getPhone().isEmpty()) {
				txtInfoPassengerPhone.setText(passenger.getUser().getPhone());
			}
			
			// When there are no mutual friends the clickable text is hidden, so the friends screen
			// cannot be opened from here.
			if (passenger.getFriendsInCommon() > 0) {
				txtInfoPassengerFacebook.setVisibility(View.VISIBLE);
				txtInfoPassengerFacebook.setText(String.format(getString(R.string.info_driver_facebook_friends), passenger.getFriendsInCommon()));
			} else {
				txtInfoPassengerFacebook.setVisibility(View.GONE);
			}
			
			//FOTO DE PERFIL DE PASAJERO
			if (passenger.getUser().getPicture() != null) {
				// Checks the bitmap cache off the UI thread. On a hit the image is set directly;
				// on a miss a placeholder is shown and BitmapWorkerTask starts the download chain.
				// Both view updates go through runOnUiThread because views may only be touched
				// there.
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {

					}
					
					@Override
					protected Void doInBackground(Void... arg0) {
						try {
							if(passenger.getUser().getPicture().getUrl() != null){
								final Bitmap bitmap = MMApplication.getInstance().getBitmapFromCache(passenger.getUser().getPicture().getUrl());
								if(bitmap != null){
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											imgInfoPassenger.setImageBitmap(bitmap);
										}
									});
								} else {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											imgInfoPassenger.setImageResource(R.drawable.ic_pic_user);
											// Started inside the UI-thread Runnable because an
											// AsyncTask must be executed from the main thread.
											new BitmapWorkerTask().execute(imgInfoPassenger);
										}
									});
								}
							}
								
						} catch (final Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				};

				// The two nulls arrive as a two-element Void array, which doInBackground ignores.
				task.execute(null, null);
			}
		}
	}
	
	/*
	 * Acción del botón BACK físico del telefono
	 */
	@Override 
	public void onBackPressed() {
		// After finishing, the default exit animation is replaced by the nothing and leave_down
		// animation resources.
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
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
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// Interrupting the queue thread breaks it out of queue.take or Thread.sleep, and its run
		// loop then returns.
		imgLoader.thread.interrupt();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private void lockView(boolean lock){
		// Shows the progress bar while qualifications load and hides it afterwards.
		if (!lock) {
			((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.GONE);		
		} else {
			((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * Imagenes de la valoración del pasajero
	 */
	private boolean fillStars(MMPassenger passenger,int star){
		ImageView starImg;
		// Maps the star number to its view; any number outside 1 to 5 returns true to stop the
		// caller's loop.
		switch(star){
		case 1:
			starImg = imgStar1;
			break;
		case 2:
			starImg = imgStar2;
			break;
		case 3:
			starImg = imgStar3;
			break;
		case 4:
			starImg = imgStar4;
			break;
		case 5:
			starImg = imgStar5;
			break;
		default:
			return true;
		}
		
		// Each star covers two rating points: star n is full at 2n or more and half at 2n-1. For a
		// qualification of 7, stars 1 to 3 are full (2, 4, 6), star 4 is half (7 ≥ 7) and star 5
		// is off.
		if(passenger.getQualification() >= star*2){
			starImg.setImageResource(R.drawable.ic_trip_star_plus_on);
		} else if (passenger.getQualification() >= star*2-1){
			starImg.setImageResource(R.drawable.ic_trip_star_plus_half);
		} else {
			starImg.setImageResource(R.drawable.ic_trip_star_plus_off);
		}
		
		return false;
		
	}
	
	/**
	 * LISTA DE VALORACIONES: configuración de cabecera, extracción y rellenado de datos
	 */
	protected ListView list;
	private MMQualificationAdapter mAdapter;
	/**
	 * Replaced, not refilled, by GetPassengerCommentsTask.
	 */
	private ArrayList<MMQualification> qualificationsList;
	private TextView txtEmpty;
	
	/**
	 * Built together with the activity, so its worker thread starts as soon as the activity object
	 * exists and runs until onDestroy.
	 */
	private ImageLoaderQueue imgLoader = new ImageLoaderQueue();
	
	/*
	 * Carga de comentarios
	 */
	protected void loadQualifications() {
		 // Sorting uses MMQualification's own ordering. The adapter is built here and attached
		 // inside runOnUiThread, and then the list height is recomputed from its children.
		 if (qualificationsList.size() > 0) {
			 Collections.sort(qualificationsList);
			 
			 mAdapter = new MMQualificationAdapter(this, qualificationsList);
			 
			 runOnUiThread(new Runnable() {
				@Override
				public void run() {
					list.setAdapter(mAdapter);
					ListViewUtils.setListViewHeightBasedOnChildren(list);
					txtEmpty.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
				}
			});
			 
	     } else {
	    	 // With no qualifications, an existing adapter is refreshed and the empty message
	    	 // replaces the list.
	    	 if (mAdapter != null) {
	    		 mAdapter.notifyDataSetChanged();
	    	 } 
	    	 runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtEmpty.setVisibility(View.VISIBLE);
			    	if (list != null)
			    		list.setVisibility(View.GONE);
				}
			});
	     }
	}
	
	/**
	 * CARGA DE IMAGEN: Tarea para cargar la imagen de pasajero
	 */
	private class ImageLoaderQueue implements Runnable {
    	
    	/**
    	 * Views waiting for a download: BitmapWorkerTask adds them and this thread takes them.
    	 */
    	private LinkedBlockingQueue<View> queue;
    	private Thread thread;
		
		public ImageLoaderQueue() {
			queue = new LinkedBlockingQueue<View>();
			Thread t = new Thread(this);
			thread = t;
			t.start();
		}
		
		@Override
		public void run() {
			
			// Loops until the activity finishes. take blocks while the queue is empty, and an
			// interrupt from onDestroy ends the thread through the InterruptedException branch.
			while(!isFinishing()) {
				try {
					final ImageView view = (ImageView) queue.take();
					// The view's id is captured now and passed to ImageLoader as the position, so
					// the result is applied only if the view still has that id.
					final int id = view.getId();
					Thread.sleep(100);
					if (view != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Created and executed on the UI thread, as AsyncTask requires.
								ImageLoader loader = new ImageLoader();
								loader.execute(view, Integer.valueOf(id));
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
    
    private class ImageLoader extends AsyncTask<Object, String, Bitmap> {
    	
    	private ImageView view = null;
    	private int position;
    	private Bitmap bitmap = null;
    	
    	public ImageLoader() {}

		@Override
		protected Bitmap doInBackground(Object... parameters) {
			this.view = (ImageView) parameters[0];
			this.position = (Integer) parameters[1];
			// Checks the cache first. On a miss, the picture URL is read through
			// BitmapUtils.readURL with 200 and 200 and, if that succeeds, cached under the same
			// URL key. A failed download leaves bitmap null, which onPostExecute skips.
			this.bitmap = MMApplication.getInstance().getBitmapFromCache(passenger.getUser().getPicture().getUrl());
			
			if (this.bitmap == null) {
				try {
					bitmap = BitmapUtils.readURL(new URL(passenger.getUser().getPicture().getUrl()), 200, 200);
				} catch (Exception e) {
					Log.e("MokMok", "Error getting bitmap", e);
				}
				
				if (bitmap != null) {
					MMApplication.getInstance().addBitmapToCache(passenger.getUser().getPicture().getUrl(), bitmap);
				}  else {
					Log.e("MokMok", "No se ha podido cargar la imagen: "+passenger.getUser().getPicture().getUrl());
				}
			}
			
			return this.bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// Sets the image only when a bitmap was obtained and the view's id still equals the
			// one captured when the view was queued.
			if (view.getId() == position && result != null && view != null && !isCancelled()) {
				view.setImageBitmap(result);
			}
		}
    	
    }
    
    class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        
    	private ImageView view = null;
    	private Bitmap bitmap = null;
    	
        @Override
        protected Bitmap doInBackground(Object... params) {
        	this.view = (ImageView) params[0];
        	try {
	        	// Re-checks the cache. A miss queues the view for ImageLoaderQueue and returns
	        	// null, so nothing is set here; a hit is written back under the same key and
	        	// returned. An OutOfMemoryError is swallowed and returns whatever bitmap holds.
	        	if (passenger.getUser().getPicture() != null) {
		        	bitmap = MMApplication.getInstance().getBitmapFromCache(passenger.getUser().getPicture().getUrl());
		        	if (bitmap == null) {
		        		imgLoader.getQueue().add(view);
		        	} else {
		        		MMApplication.getInstance().addBitmapToCache(passenger.getUser().getPicture().getUrl(), bitmap);
		        	}
	        	}
        	} catch (OutOfMemoryError oomError) {}
        	return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null && view != null && !isCancelled()) {
            	view.setImageBitmap(result);
            }
        }
    }
	
	/**
	 * Obtiene las valoraciones del pasajero
	 * 
	 */
	private class GetPassengerCommentsTask extends FewlapsAsyncTask<Void, Object, Object> {
		
		/**
		 * Holds the failure from doInBackground; onPostExecute reports the Integer -1 returned
		 * with it.
		 */
		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar stays visible while the request runs.
			lockView(true);
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object response;
			try {
				// Any exception from the REST call becomes the Integer -1, so onPostExecute can
				// tell it apart from a list.
				response = RESTManager.wsGetUserQualifications(passenger.getUser().getId());
			} catch (Exception err) {
				exception = err;
				response = -1;
			}

			return response;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			lockView(false);
			
			try {
				// An ArrayList result replaces qualificationsList; the old list object is emptied
				// before the field points at the result. Anything else is cast to Integer and
				// passed to showError. A null or non-Integer result throws, and the catch absorbs
				// it after hiding the progress bar again.
				if (result != null && result instanceof ArrayList && ((ArrayList<MMQualification>)result).size() >=0) {
					qualificationsList.clear();
					qualificationsList = (ArrayList<MMQualification>) result;
					loadQualifications();
				} else {
					showError(((Integer) result).intValue(), null);
				}
			} catch (Exception e) {
				lockView(false);
			}
		}
	}
}
