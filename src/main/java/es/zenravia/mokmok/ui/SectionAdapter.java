package es.zenravia.mokmok.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Adapter for a list made of sections. Each section shows a header (when
 * hasSectionHeaderView is true) followed by its rows; list positions are mapped to
 * (section, row) here, so subclasses only describe sections and rows. View types are the
 * header types, 0 to getSectionHeaderViewTypeCount() - 1, then one more for the rows.
 */
public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	// Row index given to a section's header position.
	private static final int HEADER = -1;

	public abstract int numberOfSections();

	public abstract int numberOfRows(int section);

	public abstract Object getRowItem(int section, int row);

	public abstract boolean hasSectionHeaderView(int section);

	public abstract int getSectionHeaderViewTypeCount();

	public abstract int getSectionHeaderItemViewType(int section);

	public abstract Object getSectionHeaderItem(int section);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

	/**
	 * Called when a row (not a header) is clicked. Does nothing here.
	 */
	public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
	}

	/**
	 * Section and row of a list position; the row is HEADER for a section's header.
	 */
	private int[] getSectionAndRow(int position) {
		for (int section = 0; section < numberOfSections(); section++) {
			if (hasSectionHeaderView(section)) {
				if (position == 0)
					return new int[] { section, HEADER };
				position--;
			}
			int rows = numberOfRows(section);
			if (position < rows)
				return new int[] { section, position };
			position -= rows;
		}
		throw new IndexOutOfBoundsException("No item at list position " + position);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int section = 0; section < numberOfSections(); section++) {
			if (hasSectionHeaderView(section))
				count++;
			count += numberOfRows(section);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] sectionRow = getSectionAndRow(position);
		if (sectionRow[1] == HEADER)
			return getSectionHeaderItem(sectionRow[0]);
		return getRowItem(sectionRow[0], sectionRow[1]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return getSectionHeaderViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		int[] sectionRow = getSectionAndRow(position);
		if (sectionRow[1] == HEADER)
			return getSectionHeaderItemViewType(sectionRow[0]);
		return getSectionHeaderViewTypeCount();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Headers are not clickable.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getSectionAndRow(position)[1] != HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] sectionRow = getSectionAndRow(position);
		if (sectionRow[1] == HEADER)
			return getSectionHeaderView(sectionRow[0], convertView, parent);
		return getRowView(sectionRow[0], sectionRow[1], convertView, parent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int[] sectionRow = getSectionAndRow(position);
		if (sectionRow[1] != HEADER)
			onRowItemClick(parent, view, sectionRow[0], sectionRow[1], id);
	}
}
