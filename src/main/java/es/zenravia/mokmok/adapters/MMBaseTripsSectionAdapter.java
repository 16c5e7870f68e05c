/*
 * Base for a sectioned trip list with one section per day: a header shows the weekday, day, month
 * and year, followed by one row per trip. The constructor flattens the day list into lookup maps
 * once, and the section and row calls then read each day's trip list. A subclass builds each row
 * through initDriverView or initUserView, chosen by whether the signed-in user drives the trip.
 * For row images, BitmapWorkerTask checks the cache, stores the driver or vehicle URL under the
 * view's id and queues the view. The queue thread then starts ImageLoader tasks on the UI thread,
 * and those download and cache the image.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMDayTrip;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.ui.SectionAdapter;
import es.zenravia.mokmok.utils.BitmapUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class MMBaseTripsSectionAdapter extends SectionAdapter {

	/**
	 * Trips keyed by their own id, filled in the constructor.
	 */
	protected SparseArray<MMTrip> hshTripsById = new SparseArray<MMTrip>();
	/**
	 * Trips keyed by a running index across all days; for days with 2 and 3 trips the keys run
	 * from 0 to 4.
	 */
	protected SparseArray<MMTrip> hshTripsByPosition = new SparseArray<MMTrip>();
	protected SparseArray<MMDayTrip> hshDayTrips = new SparseArray<MMDayTrip>();
	/**
	 * Number of days given to the constructor; later changes to that list are not reflected here.
	 */
	protected int sections = 0;
	/**
	 * Image URLs keyed by ImageView id, with vehicle and driver pictures kept in separate maps so
	 * the same id can hold one of each.
	 */
	protected SparseArray<String> hshPathsVehicle = new SparseArray<String>();
	protected SparseArray<String> hshPathsDriver = new SparseArray<String>();
	protected ImageLoaderQueue imgLoader = new ImageLoaderQueue();
	protected Activity activity;

	public MMBaseTripsSectionAdapter(Activity context, int textViewResourceId, ArrayList<MMDayTrip> objects) {
		super();
		this.activity = context;
		sections = objects.size();

		int i = 0;
		int x = 0;
		// x becomes each day's section index, while i keeps counting trips across every day.
		for (MMDayTrip day : objects) {
			hshDayTrips.put(x, day);
			x++;
			for (MMTrip t : day.getTrips()) {
				hshTripsById.put(t.getId(), t);
				hshTripsByPosition.put(i, t);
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
		int rows = 0;
		try {
			// A missing section or trip list throws here and is caught, which gives zero rows.
			rows = hshDayTrips.get(section).getTrips().size();
		} catch (Exception e) {

		}
		return rows;

	}

	@Override
	public Object getRowItem(int section, int row) {
		return hshDayTrips.get(section).getTrips().get(row);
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
		// Always 0, which matches the single header view type.
		return section % 1;
	}

	@Override
	public Object getSectionHeaderItem(int section) {
		return hshDayTrips.get(section);
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		HeaderHolder viewHolder = new HeaderHolder();
		// A new header is inflated on every call and convertView is not reused.
		View rowView = inflater.inflate(R.layout.item_day_list, null, true);
		rowView.setTag(viewHolder);

		viewHolder.txtDay = (TextView) rowView.findViewById(R.id.lblListDay);
		viewHolder.txtDayNumber = (TextView) rowView.findViewById(R.id.lblListDayNumber);
		viewHolder.txtMonth = (TextView) rowView.findViewById(R.id.lblMonth);
		viewHolder.txtYear = (TextView) rowView.findViewById(R.id.lblYear);
		viewHolder.lblDay = (TextView) rowView.findViewById(R.id.lblDay);

		// The first section has nothing above it, so its divider is hidden.
		if (section == 0) {
			rowView.findViewById(R.id.lLayoutDivider).setVisibility(View.GONE);
		}

		Typeface tfBold = Typeface.createFromAsset(activity.getAssets(), "fonts/Sansation_Bold.ttf");
		viewHolder.txtDay.setTypeface(tfBold);
		viewHolder.txtDayNumber.setTypeface(tfBold);
		viewHolder.txtMonth.setTypeface(tfBold);
		viewHolder.txtYear.setTypeface(tfBold);
		viewHolder.lblDay.setTypeface(tfBold);

		MMDayTrip day = (MMDayTrip) getSectionHeaderItem(section);
		Calendar cal = Calendar.getInstance();
		// getDateSelected is read as milliseconds. The day name and month come from the default
		// locale and are upper-cased, and the same day name goes into both txtDay and lblDay.
		cal.setTimeInMillis(day.getDateSelected());

		SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());
		String text = sdfDay.format(cal.getTime()).toUpperCase();
		viewHolder.txtDay.setText(text);
		viewHolder.txtDayNumber.setText("" + cal.get(Calendar.DATE));
		SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM", Locale.getDefault());
		String textMonth = sdfMonth.format(cal.getTime()).toUpperCase();
		viewHolder.txtMonth.setText(textMonth);
		viewHolder.txtYear.setText("" + cal.get(Calendar.YEAR));
		viewHolder.lblDay.setText(text);

		return rowView;
	}

	@Override
	public void onRowItemClick(AdapterView<?> l, View v, int section, int row, long id) {
		super.onRowItemClick(l, v, section, row, id);

	}

	@Override
	public View getRowView(int section, int row, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder viewHolder = new ViewHolder();
		MMTrip trip = (MMTrip) getRowItem(section, row);
		// True for the day's final trip; with 3 trips only row 2 is last.
		boolean isLastRow = (hshDayTrips.get(section).getTrips().size() == row + 1) ? true : false;

		// Compares the driver's id with the signed-in user's id to choose the driver layout or the
		// passenger layout.
		if (trip.getDriver().getId() == MMApplication.getInstance().getUserData().getId()) {
			return initDriverView(convertView, trip, viewHolder, inflater, isLastRow);
		} else {
			return initUserView(convertView, trip, viewHolder, inflater, isLastRow);
		}

	}

	private void clearTripsViews(LinearLayout llItem) {
		// Keeps the first child and removes every later one; a layout with at most one child is
		// left as it is.
		while (llItem.getChildCount() > 1) {
			llItem.removeViewAt(1);
		}
	}

	private String getDate(long date, boolean milisec) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// With milisec true, date is taken as milliseconds; with false it is taken as seconds and
		// multiplied by 1000, so 90 becomes 90,000 ms. The time is formatted in the default time
		// zone.
		return sdf.format(new Date(((milisec) ? 1 : 1000) * date));
	}

	/** The path maps are read by the loader tasks' threads while rows write them, so both go through this lock. */
	protected synchronized String getPath(boolean driver, int id) {
		return driver ? hshPathsDriver.get(id) : hshPathsVehicle.get(id);
	}

	/**
	 * Uses the same lock as getPath, the adapter instance.
	 */
	protected synchronized void putPath(boolean driver, int id, String url) {
		if (driver)
			hshPathsDriver.put(id, url);
		else
			hshPathsVehicle.put(id, url);
	}

	private class ImageLoaderQueue implements Runnable {
		private LinkedBlockingQueue<View> queue;

		private Thread thread;

		public ImageLoaderQueue() {
			this.queue = new LinkedBlockingQueue<View>();
		}

		/**
		 * Adding and the consumer's poll-and-exit share this object's lock. A view added while the
		 * thread is finishing is therefore either polled or starts a new thread.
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
			// This consumer thread exits once the queue is empty. add starts a new one when needed.
			while (true) {
				try {
					final ImageView view;
					synchronized (this) {
						view = (ImageView) queue.poll();
						if (view == null) {
							thread = null;
							return;
						}
					}
					// The view id keys the path maps and is compared again in onPostExecute.
					final int id = view.getId();
					// The 100 ms pause per item limits loader starts to about ten per second.
					Thread.sleep(100);
					if (view != null) {
						// AsyncTask.execute is meant for the UI thread, so the loader is started
						// there.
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

	private class ImageLoader extends AsyncTask<Object, String, Bitmap> {

		private ImageView view;
		private Bitmap bitmap = null;
		private int id;
		private boolean driver;

		public ImageLoader() {

		}

		@Override
		protected Bitmap doInBackground(Object... parameters) {

			view = (ImageView) parameters[0];
			id = (Integer) parameters[1];
			// The tag holds the driver flag that BitmapWorkerTask set before queueing; it chooses
			// which path map is read.
			driver = (Boolean) view.getTag();
			bitmap = MMApplication.getInstance().getBitmapFromCache(
					getPath(driver, id));
			if (bitmap == null) {
				try {
					URL aURL = new URL(getPath(driver, id));
					// Decodes at 600 by 400. Any exception is logged and leaves bitmap null, and a
					// null result is then logged instead of cached.
					bitmap = BitmapUtils.readURL(aURL, 600, 400);
				} catch (Exception e) {
					Log.e("MokMok", "Error getting bitmap", e);
				}
				if (bitmap != null) {
					MMApplication.getInstance().addBitmapToCache(
							getPath(driver, id), bitmap);
				} else {
					Log.e("MokMok",
							"No se ha podido cargar la imagen: "
									+ (getPath(driver, id)));
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Skips the bitmap when the view's id no longer matches, meaning the view now shows
			// another row.
			if (view.getId() == id && bitmap != null && view != null && !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Builds a row for a trip the signed-in user drives; last says whether the row is the day's
	 * final trip.
	 */
	protected abstract View initDriverView(View vItem, MMTrip trip, ViewHolder viewHolder,
			LayoutInflater currentInflater, boolean last);

	/**
	 * Builds a row for a trip someone else drives, with the same meaning of last.
	 */
	protected abstract View initUserView(View vItem, MMTrip trip, ViewHolder viewHolder, LayoutInflater mInflater,
			boolean last);

	class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private ImageView view;
		private Bitmap bitmap = null;
		private int id;

		@Override
		protected Bitmap doInBackground(Object... params) {
			try {
				view = (ImageView) params[0];
				id = (Integer) params[1];
				MMTrip trip = (MMTrip) params[2];
				boolean driver = (Boolean) params[3];
				// Checks the cache again off the UI thread before queueing a download.
				bitmap = MMApplication.getInstance().getBitmapFromCache(
						getPath(driver, id));
				if (bitmap == null) {
					// Stores either the driver's picture URL or the vehicle's first picture URL
					// under this view's id.
					putPath(driver, id, driver ? trip.getDriver().getUrl() : trip.getVehicle().getPicList().get(0).getUrl());

					// The flag rides on the view tag because the queue carries only views;
					// ImageLoader reads it back.
					view.setTag(Boolean.valueOf(driver));
					imgLoader.add(view);
				} else {
					MMApplication.getInstance().addBitmapToCache(
							getPath(driver, id), bitmap);
				}
			} catch (OutOfMemoryError e) {
			}
			// An OutOfMemoryError is swallowed, leaving bitmap null so that nothing is set.
			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (view.getId() == id && bitmap != null && view != null && !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Holds the row's view references, passed to initDriverView and initUserView.
	 */
	static class ViewHolder {
		public ImageView imgDriver;
		public TextView time;

		public TextView name;
		public TextView txtState;
		public TextView txtAge;
		public ImageView imgStar1;
		public ImageView imgStar2;
		public ImageView imgStar3;
		public ImageView imgStar4;
		public ImageView imgStar5;
		public ImageView imgFacebook;

		public TextView place;
		public TextView price;
		public TextView passengers;
		public ImageView imgVehicle;
		public TextView vehicle;
		public TextView driver;
		public ImageView imgCalendar;
	}

	static class HeaderHolder {
		public TextView txtDay;
		public TextView txtDayNumber;
		public TextView txtMonth;
		public TextView txtYear;
		public LinearLayout llItem;
		public TextView lblDay;
	}
}
