/*
 * Quartz job that finds the IP addresses seen on a list of device ports. Its task takes the LAN
 * request and the server services from the merged job data map, which combines the job-detail and
 * trigger data. It passes the request's interface index ids to the LAN resolver service in one
 * call and returns the port-to-addresses map with the request as a map result. Cancelling does
 * nothing.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.lan.LanJobMapResult;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.remote.request.LanInterfaceParams;
import com.melritix.lanet.commons.remote.request.LanRequest;

import java.util.List;
import java.util.Map;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class ResolvePortToIpAddressesLanJob extends AbstractLanJob<LanJobMapResult<InterfaceIndexId, List<IpAddress>>> {


  @Override
  protected Cancellable<LanJobMapResult<InterfaceIndexId, List<IpAddress>>> getCancelableTask(final JobExecutionContext jec) {
    return new Cancellable<LanJobMapResult<InterfaceIndexId, List<IpAddress>>>() {
      @Override
      public void cancel() {
        // nothing to do
      }

      @Override
      public LanJobMapResult<InterfaceIndexId, List<IpAddress>> call() throws Exception {
        final JobDataMap jobDataMap = jec.getMergedJobDataMap();
        final LanRequest<LanInterfaceParams> request = (LanRequest<LanInterfaceParams>) jobDataMap.get(NFJobParams.REQUEST.getName());
        final LanServerServices services = (LanServerServices) jobDataMap.get(NFJobParams.SERVER_SERVICES.getName());
        final LanInterfaceParams params = request.getRequestParams();

        // The whole list of ids is resolved in a single call, and the map the resolver returns is
        // wrapped here as it is, without being copied.
        final Map<InterfaceIndexId, List<IpAddress>> result = services.getLanResolverService().getPortIpAddresses(params.getInterfaceIndexIds());

        return new LanJobMapResult<>(request, result);
      }
    };

  }

}
