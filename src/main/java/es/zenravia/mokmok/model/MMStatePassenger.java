/*
 * Groups a list of passengers under one integer state, and orders groups so that set states come
 * first, from highest to lowest, and a state of -1 comes last.
 */
package es.zenravia.mokmok.model;

import java.util.ArrayList;

public class MMStatePassenger implements Comparable<MMStatePassenger> {
    private ArrayList<MMPassenger> passengers = new ArrayList<>();
    private int state;

    public MMStatePassenger() {
    }

    public MMStatePassenger(int state, ArrayList<MMPassenger> passengers) {
        this.state = state;
        this.passengers = passengers;
    }

    public ArrayList<MMPassenger> getPassengers() {
        return passengers;
    }

    public void setPassengers(ArrayList<MMPassenger> trips) {
        this.passengers = trips;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int compareTo(MMStatePassenger another) {
        int i;
        // For states 3, 1 and -1, a sort yields 3, 1, -1. A set state beats -1 because 2 > -1 is
        // true, and -1 loses because -1 > 2 is false.
        if ((getState() != -1) && (another.getState() != -1)) {
            i = getState() > another.getState() ? -1 : 1;
        } else {
            if (getState() != -1) {
                i = 2 > another.getState() ? -1 : 1;
            } else if (another.getState() != -1) {
                i = getState() > 2 ? -1 : 1;
            } else {
                i = 0;
            }
        }
        return i;
    }
}
