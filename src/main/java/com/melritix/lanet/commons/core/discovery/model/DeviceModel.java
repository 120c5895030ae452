/*
 * Holds the changeable state of one device during discovery or editing: its address,
 * DeviceInfoModel, DeviceSettingsModel, SNMP and CLI connection settings, DeviceProperties,
 * ConfigProperties and an error message. Static factories choose one of two private constructors
 * and a DiscoveryModelEditMode. That mode is stored in DeviceProperties, decides whether
 * ConfigProperties is created, and is read back by the is... queries. When a model is built from a
 * DeviceConfig, the polling type and selected interfaces present at that moment are kept as
 * originals and returned by the previous-value getters. getConnectionInfo turns the stored
 * settings into connection info for the management address. equals looks only at the address,
 * while equalsExceptId compares every field but the random id.
 */
package com.melritix.lanet.commons.core.discovery.model;

import com.google.common.base.Strings;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class DeviceModel implements Serializable {

  /**
   * A fresh random id is drawn for each instance, independent of the address, so two models for
   * the same device still differ here; equals and hashCode ignore it.
   */
  private final UUID deviceModelId = UUID.randomUUID();

  private final IpAddress ipAddress;
  /**
   * Always replaced as a whole, because DeviceInfoModel changes only through its with... copies.
   */
  private DeviceInfoModel deviceInfoModel;
  private DeviceSettingsModel deviceSettingsModel;
  /**
   * Captured once from the DeviceConfig's settings; it is null for models built from an address or
   * from a config without settings.
   */
  private final NetflowPollingType originalNetflowPollingType;
  private final Set<String> originalSelectedInterfaces;
  private DeviceProperties deviceProperties;
  /**
   * Stays null in ADD mode, because initProperties creates it only for the modes it lists, so
   * callers must handle null.
   */
  private ConfigProperties configProperties = null;
  private SnmpConnectionSettingsSpec snmpConnectionSettingsSpec;
  private CliConnectionSettings cliMonitorConnectionSettings;
  private CliConnectionSettings cliConfigureConnectionSettings;
  /**
   * Starts empty, so hasErrorMessage is false until setErrorMessage stores non-empty text.
   */
  private String errorMessage = "";

  private DeviceModel(Ipv4Address address,
                      SnmpConnectionSettingsSpec snmpConnectionSettingsSpec,
                      CliConnectionSettings cliMonitorConnectionSettings,
                      CliConnectionSettings cliConfigureConnectionSettings,
                      DiscoveryModelEditMode discoveryModelEditMode) {

    // The factory that takes only an address has no checks of its own and relies on these.
    ValidationUtils.checkNull(address);
    ValidationUtils.checkNull(snmpConnectionSettingsSpec);

    this.ipAddress = address;
    this.snmpConnectionSettingsSpec = snmpConnectionSettingsSpec;
    this.cliMonitorConnectionSettings = cliMonitorConnectionSettings;
    this.cliConfigureConnectionSettings = cliConfigureConnectionSettings;

    // A device being added has no DeviceSettings yet, so settings start from the default model and
    // both originals stay null.
    this.deviceSettingsModel = new DeviceSettingsModel();

    this.originalNetflowPollingType = null;
    this.originalSelectedInterfaces = null;

    // The address is copied into the DeviceInfo through withAddress, and the returned model
    // replaces the empty one.
    this.deviceInfoModel = new DeviceInfoModel();
    this.deviceInfoModel = deviceInfoModel.withAddress(address);

    resetUpdateFlags();

    // DeviceProperties carries the mode that the is... queries read; initProperties receives the
    // same mode directly as an argument.
    this.deviceProperties = new DeviceProperties(discoveryModelEditMode);
    initProperties(discoveryModelEditMode);
  }

  private DeviceModel(DeviceConfig deviceConfig, DiscoveryModelEditMode discoveryModelEditMode) {

    ValidationUtils.checkNull(deviceConfig.getDeviceInfo().getAddress());
    ValidationUtils.checkNull(deviceConfig);
    ValidationUtils.checkNull(deviceConfig.getDeviceInfo());

    // The address is taken from the config's DeviceInfo, the same object wrapped below, so
    // ipAddress and the DeviceInfoModel start out agreeing.
    this.ipAddress = deviceConfig.getDeviceInfo().getAddress();
    this.snmpConnectionSettingsSpec = deviceConfig.getSnmpConnectionSettingsSpec();
    this.cliMonitorConnectionSettings = deviceConfig.getMonitorCliConnectionSettings();
    this.cliConfigureConnectionSettings = deviceConfig.getConfigCliConnectionSettings();

    this.deviceInfoModel = new DeviceInfoModel(deviceConfig.getDeviceInfo());

    final DeviceSettings deviceSettings = deviceConfig.getDeviceSettings();
    // Without settings the model is set up like a new device: a default settings model and null
    // originals, so getNetflowPreviousPollingType reports NONE.
    if (deviceSettings != null) {
      this.originalNetflowPollingType = deviceSettings.getNetflowPollingType();
      this.originalSelectedInterfaces = deviceSettings.getSelectedInterfaceNames();

      this.deviceSettingsModel = new DeviceSettingsModel(deviceSettings);
    } else {
      this.originalNetflowPollingType = null;
      this.originalSelectedInterfaces = null;

      this.deviceSettingsModel = new DeviceSettingsModel();
    }

    resetUpdateFlags();

    this.deviceProperties = new DeviceProperties(discoveryModelEditMode);
    initProperties(discoveryModelEditMode);
  }

  public IpAddress getIpAddress() {
    return ipAddress;
  }

  private void initProperties(DiscoveryModelEditMode discoveryModelEditMode) {
    // ADD_CONFIGURE, CONFIGURE and EDIT each get a ConfigProperties; any other mode, such as ADD,
    // leaves it null.
    switch (discoveryModelEditMode) {
      case ADD_CONFIGURE:
      case CONFIGURE:
      case EDIT:
        this.configProperties = new ConfigProperties();
        break;
      default:
        //NOOP
        break;
    }
  }

  /**
   * The only factory that uses ADD_CONFIGURE, so it is the only add path that creates
   * ConfigProperties; SNMP starts from the unspecified spec singleton.
   */
  public static DeviceModel buildModelCiscoAdd(Ipv4Address address) {
    return new DeviceModel(
      address,
      UnspecifiedSnmpConnectionSettingsSpec.getInstance(),
      null, // no monitor CLI for Cisco Add
      null, // no configure CLI for Cisco Add
      DiscoveryModelEditMode.ADD_CONFIGURE
    );
  }

  /**
   * Builds a model for a device to discover, in ADD mode.
   *
   * @param address                     address
   * @param snmpConnectionSettingsSpec  snmpConnectionSettingsSpec
   * @param cliMonitorConnectionSettings optional cliMonitorConnectionSettings
   * @param cliConfigureConnectionSettings optional cliConfigureConnectionSettings
   * @return deviceModel deviceModel
   */
  public static DeviceModel buildModelToDiscover(Ipv4Address address,
                                                 SnmpConnectionSettingsSpec snmpConnectionSettingsSpec,
                                                 CliConnectionSettings cliMonitorConnectionSettings,
                                                 CliConnectionSettings cliConfigureConnectionSettings) {
    ValidationUtils.checkNull(address);
    ValidationUtils.checkNull(snmpConnectionSettingsSpec);
    return new DeviceModel(address, snmpConnectionSettingsSpec, cliMonitorConnectionSettings,
                           cliConfigureConnectionSettings,
                           DiscoveryModelEditMode.ADD);
  }

  public static DeviceModel buildModelToEditOrConfigure(DeviceConfig deviceConfig) {
    // getDeviceSettings is dereferenced without a null check, so this path needs a config that has
    // settings; monitor-only devices open in CONFIGURE mode, all others in EDIT.
    if (deviceConfig.getDeviceSettings().isMonitorOnly()) {
      return new DeviceModel(deviceConfig, DiscoveryModelEditMode.CONFIGURE);
    } else {
      return new DeviceModel(deviceConfig, DiscoveryModelEditMode.EDIT);
    }
  }

  /**
   * Always uses EDIT whatever the monitor-only setting is, and unlike the method above it also
   * accepts a config without settings.
   */
  public static DeviceModel buildModelToEdit(DeviceConfig deviceConfig) {
    return new DeviceModel(deviceConfig, DiscoveryModelEditMode.EDIT);
  }

  /**
   * Replaces configProperties with whatever resetStatus returns, and does nothing when
   * configProperties is null, as it is in ADD mode.
   */
  public void resetUpdateFlags() {
    if (configProperties != null) {
      this.configProperties = configProperties.resetStatus();
    }
  }

  public DeviceInfoModel getDeviceInfoModel() {
    return deviceInfoModel;
  }

  public void setDeviceInfoModel(DeviceInfoModel deviceInfoModel) {
    this.deviceInfoModel = deviceInfoModel;
  }

  public DeviceSettingsModel getDeviceSettingsModel() {
    return deviceSettingsModel;
  }

  public void setDeviceSettingsModel(DeviceSettingsModel deviceSettingsModel) {
    this.deviceSettingsModel = deviceSettingsModel;
  }

  public CliConnectionSettings getConfigCliConnectionSettings() {
    return cliConfigureConnectionSettings;
  }

  public void setCliConfigureConnectionSettings(CliConnectionSettings cliConfigureConnectionSettings) {

    // A null argument is ignored, so once configure CLI settings are set, this setter cannot clear
    // them.
    if (cliConfigureConnectionSettings != null) {
      this.cliConfigureConnectionSettings = cliConfigureConnectionSettings;
    }
  }

  public CliConnectionSettings getMonitorCliConnectionSettings() {
    return cliMonitorConnectionSettings;
  }

  public void setCliMonitorConnectionSettings(CliConnectionSettings cliMonitorConnectionSettings) {
    // Same rule as the configure setter: passing null leaves the current monitor settings in
    // place.
    if (cliMonitorConnectionSettings != null) {
      this.cliMonitorConnectionSettings = cliMonitorConnectionSettings;
    }
  }

  public SnmpConnectionSettingsSpec getSnmpConnectionSettingsSpec() {
    return snmpConnectionSettingsSpec;
  }

  public void setSnmpConnectionSettingsSpec(SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
    ValidationUtils.checkNull(snmpConnectionSettingsSpec);
    this.snmpConnectionSettingsSpec = snmpConnectionSettingsSpec;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String message) {
    this.errorMessage = message;
  }

  /**
   * Guava's isNullOrEmpty treats both null and "" as absent, so this is true only for non-empty
   * text.
   */
  public boolean hasErrorMessage() {
    return !Strings.isNullOrEmpty(getErrorMessage());
  }

  public boolean isConfiguring() {
    return this.deviceProperties.getDiscoveryModelEditMode().equals(DiscoveryModelEditMode.CONFIGURE);
  }

  public boolean isAddConfigure() {
    return this.deviceProperties.getDiscoveryModelEditMode().equals(DiscoveryModelEditMode.ADD_CONFIGURE);
  }

  /**
   * ADD and ADD_CONFIGURE both count as adding, while isEditing covers EDIT and CONFIGURE;
   * isAddConfigure and isConfiguring each single out one mode of those pairs.
   */
  public boolean isAdding() {
    return this.deviceProperties.getDiscoveryModelEditMode().equals(DiscoveryModelEditMode.ADD) ||
      this.deviceProperties.getDiscoveryModelEditMode().equals(DiscoveryModelEditMode.ADD_CONFIGURE);
  }

  public boolean isEditing() {
    return this.deviceProperties.getDiscoveryModelEditMode().equals(DiscoveryModelEditMode.EDIT) ||
      this.deviceProperties.getDiscoveryModelEditMode().equals(DiscoveryModelEditMode.CONFIGURE);
  }

  public boolean isEditingOnly() {
    return this.deviceProperties.getDiscoveryModelEditMode().equals(DiscoveryModelEditMode.EDIT);
  }

  public boolean isSelected() {
    return this.deviceProperties.isSelected();
  }

  public boolean isFinished() {
    return this.deviceProperties.isFinished();
  }

  public boolean isManageable() {
    return this.deviceProperties.isManageable();
  }

  public DeviceProperties getDeviceProperties() {
    return deviceProperties;
  }

  public void setDeviceProperties(DeviceProperties deviceProperties) {
    this.deviceProperties = deviceProperties;
  }

  /**
   * Only valid to be called if the device is being edited.
   *
   * @return NetflowPollingType.NONE if no original polling type is known,
   * this.originalNetflowPollingType otherwise
   */
  public NetflowPollingType getNetflowPreviousPollingType() {
    // Returns NONE in every mode when no original was captured, which is the case for every
    // address-built model.
    if (originalNetflowPollingType == null) {
      return NetflowPollingType.NONE;
    }

    return originalNetflowPollingType;
  }

  /**
   * Only valid to be called if the device is being edited.
   *
   * @return An empty set of String if the device is NOT being edited
   * this.originalSelectedInterfaces otherwise
   */
  public Set<String> getPreviouslySelectedInterfaces() {
    // In EDIT or CONFIGURE mode this returns the stored set itself, not a copy, and that set is
    // null when the config had no settings; in any other mode each call returns a new empty set.
    if (isEditing()) {
      return originalSelectedInterfaces;
    }

    return new HashSet<>();
  }


  public boolean isNetFlowCollectorConfigured() {
    // Checks the current settings model, not the original polling type, so it reflects any
    // settings model set after construction.
    return deviceSettingsModel.getNetflowPollingType() == NetflowPollingType.COLLECTOR;
  }

  public DeviceProcessState getState() {
    return this.deviceProperties.getDeviceProcessState();
  }

  public ConfigProperties getConfigProperties() {
    return configProperties;
  }

  public void setConfigProperties(ConfigProperties configProperties) {
    this.configProperties = configProperties;
  }

  public static ConnectionInfo getConnectionInfo(DeviceModel deviceModel,
                                                 ConnectionSettingsManager connectionSettingsManager) {
    ValidationUtils.checkNull(deviceModel);
    ValidationUtils.checkNull(connectionSettingsManager);

    // Every connection info is built for this model's own address, not for an address held in the
    // DeviceInfoModel.
    final Ipv4Address managementAddress = deviceModel.getIpAddress().getIpv4Address();

    CliConnectionInfo configureCliConnectionInfo = null, monitorCliConnectionInfo = null;
    // Each CLI info stays null when the matching settings are absent; for example, a model from
    // the address-only factory has both set to null.
    if (deviceModel.getConfigCliConnectionSettings() != null) {
      configureCliConnectionInfo = deviceModel.getConfigCliConnectionSettings().getConnectionInfo(managementAddress);
    }
    if (deviceModel.getMonitorCliConnectionSettings() != null) {
      monitorCliConnectionInfo = deviceModel.getMonitorCliConnectionSettings().getConnectionInfo(managementAddress);
    }

    // The manager resolves the stored spec into effective settings; if it returns null, the result
    // carries no SNMP info.
    final SnmpConnectionSettings snmpConnectionSettings =
      connectionSettingsManager.getEffectiveSnmpConnectionSettings(deviceModel.getSnmpConnectionSettingsSpec());

    SnmpConnectionInfo snmpConnectionInfo = null;
    if(snmpConnectionSettings != null) {
      snmpConnectionInfo = snmpConnectionSettings.getConnectionInfo(managementAddress);
    }

    return new ConnectionInfo(configureCliConnectionInfo, monitorCliConnectionInfo, snmpConnectionInfo);
  }

  /**
   * Returns the internal uniqueness identifier of this device model.
   *
   * @return The unique identifier.
   */
  public UUID getUniqueId() {
    return deviceModelId;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "[" +
            "deviceModelId=" + deviceModelId +
            ", ipAddress=" + ipAddress + ", deviceInfoModel=" + deviceInfoModel +
            ", deviceSettingsModel=" + deviceSettingsModel + ", originalNetflowPollingType=" + originalNetflowPollingType +
            ", originalSelectedInterfaces=" + originalSelectedInterfaces +
            ", deviceProperties=" + deviceProperties + ", configProperties=" + configProperties +
            ", snmpConnectionSettingsSpec=" + snmpConnectionSettingsSpec +
            ", cliMonitorConnectionInfo=" + cliMonitorConnectionSettings +
            ", cliConfigureConnectionInfo=" + cliConfigureConnectionSettings +
            ", errorMessage=" + errorMessage + "]";
  }

  @Override
  public int hashCode() {
    // Only ipAddress contributes, giving 31 * 1 + ipAddress.hashCode(), or 31 when the address is
    // null, which keeps hashCode consistent with equals.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((ipAddress == null) ? 0 : ipAddress.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    // Requires an exact class match; because the class is final, this acts like an instanceof
    // test.
    if (getClass() != obj.getClass()) {
      return false;
    }

    final DeviceModel other = (DeviceModel) obj;

    // Two models are equal when their addresses are equal, whatever their ids, settings or state,
    // so a hash set or map holds at most one model per address.
    if (ipAddress == null) {
      if (other.ipAddress != null) {
        return false;
      }
    } else if (!ipAddress.equals(other.ipAddress)) {
      return false;
    }

    return true;
  }

  /**
   * Compare 2 device models, dm1 & dm2.
   * Returns true if all data are equal except the unique Id.
   * Returns false if at least 1 data is different
   */
  public static boolean equalsExceptId(DeviceModel dm1, DeviceModel dm2) {
    com.melritix.commons.util.ValidationUtils.checkNull(dm1);
    com.melritix.commons.util.ValidationUtils.checkNull(dm2);

    // The same instance returns early; otherwise every field except deviceModelId is compared
    // through the public getters, so the original values are compared as those getters report
    // them, for example NONE when the original polling type is null.
    if (dm1 == dm2) {
      return true;
    } else {
      return Objects.equals(dm1.getIpAddress(), dm2.getIpAddress()) &&
           Objects.equals(dm1.getDeviceInfoModel(), dm2.getDeviceInfoModel()) &&
           Objects.equals(dm1.getDeviceSettingsModel(), dm2.getDeviceSettingsModel()) &&
           dm1.getNetflowPreviousPollingType() == dm2.getNetflowPreviousPollingType() &&
           Objects.equals(dm1.getPreviouslySelectedInterfaces(), dm2.getPreviouslySelectedInterfaces()) &&
           Objects.equals(dm1.getDeviceProperties(), dm2.getDeviceProperties()) &&
           Objects.equals(dm1.getConfigProperties(), dm2.getConfigProperties()) &&
           Objects.equals(dm1.getSnmpConnectionSettingsSpec(), dm2.getSnmpConnectionSettingsSpec()) &&
           Objects.equals(dm1.getMonitorCliConnectionSettings(), dm2.getMonitorCliConnectionSettings()) &&
           Objects.equals(dm1.getConfigCliConnectionSettings(), dm2.getConfigCliConnectionSettings()) &&
           Objects.equals(dm1.getErrorMessage(), dm2.getErrorMessage());
    }
  }
}
