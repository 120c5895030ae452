/*
 * Callback that receives a batch of custom application change events together.
 */
package com.melritix.lanet.commons.core.customapp;

import java.util.List;

public interface CustomApplicationChangeListener {

    void customApplicationsChanged(List<CustomApplicationChangeEvent> changeEvents);

}
