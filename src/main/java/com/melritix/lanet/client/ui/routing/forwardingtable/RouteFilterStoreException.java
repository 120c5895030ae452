package com.melritix.lanet.client.ui.routing.forwardingtable;

/**
 * Thrown when the store to route filter file does not work.
 */
public class RouteFilterStoreException extends Exception {

    /**
     * New store exception.
     */
    public RouteFilterStoreException() {
    }

    /**
     * New store exception.
     * @param msg message
     */
    public RouteFilterStoreException(String msg) {
        super(msg);
    }

    /**
     * New store exception.
     * @param msg message
     * @param t throwable
     */
    public RouteFilterStoreException(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * New store exception.
     * @param t throwable
     */
    public RouteFilterStoreException(Throwable t) {
        // storeRouteFilter uses this form to wrap the IOException raised while writing the
        // settings file.
        super(t);
    }
}
