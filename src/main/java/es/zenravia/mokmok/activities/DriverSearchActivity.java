/*
 * Searches drivers by the text the user types and shows the matches in a list, or an empty-results
 * message when there are none. A search starts from the keyboard's Enter or Done action or from
 * the search icon, and only when at least three characters are entered. If user data is present,
 * SearchDriversTask shows the loading overlay, calls the REST search in the background, and passes
 * the returned list to loadDrivers, or the error code to showError. If no user data is present,
 * the empty message is shown directly.
 */
package es.zenravia.mokmok.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMDriversAdapter;
import es.zenravia.mokmok.model.MMDriver;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;

/**
 * The Class DriverSearchActivity.
 */
public class DriverSearchActivity extends BaseFragmentActivity {

    /** The list. */
    private ListView list;

    /** The img loading. */
    private ImageView imgLoading;

    /** The driver list. */
    private ArrayList<MMDriver> driverList;

    /** The m adapter. */
    private MMDriversAdapter mAdapter;

    /** The txt search drivers empty. */
    private TextView txtSearchDriversEmpty;

    /** The edt search driver. */
    private EditText edtSearchDriver;

    /** The img search driver. */
    private ImageView imgSearchDriver;

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    /**
     * On create
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the title is written because the title view is looked up in it.
        this.setContentView(R.layout.activity_drivers_search);

        ((TextView) this.findViewById(R.id.txtTitle)).setText(this.getString(R.string.drivers_search_title));

        driverList = new ArrayList<MMDriver>();

        // Each opening of this screen sends an analytics event.
        MMApplication.getInstance().sendGoogleAnalyticsTrack("Búsqueda de conductores");

    }

    /*
     * (non-Javadoc)
     * 
     * @see es.zenravia.mokmok.activities.BaseFragmentActivity#initComponents()
     */
    @Override
    protected void initComponents() {
        super.initComponents();

        // The menu icon is hidden and the back arrow shown, since this screen only leads back.
        findViewById(R.id.imgMenu).setVisibility(View.GONE);
        findViewById(R.id.imgBack).setVisibility(View.VISIBLE);

        this.list = (ListView) findViewById(R.id.listSearchDrivers);

        imgLoading = (ImageView) findViewById(R.id.imgLoading);

        txtSearchDriversEmpty = (TextView) findViewById(R.id.txtSearchDriversEmpty);

        // Search edition text
        edtSearchDriver = (EditText) findViewById(R.id.edtSearchDriver);

        // Set fonts
        Typeface face = Typeface.createFromAsset(this.getAssets(), "fonts/Sansation_Bold.ttf");
        ((TextView) this.findViewById(R.id.txtTitle)).setTypeface(face);

        // The regular face is shared by the empty message, the search box and the step hint.
        face = Typeface.createFromAsset(this.getAssets(), "fonts/Sansation_Regular.ttf");
        txtSearchDriversEmpty.setTypeface(face);
        edtSearchDriver.setTypeface(face);
        ((TextView) findViewById(R.id.txtSearchDriverStep1)).setTypeface(face);

    }

