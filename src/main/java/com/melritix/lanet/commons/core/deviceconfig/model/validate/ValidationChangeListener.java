package com.melritix.lanet.commons.core.deviceconfig.model.validate;

/**
 * The listener interface for receiving validation change events.
 */
public interface ValidationChangeListener
{

    /**
     * Invoked upon a change in the set of validation errors for a
     * {@link com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel ConfigModel}.
     * 
     * @param event the validation change event
     */
    void validationChanged( ValidationChangeEvent event );

}
