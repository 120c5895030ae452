/*
 * Records which endpoint type was selected for one view, building on NFViewEvent for source and
 * type.
 */
package com.melritix.lanet.client.ui.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.util.NFResources;

public class SelectEndPointEvent extends NFViewEvent {

  private final NFResources.EndPointType endPoint;
  private final NFViewId viewId;

  /**
   * The arguments run source, viewId, type, endPoint; viewId and endPoint are checked only after
   * super has checked source and type.
   */
  public SelectEndPointEvent(Object source, NFViewId viewId, NFViewEvents type, NFResources.EndPointType endPoint) {
    super(source, type);

    ValidationUtils.checkNull(viewId);
    ValidationUtils.checkNull(endPoint);

    this.endPoint = endPoint;
    this.viewId = viewId;
  }

  public NFResources.EndPointType getEndPoint() {
    return endPoint;
  }

  public NFViewId getViewId() {
    return viewId;
  }

}
