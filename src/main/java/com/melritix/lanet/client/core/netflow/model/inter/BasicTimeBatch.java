/*
 * Minimal TimeBatch that records only its creation time, which NFDataExpirer uses to group and
 * expire batches.
 */
package com.melritix.lanet.client.core.netflow.model.inter;

import com.melritix.commons.util.ValidationUtils;

public class BasicTimeBatch implements TimeBatch {
    
    private final long creationTime;
    
    public BasicTimeBatch(long creationTime) {
        ValidationUtils.checkNegative(creationTime);
        
        this.creationTime = creationTime;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }
}
