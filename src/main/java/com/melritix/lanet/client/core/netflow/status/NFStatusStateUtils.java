package com.melritix.lanet.client.core.netflow.status;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceStateBean;
import com.melritix.lanet.client.core.netflow.model.device.NFDeviceStateSnapshot;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A utility class for getting netflow related state information that depends on ClientServices.
 */
public class NFStatusStateUtils {
    /**
     * The no-argument getLogger names the logger after the calling class.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Get whether netflow polling setting changed.
     * @param event a DeviceConfigEvent
     * @return true if netflow polling setting is changed, false otherwise
     */
    public static boolean isNetflowPollingStateChanged(final DeviceConfigEvent event) {
        // Only the two poll flags are compared, not device support or polling type, so a change of
        // polling type alone reports false. Both old and new settings must be non-null.
        ValidationUtils.checkNull(event);

        return  isNetflowPollingEnabled(event.getOldDeviceSettings()) !=
                isNetflowPollingEnabled(event.getDeviceSettings());
    }

    /**
     * Get whether netflow polling is enabled from a DeviceSettings.
     * @param deviceSettings a DeviceSettings
     * @return true if enabled is set to true in deviceSettings, false if set to false
     */
    public static boolean isNetflowPollingEnabled(final DeviceSettings deviceSettings) {
        ValidationUtils.checkNull(deviceSettings);

        // Both the general poll flag and the netflow poll flag must be on. Polling type and device
        // support are not considered here.
        return deviceSettings.isEnablePoll() &&  deviceSettings.isEnableNetflowPoll();
    }

    /**
     * Get whether netflow polling is effectively enabled on a device from a DeviceConfigEvent.
     * @param event a DeviceConfigEvent
     * @return true if netflow polling is effectively enabled, false if it isn't
     */
    public static boolean isNetflowPollingEffectivelyEnabled(final DeviceConfigEvent event) {
        ValidationUtils.checkNull(event);

        return isNetflowPollingEffectivelyEnabled(event.getDeviceInfo(), event.getDeviceSettings());
    }

    /**
     * Get whether netflow polling is effectively enabled on a device from a DeviceInfo and a DeviceSettings.
     * To have "effective" netflow polling, it must be turned on, device must support netflow,
     * and netflow polling type must not be NONE.
     * @param deviceInfo a DeviceInfo
     * @param deviceSettings a DeviceSettings
     * @return true if netflow polling is effectively enabled, false if it isn't
     */
    public static boolean isNetflowPollingEffectivelyEnabled(final DeviceInfo deviceInfo,
                                                             final DeviceSettings deviceSettings) {
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(deviceSettings);

        // "Effective" means device support, a type other than NONE, and both poll flags. This
        // equals isNetflowPollingSupported combined with isNetflowPollingEnabled.
        return deviceInfo.isNetflowSupported() &&
                deviceSettings.getNetflowPollingType() != NetflowPollingType.NONE &&
                deviceSettings.isEnablePoll() && deviceSettings.isEnableNetflowPoll();
    }

    /**
     * Get whether netflow polling is effectively enabled on a device from a DeviceSerial and a SdfConfigManager.
     * @param deviceSerial a DeviceSerial
     * @param configManager a SdfConfigManager
     * @return true if netflow polling is effectively enabled, false if it isn't
     */
    public static boolean isNetflowPollingEffectivelyEnabled(
            final DeviceSerial deviceSerial, final SdfConfigManager configManager) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(configManager);

        // Get DeviceInfo from device serial number.
        DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        // Missing device info is logged and treated as not enabled rather than thrown. Status text
        // for such a device then falls to the not-supported message.
        if (deviceInfo == null) {
            LOGGER.error("DeviceInfo for " + deviceSerial.getSerialString() + " is null");
            return false;
        }

        // Get DeviceSettings.
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        // Missing settings are handled the same way as missing info: logged and treated as not
        // enabled.
        if (deviceSettings == null) {
            LOGGER.error("DeviceSettings for " + deviceSerial.getSerialString() + " is null");
            return false;
        }

