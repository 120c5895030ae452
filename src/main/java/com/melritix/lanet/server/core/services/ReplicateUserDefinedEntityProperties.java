/*
 * Entity properties contract extended with a call that publishes the current property state.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;

public interface ReplicateUserDefinedEntityProperties extends UserDefinedEntityProperties {

    void fireState();

}
