/*
 * Writes each dispatched alert as one info log line when its configuration is enabled. One
 * ShutdownSynchronizer guards both config replacement and dispatch. Close calls shutdownAndWait on
 * it. After that, a failed acquire makes dispatch return quietly while setConfig throws
 * IllegalStateException.
 */
package com.melritix.lanet.server.core.alerts.notification;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.alert.AlertField;
import com.melritix.lanet.commons.core.alerts.notification.LoggingNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.Notifier;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingNotifier implements Notifier {
  private static final Logger LOGGER = LogManager.getLogger();

  private LoggingNotifierConfig config;
  private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();


  public LoggingNotifier(LoggingNotifierConfig config) {
    if (config == null) {
      throw new IllegalArgumentException("config is null");
    }

    this.config = config;
  }


  public void setConfig(LoggingNotifierConfig config) {
    if (config == null) {
      throw new IllegalArgumentException("config is null");
    }

    if (!shutdown.acquire()) {
      throw new IllegalStateException("logging notifier is closed");
    }

    try {
      this.config = config;
    } finally {
      shutdown.release();
    }
  }

  @Override
  public void alertsDispatched(List<Alert> alerts) {
    if (!shutdown.acquire()) return;

    try {
      // The field is read once, so a whole batch uses one configuration even if setConfig swaps it
      // partway through.
      LoggingNotifierConfig config = this.config;

      if (config.isEnabled()) {
        StringBuilder buf = new StringBuilder();

        for (Alert alert : alerts) {
          // The builder is reused across alerts, so it is cleared before each line.
          buf.setLength(0);

          // Produces lines such as: Alert generated: HighCpu, Device hostname="host1", with one
          // name="value" pair per template field in template order.
          buf.append(String.format("Alert generated: %s", alert.getName()));

          for (AlertField<?> field : alert.getTriggerDescriptor().getAlertTemplate().getFields()) {
            String fieldName = field.getName();
            buf.append(String.format(", %s=\"%s\"", fieldName, alert.getFieldValueAsString(fieldName)));
          }

          LOGGER.info(buf.toString());
        }
      }
    } finally {
      shutdown.release();
    }
  }

  @Override
  public void close() {
    shutdown.shutdownAndWait();
  }
}
