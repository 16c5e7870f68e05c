/*
 * Shows the results of a trip search and offers one retry with wider criteria when nothing is
 * found. onCreate rebuilds the search criteria from the "trip" intent extra (JSON), sets up the
 * home button and starts the search through populateObjectList. SearchTripsTask queries the server
 * off the UI thread and, on success, swaps in the new tripList and calls loadTrips. The criteria
 * object is shared: the background task reads it, and the retry dialog widens it before searching
 * again.
 */
package es.zenravia.mokmok.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMTripRequestData;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;

import java.util.ArrayList;

public class SearchTripsRequestActivity extends BaseTripsRequestActivity {

    private ImageView imgAction;
    /**
     * Search criteria sent to the server. The retry dialog changes it in place, so every later
     * search uses the widened values.
     */
    protected MMTripRequestData trip;

    /**
     * Makes sure the retry dialog appears at most once. If the widened search also returns
     * nothing, no second prompt is shown.
     */
    private boolean firstResult = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.trips_search_trips_title));

        // If the extra is missing, tripJson is null and toString throws. The catch then leaves the
        // screen, and the return stops the rest of setup from running.
        try {
            String tripJson = this.getIntent().getStringExtra("trip");
            this.trip = MapperManager.readValue(tripJson.toString(), MMTripRequestData.class);
        } catch (Exception e){
            this.onBackPressed();
            return;
        }

        imgAction = (ImageView) findViewById(R.id.imgAction);
        imgAction.setImageResource(R.drawable.ic_action_home);
        imgAction.setVisibility(View.VISIBLE);

        imgAction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The broadcast is restricted to receivers holding the app's permission and is
                // sent before going back to TripsActivity.
                Intent i = new Intent("es.zenravia.mokmok.broadcast.search_trip");
                sendBroadcast(i, MMApplication.BROADCAST_PERMISSION);
                startActivity(TripsActivity.class);
                finish();
            }
        });

        populateObjectList();

        MMApplication.getInstance().sendGoogleAnalyticsTrack("B\u00fasqueda trayectos: resultados");
    }

    protected void populateObjectList() {

        try {
            SearchTripsTask task = new SearchTripsTask();
            // From Honeycomb on, the task is put on the thread pool so it does not wait behind
            // other tasks on the default serial executor.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute((Void) null);
            }
        } catch (Exception e) {
            Log.e("MokMok", "Read trips error: " + e.getMessage());
        }
    }

    protected void loadTrips(int similarity) {
        super.loadTrips(similarity);

        // Only an empty result on the first completed search prompts the user.
        if (tripList.size() == 0 && firstResult) {
            firstResult = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SearchTripsRequestActivity.this);
                    builder.setCancelable(true);
                    builder.setTitle(SearchTripsRequestActivity.this.getString(android.R.string.dialog_alert_title));
                    builder.setMessage(SearchTripsRequestActivity.this.getString(R.string.trip_search_retry));
                    builder.setPositiveButton(R.string.trip_search_button_retry,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Widens the search before running it again: the departure
                                    // margin grows by 7200000, and origin and destination distance
                                    // each grow by 10000.0. For example, a distance of 5000.0
                                    // becomes 15000.0.
                                    trip.setDepartureMarginTime(trip.getDepartureMarginTime()+7200000l);
                                    trip.setOriginDistance(trip.getOriginDistance()+10000.0);
                                    trip.setDestinationDistance(trip.getDestinationDistance()+10000.0);
                                    populateObjectList();
                                    dialog.dismiss();
                                }
                            }
                    );
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Skips showing the dialog if the activity is already closing, since showing a
                    // dialog for a finishing activity can fail.
                    if (!SearchTripsRequestActivity.this.isFinishing()) {
                        builder.show();
                    }
                }
            });
        }
    }

    private class SearchTripsTask extends FewlapsAsyncTask<Void, Object, Object[]> {

        private Exception exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks the UI while the request runs. onPostExecute unlocks it in its finally block.
            lockView(true);
        }

        @Override
        protected Object[] doInBackground(Void... params) {
            Object[] response;
            try {
                // Element 0 of the response is either an ArrayList of trips or an Integer error
                // code. An optional element 1 is passed to showError.
                response = RESTManager.wsSearchTrips(trip);
            } catch (Exception e) {
                exception = e;
                // A failed call is turned into error code -1, so onPostExecute goes through the
                // showError branch.
                response = new Object[]{-1};
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);

            try {
                tripList.clear();

                if (result != null && result[0] instanceof ArrayList) {
                    // Replaces the list reference with the server's list. The clear above only
                    // emptied the old list.
                    tripList = (ArrayList) result[0];
                    loadTrips(trip.getLuggage());
                } else {
                    if (result.length>1)
                        showError((Integer) result[0], new Object[]{result[1]});
                    else
                        showError((Integer) result[0], null);

                }
            } catch (Exception e) {
            } finally {
                // Unlocks the view even when handling the result throws.
                lockView(false);
            }
        }
    }

}
