/*
 * Describes a request for data from one device: its serial, a path of strings, a key, a topN count
 * and an optional QoS object pair. Constructors take either a single key, which becomes a
 * one-element path, or a path, whose first element becomes the stored key; topN defaults to -1 and
 * the object pair to null when not given. The stored key field feeds equals, hashCode and
 * toString, whereas getKey rebuilds a key by joining every path element.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

public class DataRequestImpl implements DataRequest, Serializable {

    //
    // fields
    // ----------------------------------------------------------------------------------------------------------------

    private final DeviceSerial serial;
    private final String key;
    /**
     * The path constructors keep the collection as passed, so it is shared with the caller and
     * equals and hashCode follow any later change to it.
     */
    private final Collection<String> path;
    private final int topN;
    private final QosObjectPair objectPair;

    //
    // ctor
    // ----------------------------------------------------------------------------------------------------------------

    public DataRequestImpl(DeviceSerial serial, String key) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(key);

        this.serial = serial;
        this.key = key;
        // Arrays.asList gives a fixed-size one-element list, so callers of getPath cannot add or
        // remove entries.
        this.path = Arrays.asList(key);
        topN = -1;
        objectPair = null;
    }

    public DataRequestImpl(DeviceSerial serial, String key, int topN) {
        this(serial, key, topN, null);
    }

    public DataRequestImpl(DeviceSerial serial, String key, int topN, QosObjectPair objectPair) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(key);

        this.serial = serial;
        this.key = key;
        this.path = Arrays.asList(key);
        this.topN = topN;
        this.objectPair = objectPair;
    }

    public DataRequestImpl(DeviceSerial serial, Collection<String> path) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(path);
        ValidationUtils.checkEmptyCollection(path);

        this.serial = serial;
        this.path = path;
        final String[] p = path.toArray(new String[path.size()]);
        // The key is the first element in the collection's iteration order; for path ["a", "b"]
        // the key field is "a" while getKey returns "ab".
        this.key = p[0];
        topN = -1;
        objectPair = null;
    }

    public DataRequestImpl(DeviceSerial serial, Collection<String> path, QosObjectPair objectPair) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(path);
        ValidationUtils.checkEmptyCollection(path);
        // Unlike the other path constructors, this one also passes the object pair to checkNull.
        ValidationUtils.checkNull(objectPair);

        this.serial = serial;
        this.path = path;
        final String[] p = path.toArray(new String[path.size()]);
        this.key = p[0];
        topN = -1;
        this.objectPair = objectPair;
    }

    public DataRequestImpl(DeviceSerial serial, Collection<String> path, int topN, QosObjectPair objectPair) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(path);
        ValidationUtils.checkEmptyCollection(path);

        this.serial = serial;
        this.path = path;
        final String[] p = path.toArray(new String[path.size()]);
        this.key = p[0];
        this.topN = topN;
        this.objectPair = objectPair;
    }

    public DataRequestImpl(DeviceSerial serial) {
        this(serial, "", -1);
    }

    //
    // getters
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public DeviceSerial getSerial() {
        return serial;
    }

    @Override
    public String getKey() {
        // Joins every path element with no separator, so the result matches the key field only for
        // a one-element path; a request built from key "x" gives "x" back.
        String key = "";
        for (final String s : path) {
            key += s;
        }
        return key;
    }

    @Override
    public Collection<String> getPath() {
        return path;
    }

    @Override
    public int getTopN() {
        return topN;
    }

    @Override
    public QosObjectPair getObjectPair() {
        return objectPair;
    }

    //
    // other methods
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "DataRequestImpl[" + serial.getSerialString() + ", key=" + key + ", path=" + path + ", topN=" + topN + ", objectPair=" + objectPair + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        // The instanceof test lets a DataStreamRequest compare equal to a plain DataRequestImpl
        // holding the same five values.
        if (!(o instanceof DataRequestImpl)) {
            return false;
        }
        final DataRequestImpl k = (DataRequestImpl) o;
        return Objects.equals(serial, k.serial)
                && Objects.equals(key, k.key)
                && Objects.equals(path, k.path)
                && Objects.equals(topN, k.topN)
                && Objects.equals(objectPair, k.objectPair);
    }

    @Override
    public int hashCode() {
        // XOR of the five hash codes; the boxed topN contributes its own int value, so topN -1
        // (all bits set) flips every bit of the others combined.
        return Objects.hashCode(serial)
                ^ Objects.hashCode(key)
                ^ Objects.hashCode(path)
                ^ Objects.hashCode(topN)
                ^ Objects.hashCode(objectPair);
    }

}
