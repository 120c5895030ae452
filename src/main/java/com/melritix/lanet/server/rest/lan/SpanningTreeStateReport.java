/*
 * Fetches spanning tree port data for one device, or for every device, on one VLAN at a chosen
 * time, and turns it into a table of aggregation results. execute builds a LAN request from the
 * query parameters, queues it as a job and runs that job. parseResults then flattens each returned
 * port into one recordset row and hands the recordset to a table parser. The queued job is kept in
 * a volatile field, so cancel, which may run on another thread, can stop the job that execute
 * started.
 */
package com.melritix.lanet.server.rest.lan;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.LanJobListResult;
import com.melritix.lanet.commons.core.lan.LanService;
import com.melritix.lanet.commons.core.lan.StpPort;
import com.melritix.lanet.commons.core.lan.StpPortType;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInterfaceId;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.lan.BridgePortId;
import com.melritix.lanet.commons.remote.request.LanJobType;
import com.melritix.lanet.commons.remote.request.LanRequest;
import com.melritix.lanet.commons.remote.request.LanTimeRangeDeviceVlanParams;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

/**
 * Report: Spanning Tree State
 * Details: Display the following info: Device, Priority, Is Root Bridge, Root Bridge, Port Type, Interface Name, Connected to Device, Connected To Interface.
 */
public class SpanningTreeStateReport extends AbstractTypedRestReport<LanJobListResult<StpPort>> {
  /**
   * Used only to log rows that fail while being written in parseResults.
   */
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Each field name appears in three places: prepareRecordset, the writer calls and the display
   * schemas. A rename must be made in all three or the row values and the column layout will not
   * match.
   */
  private static final String DEVICE_FIELD = "Device";
  private static final String PRIORITY_FIELD = "Priority";
  private static final String IS_ROOT_BRIDGE_FIELD = "IsRootBridge";
  private static final String ROOT_BRIDGE_FIELD = "RootBridge";
  private static final String PORT_TYPE_FIELD = "PortType";
  private static final String INTERFACE_NAME_FIELD = "InterfaceName";
  private static final String CONNECTED_TO_DEVICE_FIELD = "ConnectedToDevice";
  private static final String CONNECTED_TO_INTERFACE_FIELD = "ConnectedToInterface";

  /**
   * Prefix for fallback interface labels. For example, bridge port number 7 is shown as "STP Port
   * #7".
   */
  private static final String STP_PORT = "STP Port #";

  /**
   * Taken from the services in the constructor and used to queue, run and cancel the LAN job.
   */
  private final LanService lanService;

  // Multi-threaded indirectly
  private volatile JobDetail jobDetail;

  /**
   * checkNull runs before the LAN service is read, so null services are rejected there.
   */
  public SpanningTreeStateReport(final RemoteServerServices remoteServerServices) {
    ValidationUtils.checkNull(remoteServerServices);
    this.lanService = remoteServerServices.getLanService();
  }

  /**
   * Reads the job that execute stored. Before any job is queued it is null and cancel does
   * nothing; after that, cancel targets the most recently queued job.
   */
  @Override
  protected void cancel() {
    if (jobDetail != null) {
      lanService.cancel(jobDetail);
    }
  }

  @Override
  public List<ChartType> getSupportedChartTypes() {
    // Aggregation is the only chart type offered. The same list is passed to
    // ExecutionTypeValidator, so the requested execution type is checked against it.
    return Collections.singletonList(ChartType.AGGREGATION);
  }

  @Override
  public Set<QueryParameterType<?>> getRequiredParameterTypes() {
    // A LinkedHashSet keeps the parameter types in the order they are added here.
    final Set<QueryParameterType<?>> types = new LinkedHashSet<>();
    types.add(QueryParameterType.RELATIVE_TIME_PARAMETER);
    types.add(QueryParameterType.VLAN_INDEX_PARAMETER);
    types.add(QueryParameterType.DEVICE_SERIAL);
    types.add(QueryParameterType.EXECUTION_TYPE);
    return types;
  }

  @Override
  public List<ParameterValidator> getRequiredValidators() {
    final List<ParameterValidator> validators = new ArrayList<>();
    validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
    return validators;
  }

