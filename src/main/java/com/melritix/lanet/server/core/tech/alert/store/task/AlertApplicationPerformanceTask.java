/*
 * Counts alerts per application name: each processAlert call reads the application field from the
 * alert's data record and adds one to that name's tally, and completeProcessing wraps the tallies
 * in a result that can be merged with others.
 */
package com.melritix.lanet.server.core.tech.alert.store.task;

import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertApplicationPerformanceTask implements AlertStoreTask<Map<String, Integer>> {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Running count per application name; a name appears only after its first alert, so every stored
   * value is at least 1.
   */
  private final Map<String, Integer> resultMap = new HashMap<>();

  @Override
  public void processAlert(Alert alert) {
    try {
      String applicationName = alert.getDataRecord().readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME);
      // Alerts whose record has no application name are skipped rather than counted under a
      // placeholder.
      if (applicationName != null) {
        Integer errorCount = resultMap.get(applicationName);
        if (errorCount == null) {
          resultMap.put(applicationName, 1);
        } else {
          resultMap.put(applicationName, errorCount + 1);
        }
      }
    } catch (InvalidDataException e) {
      LOGGER.error(e.getMessage(), e);
    }
  }

  @Override
  public AlertStoreTaskResult<Map<String, Integer>> completeProcessing() {
    return new AlertApplicationPerformanceTaskResult(resultMap);
  }
}
