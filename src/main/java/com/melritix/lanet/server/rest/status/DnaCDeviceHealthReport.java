/*
 * Builds a per-device DNA-C health table. execute pulls device health scores and issues from
 * ApicEmManagerImpl for the requested time range and keeps rows for one device or for all devices.
 * parseResults then turns the resulting Recordset into AggregationResultsResource rows through the
 * parser built in the constructor. Each health entry's entity key, a DNA-C id, is matched to a
 * DeviceSerial through the inverted serial-to-id map. DnaCAssuranceMapper then adds health scores
 * and issue counts, and each of its calls returns the recordset used from then on.
 */
package com.melritix.lanet.server.rest.status;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.server.apicem.ApicEmConfigManager;
import com.melritix.lanet.server.apicem.ApicEmManagerImpl;
import com.melritix.lanet.server.apicem.DnaCAssuranceMapper;
import com.melritix.lanet.server.apicem.DnaCEntityMap;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCDeviceHealth;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCEntityHealthScore;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCIssue;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DnaCDeviceHealthReport extends AbstractTypedRestReport<Recordset> {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String DEVICE_KEY = "Device";
    private static final String NO_UNITS = "";
    private static final String HEALTH_SCORE_DISPLAY = "Health Score";
    private static final String CROSS_LAUNCH_DISPLAY = "DNA-C Device 360";
    private static final String ISSUE_COUNT_DISPLAY = "Issue Count";

    private final ApicEmManagerImpl apicEmManager;
    private final ApicEmConfigManager configManager;
    private final RestReportTableRecordsetParser parser;

    public DnaCDeviceHealthReport(ApicEmManagerImpl apicEmManager, ApicEmConfigManager configManager) {
        this.apicEmManager = apicEmManager;
        this.configManager = configManager;
        // The Device column is rendered with getSerialString, and healthScore, crossLaunch and
        // issueCount get display labels with no units. order fixes the columns as Device, health
        // score, issue count, then cross launch.
        this.parser = new RestReportTableRecordsetParser.Builder()
                .addStringFieldDisplaySchema(DEVICE_KEY, NO_UNITS, DeviceSerial.class, DeviceSerial::getSerialString)
                .addFieldDisplaySchema("healthScore", HEALTH_SCORE_DISPLAY, NO_UNITS)
                .addFieldDisplaySchema("crossLaunch", CROSS_LAUNCH_DISPLAY, NO_UNITS)
                .addFieldDisplaySchema("issueCount", ISSUE_COUNT_DISPLAY, NO_UNITS)
                .order(DEVICE_KEY, "healthScore", "issueCount", "crossLaunch")
                .build();
    }

    @Override
    protected void cancel() {

    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Arrays.asList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // LinkedHashSet keeps the parameter types in the order they are added.
        Set<QueryParameterType<?>> types = new LinkedHashSet<>();

        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.DEVICE_SERIAL);
        types.add(QueryParameterType.EXECUTION_TYPE);

        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // Only the time range is validated for this report.
        return Arrays.asList(new TimeRangeValidator());
    }

    @Override
    protected Recordset execute() {
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);
        DeviceSerial queriedDeviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);

        // The dates become epoch milliseconds for the ApicEmManagerImpl calls.
        long validatedStartTime = startDate.getTime();
        long validatedEndTime = endDate.getTime();


        // When DNA-C is disabled, no recordset is built and the call fails with
        // IllegalStateException.
        if (apicEmManager.isDnacEnabled()) {
            // The Device field and its ascending primary index are set up before any fetch. A null
            // health-score list therefore still returns a recordset with this field and no rows.
            Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
            recordset.addField(new FieldDef(DEVICE_KEY, "DeviceSerial"));
            recordset.setPrimaryIndex(IndexDef.createAscendingIndex(
                    "DnaCDeviceStatusIndex",
                    Arrays.asList(DEVICE_KEY), true));
            List<DnaCDeviceHealth> dnaCDeviceHealthScores = apicEmManager.getDeviceHealthScores(validatedStartTime, validatedEndTime);

            if (dnaCDeviceHealthScores != null) {
                ImmutableMap<DeviceSerial, DnaCEntityMap.DnaCNetworkDeviceIdentifier> deviceSerialToDnaCIdMap = apicEmManager.getDeviceSerialToDnaCIdMap();
                // Inverts the serial-to-identifier map so a health entry's entity key can be
                // resolved to a DeviceSerial. For example, an entry keyed by id "abc" resolves
                // only if some serial's identifier has getId() equal to "abc".
                ImmutableMap<String, DeviceSerial> dnaCIdToDeviceSerialMap = deviceSerialToDnaCIdMap.entrySet().stream()
                        .collect(ImmutableCollectors.toImmutableMap(
                                entry -> entry.getValue().getId(),
                                Map.Entry::getKey));

                // Null entries are dropped first, so filterDeviceSerial never receives a null
                // health entry.
                List<DnaCEntityHealthScore> deviceHealthScores = dnaCDeviceHealthScores.stream()
                        .filter(Objects::nonNull)
                        .filter(dnaCDeviceHealth -> filterDeviceSerial(queriedDeviceSerial, dnaCIdToDeviceSerialMap, dnaCDeviceHealth))
                        .collect(Collectors.toList());

                RecordWriter appender = recordset.createAppender();
                // One appender writes every row by setting the matched serial and then committing.
                // Entries whose entity key has no serial are skipped. The filter already removes
                // these unless all devices were requested, so this check only matters for that
                // case.
                deviceHealthScores.forEach(dnaCDeviceHealth -> {
                    DeviceSerial deviceSerial = dnaCIdToDeviceSerialMap.get(dnaCDeviceHealth.getEntityKey());
                    if (deviceSerial != null) {
                        appender.setFieldValue(DEVICE_KEY, deviceSerial);
                        appender.commit();
                    }
                });

                // mapHealthScores receives the filtered list, so scores are added only for the
                // devices kept above.
                DnaCAssuranceMapper dnaCAssuranceMapper = new DnaCAssuranceMapper(deviceSerialToDnaCIdMap, this.configManager.getConfiguration());
                recordset = dnaCAssuranceMapper.mapHealthScores(DEVICE_KEY, recordset, deviceHealthScores);

                // Issues are fetched for the same time range with a null third argument. A null
                // result leaves the recordset without issue counts.
                List<DnaCIssue> issues = apicEmManager.getIssues(validatedStartTime, validatedEndTime, null);
                if (issues != null) {
                    recordset = dnaCAssuranceMapper.mapDeviceIssueCounts(DEVICE_KEY, recordset, issues);
                }
            }

            return recordset;
        } else {
            throw new IllegalStateException("DNA-C is not enabled");
        }
    }

    /**
     * Returns true for every entry when the query is ALL_DEVICES_SERIAL. Otherwise it returns true
     * only when the entry's entity key maps to a serial equal to the queried one. Example: with
     * queried serial S1, an entry whose key maps to S2 gives false, and an unmapped key also gives
     * false.
     */
    private static boolean filterDeviceSerial(DeviceSerial queriedDeviceSerial, Map<String, DeviceSerial> dnaCIdToDeviceSerialMap, DnaCDeviceHealth dnaCDeviceHealth) {
        ValidationUtils.checkAllNull(queriedDeviceSerial, dnaCIdToDeviceSerialMap, dnaCDeviceHealth);
        if (!ReportingConstants.ALL_DEVICES_SERIAL.equals(queriedDeviceSerial)) {
            DeviceSerial deviceSerial = dnaCIdToDeviceSerialMap.get(dnaCDeviceHealth.getEntityKey());

            if (deviceSerial != null && queriedDeviceSerial.equals(deviceSerial)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Recordset results) {
        return parser.parse(results);
    }
}