  /**
   * Reads the device serial, time and VLAN index parameters, sends one stored STP query job and
   * returns its result without changing it.
   */
  @Override
  protected LanJobListResult<StpPort> execute() {
    final DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
    final Date date = getValue(QueryParameterType.RELATIVE_TIME_PARAMETER);
    final Short vlanIndex = getValue(QueryParameterType.VLAN_INDEX_PARAMETER);

    final List<DeviceSerial> deviceSerials = new ArrayList<>();

    // For the all-devices serial the list stays empty; for any other serial it holds that one
    // serial. The same list goes into both the parameters and the request.
    if (!deviceSerial.equals(ReportingConstants.ALL_DEVICES_SERIAL)) {
      deviceSerials.add(deviceSerial);
    }
    final List<Short> vlanIndexes = new ArrayList<>();
    vlanIndexes.add(vlanIndex);

    // The time range is built from the chosen date's milliseconds alone. The VLAN list always
    // holds exactly one index.
    final LanTimeRangeDeviceVlanParams requestParams = new LanTimeRangeDeviceVlanParams(new LongRange(date.getTime()), deviceSerials, vlanIndexes);

    final LanRequest<LanTimeRangeDeviceVlanParams> lanJobRequest
        = new LanRequest<>(getClass().getName(), LanJobType.GET_DEVICE_VLAN_STP_QUERY, deviceSerials, requestParams);

    // The job is stored before it is started, so that cancel can reach it while it runs.
    jobDetail = lanService.queue(lanJobRequest);

    // The cast is unchecked. The element type depends on the job type requested above being
    // GET_DEVICE_VLAN_STP_QUERY.
    final LanJobListResult<StpPort> stpPortList = (LanJobListResult<StpPort>) lanService.startCancellable(jobDetail);
    return stpPortList;
  }

