/*
 * Response body that carries a list of application group POJOs alongside the metadata inherited
 * from MetadataWrappedResponse. The constructor stores the list through
 * CollectionUtils.toImmutableList, while the setter assigns whatever list it receives. The getter
 * and setter use different property names.
 */
package com.melritix.lanet.server.core.applications;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.List;

public class MultiApplicationGroupResponse extends MetadataWrappedResponse {
    private List<ApplicationGroupPojo> applicationGroupPojos;

    public MultiApplicationGroupResponse(List<ApplicationGroupPojo> applicationGroupPojos) {
        this.applicationGroupPojos = CollectionUtils.toImmutableList(applicationGroupPojos);
    }

    public List<ApplicationGroupPojo> getApplicationGroups() {
        return applicationGroupPojos;
    }

    public void setApplicationGroupPojos(List<ApplicationGroupPojo> applicationGroupPojos) {
        this.applicationGroupPojos = applicationGroupPojos;
    }
}
