/*
 * Lists saved addresses, showing each alias in bold and the full address text in regular type, and
 * tells registered listeners when a row is tapped. The addresses live in their own field and are
 * read through the overridden getItem and getCount.
 */
package es.zenravia.mokmok.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMAddress;

import java.util.ArrayList;
import java.util.List;

public class MMAddressAdapter extends ArrayAdapter<MMAddress> {
	private List<SelectedAddressListener> listeners = new ArrayList<SelectedAddressListener>();
	private ArrayList<MMAddress> items;


	public MMAddressAdapter(Activity context, ArrayList<MMAddress> items) {
		// No list is passed to the superclass, so the getItem and getCount overrides below are
		// what make the rows come from items.
		super(context, R.layout.item_address, items.size());
		this.items = items;
	}

	@Override
	public MMAddress getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// reuse views
		ViewHolder viewHolder;
		// Inflates only when there is no row to recycle; the holder travels with the row as its
		// tag.
		if (rowView == null) {
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			viewHolder = new ViewHolder();
			rowView = inflater.inflate(R.layout.item_address, null, true);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		rowView.setClickable(true);
		rowView.setFocusable(true);

		viewHolder.txtAddress = (TextView) rowView.findViewById(R.id.txtAddress);
		viewHolder.txtPlace = (TextView) rowView.findViewById(R.id.txtPlace);

		Typeface tfBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Bold.ttf");
		viewHolder.txtAddress.setTypeface(tfBold);
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Regular.ttf");
		viewHolder.txtPlace.setTypeface(tf);

		final MMAddress address = getItem(position);

		viewHolder.txtAddress.setText(address.getAlias());
		viewHolder.txtPlace.setText(address.toString());

		// A new listener is built on each bind, so a recycled row reports the address at its
		// current position and not the one it first showed.
		View.OnClickListener defaultListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireSelectedAddress(address);
			}
		};

		rowView.setOnClickListener(defaultListener);
		return rowView;
	}
	
	public static interface SelectedAddressListener {
		void onSelectAddress(MMAddress address);
	}

	/**
	 * There is no duplicate check, so a listener added twice is called twice per tap.
	 */
	public void addSelectedAddressListener(SelectedAddressListener listener) {
		listeners.add(listener);
	}

	/**
	 * Listeners are called in the order they were added, on the thread that handled the click.
	 */
	private void fireSelectedAddress(MMAddress address) {
		for (SelectedAddressListener listener : listeners) {
			listener.onSelectAddress(address);
		}
	}

	// View lookup cache
	static class ViewHolder {
		public TextView txtAddress;
		public TextView txtPlace;
	}

}
