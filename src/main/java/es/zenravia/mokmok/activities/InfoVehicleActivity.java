/*
 * Shows one vehicle, passed as JSON in the "vehicle" intent extra. It fills its text fields, uses
 * its first picture as the main image, and shows a horizontal strip of all its pictures; tapping a
 * picture opens PictureViewActivity at that position. The main picture is taken from the
 * application's bitmap cache when present. Otherwise a placeholder is shown and a BitmapWorkerTask
 * queues the image view on ImageLoaderQueue. That queue's own thread hands each view back to the
 * UI thread as an ImageLoader task, which downloads, caches and sets the bitmap. The tasks find
 * the URL through hshPaths, keyed by the view's id. The queue thread starts when the activity
 * object is created and ends when onDestroy interrupts it.
 */
package es.zenravia.mokmok.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meetme.android.horizontallistview.HorizontalListView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.ImageVehicleAdapter;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.utils.BitmapUtils;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Only the back button is handled by this listener; clicks from any other view fall to the empty
 * default branch.
 */
public class InfoVehicleActivity extends BaseFragmentActivity {

	/**
	 * Variables
	 */
	private MMVehicle vehicle;

	/** Components */
	private HorizontalListView mHlvCustomListWithDividerAndFadingEdge;

	private ImageView imgBack;
	private ImageView imgLoading;

	private TextView txtInfoVehicleBrand;
	private TextView txtInfoVehicleModel;
	private TextView txtInfoVehicleType;
	private TextView txtInfoVehicleYear;
	private TextView txtInfoVehiclePlate;
	private ImageView imgInfoVehicle;

	/** Listeners */
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.imgBack:

				onBackPressed();

				break;

			default:

