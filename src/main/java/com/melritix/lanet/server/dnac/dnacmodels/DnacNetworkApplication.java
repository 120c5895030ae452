package com.melritix.lanet.server.dnac.dnacmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A network application of a DNA Center application. rank is boxed, so an unranked entry stays
 * null; its value maps to an ApicEmAppRank. Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DnacNetworkApplication {
    private Integer rank;

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }
}
