/*
 * Keeps an in-memory table from network addresses to host properties (a display name and a
 * blacklist flag), along with a reverse index from names to addresses and a precomputed set of
 * blacklisted IP ranges. Callers read names, subnets and blacklist status, and edit the table in
 * batches through performChanges, which applies the edits, rebuilds the blacklist set, notifies
 * listeners and writes the table to the XML file. Name lookups can consult pluggable IpMapping
 * providers, filtered by types chosen from client preferences, and then fall back to the most
 * specific named subnet that contains the address. Most public calls run between acquire and
 * release of a shutdown synchronizer and throw IllegalStateException when acquire fails;
 * addMapping, removeMapping, getMatchedTypes, syncListeners and shutdown do not.
 */
package com.melritix.lanet.server.core.ip.properties;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressAddBlacklistOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressAddMappingOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressChangeMappingOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesFileUtils;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertyChangeOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressRemoveBlacklistOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressRemoveMappingOp;
import com.melritix.lanet.commons.core.ip.properties.mapping.DefaultIpMapping;
import com.melritix.lanet.commons.core.ip.properties.mapping.IpMapping;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpAddressSet;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.util.HostProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread safety rests on three mechanisms. The two maps are concurrent. The per-name address lists
 * are read and changed only under this object's monitor. The list of IpMapping providers has its
 * own monitor.
 */
@ThreadSafe
public class IpAddressPropertiesImpl implements IpAddressProperties {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Primary store, keyed by address. Lookups in this class scan entrySet and compare with equals
     * rather than calling get, so a match depends only on MappingAddress.equals.
     */
    private final Map<MappingAddress, HostProperties> addressToHostMap = new ConcurrentHashMap<>();
    /**
     * Reverse index from a common name to every address carrying it. The lists are plain
     * ArrayLists, so each read or change of a list happens under synchronized(this).
     */
    private final Map<String, List<MappingAddress>> nameToAddressMap = new ConcurrentHashMap<>();
    private final File ipAddressPropertiesFile;
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final EventDispatcher<IpAddressPropertiesChangeListener> eventDispatcher;
    /**
     * Snapshot of all blacklisted IP ranges, rebuilt from addressToHostMap after each change. It
     * is volatile so that readers see the whole new set without locking.
     */
    private volatile IpAddressSet blacklistAddressSet;
    private final ClientPreferences clientPreferences;
    /**
     * Providers ordered by priority index, guarded by synchronized(ipMappings); getMapping returns
     * the first supported provider that matches.
     */
    private final List<IpMapping> ipMappings;
    /**
     * Stays null until generateSupportedTypes runs, which both constructors do before returning.
     */
    private volatile Set<IpMapping.Type> supportedTypes = null;

    /**
     * File-backed mode. There are no client preferences, so supportedTypes ends up empty,
     * getMapping always returns null, and names come only from the table and its subnets.
     */
    public IpAddressPropertiesImpl(File ipAddressPropertiesFile) {
        this.eventDispatcher = EventDispatcher.makeDispatcher(IpAddressPropertiesChangeListener.class);
        this.ipAddressPropertiesFile = ipAddressPropertiesFile;
        this.ipMappings = new ArrayList<>();
        this.clientPreferences = null;

        // Starts empty so that if creating or loading the file throws, the store is filled from
        // this empty map and begins with no entries.
        Map<MappingAddress, HostProperties> newAddressToHostMap = new HashMap<>();
        try {
            if (!ipAddressPropertiesFile.exists()) {
                ipAddressPropertiesFile.createNewFile();
            }
            newAddressToHostMap = IpAddressPropertiesFileUtils.loadXMLFile(ipAddressPropertiesFile);
            for (Map.Entry<MappingAddress, HostProperties> e : newAddressToHostMap.entrySet()) {
                String commonName = e.getValue().getCommonName();
                // Only non-null names are indexed. An empty name is indexed only when the entry is
                // blacklisted, so a blacklisted entry with no name shows up under the "" key in
                // getAllCommonNames.
                if (commonName != null && (commonName.length() > 0 || e.getValue().isBlacklisted())) {
                    addToNameMap(commonName, e.getKey());
                }
            }
        } catch (IOException ioe) {
            LOGGER.error("Unable to load XML file", ioe);
        }

        // Built in a local map first and copied in one step, then the blacklist snapshot is
        // derived from the filled store.
        addressToHostMap.putAll(newAddressToHostMap);
        this.blacklistAddressSet = makeBlacklistAddressSet(addressToHostMap);
        generateSupportedTypes();
    }

