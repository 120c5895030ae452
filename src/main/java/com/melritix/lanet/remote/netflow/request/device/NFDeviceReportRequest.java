package com.melritix.lanet.remote.netflow.request.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to generate a report.
 *
 */
public class NFDeviceReportRequest extends NFRequest {

    private final Layout<Object, Object> topologyLayout;
    private final File reportLocation;
    /**
     * This list is filled from the caller's list, so later changes to the constructor argument do
     * not affect the report.
     */
    private final List<String> columnNames = new ArrayList<String>();
    private final boolean isShowingBlacklistedIps;
    private final DeviceInfoRequestParameters deviceInfoRequestParameters;

    /**
     * Creates a new request.
     *
     * @param source                      the source of the request
     * @param type                        the {@code NFCommand} intended to take
     *                                        place
     * @param deviceInfoRequestParameters the {@code deviceInfoRequestParameters}
     *                                        object for the report operation
     * @param topologyLayout              the topology {@code Layout} object used
     *                                        to export a Topology view image
     * @param reportLocation              the location of the file to save
     * @param columnNames                 a list of column names
     * @param isShowingBlacklistedIps     whether to include blacklisted
     *                                        addresses in the report
     *
     * @throws NullPointerException thrown when either {@code source},
     *                                  {@code type}, {@code deviceInfoRequestParameters},
     *                                  {@code reportLocation}, or
     *                                  {@code columnNames} is null
     */
    public NFDeviceReportRequest(final Object source, final NFCommands type,
                                 final DeviceInfoRequestParameters deviceInfoRequestParameters,
                                 final Layout<Object, Object> topologyLayout, final File reportLocation, final List<String> columnNames,
                                 final boolean isShowingBlacklistedIps) {
        super(source, type);
        // topologyLayout is the one reference left unchecked, and it may be null, as its getter
        // states. The other three are checked before any field is assigned.
        ValidationUtils.checkNull(reportLocation);
        ValidationUtils.checkNull(deviceInfoRequestParameters);
        ValidationUtils.checkNull(columnNames);
        this.deviceInfoRequestParameters = deviceInfoRequestParameters;
        this.topologyLayout = topologyLayout;
        this.reportLocation = reportLocation;
        // The names are copied element by element, and an empty list is accepted, which leaves the
        // report with no column names.
        this.columnNames.addAll(columnNames);
        this.isShowingBlacklistedIps = isShowingBlacklistedIps;
    }

    /**
     * Returns the {@code DeviceInfoRequestParameters} object that may be used
     * to retrieve data for the request.
     *
     * @return a {@code DeviceInfoRequestParameters} object
     */
    public DeviceInfoRequestParameters getDeviceInfoRequestParameters() {
        return deviceInfoRequestParameters;
    }

    /**
     * Returns the {@code Layout} object which may be used to export the current
     * layout of the Topology graph to an image file.
     *
     * @return a {@code Layout} object, possibly null
     */
    public Layout<Object, Object> getTopologyLayout() {
        return topologyLayout;
    }

    /**
     * Returns the location of where the report file should be saved.
     *
     * @return a {@code File} object
     */
    public File getReportLocation() {
        return reportLocation;
    }

    /**
     * Returns whether the report should include blacklisted IP addresses.
     *
     * @return true when shown; false otherwise
     */
    public boolean isShowingBlacklistedIps() {
        return isShowingBlacklistedIps;
    }

    /**
     * Returns a copy of a list of column names.
     *
     * @return a copy of a list of column names
     */
    public List<String> getColumnNames() {
        // Builds a new copy on each call, so callers may edit the result freely. Repeated calls
        // return distinct lists with equal contents.
        return new ArrayList<String>(columnNames);
    }
}
