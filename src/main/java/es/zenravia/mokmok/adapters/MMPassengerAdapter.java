/*
 * Fills one passenger row per MMPassenger with name, age, Facebook badge, five-star rating, avatar
 * and route start index. Tapping a row opens InfoPassengerActivity with the passenger as JSON. An
 * avatar found in the application bitmap cache is shown at once. Otherwise a placeholder is shown
 * and a BitmapWorkerTask checks the cache again; on a miss it queues the ImageView on
 * ImageLoaderQueue. That queue's thread waits 100 ms per view, then starts an ImageLoader on the
 * UI thread, which downloads a 200x200 bitmap and caches it. hshPaths, shared by all these threads
 * under its own lock, maps position to image URL. Each avatar view's id is set to its position, so
 * a result is applied only while that id still matches.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.activities.InfoPassengerActivity;
import es.zenravia.mokmok.model.MMPassenger;
import es.zenravia.mokmok.model.MMTripData;
import es.zenravia.mokmok.utils.BitmapUtils;
import es.zenravia.mokmok.utils.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;

public class MMPassengerAdapter extends ArrayAdapter<MMPassenger>{

	private Activity context;
	private MMTripData trip;
	/**
	 * Position-to-URL map, read and written only through getPath and putPath, which lock on it.
	 * Background tasks look up their URL here by position.
	 */
	private SparseArray<String> hshPaths = new SparseArray<String>();
	/**
	 * Each adapter instance starts its own loader thread when a view is queued.
	 */
	private ImageLoaderQueue imgLoader = new ImageLoaderQueue();
	
	public MMPassengerAdapter(Activity context, int textViewResourceId, ArrayList<MMPassenger> objects) {
		super(context,textViewResourceId,objects);
		this.context = context;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = context.getLayoutInflater();
			
		View rowView = inflater.inflate(R.layout.item_passenger, null, true);
		
		final ViewHolder holder = new ViewHolder();
		
		rowView.setTag(holder);
		
		holder.imgPassenger = (ImageView) rowView.findViewById(R.id.imgDriver);
		holder
			.txtPassengerName = (TextView) rowView.findViewById(R.id.txtUserName);
		
		holder.txtPassengerAge = (TextView) rowView.findViewById(R.id.txtDriverAge);
		
		holder.imgPassengerFacebook = (ImageView) rowView.findViewById(R.id.imgDriverFacebook);
		
		holder
			.imgStar1 = (ImageView) rowView.findViewById(R.id.item_trip_star1);
		holder
			.imgStar2 = (ImageView) rowView.findViewById(R.id.item_trip_star2);
		holder
			.imgStar3 = (ImageView) rowView.findViewById(R.id.item_trip_star3);
		holder
			.imgStar4 = (ImageView) rowView.findViewById(R.id.item_trip_star4);
		holder
			.imgStar5 = (ImageView) rowView.findViewById(R.id.item_trip_star5);

		holder.txtPassengerOrigin = (TextView) rowView.findViewById(R.id.txtPassengerOrigin);

		
		Typeface typefaceBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Bold.ttf");
		
		holder.txtPassengerName.setTypeface(typefaceBold);
		holder.txtPassengerAge.setTypeface(typefaceBold);

		Typeface typefaceRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Regular.ttf");
		
		
		// The row's passenger. Its user object is dereferenced directly below, so each passenger
		// must carry a user.
		final MMPassenger passenger = (MMPassenger) getItem(position);
		
		holder.txtPassengerName.setText(passenger.getUser().getName()!= null ?
				passenger.getUser().getName().toUpperCase() : "");


		
		// The Facebook badge shows only for a non-null, non-empty Facebook value.
		if(passenger.getUser().getFacebook()!= null && !passenger.getUser().getFacebook().isEmpty()){
			holder.imgPassengerFacebook.setVisibility(ImageView.VISIBLE);
		}else{
			holder.imgPassengerFacebook.setVisibility(ImageView.GONE);
		}
		
		// Birthday is epoch milliseconds and is used only when positive. Calendar.MONTH counts
		// from 0. Without a birthday, the age text keeps the layout's default.
		if(passenger.getUser().getBirthday()!= null && passenger.getUser().getBirthday()>0){
			Calendar c = Calendar.getInstance();

			c.setTimeInMillis(passenger.getUser().getBirthday());

			int age = Utils.getAge(c.get(Calendar.YEAR), c
					.get(Calendar.MONTH), c.get(Calendar.DATE));

			holder.txtPassengerAge.setText(age+"");
		}

		// fillStars returns false for every i from 1 to 5, so all five stars are always set. The
		// break fires only for an index outside that range.
		for(int i = 1; i <= 5;i++){
			if(fillStars(passenger, holder, i)){
				break;
			}
		}
				
		if(passenger.getUser().getPicture()!= null && passenger.getUser().getPicture().getUrl()!= null){
			// Cargamos la imagen
		
			Bitmap bmp = MMApplication.getInstance().getBitmapFromCache(passenger.getUser().getPicture().getUrl() + "");
	
			// Guardamos el path
			putPath(position, getItem(position).getUser().getPicture().getUrl() + "");
			
			// Si existe el viewholder
			if (holder.imgPassenger != null) {
				// The view id is set to the position so that async loaders can tell whether this
				// view still shows the same row before setting a bitmap.
				holder.imgPassenger.setId(position);
				
				// Lo insertamos todo en el orden correspondiente
				if (bmp != null) {
					holder.imgPassenger.setImageBitmap(bmp);
				} else {
		
					// Seteamos la imagen por defecto mientras cargamos
					holder.imgPassenger.setImageResource(R.drawable.ic_pic_user);
		
					// Lanzamos el worker que carga la imagen
					new BitmapWorkerTask().execute(holder.imgPassenger, (Integer) position);
				}
			}
		}else{
			if (holder.imgPassenger != null) {
				holder.imgPassenger.setImageResource(R.drawable.ic_pic_user);
			}
		}

		// A start index of 0 leaves the origin text at the layout's default. Any other value is
		// formatted into requests_origin.
		if(passenger.getStartIndex()!= 0) {
			//mostramos en que punto de la ruta esta
			holder.txtPassengerOrigin.setVisibility(View.VISIBLE);
			holder.txtPassengerOrigin.setText(String.format(context.getString(R.string.requests_origin),passenger.getStartIndex()));
		}
		
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getContext(),InfoPassengerActivity.class);
				// The passenger is sent as a JSON string under the extra key "passenger", re-read
				// through getItem at click time.
				i.putExtra("passenger", getItem(position).toJsonData().toString());
				getContext().startActivity(i);
			}
		});
		

		return rowView;
	}
	
	/**
	 * Sets star i (1 to 5) from a qualification on a two-points-per-star scale. For example, with
	 * qualification 7: stars 1 to 3 are on (7 >= 2, 4, 6), star 4 is half (7 < 8 but 7 >= 7), and
	 * star 5 is off (7 < 9). Returns true only for an i outside 1 to 5, leaving stars untouched.
	 */
	private boolean fillStars(MMPassenger passenger, ViewHolder holder,
			int i) {
		
		ImageView imgStart= null;
		
		switch (i) {
		case 1:
			imgStart= holder.imgStar1;
			break;
		case 2:
			imgStart= holder.imgStar2;
			break;
		case 3:
			imgStart= holder.imgStar3;
			break;
		case 4:
			imgStart= holder.imgStar4;
			break;
		case 5:
			imgStart= holder.imgStar5;
			break;

		default:
			return true;
		}
		
		if(passenger.getQualification()>= i*2){
			imgStart.setImageResource(R.drawable.ic_trip_star_plus_on);
		}else if(passenger.getQualification()>= i*2 - 1){
			imgStart.setImageResource(R.drawable.ic_trip_star_plus_half);
		}else{
			imgStart.setImageResource(R.drawable.ic_trip_star_plus_off);
		}
		
		return false;
		
	}

	private String getPath(int position) {
		synchronized (hshPaths) {
			return hshPaths.get(position);
		}
	}

	private void putPath(int position, String path) {
		synchronized (hshPaths) {
			hshPaths.put(position, path);
		}
	}

	// ========================== Clases internas ========================== //

	// Busca la imagen en la cache o la encola para cargarla de forma asincrona
	class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

		private ImageView view;
		private int position;
		private Bitmap bmp = null;

		/**
		 * On a cache miss, stores the URL for this position, queues the view for ImageLoaderQueue
		 * and returns null, so onPostExecute changes nothing. On a hit, the bitmap is re-added to
		 * the cache under the same path. An OutOfMemoryError ends the task with whatever bmp
		 * holds.
		 */
		@Override
		protected Bitmap doInBackground(Object... params) {
			this.view = (ImageView) params[0];
			position = (Integer) params[1];
			try {
				
				// Leemos la imagen de la cache
				bmp =  MMApplication.getInstance().getBitmapFromCache(getPath(position));
				
				// Si no existe en cache la leemos de la url
				if (bmp == null) {
					
					putPath(position, getItem(position).getUser().getPicture().getUrl());
					// Y la metemos en la cola de carga de imagenes				
					imgLoader.add(view);
					return bmp;
				} else {
					MMApplication.getInstance().addBitmapToCache(getPath(position), bmp);
				}

				return bmp;
			} catch (OutOfMemoryError e) {			
			}

			return bmp;
		}

		/**
		 * The bitmap is applied only if the view's id still equals the task's position and the
		 * task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Bitmap bmp) {

			if (view.getId() == position && bmp != null && view != null
					&& !this.isCancelled()) {
				view.setImageBitmap(bmp);
			}
		}

	}

	/**
	 * Background consumer that starts when a view is queued. run returns once the queue is
	 * empty.
	 */
	private class ImageLoaderQueue implements Runnable {
		private LinkedBlockingQueue<View> q = new LinkedBlockingQueue<View>();
		private Thread thread;

		/**
		 * Synchronized together with the poll-and-clear block in run. A view added just as the
		 * worker finds the queue empty is therefore either polled by that worker or causes a new
		 * thread to start.
		 */
		public synchronized void add(View view) {
			q.add(view);
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		}

		public void run() {
			while (true) {
				try {
					// Takes the next queued view; the thread ends when none is left.
					final ImageView imgV;
					synchronized (this) {
						imgV = (ImageView) q.poll();
						if (imgV == null) {
							// Clearing thread under the same lock lets the next add start a new
							// consumer.
							thread = null;
							return;
						}
					}
					final int id = imgV.getId();
					
					// Esperamos 100ms antes de lanzar la carga
					Thread.sleep(100);
					if(imgV!=null){
						// ImageLoader is created and executed on the UI thread through
						// runOnUiThread, since AsyncTask expects to be started there.
						context.runOnUiThread(new Runnable() {
							ImageLoader loader;
							@Override
							public void run() {
								loader = new ImageLoader();
								loader.execute(imgV, id);
							}
						});

					}
				} catch (Exception ex) {
					// Any exception in one iteration is only printed, and the loop moves on to the
					// next queued view.
					ex.printStackTrace();
				}
			}
		}

	}

	private class ImageLoader extends AsyncTask<Object, String, Bitmap> {
		private Bitmap bmp = null;
		private ImageView view;
		private int position;

		/**
		 * Checks the cache again before downloading, since another task may have loaded the same
		 * path meanwhile. On a miss it builds a URL from the stored path and reads a bitmap sized
		 * with 200, 200. Failures are logged and return null. Only successful bitmaps are cached,
		 * keyed by the path.
		 */
		@Override
		protected Bitmap doInBackground(Object... params) {
			view = (ImageView) params[0];
			position = (Integer) params[1];

			// Leemos la imagen de la cache
			bmp = MMApplication.getInstance().getBitmapFromCache(getPath(position));

			if (bmp == null) {
				URL url;
				try {
					url = new URL(getPath(position));
					bmp = BitmapUtils.readURL(url, 200, 200);
				} catch (Exception e) {
					Log.e("MokMok", "Error getting bitmap", e);
				}
				if (bmp != null) {
					MMApplication.getInstance().addBitmapToCache(
							getPath(position), bmp);
				} else {
					Log.e("MokMok", "No se ha podido cargar la imagen: "
							+ getPath(position));
				}
			}

			return bmp;
		}

		/**
		 * The same guard as BitmapWorkerTask: the bitmap is set only while the view's id still
		 * equals the loaded position and the task is not cancelled.
		 */
		@Override
		protected void onPostExecute(Bitmap bmp) {
			if (view.getId() == position && bmp != null && view != null
					&& !this.isCancelled()) {
				view.setImageBitmap(bmp);
			}
		}
	}

	/**
	 * Holds the row's subviews, looked up once per getView call and stored as the row's tag.
	 */
	static class ViewHolder {

		public ImageView imgPassenger;

		public ImageView imgPassengerFacebook;

		public ImageView imgStar1;

		public ImageView imgStar2;

		public ImageView imgStar3;

		public ImageView imgStar4;

		public ImageView imgStar5;

		public TextView txtPassengerName;

		public TextView txtPassengerAge;

		public TextView txtPassengerOrigin;
	}

	

}
