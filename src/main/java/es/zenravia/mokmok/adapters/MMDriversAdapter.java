/*
 * Shows drivers in a list: each row gets the driver's name in upper case, a Facebook mark, an age,
 * five rating stars and a photo, and tapping the row opens InfoDriverActivity with the driver as
 * JSON. A photo is taken from the application-wide bitmap cache when present. Otherwise a
 * placeholder is shown and loading passes through three stages: BitmapWorkerTask rechecks the
 * cache off the UI thread, ImageLoaderQueue's single thread hands on one queued view every 100 ms,
 * and ImageLoader downloads and caches the bitmap. Positions link the stages, because getView sets
 * the row's ImageView id to its position and records that position's image URL in hshPaths.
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
import es.zenravia.mokmok.activities.InfoDriverActivity;
import es.zenravia.mokmok.model.MMDriver;
import es.zenravia.mokmok.utils.BitmapUtils;
import es.zenravia.mokmok.utils.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;

public class MMDriversAdapter extends ArrayAdapter<MMDriver> {
    private Activity context;
    /**
     * Position-to-URL map read and written from the UI thread and from AsyncTask worker threads,
     * so every access goes through getPath and putPath, which lock on the map itself.
     */
    private SparseArray<String> hshPaths = new SparseArray<String>();

    /**
     * Attached to the row as its tag, but getView builds a fresh one on each call rather than
     * reading it back.
     */
    static class ViewHolder {
        public ImageView imgDriver;
        public ImageView imgDriverFacebook;
        public TextView txtDriverName;
        public TextView txtDriverAge;
        public ImageView imgStar1;
        public ImageView imgStar2;
        public ImageView imgStar3;
        public ImageView imgStar4;
        public ImageView imgStar5;
    }

    public MMDriversAdapter(Activity context, int textViewResourceId, ArrayList<MMDriver> items) {
        super(context, textViewResourceId, items);
        this.context = context;
    }

    /**
     * Returns null for a position that putPath has not recorded.
     */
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
     * Set in a field initializer, so every adapter instance has its own loader thread, started
     * when a view is queued and ended once the queue is empty.
     */
    private ImageLoaderQueue imgLoader = new ImageLoaderQueue();

    private class ImageLoaderQueue implements Runnable {
        /**
         * Holds the ImageViews waiting for download, in the order BitmapWorkerTask added them.
         */
        private LinkedBlockingQueue<View> queue;
        private Thread thread;

        public ImageLoaderQueue() {
            this.queue = new LinkedBlockingQueue<View>();
        }

        /**
         * Both add and the poll-then-clear step in run lock this object, so a view added while the
         * thread finds the queue empty is either polled by that thread or sees thread as null and
         * starts a new one; no queued view is left without a thread.
         */
        public synchronized void add(View view) {
            queue.add(view);

            // start thread
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        }

        public void run() {
            while (true) {
                try {
                    // Takes the next view BitmapWorkerTask queued; the thread ends when none is
                    // left.
                    final ImageView view;
                    synchronized (this) {
                        view = (ImageView) queue.poll();
                        if (view == null) {
                            thread = null;
                            return;
                        }
                    }
                    // getView set the id to the row position, so this id is the key ImageLoader
                    // uses to look up the URL in hshPaths.
                    final int id = view.getId();

                    // Spaces out the loads: with ten views queued, the last is handed on about a
                    // second after the first.
                    Thread.sleep(100);

                    if (view != null)
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader loader = new ImageLoader();

                                loader.execute(view, id);
                            }
                        });
                } catch (Exception e) {
                    // Any exception, including an interrupted sleep, is printed and the loop goes
                    // on with the next view.
                    e.printStackTrace();
                }
            }
        }
    }

    private class ImageLoader extends AsyncTask<Object, String, Bitmap> {
        private Bitmap bitmap = null;

        private ImageView view;

        private int position;

        @Override
        protected Bitmap doInBackground(Object... parameters) {
            view = (ImageView) parameters[0];
            position = (Integer) parameters[1];

            // The cache is checked again because another task may have loaded the same URL since
            // the view was queued.
            bitmap = MMApplication.getInstance().getBitmapFromCache(getPath(position));

            if (bitmap == null) {
                try {
                    // A null or malformed path makes the URL constructor throw, which is logged,
                    // and bitmap stays null.
                    bitmap = BitmapUtils.readURL(new URL(getPath(position)), 200, 200);
                } catch (Exception e) {
                    Log.e("MokMok", "Error getting bitmap", e);
                }

                if (bitmap != null) {
                    // Stored under the URL string, the same key getView looks up, so later binds
                    // of this row skip the download.
                    MMApplication.getInstance().addBitmapToCache(getPath(position), bitmap);
                } else {
                    Log.e("MokMok", "No se ha podido cargar la imagen: " + getPath(position));
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A recycled view gets a new id when it is bound to another row, so a mismatch means
            // the bitmap belongs to a row no longer shown and it is dropped.
            if ((view.getId() != position) || (bitmap == null))
                return;

            if (view != null && !this.isCancelled())
                view.setImageBitmap(bitmap);
        }
    }

    class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private ImageView view;

        private int position;

        private Bitmap bitmap = null;

        @Override
        protected Bitmap doInBackground(Object... params) {
            view = (ImageView) params[0];

            position = (Integer) params[1];

            try {
                bitmap = MMApplication.getInstance().getBitmapFromCache(getPath(position));

                if (bitmap == null) {
                    // Records the URL from the item so ImageLoader can read it by position, and
                    // hands the view to the single loader thread instead of downloading here.
                    putPath(position, getItem(position).getUrl());

                    imgLoader.add(view);
                } else {
                    // A cache hit is stored again under the same key and returned, so
                    // onPostExecute shows it at once.
                    MMApplication.getInstance().addBitmapToCache(getPath(position), bitmap);
                }
            } catch (OutOfMemoryError e) {
                //TODO: Borrar memoria y volver a cargar coleccion.
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if ((view.getId() != position) || (bitmap == null))
                return;

            if (view != null && !this.isCancelled())
                view.setImageBitmap(bitmap);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on each call and convertView is not reused, so each row gets its
        // own ViewHolder and click listener.
        View rowView = inflater.inflate(R.layout.item_driver, null, true);

        ViewHolder viewHolder = new ViewHolder();
        rowView.setTag(viewHolder);

        viewHolder.imgDriver = (ImageView) rowView.findViewById(R.id.imgDriver);
        viewHolder.txtDriverName = (TextView) rowView.findViewById(R.id.txtUserName);
        viewHolder.txtDriverAge = (TextView) rowView.findViewById(R.id.txtDriverAge);
        viewHolder.imgDriverFacebook = (ImageView) rowView.findViewById(R.id.imgDriverFacebook);

        viewHolder.imgStar1 = (ImageView) rowView.findViewById(R.id.item_trip_star1);
        viewHolder.imgStar2 = (ImageView) rowView.findViewById(R.id.item_trip_star2);
        viewHolder.imgStar3 = (ImageView) rowView.findViewById(R.id.item_trip_star3);
        viewHolder.imgStar4 = (ImageView) rowView.findViewById(R.id.item_trip_star4);
        viewHolder.imgStar5 = (ImageView) rowView.findViewById(R.id.item_trip_star5);

        // Both fonts are loaded from the app's assets on each call.
        Typeface tfBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Bold.ttf");
        viewHolder.txtDriverName.setTypeface(tfBold);
        viewHolder.txtDriverAge.setTypeface(tfBold);

        Typeface tfRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Regular.ttf");

        MMDriver driver = getItem(position);

        // A null name shows as empty text.
        viewHolder.txtDriverName.setText((driver.getName() != null) ? driver.getName().toUpperCase() : "");

        // The Facebook mark is shown only for a non-null, non-empty value and removed from layout
        // otherwise.
        if ((driver.getFacebook() != null) && (!driver.getFacebook().isEmpty()))
            viewHolder.imgDriverFacebook.setVisibility(View.VISIBLE);
        else
            viewHolder.imgDriverFacebook.setVisibility(View.GONE);

        // Birthday is a time in milliseconds; a null, zero or negative value leaves the age text
        // as the layout inflated it.
        if ((driver.getBirthday() != null) && (driver.getBirthday() > 0)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(driver.getBirthday());

            // Calendar.MONTH is zero-based (January is 0) and is passed to Utils.getAge unchanged.
            int age = Utils.getAge(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            viewHolder.txtDriverAge.setText(age + "");
        }

        // fillStars returns true only for an index outside 1 to 5, so this loop fills all five
        // stars.
        for (int i = 1; i <= 5; i++) {
            if (fillStars(driver, viewHolder, i)) {
                break;
            }
        }

        if (driver.getUrl() != null) {
            // Concatenating "" turns the URL into the String key that ImageLoader later caches
            // under.
            Bitmap bitmap = MMApplication.getInstance().getBitmapFromCache(getItem(position).getUrl() + "");

            putPath(position, getItem(position).getUrl() + "");

            if (viewHolder.imgDriver != null) {
                // The id marks which row this view shows, and the async tasks compare it against
                // their position before setting a bitmap.
                viewHolder.imgDriver.setId(position);

                if (bitmap != null) {
                    viewHolder.imgDriver.setImageBitmap(bitmap);
                } else {
                    // The placeholder stays until a task sets the real bitmap.
                    viewHolder.imgDriver.setImageResource(R.drawable.ic_pic_user);

                    (new BitmapWorkerTask()).execute(viewHolder.imgDriver, position);
                }
            }
        } else {
            // A driver with no URL always shows the placeholder and starts no task.
            if (viewHolder.imgDriver != null)
                viewHolder.imgDriver.setImageResource(R.drawable.ic_pic_user);
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), InfoDriverActivity.class);
                // The driver is passed as JSON text under the "driver" key.
                i.putExtra("driver", getItem(position).toJSONData().toString());
                getContext().startActivity(i);
            }
        });

        return rowView;
    }

    /**
     * Star i is full when the qualification is at least 2i, half when it is at least 2i-1, and
     * empty otherwise; for qualification 7, stars 1 to 3 are full (7 ≥ 2, 4, 6), star 4 is half (7
     * ≥ 7) and star 5 is empty.
     */
    private boolean fillStars(MMDriver driver, ViewHolder viewHolder, int i) {

        ImageView imgStar = null;
        switch (i) {
            case 1:
                imgStar = viewHolder.imgStar1;
                break;

            case 2:
                imgStar = viewHolder.imgStar2;
                break;

            case 3:
                imgStar = viewHolder.imgStar3;
                break;

            case 4:
                imgStar = viewHolder.imgStar4;
                break;

            case 5:
                imgStar = viewHolder.imgStar5;
                break;

            default:
                // Any index outside 1 to 5 sets no star and tells the caller to stop.
                return true;
        }


        if (driver.getQualification() >= (i * 2)) {
            imgStar.setImageResource(R.drawable.ic_trip_star_plus_on);
        } else if (driver.getQualification() >= ((i * 2) - 1)) {
            imgStar.setImageResource(R.drawable.ic_trip_star_plus_half);
        } else {
            imgStar.setImageResource(R.drawable.ic_trip_star_plus_off);
        }
        return false;
    }
}
