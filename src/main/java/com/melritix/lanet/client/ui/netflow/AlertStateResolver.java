/*
 * Defines a single-method source of a current alert state, polled by color resolvers and
 * aggregators.
 */
package com.melritix.lanet.client.ui.netflow;

public interface AlertStateResolver {
  public AlertState getAlertState();
}
