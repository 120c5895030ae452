package com.melritix.lanet.commons.core.lan;

/**
 * Report queries return a single event, can be stopped by id, and use shared top-N and direction
 * labels.
 */
public interface LanReportService {
  /**
   * How many top results to return
   **/
  int TOP_N = 10;
  /**
   * Directional component of result set, represents inbound traffic
   **/
  String INBOUND = "Inbound";
  /**
   * Directional component of result set, represents outbound traffic
   **/
  String OUTBOUND = "Outbound";

  ILanReportEvent queryLanData(LanReportRequest lanRequest);
  String generateId();
  void stopQuery(String id);

}