    /*
     * (non-Javadoc)
     * 
     * @see es.zenravia.mokmok.activities.BaseFragmentActivity#initListeners()
     */
    @Override
    protected void initListeners() {
        super.initListeners();

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden before leaving so it does not stay open over the previous
                // screen.
                hideInputMethod();
                onBackPressed();
            }
        });

        edtSearchDriver.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // A search starts either on an Enter key-down event or on the IME Done action,
                // whichever the keyboard sends.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    attemptSearchDrivers();
                }

                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }

        });

        ((ImageView) findViewById(R.id.imgSearchDriver)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptSearchDrivers();
            }
        });

    }

    /**
     * Attempt search drivers.
     */
    private void attemptSearchDrivers() {
        // Reset errors.
        edtSearchDriver.setError(null);

        // Check if it's filled and with enough characters
        if (edtSearchDriver.getText().length() > 2) {
            // The query needs at least three characters, so "ab" shows the length error and
            // refocuses the field, while "abc" starts the search.
            hideInputMethod();
            populateObjectList();
        } else {
            // There was an error; dont perform the search and focus
            // the form field with an error.
            edtSearchDriver.setError(getString(R.string.error_search_lenght));
            edtSearchDriver.requestFocus();
        }
    }

    /**
     * Hide keyboard.
     */
    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtSearchDriver.getWindowToken(), 0);
    }

    /**
     * Starts the driver search.
     */
    protected void populateObjectList() {
        try {
            if (MMApplication.getInstance().getUserData() != null) {
                // From API 11 the task runs on the pool executor; older platforms fall back to
                // plain execute().
                if (Build.VERSION.SDK_INT >= 11) {
                    new SearchDriversTask().executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new SearchDriversTask().execute((Void) null);
                }
            }

            // there's no user
            else {
                // Without user data no request is made: the overlay is cleared and the list area
                // is shown with only the empty message.
                lockView(false);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        findViewById(R.id.lLayoutList).setVisibility(View.VISIBLE);
                        txtSearchDriversEmpty.setVisibility(View.VISIBLE);
                        if (list != null) {
                            list.setVisibility(View.GONE);
                        }
                    }
                });

            }
        } catch (Exception e) {
            // Any failure while starting the search is only logged.
            Log.e("MokMok", "Search drivers error: " + e.getMessage());
        }

    }

    /**
     * Search drivers task.
     */
    private class SearchDriversTask extends FewlapsAsyncTask<Void, Object, Object> {

        /** The exception. */
        private Exception exception = null;

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loading overlay covers the screen from before the request until onPostExecute
            // finishes.
            lockView(true);

        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * es.zenravia.mokmok.tasks.base.FewlapsAsyncTask#doInBackground(java
         * .lang.Object[])
         */
        @Override
        protected Object doInBackground(Void... params) {
            try {

                // The typed text is sent as the query, and the call returns the matching drivers.
                return RESTManager.wsSearchDrivers(edtSearchDriver.getText().toString());

            } catch (Exception ex) {
                this.exception = ex;
                // A failure keeps the exception and returns -1 instead of a list, which sends
                // onPostExecute down its error branch.
                return -1;
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * es.zenravia.mokmok.tasks.base.FewlapsAsyncTask#onPostExecute(java.
         * lang.Object)
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // Only an ArrayList result counts as success; any other result, such as the -1
                // code, is cast to Integer and passed to showError.
                if ((result != null) && result instanceof ArrayList) {
                    driverList.clear();
                    // The previous list is emptied and then replaced by the list just returned.
                    driverList = ((ArrayList<MMDriver>) result);
                    loadDrivers();
                }

                else {
                    showError((Integer) result, null);
                }

            } catch (Exception e) {
                // Nothing to do
            } finally {
                // The overlay is removed in finally, so it is hidden even if showing the result
                // throws.
                lockView(false);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.
     * Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Lock view.
     * 
     * @param lock
     *            the lock
     */
    private void lockView(final boolean lock) {
        // false stops the spinner and hides the loading layout; true starts it and shows the
        // layout.
        if (!lock) {
            LoadingIconUtil.stopLoading(imgLoading);
            this.findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
        } else {
            LoadingIconUtil.startLoading(imgLoading);
            this.findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Load drivers.
     */
    private void loadDrivers() {
        // A non-empty result gets a fresh adapter; an empty one shows the empty-results message
        // instead.
        if (driverList.size() > 0) {

            mAdapter = new MMDriversAdapter(this, R.layout.item_driver, driverList);

            // Both branches post their view changes to the UI thread and make the list container
            // visible first.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    findViewById(R.id.lLayoutList).setVisibility(View.VISIBLE);
                    list.setAdapter(mAdapter);
                    txtSearchDriversEmpty.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                }
            });

        } else {
            // With no results, an existing adapter is only notified before the list is hidden.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    findViewById(R.id.lLayoutList).setVisibility(View.VISIBLE);
                    txtSearchDriversEmpty.setVisibility(View.VISIBLE);
                    if (list != null) {
                        list.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
