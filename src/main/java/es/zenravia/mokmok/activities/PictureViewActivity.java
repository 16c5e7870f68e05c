/*
 * Full-screen pager over pictures passed as a serializable "picList" extra, opening at the
 * "position" extra. In "edit" mode a bin icon asks for confirmation, then RemovePictureTask
 * deletes the current picture and refreshes the pager. The list and the pager are static fields so
 * that the static ImageSectionFragment pages can read them. Each page loads its bitmap on its own
 * thread, from a local path first and then from the URL. A zoomed image turns paging off until it
 * is zoomed out. Back returns the remaining list, with RESULT_OK only if something was removed.
 */
package es.zenravia.mokmok.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.polites.android.GestureImageView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.controls.ViewPagerDisable;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.BitmapUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PictureViewActivity extends BaseFragmentActivity {

	protected SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Static so ImageSectionFragment can index it; each onCreate replaces it, so the newest
	 * instance's list is the one in use.
	 */
	private static ArrayList<MMPicture> picList;
	/**
	 * Static for the same reason; onDestroy only clears it when it still belongs to the activity
	 * being destroyed.
	 */
	static ViewPagerDisable mViewPager;

	private ImageView imgBack, imgAction;
	private boolean isEdition;
	private int position;
	/**
	 * Set after a successful removal; decides the result code in onBackPressed.
	 */
	private boolean modify = false;

	// ****************************************************************************
	// ******************************* Create / Destroy
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_pager);

		picList = new ArrayList<MMPicture>();
		isEdition = getIntent().getBooleanExtra("edit", false);
		position = getIntent().getIntExtra("position", 0);

		if (getIntent().getSerializableExtra("picList") != null) {
			ArrayList<MMPicture> pics = (ArrayList<MMPicture>) getIntent().getSerializableExtra("picList");

			for (MMPicture pic : pics)
				picList.add(pic);
		}

		// With no pictures the screen closes at once, and the views and adapter below are never
		// set up.
		if (picList.size() == 0)
			finish();
		else {
			imgAction = (ImageView) findViewById(R.id.imgAction);
			if (!isEdition)
				findViewById(R.id.imgAction).setVisibility(View.GONE);
			else {
				imgAction.setVisibility(View.VISIBLE);
				imgAction.setImageResource(R.drawable.ic_bin);
				imgAction.setOnClickListener(defaultClickListener);
			}

			findViewById(R.id.imgMenu).setVisibility(View.GONE);
			imgBack = (ImageView) findViewById(R.id.imgBack);
			imgBack.setVisibility(View.VISIBLE);

			imgBack.setOnClickListener(defaultClickListener);
			mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
			mViewPager = (ViewPagerDisable) findViewById(R.id.pager);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			mViewPager.setCurrentItem(position);

			MMApplication.getInstance().sendGoogleAnalyticsTrack("Visualizar foto");
		}
	}

	@Override
	public void onBackPressed() {
		try {
			Intent resultIntent = new Intent();
			// Returns the list after any removals, so the caller can update its own copy.
			resultIntent.putExtra("picList", PictureViewActivity.picList);
			setResult(this.modify ? Activity.RESULT_OK : Activity.RESULT_CANCELED, resultIntent);
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		} catch (Exception e) {
			Log.e("MokMok", "error onBackPressed: " + e.getMessage());
			super.onBackPressed();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer instance may already have stored its own pager in the static field, so only this
		// activity's pager is cleared.
		if (mViewPager != null && mViewPager.getContext() == this)
			mViewPager = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fragments are cached under position + 1, so the current page's cache key is removed and
		// notifyDataSetChanged rebuilds it; for example, item 2 clears key 3.
		int position = mViewPager.getCurrentItem();
		mSectionsPagerAdapter.clearFragmentPosition(position + 1);
		mSectionsPagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d("On Config Change", "LANDSCAPE");
		} else {
			Log.d("On Config Change", "PORTRAIT");
		}

	}

	/**
	 * Freezes paging and both buttons while a removal runs, so the index being removed cannot
	 * change.
	 */
	private void lockView(boolean lock) {
		mViewPager.setPagingEnabled(!lock);
		imgBack.setEnabled(!lock);
		imgAction.setEnabled(!lock);
	}

	private static boolean isCallable(final Intent intent) {
		final List<ResolveInfo> list = MMApplication.getInstance().getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		return list.size() > 0;
	}

	// ****************************************************************************
	// **************************** initListeners
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {

				case R.id.imgAction:
					attemptRemovePicture();
					break;

				case R.id.imgBack:
					onBackPressed();
					break;
			}

		}

		private void attemptRemovePicture() {
			try {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PictureViewActivity.this);

				alertDialogBuilder.setTitle(getString(R.string.alert));
				alertDialogBuilder.setMessage(getString(R.string.info_vehicle_pictures_remove));
				alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The index is read when OK is pressed, not when the dialog opened.
						int index = mViewPager.getCurrentItem();
						MMPicture pic = mSectionsPagerAdapter.getImage(index);
						RemovePictureTask task = new RemovePictureTask();

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, index);
						} else {
							task.execute(index);
						}
					}
				});

				alertDialogBuilder.setNegativeButton(getString(R.string.cancel), null);

				AlertDialog alertDialog = alertDialogBuilder.create();

				// Showing a dialog on a finishing activity can throw, so the dialog is only shown
				// while the activity is still active.
				if (!isFinishing())
					alertDialog.show();

			} catch (Exception e) {
			}
		}
	};

	// ****************************************************************************
	// ******************************* RemovePictureTask
	private class RemovePictureTask extends FewlapsAsyncTask<Integer, Object, Integer> {
		private Exception exception = null;
		/**
		 * Kept from the task parameter so onPostExecute removes the same index the background step
		 * worked on.
		 */
		public Integer position = -1;

		// *****************************************************************************************
		// RemovePictureTask
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Integer result = null;

			position = params[0];

			try {
				// Only pictures with a positive id are deleted on the server; others are removed
				// locally and count as success (0). Any exception yields -1.
				result = (picList.get(position).getId() > 0 ? RESTManager.wsRemoveVehiclePicture(picList.get(position).getId()) : Integer.valueOf(0));

			} catch (Exception e) {
				this.exception = e;
				result = -1;
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			try {

				// Any non-negative result counts as success; negative codes go to showError.
				if (result >= 0) {

					modify = true;
					// intValue() selects remove(int index); passing the Integer itself would call
					// remove(Object) and match no MMPicture.
					picList.remove(position.intValue());

					// Removing the last picture closes the screen and returns the now-empty list.
					if (picList.size() > 0)
						mSectionsPagerAdapter.notifyDataSetChanged();
					else
						onBackPressed();
				} else {
					lockView(false);
					showError(result, null);
				}

			} catch (Exception e) {
			} finally {
				// Runs after every outcome, including the close path above.
				lockView(false);
			}
		}
	}

	// ****************************************************************************
	// **************************** SectionsPagerAdapter
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Fragment cache keyed by 1-based section number (position + 1); entries leave it only
		 * through clearFragmentPosition.
		 */
		private SparseArray<Fragment> hshFragment = new SparseArray<Fragment>();

		@SuppressLint("UseSparseArrays")
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = null;

			try {
				// Page 0 looks up key 1; a new fragment is created and cached only on a miss.
				fragment = hshFragment.get(position + 1);

				if (fragment == null) {
					Bundle args = new Bundle();
					fragment = new ImageSectionFragment();
					args.putInt(ImageSectionFragment.ARG_SECTION_NUMBER, position + 1);
					fragment.setArguments(args);

					hshFragment.put(position + 1, fragment);
				}
			} catch (Exception e) {
				fragment = null;
			}

			return fragment;
		}

		public void clearFragmentPosition(int position) {
			hshFragment.remove(position);
		}

		@Override
		public int getCount() {
			// Tied to the static list, so a removal shrinks the pager after notifyDataSetChanged.
			return picList.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so after a removal
			// the pages show the shifted list entries.
			return POSITION_NONE;
		}

		public MMPicture getImage(int position) {
			return picList.get(position);
		}

	}

	// ****************************************************************************
	// ***************************** ImageSectionFragment
	public static class ImageSectionFragment extends Fragment {
		public static final String ARG_SECTION_NUMBER = "section_number";

		private GestureImageView imageView;
		private View rootView;

		private int mPosition;

		// *****************************************************************************************
		// onCreateView - ImageSectionFragment
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.activity_display_image, container, false);
			initComponents();
			initListeners();

			// Converts the 1-based section number back to a list index; section 1 is picture 0.
			mPosition = getArguments().getInt(ARG_SECTION_NUMBER) - 1;

			rootView.findViewById(R.id.rProgress).setVisibility(View.VISIBLE);

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Bitmap b = null;

						// Tries a local read first, scaled to 600x800; a null result falls back to
						// downloading from the URL with the same bounds.
						b = BitmapUtils.readBitmap(picList.get(mPosition).getUrl(), 600, 800);
						if (b == null)
							b = BitmapUtils.readURL(new URL(picList.get(mPosition).getUrl()), 600, 800);

						if (b != null) {
							// The bitmap is only set when the activity still exists and is not
							// finishing, since the thread can outlive the page.
							if (getActivity() != null && !getActivity().isFinishing()) {
								final Bitmap bitmap = b;
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((GestureImageView) rootView.findViewById(R.id.imgPhoto)).setImageBitmap(bitmap);
									}
								});
							}
						} else
							Log.e("MokMok", "No se ha podido cargar la imagen: " + picList.get(mPosition).getUrl());

					} catch (Exception e) {
						Log.e("MokMok", "Error, no se ha podido cargar la imagen: " + picList.get(mPosition).getUrl());
					} finally {
						// The progress view is hidden after success, a null bitmap or an exception
						// alike, provided the activity is still alive.
						if (getActivity() != null && !getActivity().isFinishing()) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									rootView.findViewById(R.id.rProgress).setVisibility(View.GONE);
								}
							});
						}
					}
				}
			}, "Load Image").start();

			return rootView;
		}

		// *****************************************************************************************
		// initComponents - ImageSectionFragment
		private void initComponents() {
			Bundle arg = getArguments();

			try {
				imageView = ((GestureImageView) rootView.findViewById(R.id.imgPhoto));
				// Zoom is limited to between 0.75x and 10x.
				imageView.setMaxScale(10.0f);
				imageView.setMinScale(.75f);

			} catch (Exception e) {
				Log.e("MokMok", "Error in initComponents (ImageSectionFragment): " + e.getMessage());
			}

		}

		// *****************************************************************************************
		// initListeners - ImageSectionFragment
		private void initListeners() {
			Bundle arg = getArguments();

			try {
				imageView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// While the image is zoomed, paging stays off and the touch is consumed,
						// so panning does not swipe to another page.
						if (((GestureImageView) v).isZoomed()) {
							mViewPager.setPagingEnabled(false);
							return true;
						}

						// After zooming out, paging is turned back on and the current event is
						// forwarded to the pager, so the same gesture can continue as a swipe.
						if (!mViewPager.isPagingEnabled()) {
							mViewPager.setPagingEnabled(true);
							mViewPager.dispatchTouchEvent(event);
						}
						return false;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
