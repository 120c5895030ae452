package com.melritix.lanet.commons.node.configmanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.RouterConfig;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Immutable class that represents node configuration.
 */
@Immutable
public final class NodeConfig implements Serializable {
  // ////////////////////
  // Fields
  // ////////////////////

  /**
   * Sample config for flow stores.
   */
  private final SampleBaseConfig flowStoreConfig;
  /**
   * Sample config for alert stores.
   */
  private final SampleBaseConfig alertStoreConfig;
  /**
   * Sample config for flow stores used for long-term storage.
   */
  private final SampleBaseConfig longTermFlowStoreConfig;
  /**
   * Sample config for snmp stores.
   */
  private final SampleBaseConfig snmpStoreConfig;
  /**
   * Denotes if system config is retrieved using all nodes vs static database retrieval.
   */
  private final boolean useAllNodesConfig;
  /**
   * Default cli connection settings.
   */
  private final CliConnectionSettings defaultCliConnectionSettings;
  /**
   * Default snmp connection settings.
   */
  private final SnmpConnectionSettings defaultSnmpConnectionSettings;
  /**
   * Router configs.
   */
  private final ImmutableMap<DeviceSerial, RouterConfig> routerConfigMap;

  // ////////////////////
  // Constructors
  // ////////////////////

  /**
   * Default configuration
   */
  public NodeConfig(SnmpConnectionSettings defaultSnmpConnectionSettings,
      CliConnectionSettings defaultCliConnectionSettings) {
    // Arguments follow the main constructor's order: alert, flow, long-term flow, snmp. Only the
    // long-term flow store gets explicit values. The L on the last factor makes 10*1024*1024
    // multiply as long; without it the product 10,737,418,240 overflows int.
    this(new SampleBaseConfig(), new SampleBaseConfig(),
        new SampleBaseConfig(31536000000L, true, 500 * 1024 * 1024, true,
            10 * 1024 * 1024 * 1024L, true, false, null),
        new SampleBaseConfig(), defaultSnmpConnectionSettings, defaultCliConnectionSettings,
        CollectionUtils.emptyImmutableMap(),
        true);

  }

  /**
   * Constructor
   */
  public NodeConfig(SampleBaseConfig alertStoreConfig, SampleBaseConfig flowStoreConfig,
      SampleBaseConfig longTermFlowStoreConfig, SampleBaseConfig snmpStoreConfig,
      SnmpConnectionSettings defaultSnmpConnectionSettings,
      CliConnectionSettings defaultCliConnectionSettings,
      Map<DeviceSerial, RouterConfig> routerConfigMap, boolean useAllNodesConfig) {
    // Only the four store configs are required; the connection settings may be null and are stored
    // as given.
    if (alertStoreConfig == null) {
      throw new IllegalArgumentException("alertSampleBase is null");
    }
    if (longTermFlowStoreConfig == null) {
      throw new IllegalArgumentException("flowDashboardStoreConfig is null");
    }
    if (snmpStoreConfig == null) {
      throw new IllegalArgumentException("snmpStoreConfig is null");
    }
    if (flowStoreConfig == null) {
      throw new IllegalArgumentException("flowStoreConfig is null");
    }
    this.alertStoreConfig = alertStoreConfig;
    this.longTermFlowStoreConfig = longTermFlowStoreConfig;
    this.flowStoreConfig = flowStoreConfig;
    this.snmpStoreConfig = snmpStoreConfig;
    this.defaultCliConnectionSettings = defaultCliConnectionSettings;
    this.defaultSnmpConnectionSettings = defaultSnmpConnectionSettings;
    // The field is always an ImmutableMap, whatever map type the caller passes.
    this.routerConfigMap = CollectionUtils.toImmutableMap(routerConfigMap);
    this.useAllNodesConfig = useAllNodesConfig;
  }

  /**
   * Updates the default cli connection settings.
   */
  public NodeConfig setDefaultCliConnectionSettings(
      CliConnectionSettings defaultCliConnectionSettings) {
    // Every setter builds a new NodeConfig and leaves this one unchanged. Alert comes before flow
    // here although both are SampleBaseConfig, so swapping them still compiles.
    return new NodeConfig(alertStoreConfig, flowStoreConfig, longTermFlowStoreConfig,
        snmpStoreConfig, defaultSnmpConnectionSettings, defaultCliConnectionSettings,
        routerConfigMap, useAllNodesConfig);
  }

  /**
   * Gets the default cli connection settings.
   */
  public CliConnectionSettings getDefaultCliConnectionSettings() {
    return defaultCliConnectionSettings;
  }

  /**
   * Updates the default snmp connection settings.
   */
  public NodeConfig setDefaultSnmpConnectionSettings(
      SnmpConnectionSettings defaultSnmpConnectionSettings) {
    return new NodeConfig(alertStoreConfig, flowStoreConfig, longTermFlowStoreConfig,
        snmpStoreConfig, defaultSnmpConnectionSettings, defaultCliConnectionSettings,
        routerConfigMap, useAllNodesConfig);
  }

  /**
   * Gets the default snmp connection settings.
   */
  public SnmpConnectionSettings getDefaultSnmpConnectionSettings() {
    return defaultSnmpConnectionSettings;
  }

  /**
   * Gets the current router config map.
   */
  public Map<DeviceSerial, RouterConfig> getRouterConfigMap() {
    // Returns the stored ImmutableMap itself; callers read it but cannot change this config
    // through it.
    return routerConfigMap;
  }

