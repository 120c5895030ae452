/*
 * Extends a data request with a required DataListener. The listener is final, so setListener
 * builds a new request carrying the same serial, path, topN and object pair, and equality and
 * hashing stay those of the parent, which ignore the listener.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;
import com.melritix.lanet.commons.remote.listener.DataListener;

import java.util.Collection;

public class DataStreamRequest extends DataRequestImpl {

    //
    // fields
    // ----------------------------------------------------------------------------------------------------------------

    private final DataListener listener;

    //
    // ctor
    // ----------------------------------------------------------------------------------------------------------------

    public DataStreamRequest(DeviceSerial serial, String key, DataListener listener) {
        super(serial, key);
        // The parent constructor runs first, so serial and key are checked before the listener.
        ValidationUtils.checkNull(listener);
        this.listener = listener;
    }

    public DataStreamRequest(DeviceSerial serial, String key, int topN, QosObjectPair objectPair, DataListener listener) {
        super(serial, key, topN, objectPair);
        ValidationUtils.checkNull(listener);
        this.listener = listener;
    }

    public DataStreamRequest(DeviceSerial serial, Collection<String> path, int topN, QosObjectPair objectPair, DataListener listener) {
        super(serial, path, topN, objectPair);
        ValidationUtils.checkNull(listener);
        this.listener = listener;
    }

    //
    // setters / getters
    // ----------------------------------------------------------------------------------------------------------------


    public DataStreamRequest setListener(DataListener listener) {
        // Rebuilds through the path constructor with getPath(), so a request first built from a
        // single key comes back with path [key] and the same stored key; the original request is
        // left unchanged.
        return new DataStreamRequest(getSerial(), getPath(), getTopN(), getObjectPair(), listener);
    }

    public DataListener getListener() {
        return listener;
    }

    //
    // other methods
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        // the listener is not taken into account
        return super.equals(o);
    }

    /**
     * Matching the parent keeps requests that differ only by listener in the same hash bucket,
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        // the listener is not taken into account
        return super.hashCode();
    }

}
