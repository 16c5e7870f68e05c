/*
 * Holds the MMTripExtended entries of one day: one millisecond timestamp, a list that starts
 * empty, and ascending order by timestamp.
 */
package es.zenravia.mokmok.model;

import java.util.ArrayList;
import java.util.Date;

public class MMDayTripExtended implements Comparable<MMDayTripExtended> {

    private long dateSelected;
    private ArrayList<MMTripExtended> trips = new ArrayList<>();

    public long getDateSelected() {
        return dateSelected;
    }

    public void setDateSelected(long dateSelected) {
        this.dateSelected = dateSelected;
    }

    public ArrayList<MMTripExtended> getTrips() {
        return trips;
    }

    public void setTrips(ArrayList<MMTripExtended> trips) {
        this.trips = trips;
    }

    @Override
    public int compareTo(MMDayTripExtended another) {
        // For example, a day at 1000 ms sorts before one at 2000 ms, since the result is negative.
        return new Date(getDateSelected()).compareTo(new Date(another.getDateSelected()));
    }

}
