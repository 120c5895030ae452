package com.melritix.lanet.commons.core.devicestore;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.dto.state.HistoricalDeviceInfoStateDto;

import java.util.List;
import java.util.Map;

/**
 * Utilitaire de manipulation des etats d'appareil historique, notamment pour enlever les appareils et interfaces non accessibles.
 */
public class HistoricalDeviceInfoUtils {

    /**
     * Constructeur prive.
     */
    private HistoricalDeviceInfoUtils() {
    }

    /**
     * Nettoie l'etat d'appareils historique. Le nettoyage consiste a retirer les interfaces des appareils non accessibles
     * a l'utilisateur.
     *
     * @param state                Etat d'appareils historique
     * @param userDeviceAccess     Acces aux appareils
     * @return Copie nettoyee de l'etat d'appareil historique
     */
    public static HistoricalDeviceInfoStateDto sanitizeState(HistoricalDeviceInfoStateDto state,
                                                             UserDeviceAccess userDeviceAccess) {
        // Both arguments are checked before the full-access shortcut below. A null is therefore
        // caught even for a user who would get the input back unchanged.
        ValidationUtils.checkNull(state);
        ValidationUtils.checkNull(userDeviceAccess);

        HistoricalDeviceInfoStateDto sanitized = state;
        // A user with effective view access to all devices gets the input instance itself. Only a
        // restricted user gets a new filtered copy.
        if (!userDeviceAccess.getEffectiveAllViewAccess()) {

            // On cree une nouvelle liste immuable des appareils historiques
            ImmutableListBuilder<HistoricalDeviceInfo2> historicalDevices = new ImmutableListBuilder<HistoricalDeviceInfo2>();
            // At this point sanitized still refers to the input state.
            for (HistoricalDeviceInfo2 deviceInfo : sanitized.getHistoricalDevices()) {
                // On ajoute l'appareil a la liste seulement si l'utilisateur a un acces en lecture
                if (userDeviceAccess.hasViewAccess(deviceInfo.getDeviceSerial())) {
                    historicalDevices.add(deviceInfo);
                }
            }

            // On cree une nouvelle map immuable des appareils et interfaces historiques
            ImmutableMapBuilder<DeviceSerial, ImmutableList<HistoricalInterfaceInfo>> deviceToHistoricalInterfacesMap
                    = new ImmutableMapBuilder<DeviceSerial, ImmutableList<HistoricalInterfaceInfo>>(true);

            // The interface map is filtered on its own keys, separately from the device list. A
            // serial that appears in only one of the two is kept or dropped on its own.
            for (Map.Entry<DeviceSerial, List<HistoricalInterfaceInfo>> entry : state.getDeviceToHistoricalInterfacesMap().entrySet()) {
                DeviceSerial deviceSerial = entry.getKey();

                // On ajoute l'appareil a la map seulement si l'utilisateur a un acces en lecture
                if (userDeviceAccess.hasViewAccess(deviceSerial)) {
                    // Each kept list is converted to ImmutableList to match the value type of the
                    // new map.
                    deviceToHistoricalInterfacesMap.put(
                            entry.getKey(), CollectionUtils.toImmutableList(entry.getValue()));
                }
            }

            // Creation de la nouvelle copie de l'etat nettoyee
            sanitized = new HistoricalDeviceInfoStateDto(historicalDevices.freeze(), deviceToHistoricalInterfacesMap.freeze());
        }

        return sanitized;
    }

