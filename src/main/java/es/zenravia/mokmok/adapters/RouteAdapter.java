package es.zenravia.mokmok.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.zenravia.mapquestlib.model.MapQuestRoute;
import es.zenravia.mokmok.R;

import java.util.ArrayList;

/**
 * Lists the alternative routes of a trip: name, distance, time and whether it has tolls. The
 * selected route's row shows its selection mark.
 */
public class RouteAdapter extends ArrayAdapter<MapQuestRoute> {

	private int layoutResourceId;
	private int selected = 0;

	public RouteAdapter(Context context, int layoutResourceId, ArrayList<MapQuestRoute> routes) {
		super(context, layoutResourceId, routes);
		this.layoutResourceId = layoutResourceId;
	}

	/**
	 * Marks the route at this position as the selected one and redraws the list.
	 */
	public void setSelected(int position) {
		this.selected = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		MapQuestRoute route = getItem(position);

		((TextView) rowView.findViewById(R.id.txtName)).setText(route.getName());
		// Same formats as the route screen: "12.35 Km" and "1h02'".
		((TextView) rowView.findViewById(R.id.txtInfoTripDistanceRoute)).setText(String.format("%.2f", route.getDistance()) + " Km");
		int seconds = route.getTimeInSeconds();
		((TextView) rowView.findViewById(R.id.txtInfoTripTimeRoute)).setText(String.format("%dh%02d'", seconds / 3600, (seconds % 3600) / 60));
		rowView.findViewById(R.id.txtCreateOptionsToll).setVisibility(route.hasToll() ? View.VISIBLE : View.GONE);
		rowView.findViewById(R.id.lLayoutSelected).setVisibility(position == selected ? View.VISIBLE : View.GONE);

		return rowView;
	}
}
