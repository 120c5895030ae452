package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.server.rest.requests.DeviceSearchFilerRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class DevicesSearchControllerUtils {
    /**
     * Get devices based off a user's current permissions and a filter request.
     * @param username the username of the user making the request.  if this is null, no viewable devices are looked up for the user
     * @param userAccountManager an instance of {@link UserAccountManager} used to get the information on the user making the request for their viewable device serials
     * @param historicalDeviceInfoService an instance of {@link HistoricalDeviceInfoService} used to get viewable devices via their username
     * @param configManager an instance of {@link SdfConfigManager} used to get viewable devices via their username
     * @param deviceResolver an instance of {@link FlexSearchStringDeviceResolver} used to handle flex search filtering
     * @param filterRequest the filter request that will determine if the device serial list or flex search should be used
     * @return the set of resolved serials based off all of the given input
     */
    public static Set<DeviceSerial> getDevices(
            String username,
            UserAccountManager userAccountManager,
            HistoricalDeviceInfoService historicalDeviceInfoService,
            SdfConfigManager configManager,
            FlexSearchStringDeviceResolver deviceResolver,
            DeviceSearchFilerRequest filterRequest
    ) {
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(deviceResolver);
        ValidationUtils.checkNull(filterRequest);

        Set<DeviceSerial> requestedDeviceSerials = new HashSet<>();

        List<String> deviceSerials = filterRequest.getDeviceSerials();
        String flexSearch = filterRequest.getFlexSearch();

        Set<DeviceSerial> viewableDeviceSerials = username != null ?
                UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, configManager, username, true) : null;

        // if we have a list of device serials provided, we will convert them
        // into a list of device serials, limited to those viewable by the user
        if (deviceSerials != null && !deviceSerials.isEmpty()) {
            requestedDeviceSerials.addAll(deviceSerials.stream()
                    .filter(Objects::nonNull)
                    .map(DeviceSerial::new)
                    .collect(Collectors.toList()));
            if (viewableDeviceSerials != null) {
                requestedDeviceSerials.retainAll(viewableDeviceSerials);
            }
        }
        // Else, we must find the viewable device serials for the user
        else if (viewableDeviceSerials != null) {
            requestedDeviceSerials.addAll(viewableDeviceSerials);
        }

        // Next, we must filter the requested serials based off
        // any flex search provided
        Set<DeviceSerial> flexFilteredSerials = !StringUtils.isNullOrBlankString(flexSearch) ?
                deviceResolver.resolveDevices(flexSearch, requestedDeviceSerials) : requestedDeviceSerials;

        return flexFilteredSerials;
    }
}
