// Stand-in for com.snmp4j.smi.util.MemRepositoryDriver from SNMP4J-SMI (commercial, served by no
// public Maven repository): keeps compiled MIB modules in memory, each as its object names and OIDs.
package com.snmp4j.smi.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemRepositoryDriver {

    private final Map<String, Map<String, int[]>> modules = new LinkedHashMap<>();

    public synchronized void store(String moduleName, Map<String, int[]> objects) {
        modules.put(moduleName, Collections.unmodifiableMap(new LinkedHashMap<>(objects)));
    }

    public synchronized boolean remove(String moduleName) {
        return modules.remove(moduleName) != null;
    }

    public synchronized boolean contains(String moduleName) {
        return modules.containsKey(moduleName);
    }

    public synchronized Map<String, int[]> get(String moduleName) {
        return modules.get(moduleName);
    }

    public synchronized List<String> getModuleNames() {
        return new ArrayList<>(modules.keySet());
    }
}
