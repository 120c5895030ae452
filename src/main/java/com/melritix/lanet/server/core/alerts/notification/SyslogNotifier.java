/*
 * Turns dispatched alerts into syslog messages and hands them to the SyslogManager as one batch.
 * Each dispatch fetches the current config from the manager and sends nothing when that config is
 * null or disabled. Message text comes from getAlertDetails: an optional device prefix chosen by
 * the process id format, then the trigger name, then the remaining template field values.
 */
package com.melritix.lanet.server.core.alerts.notification;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.alert.AlertField;
import com.melritix.lanet.commons.core.alerts.alert.AlertTemplate;
import com.melritix.lanet.commons.core.alerts.notification.Notifier;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.server.core.tech.syslog.SyslogManager;
import com.melritix.lanet.server.core.tech.syslog.SyslogMessage;

import java.util.ArrayList;
import java.util.List;

import org.productivity.java.syslog4j.impl.message.structured.StructuredSyslogMessage;

public class SyslogNotifier implements Notifier {
  private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
  private final SyslogManager syslogManager;

  public SyslogNotifier(SyslogManager syslogManager) {
    ValidationUtils.checkNull(syslogManager);
    this.syslogManager = syslogManager;
  }

  @Override
  public void close() {

  }

  @Override
  public void alertsDispatched(List<Alert> alerts) {
    // An empty list returns before touching the synchronizer, so it never throws here, even after
    // shutdown.
    if (alerts.isEmpty()) return;

    if (!shutdown.acquire()) {
      throw new IllegalStateException("syslog notifier is closed");
    }

    try {
      SyslogNotifierConfig config = syslogManager.getConfig();
      if (config != null && config.isEnabled()) {
        List<SyslogMessage> messages = new ArrayList<SyslogMessage>();
        for (Alert alert : alerts) {
          // Severity comes from the alert's syslog severity level, and a cleared (negative) alert
          // gets CLEARED: in front of its text.
          int level = alert.getSyslogSeverity().getLevel();
          String details = (alert.isNegativeAlert() ? "CLEARED: " + getAlertDetails(config, alert) : getAlertDetails(config, alert));

          messages.add(new SyslogMessage(level, details, alert.getTime()));
        }

        syslogManager.sendMessages(config, messages);
      }
    } finally {
      shutdown.release();
    }
  }

  private static String getAlertDetails(SyslogNotifierConfig config, Alert alert) {
    ValidationUtils.checkNull(config);
    ValidationUtils.checkNull(alert);

    StringBuilder buf = new StringBuilder();

    // prefix with the device address or hostname, depending on the process id format
    try {
      // Formats other than these two write no prefix; if the alert lacks the named field, the
      // NoSuchObjectException is swallowed and the prefix is skipped.
      switch (config.getProcessIdFormat()) {
        case DEVICE_ADDRESS:
          String deviceAddress = alert.getFieldValueAsString("Device address");
          buf.append(StructuredSyslogMessage.nilProtect(deviceAddress)).append("; ");
          break;
        case DEVICE_HOSTNAME:
          String deviceHostname = alert.getFieldValueAsString("Device hostname");
          buf.append(StructuredSyslogMessage.nilProtect(deviceHostname)).append("; ");
          break;
      }
    } catch (NoSuchObjectException e) {}

    // building the MSG
    buf.append(alert.getTriggerDescriptor().getName());

    AlertTemplate template = alert.getTriggerDescriptor().getAlertTemplate();
    @SuppressWarnings("rawtypes") List<AlertField> fields = template.getFields();
    for (int i = 0; i < fields.size(); ++i) {
      AlertField<?> field = fields.get(i);
      // The two device fields are left out of the body, because one of them may already be in the
      // prefix.
      if (field.getName().equals("Device hostname") || field.getName().equals("Device address")) {
        continue;
      }

      // For example, with DEVICE_HOSTNAME, trigger HighCpu and one other field valued 95, the text
      // becomes host1; HighCpu; 95.
      if (buf.length() > 0) buf.append("; ");
      // Values are read by position i in the template's field list, not by name.
      buf.append(alert.getFieldValueAsString(i));
    }

    return buf.toString();
  }

}
