/*
 * Resolves entity filter expressions into one set of device, interface or pair entities by turning
 * each key and operator into a set and intersecting all the sets. EQUALS asks the resolver for
 * matching entities, while NOT_EQUALS works only for the site key: it takes every historical
 * device serial and removes the entities of the excluded sites. Any other operator throws. The
 * intersection is done by findCommonSet, which also joins device-only and interface-only entities
 * into pairs.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class FlexFilterEntityEvaluator {

    /**
     * The historical device service is used only on the site != branch; the resolver serves both
     * the = and the != branches.
     */
    public static Set<FlexFilterEntity> resolveFlexFilterEntities(
            HistoricalDeviceInfoService historicalDeviceInfoService, FlexFilterEntityResolver matchingResolver, Map<String,
            Map<FlexFilterOperator, Set<String>>> flexFilterEntityExpressions, String flexSearchString
    ) throws InvalidFlexExpressionException, ConversionException {
        ValidationUtils.checkNull(matchingResolver);
        ValidationUtils.checkNull(flexFilterEntityExpressions);

        // One set per key and operator pair, kept in order so they can be folded together below.
        List<Set<FlexFilterEntity>> ffEntitySets = new ArrayList<>();

        for (Map.Entry<String, Map<FlexFilterOperator, Set<String>>> entry : flexFilterEntityExpressions.entrySet()) {
            String left = entry.getKey();
            Map<FlexFilterOperator, Set<String>> operatorAndValues = entry.getValue();
            for (Map.Entry<FlexFilterOperator, Set<String>> operatorValuesEntry : operatorAndValues.entrySet()) {
                FlexFilterOperator operator = operatorValuesEntry.getKey();
                Set<String> values = operatorValuesEntry.getValue();

                if (operator.equals(FlexFilterOperator.EQUALS)) {
                    Set<FlexFilterEntity> entities = matchingResolver.getEntities(left, values);
                    // A null answer adds no constraint at all, whereas an empty set later forces
                    // the whole result to empty.
                    if (entities != null) {
                        ffEntitySets.add(entities);
                    }
                } else if (operator.equals(FlexFilterOperator.NOT_EQUALS)) {
                    if (left.equalsIgnoreCase(FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX)) {

                        // Starts from every historical serial wrapped as a device-only entity.
                        Set<FlexFilterEntity> devicesToAdd =
                                historicalDeviceInfoService.getAllHistoricalDeviceSerials()
                                        .stream().map(FlexFilterEntity::new)
                                        .collect(Collectors.toSet());
                        Set<FlexFilterEntity> entitiesToRemove = new HashSet<>();
                        // Each excluded site is resolved on its own. removeAll drops only equal
                        // entities, so an interface or pair returned for a site removes nothing
                        // from this device-only set.
                        for (String siteToExclude : values) {
                            entitiesToRemove.addAll(matchingResolver.getEntities(left, Collections.singleton(siteToExclude)));
                        }

                        devicesToAdd.removeAll(entitiesToRemove);
                        ffEntitySets.add(devicesToAdd);
                    } else {
                        throw new ConversionException("\"" + left + "\" does not support !=.");
                    }
                } else {
                    throw new InvalidFlexExpressionException("Operator " + operator.getOperatorString() + " is not supported for entity flex search", flexSearchString);
                }
            }
        }

        Set<FlexFilterEntity> commonSet = new HashSet<>();

        // The first set seeds the result and each later one is intersected into it, so sets A, B,
        // C give common(common(A, B), C). With no sets at all, an empty set is returned.
        int index = 0;
        for (Set<FlexFilterEntity> ffEntitySet : ffEntitySets) {
            if (index == 0) {
                commonSet.addAll(ffEntitySet);
            } else {
                commonSet = findCommonSet(commonSet, ffEntitySet);
            }

            index++;
        }

        return commonSet;
    }

    /**
     * Intersects two entity sets where a device or interface alone acts as a wildcard for the
     * missing part. For example, {device D} with {interface "eth0"} gives {(D, "eth0")}; {D} with
     * {(D, "eth0"), (E, "x")} gives {(D, "eth0")}; and {(D, "eth0")} with {D} keeps (D, "eth0").
     */
    public static Set<FlexFilterEntity> findCommonSet(Set<FlexFilterEntity> set1, Set<FlexFilterEntity> set2) {
        // Once the fold holds an empty set, it stays empty for all later sets.
        if (set1.isEmpty() || set2.isEmpty()) {
            return new HashSet<>();
        }

        // split set2 into device-only, interface-only and combined entities
        Set<FlexFilterEntity> interfaceOnlyEntities = new HashSet<>();
        Set<FlexFilterEntity> deviceOnlyEntities = new HashSet<>();
        Set<DeviceSerial> deviceOnlySerials = new HashSet<>();
        Set<String> interfaceOnlyNames = new HashSet<>();

        Map<DeviceSerial, Set<FlexFilterEntity>> deviceToCombined = new HashMap<>();
        Map<String, Set<FlexFilterEntity>> interfaceToCombined = new HashMap<>();

        Set<FlexFilterEntity> combinedSet = new HashSet<>();

        for (FlexFilterEntity flexFilterEntity : set2) {
            if (flexFilterEntity.getInterfaceName() == null) {
                deviceOnlyEntities.add(flexFilterEntity);
                deviceOnlySerials.add(flexFilterEntity.getDeviceSerial());
            } else if (flexFilterEntity.getDeviceSerial() == null) {
                interfaceOnlyEntities.add(flexFilterEntity);
                interfaceOnlyNames.add(flexFilterEntity.getInterfaceName());
            } else {
                deviceToCombined.computeIfAbsent(flexFilterEntity.getDeviceSerial(), serial -> new HashSet<>()).add(flexFilterEntity);
                interfaceToCombined.computeIfAbsent(flexFilterEntity.getInterfaceName(), serial -> new HashSet<>()).add(flexFilterEntity);
            }
        }

        // combine each entity of set1 with the matching entities of set2
        for (FlexFilterEntity flexFilterEntity : set1) {
            // An exact match is kept first, covering equal device-only, interface-only and pair
            // entities.
            if (set2.contains(flexFilterEntity)) {
                combinedSet.add(flexFilterEntity);
            } else if (flexFilterEntity.getInterfaceName() == null) {
                for (FlexFilterEntity interfaceOnlyEntity : interfaceOnlyEntities) {
                    combinedSet.add(new FlexFilterEntity(flexFilterEntity.getDeviceSerial(), interfaceOnlyEntity.getInterfaceName()));
                }
                Set<FlexFilterEntity> flexFilterEntities = deviceToCombined.get(flexFilterEntity.getDeviceSerial());
                if (flexFilterEntities != null) {
                    combinedSet.addAll(flexFilterEntities);
                }
            } else if (flexFilterEntity.getDeviceSerial() == null) {
                for (FlexFilterEntity deviceOnlyEntity : deviceOnlyEntities) {
                    combinedSet.add(new FlexFilterEntity(deviceOnlyEntity.getDeviceSerial(), flexFilterEntity.getInterfaceName()));
                }
                Set<FlexFilterEntity> flexFilterEntities = interfaceToCombined.get(flexFilterEntity.getInterfaceName());
                if (flexFilterEntities != null) {
                    combinedSet.addAll(flexFilterEntities);
                }
            } else if (deviceOnlySerials.contains(flexFilterEntity.getDeviceSerial()) || interfaceOnlyNames.contains(flexFilterEntity.getInterfaceName())) {
                combinedSet.add(flexFilterEntity);
            }
        }

        return combinedSet;
    }

}
