package com.melritix.lanet.server.analytics;

import com.melritix.analytics.AnalyticsDeviceUtils;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.AnalyticsAcceptAllExpression;
import com.melritix.lanet.commons.analytics.DeviceAndInterfacesFilter;
import com.melritix.lanet.commons.analytics.DirectionFilter;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntityEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringExpressionParser;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.core.wan.WanService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Service for resolving report parameters to more precise objects.
 */
public class AnalyticsReportFilterService {
    private final UserAccountManager userAccountManager;
    private final HistoricalDeviceInfoService historicalDeviceInfo;
    private final SdfConfigManager configManager;
    private final WanService wanService;
    private final FlexFilterEvaluator flexFilterEvaluator;
    private final AnalyticsFlexSearchExpressionAdapter expressionAdapter;
    private final AnalyticsFilterAdapter filterAdapter;

    public AnalyticsReportFilterService(UserAccountManager userAccountManager,
                                        HistoricalDeviceInfoService historicalDeviceInfo,
                                        SdfConfigManager configManager,
                                        WanService wanService,
                                        FlexFilterEvaluator flexFilterEvaluator,
                                        HierarchyMonitorModel hierarchyMonitorModel,
                                        AnalyticsFlexSearchExpressionAdapter expressionAdapter) {

        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(historicalDeviceInfo);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(flexFilterEvaluator);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        ValidationUtils.checkNull(expressionAdapter);

        this.userAccountManager = userAccountManager;
        this.historicalDeviceInfo = historicalDeviceInfo;
        this.configManager = configManager;
        this.wanService = wanService;
        this.flexFilterEvaluator = flexFilterEvaluator;
        this.expressionAdapter = expressionAdapter;
        // hierarchyMonitorModel is not kept as a field; it is only used to build the filter
        // adapter.
        this.filterAdapter = new AnalyticsFilterAdapter(historicalDeviceInfo, hierarchyMonitorModel);
    }

    /**
     * An empty or null flex search, or one the adapter maps to null, yields an accept-all
     * expression, so callers never receive null.
     */
    public Expression createExpressionFilter(String flexSearch) throws InvalidFlexExpressionException {
        if (StringUtils.isNullOrEmptyString(flexSearch)) {
            return new AnalyticsAcceptAllExpression();
        }

        // parse the flexsearch
        Expression flexSearchExpression = FlexSearchStringExpressionParser.PARSER.parse(flexSearch);
        // map to analytics field
        Expression mappedExpression = expressionAdapter.map(flexSearchExpression);
        // A null mapping is treated as "no constraint" rather than as an error.
        if (mappedExpression != null) {
            return mappedExpression;
        }

        return new AnalyticsAcceptAllExpression();
    }

    /**
     * Labels must match exactly and case-sensitively; null is rejected first because switching on
     * a null String throws NullPointerException.
     */
    public static DirectionFilter createDirectionFilter(String direction) {
        ValidationUtils.checkNull(direction);

        switch (direction) {
            case "Inbound":
                return DirectionFilter.newFilter(DirectionFilter.FlowDirection.INBOUND);
            case "Outbound":
                return DirectionFilter.newFilter(DirectionFilter.FlowDirection.OUTBOUND);
            case "Inbound and Outbound Combined":
                return DirectionFilter.newAllDirectionsFilter();
            default:
                throw new IllegalArgumentException("Unsupported direction parameter: " + direction);
        }
    }

