package com.melritix.lanet.server.core.configmanager;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.devicerefresh.DeviceRefreshSettings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility methods for working with {@link DeviceRefreshSettings}, which are stored in the {@link com.melritix.commons.propnode.store.PropNodeStore}.
 */
public class ConfigPropNodeDeviceRefreshUtils {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The root node name
   */
  public static final String ROOT_NODE_NAME = "deviceRefreshSettings";

  /**
   * The key specifying the enable auto refresh setting
   */
  public static final String ENABLE_AUTO_REFRESH_KEY = "enableAutoRefresh";

  /**
   * The key specifying the auto refresh interval in days setting
   */
  public static final String AUTO_REFRESH_INTERVAL_IN_DAYS_KEY = "autoRefreshIntervalInDays";

  /**
   * The minimum value for the auto refresh interval in days setting
   */
  public static final int MIN_AUTO_REFRESH_INTERVAL_IN_DAYS = 1;

  /**
   * The maximum value for the auto refresh interval in days setting
   */
  public static final int MAX_AUTO_REFRESH_INTERVAL_IN_DAYS = 45;

  /**
   * Private constructor
   */
  private ConfigPropNodeDeviceRefreshUtils() {

  }

  /**
   * Gets the device refresh settings from the root node in the specified {@link PropNodeStore}.
   *
   * @param propNodeStore the prop node store, not null
   * @return the device refresh settings, which will be the defaults if the device refresh settings have not been
   *         persisted before
   */
  public static DeviceRefreshSettings getDeviceRefreshSettingsFromPropNodeStore(final PropNodeStore propNodeStore) {
    ValidationUtils.checkNull(propNodeStore);

    // Defaults are set before the try, so a PropNodeStoreException leaves them in place and this
    // method never returns null.
    DeviceRefreshSettings settings = DeviceRefreshSettings.getDefaultSettings();

    try {
      settings = propNodeStore.perform(new PropNodeOp<DeviceRefreshSettings>() {

        @Override
        public DeviceRefreshSettings perform(PropNode root) {
          DeviceRefreshSettings deviceRefreshSettings = DeviceRefreshSettings.getDefaultSettings();

          if (root == null) {
            throw new IllegalArgumentException("root is null");
          }

          // No settings node means the settings were never persisted, so the defaults built above
          // are returned unchanged.
          if (root.hasChild(ROOT_NODE_NAME)) {
            PropNode deviceRefreshSettingsNode = root.getChild(ROOT_NODE_NAME);

            DeviceRefreshSettings defaultSettings = DeviceRefreshSettings.getDefaultSettings();

            // Each key falls back to its own default, so a node holding only one of the two keys
            // still yields complete settings.
            boolean enableAutoRefresh = deviceRefreshSettingsNode.getBoolean(ENABLE_AUTO_REFRESH_KEY,
                    defaultSettings.isEnableAutoRefresh());

            int autoRefreshIntervalInDays = deviceRefreshSettingsNode.getInt(
                    AUTO_REFRESH_INTERVAL_IN_DAYS_KEY, defaultSettings.getAutoRefreshIntervalInDays());

            deviceRefreshSettings = new DeviceRefreshSettings(enableAutoRefresh, autoRefreshIntervalInDays);
          }

          return deviceRefreshSettings;
        }
      });
    } catch (PropNodeStoreException e) {
      LOGGER.error("An exception occurred while reading in the device refresh settings. Using the defaults.", e);
    }

    return settings;
  }

  /**
   * Persists the specified device refresh settings to the root node of the specified {@link PropNodeStore}.
   *
   * @param propNodeStore the prop node store, not null
   * @param deviceRefreshSettings the device refresh settings, not null
   */
  public static void persistDeviceRefreshSettingsToPropNodeStore(final PropNodeStore propNodeStore,
                                                                 final DeviceRefreshSettings deviceRefreshSettings) {

    ValidationUtils.checkNull(propNodeStore);
    ValidationUtils.checkNull(deviceRefreshSettings);

    try {
      propNodeStore.perform(new PropNodeOp<Void>() {

        @Override
        public Void perform(PropNode root) {
          // The settings node is replaced, so after a successful write it holds exactly the two
          // keys written below.
          PropNode deviceRefreshSettingsNode = root.addOrReplaceChild(ROOT_NODE_NAME);

          deviceRefreshSettingsNode.putBoolean(ENABLE_AUTO_REFRESH_KEY, deviceRefreshSettings.isEnableAutoRefresh());
          deviceRefreshSettingsNode.putInt(AUTO_REFRESH_INTERVAL_IN_DAYS_KEY,
                  deviceRefreshSettings.getAutoRefreshIntervalInDays());

          return null;
        }
      });
    } catch (PropNodeStoreException e) {
      // A failure is only logged. The caller is not told that the settings were not saved.
      LOGGER.error("An exception occurred while persisting the device refresh settings.", e);
    }
  }
}
