/*
 * Keeps a cache of DeviceInfo per device serial and fills missing entries on a bounded load
 * executor. Each load runs through a chain built in the constructor. DeviceInfoLoader reads the
 * stored info, may swap a credential-store SNMP setting for a detected working profile, and then
 * asks ConfigureEngine for fresh info. DeviceTransformerTimerWrapper wraps that loader to log load
 * times. A config listener is registered at construction and removed once on close. Device
 * removals drop entries, and info changes on virtual devices are written straight into the cache
 * without a load.
 */
package com.melritix.lanet.server.model.cache;

import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.TimedPermitExecutorService;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.util.clock.SystemClock;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.ProfileSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpCredentialType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.core.deviceconfig.manager.ConfigureEngine;
import com.melritix.lanet.server.core.messenger.SnmpMessenger;
import com.melritix.lanet.server.core.snmp.SnmpCredentialsStorePoller;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections15.FunctorException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public final class DeviceInfoCacheImpl extends AbstractDeviceInfoCache {

  private static final Logger LOGGER = LogManager.getLogger();
  private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();
  /**
   * Read once at class load, with a default of 15. It is passed to TimedPermitExecutorService as
   * its permit count.
   */
  private static final int EXECUTOR_PERMITS =
      ApplicationProperties.getIntProperty("cisco.device.cache.load.simultaneous", 15);
  /**
   * Also read once at class load, with a default of 30000 ms, and passed as the executor's permit
   * timeout.
   */
  private static final long EXECUTOR_PERMIT_TIMEOUT_MILLIS =
      ApplicationProperties.getLongProperty(
          "cisco.device.cache.load.maxLoadTime.milliseconds", 30000);

  /**
   * Set by the first close call, so listener removal runs at most once, even under repeated or
   * concurrent close calls.
   */
  private final AtomicBoolean closed = new AtomicBoolean();
  private final SdfConfigManager sdfConfigManager;
  /**
   * One listener instance is held so that close can remove the same object the constructor added.
   */
  private final SdfConfigListener configListener = new ConfigListener();

  public DeviceInfoCacheImpl(
      SdfConfigManager sdfConfigManager,
      AlertsManager alertsManager,
      ConnectionManager connectionManager,
      ConnectionSettingsManager connectionSettingsManager,
      SnmpCredentialsStorePoller snmpCredentialsStorePoller,
      ProductModelManager productModelManager,
      boolean warnLoadingOnEdt) {
    // The five-minute Duration is the interval for the wrapper's DEBUG per-device load logging.
    // DevicePredicate picks which devices the wrapper counts as its startup group.
    super(
        new DeviceTransformerTimerWrapper<>(
            sdfConfigManager,
            POLLING_LOGGER,
            Duration.ofMinutes(5),
            new DevicePredicate(sdfConfigManager),
            new DeviceInfoLoader(
                sdfConfigManager,
                alertsManager,
                connectionManager,
                connectionSettingsManager,
                snmpCredentialsStorePoller,
                productModelManager)),
        makeExecutor(),
        null,
        new SystemClock(),
        true,
        warnLoadingOnEdt);
    if (sdfConfigManager == null) {
      throw new IllegalArgumentException("sdfConfigManager is null");
    }
    if (alertsManager == null) {
      throw new IllegalArgumentException("alertsManager is null");
    }
    this.sdfConfigManager = sdfConfigManager;
    // From here on, config events can reach the cache, even before the constructor returns.
    sdfConfigManager.addSdfConfigListener(configListener);
  }

  /**
   * Logs both settings, then builds the pool. Its threads are named with a sequential-name factory
   * under the given prefix.
   */
  private static ExecutorService makeExecutor() {
    LOGGER.info("Executor Permits = " + EXECUTOR_PERMITS);
    LOGGER.info("Executor Permit Timeout in milliseconds = " + EXECUTOR_PERMIT_TIMEOUT_MILLIS);
    return new TimedPermitExecutorService(
        EXECUTOR_PERMITS,
        EXECUTOR_PERMIT_TIMEOUT_MILLIS,
        new SequentialNameThreadFactory(
            "DeviceInfoCacheImpl.LoadPool", ThreadManagement.getThreadFactory()));
  }

  @Override
  public void close() {
    // Only the caller that flips false to true unregisters the listener.
    if (closed.compareAndSet(false, true)) {
      sdfConfigManager.removeSdfConfigListener(configListener);
      sdfConfigManager.syncListeners();
    }
    // The superclass close runs on every call, not only the first.
    super.close();
  }

  /**
   * Only two event types are handled, and all others are ignored. DEVICE_REMOVED invalidates the
   * entry. DEVICE_INFO_CHANGED stores the event's info as-is, but only for virtual devices.
   * Non-virtual devices are left to the normal loader.
   */
  private class ConfigListener extends SdfConfigAdapter {
    public void deviceConfigEvent(DeviceConfigEvent event) {
      if (event.getType().equals(DeviceConfigEvent.Type.DEVICE_REMOVED)) {
        invalidateCachedValue(event.getSerial());
      } else if (event.getType().equals(DeviceConfigEvent.Type.DEVICE_INFO_CHANGED)) {
        DeviceSettings deviceSettings = event.getDeviceSettings();
        if (deviceSettings.isVirtualDevice()) {
          DeviceSerial deviceSerial = event.getSerial();
          DeviceInfo deviceInfo = event.getDeviceInfo();
          storeCachedValue(deviceSerial, deviceInfo);
        }
      }
    }
  }

  /**
   * The actual load step for one serial. Every failure leaves it as a FunctorException, either
   * thrown directly or wrapped around the cause.
   */
  private static class DeviceInfoLoader implements Function<DeviceSerial, DeviceInfo> {

    private final SdfConfigManager sdfConfigManager;
    private final AlertsManager alertsManager;
    private final ConnectionManager connectionManager;
    private final ConnectionSettingsManager connectionSettingsManager;
    private final SnmpCredentialsStorePoller snmpCredentialsStorePoller;
    private final ProductModelManager productModelManager;

    /**
     * Each dependency except snmpCredentialsStorePoller is required. A null poller simply turns
     * off credential-store profile detection in apply.
     */
    public DeviceInfoLoader(
        SdfConfigManager sdfConfigManager,
        AlertsManager alertsManager,
        ConnectionManager connectionManager,
        ConnectionSettingsManager connectionSettingsManager,
        SnmpCredentialsStorePoller snmpCredentialsStorePoller,
        ProductModelManager productModelManager) {
      if (sdfConfigManager == null) {
        throw new IllegalArgumentException("sdfConfigManager is null");
      }
      if (alertsManager == null) {
        throw new IllegalArgumentException("alertsManager is null");
      }
      if (connectionManager == null) {
        throw new IllegalArgumentException("connectionManager is null");
      }
      if (connectionSettingsManager == null) {
        throw new IllegalArgumentException("connectionSettingsManager is null");
      }
      if (productModelManager == null) {
        throw new IllegalArgumentException("productModelManager is null");
      }
      this.sdfConfigManager = sdfConfigManager;
      this.alertsManager = alertsManager;
      this.connectionManager = connectionManager;
      this.connectionSettingsManager = connectionSettingsManager;
      this.snmpCredentialsStorePoller = snmpCredentialsStorePoller;
      this.productModelManager = productModelManager;
    }

    /**
     * Steps, in order: read the stored info (which must exist), resolve credential-store SNMP
     * settings, get the messengers, then delegate to ConfigureEngine.loadDeviceInfo using the
     * stored address and old info.
     */
    public DeviceInfo apply(DeviceSerial serial) {
      String originalThreadName = Thread.currentThread().getName();
      try {
        // Load device info
        DeviceInfo oldDeviceInfo = sdfConfigManager.getDeviceInfo(serial);
        // A serial unknown to the config manager fails here. The catch below rethrows it
        // unchanged.
        if (oldDeviceInfo == null) {
          throw new FunctorException("Device Info Cache, no such device: " + serial);
        }
        // Renames the worker thread to show the device address while the load runs. The finally
        // block restores the old name.
        Thread.currentThread().setName("DeviceInfoLoadTask-" + oldDeviceInfo.getAddress().format());

        SnmpConnectionSettingsSpec snmpConnectionSettingsSpec =
            connectionSettingsManager.getSnmpConnectionSettingsSpec(serial);
        // Detection runs only when a poller exists and the device's spec is the credential-store
        // type. Any other spec is used as it stands.
        if (this.snmpCredentialsStorePoller != null
            && snmpConnectionSettingsSpec.getType()
                == SnmpCredentialType.SNMP_CREDENTIALS_STORE) {
          ConfiguredSnmpConnectionSettings profile =
              snmpCredentialsStorePoller.detectFirstWorkingProfile(oldDeviceInfo.getAddress());
          // If no profile works, the spec is left untouched and the load still goes ahead.
          if (profile != null) {
            // The settings may have changed while detecting a working profile, so
            // re-obtain them and re-check before storing the profile
            snmpConnectionSettingsSpec =
                connectionSettingsManager.getSnmpConnectionSettingsSpec(serial);
            if (snmpConnectionSettingsSpec.getType()
                == SnmpCredentialType.SNMP_CREDENTIALS_STORE) {
              connectionSettingsManager.setSnmpConnectionSettingsSpec(
                  serial, new ProfileSnmpConnectionSettingsSpec(profile.getId()));
            }
          }
        }

        // The CLI messenger is optional. NoSuchDeviceException leaves it null, while a missing
        // SNMP messenger fails the whole load through the generic catch.
        CliMessenger cliMessenger = null;
        try {
          cliMessenger = connectionManager.getMonitorDeviceMessenger(serial);
        } catch (NoSuchDeviceException e) {
          // ignore
        }
        SnmpMessenger snmpMessenger = connectionManager.getMonitorSnmpMessenger(serial);
        return ConfigureEngine.loadDeviceInfo(
            serial,
            oldDeviceInfo.getAddress(),
            oldDeviceInfo,
            sdfConfigManager.isMonitorOnlyDevice(serial),
            cliMessenger,
            snmpMessenger,
            alertsManager,
            productModelManager);
      } catch (FunctorException fe) {
        // Rethrown as-is so that the no-such-device error is not wrapped a second time.
        throw fe;
      } catch (Exception e) {
        // Any other exception, checked or not, is wrapped with its cause kept.
        throw new FunctorException("failed to load device info", e);
      } finally {
        // Runs on success and on failure. If the failure came before the rename, restoring the
        // same name does no harm.
        Thread.currentThread().setName(originalThreadName);
      }
    }
  }

  /**
   * Decides which serials join the wrapper's startup group. A serial matches if its stored info
   * names one fixed vendor, or if its settings mark a live sensor. For example, a non-matching
   * vendor that has live-sensor settings still passes. A null info or null settings only rules out
   * that side of the test.
   */
  private static class DevicePredicate implements Predicate<DeviceSerial> {

    private final SdfConfigManager configManager;

    public DevicePredicate(SdfConfigManager configManager) {
      ValidationUtils.checkNull(configManager);
      this.configManager = configManager;
    }

    public boolean test(DeviceSerial deviceSerial) {
      DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
      DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
      return (deviceInfo != null
              && deviceInfo.getVendorProduct().getVendor().getVendorName().equals("Cisco"))
          || (deviceSettings != null && deviceSettings.isLiveSensor());
    }
  }
}
