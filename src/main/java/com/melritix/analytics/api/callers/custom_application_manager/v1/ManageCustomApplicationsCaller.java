/*
 * Connects the custom-application manager's manageCustomApplications call to the
 * ClientStreamingCaller base. The stub method reference maps a response observer to the observer
 * that requests are sent on.
 */
package com.melritix.analytics.api.callers.custom_application_manager.v1;

import com.melritix.analytics_api.custom_application_manager.v1.CustomApplicationManagerGrpc;
import com.melritix.analytics_api.custom_application_manager.v1.ManageCustomApplicationsRequest;
import com.melritix.analytics_api.custom_application_manager.v1.ManageCustomApplicationsResponse;
import com.melritix.commons.grpc.caller.ClientStreamingCaller;

import net.jcip.annotations.ThreadSafe;

/**
 * The JCIP annotation only documents a threading claim and adds no locking, and this class
 * declares no fields of its own.
 */
@ThreadSafe
public class ManageCustomApplicationsCaller
        extends ClientStreamingCaller<ManageCustomApplicationsRequest, ManageCustomApplicationsResponse> {

    public ManageCustomApplicationsCaller(final CustomApplicationManagerGrpc.CustomApplicationManagerStub stub) {
        super(stub::manageCustomApplications);
    }

}
