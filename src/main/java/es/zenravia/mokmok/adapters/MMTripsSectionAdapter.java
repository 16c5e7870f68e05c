/*
 * Fills trip list rows for a sectioned adapter, with one layout for trips the user drives and one
 * for trips the user rides in. The parent MMBaseTripsSectionAdapter supplies the inflater,
 * ViewHolder and lastRow flag to initDriverView or initUserView. Each of these inflates a fresh
 * row and fills in the departure time, price, seat count and a status label. Each row's click
 * handler puts the trip as JSON under the "trip" extra and opens a detail screen. The user row
 * also draws five rating stars through fillStars, and shows the driver and vehicle pictures from
 * the application bitmap cache. On a cache miss it shows a placeholder and starts
 * BitmapWorkerTask.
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
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class MMTripsSectionAdapter extends MMBaseTripsSectionAdapter {

	public MMTripsSectionAdapter(Activity context, int textViewResourceId, ArrayList<MMDayTrip> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	protected View initDriverView(View convertView, final MMTrip trip, ViewHolder holder, LayoutInflater inflater,
			boolean lastRow) {
		// A new row is inflated on every call and convertView is ignored, so no views are
		// recycled; the caller's holder becomes the row's tag.
		View rowView = inflater.inflate(R.layout.item_trip_driver, null, true);
		rowView.setTag(holder);
		holder.name = (TextView) rowView.findViewById(R.id.item_trip_name);
		holder.time = (TextView) rowView.findViewById(R.id.item_trip_time);
		holder.passengers = (TextView) rowView.findViewById(R.id.item_trip_passengers);
		holder.price = (TextView) rowView.findViewById(R.id.item_trip_euro);
		holder.txtState = (TextView) rowView.findViewById(R.id.item_trip_state);

		// The bold font is loaded from assets again for each row built.
		Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Sansation_Bold.ttf");

		// Apply bold font
		holder.time.setTypeface(tf);
		holder.passengers.setTypeface(tf);
		holder.price.setTypeface(tf);
		holder.txtState.setTypeface(tf);
		tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Sansation_Bold.ttf");
		holder.name.setTypeface(tf);

		// The caller decides which row is last in its section; only that row shows the divider.
		if (lastRow) {
			rowView.findViewById(R.id.vDivider).setVisibility(View.VISIBLE);
		}

		// A null trip name shows as empty text rather than the string "null".
		if (trip.getName() != null) {
			holder.name.setText(trip.getName().toUpperCase());
		} else {
			holder.name.setText("");
		}
		holder.time.setTypeface(tf);
		holder.passengers.setTypeface(tf);
		holder.price.setTypeface(tf);
		// Uses two decimals in the device locale, so 7.5 shows as "7.50", or "7,50" where the
		// comma is the decimal mark; unlike the user row, no currency sign follows.
		holder.price.setText(String.format("%.2f", trip.getPrice()));

		// The departure time is epoch milliseconds read in the device time zone. Minutes are
		// padded to two digits but hours are not, so 9:05 shows "9:05" and 14:30 shows "14:30".
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(trip.getDepartureTime());
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		holder.time.setText("" + hour + ":" + ((minutes < 10) ? "0" + minutes : minutes));

		// Confirmed over offered seats, e.g. 2 of 4 gives "2/4".
		holder.passengers.setText(trip.getConfirmedPassengers() + "/" + trip.getPassengers());

		// Statuses 0 and 1 show the request count only when it is above zero and hide the label
		// otherwise. Statuses 2 and 3 set text and colour but leave the visibility as inflated,
		// and any other status leaves the label untouched.
		switch (trip.getTripStatus()) {
		case 0:
		case 1:
			if (trip.getRequests() > 0) {
				holder.txtState.setVisibility(View.VISIBLE);
				holder.txtState.setText(activity.getString(R.string.trips_item_request, trip.getRequests()));
				holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_requests));
			} else {
				holder.txtState.setVisibility(View.GONE);
			}
			break;
		case 2:
			holder.txtState.setText(activity.getString(R.string.trips_item_state_completed));
			holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_filled));
			break;
		case 3:
			holder.txtState.setText(activity.getString(R.string.trips_item_state_intheway));
			holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_requests));
			break;
		}

		// The intent is built with the application context but started from the activity, so the
		// new screen joins the activity's task.
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MMTripsSectionAdapter.this.activity.getApplicationContext(),
						InfoTripDriverActivity.class);
				// Pass the trip as JSON in the extra
				i.putExtra("trip", trip.toJSONData().toString());
				MMTripsSectionAdapter.this.activity.startActivity(i);
			}
		});

		return rowView;
	}

	@Override
	protected View initUserView(View convertView, final MMTrip trip, ViewHolder holder, LayoutInflater inflater,
			boolean lastRow) {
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

		// getDriver() is dereferenced without a check here and below, so user rows need a trip
		// with a driver; the Facebook icon appears only for a non-empty Facebook value.
		if (trip.getDriver().getFacebook() != null && !trip.getDriver().getFacebook().isEmpty()) {
			holder.imgFacebook.setVisibility(View.VISIBLE);
		} else {
			holder.imgFacebook.setVisibility(View.GONE);
		}
		// The age is set only for a positive birthday in milliseconds. Calendar months are
		// zero-based, so a March birthday reaches Utils.getAge as month 2; otherwise the age view
		// keeps its layout text.
		if (trip.getDriver().getBirthday() != null && trip.getDriver().getBirthday() > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(trip.getDriver().getBirthday());
			int age = Utils.getAge(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			holder.txtAge.setText(age + "");
		}

		if (lastRow) {
			rowView.findViewById(R.id.vDivider).setVisibility(View.VISIBLE);
		}

		// Shows the first and last stop cities, e.g. "Madrid - Valencia"; with a single stop both
		// halves are that city, and an empty stop list throws here.
		holder.place.setText(trip.getStops().get(0).getCity() + " - "
				+ trip.getStops().get(trip.getStops().size() - 1).getCity());

		holder.txtState.setVisibility(View.VISIBLE);

		// Trip status 3 overrides the passenger's own status. Otherwise 0 means pending, 1
		// confirmed, -2 denied, and -1 or -3 annulled. Any other value makes the label INVISIBLE,
		// so it still takes up its space.
		if (trip.getTripStatus() != 3) {
			switch (trip.getPassengerStatus()) {
			case 0:
				holder.txtState.setText(activity.getString(R.string.trip_user_pendent));
				holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_request));
				break;
			case 1:
				holder.txtState.setText(activity.getString(R.string.trip_user_confirmed));

				holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_accepted));
				break;
			case -2:
				holder.txtState.setText(activity.getString(R.string.trips_item_state_denay));
				holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_denay));
				break;
			case -1:
			case -3:
				holder.txtState.setText(activity.getString(R.string.trips_item_state_anuled));
				holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_status_anuled));
				break;
			default:
				holder.txtState.setVisibility(View.INVISIBLE);

				break;
			}

			if (trip.getPassengerStatus() != 1) {
			}
		} else {
			holder.txtState.setText(activity.getString(R.string.trips_item_state_intheway));
			holder.txtState.setTextColor(activity.getResources().getColor(R.color.text_trip_requests));
		}

		// Same two-decimal format as the driver row, followed by a space and the euro sign, e.g.
		// "12.00 €".
		holder.price.setText(String.format("%.2f", trip.getPrice()) + " €");

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(trip.getDepartureTime());
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		holder.time.setText("" + hour + ":" + ((minutes < 10) ? "0" + minutes : minutes));

		holder.passengers.setText(trip.getConfirmedPassengers() + "/" + trip.getPassengers());

		holder.driver.setText(trip.getDriver().getName());
		holder.vehicle.setText(trip.getVehicle().getModel());

		// fillStars returns true only for an index outside 1..5, so this loop never breaks early
		// and always sets all five stars.
		for (int i = 1; i <= 5; i++) {
			if (fillStars(trip, holder, i)) {
				break;
			}
		}
		holder.imgCalendar.setVisibility(trip.isMultipleDate() ? View.VISIBLE : View.GONE);

		// With a picture URL, the view id becomes the driver id and the cached bitmap is shown at
		// once. On a miss, the placeholder is shown and a BitmapWorkerTask gets the view, the
		// driver id, the trip and true to mark the driver picture.
		if (trip.getDriver().getUrl() != null) {
			Bitmap bitmapDriver = MMApplication.getInstance().getBitmapFromCache(trip.getDriver().getUrl());
			putPath(true, trip.getDriver().getId(), "" + trip.getDriver().getUrl());
			if (holder.imgDriver != null) {
				holder.imgDriver.setId(trip.getDriver().getId());
				if (bitmapDriver != null) {
					holder.imgDriver.setImageBitmap(bitmapDriver);
				} else {
					holder.imgDriver.setImageResource(R.drawable.ic_pic_user);

					new BitmapWorkerTask().execute(holder.imgDriver, trip.getDriver().getId(), trip, true);
				}
			}
			holder.imgDriver.invalidate();
		} else {
			if (holder.imgDriver != null) {
				holder.imgDriver.setId(trip.getDriver().getId());
				holder.imgDriver.setImageResource(R.drawable.ic_pic_user);
				holder.imgDriver.invalidate();
			}
		}

		Bitmap bitmapVehicle = null;

		// Only the first picture in the vehicle's list is looked up; without any picture,
		// bitmapVehicle stays null and the placeholder is kept.
		if (trip.getVehicle() != null && trip.getVehicle().getPicList() != null && trip.getVehicle().getPicList().size() > 0) {
			bitmapVehicle = MMApplication.getInstance().getBitmapFromCache(trip.getVehicle().getPicList().get(0).getUrl());
			putPath(false, trip.getVehicle().getId(), trip.getVehicle().getPicList().get(0).getUrl() + "");
		}

		if (holder.imgVehicle != null) {
			holder.imgVehicle.setId(trip.getVehicle().getId());
			if (bitmapVehicle != null) {
				holder.imgVehicle.setImageBitmap(bitmapVehicle);
			} else {
				holder.imgVehicle.setImageResource(R.drawable.ic_pic_vehicle);
				// The download task is started only when there is a picture URL to fetch; false
				// marks it as the vehicle picture.
				if (trip.getVehicle() != null && trip.getVehicle().getPicList() != null && trip.getVehicle().getPicList().size() > 0) {
					new BitmapWorkerTask().execute(holder.imgVehicle, trip.getVehicle().getId(), trip, false);
				}
			}
		}

		Typeface.createFromAsset(activity.getAssets(), "fonts/Sansation_Regular.ttf");
		Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Sansation_Bold.ttf");
		holder.place.setTypeface(tf);
		holder.price.setTypeface(tf);
		holder.time.setTypeface(tf);
		holder.passengers.setTypeface(tf);
		holder.driver.setTypeface(tf);
		holder.vehicle.setTypeface(tf);
		holder.txtState.setTypeface(tf);
		holder.txtAge.setTypeface(tf);

		// The "request" extra is added only for passenger status 0 or 1, so annulled, denied or
		// unknown statuses open the detail screen without it.
		rowView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MMTripsSectionAdapter.this.activity.getApplicationContext(), InfoTripActivity.class);
				i.putExtra("trip", trip.toJSONData().toString());
				if (trip.getPassengerStatus() == 0 || trip.getPassengerStatus() == 1) {
					i.putExtra("request", true);
				}

				MMTripsSectionAdapter.this.activity.startActivity(i);
			}
		});

		return rowView;
	}

	// Sets star i (1..5) from the driver's qualification; returns true when i is out of range
	private boolean fillStars(MMTrip trip, ViewHolder holder, int i) {
		ImageView star;
		switch (i) {
		case 1:
			star = holder.imgStar1;
			break;
		case 2:
			star = holder.imgStar2;
			break;
		case 3:
			star = holder.imgStar3;
			break;
		case 4:
			star = holder.imgStar4;
			break;
		case 5:
			star = holder.imgStar5;
			break;
		default:
			return true;
		}
		// Each star covers two qualification points. With a qualification of 7, stars 1 to 3 are
		// on (7 ≥ 2, 4, 6), star 4 is half (7 < 8 but 7 ≥ 7), and star 5 is off (7 < 9).
		if (trip.getDriver().getQualification() >= i * 2) {
			star.setImageResource(R.drawable.ic_trip_star_on);
		} else if (trip.getDriver().getQualification() >= (i * 2) - 1) {
			star.setImageResource(R.drawable.ic_trip_star_half);
		} else {
			star.setImageResource(R.drawable.ic_trip_star_off);
		}
		return false;
	}
}
