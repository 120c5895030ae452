/*
 * Callback that receives a change event when user-defined entity properties change.
 */
package com.melritix.lanet.commons.core.tagging;

public interface UserDefinedEntityPropertiesChangeListener {

    public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent event);
}
