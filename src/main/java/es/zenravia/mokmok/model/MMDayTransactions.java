/*
 * Groups the transactions of one day under a millisecond timestamp, and orders such groups by that
 * timestamp, so sorting a list of them puts the earliest day first.
 */
package es.zenravia.mokmok.model;

import java.util.ArrayList;
import java.util.Date;

public class MMDayTransactions implements Comparable<MMDayTransactions> {

    private long dateSelected;
    private ArrayList<MMTransaction> transactions = new ArrayList<>();

    public long getDateSelected() {
        return dateSelected;
    }

    public void setDateSelected(long dateSelected) {
        this.dateSelected = dateSelected;
    }

    public ArrayList<MMTransaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(ArrayList<MMTransaction> transactions) {
        this.transactions = transactions;
    }

    @Override
    public int compareTo(MMDayTransactions another) {
        // Date.compareTo compares the two millisecond values, so equal timestamps give 0.
        return new Date(getDateSelected()).compareTo(new Date(another.getDateSelected()));
    }

}
