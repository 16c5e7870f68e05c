/*
 * Fills list rows for a trip's passengers: each row shows name, a Facebook marker, age, five
 * rating stars, optional origin and destination stop cities and a profile picture, and clicking a
 * row opens QualifyPassengerActivity for a result. Pictures load in three stages: getView shows a
 * cached bitmap or a placeholder and starts a BitmapWorkerTask, which on a cache miss hands the
 * image view to the shared ImageLoaderQueue, whose thread starts one ImageLoader per view on the
 * UI thread to download and cache the picture. The stages share hshPathsPassenger, which maps a
 * user id to a picture URL, and use the image view's id, set to the user id, to tell whether a
 * finished download still belongs to that view. The context must be an Activity, since it is cast
 * for the inflater, assets, UI-thread posting and startActivityForResult.
 */
package es.zenravia.mokmok.adapters;

import android.app.Activity;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.activities.PassengersActivity;
import es.zenravia.mokmok.activities.QualifyPassengerActivity;
import es.zenravia.mokmok.model.MMPassengerExtended;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMTripData;
import es.zenravia.mokmok.utils.BitmapUtils;
import es.zenravia.mokmok.utils.Utils;

import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class MMPassengerExtendedAdapter extends ArrayAdapter<MMPassengerExtended> {

    /**
     * Maps a user id to that user's picture URL; getView and BitmapWorkerTask write it and both
     * image tasks read it, so every access goes through getPath or putPath, which lock on this map
     * because those tasks run off the UI thread. Passengers with the same user id share one entry.
     */
    protected SparseArray<String> hshPathsPassenger = new SparseArray<>();
    /**
     * Created with the adapter. Its consumer thread starts when a view is queued and ends once
     * the queue is empty.
     */
    protected ImageLoaderQueue imgLoader = new ImageLoaderQueue();
    /**
     * Supplies the stop list that a passenger's start and end indexes point into.
     */
    private MMTripData trip;
    /**
     * Sent with the passenger to QualifyPassengerActivity when a row is clicked.
     */
    private int tripId;

    public MMPassengerExtendedAdapter(Context context, int resource, int tripId, List<MMPassengerExtended> passengers, MMTripData trip) {
        super(context, resource, passengers);
        this.tripId = tripId;
        this.trip = trip;
    }


    /**
     * Builds every row through initView with a new holder; the last flag is true only for the
     * final position, e.g. position 4 of 5 items, and turns on that row's divider.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        ViewHolder viewHolder = new ViewHolder();
        final MMPassengerExtended passenger = getItem(position);
        return initView(convertView, passenger, viewHolder, inflater, getCount() == position + 1);
    }

    /**
     * A new row is inflated from item_request on every call, so nothing from an earlier row
     * carries over; the holder is attached as the tag and filled by lookups in that row.
     */
    protected View initView(View convertView, MMPassengerExtended passenger, ViewHolder holder, LayoutInflater inflater, boolean last) {

        View rowView = convertView;

        rowView = inflater.inflate(R.layout.item_request, null, true);

        rowView.setTag(holder);

        holder.name = (TextView) rowView.findViewById(R.id.txtPassengerName);
        holder.imgFacebook = (ImageView) rowView.findViewById(R.id.imgPassengerFacebook);
        holder.txtAge = (TextView) rowView.findViewById(R.id.txtPassengerAge);
        holder.txtPassengerOrigin = (TextView) rowView.findViewById(R.id.txtPassengerOrigin);
        holder.txtPassengerDestination = (TextView) rowView.findViewById(R.id.txtPassengerDestination);
        holder.imgPassenger = (ImageView) rowView.findViewById(R.id.imgPassenger);

        holder.imgStar1 = (ImageView) rowView.findViewById(R.id.item_trip_star1);
        holder.imgStar2 = (ImageView) rowView.findViewById(R.id.item_trip_star2);
        holder.imgStar3 = (ImageView) rowView.findViewById(R.id.item_trip_star3);
        holder.imgStar4 = (ImageView) rowView.findViewById(R.id.item_trip_star4);
        holder.imgStar5 = (ImageView) rowView.findViewById(R.id.item_trip_star5);

        holder.lLayoutPassengerButtons = rowView.findViewById(R.id.lLayoutPassengerButtons);
        holder.lLayoutPassengerCancel = rowView.findViewById(R.id.lLayoutPassengerCancel);
        holder.lLayoutPassengerConfirm = rowView.findViewById(R.id.lLayoutPassengerConfirm);
        holder.txtPassengerCancel = (TextView) rowView.findViewById(R.id.txtPassengerCancel);
        holder.txtPassengerConfirm = (TextView) rowView.findViewById(R.id.txtPassengerConfirm);
        // The action buttons are looked up but hidden in every row.
        holder.lLayoutPassengerButtons.setVisibility(View.GONE);

        holder.name.setText(passenger.getUser().getName().toUpperCase());
        if (passenger.getUser().getFacebook() != null && !passenger.getUser().getFacebook().isEmpty()) {
            holder.imgFacebook.setVisibility(View.VISIBLE);
        } else {
            holder.imgFacebook.setVisibility(View.GONE);
        }

        // Age is shown only for a positive birthday in milliseconds; otherwise txtAge keeps the
        // layout's text.
        if (passenger.getUser().getBirthday() != null && passenger.getUser().getBirthday() > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(passenger.getUser().getBirthday());
            int age = Utils.getAge(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            holder.txtAge.setText("" + age);
        }

        if (last) {
            View vDivider = rowView.findViewById(R.id.vDivider);
            vDivider.setVisibility(View.VISIBLE);
        }

        // fillStars returns false for each index from 1 to 5, so this loop sets all five star
        // images.
        int i = 1;
        while (i <= 5 && !fillStars(passenger, holder, i)) {
            i++;
        }

        // A passenger without a picture keeps the layout's image. The URL is stored under the user
        // id before any task starts, because both tasks look it up by that id.
        if (passenger.getUser().getPicture() != null) {
            Bitmap bitmapDriver = MMApplication.getInstance().getBitmapFromCache(passenger.getUser().getPicture().getUrl());
            putPath(passenger.getUser().getId(), "" + passenger.getUser().getPicture().getUrl());

            if (holder.imgPassenger != null) {
                // The view's id becomes the user id; the image tasks read it back later to check
                // that the view still shows this passenger before setting a bitmap.
                holder.imgPassenger.setId(passenger.getUser().getId());
                if (bitmapDriver != null) {
                    holder.imgPassenger.setImageBitmap(bitmapDriver);
                } else {
                    holder.imgPassenger.setImageResource(R.drawable.ic_pic_user);
                    // On a cache miss the placeholder stays until the download finishes; the task
                    // gets the view, the id and the passenger in that order, matching the casts in
                    // doInBackground.
                    new BitmapWorkerTask().execute(holder.imgPassenger, passenger.getUser().getId(), passenger);
                }
            }
        }

        // An index of 0 skips the line and leaves the view as the layout sets it; any other index
        // is looked up in the trip's stops, whose items are cast to MMPoint for the city name.
        if (passenger.getStartIndex() != 0) {
            holder.txtPassengerOrigin.setVisibility(View.VISIBLE);
            holder.txtPassengerOrigin.setText(String.format(getContext().getString(R.string.requests_origin), ((MMPoint) trip.getStops().get(passenger.getStartIndex())).getCity()));
        }

        if (passenger.getEndIndex() != 0) {
            holder.txtPassengerDestination.setVisibility(View.VISIBLE);
            holder.txtPassengerDestination.setText(String.format(getContext().getString(R.string.requests_destination), ((MMPoint) trip.getStops().get(passenger.getEndIndex())).getCity()));
        }

        // Both faces are loaded from assets on every row: regular for age, origin and destination,
        // bold for the name.
        Typeface font = Typeface.createFromAsset(((Activity) getContext()).getAssets(), "fonts/Sansation_Regular.ttf");
        holder.txtAge.setTypeface(font);
        holder.txtPassengerOrigin.setTypeface(font);
        holder.txtPassengerDestination.setTypeface(font);
        font = Typeface.createFromAsset(((Activity) getContext()).getAssets(), "fonts/Sansation_Bold.ttf");
        holder.name.setTypeface(font);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back to the hosting activity's onActivityResult with request
                // code PassengersActivity.REQUEST_CODE_QUALIFY. The passenger is sent as a JSON string.
                Intent i = new Intent(((Activity) getContext()).getApplicationContext(), QualifyPassengerActivity.class);
                i.putExtra("passenger", passenger.toJsonData().toString());
                i.putExtra("tripId", tripId);
                ((Activity) MMPassengerExtendedAdapter.this.getContext()).startActivityForResult(i, PassengersActivity.REQUEST_CODE_QUALIFY);
            }
        });

        return rowView;
    }

    /**
     * Reads and writes of the path map are locked on the map, as they come from the UI thread and
     * from AsyncTask and queue threads.
     */
    private String getPath(int id) {
        synchronized (hshPathsPassenger) {
            return hshPathsPassenger.get(id);
        }
    }

    private void putPath(int id, String url) {
        synchronized (hshPathsPassenger) {
            hshPathsPassenger.put(id, url);
        }
    }

    /**
     * Sets star i from the average of the three ratings, using integer division, at two points per
     * star: full at 2i or more, half at 2i-1, off below. For ratings 7, 8 and 8 the average is
     * 23/3 = 7, so stars 1 to 3 are full, star 4 is half and star 5 is off. With no rating data
     * every star is off. Returns true only for an index outside 1..5.
     */
    private boolean fillStars(MMPassengerExtended passenger, ViewHolder holder, int i) {
        ImageView view = null;
        switch (i) {
            case 1:
                view = holder.imgStar1;
                break;
            case 2:
                view = holder.imgStar2;
                break;
            case 3:
                view = holder.imgStar3;
                break;
            case 4:
                view = holder.imgStar4;
                break;
            case 5:
                view = holder.imgStar5;
                break;
            default:
                return true;
        }

        if (passenger.getqData() == null) {
            view.setImageResource(R.drawable.ic_trip_star_plus_off);
            return false;
        } else {
            int qualification = (passenger.getqData().getQualif1() + passenger.getqData().getQualif2() + passenger.getqData().getQualif3()) / 3;
            if (qualification >= i * 2) {
                view.setImageResource(R.drawable.ic_trip_star_plus_on);
                return false;
            } else if (qualification >= i * 2 - 1) {
                view.setImageResource(R.drawable.ic_trip_star_plus_half);
                return false;
            } else {
                view.setImageResource(R.drawable.ic_trip_star_plus_off);
                return false;
            }
        }
    }

    /**
     * Consumer thread that turns queued image views into ImageLoader tasks. The thread starts
     * when a view is queued and ends once the queue is empty.
     */
    private class ImageLoaderQueue implements Runnable {

        /**
         * Holds image views waiting for a download; each view carries the user id as its view id.
         */
        private LinkedBlockingQueue<View> queue;
        /**
         * The running consumer, or null when none runs; read and written only while holding this
         * object's lock.
         */
        private Thread thread;

        public ImageLoaderQueue() {
            queue = new LinkedBlockingQueue<>();
        }

        /**
         * Locks this queue so that adding a view cannot interleave with the consumer's empty check
         * and clearing of thread; otherwise a view added just after the consumer found the queue
         * empty would wait with no thread to take it.
         */
        public synchronized void add(View view) {
            queue.add(view);
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        }

        public void run() {
            // Keep consuming the queue even after an error
            while (true) {
                try {
                    while (true) {
                        // Takes the next queued view; the thread ends when none is left. The id
                        // is read here and travels with the task.
                        final ImageView view;
                        synchronized (this) {
                            view = (ImageView) queue.poll();
                            if (view == null) {
                                thread = null;
                                return;
                            }
                        }
                        final int id = view.getId();
                        // Spaces out the loader starts by 100 ms per view.
                        Thread.sleep(100);
                        if (view != null) {
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                public void run() {
                                    // The loader is created and executed on the UI thread, as
                                    // AsyncTask expects its execute call there.
                                    ImageLoader run = new ImageLoader();
                                    run.execute(view, id);
                                }
                            });

                        }
                    }
                } catch (Exception e) {
                    // The exception is printed and the outer loop resumes polling; if it came
                    // during the sleep, the view already taken is not loaded.
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Downloads the picture for one queued view off the UI thread; its parameters are the view and
     * the user id, and it sets the bitmap only if the view still shows that user.
     */
    private class ImageLoader extends AsyncTask<Object, String, Bitmap> {

        private Bitmap bitmap = null;
        private ImageView view;
        private int id;

        public ImageLoader() {

        }


        protected Bitmap doInBackground(Object... parameters) {

            view = (ImageView) parameters[0];
            id = (Integer) parameters[1];

            // Checks the cache again, since another row with the same URL may have filled it after
            // this view was queued.
            bitmap = MMApplication.getInstance().getBitmapFromCache(getPath(id));

            if (bitmap == null) {

                try {
                    URL url = new URL(getPath(id));
                    // Reads the picture with the bounds 600 and 400 passed to BitmapUtils.readURL;
                    // any exception, including one from building the URL, is logged and leaves
                    // bitmap null.
                    bitmap = BitmapUtils.readURL(url, 600, 400);
                } catch (Exception e) {
                    Log.e("MokMok", "Error getting bitmap", e);
                }

                // Only a loaded bitmap is cached, keyed by the URL, so a failed download is tried
                // again the next time the row is shown.
                if (bitmap != null)
                    MMApplication.getInstance().addBitmapToCache(getPath(id), bitmap);
                else
                    Log.e("MokMok", "No se ha podido cargar la imagen: " + getPath(id));
            }

            return bitmap;

        }

        protected void onPostExecute(Bitmap bitmap) {
            // The id check skips the bitmap if the view has since been given another user's id.
            if ((view.getId() == id) && (bitmap != null) && (view != null) && !isCancelled()) {
                view.setImageBitmap(bitmap);
            }

        }
    }

    /**
     * First stage of picture loading, started from getView with the view, user id and passenger:
     * on a cache miss it records the URL and queues the view for ImageLoader, and on a hit
     * onPostExecute shows the bitmap.
     */
    class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

        private Bitmap bitmap = null;
        private ImageView view;
        private int id;


        @Override
        protected Bitmap doInBackground(Object... params) {

            view = (ImageView) params[0];
            id = (Integer) params[1];
            MMPassengerExtended passenger = (MMPassengerExtended) params[2];

            try {
                bitmap = MMApplication.getInstance().getBitmapFromCache(getPath(id));

                if (bitmap == null) {
                    putPath(id, passenger.getUser().getPicture().getUrl());
                    imgLoader.add(view);
                } else {
                    // On a hit the bitmap is stored again under the same URL key.
                    MMApplication.getInstance().addBitmapToCache(getPath(id), bitmap);
                }

            } catch (OutOfMemoryError ignored) {
            }

            // Null on a miss or after an OutOfMemoryError, so onPostExecute leaves the
            // placeholder.
            return bitmap;

        }

        protected void onPostExecute(Bitmap bitmap) {
            if ((view.getId() == id) && (bitmap != null) && (view != null) && !isCancelled()) {
                view.setImageBitmap(bitmap);
            }
        }

    }

    static class HeaderHolder {
        public LinearLayout llItem;
        public TextView lblTitle;
    }

    /**
     * Views of one row; a new holder is made on each getView call and stored as the row's tag.
     */
    static class ViewHolder {
        public ImageView imgFacebook;
        public TextView name;
        public TextView txtAge;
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
        public TextView txtPassengerOrigin;
        public TextView txtPassengerDestination;
    }

}
