package com.melritix.lanet.commons.core.devicestore;

import cern.colt.map.OpenIntIntHashMap;
import cern.colt.map.OpenIntObjectHashMap;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Classe utilitaire pour manipuler les informations d'interfaces.
 */
public class InterfaceInfoHelper {

    public static final String INTERFACE_HISTORY = "INTERFACE_HISTORY";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Renvoie les adresses IP des interfaces d'appareil
     *
     * @param interfaceInfoMap   Information sur les interfaces d'un appareil
     * @return Liste d'adresse IP d'une map
     */
    public static Set<IpAddress> getInterfaceIpAddressSet(InterfaceInfoMap interfaceInfoMap) {
        Set<IpAddress> ipAddressSet = new HashSet<IpAddress>();

        if (interfaceInfoMap != null) {
            // Pour chaque InterfaceInfo, on ajoute son adresse IP a la liste globale
            for (Map.Entry<Integer, ? extends InterfaceInfo> entry : interfaceInfoMap.entrySet()) {
                // L'adressage IP peut etre absent
                if (entry.getValue() != null && entry.getValue().getIpAddress() != null) {
                    // The result is a set, so interfaces sharing an address contribute it once.
                    ipAddressSet.add(entry.getValue().getIpAddress());
                }
            }
        }

        return ipAddressSet;
    }

    /**
     * Renvoie les adresses IP des interfaces d'appareil
     *
     * @param interfaceInfoMap   Informations sur les interfaces
     * @return Map d'adresse IP (format int) pour une map d'interfaces particuliere
     */
    public static OpenIntIntHashMap getInterfaceIpAddressIntSet(InterfaceInfoMap interfaceInfoMap) {
        // Used as an int set: keys are IPv4 values and the stored 0 carries no meaning. Duplicate
        // addresses collapse to one key.
        OpenIntIntHashMap ipAddressSet = new OpenIntIntHashMap();

        if (interfaceInfoMap != null) {
            // Pour chaque InterfaceInfo, on ajoute son adresse IP a la liste globale
            for (Map.Entry<Integer, ? extends InterfaceInfo> entry : interfaceInfoMap.entrySet()) {
                // L'adressage IP peut etre absent
                if (entry.getValue() != null && entry.getValue().getIpAddressString() != null) {

                    // Si l'adresse ip n'est pas valide le retour sera null
                    Ipv4Address ipAddress = Ipv4Address.tryParse(entry.getValue().getIpAddressString());
                    // An unparseable address string is skipped rather than stopping the loop.
                    if (ipAddress != null) {
                        ipAddressSet.put(ipAddress.getValue(), 0);
                    }
                }
            }
        }

        return ipAddressSet;
    }

    /**
     * Converti une map d'information sur l'interface en un map qui utilise un entier.
     *
     * @param interfaceInfoMap   Informations sur les interfaces
     * @return Map d'information sur l'interface (format int)
     */
    public static OpenIntObjectHashMap converToIntInterfaceInfoMap(InterfaceInfoMap interfaceInfoMap) {
        OpenIntObjectHashMap longMap = new OpenIntObjectHashMap();

        if (interfaceInfoMap != null) {
            try {
                for (Map.Entry<Integer, ? extends InterfaceInfo> entry : interfaceInfoMap.entrySet()) {
                    longMap.put(entry.getKey().intValue(), entry.getValue());
                }
            } catch (NumberFormatException e) {
                LOGGER.error("could not convert map", e);
            }
        }

        return longMap;
    }

    /**
     * Renvoie l'index d'interface normalise.
     *
     * @param interfaceIndex       Index d'interface a modifier
     * @param interfaceIpAddresses Adresses IP des interfaces
     * @param interfaceInfoMap     Information des interfaces
     * @param ipAddress            Adresse IP
     * @return L'index associe a l'interface
     */
    public static int getInterfaceIndex(int interfaceIndex,
                                        OpenIntIntHashMap interfaceIpAddresses,
                                        OpenIntObjectHashMap interfaceInfoMap,
                                        int ipAddress) {
        // 0 is the result for every case mapped to the Null0 interface.
        int returnInterfaceIndex = 0;

        // Une adresse IP destinee ou en provenance d'un appareil
        if (interfaceIpAddresses.containsKey(ipAddress)) {
            // An address found in interfaceIpAddresses gives Integer.MAX_VALUE whatever
            // interfaceIndex is. Example: index 5 with such an address gives Integer.MAX_VALUE.
            // With any other address it gives 5, or 0 if interface 5 is named "Null0".
            returnInterfaceIndex = Integer.MAX_VALUE;
        } else if (interfaceIndex == -1) {
            // L'index d'interface -1 est invalide, mapping a null0
            LOGGER.info("Mapping invalid interface index -1 to Null0 interface");
        } else if (interfaceIndex == 0) {
            // L'index d'interface est deja 0
        } else {
            // Interface particuliere
            InterfaceInfo interfaceInfo = (InterfaceInfo) interfaceInfoMap.get(interfaceIndex);
            // An index missing from interfaceInfoMap keeps its value. Only an interface named
            // exactly "Null0" is mapped to 0.
            if ((interfaceInfo != null) && ("Null0".equals(interfaceInfo.getInterfaceName()))) {
                // L'etiquette de l'interface est null0, mapping a null0
            } else {
                // Sinon on ne touche pas a l'index d'interface
                returnInterfaceIndex = interfaceIndex;
            }
        }

        return returnInterfaceIndex;
    }

    /**
     * Renvoie vrai si les informations d'interface ont change entre deux instances de maps.
     *
     * @param existingMap  Map existante
     * @param newMap       Nouvelle map
     * @return Si les map ont ete modifiees
     */
    public static boolean hasChanged(InterfaceInfoMap existingMap, InterfaceInfoMap newMap) {
        // Only keys of newMap are walked. A new index, or a changed name, address or mask, counts
        // as a change; an index present only in existingMap does not.
        boolean hasChanged = false;

        for (Map.Entry<Integer, ? extends InterfaceInfo> entry : newMap.entrySet()) {
            if (!existingMap.containsKey(entry.getKey())) {
                hasChanged = true;
                break;
            } else {
                if (!existingMap.containsKey(entry.getKey())) {
                    continue;
                }

                InterfaceInfo existingInfo = existingMap.get(entry.getKey());
                InterfaceInfo newInfo = entry.getValue();

                // Each field is compared with hasChanged(String, String), so null and the text
                // "null" count as equal.
                if (hasChanged(existingInfo.getInterfaceName(), newInfo.getInterfaceName())
                    || hasChanged(existingInfo.getIpAddressString(), newInfo.getIpAddressString())
                    || hasChanged(existingInfo.getSubnetMaskString(), newInfo.getSubnetMaskString())) {
                    hasChanged = true;
                    break;
                }
            }
        }

        return hasChanged;
    }

    /**
     * Renvoie vrai si l'etat d'une valeur est change.
     *
     * @param initialValue Valeur initiale
     * @param newValue     Nouvelle valeur
     * @return Si les deux sont differentes
     */
    public static boolean hasChanged(String initialValue, String newValue) {
        // La chaine "null" est traitee comme une valeur absente
        if ("null".equals(initialValue)) {
            initialValue = null;
        }

        if ("null".equals(newValue)) {
            newValue = null;
        }

        // Examples: ("null", null) and (null, "null") are unchanged; (null, "eth0") and ("eth0",
        // "eth1") are changed.
        if ((initialValue == null && newValue != null) || (newValue == null && initialValue != null)) {
            return true;
        } else if (initialValue != null && !initialValue.equals(newValue)) {
            return true;
        }

        return false;
    }
}
