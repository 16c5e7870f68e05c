/*
 * Shows the rating screen for one passenger on one trip. It follows the same flow as the driver
 * screen but rates on three scores only: the fourth row is hidden and only three scores reach
 * RESTManager.qualifyPassenger. Name, Facebook, birthday and picture come from the passenger's
 * nested user. Earlier rating data makes the screen read-only. A successful save returns the
 * updated passenger as JSON in the result intent.
 */
package es.zenravia.mokmok.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMPassengerExtended;
import es.zenravia.mokmok.model.MMQualifyData;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.Utils;

import java.util.Calendar;

public class QualifyPassengerActivity extends QualifyActivity {

	/**
	 * Parsed from the "passenger" intent extra; it stays null when parsing fails, and the check
	 * below then finishes the screen.
	 */
	private MMPassengerExtended passenger;
	
	@Override
	protected void initGUI() {
    	try {
			String strPassenger = getIntent().getStringExtra("passenger");
			this.passenger = MapperManager.readValue(strPassenger.toString(), MMPassengerExtended.class);
		} catch (Exception e) {
			// Execution goes on after this call; the null check that follows is what stops the
			// rest of initGUI.
			onBackPressed();
		}    	
		this.tripId = getIntent().getIntExtra("tripId", -1);		
		if (tripId == -1 || passenger == null) {
			finish();
			return;
		}
		// Passengers get three criteria, so the fourth score row is removed from the layout.
		this.lQualif4.setVisibility(View.GONE);
		this.txtName.setText(passenger.getUser().getName());
		this.txtQualif1.setText(R.string.qualify_passenger1);
		this.txtQualif2.setText(R.string.qualify_passenger2);
		this.txtQualif3.setText(R.string.qualify_passenger3);
		
        if (passenger.getUser().getFacebook() != null && !passenger.getUser().getFacebook().isEmpty()) {
        	imgFacebook.setVisibility(View.VISIBLE);
        } else {
        	imgFacebook.setVisibility(View.GONE);
        }
		
		// A missing or zero birthday leaves the age view untouched.
		if (passenger.getUser().getBirthday() != null && passenger.getUser().getBirthday() > 0) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(passenger.getUser().getBirthday());
			int age = Utils.getAge(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			this.txtAge.setText("" + age);
		}
		// A passenger who was already rated is shown read-only, with the stored scores replayed as
		// star selections.
		if (this.passenger.getqData() != null) {
			this.editable = false;
			this.btnSave.setVisibility(View.GONE);
			// Stored score to star index: a score of 4 gives 4 / 2 - 1 = 1, the second star.
			// Scores 0 and 1 give -1 and select nothing.
			int index = this.passenger.getqData().getQualif1() / 2 - 1;
			if (index > -1) {
				onStarClicked(ivStarsQualif1, ivStarsQualif1.get(index));
			}
			index = this.passenger.getqData().getQualif2() / 2 - 1;
			if (index > -1) {
				onStarClicked(ivStarsQualif2, ivStarsQualif2.get(index));
			}
			index = this.passenger.getqData().getQualif3() / 2 - 1;
			if (index > -1) {
				onStarClicked(ivStarsQualif3, ivStarsQualif3.get(index));
			}
			edtComments.setText(this.passenger.getqData().getComments());
			edtComments.setEnabled(false);			
		}
		// Only the picture object is checked here; its URL is tested in the background, and a null
		// URL leaves imgUser as it was.
		if (passenger.getUser().getPicture() != null) {
			final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						if (passenger.getUser().getPicture().getUrl() != null) {
							final Bitmap bitmap = MMApplication.getInstance().getBitmapFromCache(passenger.getUser().getPicture().getUrl());
							if (bitmap != null) {
								runOnUiThread(new Runnable() {
										@Override
										public void run() {
											imgUser.setImageBitmap(bitmap);				 	
										}
									});
							} else {
								// On a cache miss the placeholder is shown and BitmapWorkerTask is
								// started from the UI thread to fetch the picture.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										imgUser.setImageResource(R.drawable.ic_pic_user);
										new BitmapWorkerTask().execute(imgUser, passenger.getUser().getPicture().getUrl());																				
									}
								});	
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}			
			};
		    // Unlike the driver screen, the task is started directly from initGUI instead of
		    // through runOnUiThread.
		    if (Build.VERSION.SDK_INT >= 11) {
		    	task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
		    } else {
		    	task.execute((Void) null);
		    } 			
		}
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Añadir valoración de pasajero");
	}
	
    @Override
    protected void onSave() 
    {    	
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	public String comments;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The comment text is captured on the UI thread before the network call runs in
				// the background.
				comments = edtComments.getText().toString();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				Integer result = RESTManager.qualifyPassenger(passenger, tripId, qualif1, qualif2, qualif3, comments);
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// Any negative result means the rating was not stored: an error toast is shown and
				// the screen stays open.
				if (result >= 0) {
					Toast.makeText(getBaseContext(), getString(R.string.qualify_ok), Toast.LENGTH_LONG).show();
					
					// On a first rating the data holder is created, then filled with the three
					// scores and the comment.
					if (passenger.getqData() == null) {
						passenger.setqData(new MMQualifyData());
					}
					passenger.getqData().setQualif1(qualif1);
					passenger.getqData().setQualif2(qualif2);
					passenger.getqData().setQualif3(qualif3);
					passenger.getqData().setComments(edtComments.getText().toString());

       				// Returned under the "passenger" key so the caller can replace its copy with
       				// the rated passenger.
       				Intent i = new Intent();
       				i.putExtra("passenger", passenger.toJsonData().toString());
       				setResult(RESULT_OK, i);
					finish();					
				} else {
					Toast.makeText(getBaseContext(), getString(R.string.qualify_error), Toast.LENGTH_LONG).show();	
				}
			}        	
        };
        if (Build.VERSION.SDK_INT >= 11) {
        	task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        } else {
        	task.execute((Void) null);
        }
    }	
}
