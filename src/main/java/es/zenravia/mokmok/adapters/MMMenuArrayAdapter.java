/*
 * Renders the side menu, one row per entry of the menu_items string array. Each row is inflated
 * fresh, and it is styled as selected or normal by comparing its position with the position held
 * by MMApplication. Each row gets a fixed icon for its position. A click on a row's inner layout
 * passes the row index to every SelectedMenuListener registered through addSelectedMenuListener,
 * in the order they were added. Whatever is stored as the selected position is only reflected when
 * getView runs again for a row.
 */
package es.zenravia.mokmok.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;

import java.util.ArrayList;
import java.util.List;

public class MMMenuArrayAdapter extends ArrayAdapter<String> implements View.OnCreateContextMenuListener{
	
	/**
	 * Listeners are kept in registration order. Adding the same listener twice makes it receive
	 * each selection twice.
	 */
	private List<SelectedMenuListener> listeners = new ArrayList<SelectedMenuListener>();
	private Activity context;
	/**
	 * Overwritten from MMApplication on every getView call, so its starting value of 0 only
	 * matters until the first row is drawn.
	 */
	private int positionSelected = 0;
    /**
     * Row labels, copied in order from menu_items. getView reads each row's text from here by
     * position.
     */
    private ArrayList<String> items = new ArrayList<String>();

	public MMMenuArrayAdapter(Activity context) {
		// The superclass gets an all-null array of the same length as menu_items. This makes the
		// row count match the resource, while the text comes from items. For example, 12 menu
		// strings give 12 rows whose getItem is null.
		super(context, R.layout.menu_row_layout, new String[context.getResources().getStringArray(R.array.menu_items).length]);
		String strItems[] = context.getResources().getStringArray(R.array.menu_items);
		 for (int i = 0; i < strItems.length; i++) {
			 items.add(strItems[i]);
		 }
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = context.getLayoutInflater();

		final ViewHolder holder = new ViewHolder();

		View rowView = null;

		// The selected index is read from the application singleton each time, so whatever it
		// holds when a row is drawn decides that row's layout.
		positionSelected = MMApplication.getInstance().getActivityPositionSelected();

        // The selected row uses its own layout resource. Every other row uses the one passed to
        // the superclass.
        if(position == positionSelected) {
            rowView = inflater.inflate(R.layout.menu_row_layout_selected, null, true);
        }else{
            rowView = inflater.inflate(R.layout.menu_row_layout, null, true);
        }
		
		rowView.setTag(holder);
		
		rowView.setClickable(true);
		rowView.setFocusable(true);

		// agregamos la celda
		holder.txtMenu = (TextView) rowView.findViewById(R.id.txtMenu);
		holder.lLayoutRow = (LinearLayout) rowView
				.findViewById(R.id.lLayoutRow);

		// The bold font is created from assets on every row draw. It is then applied to the label.
		Typeface typefaceBold = Typeface.createFromAsset(getContext()
				.getAssets(), "fonts/Sansation_Bold.ttf");

		holder.txtMenu.setTypeface(typefaceBold);

		holder.txtMenu.setText(items.get(position));
        // Read again before colouring. It matches the value read for the layout choice unless the
        // singleton changed in between.
        positionSelected = MMApplication.getInstance().getActivityPositionSelected();

        // Selected row: flat background colour and the pressed text colour. Other rows get a
        // drawable background and a colour state list, so their text colour follows the view's
        // state.
        if(position == positionSelected){
            holder.lLayoutRow.setBackgroundColor(
                    context.getResources().getColor(R.color.menu_background));
            holder.txtMenu.setTextColor(
                    context.getResources().getColor(R.color.menu_text_pressed));

        }
        else{
            holder.lLayoutRow.setBackgroundResource(R.drawable.menu_background);
            holder.txtMenu.setTextColor(
                    context.getResources().getColorStateList(R.drawable.selector_text_menu));
        }

        // The icon depends only on position, so the order of menu_items must match these cases.
        // For example, index 3 always shows the search icon. A position above 11 keeps whatever
        // image the layout declares.
        switch(position){
            case 0:
                // Icono del menu
                ((ImageView) rowView.findViewById(R.id.imgMenu)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_mokmok));
                break;
            case 1:
                // Icono del menu
                ((ImageView) rowView.findViewById(R.id.imgMenu)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_profile));
                break;
            case 2:
                // Icono del menu
                ((ImageView) rowView.findViewById(R.id.imgMenu)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_add_travel));
                break;
            case 3:
                // Icono del menu
                ((ImageView) rowView.findViewById(R.id.imgMenu)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_search));
                break;
            case 4:
                // Icono del menu
                ((ImageView) rowView.findViewById(R.id.imgMenu)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_near));
                break;
            case 5:
                // Icono del menu
                ((ImageView) rowView.findViewById(R.id.imgMenu)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_driver));
                break;
            case 6:
                // Icono del menu
                ((ImageView) rowView.findViewById(R.id.imgMenu)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_fav));
                break;
            case 7:
                // Icono del menu
                ((ImageView) rowView.findViewById(R.id.imgMenu)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_balance));
                break;
            case 8:
                // Icono del menu
                ((ImageView) rowView.findViewById(R.id.imgMenu)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_share));
                break;
            case 9:
                // Icono del menu
                ((ImageView) rowView.findViewById(R.id.imgMenu)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_feedback));
                break;
            case 10:
                // Icono del menu
                ((ImageView) rowView.findViewById(R.id.imgMenu)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_help));
                break;
            case 11:
                // Icono del menu
                ((ImageView) rowView.findViewById(R.id.imgMenu)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_logout));
                break;
        }

		// The listener captures this row's final position. It is attached to the inner lLayoutRow,
		// not to rowView, so the index reported is the one the row was drawn with.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireSelectedMenu(position);
			}
		};
		
		// agregamos el evento
		holder.lLayoutRow.setOnClickListener(listener);


		return rowView;
	}

	public String[] getParams(int position, View convertView, ViewGroup parent) {
		String[] params = new String[2];
		
		
		
		return params;
	}

	/**
	 * Listeners must be registered before clicks happen to receive them. None are ever removed.
	 */
	public void addSelectedMenuListener(SelectedMenuListener listener) {
		this.listeners.add(listener);
	}
	
	/**
	 * Fires a selected menu event. Every registered listener's
	 * onSelect method will be invoked.
	 */
	private void fireSelectedMenu(int position) {
		// Listeners are called synchronously on the thread that handled the click, in list order.
		for(SelectedMenuListener event : listeners){
			event.onSelect(position);
		}
	}


	/**
	 * Only txtMenu and lLayoutRow are filled in by getView. The holder is stored as the row's tag.
	 */
	static class ViewHolder {
		public TextView txtMenu;

		public LinearLayout lLayoutRow;

		public LinearLayout lLayoutType;
		
		public ImageView imgMenu;

	}
	
	/**
	 * Receives the zero-based index of the clicked menu row, the same index used to pick its icon
	 * and label.
	 */
	public interface SelectedMenuListener{
		/**
		 * Called when the menu item has been selected.
		 */
		public void onSelect(int position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu arg0, View arg1,
			ContextMenu.ContextMenuInfo arg2) {
		
	}

}