    /**
     * Nettoie un evenement de changement d'etat d'appareil historique.
     *
     * @param event               Evenement de changement d'etat de peripherique historique
     * @param userDeviceAccess    Acces aux appareils
     * @return Copie nettoyee de l'evenement de changement d'etat
     */
    public static HistoricalDeviceInfoStateChangedEvent sanitizeStateChangedEvent(
            HistoricalDeviceInfoStateChangedEvent event, UserDeviceAccess userDeviceAccess) {
        // Both arguments are checked before the full-access shortcut, as in sanitizeState.
        ValidationUtils.checkNull(event);
        ValidationUtils.checkNull(userDeviceAccess);

        HistoricalDeviceInfoStateChangedEvent sanitizedEvent = event;

        // Same shortcut as sanitizeState: with full view access, the original event object is
        // returned.
        if (!userDeviceAccess.getEffectiveAllViewAccess()) {
            HistoricalDeviceInfoStateChangeResult result = event.getStateChangeResult();

            ImmutableMapBuilder<DeviceSerial, HistoricalDeviceInfo2> addedOrUpdatedHistoricalDevicesMap
                    = new ImmutableMapBuilder<DeviceSerial, HistoricalDeviceInfo2>(true);

            // All four parts of the result are filtered by serial with the same view-access test.
            // A hidden device is dropped from additions, interface changes and removals alike.
            for (Map.Entry<DeviceSerial, HistoricalDeviceInfo2> entry : result.getAddedOrUpdatedHistoricalDevicesMap().entrySet()) {
                DeviceSerial deviceSerial = entry.getKey();
                if (userDeviceAccess.hasViewAccess(deviceSerial)) {
                    addedOrUpdatedHistoricalDevicesMap.put(deviceSerial, entry.getValue());
                }
            }

            ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> addedOrUpdatedHistoricalInterfacesMap
                    = new ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>>(true);

            for (Map.Entry<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> entry : result.getAddedOrUpdatedHistoricalInterfacesMap().entrySet()) {
                DeviceSerial deviceSerial = entry.getKey();
                if (userDeviceAccess.hasViewAccess(deviceSerial)) {
                    addedOrUpdatedHistoricalInterfacesMap.put(deviceSerial, CollectionUtils.toImmutableMap(entry.getValue()));
                }
            }

            // Removals are filtered too, so a restricted user is not notified of devices they
            // cannot see.
            ImmutableSetBuilder<DeviceSerial> removedDevices = new ImmutableSetBuilder<DeviceSerial>(true);
            for (DeviceSerial deviceSerial : result.getRemovedDevices()) {
                if (userDeviceAccess.hasViewAccess(deviceSerial)) {
                    removedDevices.add(deviceSerial);
                }
            }

            ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> removedInterfacesMap
                    = new ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>>(true);

            for (Map.Entry<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> entry : result.getRemovedInterfacesMap().entrySet()) {
                DeviceSerial deviceSerial = entry.getKey();
                if (userDeviceAccess.hasViewAccess(deviceSerial)) {
                    removedInterfacesMap.put(deviceSerial, CollectionUtils.toImmutableMap(entry.getValue()));
                }
            }

            // The local result is replaced by the filtered copy. The input event and its result
            // are left as they were.
            result = new HistoricalDeviceInfoStateChangeResult(
                    addedOrUpdatedHistoricalDevicesMap.freeze(),
                    addedOrUpdatedHistoricalInterfacesMap.freeze(),
                    removedDevices.freeze(),
                    removedInterfacesMap.freeze());

            sanitizedEvent = new HistoricalDeviceInfoStateChangedEvent(result);
        }

        return sanitizedEvent;
    }

    /**
     * Converti des appareils et leurs map d'informations d'interface.
     *
     * @param historicalDevicesInterfacesMap   MAP a convertir
     * @return Map immuable
     */
    public static ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> toImmutableDevicesIfIndexInfoMap(
            Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> historicalDevicesInterfacesMap) {

        ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> resultMap;

        // Null and empty input both give the empty immutable map from CollectionUtils. No builder
        // is created in that case.
        if (historicalDevicesInterfacesMap == null || historicalDevicesInterfacesMap.isEmpty()) {
            resultMap = CollectionUtils.emptyImmutableMap();
        } else {
            ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> historicalDevicesInterfacesMapBuilder
                = new ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>>(true);

            // Keys are kept as given; only each inner interface map is converted to ImmutableMap.
            historicalDevicesInterfacesMap.forEach((deviceSerial, interfacesMap) ->
                    historicalDevicesInterfacesMapBuilder.put(deviceSerial, CollectionUtils.toImmutableMap(interfacesMap)));

            resultMap = historicalDevicesInterfacesMapBuilder.freeze();
        }

        return resultMap;
    }

    /**
     * Converti des appareils et une liste de leurs informations d'interface.
     *
     * @param historicalDevicesInterfacesMap   Map a convertir
     * @return Map immuable
     */
    public static ImmutableMap<DeviceSerial, ImmutableList<HistoricalInterfaceInfo>> toImmutableDevicesInterfacesMap(
            Map<DeviceSerial, List<HistoricalInterfaceInfo>> historicalDevicesInterfacesMap) {

        ImmutableMap<DeviceSerial, ImmutableList<HistoricalInterfaceInfo>> resultMap;

        // Same null/empty handling as toImmutableDevicesIfIndexInfoMap, here with list values.
        if (historicalDevicesInterfacesMap == null || historicalDevicesInterfacesMap.isEmpty()) {
            resultMap = CollectionUtils.emptyImmutableMap();
        } else {
            ImmutableMapBuilder<DeviceSerial, ImmutableList<HistoricalInterfaceInfo>> historicalDevicesInterfacesMapBuilder
                = new ImmutableMapBuilder<DeviceSerial, ImmutableList<HistoricalInterfaceInfo>>(true);

            historicalDevicesInterfacesMap.forEach((deviceSerial, interfaces) ->
                    historicalDevicesInterfacesMapBuilder.put(deviceSerial, CollectionUtils.toImmutableList(interfaces)));

            resultMap =  historicalDevicesInterfacesMapBuilder.freeze();
        }

        return resultMap;
    }
}
