/*
 * Builds the text shown for a QoS interface drop alert: a fixed title, a summary sentence that
 * depends on the alert state, the display fields from the injected mapper with tags appended, and
 * an ordered list of source fields. createAlertDescription drives the work, and generateSummary
 * and generateSourceInfo each read the origin event payload again on their own. The source list
 * holds region, site, device, interface and interface description entries, then drilldown links
 * for the service provider and the report. The five collaborators are fixed at construction, and
 * the class keeps no other state between calls.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.DeviceSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.InterfaceSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.TextSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.QoSInterfaceDropEventGenerator.QoSInterfaceDropEvent;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;
import com.melritix.lanet.server.rest.resources.InterfaceResourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QosInterfaceDropDisplayFormatter implements AlertDisplayFormatter<QoSInterfaceDropEvent> {

  private static final String ALERT_TITLE = "QoS Interface Drop";

  private final SdfConfigManager sdfConfigManager;

  private final UserDefinedEntityProperties userDefinedEntityProperties;

  private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;

  private final DeviceSemanticGenerator deviceSemanticGenerator;

  private final HierarchyMonitorModel hierarchyMonitorModel;

  /**
   * Every collaborator is passed through ValidationUtils.checkNull before it is stored in its
   * final field.
   */
  public QosInterfaceDropDisplayFormatter(
    SdfConfigManager sdfConfigManager,
    UserDefinedEntityProperties userDefinedEntityProperties,
    AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
    DeviceSemanticGenerator deviceSemanticGenerator,
    HierarchyMonitorModel hierarchyMonitorModel
  ) {
    ValidationUtils.checkNull(sdfConfigManager);
    ValidationUtils.checkNull(userDefinedEntityProperties);
    ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);
    ValidationUtils.checkNull(deviceSemanticGenerator);
    ValidationUtils.checkNull(hierarchyMonitorModel);

    this.sdfConfigManager = sdfConfigManager;
    this.userDefinedEntityProperties = userDefinedEntityProperties;
    this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
    this.deviceSemanticGenerator = deviceSemanticGenerator;
    this.hierarchyMonitorModel = hierarchyMonitorModel;
  }

  @Override
  public AlertDescription createAlertDescription(AlertDto<QoSInterfaceDropEvent> alert) {
    ValidationUtils.checkNull(alert);

    QoSInterfaceDropEvent payload = alert.getOriginEvent().getPayload();

    // The builder comes from the mapper and is still open here, so the tag row must be added
    // before freeze() is called below.
    AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

    String tags = AlertDisplayUtils.getTags(payload.getDeviceSerial(), payload.getInterfaceName(), this.userDefinedEntityProperties);
    // A null tag string leaves out the "Tag(s)" row entirely rather than showing an empty value.
    if(tags != null) {
      builder.add("Tag(s)", tags);
    }


    // The display field list is frozen only at this point, after every row has been added.
    return new AlertDescription(
      ALERT_TITLE,
      generateSummary(alert),
      builder.freeze(),
      generateSourceInfo(alert),
      Collections.emptyList()
    );
  }

  private String generateSummary(AlertDto<QoSInterfaceDropEvent> alert) {
    ValidationUtils.checkNull(alert);

    QoSInterfaceDropEvent payload = alert.getOriginEvent().getPayload();
    // Formats to two decimal places using the default locale, so a rate of 3.14159 becomes "3.14".
    String pps = String.format("%.2f", payload.getPps());
    String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());
    String interfaceName = payload.getInterfaceName();
    String direction = payload.getInterfaceDirection().getDisplayName();
    AlertInternalState alertState = alert.getState();

    // A null state would throw NullPointerException at the switch before any case is tried. For
    // example, an ACTIVE alert on interface Gi0/1 of device core-sw reads "Gi0/1 on core-sw had a
    // drop rate of 3.14 pps in the ... direction."
    switch (alertState) {
      case ACTIVE:
      case REOPENED:
      case CLEARING:
        return interfaceName + " on " + deviceName + " had a drop rate of " + pps + " pps in the " + direction + " direction.";
      case INACTIVE_USER_RESOLVED:
        return "User updated alert for " + interfaceName + " on " + deviceName + " in the " + direction + " direction.";
      case INACTIVE_CLEARED:
        return interfaceName + " on " + deviceName + " was no longer exceeding drop threshold in the " + direction + " direction.";
      // Any state without a case lands here and throws, so a new AlertInternalState value needs a
      // case added above.
      default:
        throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
    }
  }

  private List<AlertDisplaySourceField> generateSourceInfo(AlertDto<QoSInterfaceDropEvent> alert) {
    ValidationUtils.checkNull(alert);

    QoSInterfaceDropEvent payload = alert.getOriginEvent().getPayload();
    DeviceSerial deviceSerial = payload.getDeviceSerial();

    String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);
    DeviceSourceField deviceSourceField = new DeviceSourceField(deviceSerial, deviceName);

    String interfaceName = payload.getInterfaceName();
    InterfaceSourceField interfaceSourceField = new InterfaceSourceField(deviceSerial, interfaceName);

    // A new factory is built from the shared hierarchy model on each call, only to look up the
    // interface description.
    InterfaceResourceFactory interfaceResourceFactory = new InterfaceResourceFactory(hierarchyMonitorModel);

    String interfaceDescription = interfaceResourceFactory.getInterfaceDescription(deviceSerial, interfaceName);
    AlertDisplaySourceField interfaceDescriptionSourceField = AlertDisplayUtils.getInterfaceDescriptionSourceFieldFromInterfaceDescription(interfaceDescription);

    String siteName = this.deviceSemanticGenerator.getSiteName(deviceSerial);
    AlertDisplaySourceField siteSourceField = AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName);

    // The region may be null, and in that case no Region entry is added below.
    String regionName = this.deviceSemanticGenerator.getRegionNameOrNull(deviceSerial);

    String serviceProvider = AlertDisplayUtils.getServiceProvider(
      payload.getDeviceSerial(),
      payload.getInterfaceName(),
      this.userDefinedEntityProperties);

    // The insertion order below is the display order: region (if any), site, device, interface,
    // interface description, the service provider link (if any), then the report drilldowns.
    List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
    if (regionName != null) {
      alertDisplaySourceFields.add(new TextSourceField(regionName, "Region"));
    }
    alertDisplaySourceFields.add(siteSourceField);
    alertDisplaySourceFields.add(deviceSourceField);
    alertDisplaySourceFields.add(interfaceSourceField);
    alertDisplaySourceFields.add(interfaceDescriptionSourceField);

    // The availability drilldown is added only when a service provider is known. Its query filters
    // by a search on that provider, not by device or interface, and is anchored at the alert's
    // last state change time in epoch milliseconds.
    if(serviceProvider != null) {
      AlertDisplaySourceField serviceProviderAvailabilityField = AlertDrillDownUtils
        .generateServiceProviderAvailabilityReportAlertDrilldownSourceFields(() -> AlertDrillDownUtils.buildQueryParamsForQosReport(
          null,
          null,
          AlertDrillDownUtils.createSPFlexSearch(serviceProvider),
          null,
          alert.getLastStateChangedTime().toEpochMilli()), serviceProvider);
      alertDisplaySourceFields.add(serviceProviderAvailabilityField);
    }

    // The report drilldowns are chosen by alert type. Their query is scoped to this device and
    // interface and uses the same last-state-change timestamp, and it is passed as a supplier
    // rather than built here.
    alertDisplaySourceFields.addAll(
      AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(
        alert.getType(),
        () -> AlertDrillDownUtils.buildQueryParamsForQosReport(deviceSerial, interfaceName, null, null, alert.getLastStateChangedTime().toEpochMilli())));

    // The mutable working list is converted to an immutable list before it is handed out.
    return CollectionUtils.toImmutableList(alertDisplaySourceFields);
  }

}
