/*
 * Maps NetFlow command types to the Quartz job classes that run them, and sorts requests into
 * fast-lane or report processing. The static set of report commands is filled once when the class
 * loads. isFastLane treats every command outside that set as fast-lane work. getClass picks the
 * job class through a switch and throws for any command that has no case.
 */
package com.melritix.lanet.server.core.tech.netflow.job;

import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFCollectorOverflowStatusJob;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFDeviceGrabJob;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFDeviceHistoricalEntryCountJob;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFGetSelectedInterfacesJob;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFHistoricalAvailableDataJob;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFHistoricalPerformanceJob;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFSecurityAnalysisGrabJob;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFSystemGrabJob;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFTimeSeriesGrabJob;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFTopAggregationGrabJob;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFTopAnalysisGrabForCsvJob;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFTopAnalysisGrabJob;
import com.melritix.lanet.server.core.tech.netflow.job.inter.NFInterfaceGrabJob;
import com.melritix.lanet.server.core.tech.netflow.job.inter.NFInterfaceInitialGrabJob;

import java.util.HashSet;
import java.util.Set;

public class NFJobFactory {

    /**
     * Built only in the static block below and only read after that, by isFastLane.
     */
    private static final Set<NFCommands> reportProcessingCommands = new HashSet<>();

    static {
        // add to list of Report commands
        reportProcessingCommands.add(NFCommands.GRAB_TIME_SERIES_DATA);
        reportProcessingCommands.add(NFCommands.GRAB_TOP_AGGREGATION_DATA);
        reportProcessingCommands.add(NFCommands.SECURITY_GRAB_DATA);
        reportProcessingCommands.add(NFCommands.HISTORICAL_GRAB_DATA);
        reportProcessingCommands.add(NFCommands.HISTORICAL_GRAB_CSV_DATA);
        reportProcessingCommands.add(NFCommands.HISTORICAL_PERFORMANCE_DATA_COUNTS);
    }

    /**
     * Membership in the report set decides the lane. GRAB_DATA is not in the set, so it returns
     * true; HISTORICAL_GRAB_DATA is, so it returns false. A null type is not found in the HashSet,
     * so it also counts as fast-lane.
     */
    public static boolean isFastLane(NFRequest nfRequest) {
        NFCommands nfCommands = nfRequest.getType();
        return !reportProcessingCommands.contains(nfCommands);
    }

    /**
     * A null commandType makes the enum switch throw NullPointerException. Some commands share a
     * job class: GRAB_DATA and INITIAL_GRAB_DATA both map to NFDeviceGrabJob. A new command needs
     * its own case here and also a choice about whether it joins the report set.
     */
    public Class getClass(NFCommands commandType) {
        switch (commandType) {
            case GRAB_DATA:
                return NFDeviceGrabJob.class;
            case INITIAL_GRAB_DATA:
                return NFDeviceGrabJob.class;
            case SYSTEM_GRAB_DATA:
                return NFSystemGrabJob.class;
            case INTERFACE_INITIAL_GRAB_DATA:
                return NFInterfaceInitialGrabJob.class;
            case INTERFACE_GRAB_DATA:
                return NFInterfaceGrabJob.class;
            // The within-day variant falls through, so both entry-count commands run the same job
            // class.
            case HISTORICAL_ENTRY_COUNT_WITHIN_DAY:
            case HISTORICAL_ENTRY_COUNT:
                return NFDeviceHistoricalEntryCountJob.class;
            case SECURITY_GRAB_DATA:
                return NFSecurityAnalysisGrabJob.class;
            case HISTORICAL_GRAB_DATA:
                return NFTopAnalysisGrabJob.class;
            case HISTORICAL_GRAB_CSV_DATA:
                return NFTopAnalysisGrabForCsvJob.class;
            case HISTORICAL_AVAILABLE_DATA:
                return NFHistoricalAvailableDataJob.class;
            case HISTORICAL_PERFORMANCE_DATA_COUNTS:
                return NFHistoricalPerformanceJob.class;
            case COLLECTOR_OVERFLOW_STATUS:
                return NFCollectorOverflowStatusJob.class;
            case GET_SELECTED_INTERFACES:
                return NFGetSelectedInterfacesJob.class;
            case GRAB_TIME_SERIES_DATA:
                return NFTimeSeriesGrabJob.class;
            case GRAB_TOP_AGGREGATION_DATA:
                return NFTopAggregationGrabJob.class;
            // Any command without an explicit case above ends here.
            default:
                throw new IllegalArgumentException("Unsupported command: " + commandType);
        }
    }
}
