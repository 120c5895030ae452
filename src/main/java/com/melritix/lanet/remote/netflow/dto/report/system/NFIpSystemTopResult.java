/*
 * Pairs a required NFSystemTopBean with a growing list of SystemFlexEntry items on top of the IP
 * result's times and DNS flag. addNFSystemFlexEntry appends to that list, and
 * getNFSystemFlexEntries hands out the same live list.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;

import java.util.ArrayList;
import java.util.List;

public class NFIpSystemTopResult<T> extends AbstractNFIpSystemTopResult {

    private final NFSystemTopBean<T> nFSystemTopBean;

    private List<SystemFlexEntry> systemFlexEntries = new ArrayList<>();

    public NFIpSystemTopResult(final long startTime, final long endTime, final boolean isDnsRefresh,
            final NFSystemTopBean<T> nFSystemTopBean) {
        super(startTime, endTime, isDnsRefresh);
        ValidationUtils.checkNull(nFSystemTopBean);

        this.nFSystemTopBean = nFSystemTopBean;
    }

    public NFSystemTopBean<T> getNFSystemTopBean() {
        return nFSystemTopBean;
    }

    /**
     * Appends in call order and keeps duplicates; repeated calls accumulate rather than replace.
     */
    public void addNFSystemFlexEntry(final List<SystemFlexEntry> systemFlexEntries) {
        this.systemFlexEntries.addAll(systemFlexEntries);
    }

    public List<SystemFlexEntry> getNFSystemFlexEntries() {
        return systemFlexEntries;
    }

}
