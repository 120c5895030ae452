/*
 * Decides whether a device serial, or one of two aggregate pseudo-serials, refers only to
 * analytics devices the user may view. It gathers the user's viewable serials and the configured
 * analytics serials on every call. For the all-WAN case it also asks the WAN service for devices
 * with WAN.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.analytics.AnalyticsDeviceUtils;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.core.wan.WanService;

import java.util.Set;

public class AnalyticsDeviceResolver {

    private final UserAccountManager userAccountManager;
    private final HistoricalDeviceInfoService historicalDeviceInfo;
    private final SdfConfigManager configManager;
    private final WanService wanService;

    public AnalyticsDeviceResolver(UserAccountManager userAccountManager,
                                   HistoricalDeviceInfoService historicalDeviceInfoService,
                                   SdfConfigManager configManager,
                                   WanService wanService) {
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(wanService);
        this.userAccountManager = userAccountManager;
        this.historicalDeviceInfo = historicalDeviceInfoService;
        this.configManager = configManager;
        this.wanService = wanService;
    }

    /**
     * Both arguments must be non-null. A plain serial must be both analytics and viewable. The
     * aggregate serials require every viewable device in their group to be analytics.
     */
    public boolean isAnalyticsDevice(DeviceSerial deviceSerial, String username) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(username);

        Set<DeviceSerial> userViewableSerials =
                UserDeviceUtils.getViewableDeviceSerials(
                        userAccountManager,
                        historicalDeviceInfo,
                        configManager,
                        username,
                        false);

        Set<DeviceSerial> analyticsDevices = AnalyticsDeviceUtils.getAnalyticsSerials(configManager);

        // Viewable {A, B} with analytics {A} gives false. A user with no viewable devices gives
        // true, since containsAll on an empty set is true.
        if (deviceSerial.equals(ReportingConstants.ALL_DEVICES_SERIAL)) {
            return analyticsDevices.containsAll(userViewableSerials);
        } else if (deviceSerial.equals(ReportingConstants.ALL_WAN_DEVICES)){
            // WAN {B, C} and viewable {A, B} intersect to {B}. Analytics {A} then gives false, and
            // analytics {B} gives true.
            Set<DeviceSerial> wanDevices = wanService.getDevicesWithWan();
            Set<DeviceSerial> viewableWanDevices = CollectionUtils.setIntersection(wanDevices, userViewableSerials);
            return analyticsDevices.containsAll(viewableWanDevices);
        } else {
            // Being analytics is not enough; a serial the user cannot view gives false.
            return analyticsDevices.contains(deviceSerial) &&
                    userViewableSerials.contains(deviceSerial);
        }
    }

}
