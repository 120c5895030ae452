/*
 * Callback receiving PollerResults, delivered through PollManager's shared results dispatcher.
 */
package com.melritix.lanet.server.poller;

import com.melritix.lanet.server.poller.models.PollerResults;

public interface PollerResultsListener {

  public void receive(PollerResults results);
}
