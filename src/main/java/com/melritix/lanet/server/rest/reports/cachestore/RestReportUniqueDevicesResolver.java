/*
 * Computes the set of device serials a report request covers for a given user, which the cache
 * manager stores in each per-report key. In order, it intersects the devices viewable in the
 * requested site, the devices named by the device-serial parameter and the devices matched by a
 * flex search, each step applied only when its parameter type is required. It then narrows the
 * result to the user's view devices unless the user has all-view access. A DeviceSerialRetainer
 * holds the running intersection and stays null until its first use.
 */
package com.melritix.lanet.server.rest.reports.cachestore;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class RestReportUniqueDevicesResolver {

    private final UserAccountManager userAccountManager;
    private final SdfConfigManager configManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final WanService wanService;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final FlexFilterEvaluator flexFilterEvaluator;

    public RestReportUniqueDevicesResolver(UserAccountManager userAccountManager, SdfConfigManager configManager, HistoricalDeviceInfoService historicalDeviceInfoService, WanService wanService, UserDefinedEntityProperties userDefinedEntityProperties, FlexFilterEvaluator flexFilterEvaluator) {
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(flexFilterEvaluator);

        this.userAccountManager = userAccountManager;
        this.configManager = configManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.wanService = wanService;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.flexFilterEvaluator = flexFilterEvaluator;
    }

    /**
     * Example: SITE gives {A,B,C} and DEVICE_SERIAL is B, so the retainer holds {B}. A user whose
     * view devices are {A,C} then ends with an empty set, not null.
     */
    public Set<DeviceSerial> resolve(LiveActionUser liveActionUser, Set<QueryParameterType<?>> requiredParameterTypes, QueryParametersContainer parameters) {
        ValidationUtils.checkNull(liveActionUser);
        ValidationUtils.checkNull(requiredParameterTypes);
        ValidationUtils.checkNull(parameters);

        final DeviceSerialRetainer retainer = new DeviceSerialRetainer();

        if (requiredParameterTypes.contains(QueryParameterType.SITE)) {
            // extractValue yields null for a missing or invalid parameter, so siteName may be null
            // here and is passed on unchanged.
            final String siteName = extractValue(QueryParameterType.SITE, parameters);
            final Set<DeviceSerial> serialsInSite = SiteHelperUtils.getViewableDevicesForSite(
                    siteName,
                    liveActionUser.getUsername(),
                    this.userAccountManager,
                    this.historicalDeviceInfoService,
                    this.userDefinedEntityProperties,
                    this.configManager
            );
            retainer.retainAll(serialsInSite);
        }
        if (requiredParameterTypes.contains(QueryParameterType.DEVICE_SERIAL)) {
            final DeviceSerial deviceSerial = extractValue(QueryParameterType.DEVICE_SERIAL, parameters);
            final Set<DeviceSerial> expandedDeviceSerials;
            // Two sentinel serials widen the set. All devices is the union of configured and
            // historical serials, and all WAN devices is the WAN service's set.
            if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial)) {
                // Built as a new set so the historical serials can be added without touching the
                // config manager's collection.
                expandedDeviceSerials = new HashSet<>(this.configManager.getDeviceSerials());
                expandedDeviceSerials.addAll(this.historicalDeviceInfoService.getAllHistoricalDeviceSerials());
            } else if (ReportingConstants.ALL_WAN_DEVICES.equals(deviceSerial)) {
                expandedDeviceSerials = this.wanService.getDevicesWithWan();
            } else {
                // An ordinary serial narrows the set to that one device. A missing or invalid
                // parameter leaves deviceSerial null, giving a set that holds null.
                expandedDeviceSerials = Collections.singleton(deviceSerial);
            }
            retainer.retainAll(expandedDeviceSerials);
        }
        if (requiredParameterTypes.contains(QueryParameterType.FLEX_SEARCH)) {
            final String flexSearchString = extractValue(QueryParameterType.FLEX_SEARCH, parameters);
            final FlexFilterEntry flexFilterEntry;
            // Any exception ends the whole resolution with null, before the user access check
            // runs.
            try {
                flexFilterEntry = this.flexFilterEvaluator.evaluateFlexSearchString(flexSearchString);
            } catch (Exception e) {
                // If the flexSearchString does not evaluate
                return null;
            }
            final Set<DeviceSerial> flexFilterReducedSerials = flexFilterEntry
                    .getFilterEntities()
                    .stream()
                    .map(FlexFilterEntity::getDeviceSerial)
                    .collect(Collectors.toSet());

            // An empty match set is not applied, so a flex search that matches no device leaves
            // the set as it was instead of emptying it.
            if (!flexFilterReducedSerials.isEmpty()) {
                retainer.retainAll(flexFilterReducedSerials);
            }
        }

        try {
            // User access is applied last, after all parameter constraints.
            final UserDeviceAccess userDeviceAccess = this.userAccountManager.getUserDeviceAccess(liveActionUser.getUsername());
            // All-view users skip the view-device narrowing; if no earlier step ran, the retainer
            // is still null and so is the result.
            if (userDeviceAccess.getEffectiveAllViewAccess()) {
                return retainer.getDeviceSerials();
            }
            // For other users this step always runs, so the result is non-null; with no earlier
            // steps it is a copy of their view devices.
            retainer.retainAll(userDeviceAccess.getViewDevices());
            return retainer.getDeviceSerials();
        } catch (NoSuchUserException e) {
            // An unknown user yields null, which the key keeps distinct from an empty set.
            return null;
        }
    }

    /**
     * Returns the validated value only when the parameter exists and is valid, otherwise null.
     */
    private static <T> T extractValue(QueryParameterType<T> type, QueryParametersContainer parameters) {
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(parameters);

        QueryParameter<?, T> parameter = parameters.get(type);
        if ((parameter != null) && parameter.isValid()) {
            return parameter.getValidatedParameter();
        }
        return null;
    }

    /**
     * Running intersection of device constraints. Null means no constraint has been applied yet,
     * unlike an empty set, which means nothing matched.
     */
    private static class DeviceSerialRetainer {

        private Set<DeviceSerial> deviceSerials;

        /**
         * The first call copies the collection, so later calls never change the caller's set; each
         * later call intersects in place.
         */
        public void retainAll(Collection<DeviceSerial> serials) {
            ValidationUtils.checkNull(serials);

            if (this.deviceSerials == null) {
                this.deviceSerials = new HashSet<>(serials);
            } else {
                this.deviceSerials.retainAll(serials);
            }
        }

        /**
         * Returns the internal set itself, or null if retainAll was never called.
         */
        public Set<DeviceSerial> getDeviceSerials() {
            return this.deviceSerials;
        }

    }

}
