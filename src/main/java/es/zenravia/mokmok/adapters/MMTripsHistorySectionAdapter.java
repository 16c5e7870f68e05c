/*
 * Builds the list rows for a sectioned history of past trips, with one layout for trips the user
 * drives and another for trips the user rides in. Both overrides inflate a fresh row on each call
 * instead of reusing convertView, attach the ViewHolder as the row's tag, format departure time,
 * seat counts and price, and turn numeric status codes into a coloured label. The rider row also
 * shows the driver's age, a five-star rating drawn by fillStars, and driver and vehicle pictures
 * taken from the application bitmap cache or loaded by the base class's BitmapWorkerTask after
 * putPath records the URL. Tapping a row opens a detail activity with the trip serialized as JSON
 * and a qualify flag set to true.
 */
package es.zenravia.mokmok.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.activities.InfoTripActivity;
import es.zenravia.mokmok.activities.InfoTripDriverActivity;
import es.zenravia.mokmok.model.MMDayTrip;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class MMTripsHistorySectionAdapter extends MMBaseTripsSectionAdapter {

	public MMTripsHistorySectionAdapter(Activity context, int textViewResourceId, ArrayList<MMDayTrip> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	protected View initDriverView(View convertView, final MMTrip trip, ViewHolder holder, LayoutInflater inflater, boolean isLastRow) {
		// Inflating with a null parent means no parent layout params are applied and attachToRoot
		// has no effect; the passed convertView is never reused, so every call builds a new view
		// hierarchy.
		View rowView = inflater.inflate(R.layout.item_trip_driver, null, true);
		rowView.setTag(holder);

		holder.name = (TextView) rowView.findViewById(R.id.item_trip_name);
		holder.time = (TextView) rowView.findViewById(R.id.item_trip_time);
		holder.passengers = (TextView) rowView.findViewById(R.id.item_trip_passengers);
		holder.price = (TextView) rowView.findViewById(R.id.item_trip_euro);
		holder.txtState = (TextView) rowView.findViewById(R.id.item_trip_state);

		// createFromAsset reads the font file from the APK assets, so each row creation loads it
		// again.
		Typeface font = Typeface.createFromAsset(this.activity.getAssets(), "fonts/Sansation_Bold.ttf");
		holder.time.setTypeface(font);
		holder.passengers.setTypeface(font);
		holder.price.setTypeface(font);
		holder.txtState.setTypeface(font);

		font = Typeface.createFromAsset(this.activity.getAssets(), "fonts/Sansation_Bold.ttf");
		holder.name.setTypeface(font);

		// Only the last row of a section makes its divider visible; other rows keep whatever
		// visibility the layout gives it.
		if (isLastRow)
			rowView.findViewById(R.id.vDivider).setVisibility(View.VISIBLE);

		if (trip.getName() != null)
			holder.name.setText(trip.getName().toUpperCase());
		else
			holder.name.setText("");
		holder.time.setTypeface(font);
		holder.passengers.setTypeface(font);
		holder.price.setTypeface(font);
		// String.format uses the default locale, so 7.5 shows as 7.50 or 7,50 depending on the
		// device.
		holder.price.setText(String.format("%.2f", trip.getPrice()));

		// fecha salida
		Calendar departureTime = Calendar.getInstance();
		// The departure time is epoch milliseconds, read in the device's default time zone.
		departureTime.setTimeInMillis(trip.getDepartureTime());
		int dtHour = departureTime.get(Calendar.HOUR_OF_DAY);
		int dtMinute = departureTime.get(Calendar.MINUTE);
		// Minutes are zero-padded but hours are not: 9 h 5 min gives 9:05, 14 h 30 min gives
		// 14:30.
		holder.time.setText(dtHour + ":" + (dtMinute < 10 ? "0" + dtMinute : dtMinute));

		// Shown as confirmed seats over total seats, e.g. 2 of 4 gives 2/4.
		holder.passengers.setText(trip.getConfirmedPassengers() + "/" + trip.getPassengers());

		holder.txtState.setVisibility(View.VISIBLE);
		// Codes 3 to 6 each get a label and colour, with 6 reusing the annulled colour; any other
		// code hides the label with INVISIBLE, so it still takes up its space in the row.
		switch (trip.getTripStatus()) {
			case 3:
				holder.txtState.setText(activity.getString(R.string.trips_item_state_intheway));
				holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_intheway));
				break;
			case 4:
				holder.txtState.setText(activity.getString(R.string.trips_item_state_anuled));
				holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_anuled));
				break;
			case 5:
				holder.txtState.setText(activity.getString(R.string.trips_item_state_finished));
				holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_finished));
				break;

			case 6:
				holder.txtState.setText(activity.getString(R.string.trips_item_state_finished_error));
				holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_anuled));
				break;

			default:
				holder.txtState.setText("");
				holder.txtState.setVisibility(View.INVISIBLE);
				break;
		}

		// The listener captures the final trip and serializes it when tapped, so it sends the
		// trip's state at tap time rather than at bind time.
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity.getApplicationContext(), InfoTripDriverActivity.class);
				i.putExtra("trip", trip.toJSONData().toString());
				i.putExtra("qualify", true);
				activity.startActivity(i);
			}
		});

		return rowView;
	}

	@Override
	protected View initUserView(View convertView, final MMTrip trip, ViewHolder holder, LayoutInflater inflater, boolean isLastRow) {
		// Rider rows use a separate layout that adds driver, vehicle, picture, age and star views
		// to the holder.
		View rowView = inflater.inflate(R.layout.item_trip_user, null, true);
		rowView.setTag(holder);

		holder.place = (TextView) rowView.findViewById(R.id.item_trip_name);
		holder.price = (TextView) rowView.findViewById(R.id.item_trip_euro);
		holder.time = (TextView) rowView.findViewById(R.id.item_trip_time);
		holder.passengers = (TextView) rowView.findViewById(R.id.item_trip_passengers);
		holder.driver = (TextView) rowView.findViewById(R.id.item_trip_name_driver);
		holder.vehicle = (TextView) rowView.findViewById(R.id.item_trip_name_vehicle);
		holder.txtState = (TextView) rowView.findViewById(R.id.item_trip_state);

		holder.imgFacebook = (ImageView) rowView.findViewById(R.id.item_trip_facebook);
		holder.txtAge = (TextView) rowView.findViewById(R.id.item_trip_age);
		holder.imgDriver = (ImageView) rowView.findViewById(R.id.item_trip_driver);
		holder.imgVehicle = (ImageView) rowView.findViewById(R.id.item_trip_vehicle);
		holder.imgCalendar = (ImageView) rowView.findViewById(R.id.item_trip_calendar);

		holder.imgStar1 = (ImageView) rowView.findViewById(R.id.item_trip_star1);
		holder.imgStar2 = (ImageView) rowView.findViewById(R.id.item_trip_star2);
		holder.imgStar3 = (ImageView) rowView.findViewById(R.id.item_trip_star3);
		holder.imgStar4 = (ImageView) rowView.findViewById(R.id.item_trip_star4);
		holder.imgStar5 = (ImageView) rowView.findViewById(R.id.item_trip_star5);

		// The Facebook icon appears only for a non-null, non-empty value; GONE also removes its
		// space.
		if (trip.getDriver().getFacebook() != null && !trip.getDriver().getFacebook().isEmpty())
			holder.imgFacebook.setVisibility(View.VISIBLE);
		else
			holder.imgFacebook.setVisibility(View.GONE);

		// Age is set only for a positive birthday; otherwise txtAge keeps the layout's text.
		// Calendar.MONTH is zero-based (January is 0) and is passed to Utils.getAge unchanged.
		if (trip.getDriver().getBirthday() != null && trip.getDriver().getBirthday() > 0) {
			Calendar birthday = Calendar.getInstance();
			birthday.setTimeInMillis(trip.getDriver().getBirthday());
			int age = Utils.getAge(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
			holder.txtAge.setText(age + "");
		}

		if (isLastRow) {
			rowView.findViewById(R.id.vDivider).setVisibility(View.VISIBLE);
		}

		// The route label joins the city of the first stop and of the last stop, so the trip needs
		// at least one stop; with a single stop both ends show the same city.
		holder.place.setText(
				((MMPoint) trip.getStops().get(0)).getCity() +
						" - " +
						((MMPoint) trip.getStops().get(trip.getStops().size() - 1)).getCity());
		// Unlike the driver row, the rider price carries a euro suffix, e.g. 12.00 €.
		holder.price.setText(String.format("%.2f", trip.getPrice()) + " €");

		Calendar departureTime = Calendar.getInstance();
		departureTime.setTimeInMillis(trip.getDepartureTime());
		int dtHour = departureTime.get(Calendar.HOUR_OF_DAY);
		int dtMinute = departureTime.get(Calendar.MINUTE);
		holder.time.setText(dtHour + ":" + (dtMinute < 10 ? "0" + dtMinute : dtMinute));

		holder.passengers.setText(trip.getConfirmedPassengers() + "/" + trip.getPassengers());

		holder.driver.setText(trip.getDriver().getName());

		holder.vehicle.setText(trip.getVehicle().getModel());
		// fillStars returns true only for an index outside 1 to 5, so this loop always sets all
		// five stars.
		for (int i = 1; i <= 5; i++) {
			if (fillStars(trip, holder, i))
				break;
		}

		holder.imgCalendar.setVisibility(trip.isMultipleDate() ? View.VISIBLE : View.GONE);


		Bitmap bitmapDriver = null;

		// The cache lookup is keyed by the driver's URL, and putPath records that URL under the
		// driver id, with true marking a driver picture.
		if (trip.getDriver().getUrl() != null) {
			bitmapDriver = MMApplication.getInstance().getBitmapFromCache(trip.getDriver().getUrl());
			putPath(true, trip.getDriver().getId(), trip.getDriver().getUrl() + "");

			if (holder.imgDriver != null) {
				// The ImageView's id is replaced with the driver id, which is also passed to the
				// worker task.
				holder.imgDriver.setId(trip.getDriver().getId());
				// Testing if hits in cache...
				if (bitmapDriver != null) {
					holder.imgDriver.setImageBitmap(bitmapDriver);
				} else {
					// Nothing in cache, work it
					holder.imgDriver.setImageResource(R.drawable.ic_pic_user);
					// A placeholder stays until the task finishes; its last argument, true,
					// matches the driver flag given to putPath.
					MMBaseTripsSectionAdapter.BitmapWorkerTask bitmapWorkerTask = new MMBaseTripsSectionAdapter.BitmapWorkerTask();
					bitmapWorkerTask.execute(holder.imgDriver, trip.getDriver().getId(), trip, true);
				}
			}
		}

		Bitmap bitmapVehicle = null;

		// Only the vehicle's first picture is looked up and recorded, with false marking a vehicle
		// picture.
		if (trip.getVehicle() != null && trip.getVehicle().getPicList() != null && trip.getVehicle().getPicList().size() > 0) {
			bitmapVehicle = MMApplication.getInstance().getBitmapFromCache(((MMPicture) trip.getVehicle().getPicList().get(0)).getUrl());
			putPath(false, trip.getVehicle().getId(), ((MMPicture) trip.getVehicle().getPicList().get(0)).getUrl() + "");
		}

		if (holder.imgVehicle != null) {
			holder.imgVehicle.setId(trip.getVehicle().getId());
			// Testing if hits in cache...
			if (bitmapVehicle != null) {
				holder.imgVehicle.setImageBitmap(bitmapVehicle);
			} else {
				// Nothing in cache, work it
				holder.imgVehicle.setImageResource(R.drawable.ic_pic_vehicle);
				// Without any vehicle picture the placeholder stays and no task is started.
				if (trip.getVehicle() != null && trip.getVehicle().getPicList() != null && trip.getVehicle().getPicList().size() > 0) {
					MMBaseTripsSectionAdapter.BitmapWorkerTask bitmapWorkerTask = new MMBaseTripsSectionAdapter.BitmapWorkerTask();
					bitmapWorkerTask.execute(holder.imgVehicle, trip.getVehicle().getId(), trip, false);
				}
			}
		}

		holder.txtState.setVisibility(View.VISIBLE);
		// Passenger status is checked first: 1 falls through to the same trip-status mapping as
		// driver rows; -2, 0 and 99 show the denied label; -3 and -1 show annulled. Any other
		// value has no case, so the label stays visible with the text and colour the layout gave
		// it.
		switch (trip.getPassengerStatus()) {
			case 1:
				switch (trip.getTripStatus()) {
					case 3:
						holder.txtState.setText(activity.getString(R.string.trips_item_state_intheway));
						holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_intheway));
						break;
					case 4:
						holder.txtState.setText(activity.getString(R.string.trips_item_state_anuled));
						holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_anuled));
						break;
					case 5:
						holder.txtState.setText(activity.getString(R.string.trips_item_state_finished));
						holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_finished));
						break;
					case 6:
						holder.txtState.setText(activity.getString(R.string.trips_item_state_finished_error));
						holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_anuled));
						break;

					default:
						holder.txtState.setText("");
						holder.txtState.setVisibility(View.INVISIBLE);
						break;
				}
				break;

			case -2:
			case 0:
			case 99:
				holder.txtState.setText(activity.getString(R.string.trips_item_state_denay));
				holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_denay));
				break;

			case -3:
			case -1:
				holder.txtState.setText(activity.getString(R.string.trips_item_state_anuled));
				holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_anuled));
				break;

		}

		// The second assignment replaces the regular face, so every text field of the rider row
		// ends up bold.
		Typeface font = Typeface.createFromAsset(this.activity.getAssets(), "fonts/Sansation_Regular.ttf");
		font = Typeface.createFromAsset(this.activity.getAssets(), "fonts/Sansation_Bold.ttf");
		holder.place.setTypeface(font);
		holder.price.setTypeface(font);
		holder.time.setTypeface(font);
		holder.passengers.setTypeface(font);
		holder.driver.setTypeface(font);
		holder.vehicle.setTypeface(font);
		holder.txtState.setTypeface(font);

		// Rider rows open InfoTripActivity, driver rows InfoTripDriverActivity, with the same
		// extras.
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity.getApplicationContext(), InfoTripActivity.class);
				i.putExtra("trip", trip.toJSONData().toString());
				i.putExtra("qualify", true);
				activity.startActivity(i);
			}
		});

		return (rowView);
	}

	/**
	 * Sets one star image for index i and returns true only when i is outside 1 to 5. Star i is
	 * full when the qualification reaches 2*i and half when it reaches 2*i-1. For a qualification
	 * of 7: stars 1 to 3 are full (7 ≥ 2, 4, 6), star 4 is half (7 < 8 but 7 ≥ 7) and star 5 is
	 * off (7 < 9).
	 */
	private boolean fillStars(MMTrip trip, ViewHolder holder, int i) {
		// return true to break
		ImageView imgStar;
		switch (i) {
			case 1:
				imgStar = holder.imgStar1;
				break;
			case 2:
				imgStar = holder.imgStar2;
				break;
			case 3:
				imgStar = holder.imgStar3;
				break;
			case 4:
				imgStar = holder.imgStar4;
				break;
			case 5:
				imgStar = holder.imgStar5;
				break;
			default:
				return true;
		}

		if (trip.getDriver().getQualification() >= i * 2) {
			imgStar.setImageResource(R.drawable.ic_trip_star_on);
		} else if (trip.getDriver().getQualification() >= i * 2 - 1) {
			imgStar.setImageResource(R.drawable.ic_trip_star_half);
		} else {
			imgStar.setImageResource(R.drawable.ic_trip_star_off);
		}
		return false;
	}
}
