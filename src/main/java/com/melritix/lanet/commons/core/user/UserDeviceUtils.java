package com.melritix.lanet.commons.core.user;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateless static helpers; every input comes in as an argument.
 */
public class UserDeviceUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Give the set of viewable device serial for a user considering the user's device level
     * permissions.
     *
     * @param userAccountManager the user account manager
     * @param historicalDeviceInfo the historical device information service
     * @param configManager the sdf config manager
     * @param includeHistorical when computing the viewable devices, also include historical devices in the returned set
     * @param username the username of the user to get permissions for, not null
     * @return the set of viewable device serials, or an empty set if the
     *         user's access settings cannot be retrieved
     */
    public static Set<DeviceSerial> getViewableDeviceSerials(final UserAccountManager userAccountManager,
            final HistoricalDeviceInfoService historicalDeviceInfo, final SdfConfigManager configManager,
            final String username, final boolean includeHistorical) {

        // historicalDeviceInfo is not checked here because it is only needed when
        // includeHistorical is true.
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(username);

        if (includeHistorical && historicalDeviceInfo == null) {
            throw new IllegalArgumentException("historicalDeviceInfo cannot be null if includeHistorical is true");
        }

        // A null result means the user does not exist; the lookup has already logged the
        // NoSuchUserException.
        final UserDeviceAccess userDeviceAccess = getUserDeviceAccess(userAccountManager, username);
        if (userDeviceAccess == null) {
            LOGGER.warn("getViewableDeviceSerials(): Unable to get device access settings for user {}, no devices visible",
                    username);
            // A missing user sees nothing: the caller gets a new mutable empty set, not an
            // exception.
            return new HashSet<>();
        }
        // Users with all-view access get the union of historical and configured serials. The set
        // drops duplicates, so 3 historical plus 4 configured serials sharing 2 gives 5.
        if (userDeviceAccess.getEffectiveAllViewAccess()) {
            Set<DeviceSerial> allDeviceSerials = new HashSet<>();
            if (includeHistorical) {
                allDeviceSerials.addAll(historicalDeviceInfo.getAllHistoricalDeviceSerials());
            }
            allDeviceSerials.addAll(configManager.getDeviceSerials());
            return allDeviceSerials;
        }
        else {
            // Restricted users see only their explicit view list. Historical devices are not added
            // even when includeHistorical is true.
            return userDeviceAccess.getViewDevices();
        }
    }

    /**
     * This overload always includes historical devices, so historicalDeviceInfo is required here.
     */
    public static Set<DeviceSerial> getViewableDeviceSerials(final UserDeviceAccess userDeviceAccess,
            final HistoricalDeviceInfoService historicalDeviceInfo, final SdfConfigManager configManager) {

        ValidationUtils.checkNull(userDeviceAccess);
        ValidationUtils.checkNull(historicalDeviceInfo);
        ValidationUtils.checkNull(configManager);

        if (userDeviceAccess.getEffectiveAllViewAccess()) {
            Set<DeviceSerial> allDeviceSerials = new HashSet<>(historicalDeviceInfo.getAllHistoricalDeviceSerials());
            allDeviceSerials.addAll(configManager.getDeviceSerials());
            return allDeviceSerials;
        }
        else {
            return userDeviceAccess.getViewDevices();
        }
    }

    /**
     * Give the UserDeviceAccess for a user.
     *
     * @param userAccountManager the user account manager
     * @param username the username of the user, not null
     * @return the UserDeviceAccess of the user, or {@code null} if the user does not exist
     */
    public static UserDeviceAccess getUserDeviceAccess(final UserAccountManager userAccountManager,
            final String username) {

        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(username);

        try {
            return userAccountManager.getUserDeviceAccess(username);
        }
        catch (NoSuchUserException e) {
            // The message is empty; the logged exception carries the details. Callers must handle
            // the null return.
            LOGGER.error("", e);
            return null;
        }
    }
}
