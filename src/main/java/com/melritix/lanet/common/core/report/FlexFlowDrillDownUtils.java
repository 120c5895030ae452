/*
 * Decides whether a flow-report cell can be drilled into, builds the report parameters for the
 * drill-down, and spots unresolved numeric application names. singleItemAllowsDrillDowns looks at
 * the info element's semantics and then at the cell value. buildReportParams either copies the
 * current parameters or starts fresh from the flow's device. It then applies the flow direction,
 * any new device serial, the pivot flag, the filter and the search string, in that order.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.lanet.client.ui.netflow.reporting.NetFlowDrillDownUtils2;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDirection;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFNullDelimStringValue;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementSemantics;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlexFlowDrillDownUtils {

    /**
     * Identifier elements in this list never allow drill-downs, even though their semantics would
     * otherwise qualify.
     */
    private static final List<InfoElementId> SUPPRESSED_IDS =  Arrays.asList(SnmpInfoElements.FLOW_ID.getId(),
            SnmpInfoElements.LIVEACTION_TIME.getId(), SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME.getId());

    /**
     * Subnet mask elements are excluded from drill-downs in the same way as the suppressed IDs.
     */
    private static final List<InfoElementId> SUBNET_MASK_IDS =  Arrays.asList(SnmpInfoElements.SRC_MASK.getId(),
            SnmpInfoElements.DST_MASK.getId(), SnmpInfoElements.LIVEACTION_MASK_COMBINED.getId());

    /**
     * matches the format of unresolved numerics like -1:-1 or (702:0)
     */
    private static final Pattern UNRESOLVED_NAME_PATTERN = Pattern.compile("(\\(-?\\d+:-?\\d+\\)|-?\\d+:-?\\d+)");

    private FlexFlowDrillDownUtils() {
    }

    /**
     * Returns true only when both tests pass: the element must be a drillable identifier (or one
     * of the three mapped elements), and a string value must hold real text; a null value or any
     * other value type passes the value test.
     */
    public static boolean singleItemAllowsDrillDowns(InfoElementId infoElementId, Object value) {

        boolean infoElementIdDrillDownable = false;
        boolean valueDrillDownable = true;

        // Example: SRC_MASK fails this test even if its semantics are IDENTIFIER, because it is in
        // SUBNET_MASK_IDS.
        infoElementIdDrillDownable = InfoElementSemantics.IDENTIFIER
                .equals(SnmpInfoElements.getInfoElement(infoElementId).getSemantics())
                && !SUBNET_MASK_IDS.contains(infoElementId) && !SUPPRESSED_IDS.contains(infoElementId);

        InfoElement<?> infoElement = SnmpInfoElements.getInfoElement(infoElementId);

        // these mapped elements always allow drill downs
        if (infoElement.equals(SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE)
                || infoElement.equals(SnmpInfoElements.APPLICATION_TRAFFIC_CLASS)
                || infoElement.equals(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP)) {
            infoElementIdDrillDownable = true;
        }

            // Value types other than the two string kinds leave valueDrillDownable at true.
            if (value instanceof FFDefaultStringValue) {
                final String objV = ((FFDefaultStringValue) value).getObjectValue();
                valueDrillDownable = objV != null && !objV.isEmpty();

            } else if (value instanceof FFNullDelimStringValue) {
                final String objV = ((FFNullDelimStringValue) value).getObjectValue();
                // Stripping quotes makes a null-delimited value made up only of quote characters,
                // e.g. "\"\"", count as empty and blocks the drill-down.
                valueDrillDownable = objV != null && !objV.isEmpty() && !objV.replaceAll("\"", "").isEmpty();
            }

        return infoElementIdDrillDownable && valueDrillDownable;
    }

    /**
     * Returns new parameters and leaves existingParameters unchanged, because it works on a copy
     * made with the copy constructor.
     */
    public static NetFlowReportParameters buildReportParams(NetFlowReportParameters existingParameters, NetFlowEntry flow,
            ReportDefinition currentReportDefinition, DrilldownParams drillDownParams, String flexSearchString, FlexFilterEntry filter) {

        NetFlowReportParameters reportParams;
        if (existingParameters != null) {
            reportParams = new NetFlowReportParameters(existingParameters);
            // The copied report always gets a CUSTOM range, whatever range it had before.
            reportParams.setReportRange(ReportRange.CUSTOM);

            DataDirection defaultDataDirection = reportParams.getDirection();
            FFDirection ffDirection = flow.getDirection();
            DataDirection flowDataDirection = defaultDataDirection;
            if (ffDirection != null) {
                flowDataDirection = NetFlowDrillDownUtils2.getDataDirection(ffDirection);
            }
            // The direction is changed only when the copied parameters already had one, so a null
            // direction stays null even if the flow has a direction.
            if (defaultDataDirection != null && !defaultDataDirection.equals(flowDataDirection)) {
                reportParams.setDirection(flowDataDirection);
            }
        } else {
            DeviceSerial deviceSerial = flow.getDeviceSerial();
            reportParams = new NetFlowReportParameters(deviceSerial);

            reportParams.setChartType(ChartType.TIME_SERIES);
            // Without existing parameters, the report definition's default direction is used
            // unless the flow carries its own direction, which wins.
            DataDirection dataDirection = currentReportDefinition.getDefaultDataDirection();
            FFDirection ffDirection = flow.getDirection();
            if (ffDirection != null) {
                dataDirection = NetFlowDrillDownUtils2.getDataDirection(ffDirection);
            }
            reportParams.setDirection(dataDirection);
        }

        // Applied after both branches, so a new serial replaces the one copied from existing
        // parameters or taken from the flow.
        if (drillDownParams.hasNewSerial()) {
            reportParams.setDeviceSerial(drillDownParams.getNewSerial());
        }

        if (drillDownParams.isPivotOnly()) {
            // A pivot-only drill-down clears the saved report name, so the result is not tied to
            // the saved report.
            reportParams.setSavedReportName(null);
        }

        // The filter and search string are always set last and replace any values copied from
        // existingParameters, including nulls.
        reportParams.setBaseFilter2(filter);
        reportParams.setFlexSearchString(flexSearchString);
        return reportParams;
    }

    public static boolean isUnresolvedApplicationName(String applicationName) {
        // matches() needs the whole name to fit the pattern: "702:0", "(702:0)" and "-1:-1" match,
        // but "app 702:0" does not.
        Matcher m = UNRESOLVED_NAME_PATTERN.matcher(applicationName);
        return m.matches();
    }
}
