package com.melritix.lanet.commons.core.devicestore;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2SystemNameTimestampComparator;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.text.Formats;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Classe utilitaire qui fournit des methodes pour grer une liste de plusieurs appareils historique.
 */
@ThreadSafe
public class HistoricalDeviceListHelper implements HistoricalDeviceInfoListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final HistoricalDeviceInfo2SystemNameTimestampComparator NAME_TIMESTAMP_COMPARATOR
        = new HistoricalDeviceInfo2SystemNameTimestampComparator();

    /**
     * Guards deviceSerialToDeviceNameMap and deviceNameToInstancesMap. The id cache is a
     * ConcurrentHashMap and the derived values are volatile, so clear() writes those outside this
     * lock.
     */
    private final Object DATA_LOCK = new Object();

    /**
     * Map entre les numeros de series d'appareils et les noms d'appareil (par le systeme).
     */
    @GuardedBy("DATA_LOCK")
    private final Map<DeviceSerial, String> deviceSerialToDeviceNameMap = new HashMap<DeviceSerial, String>();

    /**
     * Map entre les noms de device (par le systeme) et la liste d'appareils historique correspondants.
     */
    @GuardedBy("DATA_LOCK")
    private final Map<String, Map<DeviceSerial, HistoricalDeviceInfo2>> deviceNameToInstancesMap
        = new LinkedHashMap<String, Map<DeviceSerial, HistoricalDeviceInfo2>>();

    /**
     * Map entre les numeros de series d'appareils et les identifiants d'appareil. Utilisation de ConcurrentHashMap
     * pour avoir acces concurrentiel avec des locks separements (pas par DATA_LOCK).
     */
    private final Map<DeviceSerial, DeviceId> deviceSerialToDeviceIdMap = new ConcurrentHashMap<DeviceSerial, DeviceId>();

    /**
     * Executor qui assure l'ordre d'execution des notifications d'evenement de changement d'etat.
     */
    private final SerialExecutor eventExecutor = new SerializingExecutor(getClass().getSimpleName() + "-EventExecutor");

    /**
     * Liste triee par noms d'appareil historique par heure.
     */
    private volatile ImmutableList<HistoricalDeviceInfo2> sortedDevicesList = null;

    /**
     * Liste des identifiants historiques d'appareils.
     */
    private volatile ImmutableList<DeviceId> sortedDeviceIdList = null;

    /**
     * Map qui associe a chaque nom d'appareil le nombre d'appareils qui ont le meme nom.
     */
    private volatile ImmutableMap<String, Integer> deviceNameToNameCountsMap = null;

    /**
     * Constructeur par defaut.
     */
    public HistoricalDeviceListHelper() {
    }

    /**
     * Constructeur avec une liste initiale d'objet HistoricalDeviceInfo2.
     *
     * @param devices  Liste d'appareils historiques
     */
    public HistoricalDeviceListHelper(Collection<HistoricalDeviceInfo2> devices) {
        // addOrUpdateDevices is final, so this constructor call can never reach a subclass
        // override.
        if (devices != null && !devices.isEmpty()) {
            addOrUpdateDevices(devices);
        }
    }

    /**
     * Efface la liste d'appareils.
     */
    public void clear() {
        // Only the two guarded maps need the lock. The id cache and the three volatile values are
        // reset afterwards without it.
        synchronized (DATA_LOCK) {
            deviceSerialToDeviceNameMap.clear();
            deviceNameToInstancesMap.clear();
        }

        deviceSerialToDeviceIdMap.clear();
        // Null marks a derived value as stale; the matching getter rebuilds it on next access.
        sortedDevicesList = null;
        sortedDeviceIdList = null;
        deviceNameToNameCountsMap = null;
    }

    /**
     * Ajout ou mise a jour d'un appareil.
     *
     * @param device Appareil a ajouter
     */
    public void addOrUpdateDevice(HistoricalDeviceInfo2 device) {
        if (device != null) {
            addOrUpdateDevices(Collections.singletonList(device));
        }
    }

    /**
     * Ajout ou mise a jour d'une liste d'appareils.
     *
     * @param devices  Liste d'appareils a mettre a jour
     */
    public final void addOrUpdateDevices(Collection<HistoricalDeviceInfo2> devices) {
        if (devices != null && !devices.isEmpty()) {
            synchronized (DATA_LOCK) {
                // Devices are applied in the given order. If two entries share a serial, the later
                // one wins.
                for (HistoricalDeviceInfo2 device : devices) {
                    DeviceSerial deviceSerial = device.getDeviceSerial();
                    String deviceName = device.getDeviceSystemName();

                    // put returns the name stored earlier for this serial, or null the first time
                    // the serial is seen.
                    String previousName = deviceSerialToDeviceNameMap.put(deviceSerial, deviceName);
                    // The device was renamed and must leave the group of its old name.
                    if ((previousName != null) && (!previousName.equals(deviceName))) {
                        Map<DeviceSerial, HistoricalDeviceInfo2> previousInstancesMap = deviceNameToInstancesMap.get(previousName);
                        if (previousInstancesMap != null) {
                            previousInstancesMap.remove(deviceSerial);
                            // If exactly one device keeps the old name, it no longer shares that
                            // name. Its cached id, which may carry a timestamp suffix, is dropped
                            // so it is rebuilt from the device.
                            if (previousInstancesMap.size() == 1) {
                                DeviceSerial remainingDeviceSerial = previousInstancesMap.keySet().iterator().next();
                                deviceSerialToDeviceIdMap.remove(remainingDeviceSerial);
                            }
                            // The renamed device's id is recomputed under its new name.
                            deviceSerialToDeviceIdMap.remove(deviceSerial);
                        } else {
                            LOGGER.debug("previousInstancesMap is null for '{}'", previousName);
                        }
                    }

                    Map<DeviceSerial, HistoricalDeviceInfo2> instancesMap = deviceNameToInstancesMap.get(deviceName);
                    if (instancesMap == null) {
                        instancesMap = new LinkedHashMap<DeviceSerial, HistoricalDeviceInfo2>();
                        deviceNameToInstancesMap.put(deviceName, instancesMap);
                    } else {
                        // Joining an existing group can turn a lone device into a duplicate, so
                        // every cached id in the group is dropped. This also covers a plain update
                        // of a device already in the group.
                        for (DeviceSerial existingDevice : instancesMap.keySet()) {
                            deviceSerialToDeviceIdMap.remove(existingDevice);
                        }
                    }

                    // For a serial already in the group, this replaces its entry and keeps its
                    // position in the LinkedHashMap.
                    instancesMap.put(deviceSerial, device);
                }

                // The derived values are invalidated once per batch, not per device.
                sortedDevicesList = null;
                sortedDeviceIdList = null;
                deviceNameToNameCountsMap = null;
            }
        }
    }

    /**
     * Enleve un numero de serie de la liste d'appareils.
     *
     * @param deviceSerial Numero de serie a enlever a la liste
     */
    public void removeDevice(DeviceSerial deviceSerial) {
        if (deviceSerial != null) {
            removeDevices(Collections.singleton(deviceSerial));
        }
    }

    /**
     * Enleve une liste de numero de serie de la liste d'appareils.
     *
     * @param deviceSerials Liste de numero de serie a enlever
     */
    public void removeDevices(Collection<DeviceSerial> deviceSerials) {
        if (deviceSerials != null && !deviceSerials.isEmpty()) {
            synchronized (DATA_LOCK) {
                for (DeviceSerial deviceSerial : deviceSerials) {
                    // The cached id is dropped with the serial. getModifiedDeviceId then finds no
                    // name for it and returns null.
                    deviceSerialToDeviceIdMap.remove(deviceSerial);

                    String deviceName = deviceSerialToDeviceNameMap.remove(deviceSerial);
                    if (deviceName != null) {
                        Map<DeviceSerial, HistoricalDeviceInfo2> instancesMap = deviceNameToInstancesMap.get(deviceName);
                        if (instancesMap != null) {
                            // An emptied name group stays in deviceNameToInstancesMap.
                            // getDeviceNameCountsMap and getLatestDeviceSerial skip empty groups.
                            instancesMap.remove(deviceSerial);
                            if (instancesMap.size() == 1) {
                                DeviceSerial remainingDeviceSerial = instancesMap.keySet().iterator().next();
                                deviceSerialToDeviceIdMap.remove(remainingDeviceSerial);
                            }
                        }
                    }
                }

                sortedDevicesList = null;
                sortedDeviceIdList = null;
                deviceNameToNameCountsMap = null;
            }
        }
    }

    /**
     * Renvoie la liste des appareils historiques triee par nom systeme puis par heure.
     *
     * @return Liste triee d'appareils
     */
    public ImmutableList<HistoricalDeviceInfo2> getSortedDevicesList() {
        // Fast path reads the volatile field without locking. The list is rebuilt under DATA_LOCK
        // only after an invalidation.
        ImmutableList<HistoricalDeviceInfo2> result = sortedDevicesList;
        if (result == null) {
            synchronized (DATA_LOCK) {
                // This local builder shadows the field; the field is assigned through this. below.
                ImmutableListBuilder<HistoricalDeviceInfo2> sortedDevicesList = new ImmutableListBuilder<HistoricalDeviceInfo2>();

                for (Map<DeviceSerial, HistoricalDeviceInfo2> deviceSerialToInfoMap : deviceNameToInstancesMap.values()) {
                    sortedDevicesList.addAll(deviceSerialToInfoMap.values());
                }

                if (!sortedDevicesList.isEmpty()) {
                    // NAME_TIMESTAMP_COMPARATOR decides the final order, so the grouping order of
                    // deviceNameToInstancesMap does not show in the result.
                    Collections.sort(sortedDevicesList, NAME_TIMESTAMP_COMPARATOR);
                    result = sortedDevicesList.freeze();
                } else {
                    // An empty store yields the shared empty list from CollectionUtils.
                    result = CollectionUtils.emptyImmutableList();
                }
                this.sortedDevicesList = result;
            }
        }

        return result;
    }

    /**
     * Renvoie vrai si la liste contient plusieurs appareils avec le meme nom.
     *
     * @param deviceName   Nom de appareil systeme
     * @return Si la map des numeros de serie contient plus d'un element
     */
    private boolean hasMultipleDeviceSerials(String deviceName) {
        boolean hasMultipleDeviceSerials;
        // The lock is reentrant, so this also works when called from getModifiedDeviceId, which
        // already holds DATA_LOCK.
        synchronized (DATA_LOCK) {
            Map<DeviceSerial, HistoricalDeviceInfo2> instancesMap = deviceNameToInstancesMap.get(deviceName);
            hasMultipleDeviceSerials = (instancesMap != null && instancesMap.size() > 1);
        }
        return hasMultipleDeviceSerials;
    }

    /**
     * Renvoie l'identifiant horodate d'un appareil historique.
     *
     * @param device   Appareil dont on veut l'identifiant
     * @return L'identifiant dont les noms sont suffixes par l'heure de l'appareil
     */
    public static DeviceId getTimestampDeviceId(HistoricalDeviceInfo2 device) {
        ValidationUtils.checkNull(device);

        DeviceSerial deviceSerial = device.getDeviceSerial();
        long timestamp = device.getTimestamp();

        // Example: system name "R1" becomes "R1 [t]" and the host name gets the same " [t]"
        // suffix. Here t is the timestamp formatted by Formats.getDeviceSerialTimestampFormat();
        // the serial is kept unchanged.
        String timestampString = " ["
            + Formats.getDeviceSerialTimestampFormat().format(timestamp) + "]";

        return new DeviceId(
                deviceSerial,
                device.getDeviceSystemName() + timestampString,
                device.getDeviceHostName() + timestampString);
    }

    /**
     * Renvoie l'identifiant modifie d'un appareil.
     *
     * @param deviceSerial Numero de serie de l'appareil
     * @return L'identifiant modifie
     */
    public DeviceId getModifiedDeviceId(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        // A cache hit needs no lock. A miss computes the id under DATA_LOCK and stores it.
        DeviceId deviceId = deviceSerialToDeviceIdMap.get(deviceSerial);
        if (deviceId == null) {
            synchronized (DATA_LOCK) {
                String deviceName = deviceSerialToDeviceNameMap.get(deviceSerial);
                if (deviceName != null) {
                    Map<DeviceSerial, HistoricalDeviceInfo2> instancesMap = deviceNameToInstancesMap.get(deviceName);
                    if (instancesMap != null) {
                        HistoricalDeviceInfo2 device = instancesMap.get(deviceSerial);
                        if (device != null) {
                            // S'il y a plusieurs appareils avec le meme nom, l'identifiant est base sur l'heure
                            if (hasMultipleDeviceSerials(deviceName)) {
                                deviceId = getTimestampDeviceId(device);
                            } else {
                                deviceId = device.getDeviceId();
                            }

                            // The id stays cached until addOrUpdateDevices, removeDevices or clear
                            // drops it.
                            deviceSerialToDeviceIdMap.put(deviceSerial, deviceId);
                        }
                    }
                }
            }
        }

        return deviceId;
    }

    /**
     * Renvoie une liste d'identifiants modifies d'appareils historique.
     *
     * @return La liste d'identifiants modifies
     */
    public ImmutableList<DeviceId> getSortedDeviceIdList() {
        ImmutableList<DeviceId> result = sortedDeviceIdList;
        if (result == null) {
            synchronized (DATA_LOCK) {
                // Built from the sorted device list, so there is one id per device in the same
                // order.
                List<HistoricalDeviceInfo2> sortedDevicesList = getSortedDevicesList();
                if (!sortedDevicesList.isEmpty()) {
                    ImmutableListBuilder<DeviceId> deviceIdList = new ImmutableListBuilder<DeviceId>();

                    for (HistoricalDeviceInfo2 device : sortedDevicesList) {
                        DeviceSerial deviceSerial = device.getDeviceSerial();
                        DeviceId deviceId = getModifiedDeviceId(deviceSerial);
                        deviceIdList.add(deviceId);
                    }

                    result = deviceIdList.freeze();
                } else {
                    result = CollectionUtils.emptyImmutableList();
                }
                sortedDeviceIdList = result;
            }
        }
        return result;
    }

    /**
     * Nombre d'instance d'un nom d'appareil particulier.
     *
     * @return La map des noms d'appareil
     */
    public ImmutableMap<String, Integer> getDeviceNameCountsMap() {
        // Same lazy rebuild under DATA_LOCK as getSortedDevicesList.
        ImmutableMap<String, Integer> result = deviceNameToNameCountsMap;
        if (result == null) {
            synchronized (DATA_LOCK) {
                ImmutableMapBuilder<String, Integer> deviceNameCountsMap = new ImmutableMapBuilder<String, Integer>(true);

                for (Map.Entry<String, Map<DeviceSerial, HistoricalDeviceInfo2>> entry : deviceNameToInstancesMap.entrySet()) {
                    String deviceName = entry.getKey();
                    Map<DeviceSerial, HistoricalDeviceInfo2> instancesMap = entry.getValue();
                    // Groups emptied by removeDevices are skipped, so every count in the map is at
                    // least 1.
                    if (instancesMap != null && !instancesMap.isEmpty()) {
                        deviceNameCountsMap.put(deviceName, instancesMap.size());
                    }
                }

                result = deviceNameCountsMap.freeze();
                deviceNameToNameCountsMap = result;
            }
        }

        return result;
    }

    /**
     * Renvoie le dernier, en termes d'horodatage, numero de serie (device serial) 
     * d'une instance d'appareil qui a le meme nom.
     *
     * @param deviceName   Nom d'appareil
     * @return Le denier numero de serie d'un appareil
     */
    public DeviceSerial getLatestDeviceSerial(String deviceName) {
        ValidationUtils.checkNull(deviceName);

        DeviceSerial latestDeviceSerial = null;

        synchronized (DATA_LOCK) {
            Map<DeviceSerial, HistoricalDeviceInfo2> instancesMap = deviceNameToInstancesMap.get(deviceName);
            // An unknown name or an emptied group returns null.
            if (instancesMap != null && !instancesMap.isEmpty()) {
                // Picks the instance with the highest timestamp among those sharing this name.
                HistoricalDeviceInfo2 latestDevice = Collections.max(instancesMap.values(), new Comparator<HistoricalDeviceInfo2>() {
                    @Override
                    public int compare(HistoricalDeviceInfo2 o1, HistoricalDeviceInfo2 o2) {
                        return Long.compare(o1.getTimestamp(), o2.getTimestamp());
                    }
                });

                latestDeviceSerial = latestDevice.getDeviceSerial();
            }
        }

        return latestDeviceSerial;
    }

    /**
     * Only the added or updated devices of the event are applied here; its removal sets are not
     * read.
     */
    @Override
    public void stateChanged(final HistoricalDeviceInfoStateChangedEvent event) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HistoricalDeviceInfoStateChangeResult result = event.getStateChangeResult();

                Map<DeviceSerial, HistoricalDeviceInfo2> devicesMap = result.getAddedOrUpdatedHistoricalDevicesMap();
                addOrUpdateDevices(devicesMap.values());
            }
        };

        // The serial executor runs these updates one at a time, in the order the events arrive.
        eventExecutor.execute(runnable);
    }
}
