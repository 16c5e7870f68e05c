/*
 * Shows the rating screen for one driver on one trip, taking the driver as JSON and the trip id
 * from the launching intent. initGUI fills the inherited views. If the driver already carries
 * rating data, the screen becomes read-only and replays those scores. Otherwise the user picks
 * stars and onSave posts the scores through RESTManager. After a successful save, the updated
 * driver is serialized into the result intent so the caller can refresh its copy.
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
import es.zenravia.mokmok.model.MMDriver;
import es.zenravia.mokmok.model.MMQDriverData;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.Utils;

import java.util.Calendar;

public class QualifyDriverActivity extends QualifyActivity{

	/**
	 * Parsed from the "driver" intent extra; it stays null when parsing fails, and initGUI then
	 * finishes the screen.
	 */
	private MMDriver driver;
	
	@Override
	protected void initGUI() {
    	try {
			String strDriver = getIntent().getStringExtra("driver");
			this.driver = MapperManager.readValue(strDriver.toString(), MMDriver.class);
		} catch (Exception e) {
			// Execution continues after this call, so the tripId and driver check below still runs
			// when parsing failed.
			onBackPressed();
		}    	
		this.tripId = getIntent().getIntExtra("tripId", -1);		
		// Both extras are required; -1 is the default when "tripId" is missing.
		if (tripId == -1 || driver == null) {
			finish();
			return;
		}

		this.txtName.setText(driver.getName());
		this.txtQualif1.setText(R.string.qualify_driver1);
		this.txtQualif2.setText(R.string.qualify_driver2);
		this.txtQualif3.setText(R.string.qualify_driver3);
		this.txtQualif4.setText(R.string.qualify_driver4);
		
        if (driver.getFacebook() != null && !driver.getFacebook().isEmpty()) {
        	imgFacebook.setVisibility(View.VISIBLE);
        } else {
        	imgFacebook.setVisibility(View.GONE);
        }
		
		// A missing or zero birthday leaves the age view untouched.
		if (driver.getBirthday() != null && driver.getBirthday() > 0) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(driver.getBirthday());
			int age = Utils.getAge(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			this.txtAge.setText("" + age);
		}
		// Existing rating data means the driver was already rated. Saving is hidden and editing is
		// switched off, and each stored score is replayed through onStarClicked to light its
		// stars.
		if (this.driver.getqData() != null) {
			this.editable = false;
			this.btnSave.setVisibility(View.GONE);
			// Maps a stored score to a zero-based star index: a score of 6 gives 6 / 2 - 1 = 2,
			// the third star. Scores 0 and 1 give -1 and leave that row unselected.
			int index = this.driver.getqData().getQualif1() / 2 - 1;
			if (index > -1) {
				onStarClicked(ivStarsQualif1, ivStarsQualif1.get(index));
			}
			index = this.driver.getqData().getQualif2() / 2 - 1;
			if (index > -1) {
				onStarClicked(ivStarsQualif2, ivStarsQualif2.get(index));
			}
			index = this.driver.getqData().getQualif3() / 2 - 1;
			if (index > -1) {
				onStarClicked(ivStarsQualif3, ivStarsQualif3.get(index));
			}
			index = this.driver.getqData().getQualif4() / 2 - 1;
			if (index > -1) {
				onStarClicked(ivStarsQualif4, ivStarsQualif4.get(index));
			}
			edtComments.setText(this.driver.getqData().getComments());
			edtComments.setEnabled(false);			
		}
		// The cache lookup runs off the UI thread, and every view change is posted back with
		// runOnUiThread because Android views may only be touched on the main thread.
		if (driver.getUrl() != null) {
			final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						if (driver.getUrl() != null) {
							final Bitmap bitmap = MMApplication.getInstance().getBitmapFromCache(driver.getUrl());
							if (bitmap != null) {
								runOnUiThread(new Runnable() {
										@Override
										public void run() {
											imgUser.setImageBitmap(bitmap);				 	
										}
									});
							} else {
								// On a cache miss the placeholder picture is shown first, then
								// BitmapWorkerTask is started from the UI thread to load the image
								// into imgUser.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										imgUser.setImageResource(R.drawable.ic_pic_user);
										new BitmapWorkerTask().execute(imgUser, driver.getUrl());																				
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
			
        	runOnUiThread(new Runnable () {
        		@Override
        		public void run() {
			        // executeOnExecutor exists only from API 11; older versions fall back to
			        // execute.
			        if (Build.VERSION.SDK_INT >= 11) {
			        	task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
			        } else {
			        	task.execute((Void) null);
			        } 	
        		}
        	});
		}
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Añadir valoración a conductor");
	}
	
    @Override
    protected void onSave() 
    {    	
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	public String comments;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The comment text is read on the UI thread, and the background request then uses
				// this copy.
				comments = edtComments.getText().toString();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				Integer result = RESTManager.qualifyDriver(driver, tripId, qualif1, qualif2, qualif3, qualif4, comments);
				 
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// A negative result from RESTManager.qualifyDriver counts as failure: an error
				// toast is shown and the screen stays open.
				if (result >= 0) {
					Toast.makeText(getBaseContext(), getString(R.string.qualify_ok), Toast.LENGTH_LONG).show();
					
					// On a first rating the data holder is created before the selected scores are
					// copied into it.
					if (driver.getqData() == null) {
						driver.setqData(new MMQDriverData());
					}
					driver.getqData().setQualif1(qualif1);
					driver.getqData().setQualif2(qualif2);
					driver.getqData().setQualif3(qualif3);
					driver.getqData().setQualif4(qualif4);
					driver.getqData().setComments(edtComments.getText().toString());

       				// The updated driver goes back as JSON under the same "driver" key it arrived
       				// in.
       				Intent i = new Intent();
       				i.putExtra("driver", driver.toJSONData().toString());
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
