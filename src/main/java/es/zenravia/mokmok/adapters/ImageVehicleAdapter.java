/*
 * Shows a list of vehicle pictures, each one taken from the application bitmap cache or else
 * fetched in the background. On a cache miss, getView shows a placeholder and starts a
 * BitmapWorkerTask, which checks the cache again off the UI thread and, if it misses again, hands
 * the ImageView to ImageLoaderQueue. That queue's consumer thread posts one ImageLoader per view
 * back to the UI thread, where the download runs as an AsyncTask and its result is cached. All
 * these threads share the position-to-URL map, and each ImageView's id holds its row position so
 * that late results can be matched to their row.
 */
package es.zenravia.mokmok.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.utils.BitmapUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class ImageVehicleAdapter extends ArrayAdapter<MMPicture> {
	private LayoutInflater mInflater;
	boolean end = false;
	/**
	 * Position-to-URL map that the UI thread and the task threads both read and write, so it is
	 * only touched through getPath and putPath, which lock on it.
	 */
	private SparseArray<String> hshPaths = new SparseArray<String>();
	private ImageLoaderQueue imgLoader = new ImageLoaderQueue();
	private Activity activity;

	public ImageVehicleAdapter(Activity context, ArrayList<MMPicture> objects) {
		super(context, R.layout.single_row_image, objects);
		activity = context;
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private static class Holder {
		public ImageView image;
	}

	public boolean isEnd() {
		return end;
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
	 * One consumer thread per adapter, started when a view is queued. It keeps looping while
	 * isEnd() is false, and ends once the queue is empty.
	 */
	private class ImageLoaderQueue implements Runnable {
		private LinkedBlockingQueue<View> queue;
		private Thread thread;

		public ImageLoaderQueue() {
			this.queue = new LinkedBlockingQueue<View>();
		}

		/**
		 * Shares this object's lock with the consumer's poll-and-exit block. A view added while
		 * the thread is finishing is therefore either polled by that thread or finds thread null
		 * and starts a new consumer, so no view is left queued without a thread.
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
			while (!isEnd()) {
				try {
					final ImageView view;
					synchronized (this) {
						view = (ImageView) queue.poll();
						if (view == null) {
							thread = null;
							return;
						}
					}
					// getView stored the row position as the view id; it is captured here and
					// passed on so that ImageLoader can later check the view still shows that row.
					final int id = view.getId();
					// Pauses 100 ms per item, so one consumer starts at most about ten ImageLoader
					// tasks a second.
					Thread.sleep(100);
					if (view != null) {
						// The task is created and executed on the UI thread, because
						// AsyncTask.execute is meant to be called there and not from this plain
						// thread.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ImageLoader loader = new ImageLoader();
								loader.execute(view, id);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so each row gets its
		// own Holder and ImageView.
		View view = mInflater.inflate(R.layout.single_row_image, parent, false);
		Holder holder = new Holder();
		holder.image = (ImageView) view.findViewById(R.id.image);
		view.setTag(holder);
		Bitmap bitmap = MMApplication.getInstance().getBitmapFromCache(getItem(position).getUrl());
		// Concatenating with "" stores the text "null" instead of null when the picture has no
		// URL.
		putPath(position, "" + getItem(position).getUrl());

		if (holder.image != null) {
			// The position doubles as the ImageView id, and the loader tasks compare the two
			// before setting a bitmap.
			holder.image.setId(position);
			if (bitmap != null) {
				holder.image.setImageBitmap(bitmap);
			} else {
				holder.image.setImageResource(R.drawable.ic_pic_vehicle);
				// Passes the ImageView and its position, which doInBackground reads back by index.
				new BitmapWorkerTask().execute(holder.image, position);
			}
		}
		return view;
	}

	class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private ImageView view;
		private Bitmap bitmap = null;
		private int position;

		@Override
		protected Bitmap doInBackground(Object... params) {
			try {
				view = (ImageView) params[0];
				position = (Integer) params[1];

				// Checks the cache again because another task may have cached this URL since
				// getView missed it.
				bitmap = MMApplication.getInstance().getBitmapFromCache(getPath(position));
				if (bitmap == null) {
					// Stores the raw URL as the path before queueing, since ImageLoader reads the
					// path and not the item.
					putPath(position, getItem(position).getUrl());
					imgLoader.add(view);
				} else {
					MMApplication.getInstance().addBitmapToCache(getPath(position), bitmap);
				}
			} catch (OutOfMemoryError e) {
			}
			// An OutOfMemoryError is swallowed and bitmap stays null, so the placeholder remains.
			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The id check skips the bitmap when the view has since been given another row's
			// position.
			if (view.getId() == position && bitmap != null && view != null && !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}
	}

	private class ImageLoader extends AsyncTask<Object, String, Bitmap> {

		private ImageView view;
		private Bitmap bitmap = null;
		private int position;

		public ImageLoader() {

		}

		@Override
		protected Bitmap doInBackground(Object... parameters) {

			view = (ImageView) parameters[0];
			position = (Integer) parameters[1];
			bitmap = MMApplication.getInstance().getBitmapFromCache(getPath(position));
			if (bitmap == null) {

				try {
					URL aURL = new URL(getPath(position));
					// Decodes the URL at 600 by 400. If building or reading the URL throws, the
					// same path string is tried with BitmapUtils.readBitmap at 600 by 800, and a
					// second failure leaves bitmap null.
					bitmap = BitmapUtils.readURL(aURL, 600, 400);
				} catch (Exception e) {
					Log.e("MokMok", "Error getting bitmap URL", e);
					try {
						bitmap = BitmapUtils.readBitmap(getPath(position), 600, 800);
					} catch (Exception e1) {
						Log.e("MokMok", "Error getting bitmap", e1);
					}
				}
				// Only a decoded bitmap is cached; a null result is logged and onPostExecute then
				// leaves the view unchanged.
				if (bitmap != null) {
					MMApplication.getInstance().addBitmapToCache(getPath(position), bitmap);
				} else {
					Log.e("MokMok", "No se ha podido cargar la imagen: " + getPath(position));
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (view.getId() == position && bitmap != null && view != null && !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}
	}

}
