/*
 * Checked exception thrown by MapquestLib.getRoutes when fewer than two points are given.
 */
package es.zenravia.mapquestlib.exceptions;

public class NoEnoughtPointsException extends Exception {

    /**
     * Not enough points
     */
    public NoEnoughtPointsException() {
    }
}
