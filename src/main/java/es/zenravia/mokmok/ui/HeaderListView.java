package es.zenravia.mokmok.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List that shows a SectionAdapter: its section headers and rows, with row clicks passed to
 * the adapter's onRowItemClick.
 */
public class HeaderListView extends ListView {

	public HeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(SectionAdapter adapter) {
		super.setAdapter(adapter);
		setOnItemClickListener(adapter);
	}
}
