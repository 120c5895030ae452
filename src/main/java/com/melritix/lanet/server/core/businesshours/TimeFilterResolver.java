/*
 * Works out which devices a user may see from a single serial or a flex search string, then turns
 * each device's business hours into a time filter over the requested span. The constructor checks
 * and stores seven collaborators and holds no other state. resolveDevicesToTimeFilters first
 * derives the user's view restriction, then passes it with the request to
 * QosJobUtil.getRequestedViewableDevices. It hands the resulting set to
 * TimeFilterResolverUtils.resolveDevicesToTimeFilters, which maps each device to its site's
 * business-hours resource and builds one filter per device.
 */
package com.melritix.lanet.server.core.businesshours;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.server.core.qos.QosJobUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TimeFilterResolver {

  private final UserDefinedEntityProperties userDefinedEntityProperties;

  private final SdfConfigManager configManager;

  private final UserAccountManager userAccountManager;

  private final ServerBusinessHoursManager serverBusinessHoursManager;

  private final HistoricalDeviceInfoService historicalDeviceInfoService;

  private final FlexSearchStringDeviceResolver deviceResolver;

  private final WanService wanService;

  public TimeFilterResolver(final UserDefinedEntityProperties userDefinedEntityProperties,
                            final SdfConfigManager configManager,
                            final UserAccountManager userAccountManager,
                            final ServerBusinessHoursManager serverBusinessHoursManager,
                            final HistoricalDeviceInfoService historicalDeviceInfoService,
                            final FlexSearchStringDeviceResolver deviceResolver,
                            final WanService wanService) {
    // Every collaborator goes through ValidationUtils.checkNull before any field is assigned, so a
    // missing dependency surfaces at construction rather than on the first request.
    ValidationUtils.checkNull(userDefinedEntityProperties);
    ValidationUtils.checkNull(configManager);
    ValidationUtils.checkNull(userAccountManager);
    ValidationUtils.checkNull(serverBusinessHoursManager);
    ValidationUtils.checkNull(historicalDeviceInfoService);
    ValidationUtils.checkNull(deviceResolver);
    ValidationUtils.checkNull(wanService);

    this.userDefinedEntityProperties = userDefinedEntityProperties;
    this.configManager = configManager;
    this.userAccountManager = userAccountManager;
    this.serverBusinessHoursManager = serverBusinessHoursManager;
    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.deviceResolver = deviceResolver;
    this.wanService = wanService;
  }

  /**
   * Converts a specified {@link DeviceSerial} or flexSearchString to {@link TimeFilter}s constructed from their associated business hours.
   *
   * @param deviceSerial     The device serial to associate to
   *
   * @param flexSearchString A string that is converted into devices and then resolved into time filters.
   *
   * @param userName         The user whose device view access restricts the requested devices.
   *
   * @param invertFilters    See {@link BusinessHoursTimeFilterConverter#createFilter(TimeSettings, long, long, boolean)}.
   *
   * @param startTime        See {@link BusinessHoursTimeFilterConverter#createFilter(TimeSettings, long, long, boolean)}
   *
   * @param endTime          See {@link BusinessHoursTimeFilterConverter#createFilter(TimeSettings, long, long, boolean)}
   *
   * @return a map of {@link DeviceSerial} to {@link TimeFilter}.
   */
  public Map<DeviceSerial, TimeFilter> resolveDevicesToTimeFilters(final DeviceSerial deviceSerial,
                                                                   final String flexSearchString,
                                                                   final String userName,
                                                                   final boolean invertFilters,
                                                                   final long startTime,
                                                                   final long endTime) {
    // The viewable set has three outcomes: empty when no access record is found for the user, the
    // user's view devices when all-view access is not in effect, and null when it is. It is passed
    // on unchanged to getRequestedViewableDevices.
    Set<DeviceSerial> viewableDeviceSerials = null;

    final UserDeviceAccess userDeviceAccess = UserDeviceUtils.getUserDeviceAccess(userAccountManager, userName);
    if (userDeviceAccess == null) {
      // A user without an access record gets an empty set rather than null, so it is kept apart
      // from the all-view case, which leaves the set null.
      viewableDeviceSerials = new HashSet<>();
    } else if (!userDeviceAccess.getEffectiveAllViewAccess()) {
      viewableDeviceSerials = userDeviceAccess.getViewDevices();
    }

    // The single serial, the flex search string and the viewable set are combined here into the
    // devices to resolve; the history, resolver and WAN services are only passed through.
    final Set<DeviceSerial> requestedViewableDevices = QosJobUtil.getRequestedViewableDevices(deviceSerial, viewableDeviceSerials, flexSearchString,
        historicalDeviceInfoService, deviceResolver, wanService);

    // Each device's site is looked up and given that site's resource or else the default. An
    // IllegalStateException follows if a site has no resource and the default cannot be fetched.
    // If no valid range results for startTime to endTime, a BAD_REQUEST JsonRestApiException is
    // thrown.
    return TimeFilterResolverUtils.resolveDevicesToTimeFilters(requestedViewableDevices, userName, userAccountManager, historicalDeviceInfoService,
        userDefinedEntityProperties, configManager, serverBusinessHoursManager, invertFilters, startTime, endTime);
  }
}
