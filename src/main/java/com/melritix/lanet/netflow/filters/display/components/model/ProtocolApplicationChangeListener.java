/*
 * Callbacks for changes to the selected protocol or application and to the sorted name list,
 * delivered by ProtocolApplicationChangeManager on the Swing event thread.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import java.io.Serializable;
import java.util.List;

public interface ProtocolApplicationChangeListener extends Serializable {

    public void selectedSettingsChanged(String selected, List<String> sortedNameList);

    public void nameListChanged(String selected, List<String> sortedNameList);

    public void nameListChanged(List<String> sortedNameList);

}
