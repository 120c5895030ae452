/*
 * Builds TopologyDrilldown values, each a drilldown type plus a frozen map of named payload
 * entries, for the report, sankey, entity-status and packet-inspection follow-ups that
 * TopologyEdgeProperties and TopologyNodeProperties carry in their drilldown lists. Every factory
 * validates its arguments with ValidationUtils first, then fills an ImmutableMapBuilder and
 * freezes it into the drilldown, so the map is fixed once the drilldown exists. The methods share
 * no state and can be called in any order.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.EntityStatusResult;
import com.melritix.lanet.common.core.status.StatusEntityType;
import com.melritix.lanet.common.core.status.entities.StatusEntityId;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.PacketInspectionSourceField;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.rest.requests.FlexSearchRequest;
import com.melritix.lanet.server.rest.requests.reporting.ReportIdentifierPojo;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.status.StatusEntityIdConverter;
import com.melritix.lanet.server.rest.status.StatusEntityIdPojo;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopologyDrilldownUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Map keys shared by the report and sankey factories; changing one changes the payload key of
     * every drilldown those factories build.
     */
    private static final String REPORT_INFO = "reportInfo";
    private static final String SOURCE_SITE_PARAM = "sourceSite";
    private static final String DESTINATION_SITE_PARAM = "destinationSite";
    private static final String FLEX_SEARCH_PARAM = "flexSearch";

    /**
     * Create a single report drilldown WITH specified parameters.
     */
    public static TopologyDrilldown createSingleReportDrilldown(String name, ReportId reportId, Map<String, Object> parameters) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(reportId);
        ValidationUtils.checkNull(parameters);

        ImmutableMapBuilder<String, Object> immutableMapBuilder = new ImmutableMapBuilder();

        // The ReportId is split into its category and id for the identifier, and the given
        // parameters go in unchanged, so one call yields exactly one report; use
        // createMultiReportsDrilldown for several.
        SingleReportPojo reportPojo = new SingleReportPojo(new ReportIdentifierPojo(reportId.getReportCategory(), reportId.getId()), parameters);
        ReportDrilldownResponse reportDrilldownResponse = new ReportDrilldownResponse(name, Collections.singletonList(reportPojo));
        // Both report factories store their response under the same key with type REPORT, so a
        // single report is simply a one-element list inside the response.
        immutableMapBuilder.put(REPORT_INFO, reportDrilldownResponse);

        return new TopologyDrilldown(TopologyDrilldownType.REPORT, immutableMapBuilder.freeze());
    }

    /**
     * Create a multi report drilldown WITH specified parameters.
     */
    public static TopologyDrilldown createMultiReportsDrilldown(String name, List<SingleReportPojo> reports) {
        ValidationUtils.checkNull(name);
        // Here the list is also checked for emptiness, and it is handed to ReportDrilldownResponse
        // as given, each element already carrying its own identifier and parameters.
        ValidationUtils.checkEmptyCollection(reports);

        ImmutableMapBuilder<String, Object> immutableMapBuilder = new ImmutableMapBuilder();

        ReportDrilldownResponse reportDrilldownResponse = new ReportDrilldownResponse(name, reports);
        immutableMapBuilder.put(REPORT_INFO, reportDrilldownResponse);

        return new TopologyDrilldown(TopologyDrilldownType.REPORT, immutableMapBuilder.freeze());
    }

    public static TopologyDrilldown createSankeyDrilldown(String srcSite, String dstSite, FlexSearchRequest flexSearch) {
        ValidationUtils.checkNull(srcSite);
        ValidationUtils.checkNull(dstSite);
        ValidationUtils.checkNull(flexSearch);

        ImmutableMapBuilder<String, Object> immutableMapBuilder = new ImmutableMapBuilder();

        // Source site, destination site and flex search become three separate top-level entries,
        // unlike the report factories, which nest everything in one response object.
        immutableMapBuilder.put(SOURCE_SITE_PARAM, srcSite);
        immutableMapBuilder.put(DESTINATION_SITE_PARAM, dstSite);
        immutableMapBuilder.put(FLEX_SEARCH_PARAM, flexSearch);

        return new TopologyDrilldown(TopologyDrilldownType.SANKEY, immutableMapBuilder.freeze());
    }

    public static <T extends StatusEntityId<?>> TopologyDrilldown createEntityStatusDrilldown(StatusEntityType<T> statusEntityType, EntityStatusResult<T> result) {
        ValidationUtils.checkNull(statusEntityType);
        ValidationUtils.checkNull(result);

        final ImmutableMapBuilder<String, Object> immutableMapBuilder = new ImmutableMapBuilder<>(true);
        try {
            // The conversion may throw ConversionException; the catch below logs it and returns
            // null, so callers of this method must handle a null drilldown.
            StatusEntityIdPojo statusEntityIdPojo = StatusEntityIdConverter.STATUS_ENTITY_ID_POJO_CONVERTER.toPojo(statusEntityType, result.getStatusEntityId());
            immutableMapBuilder.put("type", statusEntityIdPojo.getType());
            // The filter is a one-element list holding the converted id, and the id's type is also
            // copied into its own entry.
            immutableMapBuilder.put("filter", Collections.singletonList(statusEntityIdPojo));
            return new TopologyDrilldown(TopologyDrilldownType.STATUS, immutableMapBuilder.freeze());
        } catch (ConversionException e) {
            LOGGER.error("Unable to properly convert the result to a drilldown", e);
            return null;
        }
    }

    public static TopologyDrilldown createOmniPeekWebLink(String host, Instant start, Instant end) {
        ValidationUtils.checkNull(host);
        ValidationUtils.checkNull(start);
        ValidationUtils.checkNull(end);

        final ImmutableMapBuilder<String, Object> immutableMapBuilder = new ImmutableMapBuilder<>(true);

        // The host and time range are wrapped in a PacketInspectionSourceField and stored as the
        // single entry of this drilldown type.
        immutableMapBuilder.put("omniPeek", new PacketInspectionSourceField(host, start, end, ""));

        return new TopologyDrilldown(TopologyDrilldownType.OMNI_PEEK, immutableMapBuilder.freeze());
    }

}
