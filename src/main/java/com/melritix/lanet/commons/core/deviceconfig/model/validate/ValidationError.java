package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;

/**
 * A validation error associated with an entity (or aggregate of entities) in a
 * {@link com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel ConfigModel}, or with the
 * configuration model as a whole.
 */
public interface ValidationError
{

    /**
     * Returns the source of the validation error. For example, if the error applies to a queueing
     * associated with an interface, the source may simply be the interface to which the queueing is
     * mapped.
     * 
     * @return the entity source of the validation error
     */
    public abstract EntityRef getSource();

    /**
     * Returns a user-friendly description of this error suitable for presentation in the user
     * interface.
     * 
     * @return a user-friendly description of this error
     */
    public abstract String getErrorMessage();

}