    /**
     * Construct a valid filter on all LiveNA devices that the user is allowed to view.
     *
     * @return Filter on all LiveNA devices visible to the user.
     */
    public EntityFilter resolveFilter(String username, DeviceSerial deviceSerial, String interfaceName, String flexSearch)
            throws NoEntitiesFoundException, ConversionException, InvalidFlexExpressionException {

        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(flexSearch);

        /* perform early check for the easy case */

        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(username);
        // The shortcut needs all four conditions: the all-devices sentinel, "All Interfaces",
        // effective all-view access and an empty flex search. Since null was rejected above,
        // "empty" here means "".
        if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial) && "All Interfaces".equals(interfaceName)
                && userDeviceAccess.getEffectiveAllViewAccess() && StringUtils.isNullOrEmptyString(flexSearch)) {
            return EntityFilter.newAllDevicesFilter();
        }

        // Either this is a specific device/interface, or a restricted view access
        // uses a subset of flows

        // get devices that the user has access to
        Set<DeviceSerial> userViewableSerials = getViewableSerials(userDeviceAccess);
        if (userViewableSerials.isEmpty()) {
            throw new NoEntitiesFoundException("User does not have viewable access to any devices");
        }

        // get LiveNA devices, regardless of user's device access
        Set<DeviceSerial> allAnalyticsSerials = AnalyticsDeviceUtils.getAnalyticsSerials(configManager);
        if (allAnalyticsSerials.isEmpty()) {
            throw new NoEntitiesFoundException("No LiveNA devices have been configured");
        }

        // intersection of (devices visible to user) and (LiveNA devices)
        Set<DeviceSerial> userViewableAnalyticsSerials = CollectionUtils.setIntersection(userViewableSerials, allAnalyticsSerials);
        if (userViewableAnalyticsSerials.isEmpty()) {
            throw new NoEntitiesFoundException("User does not have any access to LiveNA devices");
        }

        // resolve the report parameters to a valid set of devices/interfaces that
        // the user can view.
        Set<FlexFilterEntity> flexFilterEntities = resolveEntities(userViewableAnalyticsSerials, deviceSerial, interfaceName);
        if (flexFilterEntities.isEmpty()) {
            throw new NoEntitiesFoundException("Unable to resolve the report parameters to any devices or interfaces for the user");
        }

        // further refine the set of devices/interfaces based on the filter
        if (!StringUtils.isNullOrEmptyString(flexSearch)) {
            try {
                // The flex search is evaluated only against the user's viewable LiveNA devices,
                // not against all devices.
                FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(flexSearch, userViewableAnalyticsSerials);
                Set<FlexFilterEntity> resolvedFlexEntities = new HashSet<>(flexFilterEntry.getFilterEntities());

                // An empty result without reduced visibility keeps the unrefined entity set. An
                // empty result caused by hidden entities fails instead, so the report does not
                // widen to everything the user can see.
                if (flexFilterEntry.isReducedVisibility() && resolvedFlexEntities.isEmpty()) {
                    // we reduced visibility because the resolved filter entities contained objects that the user
                    // is not able to visible, and the result shows that nothing is visible
                    throw new NoEntitiesFoundException("Unable to resolve flex filter to any LiveNA devices visible for the user");
                } else if (!resolvedFlexEntities.isEmpty()) {
                    // Narrows the entities to those common to the report parameters and the flex
                    // result.
                    flexFilterEntities = FlexFilterEntityEvaluator.findCommonSet(flexFilterEntities, resolvedFlexEntities);
                }
            } catch (InvalidFlexExpressionException e) {
                // Only the "cannot resolve to devices or interfaces" case becomes
                // NoEntitiesFoundException; any other parse or evaluation failure propagates
                // unchanged.
                if (e.isUnableToResolveToDevicesOrInterfaces()) {
                    throw new NoEntitiesFoundException("Unable to resolve flex filter parameters to any devices or interfaces");
                } else {
                    // rethrow, unable to handle this case
                    throw e;
                }
            }
        }

        // adapt the set of devices/interfaces to a filter format recognizable by the backend
        List<DeviceAndInterfacesFilter> deviceAndInterfacesFilters = filterAdapter.generateFilters(flexFilterEntities);
        if (deviceAndInterfacesFilters.isEmpty()) {
            throw new NoEntitiesFoundException("Unable to resolve the filter parameters for interfaces on LiveNA");
        }

        // final check to determine if the filter represents all devices
        // - if so, revert to a general all device filter
        if (isAllEdgeDevices(allAnalyticsSerials, deviceAndInterfacesFilters)) {
            return EntityFilter.newAllDevicesFilter();
        }

        return EntityFilter.newFilter(deviceAndInterfacesFilters);
    }

    /**
     * Same checks as resolveFilter, except that an empty intersection is returned rather than
     * thrown.
     */
    public Set<DeviceSerial> getUserViewableAnalyticsSerials(String username)
            throws NoEntitiesFoundException {
        ValidationUtils.checkNull(username);

        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(username);
        // get devices that the user has access to
        Set<DeviceSerial> userViewableSerials = getViewableSerials(userDeviceAccess);
        if (userViewableSerials.isEmpty()) {
            throw new NoEntitiesFoundException("User does not have viewable access to any devices");
        }

        // get LiveNA devices, regardless of user's device access
        Set<DeviceSerial> allAnalyticsSerials = AnalyticsDeviceUtils.getAnalyticsSerials(configManager);
        if (allAnalyticsSerials.isEmpty()) {
            throw new NoEntitiesFoundException("No LiveNA devices have been configured");
        }

        // intersection of (devices visible to user) and (LiveNA devices)
        return CollectionUtils.setIntersection(userViewableSerials, allAnalyticsSerials);
    }

    private UserDeviceAccess getUserDeviceAccess(String username) {
        ValidationUtils.checkNull(username);

        UserDeviceAccess userDeviceAccess = UserDeviceUtils.getUserDeviceAccess(userAccountManager, username);
        // Unknown users get an access object instead of null, so the callers never need a null
        // check.
        if (userDeviceAccess == null) {
            // unknown user: fall back to an access object without any access
            userDeviceAccess = createNoAccess(username);
        }

        return userDeviceAccess;
    }

    /**
     * Resolve DeviceSerial/String pair representing device/interface with the list of devices, into
     * device serial and interface name entities for LiveNA to use.
     *
     * @param viewableSerials Devices the user is allowed to view.
     * @param deviceSerial DeviceSerial from request params.
     * @param interfaceName String representation of interface from the request params.
     * @return Set of entities for all viewable devices, all viewable WAN interfaces, or a single
     * entity for a specific device interface or all interfaces of a specific device.
     */
    public Set<FlexFilterEntity> resolveEntities(Set<DeviceSerial> viewableSerials, DeviceSerial deviceSerial, String interfaceName) {
        ValidationUtils.checkNull(viewableSerials);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);

        if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial)) {
            if (!"All Interfaces".equals(interfaceName)) {
                throw new IllegalArgumentException("Only all interfaces is supported for all devices");
            }

            return handleAllDevices(viewableSerials);
        } else if (ReportingConstants.ALL_WAN_DEVICES.equals(deviceSerial)) {
            if (!"All Interfaces".equals(interfaceName)) {
                throw new IllegalArgumentException("Only all interfaces is supported for all WAN devices");
            }

            return handleAllWanInterfaces(viewableSerials);
        } else {
            if (!viewableSerials.contains(deviceSerial)) {
                throw new IllegalArgumentException(deviceSerial.getSerialString() + " is not viewable");
            }

            // 1 specific interface, or all interfaces on a specific device
            return Collections.singleton(handleSpecificSerial(deviceSerial, interfaceName));
        }
    }

    /**
     * WAN interfaces on devices outside viewableSerials are dropped, so the result can be empty.
     */
    private Set<FlexFilterEntity> handleAllWanInterfaces(Set<DeviceSerial> viewableSerials) {
        ValidationUtils.checkNull(viewableSerials);

        ImmutableSet<InterfaceEntityId> wanInterfaceEntityIds = wanService.getWanInterfaceEntityIds();
        return wanInterfaceEntityIds.stream()
                .filter(interfaceEntityId -> viewableSerials.contains(interfaceEntityId.getDeviceSerial()))
                .map(entityId -> new FlexFilterEntity(entityId.getDeviceSerial(), entityId.getInterfaceName()))
                .collect(Collectors.toSet());
    }

    private Set<DeviceSerial> getViewableSerials(UserDeviceAccess userDeviceAccess) {
        ValidationUtils.checkNull(userDeviceAccess);

        return UserDeviceUtils.getViewableDeviceSerials(userDeviceAccess, historicalDeviceInfo, configManager);
    }

    /**
     * One device-level entity (all interfaces) per viewable serial.
     */
    private static Set<FlexFilterEntity> handleAllDevices(Set<DeviceSerial> viewableSerials) {
        ValidationUtils.checkNull(viewableSerials);

        return new HashSet<>(FunctionUtils.map(viewableSerials, FlexFilterEntity::new));
    }

    private static FlexFilterEntity handleSpecificSerial(DeviceSerial serial, String interfaceName) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);

        // Sentinel serials are rejected again here so this method cannot be reached with them from
        // another caller.
        if (ReportingConstants.ALL_DEVICES_SERIAL.equals(serial) || ReportingConstants.ALL_WAN_DEVICES.equals(serial)) {
            throw new IllegalArgumentException("Unable to handle specific serial due to special casing: " + serial);
        }

        if ("All Interfaces".equals(interfaceName)) {
            // return a filter entity to represent all interfaces on a device
            return new FlexFilterEntity(serial);
        } else {
            // return a filter entity for a single specific device interface
            return new FlexFilterEntity(serial, interfaceName);
        }
    }

    private static boolean isAllEdgeDevices(Set<DeviceSerial> analyticsSerials, List<DeviceAndInterfacesFilter> deviceFilters) {
        ValidationUtils.checkNull(analyticsSerials);
        ValidationUtils.checkNull(deviceFilters);

        // Only counts are compared, together with the all-interfaces flag; the serials themselves
        // are not matched.
        return analyticsSerials.size() == deviceFilters.size()
                && deviceFilters.stream().allMatch(DeviceAndInterfacesFilter::isAllInterfaces);
    }

    /**
     * @return user access object with no access.
     */
    private static UserDeviceAccess createNoAccess(String username) {
        ValidationUtils.checkNull(username);

        return new UserDeviceAccess(username, Role.DEMO_USER, Collections.emptyMap(),
                false, false, new UserDeviceAccess.DefaultAccessSettings(false, false, false));
    }

    public static class NoEntitiesFoundException extends Exception {
        public NoEntitiesFoundException(String message) {
            super(message);
        }
    }
}
