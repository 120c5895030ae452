/*
 * Signals whether the system view display is refreshing; unlike the other events here it
 * implements ViewEvent directly, so it has no NFViewEvents type and only its source is checked.
 */
package com.melritix.lanet.client.ui.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;

public class NFSystemViewDisplayRefreshEvent implements ViewEvent {

  private final Object source;
  private final boolean isRefreshing;

  public NFSystemViewDisplayRefreshEvent(Object source, boolean isRefreshing) {
    ValidationUtils.checkNull(source);
    this.source = source;
    this.isRefreshing = isRefreshing;
  }

  @Override
  public Object getSource() {
    return source;
  }

  public boolean isRefreshing() {
    return isRefreshing;
  }

}
