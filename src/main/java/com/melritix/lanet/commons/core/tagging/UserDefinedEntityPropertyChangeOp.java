package com.melritix.lanet.commons.core.tagging;

import java.io.Serializable;

/**
 * A requested change to an entity.
 */
public interface UserDefinedEntityPropertyChangeOp extends Serializable {

    /**
     * Ops spanning several entities return null here, and SiteTagDefinitionChangeOp throws
     * UnsupportedOperationException. Callers must handle both.
     */
    EntityId getEntityId();

}
