/*
 * Response body that carries a list of application member POJOs alongside the metadata inherited
 * from MetadataWrappedResponse. The constructor stores the list through
 * CollectionUtils.toImmutableList, while the setter assigns whatever list it receives. The getter
 * and setter use different property names.
 */
package com.melritix.lanet.server.core.applications;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.List;

public class MultiApplicationMemberResponse extends MetadataWrappedResponse {
    private List<ApplicationMemberPojo> applicationMemberPojos;

    public MultiApplicationMemberResponse(List<ApplicationMemberPojo> applicationMemberPojos) {
        this.applicationMemberPojos = CollectionUtils.toImmutableList(applicationMemberPojos);
    }

    public List<ApplicationMemberPojo> getApplicationMembers() {
        return applicationMemberPojos;
    }

    public void setApplicationMemberPojos(List<ApplicationMemberPojo> applicationMemberPojos) {
        this.applicationMemberPojos = applicationMemberPojos;
    }
}
