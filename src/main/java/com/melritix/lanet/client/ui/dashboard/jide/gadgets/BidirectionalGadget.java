/*
 * Declares a single setter for gadgets that can be switched to a given Direction.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets;

import com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos.Direction;

public interface BidirectionalGadget {

  public void setDirection(Direction direction);

}
