/*
 * Fetches the forwarding paths of one MAC address from the LAN resolver service and returns them
 * as a list result, and its cancel does nothing, so a started lookup always runs to completion.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.lanet.commons.core.lan.LanJobListResult;
import com.melritix.lanet.commons.core.lan.MacForwardingPath;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.remote.request.LanMacParams;
import com.melritix.lanet.commons.remote.request.LanRequest;

import java.util.Set;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class GetMacForwardingPathsLanJob extends AbstractLanJob<LanJobListResult<MacForwardingPath>> {

    @Override
    protected Cancellable<LanJobListResult<MacForwardingPath>> getCancelableTask(JobExecutionContext jec) {
        return new Cancellable<LanJobListResult<MacForwardingPath>> () {

            @Override
            public void cancel() {

            }

            @Override
            public LanJobListResult<MacForwardingPath> call() throws Exception {
                // The job data is read inside call. A missing request or services entry throws
                // here, and execute records that as a failure result and rethrows it as
                // JobExecutionException.
                JobDataMap jobDataMap = jec.getMergedJobDataMap();
                LanRequest<LanMacParams> request = (LanRequest<LanMacParams>) jobDataMap.get(NFJobParams.REQUEST.getName());
                LanServerServices services = (LanServerServices) jobDataMap.get(NFJobParams.SERVER_SERVICES.getName());
                LanMacParams params = request.getRequestParams();
                // The path order in the result follows the iteration order of the returned Set.
                Set<MacForwardingPath> result = services.getLanResolverService().getMacForwardingPaths(params.getMacAddress());
                return new LanJobListResult<>(request, result);
            }
        };
    }

}
