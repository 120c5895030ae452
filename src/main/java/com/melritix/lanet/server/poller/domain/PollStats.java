/*
 * Holds the per-OID statistics gathered by one poll, plus an optional error record for that poll.
 * Every Map method delegates straight to an internal map, so entries behave exactly as in a
 * HashMap or, on request, a LinkedHashMap. The error record is kept apart from the entries:
 * setError and clearError touch only the message, code and time, while clear empties both.
 */
package com.melritix.lanet.server.poller.domain;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.poller.domain.SnmpPollErrorCode;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PollStats implements Map<Oid, StatObject> {

    /**
     * Backing store for all Map operations; the keySet, values and entrySet views returned below
     * are views of this map, so removing through them changes the stats.
     */
    private final Map<Oid, StatObject> statObjectMap;

    private long errorTime;

    private String errorMessage;

    private SnmpPollErrorCode errorCode = null;


    public PollStats() {
        this(false);
    }

    /**
     * Passing true keeps entries in insertion order (LinkedHashMap); false, as the no-argument
     * constructor passes, gives HashMap iteration with no ordering guarantee.
     */
    public PollStats(boolean ordered) {
        this.statObjectMap = ordered ? new LinkedHashMap<>() : new HashMap<>();
    }

    /**
     * Both message and code must be set for an error to count; errorTime plays no part, so an
     * error recorded with time 0 still reports true.
     */
    public boolean hasError() {
        return errorMessage != null && errorCode != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public SnmpPollErrorCode getErrorCode() {
        return errorCode;
    }

    public long getErrorTime() {
        return errorTime;
    }

    public void clearError() {
        errorMessage = null;
        errorCode = null;
        errorTime = 0;
    }

    /**
     * Message and code go through checkNull while errorTime is stored as given; a later call
     * overwrites all three fields together.
     */
    public void setError(String errorMessage, long errorTime, SnmpPollErrorCode errorCode) {
        ValidationUtils.checkNull(errorMessage);
        ValidationUtils.checkNull(errorCode);

        this.errorMessage = errorMessage;
        this.errorTime = errorTime;
        this.errorCode = errorCode;
    }

    @Override
    public int size() {
        return statObjectMap.size();
    }

    @Override
    public boolean isEmpty() {
        return statObjectMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return statObjectMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return statObjectMap.containsValue(value);
    }

    @Override
    public StatObject get(Object key) {
        return statObjectMap.get(key);
    }

    @Override
    public StatObject put(Oid key, StatObject value) {
        return statObjectMap.put(key, value);
    }

    @Override
    public StatObject remove(Object key) {
        return statObjectMap.remove(key);
    }

    @Override
    public void putAll(Map<? extends Oid, ? extends StatObject> m) {
        statObjectMap.putAll(m);
    }

    /**
     * Clears the entries, the error message, the error code and the error time. With the message
     * gone, hasError returns false.
     */
    @Override
    public void clear() {
        statObjectMap.clear();
        clearError();
    }

    @Override
    public Set<Oid> keySet() {
        return statObjectMap.keySet();
    }

    @Override
    public Collection<StatObject> values() {
        return statObjectMap.values();
    }

    @Override
    public Set<Entry<Oid, StatObject>> entrySet() {
        return statObjectMap.entrySet();
    }
}
