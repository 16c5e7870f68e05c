/*
 * Lists the user's vehicles and either returns the tapped one to the calling screen or opens it
 * for editing. getView builds each row and looks up the first picture URL in the application
 * bitmap cache. On a miss it shows a placeholder and runs a BitmapWorkerTask, which queues the
 * view in ImageLoaderQueue. That queue's thread hands views one at a time to an ImageLoader on the
 * UI thread, which downloads, caches and sets the bitmap. hshPaths maps each position to its
 * picture URL, is shared with those background threads, and is read and written only under its own
 * lock.
 */
package es.zenravia.mokmok.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.activities.ProfileEditVehicleActivity;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.utils.BitmapUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class MMVehiclesAdapter extends ArrayAdapter<MMVehicle> {

	private ArrayList<MMVehicle> vehiclesList = new ArrayList<MMVehicle>();
	/**
	 * Holds the picture URL for each list position; getView and the tasks write it and ImageLoader
	 * reads it off the UI thread, hence the synchronized getPath and putPath.
	 */
	private SparseArray<String> hshPaths = new SparseArray<String>();
	private Activity context;
	/**
	 * The queue starts a background thread when a view is queued, and that thread ends once the
	 * queue is empty.
	 */
	private ImageLoaderQueue imgLoader = new ImageLoaderQueue();
	/**
	 * True when the list is opened to pick a vehicle for the caller; false when a tap opens the
	 * vehicle editor.
	 */
	private boolean selection;

	public MMVehiclesAdapter(Activity context, int textViewResourceId,
			ArrayList<MMVehicle> vehicles, boolean selection) {
		// The superclass's own item storage goes unused, because getCount and getItem are
		// overridden to read vehiclesList.
		super(context, textViewResourceId, vehicles.size());

		vehiclesList = vehicles;
		this.context = context;
		this.selection = selection;
	}

	static class ViewHolder {
		public TextView item_veh_alias;
		public TextView item_veh_model;
		public TextView item_veh_plate;
		public TextView item_veh_brand;
		public TextView item_veh_type;
		public ImageView imgVehicle;
		public View eliminarButton;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every call inflates a new row and ignores convertView, so each position gets its own
		// views.
		View rowView = context.getLayoutInflater().inflate(
				R.layout.item_vehicle, null, true);

		ViewHolder holder = new ViewHolder();
		rowView.setTag(holder);

		holder.imgVehicle = (ImageView) rowView.findViewById(R.id.imgVehicle);
		holder.item_veh_alias = (TextView) rowView.findViewById(R.id.item_veh_alias);
		holder.item_veh_model = (TextView) rowView.findViewById(R.id.item_veh_model);
		holder.item_veh_brand = (TextView) rowView.findViewById(R.id.item_veh_brand);
		holder.item_veh_type = (TextView) rowView.findViewById(R.id.item_veh_type);
		holder.item_veh_plate = (TextView) rowView.findViewById(R.id.item_veh_plate);

		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Bold.ttf");
		
		holder.item_veh_alias.setTypeface(tf);
		holder.item_veh_plate.setTypeface(tf);

		tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Regular.ttf");
		
		holder.item_veh_model.setTypeface(tf);
		holder.item_veh_type.setTypeface(tf);
		holder.item_veh_brand.setTypeface(tf);
		
		final MMVehicle vehicle = vehiclesList.get(position);

		holder.item_veh_alias.setText((vehicle.getName() != null) ? vehicle.getName().toUpperCase() : "");
		holder.item_veh_model.setText((vehicle.getBrand() != null) ? vehicle.getBrand().toUpperCase() : ""); 
		holder.item_veh_brand.setText((vehicle.getModel() != null) ? vehicle.getModel().toUpperCase() : "");
		holder.item_veh_type.setText((vehicle.getType() != null) ? vehicle.getType().toUpperCase() : "");
		holder.item_veh_plate.setText((vehicle.getPlate() != null) ? vehicle.getPlate().toUpperCase() : "");

		// Only the first picture counts. The "" + prefix turns a null URL into the text "null",
		// which then becomes both the cache key and the stored path.
		if (vehicle.getPicList() != null && vehicle.getPicList().size() > 0) {
			Bitmap vehiclePic = MMApplication.getInstance().getBitmapFromCache(
					"" + getItem(position).getPicList().get(0).getUrl());

			putPath(position, "" + getItem(position).getPicList().get(0).getUrl());

			if (holder.imgVehicle != null) {
				// The view's id is set to its position. Both tasks set the bitmap only if the id
				// still equals the position they were given.
				holder.imgVehicle.setId(position);
				if (vehiclePic != null) {
					holder.imgVehicle.setImageBitmap(vehiclePic);
				} else {
					holder.imgVehicle.setImageResource(R.drawable.ic_pic_vehicle);
					new BitmapWorkerTask().execute(holder.imgVehicle, position);
				}
			}

		} else {
			if (holder.imgVehicle != null) {
				holder.imgVehicle.setImageResource(R.drawable.ic_pic_vehicle);
			}
		}

		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In selection mode, the vehicle JSON goes back on the activity's own intent with
				// RESULT_OK and the activity closes; otherwise the editor opens with an enter-down
				// animation.
				if (selection) {
					Intent intent = context.getIntent();
					intent.putExtra("vehicle", vehiclesList.get(position).toJSONData().toString());
					context.setResult(Activity.RESULT_OK, intent);
					context.finish();
				} else {
					Intent myIntent = new Intent(getContext(), ProfileEditVehicleActivity.class);
					myIntent.putExtra("vehicle", vehiclesList.get(position).toJSONData().toString());
					getContext().startActivity(myIntent);
					context.overridePendingTransition(R.anim.enter_down, R.anim.nothing);
				}
			}
		});

		return rowView;
	}

	@Override
	public int getCount() {
		return vehiclesList.size();
	}

	@Override
	public MMVehicle getItem(int position) {
		return vehiclesList.get(position);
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

	/**
	 * Drains queued views one at a time. poll takes the next view, then waits 100 ms and starts an
	 * ImageLoader on the UI thread; the thread ends when the queue is empty. Exceptions are
	 * printed and the loop keeps going.
	 */
	private class ImageLoaderQueue implements Runnable {

		private LinkedBlockingQueue<View> queue = new LinkedBlockingQueue<View>();
		private Thread thread;

		/**
		 * The add method and the poll block in run share this object's lock. A view added while
		 * the worker is exiting is therefore either polled by it or starts a new thread.
		 */
		public synchronized void add(View view) {
			queue.add(view);
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		}

		@Override
		public void run() {
			// The outer loop restarts draining after an exception, so one failed view does not
			// stop the rest.
			while (true) {
				try {
					while (true) {
						final ImageView view;
						synchronized (this) {
							view = (ImageView) queue.poll();
							if (view == null) {
								thread = null;
								return;
							}
						}
						// The id is read before the pause, so a view reused in the meantime still
						// loads for the position it had when dequeued.
						final int id = view.getId();
						// Each view waits 100 ms before its loader starts, spreading downloads out
						// over time.
						Thread.sleep(100);
						if (view != null) {
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ImageLoader loader = new ImageLoader();
									loader.execute(view, id);
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class ImageLoader extends
			AsyncTask<Object, String, Bitmap> {
		private Bitmap bitmap = null;
		private ImageView view;
		private int position;

		public ImageLoader() {
		}

		@Override
		protected Bitmap doInBackground(Object... parameters) {

			// The parameters must be the ImageView followed by an Integer position, matching
			// loader.execute(view, id).
			view = (ImageView) parameters[0];
			position = (Integer) parameters[1];

			// The cache is checked again because another task may have stored the picture since
			// the view was queued. A failed download is logged and returns null, which leaves the
			// placeholder in place.
			bitmap = MMApplication.getInstance().getBitmapFromCache(getPath(position));

			if (bitmap != null) {
				return bitmap;
			} else {
				try {
					bitmap = BitmapUtils.readURL(new URL(getPath(position)), 600, 400);
				} catch (Exception e) {
					Log.e("MokMok", "Error getting bitmap", e);
				}
				if (bitmap != null) {
					MMApplication.getInstance().addBitmapToCache(getPath(position), bitmap);
				} else {
					Log.e("MokMok", "No se ha podido cargar la imagen: " + getPath(position));
				}
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap bitmap) {
			// The bitmap is applied only if the view still carries this position and the task was
			// not cancelled.
			if (view.getId() == position && bitmap != null && view != null && !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}
	}

	class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private Bitmap bitmap = null;
		private ImageView view;
		private int position;

		@Override
		protected Bitmap doInBackground(Object... params) {
			// Uses the same parameter order as ImageLoader. On a cache miss, the URL is stored
			// again from the item and the view is queued for download, so no bitmap is returned
			// here.
			view = (ImageView) params[0];
			position = (Integer) params[1];
			try {
				bitmap = MMApplication.getInstance().getBitmapFromCache(
						getPath(position));
				if (bitmap == null) {
					// Not cached: queue the view for download
					putPath(position,
							getItem(position).getPicList().get(0).getUrl());
					imgLoader.add(view);
				} else {
					// On a hit, the bitmap is stored again under the same key and returned so
					// onPostExecute can show it. An OutOfMemoryError is swallowed and leaves the
					// result null.
					MMApplication.getInstance().addBitmapToCache(
							getPath(position), bitmap);
				}
			} catch (OutOfMemoryError e) {
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap bitmap) {
			if (view.getId() == position && bitmap != null && view != null
					&& !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}
	}
}
