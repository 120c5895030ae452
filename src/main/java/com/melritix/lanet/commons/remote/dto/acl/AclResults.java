/*
 * Serializable wrapper around a map from string key to AclStatistics; the constructor rejects a
 * null map with IllegalArgumentException, and the getter hands back the same map instance it was
 * given.
 */
package com.melritix.lanet.commons.remote.dto.acl;

import java.io.Serializable;
import java.util.Map;

public class AclResults implements Serializable {

    private Map<String, AclStatistics> aclResults;

    public AclResults(Map<String, AclStatistics> aclResults) {
        if (aclResults == null) {
            throw new IllegalArgumentException("aclResults is null");
        }
        this.aclResults = aclResults;
    }

    public Map<String, AclStatistics> getAclResults() {
        return aclResults;
    }
}
