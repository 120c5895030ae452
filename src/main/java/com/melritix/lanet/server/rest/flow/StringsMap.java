/*
 * A LinkedHashMap from String to String that keeps insertion order, or access order when the
 * three-argument constructor is given true.
 */
package com.melritix.lanet.server.rest.flow;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringsMap extends LinkedHashMap<String, String> {

    public StringsMap() {
    }

    public StringsMap(Map<? extends String, ? extends String> m) {
        super(m);
    }

    public StringsMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }
}
