/*
 * Serializable holder for a string-keyed map of SiteStage objects; the map is stored and returned
 * by reference, not copied.
 */
package com.melritix.lanet.commons.core.pfr;

import java.io.Serializable;
import java.util.Map;

public class IwanSemanticsReturnValueWrapper implements Serializable {
    private final Map<String, SiteStage> siteStageMap;

    public IwanSemanticsReturnValueWrapper(final Map<String, SiteStage> siteStageMap) {
        this.siteStageMap = siteStageMap;
    }

    public Map<String, SiteStage> getSiteStageMap() {
        return siteStageMap;
    }
}
