/*
 * Holds a device task result together with the filter, NFlow set value, flow technology
 * definitions and search string it was produced with. All fields are final and set once in the
 * constructor.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;

import java.util.Set;

public class NFDeviceCacheValue implements NFCacheValue {

    private final NFDeviceTaskReturn taskReturn;
    private final ResolvedNFDisplayFilter filter;
    private final NFlowSetValue nFlowSetValue;
    /**
     * These are technology definitions, while NFDeviceCacheKey keeps FlowTechnologyType values.
     */
    private final Set<FlowTechnologyTypeDefinition> flowTechTypes;
    // The previous search string
    private final String searchString;

    public NFDeviceCacheValue(final ResolvedNFDisplayFilter filter, final NFlowSetValue nFlowSetValue,
            final NFDeviceTaskReturn taskReturn, final Set<FlowTechnologyTypeDefinition> flowTechTypes, final String searchString) {
        // Only the filter, set value and task result are checked; flowTechTypes and searchString
        // may be null.
        ValidationUtils.checkNull(filter);
        ValidationUtils.checkNull(nFlowSetValue);
        ValidationUtils.checkNull(taskReturn);
        this.filter = filter;
        this.nFlowSetValue = nFlowSetValue;
        this.taskReturn = taskReturn;
        // The set is kept by reference, so later changes by the caller show through
        // getFlowTechnologyTypes.
        this.flowTechTypes = flowTechTypes;
        this.searchString = searchString;
    }

    public NFDeviceTaskReturn getTaskReturn() {
        return taskReturn;
    }

    public ResolvedNFDisplayFilter getFilter() {
        return filter;
    }

    public NFlowSetValue getNFlowSetValue() {
        return nFlowSetValue;
    }

    public Set<FlowTechnologyTypeDefinition> getFlowTechnologyTypes() {
        return flowTechTypes;
    }

    public String getSearchString() {
        return searchString;
    }

}