				break;
			}
		}

	};

	/**
	 * Maps a position key to a picture URL. The main picture is stored under its view's id, and the loader
	 * tasks look the URL up here by key.
	 */
	private SparseArray<String> hshPaths = new SparseArray<String>();
	/**
	 * Created with the activity, so its background thread is already waiting on the queue before
	 * onCreate runs.
	 */
	private ImageLoaderQueue imgLoader = new ImageLoaderQueue();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_info_vehicle);

		String vehicleJson = getIntent().getStringExtra("vehicle");

		// A missing extra makes vehicleJson.toString() throw, and bad JSON makes readValue throw;
		// both land in the catch, which closes the screen and returns before initUI, so initUI
		// never sees a null vehicle.
		try {

			vehicle = MapperManager
					.readValue(vehicleJson.toString(), MMVehicle.class);

		} catch (Exception ex) {

			ex.printStackTrace();

			onBackPressed();

			return;

		}

		initUI();

		MMApplication.getInstance().sendGoogleAnalyticsTrack(
				"Ver veh\u00edculo asociado al trayecto");

	}

	@Override
	protected void initComponents() {

		super.initComponents();

		/*
		 * Initialization
		 */

		mHlvCustomListWithDividerAndFadingEdge = (HorizontalListView) findViewById(R.id.hlvCustomListWithDividerAndFadingEdge);

		findViewById(R.id.imgMenu).setVisibility(View.GONE);

		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);

		imgLoading = (ImageView) findViewById(R.id.imgLoading);

		txtInfoVehicleBrand = (TextView) findViewById(R.id.txtInfoVehicleBrand);
		txtInfoVehicleModel = (TextView) findViewById(R.id.txtInfoVehicleModel);
		txtInfoVehicleType = (TextView) findViewById(R.id.txtInfoVehicleType);
		txtInfoVehicleYear = (TextView) findViewById(R.id.txtInfoVehicleYear);
		txtInfoVehiclePlate = (TextView) findViewById(R.id.txtInfoVehiclePlate);
		// The plate is still filled in by initUI, but INVISIBLE keeps it hidden while it keeps its
		// place in the layout.
		txtInfoVehiclePlate.setVisibility(View.INVISIBLE);
		imgInfoVehicle = (ImageView) findViewById(R.id.imgInfoVehicle);

		/*
		 * Fonts
		 */
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/Sansation_Bold.ttf");
		txtInfoVehicleBrand.setTypeface(face);
		txtInfoVehicleModel.setTypeface(face);
		txtInfoVehicleType.setTypeface(face);
		txtInfoVehicleYear.setTypeface(face);
		txtInfoVehiclePlate.setTypeface(face);
		TextView txtTitle = (TextView) findViewById(R.id.lVehicleTitle)
				.findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.info_vehicle_title));
		txtTitle.setTypeface(face);
		face = Typeface.createFromAsset(getAssets(),
				"fonts/Sansation_Regular.ttf");

	}

	@Override
	protected void initListeners() {

		super.initListeners();

		imgBack.setOnClickListener(defaultClickListener);
		
		// The viewer gets the full picture list and the tapped index; the strip's adapter holds a
		// copy of the same list in the same order, so the index points at the same picture.
		mHlvCustomListWithDividerAndFadingEdge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView a, View v, int position, long id) {
				Intent i = new Intent(InfoVehicleActivity.this, PictureViewActivity.class);
				i.putExtra("picList", vehicle.getPicList());
				i.putExtra("position", position);
				startActivityForResult(i, 998);
				overridePendingTransition(R.anim.fade_in, R.anim.nothing);
			}
		});

	}

	@Override
	public void onBackPressed() {

		finish();
		// Called after finish() so that the closing transition uses the leave_down animation.
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);

	}

	@Override
	protected void onResume() {

		super.onResume();

		// Without user data the screen is replaced by the login screen (with initScreen false) and
		// this activity finishes.
		if (MMApplication.getInstance().getUserData() == null) {

			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("initScreen", false);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.nothing);
			finish();

		}

	}

	@Override
	protected void onDestroy() {

		// Interrupting the loader thread makes its blocking take() or sleep() throw
		// InterruptedException, which returns from run() and ends the thread.
		imgLoader.thread.interrupt();
		super.onDestroy();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}

	/**
	 * Function to fill the vehicle fields and its main picture.
	 */
	private void initUI() {

		/*
		 * Initialization
		 */
		txtInfoVehicleBrand.setText(vehicle.getBrand());
		txtInfoVehicleModel.setText(vehicle.getModel());
		txtInfoVehiclePlate.setText(vehicle.getPlate());
		txtInfoVehicleType.setText(vehicle.getType());
		// Appending an empty string turns the year into a String for setText.
		txtInfoVehicleYear.setText(vehicle.getYear() + "");

		txtInfoVehicleBrand.setEnabled(false);
		txtInfoVehicleModel.setEnabled(false);
		txtInfoVehicleType.setEnabled(false);
		txtInfoVehicleYear.setEnabled(false);

		// Only the first picture is used as the main image; a null or empty list goes to the else
		// branch and shows the placeholder.
		if (vehicle.getPicList() != null && vehicle.getPicList().size() > 0){

            // The cache is keyed by the picture URL, the same key that ImageLoader uses when it
            // stores a downloaded bitmap.
            Bitmap bitmap = MMApplication.getInstance().getBitmapFromCache(vehicle.getPicList().get(0).getUrl());
			if (imgInfoVehicle != null) {

                // The URL is stored under the view's id before any load starts, so the tasks find it when
                // they look up that key.
                hshPaths.put(imgInfoVehicle.getId(), vehicle.getPicList().get(0).getUrl() + "");

                /*
				 * Get bitmap from cache
				 */
				if (bitmap != null) {
					imgInfoVehicle.setImageBitmap(bitmap);
				} else {
					/*
					 * default pic
					 */
					imgInfoVehicle.setImageResource(R.drawable.ic_pic_vehicle);
					/*
					 * query
					 */
					new BitmapWorkerTask().execute(imgInfoVehicle, imgInfoVehicle.getId(), vehicle.getPicList().get(0).getUrl());
				}

			}

		}else{

            if (imgInfoVehicle != null)
                imgInfoVehicle.setImageResource(R.drawable.ic_pic_vehicle);

        }

		// Runs in both branches, so the strip and the "no images" label are set whether or not
		// there is a main picture.
		loadImages();

    }

	/**
	 * Function to block or unblock the UI
	 * 
	 * @param blocked
	 */
	private void lockView(boolean blocked) {

		imgBack.setEnabled(!blocked);
		mHlvCustomListWithDividerAndFadingEdge.setEnabled(!blocked);

		if (!blocked) {

			LoadingIconUtil.stopLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);

		} else {

			LoadingIconUtil.startLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Builds the strip from a shallow clone of the picture list. txtNoImages is shown when the
	 * list is null or empty and hidden otherwise.
	 */
	private void loadImages() {

		/*
		 * Image list processing
		 */
		ArrayList<MMPicture> pictures = vehicle.getPicList() != null
				? (ArrayList<MMPicture>) vehicle.getPicList().clone() : null;
		if (pictures != null && pictures.size() != 0) {

			ImageVehicleAdapter adapter = new ImageVehicleAdapter(InfoVehicleActivity.this, pictures);
			mHlvCustomListWithDividerAndFadingEdge.setAdapter(adapter);

		}
		((TextView) findViewById(R.id.txtNoImages)).setVisibility(pictures != null && pictures.size() != 0 ? View.GONE : View.VISIBLE);

	}

	/**
	 * Runs loads one after another: each view taken from the queue waits 100 ms, then an
	 * ImageLoader for it is started on the UI thread, where AsyncTask.execute must be called.
	 */
	private class ImageLoaderQueue implements Runnable{

		private LinkedBlockingQueue<View> queue;
		private Thread thread;
		public ImageLoaderQueue(){
			queue = new LinkedBlockingQueue<View>();
			thread = new Thread(this);
			thread.start();
		}

		@Override
		public void run(){
			while(true){
				try {
					// take() blocks until a view is queued. The id is read here, at dequeue time,
					// and becomes the hshPaths key for the load.
					final ImageView view = (ImageView) queue.take();
					final int id = view.getId();
					Thread.sleep(100);
					if (view != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								ImageLoader loader = new ImageLoader();
								loader.execute(view, id);
							}
						});
					}
				} catch (InterruptedException ex) {
					return;
				} catch (Exception ex) {
					// Any other exception, such as a queued view that is not an ImageView, is
					// printed and the loop keeps going.
					ex.printStackTrace();
				}
			}
		}

		public LinkedBlockingQueue<View> getQueue() {
			return queue;
		}
	}

	/**
	 * Takes parameters[0] as the ImageView and parameters[1] as the Integer key into hshPaths. It
	 * tries the cache first and otherwise calls BitmapUtils.readURL with 200, 200. A downloaded
	 * bitmap is cached under its URL; a failure is logged and yields null.
	 */
	private class ImageLoader extends AsyncTask<Object, String, Bitmap> {

		private Bitmap bitmap = null;
		private ImageView view;
		private int position;

		@Override
		protected Bitmap doInBackground(Object... parameters) {

			view = (ImageView) parameters[0];
			position = (Integer) parameters[1];

			/*
                     * Get bitmap from cache
                     */
			bitmap = MMApplication.getInstance().getBitmapFromCache(hshPaths.get(position));

			/*
			 * Get bitmap
			 */
			if (bitmap == null) {

				try {

					bitmap = BitmapUtils.readURL(new URL(hshPaths.get(position)), 200, 200);

				} catch (Exception exc) {
					Log.e("MokMok", "Error getting bitmap", exc);
				}

				if (bitmap != null) {

					MMApplication.getInstance().addBitmapToCache(hshPaths.get(position), bitmap);

				} else {

					Log.e("MokMok", "No se ha podido cargar la imagen: " + hshPaths.get(position));

				}

			}

			return bitmap;

		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// The bitmap is applied only if the view's id still equals the key the load started
			// with, the result is non-null and the task was not cancelled; otherwise the
			// placeholder stays.
			if ((view.getId() == position) && bitmap != null && view != null && !isCancelled()) {

					view.setImageBitmap(bitmap);

			}

		}

	}

	/**
	 * Takes the view, the hshPaths key and the URL. If the cache has nothing under the key's URL,
	 * it records the URL and queues the view for ImageLoader and returns null. If the cache has a
	 * bitmap, it stores that bitmap again and returns it.
	 */
	class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private Bitmap bitmap = null;
		private ImageView view;
		private int position;
		private String url;

		public BitmapWorkerTask(){}

		@Override
		protected Bitmap doInBackground(Object... params) {
			try {
				view = (ImageView) params[0];
				position = (Integer) params[1];
				url = (String) params[2];

                    /*
                     * Get bitmap from cache
                     */
				bitmap = MMApplication.getInstance().getBitmapFromCache(hshPaths.get(position));

				/*
				 * Queue the download if it isn't cached
				 */
				if (bitmap == null) {

					// The URL must be in hshPaths before the view is queued, because ImageLoader
					// reads it by the view's id.
					hshPaths.put(position, url);
					imgLoader.getQueue().add(view);

				} else {

					MMApplication.getInstance().addBitmapToCache(hshPaths.get(position), bitmap);

				}

			}catch(OutOfMemoryError ex){
				/*
				 * Ignore
				 */
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			if ((view.getId() == position) && bitmap != null && view != null && !isCancelled()) {

					view.setImageBitmap(bitmap);

			}

		}
	}

}
