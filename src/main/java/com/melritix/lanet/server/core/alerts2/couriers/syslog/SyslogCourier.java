/*
 * Forwards alerts to a syslog server. deliver reads the syslog config from the manager on each
 * call and maps the severity of the alert's origin event to a numeric level. It then builds the
 * text as a process-id prefix, a space and the alert detail text, and passes level, text and the
 * last-state-change time to the syslog manager. The config's process-id format picks the prefix:
 * label=value pairs from the device source fields, or the IP addresses looked up for those
 * devices' serials. A missing config, missing server address or unmapped severity means nothing is
 * sent.
 */
package com.melritix.lanet.server.core.alerts2.couriers.syslog;

import com.google.common.collect.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourier;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayUtils;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.DeviceSourceField;
import com.melritix.lanet.server.core.tech.syslog.SyslogManager;
import com.melritix.lanet.server.core.tech.syslog.SyslogMessage;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyslogCourier implements AlertCourier
{
  private static final Logger LOGGER = LogManager.getLogger();
  private static final AlertCourierType COURIER_TYPE = AlertCourierType.SYSLOG;

  // Syslog Constants map
  private static final Map<DefaultAlertLabel, Integer> SYSLOG_CONSTANTS_MAP = ImmutableMap.of(
      DefaultAlertLabel.CRITICAL, 2,
      DefaultAlertLabel.WARNING, 4,
      DefaultAlertLabel.INFO, 6);
  private final SyslogManager syslogManager;
  private final AlertDisplayFormatterManager alertDisplayFormatterManager;
  private final SdfConfigManager sdfConfigManager;
  /**
   * Returned as the IP prefix only when the alert description has no source fields at all.
   */
  private static final String NO_ASSOCIATED_IP_ADDRESS = "<This device does not have an associated IP address>";

  public SyslogCourier(SyslogManager syslogManager, AlertDisplayFormatterManager alertDisplayFormatterManager, SdfConfigManager sdfConfigManager)
  {
    ValidationUtils.checkNull(syslogManager);
    ValidationUtils.checkNull(alertDisplayFormatterManager);
    ValidationUtils.checkNull(sdfConfigManager);
    this.syslogManager = syslogManager;
    this.alertDisplayFormatterManager = alertDisplayFormatterManager;
    this.sdfConfigManager = sdfConfigManager;
  }

  @Override
  public void deliver(AlertDto<?> data) throws RecoverableException
  {
    ValidationUtils.checkNull(data);
    try
    {
      // The config is read on every delivery; a null config or an empty server address means
      // syslog is not set up, and the alert is skipped without logging.
      SyslogNotifierConfig config = this.syslogManager.getConfig();
      if (config == null || config.getServerAddress().isEmpty())
      {
        return;
      }
      Integer level = SYSLOG_CONSTANTS_MAP.get(data.getOriginEvent().getSeverity());
      if (level != null)
      {
        String details = generateAlertDetails(data, config);
        // The message time is the alert's last state change in epoch milliseconds, not the moment
        // of sending.
        this.syslogManager.sendMessage(config, new SyslogMessage(level, details, data.getLastStateChangedTime().toEpochMilli()));
      }
      else
      {
        LOGGER.error("Unhandled level mapping for severity {}", () -> data.getOriginEvent().getSeverity());
      }
    }
    catch (NullPointerException exception)
    {
      // Only NullPointerException is caught here; other exceptions, such as the
      // IllegalArgumentException for an unsupported process-id format, propagate out of deliver.
      LOGGER.error("Failed to send alert to syslog", exception);
    }
  }

  @Override
  public AlertCourierType getAlertCourierType()
  {
    return COURIER_TYPE;
  }

  @Override
  public void shutdown()
  {
    // Method is intentionally empty, nothing to clean
  }

  /**
   * Builds the prefix in the form the config asks for and joins it to the details with one space.
   * For example, a single device field labelled "Device" with the value "sw1" gives "Device=sw1 "
   * followed by the details.
   */
  private String generateAlertDetails(AlertDto<?> alertDto, SyslogNotifierConfig syslogNotifierConfig)
  {
    ValidationUtils.checkAllNull(alertDto, syslogNotifierConfig);
    String details = AlertDisplayUtils.generateAlertDetailWithAlertFields(alertDto, this.alertDisplayFormatterManager);
    switch (syslogNotifierConfig.getProcessIdFormat())
    {
    case DEVICE_HOSTNAME:
      return generateSyslogMessageProcessIdWithDeviceHostName(alertDto, this.alertDisplayFormatterManager) + " " + details;
    case DEVICE_ADDRESS:
      return generateSyslogMessageProcessIdWithIpAddress(alertDto, this.alertDisplayFormatterManager, this.sdfConfigManager) + " " + details;
    default:
      // Any format other than the two handled ones fails loudly instead of sending a message
      // without a prefix.
      throw new IllegalArgumentException("Unsupported Process ID format: " + syslogNotifierConfig.getProcessIdFormat().getDisplayName());
    }
  }

  private String generateSyslogMessageProcessIdWithDeviceHostName(AlertDto<?> alertDto, AlertDisplayFormatterManager alertDisplayFormatterManager)
  {
    ValidationUtils.checkAllNull(alertDto, alertDisplayFormatterManager);
    AlertDisplayFormatter.AlertDescription alertDescription = alertDisplayFormatterManager.createAlertDescription(alertDto);
    // Device fields are joined with no separator, so two device fields run together. With no
    // device fields the prefix is empty and the message starts with a space.
    return alertDescription.getSourceFields().stream()
                           .filter(alertDisplaySourceField -> alertDisplaySourceField instanceof DeviceSourceField)
                           .map(sourceField -> sourceField.getLabel() + "=" + sourceField.getDisplayValue())
                           .collect(Collectors.joining(""));
  }

  private String generateSyslogMessageProcessIdWithIpAddress(AlertDto<?> alertDto,
                                                             AlertDisplayFormatterManager alertDisplayFormatterManager,
                                                             SdfConfigManager sdfConfigManager)
  {
    ValidationUtils.checkAllNull(alertDto, alertDisplayFormatterManager, sdfConfigManager);
    AlertDisplayFormatter.AlertDescription alertDescription = alertDisplayFormatterManager.createAlertDescription(alertDto);
    // Only a fully empty field list yields the placeholder; a non-empty list without any device
    // field yields an empty prefix instead.
    if (!alertDescription.getSourceFields().isEmpty())
    {
      return alertDescription.getSourceFields().stream()
                             .filter(alertDisplaySourceField -> alertDisplaySourceField instanceof DeviceSourceField)
                             .map(alertDisplaySourceField -> ((DeviceSourceField) alertDisplaySourceField).getDeviceSerial())
                             .map(deviceSerial -> AlertDisplayUtils.getDeviceIpAddressOrDefault(sdfConfigManager, deviceSerial))
                             .collect(Collectors.joining(""));
    }
    return NO_ASSOCIATED_IP_ADDRESS;
  }
}
