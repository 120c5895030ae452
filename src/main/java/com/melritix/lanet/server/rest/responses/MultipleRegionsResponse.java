/*
 * Holds a mutable list of region objects; the constructor copies the given collection in, while
 * the getter and setter share list references with callers.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.sites.RegionPojo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * PoJo to serve as the response object for the Rest sites regions call.
 */
public class MultipleRegionsResponse {

    private List<RegionPojo> regions = new ArrayList<>();

    @SuppressWarnings("UnusedDeclaration")
    public MultipleRegionsResponse(Collection<RegionPojo> regions) {
        ValidationUtils.checkNull(regions);
        // addAll copies the elements into this object's own list, so later changes to the caller's
        // collection do not show here.
        this.regions.addAll(regions);
    }

    public List<RegionPojo> getRegions() {
        return regions;
    }

    public void setRegions(List<RegionPojo> regions) {
        this.regions = regions;
    }
}
