/*
 * Contract for objects that report their creation time as a long value.
 */
package com.melritix.lanet.client.core.netflow.model.inter;

public interface TimeBatch {

    long getCreationTime();

}