  /**
   * Sets the router config map.
   */
  public NodeConfig setRouterConfigMap(Map<DeviceSerial, RouterConfig> routerConfigMap) {
    // The new instance converts the given map again in the constructor.
    return new NodeConfig(alertStoreConfig, flowStoreConfig, longTermFlowStoreConfig,
        snmpStoreConfig, defaultSnmpConnectionSettings, defaultCliConnectionSettings,
        routerConfigMap, useAllNodesConfig);
  }

  /**
   * Gets the flow store sample base config.
   */
  public SampleBaseConfig getFlowStoreSampleBaseConfig() {
    return flowStoreConfig;
  }

  /**
   * Gets the long term flow store sample base config.
   */
  public SampleBaseConfig getLongTermFlowStoreConfig() {
    return longTermFlowStoreConfig;
  }

  /**
   * Gets the alert store sample base config.
   */
  public SampleBaseConfig getAlertStoreSampleBaseConfig() {
    return alertStoreConfig;
  }

  /**
   * Gets the snmp store sample base config.
   */
  public SampleBaseConfig getSnmpStoreSampleBaseConfig() {
    return snmpStoreConfig;
  }

  /**
   * Sets the flow store sample base config.
   */
  public NodeConfig setFlowStoreSampleBaseConfig(SampleBaseConfig flowStoreConfig) {
    return new NodeConfig(alertStoreConfig, flowStoreConfig, longTermFlowStoreConfig,
        snmpStoreConfig, defaultSnmpConnectionSettings, defaultCliConnectionSettings,
        routerConfigMap, useAllNodesConfig);
  }

  /**
   * Sets the long term flow store sample base config.
   */
  public NodeConfig setLongTermFlowStoreConfig(SampleBaseConfig longTermFlowStoreConfig) {
    return new NodeConfig(alertStoreConfig, flowStoreConfig, longTermFlowStoreConfig,
        snmpStoreConfig, defaultSnmpConnectionSettings, defaultCliConnectionSettings,
        routerConfigMap, useAllNodesConfig);
  }

  /**
   * Sets the alert store sample base config.
   */
  public NodeConfig setAlertStoreSampleBaseConfig(SampleBaseConfig alertStoreConfig) {
    return new NodeConfig(alertStoreConfig, flowStoreConfig, longTermFlowStoreConfig,
        snmpStoreConfig, defaultSnmpConnectionSettings, defaultCliConnectionSettings,
        routerConfigMap, useAllNodesConfig);
  }

  /**
   * Sets the snmp store sample base config.
   */
  public NodeConfig setSnmpStoreSampleBaseConfig(SampleBaseConfig snmpStoreConfig) {
    return new NodeConfig(alertStoreConfig, flowStoreConfig, longTermFlowStoreConfig,
        snmpStoreConfig, defaultSnmpConnectionSettings, defaultCliConnectionSettings,
        routerConfigMap, useAllNodesConfig);
  }

  /**
   * Updates the node config.
   */
  public NodeConfig setUseAllNodesConfig(boolean useAllNodesConfig) {
    // The copy differs only in useAllNodesConfig, which equals and hashCode do not consider.
    return new NodeConfig(alertStoreConfig, flowStoreConfig, longTermFlowStoreConfig,
        snmpStoreConfig, defaultSnmpConnectionSettings, defaultCliConnectionSettings,
        routerConfigMap, useAllNodesConfig);
  }

  /**
   * Gets whether or not to use all nodes config.
   */
  public boolean isUseAllNodesConfig() {
    return useAllNodesConfig;
  }

  /**
   * Returns a debug string for this config.
   */
  @Override
  public String toString() {
    // Only the store configs and connection settings are printed; the router map and
    // useAllNodesConfig are not.
    return "Config[" + // .
        ",flowStoreConfig=" + flowStoreConfig + // .
        ",flowDashboardStoreConfig=" + longTermFlowStoreConfig + // .
        ",alertStoreConfig="
        + alertStoreConfig + // .
        ",snmpStoreConfig=" + snmpStoreConfig + // .
        ",defaultCliConnectionSettings=" + defaultCliConnectionSettings + // .
        ",defaultSnmpConnectionSettings" + defaultSnmpConnectionSettings + // .
        "]";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof NodeConfig)) {
      return false;
    }
    NodeConfig c = (NodeConfig) o;

    // Compares the same seven fields that hashCode combines; add or remove a field in both places
    // together.
    return Objects.equals(flowStoreConfig, c.flowStoreConfig) && Objects
        .equals(longTermFlowStoreConfig, c.longTermFlowStoreConfig) && Objects
        .equals(alertStoreConfig, c.alertStoreConfig) && Objects
        .equals(snmpStoreConfig, c.snmpStoreConfig) && Objects
        .equals(defaultCliConnectionSettings, c.defaultCliConnectionSettings) && Objects
        .equals(defaultSnmpConnectionSettings, c.defaultSnmpConnectionSettings) && Objects
        .equals(routerConfigMap, c.routerConfigMap);
  }

  @Override
  public int hashCode() {
    // XOR of the field hashes, so equal configs always hash equally.
    return Objects.hashCode(flowStoreConfig) ^ Objects.hashCode(longTermFlowStoreConfig) ^ Objects
        .hashCode(alertStoreConfig) ^ Objects.hashCode(snmpStoreConfig) ^ Objects
        .hashCode(defaultSnmpConnectionSettings) ^ Objects.hashCode(defaultCliConnectionSettings) ^
        Objects.hashCode(routerConfigMap);
  }
}
