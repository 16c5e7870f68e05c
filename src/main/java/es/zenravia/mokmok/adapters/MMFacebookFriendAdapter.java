/*
 * Lists Facebook friends with an upper-cased name and a profile picture, and tapping a row opens
 * the friend's Facebook link through an ACTION_VIEW intent. A cached picture is shown at once.
 * Otherwise getView shows a placeholder and starts BitmapWorkerTask, which queues the view on
 * ImageLoaderQueue's thread, which every 100 ms starts an ImageLoader to download and cache the
 * picture. The ImageView id is set to the row position and hshPaths maps that position to the
 * image URL, which is how the stages find the URL and detect a view rebound to another row. Cache
 * keys are extractId(url), not the URL itself.
 */
package es.zenravia.mokmok.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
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
import es.zenravia.mokmok.model.MMFacebookFriend;
import es.zenravia.mokmok.utils.BitmapUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class MMFacebookFriendAdapter extends ArrayAdapter<MMFacebookFriend> {
    private Activity context;
    /**
     * Accessed from the UI thread and from background tasks, so every read and write goes through
     * getPath and putPath, which lock on the map.
     */
    private SparseArray<String> hshPaths = new SparseArray<String>();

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

    static class ViewHolder {
        public ImageView imgFacebook;
        public TextView txtFriendName;
    }

    public MMFacebookFriendAdapter(Activity context, int textViewResourceId, ArrayList<MMFacebookFriend> items) {
        super(context, textViewResourceId, items);
        this.context = context;
    }


    /**
     * Each adapter instance starts its own loader thread when a view is queued; it ends once the
     * queue is empty.
     */
    private ImageLoaderQueue imgLoader = new ImageLoaderQueue();

    /**
     * Adding a view starts a thread if none is running, and the thread ends when it finds the
     * queue empty.
     */
    private class ImageLoaderQueue implements Runnable {
        private LinkedBlockingQueue<View> queue;
        private Thread thread;

        public ImageLoaderQueue() {
            this.queue = new LinkedBlockingQueue<View>();
        }

        /**
         * Shares this object's lock with the poll-and-clear step in run, so a view added just as
         * the thread stops still gets a thread to take it.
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
                    final ImageView view;
                    synchronized (this) {
                        view = (ImageView) queue.poll();
                        if (view == null) {
                            thread = null;
                            return;
                        }
                    }
                    // The id is the row position set in getView and is passed to ImageLoader as
                    // its lookup key.
                    final int id = view.getId();

                    // Paces the queue at about one view per 100 ms.
                    Thread.sleep(100);

                    if (view != null)
                        context.runOnUiThread(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      ImageLoader loader = new ImageLoader();

                                                      loader.execute(view, id);
                                                  }
                                              }
                        );
                } catch (Exception e) {
                    // Exceptions are printed and the loop continues with the next queued view.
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

            // The key comes from the URL through extractId, so two URLs with the same
            // second-to-last path segment share one cache entry.
            bitmap = MMApplication.getInstance().getBitmapFromCache(extractId(getPath(position)));

            if (bitmap == null) {
                try {
                    // A null or malformed path throws here; the error is logged and bitmap stays
                    // null.
                    bitmap = BitmapUtils.readURL(new URL(getPath(position)), 200, 200);
                } catch (Exception e) {
                    Log.e("MokMok", "Error getting bitmap", e);
                }

                if (bitmap != null) {
                    MMApplication.getInstance().addBitmapToCache(extractId(getPath(position)), bitmap);
                } else {
                    Log.e("MokMok", "No se ha podido cargar la imagen: " + getPath(position));
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A view rebound to another row has a different id, so its bitmap is dropped instead
            // of shown on the wrong row.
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
                // extractId needs the path putPath recorded in getView, which always happens
                // before this task is started.
                bitmap = MMApplication.getInstance().getBitmapFromCache(extractId(getPath(position)));

                if (bitmap == null) {
                    // Refreshes the stored URL from the item before queueing, since ImageLoader
                    // reads it by position.
                    putPath(position, getItem(position).getImageURL());

                    imgLoader.add(view);
                } else {
                    MMApplication.getInstance().addBitmapToCache(extractId(getPath(position)), bitmap);
                }
            } catch (OutOfMemoryError e) {
                //TODO: Borrar memoria y volver a cargar colección.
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
        // A new row is inflated each call and convertView is not reused.
        View rowView = inflater.inflate(R.layout.item_friend, null, true);

        ViewHolder viewHolder = new ViewHolder();
        rowView.setTag(viewHolder);

        viewHolder.imgFacebook = (ImageView) rowView.findViewById(R.id.imgFacebook);
        viewHolder.txtFriendName = (TextView) rowView.findViewById(R.id.txtFriendName);

        Typeface tfBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Bold.ttf");
        viewHolder.txtFriendName.setTypeface(tfBold);

        Typeface tfRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Regular.ttf");

        final MMFacebookFriend friend = getItem(position);

        // A null name is shown as empty text.
        viewHolder.txtFriendName.setText((friend.getName() != null) ? friend.getName().toUpperCase() : "");

        if (friend.getImageURL() != null) {
            // Looked up under the same extractId key that ImageLoader stores under.
            Bitmap bitmap = MMApplication.getInstance().getBitmapFromCache(extractId(friend.getImageURL()));

            putPath(position, getItem(position).getImageURL() + "");

            if (viewHolder.imgFacebook != null) {
                // Ties this view to its row so the async tasks can check it still shows that row.
                viewHolder.imgFacebook.setId(position);

                if (bitmap != null) {
                    viewHolder.imgFacebook.setImageBitmap(bitmap);
                } else {
                    viewHolder.imgFacebook.setImageResource(R.drawable.ic_pic_user);

                    (new BitmapWorkerTask()).execute(viewHolder.imgFacebook, position);
                }
            }
        } else {
            if (viewHolder.imgFacebook != null)
                viewHolder.imgFacebook.setImageResource(R.drawable.ic_pic_user);
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The friend's Facebook value is parsed as a URI; if no app can handle it, the
                    // ActivityNotFoundException is printed and the tap does nothing.
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(friend.getFacebook()));
                    context.startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        return rowView;
    }

    /**
     * Takes the second-to-last '/'-separated part of the lowercased string and prefixes
     * "FBFriend": "a/B/c" gives "FBFriendb". A string with no '/' yields one token, so the index
     * -1 throws ArrayIndexOutOfBoundsException.
     */
    private String extractId(String string) {
        String[] vToken = string.toLowerCase().split("/");
        String value = vToken[vToken.length - 2].toString();

        return "FBFriend" + value;
    }
}
