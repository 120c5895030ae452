/*
 * Looks up the full IP-to-MAC mapping entries for one IP address through the LAN resolver service
 * and returns them as a list result, and its cancel does nothing, so a started lookup always runs
 * to completion.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.lanet.commons.core.lan.FullIpToMacMappingEntry;
import com.melritix.lanet.commons.core.lan.LanJobListResult;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.remote.request.LanIpParams;
import com.melritix.lanet.commons.remote.request.LanRequest;

import java.util.Set;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class GetIpAddressMappingsLanJob extends AbstractLanJob<LanJobListResult<FullIpToMacMappingEntry>> {

    @Override
    protected Cancellable<LanJobListResult<FullIpToMacMappingEntry>> getCancelableTask(JobExecutionContext jec) {
        return new Cancellable<LanJobListResult<FullIpToMacMappingEntry>> () {

            @Override
            public void cancel() {

            }

            @Override
            public LanJobListResult<FullIpToMacMappingEntry> call() throws Exception {
                // The job data is read only when call runs. A missing request or services entry
                // then throws, and execute turns that into a failure result and a
                // JobExecutionException.
                JobDataMap jobDataMap = jec.getMergedJobDataMap();
                LanRequest<LanIpParams> request = (LanRequest<LanIpParams>) jobDataMap.get(NFJobParams.REQUEST.getName());
                LanServerServices services = (LanServerServices) jobDataMap.get(NFJobParams.SERVER_SERVICES.getName());
                LanIpParams params = request.getRequestParams();
                // The resolver's Set is handed directly to the list result, so the entry order is
                // whatever that set yields.
                Set<FullIpToMacMappingEntry> result = services.getLanResolverService().getIpAddressMappings(params.getIpAddress());
                return new LanJobListResult<>(request, result);
            }
        };
    }
}
