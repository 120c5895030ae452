/*
 * Quartz job that finds the switch ports where a given IP address was seen. getCancelableTask
 * returns a task whose call() reads the LanRequest and LanServerServices from the merged job data
 * map under the NFJobParams REQUEST and SERVER_SERVICES keys. It passes the request's IP address
 * to the LAN resolver service and wraps the resulting set together with the request in a
 * LanJobListResult. cancel() does nothing.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.lanet.commons.core.lan.IpMacPortResult;
import com.melritix.lanet.commons.core.lan.LanJobListResult;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.remote.request.LanIpParams;
import com.melritix.lanet.commons.remote.request.LanRequest;

import java.util.Set;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class ResolveIpAddressToPortsLanJob extends AbstractLanJob<LanJobListResult<IpMacPortResult>> {

    @Override
    protected Cancellable<LanJobListResult<IpMacPortResult>> getCancelableTask(final JobExecutionContext jec) {
        return new Cancellable<LanJobListResult<IpMacPortResult>>() {
            @Override
            public void cancel() {
            }

            @Override
            public LanJobListResult<IpMacPortResult> call() throws Exception {
                // Quartz's merged map combines job detail and trigger data, with trigger values
                // taking precedence.
                final JobDataMap jobDataMap = jec.getMergedJobDataMap();
                @SuppressWarnings("unchecked")
                final LanRequest<LanIpParams> request = (LanRequest<LanIpParams>) jobDataMap.get(NFJobParams.REQUEST.getName());
                final LanServerServices services = (LanServerServices) jobDataMap.get(NFJobParams.SERVER_SERVICES.getName());
                final LanIpParams params = request.getRequestParams();
                final Set<IpMacPortResult> result = services.getLanResolverService().getIpAddressPorts(params.getIpAddress());
                return new LanJobListResult<>(request, result);
            }
        };
    }
}
