/*
 * Holds the trips of one day under a millisecond timestamp; compareTo orders days ascending by
 * that timestamp.
 */
package es.zenravia.mokmok.model;

import java.util.ArrayList;
import java.util.Date;

public class MMDayTrip implements Comparable<MMDayTrip> {

    private long dateSelected;
    private ArrayList<MMTrip> trips = new ArrayList<>();

    public long getDateSelected() {
        return dateSelected;
    }

    public void setDateSelected(long dateSelected) {
        this.dateSelected = dateSelected;
    }

    /**
     * Returns the held list itself, so changes the caller makes to it show up in this object.
     */
    public ArrayList<MMTrip> getTrips() {
        return trips;
    }

    public void setTrips(ArrayList<MMTrip> trips) {
        this.trips = trips;
    }

    @Override
    public int compareTo(MMDayTrip another) {
        return new Date(getDateSelected()).compareTo(new Date(another.getDateSelected()));
    }

}
