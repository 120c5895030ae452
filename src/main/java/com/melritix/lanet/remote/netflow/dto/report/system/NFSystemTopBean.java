/*
 * Collects aggregated system beans keyed by the value they were aggregated on. The LinkedHashMap
 * keeps insertion order, so getNFSystemBeans returns beans in the order they were first put.
 * Putting an existing key again replaces its bean but keeps its place.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

// Résultat d'une agrégation de top sur le système
@SuppressWarnings("serial")
public class NFSystemTopBean<T> implements Serializable {
    private final Map<T, NFSystemBean<T>> beanMap = new LinkedHashMap<>();

    public void putNFSystemBean(T t, NFSystemBean<T> nFSystemBean) {
        beanMap.put(t, nFSystemBean);
    }

    public NFSystemBean<T> getNFSystemBean(T t) {
        return beanMap.get(t);
    }

    public Collection<NFSystemBean<T>> getNFSystemBeans() {
        return beanMap.values();
    }
}
