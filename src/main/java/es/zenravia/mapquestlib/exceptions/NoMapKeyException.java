package es.zenravia.mapquestlib.exceptions;

/**
 * Thrown by MapquestLib.getRoutes when the key is null.
 */
public class NoMapKeyException extends Exception {

    /**
     * Map Key is not set
     */
    public NoMapKeyException() {
    }
}
