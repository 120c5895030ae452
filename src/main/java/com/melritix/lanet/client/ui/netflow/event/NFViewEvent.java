/*
 * Base event holding a source and an NFViewEvents type, both checked in the constructor; other
 * events either extend it or keep an instance and delegate getSource and getType to it.
 */
package com.melritix.lanet.client.ui.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;

public class NFViewEvent implements ViewEvent, NFViewEventable {

  private final Object source;

  private final NFViewEvents type;

  public NFViewEvent(Object source, NFViewEvents type) {
    ValidationUtils.checkNull(source);
    ValidationUtils.checkNull(type);

    this.source = source;
    this.type = type;
  }

  @Override
  public NFViewEvents getType() {
    return type;
  }

  @Override
  public Object getSource() {
    return source;
  }

}