    /**
     * Client mode. The file is an empty path, so the exists() checks in performChanges and
     * loadFile decide whether edits reach disk. Listener events are dispatched through the EDT
     * executor.
     */
    public IpAddressPropertiesImpl(ClientPreferences clientPreferences) {
        ValidationUtils.checkNull(clientPreferences);
        this.ipAddressPropertiesFile = new File("");
        this.eventDispatcher = EventDispatcher.makeDispatcher(IpAddressPropertiesChangeListener.class, SerialExecutors.EDT_EXECUTOR);
        this.ipMappings = new ArrayList<>();

        this.clientPreferences = clientPreferences;
        synchronized (ipMappings) {
            // A DefaultIpMapping is always registered in this mode. Its type must still be in
            // supportedTypes before getMapping will pick it.
            ipMappings.add(new DefaultIpMapping());
        }
        // This runs before the listener is registered so that supportedTypes is set even if the
        // preference never changes.
        generateSupportedTypes();
        this.clientPreferences.addGeneralPreferencesListener(new PreferenceChangeListener() {
            @Override
            public void preferenceChange(PreferenceChangeEvent evt) {
                // Only the "useVsomMapping" key triggers this, so supportedTypes follows that flag
                // without a restart.
                generateSupportedTypes();
            }
        }, "useVsomMapping");

        // Client mode loads no table, so the snapshot starts empty.
        this.blacklistAddressSet = makeBlacklistAddressSet(new HashMap<MappingAddress, HostProperties>());
    }

    /**
     * Removes the name from one address. If the entry was blacklisted, it is put back with an
     * empty name so the blacklist flag survives; otherwise the entry is dropped. The address is
     * then removed from its old name's index list. The blacklist snapshot is not rebuilt here;
     * performChanges rebuilds it after the whole batch.
     */
    private void clearCommonName(MappingAddress address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        for (Map.Entry<MappingAddress, HostProperties> entry : addressToHostMap.entrySet()) {
            MappingAddress key = entry.getKey();
            if (!entry.getKey().equals(address)) {
                continue;
            }
            HostProperties oldProperties = entry.getValue();
            String oldName = oldProperties.getCommonName();
            // The entry is removed before the blacklisted replacement is put, so the key briefly
            // has no value. The caller's monitor (performChanges is synchronized) is not held by
            // readers of addressToHostMap.
            addressToHostMap.remove(key);
            if (oldProperties.isBlacklisted()) {
                addressToHostMap.put(key, new HostProperties(key.format(), "", true));
            }

            if (oldName != null) {
                synchronized (this) {
                    List<MappingAddress> addressList = nameToAddressMap.get(oldName);
                    if (addressList != null) {
                        // A single-element list is removed as a whole, which deletes the name from
                        // getAllCommonNames rather than leaving an empty list behind.
                        if (addressList.size() == 1) {
                            nameToAddressMap.remove(oldName);
                        } else {
                            addressList.remove(key);
                        }
                        return;
                    }
                }
                return;
            }

            break;
        }
    }

