/*
 * Lets an object hold an optional selected interface map, with a presence test to call before
 * reading it.
 */
package com.melritix.lanet.remote.netflow.request;

import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;

public interface SelectedInterfaceSetter {

  boolean hasSelectedInterfaceMap();

  void setSelectedInterfaceMap(InterfaceInfoMap selectedInterfaceMap);

  InterfaceInfoMap getSelectedInterfaceMap();

}
