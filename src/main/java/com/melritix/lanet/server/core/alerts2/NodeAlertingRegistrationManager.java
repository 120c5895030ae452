/*
 * Declares operations to hold a node's alerting configuration, register configuration listeners
 * and alert consumers, and shut down.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.lanet.server.core.alerts2.persistence.NodeAlertingConfiguration;

public interface NodeAlertingRegistrationManager {
  /**
   * Implemented by NodeAlertCooldownTimer, which restarts its schedule from each configuration it
   * receives.
   */
  interface NodeAlertingConfigurationListener {
    void updateConfiguration(NodeAlertingConfiguration configuration);
  }

  void setConfiguration(NodeAlertingConfiguration nodeAlertingConfiguration);

  NodeAlertingConfiguration getNodeAlertingConfiguration();

  void shutdown();

  void addListener(NodeAlertingConfigurationListener listener);

  void removeListener(NodeAlertingConfigurationListener listener);

  void addAlertDtoConsumer(AlertDtoConsumer configuration);

  void removeAlertDtoConsumer(AlertDtoConsumer configuration);
}