    @Override
    public String getCommonName(MappingAddress address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            // Resolution can fall through several sources: the exact entry, the IpMapping
            // providers, then containing subnets. See getResolvedCommonName.
            return getResolvedCommonName(address);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<MappingAddress> getIpMappingSubnets(MappingAddress address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            List<MappingAddress> subnets = new ArrayList<>();

            if (address.hasIpAddress()) {
                for (Map.Entry<MappingAddress, HostProperties> entry : addressToHostMap.entrySet()) {
                    if (entry.getValue().getCommonName() != null
                            && entry.getValue().getCommonName().length() > 0
                            && entry.getKey().getIpAddress() != null) {
                        try {
                            // Only keys formatted as four dot-separated groups of one to three
                            // digits, a slash, and a prefix length from 1 to 32 count as subnets
                            // here. Plain single addresses are skipped.
                            Validator<String> cidrOnlyReg = new RegexValidator("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\/([1-9]|([12][0-9])|(3[012]))");
                            if (cidrOnlyReg.validate(entry.getKey().format())) {
                                if (entry.getKey().getIpAddress().contains(address.getIpAddress())) {
                                    addToSubnetList(subnets, entry.getKey());
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.error("", e);
                        }
                    }
                }
            }

            return subnets;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<MappingAddress> getBlacklistedSubnets(MappingAddress address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            List<MappingAddress> subnets = new ArrayList<>();

            if (address.hasIpAddress()) {
                for (Map.Entry<MappingAddress, HostProperties> entry : addressToHostMap.entrySet()) {
                    if (entry.getValue().isBlacklisted() && entry.getKey().hasIpAddress()) {
                        try {
                            Validator<String> cidrOnlyReg = new RegexValidator("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\/([1-9]|([12][0-9])|(3[012]))");
                            if (cidrOnlyReg.validate(entry.getKey().format())) {
                                if (entry.getKey().getIpAddress().contains(address.getIpAddress())) {
                                    addToSubnetList(subnets, entry.getKey());
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.error("", e);
                        }
                    }
                }
            }

            return subnets;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Keeps the list sorted by mask bits from high to low, with entries that have no IP part at
     * the end. For example, inserting /20 into [/24, /16] counts /24 (24 >= 20), stops at /16, and
     * inserts at index 1, giving [/24, /20, /16]. Equal masks keep their arrival order.
     */
    private static void addToSubnetList(List<MappingAddress> subnetListToAddTo, MappingAddress addressToAdd) {
        if (!addressToAdd.hasIpAddress()) {
            // Entries without an IP part are appended at the end, after every IP entry.
            subnetListToAddTo.add(addressToAdd);
            return;
        }

        int toAddMask = addressToAdd.getIpAddress().getMaskBits();
        int listPosition = 0;
        for (MappingAddress currAddress : subnetListToAddTo) {
            if (!currAddress.hasIpAddress()) {
                // The scan stops at the first entry without an IP part, so IP entries always land
                // before that trailing group.
                break;
            }

            int currMask = currAddress.getIpAddress().getMaskBits();
            if (currMask < toAddMask) {
                break;
            }
            listPosition++;
        }
        subnetListToAddTo.add(listPosition, addressToAdd);
    }

    @Override
    public boolean isBlacklisted(MappingAddress address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            if (address.hasIpAddress()) {
                IpAddressRange addressRange = address.getIpAddress();
                // A single address is answered from the precomputed set without scanning. Only a
                // real range needs the loop below, which looks for one blacklisted range that
                // contains the whole queried range.
                if (!addressRange.isRange()) {
                    return blacklistAddressSet.contains(addressRange.getValue());
                }

                for (Map.Entry<MappingAddress, HostProperties> entry : addressToHostMap.entrySet()) {
                    if (entry.getValue().isBlacklisted()) {
                        IpAddressRange blacklistedRange = entry.getKey().getIpAddress();
                        if (blacklistedRange != null) {
                            try {
                                if (blacklistedRange.contains(addressRange)) {
                                    return true;
                                }
                            } catch (Exception e) {
                                LOGGER.error("", e);
                            }
                        }
                    }
                }
            }

            return false;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public boolean isBlacklisted(IpAddress address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            // Reads the volatile snapshot, so the answer reflects the last completed rebuild, not
            // an edit still in progress.
            return blacklistAddressSet.contains(address);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public IpAddressSet getBlacklist() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            return this.blacklistAddressSet;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Resolution order in client mode: an exact entry with a non-empty name wins, but only when
     * "useIpMapping" is on. Otherwise the first supported provider that matches supplies the name.
     * If no provider matches and "useIpMapping" is off, the result is null. In file mode, both
     * steps are skipped.
     */
    private String getResolvedCommonName(MappingAddress address) {
        HostProperties properties = null;
        for (Map.Entry<MappingAddress, HostProperties> entry : addressToHostMap.entrySet()) {
            if (entry.getKey().equals(address)) {
                properties = entry.getValue();
                break;
            }
        }

        if (clientPreferences != null) {
            boolean useIpMappings = clientPreferences.getGeneralBooleanPreference("useIpMapping");
            if (properties != null) {
                if (properties.getCommonName() != null && !properties.getCommonName().isEmpty() && useIpMappings) {
                    return properties.getCommonName();
                }
            }

            IpMapping mapping = getMapping(address);
            if (mapping != null) {
                // A provider's answer is returned even if it is null, so the subnet fallback below
                // is not tried once a provider matches.
                return mapping.getCommonName(address);
            } else if (!useIpMappings) {
                return null;
            }
        }

        if (address.hasIpAddress()) {
            MappingAddress mostPreciseSubnet = null;
            for (Map.Entry<MappingAddress, HostProperties> entry : addressToHostMap.entrySet()) {
                if (entry.getKey().getIpAddress() != null) {
                    try {
                        if (entry.getKey().getIpAddress().contains(address.getIpAddress()) && entry.getValue().getCommonName() != null
                                && !entry.getValue().getCommonName().isEmpty()) {
                            if (mostPreciseSubnet == null
                                    || mostPreciseSubnet.getIpAddress().getMaskBits() < entry.getKey().getIpAddress().getMaskBits()) {
                                mostPreciseSubnet = entry.getKey();
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("", e);
                    }
                }
            }
            if (mostPreciseSubnet != null) {
                // The entry is looked up again with get because only the key was kept. The name
                // was checked to be non-empty when the key was chosen.
                String commonName = addressToHostMap.get(mostPreciseSubnet).getCommonName();
                if (commonName != null && !commonName.isEmpty()) {
                    return commonName;
                }
            }
        }

        return null;
    }

    /**
     * Replaces the entry with the flag changed and the name kept. When clearing the flag on an
     * entry with no name, the entry is dropped entirely. An unknown address gets a new entry with
     * an empty name, even when blacklisted is false. The snapshot is rebuilt on each call.
     */
    private void setBlacklisted(MappingAddress address, boolean blacklisted) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        HostProperties properties = null;
        MappingAddress key = null;
        for (Map.Entry<MappingAddress, HostProperties> entry : addressToHostMap.entrySet()) {
            key = entry.getKey();
            if (key.equals(address)) {
                properties = entry.getValue();
                break;
            }
        }

        if (properties != null) {
            // The key removed is the one found by the scan. The replacement is stored under the
            // caller's address object, which equals it.
            addressToHostMap.remove(key);

        if (blacklisted || (properties.getCommonName() != null && !properties.getCommonName().isEmpty())) {
            addressToHostMap.put(address, new HostProperties(address.format(), properties.getCommonName(), blacklisted));
        }

        blacklistAddressSet = makeBlacklistAddressSet(addressToHostMap);

        } else {
            addressToHostMap.put(address, new HostProperties(address.format(), "", blacklisted));
            blacklistAddressSet = makeBlacklistAddressSet(addressToHostMap);
        }
    }

    /**
     * Lists are created lazily and appended without a duplicate check, so adding the same address
     * twice under one name lists it twice.
     */
    private void addToNameMap(String commonName, MappingAddress address) {
        synchronized (this) {
            List<MappingAddress> addressList = nameToAddressMap.get(commonName);
            if (addressList == null) {
                addressList = new ArrayList<>();
                nameToAddressMap.put(commonName, addressList);
            }
            addressList.add(address);
        }
    }

    /**
     * Sets the name and keeps any existing blacklist flag; a new entry starts not blacklisted. The
     * address is unindexed from its old name before being indexed under the new one. When the old
     * and new names are the same, the address is removed from its list and then appended again.
     */
    private void setCommonName(MappingAddress address, String commonName) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        if (commonName == null) {
            throw new IllegalArgumentException("commonName is null");
        }

        HostProperties oldProperties = null;
        for (Map.Entry<MappingAddress, HostProperties> entry : addressToHostMap.entrySet()) {
            if (entry.getKey().equals(address)) {
                oldProperties = entry.getValue();
                break;
            }
        }

        if (oldProperties != null) {
            String oldName = oldProperties.getCommonName();
            addressToHostMap.put(address, new HostProperties(address.format(),
                                                             commonName,
                                                             oldProperties.isBlacklisted()));

            if (oldName != null) {
                synchronized (this) {
                    List<MappingAddress> addressList = nameToAddressMap.get(oldName);
                    if (addressList != null) {
                        // As in clearCommonName, a list of size one is dropped as a whole without
                        // checking that its only element is this address.
                        if (addressList.size() == 1) {
                            nameToAddressMap.remove(oldName);
                        } else {
                            addressList.remove(address);
                        }
                    }
                }
            }
        } else {
            addressToHostMap.put(address, new HostProperties(address.format(), commonName, false));
        }

        addToNameMap(commonName, address);
    }

    public void shutdown() {
        // Only the first call returns true and does the work. The dispatcher is closed and the
        // data saved after waiting for in-flight calls to release.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            eventDispatcher.close();
            try {
                // Unlike performChanges and loadFile, this save does not check exists() first. In
                // client mode a failure is logged.
                IpAddressPropertiesFileUtils.saveXMLFile(ipAddressPropertiesFile, addressToHostMap);
            } catch (IOException e) {
                LOGGER.error("Unable to save IP address properties", e);
            }
        }
    }

    @Override
    public Map<MappingAddress, HostProperties> getAllProperties() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            // The result comes from CollectionUtils.toImmutableMap, so callers cannot use it to
            // change the store.
            return CollectionUtils.toImmutableMap(addressToHostMap);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public boolean hasMapping(MappingAddress address) {

        // The preference is read before the null check, so a null address still reads the
        // preference and then throws.
        boolean useIpMapping = false;
        if (clientPreferences != null) {
            useIpMapping = clientPreferences.getGeneralBooleanPreference("useIpMapping");
        }

        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            if (useIpMapping) {
                HostProperties properties = null;
                for (Map.Entry<MappingAddress, HostProperties> entry : addressToHostMap.entrySet()) {
                    MappingAddress match = entry.getKey();
                    if (match.equals(address)) {
                        properties = entry.getValue();
                        break;
                    }
                }

                // With "useIpMapping" on and no exact entry, the answer depends only on whether
                // some named CIDR subnet contains the address; providers are not consulted. The
                // nested getIpMappingSubnets call acquires the synchronizer a second time.
                if (properties == null) {
                    List<MappingAddress> ipMappingSubnets = getIpMappingSubnets(address);
                    if (!ipMappingSubnets.isEmpty()) {
                        return true;
                    }
                    return false;
                }

                // An exact entry with an empty name falls through to the provider check below
                // instead of returning false.
                if (properties.getCommonName() != null && properties.getCommonName().length() > 0) {
                    return true;
                }
            }

            IpMapping mapping;
            // getMapping already requires hasMapping to be true, so a non-null provider here
            // normally makes the final call return true.
            if ((mapping = getMapping(address)) == null) {
                return false;
            }

            return mapping.hasMapping(address);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<MappingAddress> getAddressForCommonName(String commonName) {
        if (commonName == null) {
            throw new IllegalArgumentException("commonName is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            // The lookup on the concurrent map needs no lock, but copying the list does, because
            // setCommonName and clearCommonName change lists under the same monitor. A missing
            // name returns a new, mutable, empty list.
            List<MappingAddress> result = nameToAddressMap.get(commonName);
            if (result == null) {
                return new ArrayList<>();
            }
            synchronized (this) {
                return CollectionUtils.toImmutableList(result);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Set<String> getAllCommonNames() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            // The result can include "" when blacklisted entries with empty names were loaded from
            // a file.
            return CollectionUtils.toImmutableSet(nameToAddressMap.keySet());
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public synchronized void performChanges(List<IpAddressPropertyChangeOp> changes) {
        if (changes == null) {
            throw new IllegalArgumentException("changes is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            for (IpAddressPropertyChangeOp op : changes) {
                if (op instanceof IpAddressAddMappingOp) {
                    IpAddressAddMappingOp addMappingOp = (IpAddressAddMappingOp) op;
                    String commonName = addMappingOp.getCommonName();
                    for (MappingAddress ad : addMappingOp.getMappingAddresses()) {
                        setCommonName(ad, commonName);
                    }
                } else if (op instanceof IpAddressRemoveMappingOp) {
                    IpAddressRemoveMappingOp removeMappingOp = (IpAddressRemoveMappingOp) op;
                    for (MappingAddress ad : removeMappingOp.getMappingAddresses()) {
                        clearCommonName(ad);
                    }
                } else if (op instanceof IpAddressChangeMappingOp) {
                    IpAddressChangeMappingOp changeOp = (IpAddressChangeMappingOp) op;
                    // A change is done as clear then set. A blacklisted entry therefore keeps its
                    // flag through the empty-name step before it receives the new name.
                    clearCommonName(changeOp.getAddress());
                    setCommonName(changeOp.getAddress(), changeOp.getNewName());
                } else if (op instanceof IpAddressAddBlacklistOp) {
                    IpAddressAddBlacklistOp addOp = (IpAddressAddBlacklistOp) op;
                    for (MappingAddress ad : addOp.getMappingAddresses()) {
                        setBlacklisted(ad, true);
                    }
                } else if (op instanceof IpAddressRemoveBlacklistOp) {
                    IpAddressRemoveBlacklistOp removeOp = (IpAddressRemoveBlacklistOp) op;
                    for (MappingAddress ad : removeOp.getMappingAddresses()) {
                        setBlacklisted(ad, false);
                    }
                }
            }

            // Rebuilt once more after the whole batch, because clearCommonName does not rebuild
            // it.
            blacklistAddressSet = makeBlacklistAddressSet(addressToHostMap);
            // The event carries the full operation list and is fired before the save, so listeners
            // are notified even if writing the file fails.
            fireChangeEvent(new IpAddressPropertiesChangeEvent(getClass(), changes));

            try {
                if (ipAddressPropertiesFile.exists()) {
                    IpAddressPropertiesFileUtils.saveXMLFile(ipAddressPropertiesFile, addressToHostMap);
                }
            } catch (IOException e) {
                LOGGER.error("Unable to save IP address properties", e);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addChangeListener(IpAddressPropertiesChangeListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeChangeListener(IpAddressPropertiesChangeListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * This does not go through the shutdown synchronizer, so it can be called after shutdown.
     */
    public void syncListeners() {
        eventDispatcher.syncListeners();
    }

    private void fireChangeEvent(IpAddressPropertiesChangeEvent event) {
        // Calls reach listeners through the dispatcher's proxy, on the executor chosen in the
        // constructor.
        eventDispatcher.getDispatchingProxy().addressPropertiesChanged(event);
    }

    @Override
    public void loadFile(InputStream inputStream) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            try {
                // Both maps are cleared before parsing, so readers can briefly see an empty table.
                // If parsing throws, the maps stay empty and the error is logged.
                addressToHostMap.clear();
                nameToAddressMap.clear();

                addressToHostMap.putAll(IpAddressPropertiesFileUtils.loadXMLFile(inputStream));

                for (Map.Entry<MappingAddress, HostProperties> e : addressToHostMap.entrySet()) {
                    String commonName = e.getValue().getCommonName();
                    if (commonName != null && (commonName.length() > 0 || e.getValue().isBlacklisted())) {
                        addToNameMap(commonName, e.getKey());
                    }
                }

                // This runs only after a successful load.
                blacklistAddressSet = makeBlacklistAddressSet(addressToHostMap);
            } catch (IOException ioe) {
                LOGGER.error("Unable to load XML file", ioe);
            }

            // The save runs even when loading failed, so the file then receives whatever the maps
            // hold after the clear.
            try {
                if (ipAddressPropertiesFile.exists()) {
                    IpAddressPropertiesFileUtils.saveXMLFile(ipAddressPropertiesFile, addressToHostMap);
                }
            } catch (IOException e) {
                LOGGER.error("Unable to save IP address properties", e);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    protected File getMappingFile() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("ip address properties is closed");
        }

        try {
            return ipAddressPropertiesFile;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Addresses without an IP part are left out, so name-only entries never count as blacklisted
     * in isBlacklisted(IpAddress) or getBlacklist.
     */
    private static IpAddressSet makeBlacklistAddressSet(Map<MappingAddress, HostProperties> addressHostMap) {
        if (addressHostMap == null) {
            throw new IllegalArgumentException("properties is null");
        }

        List<IpAddressRange> ranges = new ArrayList<>();
        for (Map.Entry<MappingAddress, HostProperties> entry : addressHostMap.entrySet()) {
            if (entry.getValue().isBlacklisted() && entry.getKey().hasIpAddress()) {
                ranges.add(entry.getKey().getIpAddress());
            }
        }
        return new IpAddressSet(ranges);
    }

    @Override
    public void addMapping(IpMapping ipMapping) {
        // Adding a provider equal to one already present does nothing.
        ValidationUtils.checkNull(ipMapping);
        synchronized (ipMappings) {
            for (IpMapping mapping : ipMappings) {
                if (ipMapping.equals(mapping)) {
                    return;
                }
            }
            // Priority is used as an insert index. A priority larger than the list size appends.
            // Otherwise the provider is inserted at that index and later providers shift down; for
            // example, priority 0 goes ahead of the default mapping. A negative priority makes
            // List.add throw IndexOutOfBoundsException.
            if (ipMappings.size() < ipMapping.getPriority()) {
                ipMappings.add(ipMapping);
            } else {
                ipMappings.add(ipMapping.getPriority(), ipMapping);
            }
        }
    }

    @Override
    public void removeMapping(IpMapping ipMapping) {
        ValidationUtils.checkNull(ipMapping);
        synchronized (ipMappings) {
            ipMappings.remove(ipMapping);
        }
    }

    private IpMapping getMapping(MappingAddress address) {
        // When supportedTypes is empty, which is always the case in file mode, no provider is
        // consulted and the providers' lock is never taken.
        if (this.supportedTypes.isEmpty()) {
            return null;
        }

        synchronized (ipMappings) {
            for (IpMapping mapping : ipMappings) {
                // A provider is chosen only if its type is allowed and it actually maps the
                // address. The first such provider in priority order wins.
                if (this.supportedTypes.contains(mapping.getType()) && mapping.hasMapping(address)) {
                    return mapping;
                }
            }
        }

        return null;
    }

    private void generateSupportedTypes() {
        if (clientPreferences != null) {
            if (clientPreferences.getGeneralBooleanPreference("useVsomMapping")) {
                // With the preference on, both types are allowed; with it off, only VSOM remains.
                // Without client preferences, the set is empty and providers are disabled.
                this.supportedTypes = EnumSet.of(IpMapping.Type.MSI, IpMapping.Type.VSOM);
            } else {
                this.supportedTypes = EnumSet.of(IpMapping.Type.VSOM);
            }
        } else {
            this.supportedTypes = Collections.emptySet();
        }
    }

    @Override
    public List<IpMapping.Type> getMatchedTypes(MappingAddress address) {
        // Unlike getMapping, this ignores supportedTypes and reports the type of every matching
        // provider in priority order, including duplicates. It does not check the shutdown
        // synchronizer.
        List<IpMapping.Type> types = new ArrayList<>();
        synchronized (ipMappings) {
            for (IpMapping mapping : ipMappings) {
                if (mapping.hasMapping(address)) {
                    types.add(mapping.getType());
                }
            }
        }
        return types;
    }
}
