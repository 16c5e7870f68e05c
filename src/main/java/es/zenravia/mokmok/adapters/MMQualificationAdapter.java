/*
 * Fills list rows for qualifications with name, comment, a day/month/year date, five rating stars
 * and the reviewer's picture, reusing recycled rows through a holder kept in the row's tag. The
 * list passed in is kept in items, and getItem and getCount read from it. Pictures load in three
 * stages: getView shows a cached bitmap or a placeholder and starts a BitmapWorkerTask, which on a
 * cache miss queues the image view on ImageLoaderQueue, whose thread starts one ImageLoader per
 * view on the UI thread to download and cache the picture. Paths are kept per list position, and
 * the image view's id is set to that position so that a download finishing after the row was
 * recycled is not shown.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMQualification;
import es.zenravia.mokmok.utils.BitmapUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class MMQualificationAdapter extends ArrayAdapter<MMQualification> {
    private ArrayList<MMQualification> items;
    /**
     * Maps a list position to its picture URL; accessed through getPath and putPath under a lock
     * on the map because background tasks read and write it.
     */
    private SparseArray<String> hshPaths = new SparseArray<>();
    private ImageLoaderQueue imgLoader = new ImageLoaderQueue();

    /**
     * Kept as an Activity so the queue thread can post to the UI thread.
     */
    private Activity context;

    public MMQualificationAdapter(Activity context, ArrayList<MMQualification> list) {
        super(context, R.layout.item_comments, list.size());
        // Rows are drawn from this list through the overridden getItem and getCount.
        items = list;
        this.context = context;
    }

    public MMQualification getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        ViewHolder viewHolder;

        // Inflate a new row only when there is no view to reuse
        if (rowView == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            viewHolder = new ViewHolder();
            rowView = inflater.inflate(R.layout.item_comments, null, true);
            rowView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) rowView.getTag();


        rowView.setClickable(true);
        rowView.setFocusable(true);

        // The text and star views are looked up on every call, even on a reused row.
        viewHolder.txtCommentName = (TextView) rowView.findViewById(R.id.txtCommentName);
        viewHolder.txtCommentMesssage = (TextView) rowView.findViewById(R.id.txtCommentMesssage);
        viewHolder.txtCommentDate = (TextView) rowView.findViewById(R.id.txtCommentDate);

        viewHolder.star1 = (ImageView) rowView.findViewById(R.id.item_comment_star1);
        viewHolder.star2 = (ImageView) rowView.findViewById(R.id.item_comment_star2);
        viewHolder.star3 = (ImageView) rowView.findViewById(R.id.item_comment_star3);
        viewHolder.star4 = (ImageView) rowView.findViewById(R.id.item_comment_star4);
        viewHolder.star5 = (ImageView) rowView.findViewById(R.id.item_comment_star5);

        // The picture view is looked up only once per holder, because setId below replaces its
        // R.id.imgCommentUser id with the position, and a later findViewById on a recycled row
        // would no longer find it.
        if (viewHolder.imgCommentUser == null)
            viewHolder.imgCommentUser = (ImageView) rowView.findViewById(R.id.imgCommentUser);

        // Fonts are loaded from assets on every call: bold for the name, regular for the message
        // and date.
        Typeface mFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Bold.ttf");
        viewHolder.txtCommentName.setTypeface(mFont);
        mFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Regular.ttf");
        viewHolder.txtCommentMesssage.setTypeface(mFont);
        viewHolder.txtCommentDate.setTypeface(mFont);

        MMQualification item = getItem(position);

        viewHolder.txtCommentName.setText(item.getName());
        viewHolder.txtCommentMesssage.setText(item.getComments());
        // The stored date is treated as milliseconds.
        viewHolder.txtCommentDate.setText(getDate(item.getDate(), true));

        int i = 1;
        while (i <= 5 && !fillStars(item, viewHolder, i)) {
            i++;
        }

        if (item.getPicURL() != null) {
            Bitmap bmp = MMApplication.getInstance() .getBitmapFromCache("" + getItem(position).getPicURL());
            // The URL is stored under the position before the task starts, as both tasks look it
            // up by position. The view's id becomes the position, so if a row showing position 3
            // is reused for position 10, a late download for 3 fails the id check and is not drawn
            // over it.
            putPath(position, "" + getItem(position).getPicURL());

            if (viewHolder.imgCommentUser != null) {
                viewHolder.imgCommentUser.setId(position);
                if (bmp != null) {
                    viewHolder.imgCommentUser.setImageBitmap(bmp);
                } else {
                    viewHolder.imgCommentUser.setImageResource(R.drawable.ic_pic_user);
                    new BitmapWorkerTask().execute(viewHolder.imgCommentUser, position);
                }
            }
        } else {
            // Without a URL the placeholder is set, replacing any picture left by the row's
            // previous position.
            if (viewHolder.imgCommentUser != null)
                viewHolder.imgCommentUser.setImageResource(R.drawable.ic_pic_user);
        }

        View v = rowView.findViewById(R.id.divider);
        // Only the first row shows its divider; the GONE branch hides it again on a recycled row.
        v.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        return rowView;
    }

    /**
     * Formats as dd/MM/yyyy in the default locale; with milliseconds false the value is taken as
     * seconds and multiplied by 1000, e.g. 86400 becomes 86400000 ms.
     */
    private String getDate(long date, boolean milliseconds) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        return dateFormat.format(new Date((milliseconds ? 1 : 1000) * date));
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
     * Sets star i from the single qualification value at two points per star: full at 2i or more,
     * half at 2i-1, off below. A value of 7 gives stars 1 to 3 full, star 4 half and star 5 off;
     * 10 or more fills all five. Returns true only for an index outside 1..5, so getView's loop
     * sets all five.
     */
    private boolean fillStars(MMQualification qData, ViewHolder viewHolder, int i) {
        ImageView view = null;
        switch (i) {
            case 1:
                view = viewHolder.star1;
                break;
            case 2:
                view = viewHolder.star2;
                break;
            case 3:
                view = viewHolder.star3;
                break;
            case 4:
                view = viewHolder.star4;
                break;
            case 5:
                view = viewHolder.star5;
                break;
            default:
                return true;
        }

        if (qData.getQualification() >= i * 2) {
            view.setImageResource(R.drawable.ic_trip_star_plus_on);
            return false;
        } else if (qData.getQualification() >= i * 2 - 1) {
            view.setImageResource(R.drawable.ic_trip_star_plus_half);
            return false;
        } else {
            view.setImageResource(R.drawable.ic_trip_star_plus_off);
            return false;
        }
    }

    static class ViewHolder {
        public TextView txtCommentName;
        public TextView txtCommentMesssage;
        public TextView txtCommentDate;

        private ImageView star1;
        private ImageView star2;
        private ImageView star3;
        private ImageView star4;
        private ImageView star5;

        private ImageView imgCommentUser;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * One consumer thread per adapter, started when a view is queued and ended once the queue is
     * empty. It starts at most one ImageLoader every 100 ms.
     */
    private class ImageLoaderQueue implements Runnable {

        private LinkedBlockingQueue<View> queue;
        private Thread thread;

        public ImageLoaderQueue() {
            queue = new LinkedBlockingQueue<>();
        }

        /**
         * Synchronized with the consumer's empty check, so a view queued just as the thread stops
         * still gets a new thread.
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
                        final ImageView view;
                        synchronized (this) {
                            view = (ImageView) queue.poll();
                            if (view == null) {
                                thread = null;
                                return;
                            }
                        }
                        // The id is read before the pause and travels with the task, so
                        // onPostExecute compares against the position at queue time.
                        final int id = view.getId();
                        Thread.sleep(100);
                        if (view != null) {

                            context.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Created and executed on the UI thread, as AsyncTask expects
                                    // its execute call there.
                                    ImageLoader run = new ImageLoader();
                                    run.execute(view, id);
                                }
                            });

                        }
                    }
                } catch (Exception e) {
                    // Printed, then the outer loop resumes polling; a view taken before the
                    // failure is not loaded.
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Downloads one queued view's picture off the UI thread with bounds 200 and 200, caches it by
     * URL, and sets it only if the view's id still equals the position it was queued with.
     */
    private class ImageLoader extends AsyncTask<Object, String, Bitmap> {

        private Bitmap bitmap = null;
        private ImageView view;
        private int position;

        public ImageLoader() {

        }


        protected Bitmap doInBackground(Object... parameters) {

            view = (ImageView) parameters[0];
            position = (Integer) parameters[1];

            // Checks the cache again, since another row with the same URL may have filled it
            // meanwhile.
            bitmap = MMApplication.getInstance().getBitmapFromCache(getPath(position));

            if (bitmap == null) {

                try {
                    URL url = new URL(getPath(position));
                    bitmap = BitmapUtils.readURL(url, 200, 200);
                } catch (Exception e) {
                    Log.e("MokMok", "Error getting bitmap", e);
                }

                // Only a loaded bitmap is cached, so a failure is tried again when the row is
                // shown again.
                if (bitmap != null)
                    MMApplication.getInstance().addBitmapToCache(getPath(position), bitmap);
                else
                    Log.e("MokMok", "No se ha podido cargar la imagen: " + getPath(position));
            }

            return bitmap;

        }

        protected void onPostExecute(Bitmap bitmap) {
            if ((view.getId() == position) && (bitmap != null) && (view != null) && !isCancelled()) {
                view.setImageBitmap(bitmap);
            }

        }
    }

    /**
     * Started by getView with the view and position: on a cache miss it stores the item's URL and
     * queues the view; on a hit onPostExecute shows the bitmap if the view still holds that
     * position.
     */
    class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

        private Bitmap bitmap = null;
        private ImageView view;
        private int position;


        @Override
        protected Bitmap doInBackground(Object... params) {

            view = (ImageView) params[0];
            position = (Integer) params[1];

            try {
                bitmap = MMApplication.getInstance().getBitmapFromCache(getPath(position));

                if (bitmap == null) {
                    putPath(position, getItem(position).getPicURL());
                    imgLoader.add(view);
                } else {
                    MMApplication.getInstance().addBitmapToCache(getPath(position), bitmap);
                }

            } catch (OutOfMemoryError ignored) {
            }

            // Null on a miss or after an OutOfMemoryError, leaving the placeholder until
            // ImageLoader finishes.
            return bitmap;

        }

        protected void onPostExecute(Bitmap bitmap) {
            if ((view.getId() == position) && (bitmap != null) && (view != null) && !isCancelled()) {
                view.setImageBitmap(bitmap);
            }
        }

    }
}
