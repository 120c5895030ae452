/*
 * Quartz job that finds the ports and IP addresses seen for a given MAC address. The task from
 * getCancelableTask reads the LanRequest and LanServerServices from the merged job data map under
 * the NFJobParams REQUEST and SERVER_SERVICES keys. It passes the request's MAC address to the LAN
 * resolver service and returns the result set with the request in a LanJobListResult. cancel() is
 * empty, so a started lookup is not interrupted.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.lanet.commons.core.lan.LanJobListResult;
import com.melritix.lanet.commons.core.lan.MacIpPortResult;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.remote.request.LanMacParams;
import com.melritix.lanet.commons.remote.request.LanRequest;

import java.util.Set;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class ResolveMacAddressToPortsLanJob extends AbstractLanJob<LanJobListResult<MacIpPortResult>> {

    @Override
    protected Cancellable<LanJobListResult<MacIpPortResult>> getCancelableTask(final JobExecutionContext jec) {
        return new Cancellable<LanJobListResult<MacIpPortResult>>() {
            @Override
            public void cancel() {
            }

            @Override
            public LanJobListResult<MacIpPortResult> call() throws Exception {
                final JobDataMap jobDataMap = jec.getMergedJobDataMap();
                @SuppressWarnings("unchecked")
                final LanRequest<LanMacParams> request = (LanRequest<LanMacParams>) jobDataMap.get(NFJobParams.REQUEST.getName());
                final LanServerServices services = (LanServerServices) jobDataMap.get(NFJobParams.SERVER_SERVICES.getName());
                // The request's parameters must be LanMacParams; the cast above is unchecked, so
                // other types fail here.
                final LanMacParams params = request.getRequestParams();
                final Set<MacIpPortResult> result = services.getLanResolverService().getMacAddressPorts(params.getMacAddress());
                return new LanJobListResult<>(request, result);
            }
        };
    }
}
