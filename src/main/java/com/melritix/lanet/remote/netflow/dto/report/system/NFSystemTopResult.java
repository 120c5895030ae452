/*
 * Holds a top-system aggregation result: the NFSystemTopBean given at construction and system flex
 * entries appended later. The time window goes to AbstractNFSystemTopResult.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// Résultat d'une aggrégation sur le Top du système
@SuppressWarnings("serial")
public class NFSystemTopResult<T> extends AbstractNFSystemTopResult implements Serializable {
    private final NFSystemTopBean<T> nFSystemTopBean;
    private List<SystemFlexEntry> systemFlexEntries = new ArrayList<>();

    public NFSystemTopResult(long startTime, long endTime, NFSystemTopBean<T> nFSystemTopBean) {
        super(startTime, endTime);
        this.nFSystemTopBean = nFSystemTopBean;
    }

    public NFSystemTopBean<T> getNFSystemTopBean() {
        return nFSystemTopBean;
    }

    public void addNFSystemFlexEntry(List<SystemFlexEntry> systemFlexEntries) {
        // Each call appends to the same list, so entries from several calls add up in call order.
        // getNFSystemFlexEntries returns that live list.
        this.systemFlexEntries.addAll(systemFlexEntries);
    }

    public List<SystemFlexEntry> getNFSystemFlexEntries() {
        return systemFlexEntries;
    }
}
