/*
 * Scheduled job that runs the inherited setup, sends the request to the nodes through the
 * distribution service, and sets the combined node exceptions as its result.
 */
package com.melritix.lanet.server.core.datamanagement;

import com.melritix.lanet.commons.core.datamanagement.DataManagementResult;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DashboardStoreResetJob extends DataManagementJob<DataManagementResult> {

  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    // Must run first so that services, requestId and request are set for process.
    super.execute(context);
    Collection<NodeResult> results = services.process(requestId, request);
    setResult(aggregate(results));
    LOGGER.debug("Long-term store reset job done.");
  }
}