  @Override
  protected List<AggregationResultsResource> parseResults(final LanJobListResult<StpPort> results) {
    // Null results are rejected. An empty results list still produces a table, with the columns
    // set up but no rows.
    ValidationUtils.checkNull(results);
    final Recordset summaryRecordSet = prepareRecordset();
    final RecordWriter summaryWriter = summaryRecordSet.createAppender();

    // Each StpPort becomes one row. Its port and its peer are both pairs of a bridge port id and
    // an optional device interface id.
    for (final StpPort stpPort : results.getResultsList()) {
      final Pair<BridgePortId, DeviceInterfaceId> port = stpPort.getPortId();
      final Pair<BridgePortId, DeviceInterfaceId> connectedToPort = stpPort.getConnectedTo();

      BridgePortId bridgePortId = port.getFirst();
      // The priority comes from the port's own bridge id, not from the root bridge.
      final int priority = bridgePortId.getBridgeId().getRawPriority();
      final Pair<BridgeId, DeviceId> portRootBridge = stpPort.getRootBridge();
      // The port is marked as root when the root bridge id equals the bridge id of the port's own
      // bridge.
      final boolean isRootBridge = portRootBridge.getFirst().equals(bridgePortId.getBridgeId());

      final DeviceSerial rootBridge;

      // With no device id for the root, the bridge id's string form is wrapped as a serial, so the
      // Root Bridge column is never left empty.
      if (portRootBridge.getSecond() != null) {
        // Regular case
        rootBridge = portRootBridge.getSecond().getDeviceSerial();
      } else {
        // Not managed (e.g. iDevice device or unmanaged equipment)
        rootBridge = new DeviceSerial(portRootBridge.getFirst().toString());
      }

      final StpPortType portType = stpPort.getPortType();
      final DeviceSerial deviceSerial;
      final String interfaceName;
      // The device comes from the interface id when there is one; otherwise the bridge id's string
      // form is used as the serial.
      if (port.getSecond() != null) {
        final DeviceInterfaceId deviceInterfaceId = port.getSecond();
        deviceSerial = deviceInterfaceId.getDeviceSerial();

        // Interface index 0 means there is no single named interface. The label is then built from
        // the bridge port number, for example "STP Port #3".
        if (deviceInterfaceId.getInterfaceIndex() != 0) {
          // Regular case
          interfaceName = deviceInterfaceId.getInterfaceName();
        } else {
          // Not managed or multi-interface aggregated
          interfaceName = STP_PORT + bridgePortId.getPortNumber();
        }
      } else {
        // Not managed (e.g. iDevice device or unmanaged equipment)
        deviceSerial = new DeviceSerial(bridgePortId.getBridgeId().toString());
        interfaceName = STP_PORT +  bridgePortId.getPortNumber();
      }

      final DeviceSerial connectedToDevice;
      final String connectedToInterfaceName;

      // A port with no peer leaves both connected columns null. For this reason the Connected to
      // Device display schema below uses a converter that accepts null.
      if (connectedToPort == null) {
        // Leaf node
        connectedToDevice = null;
        connectedToInterfaceName = null;
      } else if (connectedToPort.getSecond() != null) {
        final DeviceInterfaceId deviceInterfaceId = connectedToPort.getSecond();
        connectedToDevice = deviceInterfaceId.getDeviceId().getDeviceSerial();
        if (deviceInterfaceId.getInterfaceIndex() != 0) {
          // Regular case
          connectedToInterfaceName = deviceInterfaceId.getInterfaceName();
        } else {
          // This follows the same index 0 rule as the port's own interface, but the number comes
          // from the peer's bridge port.
          connectedToInterfaceName = STP_PORT + connectedToPort.getFirst().getPortNumber();
        }
      } else {
        // Not managed (e.g. iDevice device or unmanaged equipment)
        connectedToDevice = new DeviceSerial(connectedToPort.getFirst().getBridgeId().toString());
        connectedToInterfaceName = STP_PORT + connectedToPort.getFirst().getPortNumber();
      }

      // If any field write or the commit throws, the error is logged, that port's row is skipped
      // and the loop goes on with the next port.
      try {
        summaryWriter.setFieldValue(DEVICE_FIELD, deviceSerial);
        summaryWriter.setFieldValue(PRIORITY_FIELD, priority);
        summaryWriter.setFieldValue(IS_ROOT_BRIDGE_FIELD, isRootBridge);
        summaryWriter.setFieldValue(ROOT_BRIDGE_FIELD, rootBridge);
        // The port type is stored as its display name, which matches the string type of this field
        // in prepareRecordset.
        summaryWriter.setFieldValue(PORT_TYPE_FIELD, portType.getDisplayName());
        summaryWriter.setFieldValue(INTERFACE_NAME_FIELD, interfaceName);
        summaryWriter.setFieldValue(CONNECTED_TO_DEVICE_FIELD, connectedToDevice);
        summaryWriter.setFieldValue(CONNECTED_TO_INTERFACE_FIELD, connectedToInterfaceName);
        summaryWriter.commit();
      } catch (final Exception e) {
        LOGGER.error("Exception in parsing the data", e);
      }
    }
    // Each display schema maps a recordset field to a column title. The three DeviceSerial fields
    // are shown through their serial strings. Device and Interface Name together are set as the
    // key fields.
    final RestReportTableRecordsetParser.Builder restReportTableRecordsetParser = new RestReportTableRecordsetParser.Builder();
    restReportTableRecordsetParser.addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(DEVICE_FIELD)
        .displayName("Device")
        .stringConverter(DeviceSerial::getSerialString)
        .build())
        .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(PRIORITY_FIELD)
            .displayName("Priority")
            .build())
        .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(IS_ROOT_BRIDGE_FIELD)
            .displayName("Is Root Bridge")
            .build())
        .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(ROOT_BRIDGE_FIELD)
            .displayName("Root Bridge")
            .stringConverter(DeviceSerial::getSerialString)
            .build())
        .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(PORT_TYPE_FIELD)
            .displayName("Port Type")
            .build())
        .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(INTERFACE_NAME_FIELD)
            .displayName("Interface Name")
            .build())
        .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(CONNECTED_TO_DEVICE_FIELD)
            .displayName("Connected to Device")
            .stringConverter(serial -> serial == null ? null : serial.getSerialString())
            .build())
        .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(CONNECTED_TO_INTERFACE_FIELD)
            .displayName("Connected to Interface")
            .build())
        .keyFields(DEVICE_FIELD, INTERFACE_NAME_FIELD);
    // The parser turns the filled recordset into the returned list of aggregation results.
    return restReportTableRecordsetParser.build().parse(summaryRecordSet);
  }

  /**
   * Creates an empty recordset and declares each field's name and type string, which the values
   * written in parseResults must follow.
   */
  private static Recordset prepareRecordset() {
    final Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
    recordset.addField(new FieldDef(DEVICE_FIELD, "DeviceSerial"));
    recordset.addField(new FieldDef(PRIORITY_FIELD, "int"));
    recordset.addField(new FieldDef(IS_ROOT_BRIDGE_FIELD, "boolean"));
    recordset.addField(new FieldDef(ROOT_BRIDGE_FIELD, "DeviceSerial"));
    recordset.addField(new FieldDef(PORT_TYPE_FIELD, "string"));
    // Only Interface Name and the two connected fields are declared with the extra true flag.
    recordset.addField(new FieldDef(INTERFACE_NAME_FIELD, "string", true));
    recordset.addField(new FieldDef(CONNECTED_TO_DEVICE_FIELD, "DeviceSerial", true));
    recordset.addField(new FieldDef(CONNECTED_TO_INTERFACE_FIELD, "string", true));

    return recordset;
  }
}
