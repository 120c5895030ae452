/*
 * Stores the selected interface map, which starts as null and so reads as unset. Setting a map
 * replaces the old one, and reading it while unset throws.
 */
package com.melritix.lanet.remote.netflow.request;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;

import java.io.Serializable;

public class SelectedInterfaceSetterImpl implements SelectedInterfaceSetter, Serializable {

  /**
   * Null stands for unset. The setter passes its argument to checkNull, so null is only expected
   * here as the starting value.
   */
  private InterfaceInfoMap selectedInterfaceMap = null;

  @Override
  public boolean hasSelectedInterfaceMap() {
    if (selectedInterfaceMap == null) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void setSelectedInterfaceMap(InterfaceInfoMap selectedInterfaceMap) {
    checkNull(selectedInterfaceMap);

    this.selectedInterfaceMap = selectedInterfaceMap;
  }

  @Override
  public InterfaceInfoMap getSelectedInterfaceMap() {
    // Callers that cannot be sure a map was set should test hasSelectedInterfaceMap first, because
    // the unset case throws instead of returning null.
    if (hasSelectedInterfaceMap()) {
      return this.selectedInterfaceMap;
    } else {
      // The exception type is IllegalArgumentException, even though no argument is involved, so a
      // caller that catches IllegalStateException will not catch it.
      throw new IllegalArgumentException("The selected interface map has not been set.");
    }

  }

}
