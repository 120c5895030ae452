/*
 * Fetches layer 2 QoS statistics as a Recordset by queuing the request with the QoS report service
 * and then running the returned job. A ShutdownSynchronizer lets shutdown turn away new calls and
 * wait for calls already running.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.request.Result;
import com.melritix.lanet.commons.remote.service.QosReportService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public class ServerLayer2QosManagerImpl implements Layer2QosManager {

    private static Logger LOGGER = LogManager.getLogger();
    private static final String SHUTDOWN_MSG = "Layer 2 Qos Manager closed";
    private final QosReportService qosReportService;
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    public ServerLayer2QosManagerImpl(final QosReportService qosReportService) {
        ValidationUtils.checkNull(qosReportService);
        this.qosReportService = qosReportService;
    }

    // From Layer2QosManager:

    @Override
    public Recordset getLayer2QosData(final Layer2QosStatsRequest request) throws Throwable {
        ValidationUtils.checkNull(request);
        // Acquire fails once shutdown has begun. Each successful acquire is matched by the release
        // in the finally block, which shutdownAndWait needs in order to finish.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MSG);
        }
        try {
            final JobDetail jobDetail = qosReportService.queue(request);
            final Result result = qosReportService.startCancellable(jobDetail);
            // A RecordsetDto holds either data or a throwable, and the throwable is rethrown
            // unchanged to the caller, which is why the method declares Throwable.
            if (result instanceof RecordsetDto) {
                final RecordsetDto resultDto = (RecordsetDto) result;
                if (!resultDto.hasThrowable()) {
                    return resultDto.getData();
                }
                throw resultDto.getThrowable();
            }
            // Any other result type, including null, yields an empty recordset from the default
            // provider rather than an error.
            return RecordsetProvider.getDefaultProvider().createRecordset();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void shutdown() {
        shutdownSynchronizer.shutdownAndWait();
    }
}
