/*
 * Stores custom OID poll records as InfluxDB points and reads them back by device set, OID prefix
 * and time window. The constructor creates the database and sizes a retention policy from the SNMP
 * store purge age. It then registers a config listener, so later purge-age changes resize the same
 * policy. storeResults turns records into points with createPoint, and getResults builds an
 * InfluxQL query and turns each row back into a record with parseInfluxRecord. Both must therefore
 * agree on the tag and field names declared as constants.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQuery;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.influx.manager.RetentionPolicy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportBulkEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpType;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.influxdb.dto.Point;

public class InfluxCustomOidPollingResultsManagerImpl implements CustomOidPollingResultsManager {

  private final static Logger LOGGER = LogManager.getLogger();
  private final static String RETENTION_POLICY_NAME = "CustomOidRetentionPolicy";
  /**
   * This base policy has no duration. Each use copies it with withDuration and runs
   * validateAndAdjust before handing it to the manager.
   */
  private final static RetentionPolicy BASE_RETENTION_POLICY = new RetentionPolicy("livenx", RETENTION_POLICY_NAME);
  private final static String MEASUREMENT_NAME = "customOidMeasurement";
  private static final String TAG_OID_VALUE = "oid";
  private static final String TAG_DEVICE_SERIAL = "deviceSerial";

  private static final String FIELD_DEVICE_TIME_MILLIS = "deviceTimeMillis";
  private static final String FIELD_SYNTAX = "syntax";
  private static final String FIELD_POLLED_VALUE = "polledValue";

  private final Influx influx;
  private final InfluxManager influxManager;
  private final SdfConfigManager sdfConfigManager;

  private final ConfigListener configListener = new ConfigListener();

  public InfluxCustomOidPollingResultsManagerImpl(Influx influx, InfluxManager influxManager, SdfConfigManager sdfConfigManager) {
    ValidationUtils.checkNull(influx);
    ValidationUtils.checkNull(influxManager);
    ValidationUtils.checkNull(sdfConfigManager);
    this.influx = influx;
    this.influxManager = influxManager;
    this.sdfConfigManager = sdfConfigManager;
    final SampleBaseConfig initialSnmpSampleBaseConfig = sdfConfigManager.getSnmpStoreConfig();
    try {
      this.influxManager.createDatabase("livenx");
      // A failure here is only logged, so the object is still built and registered as a listener
      // even when the database could not be prepared.
      this.influxManager.createOrUpdateRetentionPolicy(BASE_RETENTION_POLICY.withDuration(Duration.ofMillis(initialSnmpSampleBaseConfig.getPurgeAge())).validateAndAdjust());
    } catch (InfluxException e) {
      LOGGER.warn("Unable to initialize database", e);
    }
    // Because the listener is registered before the re-read below, a purge age changed between the
    // two reads is still applied, either by the listener or by the re-read.
    this.sdfConfigManager.addSdfConfigListener(configListener);
    //Re-read the SNMP store configuration and update the retention policy.
    updateRetentionPolicy(sdfConfigManager.getSnmpStoreConfig());
  }
  @Override
  public void storeResults(DeviceSerial deviceSerial, List<OidPollResultRecord> results) {
    // Null arguments are ignored without error, and null entries in the list are filtered out
    // before conversion.
    if (deviceSerial==null || results==null) return;
    List<Point> points = results.stream()
            .filter(Objects::nonNull)
            .map(result -> createPoint(deviceSerial, result))
            .collect(Collectors.toList());
    try {
      // All points go in one insert. On failure the whole batch is logged and dropped, not
      // retried.
      influx.insert("livenx", RETENTION_POLICY_NAME, points);
    } catch (InfluxException e) {
      LOGGER.warn("Unable to store OID results", e);
    }
  }

  @Override
  public List<OidPollResultRecord> getResults(Set<DeviceSerial> deviceSerials, Oid oid, Instant startTime, Instant endTime) {
    ValidationUtils.checkNull(deviceSerials);
    ValidationUtils.checkNull(startTime);
    ValidationUtils.checkNull(endTime);

    // Escape the "."
    String oidPrefixRegexMatch = "^" + oid.format().replace(".", "\\.") + "(\\.|$)";
    // An empty serial set would produce an empty "()" clause, so the method returns early instead.
    if (deviceSerials.isEmpty()) {
      return Collections.emptyList();
    }

    // The start time is inclusive and the end time exclusive, so adjacent windows never return the
    // same point twice.
    InfluxQuery query = new InfluxQuery(
            "SELECT * FROM " + "livenx" +
                    "." + RETENTION_POLICY_NAME +
                    "." + MEASUREMENT_NAME +
                    " WHERE " + TAG_OID_VALUE + " =~ /"+ oidPrefixRegexMatch + "/" +
                    " AND " + generateDeviceSerialWhereClause(deviceSerials) +
                    " AND time >= '" + formatTime(startTime) + "'" +
                    " AND time < '" + formatTime(endTime) + "'"
    );

    try {
      List<OidPollResultRecord> results = new ArrayList<>();
      // try-with-resources closes the result even when parsing or iteration throws.
      try (InfluxQueryResult queryResult = influx.query(query)) {
        while (queryResult.hasNext()) {
          InfluxRecord influxRecord = queryResult.next();
          // A row that fails to parse is logged and skipped; the remaining rows are still
          // returned.
          try {
            OidPollResultRecord result = parseInfluxRecord(influxRecord);
            results.add(result);
          } catch (ParseException e) {
            LOGGER.error("Unable to parse record", e);
          }
        }
      }
      return results;
    } catch (InfluxException e) {
      LOGGER.error("Unable to get results", e);
    }
    // Reached only after a logged InfluxException, and the caller then gets an empty list, just as
    // when nothing matches.
    return Collections.emptyList();
  }

  /**
   * For serials A and B this returns "(deviceSerial='A' OR deviceSerial='B' )". The parentheses
   * keep the OR terms from binding with the surrounding AND conditions, and the term order follows
   * the set's iteration order.
   */
  private static String generateDeviceSerialWhereClause(Set<DeviceSerial> serials) {
    ValidationUtils.checkNull(serials);
    // Escape backslashes and quotes so a serial cannot break out of the string literal
    return "(" +
      serials.stream().map(serial -> TAG_DEVICE_SERIAL + "='" + serial.getSerialString().replace("\\", "\\\\").replace("'", "\\'") + "' ").collect(Collectors.joining("OR ")) +
      ")";
  }
  @Override
  public void shutdown() {
    // Only detaches the listener; influx and influxManager were supplied by the caller and are
    // left open.
    sdfConfigManager.removeSdfConfigListener(configListener);
  }

  /**
   * Called from the constructor and from the listener. Failures are only logged, so neither caller
   * sees the exception.
   */
  private void updateRetentionPolicy(SampleBaseConfig sampleBaseConfig) {
    ValidationUtils.checkNull(sampleBaseConfig);
    try {
      influxManager.createOrUpdateRetentionPolicy(BASE_RETENTION_POLICY.withDuration(Duration.ofMillis(sampleBaseConfig.getPurgeAge())).validateAndAdjust());
    } catch (InfluxException e) {
      LOGGER.error("Unable to update retention policy", e);
    }
  }
  private static Point createPoint(DeviceSerial deviceSerial, OidPollResultRecord result) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(result);

    // The OID and serial are stored as tags so the WHERE clause in getResults can filter on them,
    // while uptime, syntax name and value are fields. The timestamp is the poll instant in
    // milliseconds.
    return Point.measurement(MEASUREMENT_NAME)
            .time(result.getInstant().toEpochMilli(), TimeUnit.MILLISECONDS)
            .tag(TAG_OID_VALUE, result.getOid().format())
            .tag(TAG_DEVICE_SERIAL, deviceSerial.getSerialString())
            .addField(FIELD_DEVICE_TIME_MILLIS, result.getSystemUpTime())
            .addField(FIELD_SYNTAX, result.getSyntax().name())
            .addField(FIELD_POLLED_VALUE, result.getPolledValue())
            .build();
  }

  private static OidPollResultRecord parseInfluxRecord(InfluxRecord influxRecord) throws InfluxException, ParseException {
    ValidationUtils.checkNull(influxRecord);
    // Reverses createPoint: the point time becomes the instant, the syntax name goes back through
    // SnmpType.valueOf, and the polled value is read as a long.
    return new OidPollResultRecord(Instant.ofEpochMilli(influxRecord.getTimeMillis()),
            Oid.parse(influxRecord.getString(TAG_OID_VALUE)),
            new DeviceSerial(influxRecord.getString(TAG_DEVICE_SERIAL)),
            influxRecord.getTimeMillis(FIELD_DEVICE_TIME_MILLIS),
            SnmpType.valueOf(influxRecord.getString(FIELD_SYNTAX)),
            influxRecord.getLong(FIELD_POLLED_VALUE)
    );
  }

  /**
   * Returns the ISO-8601 UTC form from Instant.toString, ending in Z, which getResults wraps in
   * single quotes as a time literal.
   */
  private static String formatTime(Instant instant) {
    ValidationUtils.checkNull(instant);
    //According to the InfluxDB documentation, the date time format is RFC3339.
    return instant.toString();
  }

  /**
   * Only SNMP store sample-base events change anything here; every other callback is empty.
   */
  private class ConfigListener implements SdfConfigListener {

    @Override
    public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {
      // A null event is ignored.
      if (event == null) return;
      final SampleBaseConfig snmpStoreSampleBaseConfig = event.getSnmpStoreSampleBaseConfig();
      updateRetentionPolicy(snmpStoreSampleBaseConfig);
    }

    @Override
    public void deviceConfigEvent(DeviceConfigEvent event) {}
    @Override
    public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {}
    @Override
    public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {}
    @Override
    public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {}
    @Override
    public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent event) {}
    @Override
    public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {}
    @Override
    public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent event) {}
    @Override
    public void customReportEvent(CustomReportEvent event) {}
    @Override
    public void customReportBulkEvent(CustomReportBulkEvent event) {}
    @Override
    public void ipslaThresholdEvent(IpslaThresholdEvent event) {}
    @Override
    public void reportScheduleEvent(ReportScheduleEvent event) {}
    @Override
    public void nodeConfigEvent(NodeConfigEvent event) {}
    @Override
    public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {}
  }
}
