/*
 * Enumerates three operating-system types, each with a display label, and maps a label back to its
 * constant.
 */
package com.melritix.lanet.commons.core.device;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

public enum CiscoOsType implements Labeled {

  IOS("IOS"), NX_OS("NX-OS"), IOS_XE("IOS-XE");

  private String displayName;

  private CiscoOsType(String displayName) {
    // validation
    ValidationUtils.checkEmptyString(displayName);

    // assign
    this.displayName = displayName;
  }

  @Override
  public String getDisplayName() {
     return displayName;
  }

  public static CiscoOsType getEnumForDisplayName(String displayName){
    ValidationUtils.checkEmptyString(displayName);
    // Scans values() in declaration order using exact, case-sensitive equals. For example, "NX-OS"
    // returns NX_OS, but "nx-os" matches nothing and reaches the throw.
    for (CiscoOsType type : CiscoOsType.values()){
      if (type.displayName.equals(displayName)){
        return type;
      }
    }
    String msg = "Couldn't find enum with display name " + displayName + ".";
    throw new IllegalArgumentException(msg);
  }

}
