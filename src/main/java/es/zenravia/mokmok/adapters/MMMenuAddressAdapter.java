/*
 * Adapter for a menu of saved addresses: each row shows the alias, or street and number when the
 * alias is blank, and a tap passes that address to every registered SelectedAddressListener. Rows
 * are recycled through convertView with a ViewHolder tag. getItem and getCount read the list given
 * to the constructor directly.
 */
package es.zenravia.mokmok.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMAddress;

import java.util.ArrayList;
import java.util.List;

public class MMMenuAddressAdapter extends ArrayAdapter<MMAddress> implements View.OnCreateContextMenuListener {
    private ArrayList<MMAddress> items;

    static class ViewHolder {
        public TextView txtAddress;
    }

    public MMMenuAddressAdapter(Activity context, ArrayList<MMAddress> items) {
        super(context, R.layout.menu_address_row_layout, items.size());

        this.items = items;
    }

    /**
     * Reads the list passed to the constructor; a position outside 0 to size-1 throws
     * IndexOutOfBoundsException.
     */
    public MMAddress getItem(int position) {
        return items.get(position);
    }

    public int getCount() {
        return items.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MMMenuAddressAdapter.ViewHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();

            holder = new MMMenuAddressAdapter.ViewHolder();
            row = inflater.inflate(R.layout.menu_address_row_layout, null, true);
            row.setTag(holder);
        } else {
            // A recycled row keeps the holder set when it was first inflated.
            holder = (ViewHolder) row.getTag();
        }

        row.setClickable(true);
        row.setFocusable(true);

        // The TextView is looked up on every bind, reused rows included.
        holder.txtAddress = (TextView) row.findViewById(R.id.txtAddress);

        Typeface tfBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Bold.ttf");
        Typeface tfRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Regular.ttf");

        holder.txtAddress.setTypeface(tfRegular);

        final MMAddress address = getItem(position);

        // An alias of only spaces counts as blank, so a null or "  " alias with street "Main" and
        // number 5 shows "Main 5".
        if ((address.getAlias() != null) && (!address.getAlias().trim().equals("")))
            holder.txtAddress.setText(address.getAlias());
        else
            holder.txtAddress.setText(address.getStreet() + " " + address.getNumber());

        // A new listener is set on every bind, so a recycled row reports the address it currently
        // shows.
        View.OnClickListener defaultListener = new View.OnClickListener() {
            public void onClick(View v) {
                fireSelectedAddress(address);
            }
        };

        row.setOnClickListener(defaultListener);

        return row;
    }

    /**
     * Listeners are kept in the order they were added.
     */
    private List<SelectedAddressListener> listeners = new ArrayList<SelectedAddressListener>();

    /**
     * Interfaz para crear los listeners.
     */
    public interface SelectedAddressListener {
        public void onSelectAddress(MMAddress address);
    }

    /**
     * Afadimos un listener.
     *
     * @param listener
     */
    public void addSelectedAddressListener(SelectedAddressListener listener) {
        // The same listener added twice is called twice per selection.
        listeners.add(listener);
    }

    /**
     * Lanza el listener.
     *
     * @param address
     */
    private void fireSelectedAddress(MMAddress address) {
        // Runs on the thread that handled the click, calling listeners in registration order.
        for (SelectedAddressListener listener : listeners)
            listener.onSelectAddress(address);
    }

    private int positionSelected = 0;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }
}
