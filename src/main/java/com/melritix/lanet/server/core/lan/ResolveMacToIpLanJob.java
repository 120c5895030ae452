/*
 * Quartz job that finds the IP addresses known for one MAC address. When the task runs, it reads
 * the LAN request and the server services from the job's merged data map, asks the LAN resolver
 * service for the addresses of the request's MAC address, and returns that set together with the
 * request as a list result.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.lan.LanJobListResult;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.remote.request.LanMacParams;
import com.melritix.lanet.commons.remote.request.LanRequest;

import java.util.Set;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class ResolveMacToIpLanJob extends AbstractLanJob<LanJobListResult<IpAddress>> {

  @Override
  protected Cancellable<LanJobListResult<IpAddress>> getCancelableTask(final JobExecutionContext jec) {

    return new Cancellable<LanJobListResult<IpAddress>>() {

      // A no-op, so once the lookup has started it always runs to completion.
      @Override
      public void cancel() {
        // nothing to do ...
      }

      @Override
      public LanJobListResult<IpAddress> call() throws Exception {
        final JobDataMap jobDataMap = jec.getMergedJobDataMap();
        // Both values must be stored under these NFJobParams keys before the job fires, or the
        // cast or a later call fails.
        final LanRequest<LanMacParams> request = (LanRequest<LanMacParams>) jobDataMap.get(NFJobParams.REQUEST.getName());
        final LanServerServices services = (LanServerServices) jobDataMap.get(NFJobParams.SERVER_SERVICES.getName());
        final LanMacParams params = request.getRequestParams();


        final Set<IpAddress> result = services.getLanResolverService().getIpAddressesForMacAddress(params.getMacAddress());

        return new LanJobListResult<>(request, result);
      }
    };
  }


}
