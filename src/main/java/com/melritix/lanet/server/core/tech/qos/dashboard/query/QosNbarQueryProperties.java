/*
 * Holds whether NBAR data should be processed and how many results to keep; the no-argument form
 * turns processing off and keeps zero results.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

public class QosNbarQueryProperties {

  private final boolean processQosNbarData;
  private final int numNbarResults;

  public QosNbarQueryProperties(boolean processQosNbarData, int numNbarResults) {
    this.processQosNbarData = processQosNbarData;
    this.numNbarResults = numNbarResults;
  }

  public QosNbarQueryProperties() {
    this.processQosNbarData = false;
    this.numNbarResults = 0;
  }

  public boolean shouldProcessQosNbarData() {
    return this.processQosNbarData;
  }

  public int getNumNbarResults() {
    return numNbarResults;
  }
}
