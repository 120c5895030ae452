package com.melritix.lanet.common.core.netflow.report;

import static com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms.SUM;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.*;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.Template.Builder;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerSingleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.vzflow.FlexAnyConnectHardwareMappingKeyMakerImpl;
import java.util.Arrays;

public class ReportConfigurationManager
{
   /**
    * Builds the five AnyConnect report definitions. All five share one aggregated template and one
    * aggregation definition, so a change to either affects every report.
    */
   private static ImmutableList<ReportDefinition> createAnyConnectReports()
   {
      // A single template instance is reused by every report below. It holds the inbound and
      // outbound L4 byte counts plus the flow total.
      Template anyConnectL4BytesTemplate = new Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(NVZFLOW_L4_BYTE_COUNT_IN)
            .addFieldWithMaxLength(NVZFLOW_L4_BYTE_COUNT_OUT).addFieldWithMaxLength(TOTAL_FLOWS_EXP).build();
      // Each field of the shared template is summed. A field added to the template needs a
      // matching aggregation method here, and the reverse is also true.
      FlexAggregationAlgorithmDefinition anyConnectL4BytesAggregationDefinition = FlexAggregationAlgorithmDefinition.builder()
            .addOrUpdateAggregationMethod(NVZFLOW_L4_BYTE_COUNT_IN.getId(), SUM)
            .addOrUpdateAggregationMethod(NVZFLOW_L4_BYTE_COUNT_OUT.getId(), SUM).addOrUpdateAggregationMethod(TOTAL_FLOWS_EXP.getId(), SUM).build();

      // Anyconnect report #1: User report
      ReportDefinition anyConnectUserReport = new ReportDefinition("AnyConnect Users", ReportGroup.ANYCONNECT,
            ReportTypeDto.ANYCONNECT_USER, FlowTechnologyType.UNKNOWN, Arrays.asList(TotalDataSortBy.ANYCONNECT_L4BYTESIN, TotalDataSortBy.ANYCONNECT_L4BYTESOUT),
            TotalDataSortBy.ANYCONNECT_L4BYTESOUT, true, true);
      // This report keys on twelve fields through the hardware-mapping key maker, as does the
      // device report. The single and flexible key makers are used elsewhere.
      anyConnectUserReport.setDatasetDefinitions(new DatasetDefinition(new FlexAnyConnectHardwareMappingKeyMakerImpl(new Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(NVZFLOW_UDID).addFieldWithMaxLength(NVZFLOW_LOGGED_IN_USER).addFieldWithMaxLength(NVZFLOW_PROCESS_ACCOUNT)
            .addFieldWithMaxLength(NVZFLOW_PARENT_PROCESS_ACCOUNT).addFieldWithMaxLength(NVZFLOW_PROCESS_NAME)
            .addFieldWithMaxLength(NVZFLOW_PARENT_PROCESS_NAME).addFieldWithMaxLength(NVZFLOW_DNS_SUFFIX)
            .addFieldWithMaxLength(NVZFLOW_DESTINATION_HOSTNAME).addFieldWithMaxLength(NVZFLOW_OS_NAME).addFieldWithMaxLength(NVZFLOW_OS_VERSION)
            .addFieldWithMaxLength(NVZFLOW_SYSTEM_MANUFACTURER).addFieldWithMaxLength(NVZFLOW_SYSTEM_TYPE).build())));
      anyConnectUserReport.setAggregatedTemplate(anyConnectL4BytesTemplate);
      anyConnectUserReport.setAggregationDefinition(anyConnectL4BytesAggregationDefinition);
      anyConnectUserReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
      // The order of these ids is the display order. The total column is listed for display but is
      // not a field of the shared template.
      anyConnectUserReport.setDisplayInfoElementIds(NVZFLOW_UDID.getId(), NVZFLOW_LOGGED_IN_USER.getId(), NVZFLOW_OS_NAME.getId(),
            NVZFLOW_OS_VERSION.getId(), NVZFLOW_SYSTEM_MANUFACTURER.getId(), NVZFLOW_SYSTEM_TYPE.getId(), NVZFLOW_PROCESS_ACCOUNT.getId(),
            NVZFLOW_PARENT_PROCESS_ACCOUNT.getId(), NVZFLOW_PROCESS_NAME.getId(), NVZFLOW_PARENT_PROCESS_NAME.getId(), NVZFLOW_DNS_SUFFIX.getId(),
            NVZFLOW_DESTINATION_HOSTNAME.getId(), NVZFLOW_L4_BYTE_COUNT_IN.getId(), NVZFLOW_L4_BYTE_COUNT_OUT.getId(),
            LIVEACTION_ANYCONNECT_L4_BYTES_TOTAL.getId());
      // Turned off even though the default direction is inbound and outbound. The in and out byte
      // counts already come as separate fields.
      anyConnectUserReport.setUseDataDirection(false);
      anyConnectUserReport.setHasPathResolution(false);
      // Only this report adds a pair beyond the shared name mapping, giving the process name
      // column its own label.
      anyConnectUserReport.setDisplayNames(ANYCONNECT_NAME_MAPPING,
            new ImmutablePair<InfoElementId,String>(NVZFLOW_PROCESS_NAME.getId(), "Process Name"));

      // Anyconnect report #2: User Summary report
      ReportDefinition anyConnectUserSummaryReport = new ReportDefinition("AnyConnect User Summary", ReportGroup.ANYCONNECT,
            ReportTypeDto.ANYCONNECT_USER_SUMMARY, FlowTechnologyType.UNKNOWN, Arrays.asList(TotalDataSortBy.ANYCONNECT_L4BYTESIN, TotalDataSortBy.ANYCONNECT_L4BYTESOUT),
            TotalDataSortBy.ANYCONNECT_L4BYTESOUT, true, true);
      // Keyed on the logged-in user alone, so each user gets one summary row. The single-field key
      // maker is used here and in the applications report, where each key has one field.
      anyConnectUserSummaryReport
            .setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(NVZFLOW_LOGGED_IN_USER).build())));
      anyConnectUserSummaryReport.setAggregatedTemplate(anyConnectL4BytesTemplate);
      anyConnectUserSummaryReport.setAggregationDefinition(anyConnectL4BytesAggregationDefinition);
      anyConnectUserSummaryReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
      anyConnectUserSummaryReport.setDisplayInfoElementIds(NVZFLOW_LOGGED_IN_USER.getId(), NVZFLOW_L4_BYTE_COUNT_IN.getId(),
            NVZFLOW_L4_BYTE_COUNT_OUT.getId(), LIVEACTION_ANYCONNECT_L4_BYTES_TOTAL.getId());
      anyConnectUserSummaryReport.setUseDataDirection(false);
      anyConnectUserSummaryReport.setHasPathResolution(false);
      anyConnectUserSummaryReport.setDisplayNames(ANYCONNECT_NAME_MAPPING);

      // Anyconnect report #3: Applications report
      ReportDefinition anyConnectApplicationReport = new ReportDefinition("AnyConnect Applications", ReportGroup.ANYCONNECT,
            ReportTypeDto.ANYCONNECT_APPLICATIONS, FlowTechnologyType.UNKNOWN, Arrays.asList(TotalDataSortBy.ANYCONNECT_L4BYTESIN, TotalDataSortBy.ANYCONNECT_L4BYTESOUT),
            TotalDataSortBy.ANYCONNECT_L4BYTESOUT, true, true);
      anyConnectApplicationReport
            .setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(NVZFLOW_PROCESS_NAME).build())));
      anyConnectApplicationReport.setAggregatedTemplate(anyConnectL4BytesTemplate);
      anyConnectApplicationReport.setAggregationDefinition(anyConnectL4BytesAggregationDefinition);
      anyConnectApplicationReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
      anyConnectApplicationReport.setDisplayInfoElementIds(NVZFLOW_PROCESS_NAME.getId(), NVZFLOW_L4_BYTE_COUNT_IN.getId(),
            NVZFLOW_L4_BYTE_COUNT_OUT.getId(), LIVEACTION_ANYCONNECT_L4_BYTES_TOTAL.getId());
      anyConnectApplicationReport.setUseDataDirection(false);
      anyConnectApplicationReport.setHasPathResolution(false);
      anyConnectApplicationReport.setDisplayNames(ANYCONNECT_NAME_MAPPING);

      // Anyconnect Report #4: User Device report
      ReportDefinition anyConnectUserDeviceReport = new ReportDefinition("AnyConnect User Devices", ReportGroup.ANYCONNECT,
            ReportTypeDto.ANYCONNECT_USER_DEVICES, FlowTechnologyType.UNKNOWN, Arrays.asList(TotalDataSortBy.ANYCONNECT_L4BYTESIN, TotalDataSortBy.ANYCONNECT_L4BYTESOUT),
            TotalDataSortBy.ANYCONNECT_L4BYTESOUT, true, true);
      anyConnectUserDeviceReport.setDatasetDefinitions(new DatasetDefinition(new FlexAnyConnectHardwareMappingKeyMakerImpl(
            new Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(NVZFLOW_UDID).addFieldWithMaxLength(NVZFLOW_LOGGED_IN_USER)
                  .addFieldWithMaxLength(NVZFLOW_OS_NAME).addFieldWithMaxLength(NVZFLOW_OS_VERSION)
                  .addFieldWithMaxLength(NVZFLOW_SYSTEM_MANUFACTURER).addFieldWithMaxLength(NVZFLOW_SYSTEM_TYPE).build())));
      anyConnectUserDeviceReport.setAggregatedTemplate(anyConnectL4BytesTemplate);
      anyConnectUserDeviceReport.setAggregationDefinition(anyConnectL4BytesAggregationDefinition);
      anyConnectUserDeviceReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
      anyConnectUserDeviceReport.setDisplayInfoElementIds(NVZFLOW_LOGGED_IN_USER.getId(), NVZFLOW_UDID.getId(), NVZFLOW_OS_NAME.getId(),
            NVZFLOW_OS_VERSION.getId(), NVZFLOW_SYSTEM_MANUFACTURER.getId(), NVZFLOW_SYSTEM_TYPE.getId(), NVZFLOW_L4_BYTE_COUNT_IN.getId(),
            NVZFLOW_L4_BYTE_COUNT_OUT.getId(), LIVEACTION_ANYCONNECT_L4_BYTES_TOTAL.getId());
      anyConnectUserDeviceReport.setUseDataDirection(false);
      anyConnectUserDeviceReport.setHasPathResolution(false);
      anyConnectUserDeviceReport.setDisplayNames(ANYCONNECT_NAME_MAPPING);

      // Anyconnect report #5: Application Versions report
      ReportDefinition anyConnectApplicationVersionsReport = new ReportDefinition("AnyConnect Application Versions", ReportGroup.ANYCONNECT,
            ReportTypeDto.ANYCONNECT_APPLICATION_VERSIONS, FlowTechnologyType.UNKNOWN, Arrays.asList(TotalDataSortBy.ANYCONNECT_L4BYTESIN, TotalDataSortBy.ANYCONNECT_L4BYTESOUT),
            TotalDataSortBy.ANYCONNECT_L4BYTESOUT, true, true);
      // The key here has two fields, process name and process hash, so it uses the flexible key
      // maker rather than the single one. The same process name with two different hashes gives
      // two rows.
      anyConnectApplicationVersionsReport
            .setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerFlexibleImpl(new Builder(FlowVersion.IPFIX, 1)
                  .addFieldWithMaxLength(NVZFLOW_PROCESS_NAME).addFieldWithMaxLength(NVZFLOW_PROCESS_HASH).build())));
      anyConnectApplicationVersionsReport.setAggregatedTemplate(anyConnectL4BytesTemplate);
      anyConnectApplicationVersionsReport.setAggregationDefinition(anyConnectL4BytesAggregationDefinition);
      anyConnectApplicationVersionsReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
      anyConnectApplicationVersionsReport.setDisplayInfoElementIds(NVZFLOW_PROCESS_NAME.getId(), NVZFLOW_PROCESS_HASH.getId(),
            NVZFLOW_L4_BYTE_COUNT_IN.getId(), NVZFLOW_L4_BYTE_COUNT_OUT.getId(), LIVEACTION_ANYCONNECT_L4_BYTES_TOTAL.getId());
      anyConnectApplicationVersionsReport.setUseDataDirection(false);
      anyConnectApplicationVersionsReport.setHasPathResolution(false);
      anyConnectApplicationVersionsReport.setDisplayNames(ANYCONNECT_NAME_MAPPING);

      // Callers get the reports in this list order. Devices (#4) comes before applications (#3),
      // so the numbering in the comments above does not match the order returned.
      return CollectionUtils.<ReportDefinition>toImmutableList(anyConnectUserReport, anyConnectUserSummaryReport, anyConnectUserDeviceReport,
            anyConnectApplicationReport, anyConnectApplicationVersionsReport);
   }
}
