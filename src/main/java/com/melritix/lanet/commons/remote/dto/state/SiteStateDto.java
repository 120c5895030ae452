/*
 * Holds a list of Site values for transfer. The constructor turns the given list into an
 * ImmutableList through CollectionUtils.toImmutableList, and the getter returns that
 * ImmutableList.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.core.site.Site;

import java.io.Serializable;
import java.util.List;

public class SiteStateDto implements Serializable {

    private final ImmutableList<Site> sites;

    /**
     * @param sites Sites.
     */
    public SiteStateDto(final List<Site> sites) {
        this.sites = CollectionUtils.toImmutableList(sites);
    }

    public ImmutableList<Site> getSites() {
        return sites;
    }

}