        return NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(deviceInfo, deviceSettings);
    }

    /**
     * Get whether netflow polling is supported for a device from a DeviceSerial and a SdfConfigManager.
     * Polling is supported by the device if it has netflow support and its netflow polling type is not NONE.
     * @param deviceSerial a DeviceSerial
     * @param configManager a SdfConfigManager
     * @return true if netflow polling is supported, false if it is not
     */
    public static boolean isNetflowPollingSupported(
            final DeviceSerial deviceSerial, final SdfConfigManager configManager) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(configManager);

        // Get DeviceInfo from device serial number.
        DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        // As in isNetflowPollingEffectivelyEnabled, missing info or settings yields false after
        // logging. Callers cannot tell that case apart from an unsupported device.
        if (deviceInfo == null) {
            LOGGER.error("DeviceInfo for " + deviceSerial.getSerialString() + " is null");
            return false;
        }

        // Get DeviceSettings.
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        if (deviceSettings == null) {
            LOGGER.error("DeviceSettings for " + deviceSerial.getSerialString() + " is null");
            return false;
        }

        // Return netflow is supported if both supported by device and device settings for type is not NONE.
        return deviceInfo.isNetflowSupported() &&
                deviceSettings.getNetflowPollingType() != NetflowPollingType.NONE;
    }

    /**
     * Get netflow polling type for a device from a DeviceSerial and a SdfConfigManager.
     * @param deviceSerial a DeviceSerial
     * @param configManager a SdfConfigManager
     * @return NetflowPollingType
     */
    public static NetflowPollingType getNetflowPollingType(
            final DeviceSerial deviceSerial, final SdfConfigManager configManager) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(configManager);

        // Get DeviceSettings.
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        // Missing settings map to NONE, so callers switching on the result never receive null.
        if (deviceSettings == null) {
            LOGGER.error("DeviceSettings for " + deviceSerial.getSerialString() + " is null");
            return NetflowPollingType.NONE;
        }
        return deviceSettings.getNetflowPollingType();
    }

    /**
     * Get whether view refreshing is off (paused) from a NFDeviceController.
     * @param controller a NFDeviceController
     * @return true if refreshing is paused, false otherwise
     */
    public static boolean isRefreshingPaused(final NFDeviceController controller) {
        // The controller and its device state must be non-null; neither is checked here.
        NFDeviceStateSnapshot deviceStateSnapshot = controller.getDeviceState();
        return deviceStateSnapshot.isPaused();
    }

    /**
     * Get whether view refreshing is off (paused) from a NFInterfaceController.
     * @param controller a NFInterfaceController
     * @param interfaceName an interface name
     * @return true if refreshing is paused, false otherwise
     */
    public static boolean isRefreshingPaused(final NFInterfaceController controller, final String interfaceName) {
        // The controller must return a non-null state for the given interface name.
        NFInterfaceStateBean interfaceStateBean = controller.getInterfaceState(interfaceName);
        return interfaceStateBean.isPollingPaused();
    }

    /**
     * Check if the top talkers command is missing for this device.  Do this by looking for top talker entries in
     * the cached device config.
     *
     * @param services ClientServices object
     * @param deviceSerial device serial number
     * @return true if the device config has no top talkers entry, false if it has one or the device is
     * monitor-only, null if the config manager, config cache or device config is not available
     */
    public static Boolean isTopTalkersMissing(final ClientServices services, final DeviceSerial deviceSerial) {
        // The result has three states: null means the answer cannot be determined yet because a
        // service or the cached config is unavailable.
        SdfConfigManager configManager = services.getSdfConfigManager();
        if (configManager == null) {
            return null;
        }
        ConfigModelCache configModelCache = services.getConfigModelCache();
        if (configModelCache == null) {
            return null;
        }

        // Check if device is monitor-only.  If so, there is no need for device config and return false.
        if (!configManager.isMonitorOnlyDevice(deviceSerial)) {
            // Get device config from cache.
            ConfigModel configModel = configModelCache.getCachedValue(deviceSerial);
            if (configModel != null) {
                // Return true if top talkers is missing, else false.
                IpFlowTopTalkers ipFlowTopTalkers = configModel.getIpFlowTopTalkers();
                // Only the Boolean constants are returned, so callers may compare by identity.
                return ipFlowTopTalkers == null ? Boolean.TRUE : Boolean.FALSE;

            } else {
                return null;  // Device config hasn't been loaded yet.
            }
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Check if the collector export is mismatched in the device config.
     *
     * @param services ClientServices object
     * @param deviceSerial device serial number
     * @return null if the config manager or config cache is not available, otherwise false
     */
    public static Boolean isCollectorExportMismatched(final ClientServices services, final DeviceSerial deviceSerial) {
        // Returns null under the same service-availability conditions as isTopTalkersMissing.
        SdfConfigManager configManager = services.getSdfConfigManager();
        if (configManager == null) {
            return null;
        }
        ConfigModelCache configModelCache = services.getConfigModelCache();
        if (configModelCache == null) {
            return null;
        }

        return Boolean.FALSE; // Always false until this is implemented.
    }
}
