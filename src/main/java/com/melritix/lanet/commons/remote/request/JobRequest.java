/*
 * Command request that carries just a source string, which the constructor requires through
 * checkNull and getSource returns unchanged.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.pubsub.CommandRequest;

/**
 * No other state exists and equals is not overridden, so two requests are distinguished only by
 * identity.
 */
public class JobRequest implements CommandRequest {

    //
    // fields
    // ----------------------------------------------------------------------------------------------------------------

    private final String source;

    //
    // ctor
    // ----------------------------------------------------------------------------------------------------------------

    public JobRequest(String source) {
        ValidationUtils.checkNull(source);
        this.source = source;
    }

    //
    // getters
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public String getSource() {
        return source;
    }

}
