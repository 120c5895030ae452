/*
 * Extends the SNMP4J session class with a thread-safe map from IP address string to the engine ID
 * learned for it. Callers fill, query and clear the map by address, or search it by engine ID.
 */
package com.melritix.lanet.server.core.snmp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.MessageDispatcher;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.smi.OctetString;

public class LiveActionSnmp extends Snmp{
    /**
     * As a ConcurrentHashMap it rejects null addresses and null engine IDs. Several addresses may
     * map to the same engine ID.
     */
    private Map<String, OctetString> addressToEngineIdMap = new ConcurrentHashMap<>();

    public LiveActionSnmp(MessageDispatcher dispatcher,
                          TransportMapping transportMapping) {
        super(dispatcher, transportMapping);
    }

    public LiveActionSnmp(TransportMapping transportMapping) {
        super(transportMapping);
    }

    public OctetString getEngineId(String ipAddress){
        return addressToEngineIdMap.get(ipAddress);
    }

    public void addEngineId(String ipAddress, OctetString engineId){
        addressToEngineIdMap.put(ipAddress, engineId);
    }

    /**
     * Scans every stored value, so its cost grows with the number of cached addresses.
     */
    public boolean containsEngineId(OctetString engineId){
        return addressToEngineIdMap.containsValue(engineId);
    }

    /**
     * Returns a new list, empty when no address has this engine ID; a null engine ID is rejected
     * up front.
     */
    public List<String> getAddressesWithEngineID(OctetString engineId){
        if(engineId == null){
            throw new IllegalArgumentException("engineId is null");
        }
        List<String> list = new ArrayList<>();
        for(Map.Entry<String, OctetString> e : addressToEngineIdMap.entrySet()){
            if(engineId.equals(e.getValue())){
                list.add(e.getKey());
            }
        }
        return list;
    }

    public void removeCachedEngineId(String ipAddress){
        addressToEngineIdMap.remove(ipAddress);
    }
}
