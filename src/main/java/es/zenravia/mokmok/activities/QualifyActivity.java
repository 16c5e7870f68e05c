/*
 * Base screen for rating a trip: it binds the rating layout, lets subclasses fill it in initGUI
 * and handle onSave, and turns taps on four rows of five stars into scores stored in qualif1 to
 * qualif4. It also loads remote images into ImageViews. BitmapWorkerTask sets cached bitmaps
 * directly, and on a cache miss it records the URL for the view and queues the view. A worker
 * thread, started when the activity object is created, takes each queued view and starts an
 * ImageLoader on the UI thread. The ImageLoader reads the cache or downloads the image, then sets
 * it only if the view's id is unchanged. onDestroy interrupts that thread to stop it.
 */
package es.zenravia.mokmok.activities;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.utils.BitmapUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class QualifyActivity extends FragmentActivity {
	private ImageView imgBack;
	
	protected TextView txtQualif1;
	protected TextView txtQualif2;
	protected TextView txtQualif3;
	protected TextView txtQualif4;
	protected TextView txtComments;
	protected TextView txtName;
	protected TextView txtAge;
	protected EditText edtComments;
	protected ImageView imgUser;
	protected ImageView imgFacebook;
	protected LinearLayout lQualif4;
	protected LinearLayout btnSave;
	
	protected ArrayList<ImageView> ivStarsQualif1 = new ArrayList<ImageView>();
	protected ArrayList<ImageView> ivStarsQualif2 = new ArrayList<ImageView>();
	protected ArrayList<ImageView> ivStarsQualif3 = new ArrayList<ImageView>();
	protected ArrayList<ImageView> ivStarsQualif4 = new ArrayList<ImageView>();
	
	protected int tripId;
	protected int qualif1;
	protected int qualif2;
	protected int qualif3;
	protected int qualif4;
	
	/**
	 * When false, star taps are ignored, leaving both the scores and the star images unchanged.
	 */
	protected boolean editable = true;
	
	/**
	 * Created with the activity instance, so its worker thread is already running before onCreate.
	 */
	private ImageLoaderQueue imgLoader = new ImageLoaderQueue();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qualify);
		
		((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.qualify_title));
		
		// Views are looked up before initGUI so subclasses can fill them in, and listeners are
		// attached last.
		initComponents();
		
		initGUI();
		
		installListeners();
	}
	
	@Override
	protected void onDestroy() {
		// Interrupting ends the worker's blocking take() or sleep with an InterruptedException,
		// which makes run() return.
		imgLoader.thread.interrupt();
		super.onDestroy();
	}
	
	private void initComponents() {
		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		
		((ScrollView)findViewById(R.id.scroll)).scrollTo(0, 0);
		
		txtName = (TextView)findViewById(R.id.txtName);
		txtAge = (TextView)findViewById(R.id.txtAge);
		imgUser = (ImageView)findViewById(R.id.imgUser);
		imgFacebook = (ImageView)findViewById(R.id.imgFacebook);
		edtComments = (EditText)findViewById(R.id.edtComments);
		
		txtQualif1 = (TextView)findViewById(R.id.txtQualif1);
		txtQualif2 = (TextView)findViewById(R.id.txtQualif2);
		txtQualif3 = (TextView)findViewById(R.id.txtQualif3);
		txtQualif4 = (TextView)findViewById(R.id.txtQualif4);
		txtComments = (TextView)findViewById(R.id.txtComments);
		
		lQualif4 = (LinearLayout)findViewById(R.id.lQualif4);
		btnSave = (LinearLayout)findViewById(R.id.btnSave);
		
		// Each list holds its row's stars in order, so a star's list index (0 to 4) is its
		// position in the row.
		ivStarsQualif1.add((ImageView)findViewById(R.id.item_qualif1_star1));
		ivStarsQualif1.add((ImageView)findViewById(R.id.item_qualif1_star2));
		ivStarsQualif1.add((ImageView)findViewById(R.id.item_qualif1_star3));
		ivStarsQualif1.add((ImageView)findViewById(R.id.item_qualif1_star4));
		ivStarsQualif1.add((ImageView)findViewById(R.id.item_qualif1_star5));
		ivStarsQualif2.add((ImageView)findViewById(R.id.item_qualif2_star1));
		ivStarsQualif2.add((ImageView)findViewById(R.id.item_qualif2_star2));
		ivStarsQualif2.add((ImageView)findViewById(R.id.item_qualif2_star3));
		ivStarsQualif2.add((ImageView)findViewById(R.id.item_qualif2_star4));
		ivStarsQualif2.add((ImageView)findViewById(R.id.item_qualif2_star5));
		ivStarsQualif3.add((ImageView)findViewById(R.id.item_qualif3_star1));
		ivStarsQualif3.add((ImageView)findViewById(R.id.item_qualif3_star2));
		ivStarsQualif3.add((ImageView)findViewById(R.id.item_qualif3_star3));
		ivStarsQualif3.add((ImageView)findViewById(R.id.item_qualif3_star4));
		ivStarsQualif3.add((ImageView)findViewById(R.id.item_qualif3_star5));
		ivStarsQualif4.add((ImageView)findViewById(R.id.item_qualif4_star1));
		ivStarsQualif4.add((ImageView)findViewById(R.id.item_qualif4_star2));
		ivStarsQualif4.add((ImageView)findViewById(R.id.item_qualif4_star3));
		ivStarsQualif4.add((ImageView)findViewById(R.id.item_qualif4_star4));
		ivStarsQualif4.add((ImageView)findViewById(R.id.item_qualif4_star5));
		
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		txtName.setTypeface(face);
		txtAge.setTypeface(face);
		txtQualif1.setTypeface(face);
		txtQualif3.setTypeface(face);
		txtQualif2.setTypeface(face);
		txtQualif4.setTypeface(face);
		txtComments.setTypeface(face);
		edtComments.setTypeface(face);
		
		face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		((TextView)btnSave.getChildAt(0)).setTypeface(face);
	}
	
	private void installListeners() {
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QualifyActivity.this.onBackPressed();
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});
		
		for (ImageView star : ivStarsQualif1) {
			star.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editable) onStarClicked(ivStarsQualif1, (ImageView)v);
				}
			});
		}
		for (ImageView star : ivStarsQualif2) {
			star.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editable) onStarClicked(ivStarsQualif2, (ImageView)v);
				}
			});
		}
		for (ImageView star : ivStarsQualif3) {
			star.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editable) onStarClicked(ivStarsQualif3, (ImageView)v);
				}
			});
		}
		for (ImageView star : ivStarsQualif4) {
			star.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editable) onStarClicked(ivStarsQualif4, (ImageView)v);
				}
			});
		}
	}
	
	protected void onStarClicked(ArrayList<ImageView> ivStars, ImageView v) {
		int index = ivStars.indexOf(v);
		// Index i maps to score 2(i+1), so scores run from 2 to 10 in steps of 2. For example, the
		// third star (index 2) gives 6, lights stars 0 to 2 and dims stars 3 and 4.
		int qualification = (index+1)*2;
		for (int i = 0; i < ivStars.size(); i++) {
			ImageView star = ivStars.get(i);
			if (i<=index) {
				star.setImageResource(R.drawable.ic_trip_star_plus_on);
			} else {
				star.setImageResource(R.drawable.ic_trip_star_plus_off);
			}
		}
		// ArrayList.equals compares the lists element by element; each row holds different views,
		// so this picks out the score field for the tapped row.
		if (ivStars.equals(ivStarsQualif1)) {
			qualif1 = qualification;
		} else if (ivStars.equals(ivStarsQualif2)) {
			qualif2 = qualification;
		} else if (ivStars.equals(ivStarsQualif3)) {
			qualif3 = qualification;
		} else if (ivStars.equals(ivStarsQualif4)) {
			qualif4 = qualification;
		}
	}
	
	protected abstract void onSave();
	protected abstract void initGUI();
	
	/**
	 * Single worker that hands queued views to ImageLoader one at a time, spaced by a 100 ms
	 * sleep. urls maps each view to the URL last requested for it.
	 */
	private class ImageLoaderQueue implements Runnable {
    	private LinkedBlockingQueue<View> queue = new LinkedBlockingQueue<View>();
    	    	
    	private Thread thread;
    	private ConcurrentHashMap<View, String> urls = new ConcurrentHashMap<View, String>();
    	
    	public ImageLoaderQueue() {
    		Thread t = new Thread(this);
    		thread = t;
            t.start();
    	}
    	
		@Override
		public void run() {
			// take() blocks while the queue is empty; onDestroy interrupts the thread to end it.
			while (!isFinishing()) {
				try {
					// The view's id is captured now so ImageLoader can drop the result if the
					// view's id has changed by the time the bitmap arrives.
					final ImageView view = (ImageView)queue.take();
					final int id = view.getId();
					Thread.sleep(100);
					if (view != null) {						
						QualifyActivity.this.runOnUiThread(new Runnable() {
				        	@Override
				        	public void run() {
				        		ImageLoader loader = new ImageLoader();
								// The URL is read from the map only when the loader starts, so a
								// newer request for the same view replaces the older URL.
								loader.execute(view, id, urls.get(view));
				        	}
				        });
					}
				} catch (InterruptedException e) { return; } catch (Exception e) { e.printStackTrace(); }
			}
		}
		
		public LinkedBlockingQueue<View> getQueue() { return queue; }
    }
	
    /**
     * Takes three parameters: the view, the id captured at queue time, and the URL. The download
     * runs in doInBackground, and the bitmap is set on the UI thread.
     */
    private class ImageLoader extends AsyncTask<Object, String, Bitmap> {
    	private ImageView view;
    	private Bitmap bitmap = null;
		private int position;
		private String url;

		public ImageLoader() {
			
		}
		
		@Override
		protected Bitmap doInBackground(Object... parameters) {
			this.view = (ImageView)parameters[0];
			position = (Integer)parameters[1];
			url = (String)parameters[2];
			
			// A cache hit skips the network read, and a successful download is added to the shared
			// cache for later requests.
			bitmap = MMApplication.getInstance().getBitmapFromCache(url);
			
	    	if (bitmap == null) {
	    		
			    try {
			    	// readURL is passed the URL with 200 and 200; any exception is logged and
			    	// leaves bitmap null.
			    	bitmap = BitmapUtils.readURL(new URL(url), 200, 200);
				} catch (Exception e) {
					Log.e("MokMok", "Error getting bitmap", e);
				}
				
			    if (bitmap != null) {
					MMApplication.getInstance().addBitmapToCache(url, bitmap);
			    } else {
			    	Log.e("MokMok", "No se ha podido cargar la imagen: " + url);
			    }
			}
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Skips the update when the view's id differs from the captured one, when loading
			// failed, or when the task was cancelled.
			if (view.getId() == position && bitmap != null && view != null && !isCancelled()) view.setImageBitmap(bitmap);
		}
	}
    
    /**
     * Starting point for showing a URL's image in a view. Its parameters are the view and the URL,
     * and a null URL leaves the view untouched.
     */
    class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
    	private ImageView view;
		private Bitmap bitmap = null;
		private String url = null;
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			this.view = (ImageView)params[0];
			url = (String)params[1];
			
			try {
				if (url != null) {
					bitmap = MMApplication.getInstance().getBitmapFromCache(url);
					
					if (bitmap == null) {
						// The URL is stored before the view is queued, so the worker never takes a
						// view whose URL is not yet in the map.
						imgLoader.urls.put(view, url);
						imgLoader.getQueue().add(view);
					} else {
						// A cached bitmap is put into the cache again under the same URL before it
						// is returned for display.
						MMApplication.getInstance().addBitmapToCache(url, bitmap);
					}
				}
			} catch (OutOfMemoryError e) { }
			return bitmap;
		}
		
		@Override
        protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && view != null && !isCancelled()) view.setImageBitmap(bitmap);
        }        
    }
}
