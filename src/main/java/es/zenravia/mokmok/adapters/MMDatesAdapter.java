/*
 * Lists chosen dates, each showing its weekday, day, month and year, its time followed by "h", and
 * a delete control. Tapping delete reports the row's position to the registered listeners. The
 * adapter removes nothing itself, so what a delete does is up to the listeners.
 */
package es.zenravia.mokmok.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.zenravia.mokmok.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MMDatesAdapter extends ArrayAdapter<Long> {
	private LayoutInflater mInflater;
	ArrayList<Long> dates = new ArrayList<Long>();
	private ArrayList<DateListener> listeners = new ArrayList<MMDatesAdapter.DateListener>();
	private Activity activity;

	public MMDatesAdapter(Activity context, ArrayList<Long> objects) {
		super(context, R.layout.item_date, objects);
		activity = context;
		// This is the same list handed to the superclass, so getView reads the items that the base
		// adapter counts.
		this.dates = objects;
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused.
		View view = mInflater.inflate(R.layout.item_date, parent, false);
		Holder holder = new Holder();
		view.setTag(holder);
		holder.viewDelete = (View) view.findViewById(R.id.viewDelete);
		holder.txtDate = (TextView) view.findViewById(R.id.txt_date);
		holder.txtTime = (TextView) view.findViewById(R.id.txt_time);

		Typeface tfBold = Typeface.createFromAsset(activity.getAssets(), "fonts/Sansation_Bold.ttf");
		Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Sansation_Regular.ttf");
		holder.txtDate.setTypeface(tf);
		holder.txtTime.setTypeface(tf);

		// Values are read as milliseconds (milisec is true) and formatted with the default locale
		// and time zone.
		holder.txtDate.setText(getDate(dates.get(position), true));
		holder.txtTime.setText(getDateTime(dates.get(position), true) + "h");

		holder.viewDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each listener gets the position this row was bound with.
				for (DateListener listener : listeners)
					listener.onRemove(position);
			}
		});
		return view;
	}

	private String getDateTime(long date, boolean milisec) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// With milisec false, date is taken as seconds, so 60 becomes 60,000 ms.
		return sdf.format(new Date(((milisec) ? 1 : 1000) * date));
	}

	private String getDate(long date, boolean milisec) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault());
		return sdf.format(new Date(((milisec) ? 1 : 1000) * date));
	}

	public static interface DateListener {
		public void onRemove(int position);
	}

	public void addDateListener(DateListener dateListener) {
		// contains compares with equals, so an equal listener is not added twice.
		if (!listeners.contains(dateListener))
			this.listeners.add(dateListener);
	}

	public void removeDateListener(DateListener dateListener) {
		// Removing a listener that was never added changes nothing.
		this.listeners.remove(dateListener);
	}

	private static class Holder {

		public View viewDelete;
		public TextView txtTime;
		public TextView txtDate;
		
	}
}
