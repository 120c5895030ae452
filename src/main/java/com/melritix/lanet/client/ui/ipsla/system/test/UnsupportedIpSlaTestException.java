/*
 * A checked exception that carries the IpSla.Type that could not be handled, so whoever catches it
 * can report which type failed.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.io.Serializable;

public class UnsupportedIpSlaTestException extends Exception implements Serializable {

  private final IpSla.Type unsupportedType;


  public UnsupportedIpSlaTestException(IpSla.Type unsupportedType) {
    // The type is passed to ValidationUtils.checkNull before it is stored.
    ValidationUtils.checkNull(unsupportedType);
    this.unsupportedType = unsupportedType;
  }

  public UnsupportedIpSlaTestException(IpSla.Type unsupportedType, String message) {
    // The message must go to the superclass first, because a super call has to be the first
    // statement.
    super(message);
    ValidationUtils.checkNull(unsupportedType);
    this.unsupportedType = unsupportedType;
  }

  public IpSla.Type getUnsupportedType() {
    return unsupportedType;
  }

}
