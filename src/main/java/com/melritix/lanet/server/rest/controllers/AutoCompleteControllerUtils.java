/*
 * Answers autocomplete queries by building a map from each device a user may view to its non-empty
 * interface names, then searching, ranking, trimming and converting the matches for a response.
 * getAllDevicesWithInterfaces produces the map. search hands the map to
 * AutoCompleteControllerSearchUtils. sort and limit reorder and cut the resulting matches, and
 * convertMatchToResponse turns each match into a response object. The class keeps no state, so the
 * caller decides the order in which these steps run.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.DeviceSerialHostAndSystemName;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.server.rest.DeviceUtils;
import com.melritix.lanet.server.rest.responses.autocomplete.AutocompleteDeviceWithInterfacesResponse;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class AutoCompleteControllerUtils {

    /**
     * For each viewable serial this looks up the system name and host name, skips the device if
     * any of serial, host or system name is null, and stores its historical selected interface
     * names with nulls and empty strings removed. A device whose interface set is empty still gets
     * an entry, with an empty list.
     */
    public static Map<DeviceSerialHostAndSystemName,List<String>> getAllDevicesWithInterfaces(SdfConfigManager sdfConfigManager, UserAccountManager userAccountManager,
                                                                                              HistoricalDeviceInfoService historicalDeviceInfoService, String username,
                                                                                              boolean includeHistorical) {
        ValidationUtils.checkAllNull(sdfConfigManager, userAccountManager, historicalDeviceInfoService, userAccountManager);
        // A HashMap has no iteration order, so the order of devices here means nothing and the
        // matches have to be sorted later.
        Map<DeviceSerialHostAndSystemName,List<String>> response = new HashMap<DeviceSerialHostAndSystemName, List<String>>();

        Set<DeviceSerial> deviceSerials = UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, sdfConfigManager, username, includeHistorical);
        for (DeviceSerial serial : deviceSerials) {
            // The pair carries the system name first and the host name second, and the next lines
            // read it that way.
            Pair<String, String> systemNameAndHostNamePair = DeviceUtils.getDeviceNamesForDeviceSerial(historicalDeviceInfoService, sdfConfigManager, serial);
            //This endpoint should be able to handle anything, so protect against a lot of null
            String deviceSerialString = serial.getSerialString();
            String systemNameString = systemNameAndHostNamePair.getFirst();
            String hostNameString = systemNameAndHostNamePair.getSecond();
            if(deviceSerialString == null || hostNameString == null || systemNameString == null) {
                continue;
            }
            // The constructor takes serial, host name, system name, which is a different order
            // from the pair above.
            DeviceSerialHostAndSystemName deviceSerialHostAndSystemName = new DeviceSerialHostAndSystemName(deviceSerialString, hostNameString, systemNameString);
            Set<String> interfaceNames = historicalDeviceInfoService.getHistoricalSelectedInterfaceNames(serial);
            //assign list of interface names to device serial, systemname, and host name combination
            response.put(deviceSerialHostAndSystemName, interfaceNames.stream()
                    .filter(Objects::nonNull)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList()));
        }

        return response;
    }

    /**
     * Search for a given hint string, and do some basic filtering
     * If the range is too large, the {@link AutoCompleteControllerUtils#limit(List,Integer)} can be used to only return the first n
     */
    public static List<AutoCompleteControllerSearchUtils.AutoCompleteMatch> search(
                                                                                  Map<DeviceSerialHostAndSystemName,List<String>> deviceSerialAndHostToInterfaceNameMap
                                                                                  , String hint
                                                                                  , String complimentaryHint) {
        // complimentaryHint is not passed to the check and reaches the search as given, so it may
        // be null when the query omits it.
        ValidationUtils.checkAllNull(deviceSerialAndHostToInterfaceNameMap, hint);
        return AutoCompleteControllerSearchUtils.search(deviceSerialAndHostToInterfaceNameMap, hint, complimentaryHint);
    }

    /**
     * The result is a new list in which a device exact match always comes first. Ties fall through
     * to the lower adjusted device index, then a best-interface exact match, then the lower
     * adjusted interface index, then the system name ignoring case. For example, two non-exact
     * matches with adjusted device indexes 0 and 3 come out with index 0 first, whatever their
     * interface matches.
     */
    public static List<AutoCompleteControllerSearchUtils.AutoCompleteMatch> sort(List<AutoCompleteControllerSearchUtils.AutoCompleteMatch> autoCompleteMatches) {
        return autoCompleteMatches.stream().sorted(
                Comparator.comparing(AutoCompleteControllerSearchUtils.AutoCompleteMatch::isDeviceExactMatch, Comparator.reverseOrder()) //if device exact match, make top
                        .thenComparing(AutoCompleteControllerSearchUtils.AutoCompleteMatch::getAdjustedDeviceMatchIndex) // then compare for lowest index
                        .thenComparing(AutoCompleteControllerSearchUtils.AutoCompleteMatch::isBestInterfaceNameExactMatch, Comparator.reverseOrder()) //if best interface exact match, then make top
                        .thenComparing(AutoCompleteControllerSearchUtils.AutoCompleteMatch::getAdjustedBestInterfaceNameMatchIndex) //then compare for lowest index
                        .thenComparing(AutoCompleteControllerSearchUtils.AutoCompleteMatch::getDeviceSystemName, String.CASE_INSENSITIVE_ORDER) //then finally compare in alphabetical order of systemname in ignore case
        ).collect(Collectors.toList());
    }

    /**
     * A null or non-positive limit returns the input list itself. Otherwise the first limit
     * entries go into a new list: a limit of 5 on 12 matches keeps 5, and a limit of 20 on 12
     * matches keeps all 12.
     */
    public static List<AutoCompleteControllerSearchUtils.AutoCompleteMatch> limit(List<AutoCompleteControllerSearchUtils.AutoCompleteMatch> autoCompleteMatches, Integer limit) {
        if(limit == null || limit <= 0) {
            return autoCompleteMatches;
        }
        return autoCompleteMatches.stream().limit(limit).collect(Collectors.toList());
    }

    /**
     * Only the device key and the interface names are carried over, so match indexes and
     * exact-match flags do not appear in the response.
     */
    public static AutocompleteDeviceWithInterfacesResponse convertMatchToResponse(AutoCompleteControllerSearchUtils.AutoCompleteMatch autoCompleteMatch) {
        DeviceSerialHostAndSystemName deviceSerialHostAndSystemName = autoCompleteMatch.getDeviceSerialHostAndSystemName();
        return new AutocompleteDeviceWithInterfacesResponse(deviceSerialHostAndSystemName, autoCompleteMatch.getInterfaceNames());
    }

}
