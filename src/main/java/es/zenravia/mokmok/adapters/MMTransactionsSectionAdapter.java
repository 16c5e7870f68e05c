/*
 * Shows transactions grouped by day as a sectioned list on top of SectionAdapter, one section per
 * MMDayTransactions and one row per MMTransaction. The constructor indexes the days by section
 * number, and the section, row and header methods all read through that index, so section n is the
 * n-th day of the list given. Headers and rows are inflated anew on every call, with fonts loaded
 * from assets and dates formatted in the default locale. Each row splits its description into up
 * to two lines, and colors and signs its amount by whether the credit came in.
 */
package es.zenravia.mokmok.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMDayTransactions;
import es.zenravia.mokmok.model.MMTransaction;
import es.zenravia.mokmok.ui.SectionAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MMTransactionsSectionAdapter extends SectionAdapter {

	/**
	 * Widgets of one transaction row; a new holder is made and filled for every row view.
	 */
	static class ViewHolder {
	    public TextView txtDescription;
	    public TextView txtDescription2;
	    public TextView txtAmount;
	    public TextView txtUser;
	    public TextView txtCredit;
	    public TextView txtCreditTtl;
	}
	
	private Activity activity;
	/**
	 * Both maps use one running index over the transactions of all days, not a per-day row; for a
	 * first day with two transactions and a second with one, the keys are 0, 1 and 2.
	 */
	private SparseArray<MMTransaction> hshTransactionsById = new SparseArray<MMTransaction>();
	private SparseArray<MMTransaction> hshTransactionsByPosition = new SparseArray<MMTransaction>();
	/**
	 * Keyed by section number, from 0 to the number of days minus one, in the order of the list
	 * given.
	 */
	private SparseArray<MMDayTransactions> hshDayTransactions = new SparseArray<MMDayTransactions>();
	private int sections = 0;
	
	/**
	 * objects must not be null; its size becomes the section count, so a day with no transactions
	 * still counts as a section.
	 */
	public MMTransactionsSectionAdapter(Activity context, int textViewResourceId, ArrayList<MMDayTransactions> objects) {
		super();
		this.activity = context;
		this.sections = objects.size();
		
		int i = 0;
		int x = 0;
		for (MMDayTransactions day : objects) {
			hshDayTransactions.put(x, day);
			x++;
			for (MMTransaction t : day.getTransactions()) {
				hshTransactionsById.put(i, t);
				hshTransactionsByPosition.put(i, t);
				i++;
			}
		}
	}
	
	static class HeaderHolder {
	    public TextView txtDay;
	    public TextView txtDayNumber;
	    public TextView txtMonth;
	    public TextView txtYear;
	    public TextView lblDay;
	    public LinearLayout llItem;
	}
	
	@Override
	public int numberOfSections() {
		return sections;
	}

	@Override
	public int numberOfRows(int section) {
		try {
			// A section with no entry makes get return null, and the resulting exception is caught
			// so that section reports 0 rows.
			return hshDayTransactions.get(section).getTransactions().size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0; 
	}

	@Override
	public Object getRowItem(int section, int row) {
		// Unlike numberOfRows, nothing is caught here, so section and row must be in range.
		return hshDayTransactions.get(section).getTransactions().get(row);
	}

	@Override
	public boolean hasSectionHeaderView(int section) {
		return true;
	}

	@Override
	public int getSectionHeaderViewTypeCount() {
		return 1;
	}

	@Override
	public int getSectionHeaderItemViewType(int section) {
		// Any int modulo 1 is 0, so every header uses the single type declared above.
		return section % 1;
	}

	@Override
	public Object getSectionHeaderItem(int section) {
		return hshDayTransactions.get(section);
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		// convertView is not reused; each call inflates and fills a new header.
		LayoutInflater inflater = activity.getLayoutInflater();
		HeaderHolder holder = new HeaderHolder();
		View rowView = inflater.inflate(R.layout.item_day_list, null, true);
        rowView.setTag(holder);
		
        holder.txtDay = (TextView) rowView.findViewById(R.id.lblListDay);
		holder.txtDayNumber = (TextView) rowView.findViewById(R.id.lblListDayNumber);
		holder.txtMonth = (TextView) rowView.findViewById(R.id.lblMonth);
		holder.txtYear = (TextView) rowView.findViewById(R.id.lblYear);
		holder.lblDay = (TextView) rowView.findViewById(R.id.lblDay);
		if (section == 0) {
			rowView.findViewById(R.id.lLayoutDivider).setVisibility(View.GONE);
		}
		
		Typeface face=Typeface.createFromAsset(activity.getAssets(), "fonts/Sansation_Bold.ttf");
		holder.txtDay.setTypeface(face);
		holder.txtDayNumber.setTypeface(face);
		holder.txtMonth.setTypeface(face);
		holder.txtYear.setTypeface(face);
		holder.lblDay.setTypeface(face);
		
		// The day's date is read as epoch milliseconds; the weekday name, upper-cased, goes into
		// both txtDay and lblDay.
		MMDayTransactions day = (MMDayTransactions) getSectionHeaderItem(section);
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(day.getDateSelected());
		SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());
		String text = sdfDay.format(cal.getTime()).toUpperCase();
		holder.txtDay.setText(text);
		holder.txtDayNumber.setText("" + cal.get(Calendar.DAY_OF_MONTH));
		SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM", Locale.getDefault());
		String textMonth = sdfMonth.format(cal.getTime()).toUpperCase();
		holder.txtMonth.setText(textMonth);
		holder.txtYear.setText("" + cal.get(Calendar.YEAR));
		holder.lblDay.setText(text);
		
		return rowView;
	}

	@Override
	public void onRowItemClick(AdapterView<?> parent, View view, int section,
			int row, long id) {
		super.onRowItemClick(parent, view, section, row, id);
	}

	@Override
	public View getRowView(int section, int row, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		
        ViewHolder holder = new ViewHolder();
        MMTransaction transaction = (MMTransaction) getRowItem(section, row);
        
        // The last row of a section is the one where row + 1 equals that day's count; with three
        // transactions, row 2 is last and gets the divider.
        return initView(convertView, transaction, holder, inflater, hshDayTransactions.get(section).getTransactions().size() == row + 1);
	}
	
	/**
	 * Removes every child from index 1 on, so only the first stays; with four children it removes
	 * three.
	 */
	private void clearTripsViews(LinearLayout llItem) {
		while (llItem.getChildCount() > 1) {
			llItem.removeViewAt(1);
		}
	}
	
	private View initView(View convertView, MMTransaction transaction, ViewHolder holder, LayoutInflater inflater, boolean isLastRow) {
		View view = inflater.inflate(R.layout.item_transaction, null, true);
		view.setTag(holder);
	
		holder.txtDescription = (TextView) view.findViewById(R.id.item_transaction_description);
		holder.txtDescription2 = (TextView) view.findViewById(R.id.item_transaction_description2);
		holder.txtUser = (TextView) view.findViewById(R.id.item_transaction_user);
		holder.txtAmount = (TextView) view.findViewById(R.id.item_transaction_import);
		holder.txtCreditTtl = (TextView) view.findViewById(R.id.item_transaction_credit_title);
		holder.txtCredit = (TextView) view.findViewById(R.id.item_transaction_credit);
		if (isLastRow) {
			view.findViewById(R.id.vDivider).setVisibility(View.VISIBLE);
		}
		
		Typeface face=Typeface.createFromAsset(activity.getAssets(), "fonts/Sansation_Regular.ttf");
		holder.txtDescription2.setTypeface(face);
		face=Typeface.createFromAsset(activity.getAssets(), "fonts/Sansation_Bold.ttf");
		holder.txtDescription.setTypeface(face);
		holder.txtUser.setTypeface(face);
		holder.txtAmount.setTypeface(face);
		holder.txtCreditTtl.setTypeface(face);
		holder.txtCredit.setTypeface(face);
		
		// The part before the first " - " is the main line and the part after it the second line;
		// "Coffee - Bar" gives two lines, "Coffee" alone hides the second line, and "A - B - C"
		// shows only A and B.
		String[] split = transaction.getDescription().split(" - ");
        holder.txtDescription.setText(split[0]);
        if (split.length > 1) {
        	holder.txtDescription2.setText(split[1]);
        } else {
        	holder.txtDescription2.setVisibility(View.GONE);
        }
        holder.txtUser.setVisibility(View.GONE);
        // Two decimals in the default locale plus a euro sign, so 3.5 becomes "3.50 €", or "3,50
        // €" where the comma is the decimal mark.
        holder.txtCredit.setText(String.format("%.2f", transaction.getCredit()) + " €");
        // When isCreditIn is true the value is shown as is in the available color; otherwise a
        // minus is prefixed, so 12.5 shows as "-12.50 €" in the penalty color.
        if (transaction.isCreditIn()) {
        	holder.txtAmount.setTextColor(activity.getResources().getColor(R.color.text_balance_available));
        	holder.txtAmount.setText(String.format("%.2f", transaction.getAmount()) + " €");
        } else {
        	holder.txtAmount.setTextColor(activity.getResources().getColor(R.color.text_balance_penalties));
        	holder.txtAmount.setText("-" + String.format("%.2f", transaction.getAmount()) + " €");
        }
		
		return view;
	}
	
	/**
	 * Get a pretty hour:minute
	 * 
	 * @param time in milliseconds if isMiliseconds, otherwise in seconds
	 */
	private String getDate(long time, boolean isMiliseconds) {
		// The time is scaled to milliseconds first, so 90 with isMiliseconds false becomes 90000
		// ms, then shown as 24-hour hour and minute in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		return sdf.format(new Date((isMiliseconds?1:1000)*time));
	}
}
