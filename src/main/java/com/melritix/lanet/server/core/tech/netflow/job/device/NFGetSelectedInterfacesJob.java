/*
 * Looks up the selected interfaces for the request's device through the inherited
 * getSelectedInterfaceMap, and returns them paired with the request. Failures are rethrown as
 * JobExecutionException.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.remote.netflow.dto.device.NFSelectedInterfacesResult;
import com.melritix.lanet.remote.netflow.request.NFGetSelectedInterfacesRequest;
import com.melritix.lanet.server.core.tech.netflow.job.NFJob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class NFGetSelectedInterfacesJob extends NFJob<NFGetSelectedInterfacesRequest, NFSelectedInterfacesResult> {
  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    super.execute(context);

    try {
      final NFGetSelectedInterfacesRequest request = getRequest();
      // Uses the two-argument lookup, which takes only the device serial; the grab job instead
      // passes the full interface map and a query time.
      final InterfaceInfoMap interfaceInfoMap = getSelectedInterfaceMap(getHistoricalDeviceInfoService(), request.getDeviceSerial());
      this.setResult(NFSelectedInterfacesResult.newInstance(getRequest(), interfaceInfoMap));
    } catch (Exception e) {
      // Errors from the lookup are logged and rethrown for the scheduler.
      LOGGER.error("unable to retrieve interface info", e);
      throw new JobExecutionException(e);
    }
  }
}
