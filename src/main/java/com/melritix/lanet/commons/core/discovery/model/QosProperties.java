/*
 * Holds QoS-related state for a device as an immutable value: CEF and NBAR flags, two lists of
 * NBAR interface names, a map from interface name to Interface, and a separate nbarList of
 * interface names. Changes go through with-methods that call the full constructor with the new
 * value and everything else copied from the current instance. Per-interface queries read the map
 * for CEF status and nbarList for NBAR status, not the nbarEnabledInterfaces list.
 */
package com.melritix.lanet.commons.core.discovery.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public class QosProperties implements Serializable {

    private final boolean enableCef;
    private final boolean enableNbarSuccessful;
    private final List<String> nbarEnabledInterfaces;
    private final List<String> nbarPreviouslyEnabledInterfaces;
    /**
     * Keyed by interface name. Only isInterCefEnabled reads it, directly or through
     * hasSelectedNoCefInterface, and it has no getter.
     */
    private final Map<String, Interface> interfaceMap;
    /**
     * Grows one name at a time through withNbarInterface and is read only by isInterNBarEnabled;
     * it is separate from nbarEnabledInterfaces.
     */
    private final List<String> nbarList;

    public QosProperties() {
        enableCef = false;
        enableNbarSuccessful = false;
        nbarEnabledInterfaces = Collections.emptyList();
        nbarPreviouslyEnabledInterfaces = Collections.emptyList();
        interfaceMap = Collections.emptyMap();
        nbarList = Collections.emptyList();
    }

    /**
     * The lists and the map go through CollectionUtils on every call, including the re-passes from
     * the with-methods.
     */
    public QosProperties(
            final boolean enableCef,
            final boolean enableNbarSuccessful,
            final List<String> nbarEnabledInterfaces,
            final List<String> nbarPreviouslyEnabledInterfaces,
            final Map<String, Interface> interfaceMap,
            final List<String> nbarList
    ) {
        this.enableCef = enableCef;
        this.enableNbarSuccessful = enableNbarSuccessful;
        this.nbarEnabledInterfaces = CollectionUtils.toImmutableList(nbarEnabledInterfaces);
        this.nbarPreviouslyEnabledInterfaces = CollectionUtils.toImmutableList(nbarPreviouslyEnabledInterfaces);
        this.interfaceMap = CollectionUtils.toImmutableMap(interfaceMap);
        this.nbarList = CollectionUtils.toImmutableList(nbarList);
    }

    public boolean isEnableNbarSuccessful() {
        return enableNbarSuccessful;
    }

    public QosProperties withEnableNbarSuccessful(final boolean enableNbarSuccessful) {
        return new QosProperties(
                enableCef, enableNbarSuccessful, nbarEnabledInterfaces,
                nbarPreviouslyEnabledInterfaces, interfaceMap, nbarList
        );
    }

    public QosProperties withEnableCef(final boolean enableCef) {
        return new QosProperties(
                enableCef, enableNbarSuccessful, nbarEnabledInterfaces,
                nbarPreviouslyEnabledInterfaces, interfaceMap, nbarList
        );
    }

    public boolean isEnableCef() {
        return enableCef;
    }

    public QosProperties withInterfaceMap(final Map<String, Interface> interfaceMap) {
        ValidationUtils.checkNull(interfaceMap);

        return new QosProperties(
                enableCef, enableNbarSuccessful, nbarEnabledInterfaces,
                nbarPreviouslyEnabledInterfaces, interfaceMap, nbarList
        );
    }

    /**
     * Returns true only when the name is a key and that Interface reports isNoCef false. For
     * example, a map without the name gives false, so unknown interfaces count as not CEF-enabled.
     */
    public boolean isInterCefEnabled(final String interfaceName) {
        if (interfaceMap == null) {
            return false;
        }

        if (!interfaceMap.containsKey(interfaceName)) {
            return false;
        }

        return !interfaceMap.get(interfaceName).isNoCef();
    }

    /**
     * Appends to a new ArrayList built from the current nbarList, then builds a new instance.
     * There is no duplicate check, so adding the same name twice stores it twice, and
     * isInterNBarEnabled still reports true.
     */
    public QosProperties withNbarInterface(final String interfaceName) {
        final List<String> newNbarList = new ArrayList<>(nbarList);
        newNbarList.add(interfaceName);
        return new QosProperties(
                enableCef, enableNbarSuccessful, nbarEnabledInterfaces,
                nbarPreviouslyEnabledInterfaces, interfaceMap, newNbarList
        );
    }

    public boolean isInterNBarEnabled(final String interfaceName) {
        if (nbarList == null) {
            return false;
        }

        return nbarList.contains(interfaceName);
    }

    /**
     * Stops at the first name that isInterCefEnabled rejects, including names missing from the
     * map; an empty selection returns false.
     */
    public boolean hasSelectedNoCefInterface(final List<String> selectedInterfaces) {
        for (final String name : selectedInterfaces) {
            if (!isInterCefEnabled(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a snapshot copy that callers cannot modify, like getNbarPreviouslyEnabledInterfaces.
     */
    public List<String> getNbarEnabledInterfaces() {
        return Collections.unmodifiableList(new ArrayList<>(nbarEnabledInterfaces));
    }

    public QosProperties withNbarEnabledInterfaces(final List<String> nbarEnabledInterfaces) {
        ValidationUtils.checkNull(nbarEnabledInterfaces);

        return new QosProperties(
                enableCef, enableNbarSuccessful, nbarEnabledInterfaces,
                nbarPreviouslyEnabledInterfaces, interfaceMap, nbarList
        );
    }

    public List<String> getNbarPreviouslyEnabledInterfaces() {
        return Collections.unmodifiableList(new ArrayList<>(nbarPreviouslyEnabledInterfaces));
    }

    public QosProperties withNbarPreviouslyEnabledInterfaces(final List<String> nbarPreviouslyEnabledInterfaces) {
        ValidationUtils.checkNull(nbarPreviouslyEnabledInterfaces);

        return new QosProperties(
                enableCef, enableNbarSuccessful, nbarEnabledInterfaces,
                nbarPreviouslyEnabledInterfaces, interfaceMap, nbarList
        );
    }
}
