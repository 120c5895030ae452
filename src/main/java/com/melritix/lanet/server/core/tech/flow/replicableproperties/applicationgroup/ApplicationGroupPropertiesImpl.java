/*
 * Keeps application-group definitions in a concurrent map keyed by group key, and fills it at
 * construction from the current XML file, the bundled defaults, or an upgraded previous file. The
 * map is written back to the current file after change lists, file loads and shutdown. Reads,
 * changes, listener registration and file loads each acquire the shutdown synchronizer first,
 * release it in finally, and throw IllegalStateException once it is closed. A change list is
 * applied under the object's lock, then one change event goes to the listeners and the map is
 * saved if the file exists. getValue scans the PfR groups for a DSCP definition equal to a given
 * DSCP.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.qos.nbar2.Nbar2Utils;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableEventChangeListener;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertiesChangeEvent;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyAddOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyChangeOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyEditOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyRemoveOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ApplicationGroupProperties implementation. And responsible for persisting the application-group mapping data in an XML file.
 */
@ThreadSafe
public class ApplicationGroupPropertiesImpl implements KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Concurrent, so readers such as getAllProperties can copy it without the object lock while
     * performChanges edits it under that lock.
     */
    private final Map<ApplicationGroupKey, ApplicationGroupDefinition> applicationGroupMap = new ConcurrentHashMap<>();
    private final File applicationGroupPropertiesXml;
    /**
     * Set when the constructor hits an IOException. shutdown then skips saving the map to the
     * file.
     */
    private final boolean loadFailed;

    /** Shutdown mechanism. */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final EventDispatcher<ReplicableEventChangeListener> eventDispatcher;

    /**
     * Both files must be non-null. An IOException in any load branch is logged and recorded in
     * loadFailed rather than thrown, and whatever was already put in the map stays there.
     */
    public ApplicationGroupPropertiesImpl(File previousVersion, File currentVersion) {

        ValidationUtils.checkNull(previousVersion);
        ValidationUtils.checkNull(currentVersion);

        boolean failed = false;
        try {
            // Load order: the current file if it exists; otherwise the bundled defaults if there
            // is no previous file either; otherwise upgrade the previous file and delete it. The
            // defaults and the upgrade are both written as the current file (the state replicated
            // to the nodes is read from it), so the next start takes the first branch.
            if (currentVersion.exists()) {
                applicationGroupMap.putAll(ApplicationGroupFileUtils.loadXMLFile(currentVersion));
            } else if (!previousVersion.exists()) {
                applicationGroupMap.putAll(ApplicationGroupFileUtils.loadXMLFile(Nbar2Utils.class.getResourceAsStream("applicationgroupmappings-default.xml")));
                ApplicationGroupFileUtils.saveXMLFile(currentVersion, applicationGroupMap);
            } else {
                applicationGroupMap.putAll(upgradePreviousVersion(previousVersion));
                ApplicationGroupFileUtils.saveXMLFile(currentVersion, applicationGroupMap);
                // The result of delete is ignored; even if it fails, the next start takes the
                // first branch because the current file now exists.
                previousVersion.delete();
            }
        } catch (IOException e) {
            LOGGER.error("Problem loading Application group properties", e);
            failed = true;
        }
        this.loadFailed = failed;
        // The dispatcher is created even when loading failed, so listeners can still register.
        eventDispatcher = EventDispatcher.makeDispatcher(ReplicableEventChangeListener.class);
        this.applicationGroupPropertiesXml = currentVersion;

    }

    /**
     * Merges the previous version's groups over the default groups. PfR groups are kept as they are,
     * invalid and empty groups are skipped, and applications already used by an earlier group are
     * removed from later ones; groups with valid names are deduplicated last.
     */
    private Map<ApplicationGroupKey, ApplicationGroupDefinition> upgradePreviousVersion(File previousVersion) throws IOException {
        ValidationUtils.checkNull(previousVersion);

        LOGGER.info("Upgrading previous version of application groups property");
        ImmutableMapBuilder<ApplicationGroupKey, ApplicationGroupDefinition> builder = new ImmutableMapBuilder();
        Pair<Set<String>, Set<String>> pair = ApplicationGroupFileUtils.getValidAndInvalidGroupNames();
        Set<String> validGroupNames = pair.getFirst();
        Set<String> invalidGroupNames = pair.getSecond();
        Map<ApplicationGroupKey, ApplicationGroupDefinition> applicationGroupMap = ApplicationGroupFileUtils.loadXMLFile(previousVersion);
        Map<ApplicationGroupKey, ApplicationGroupDefinition> defaultApplicationGroupMap = ApplicationGroupFileUtils
                .loadXMLFile(Nbar2Utils.class.getResourceAsStream("applicationgroupmappings-default.xml"));
        // prior version could override default... so prioritize prior version
        defaultApplicationGroupMap.putAll(applicationGroupMap);
        Map<ApplicationGroupKey, ApplicationGroupDefinition> toDeDupe = new HashMap<>();
        Set<ApplicationDefinition<?>> appsInUse = new HashSet<>();

        Set<ApplicationGroupKey> applicationGroupKeys = defaultApplicationGroupMap.keySet();
        // Sorting by group name decides which group claims a shared application first. If groups
        // "a" and "b" both list app X, "a" keeps X and "b" keeps only its other apps, or is
        // skipped if X was its only app.
        List<ApplicationGroupKey> sortedKeys =
                applicationGroupKeys.stream().sorted(Comparator.comparing(ApplicationGroupKey::getApplicationGroupName)).collect(Collectors.toList());
        for (ApplicationGroupKey key : sortedKeys) {
            ApplicationGroupDefinition applicationGroupDefinition = defaultApplicationGroupMap.get(key);
            String groupName = key.getApplicationGroupName();
            // PfR groups go into the result unchanged, and their applications are not added to
            // appsInUse, so they neither lose nor claim applications.
            if (ApplicationGroupKey.Type.PFR.getTypeName().equals(key.getType())) {
                LOGGER.info("Adding PfR app group {}", groupName);
                builder.put(key, applicationGroupDefinition);
            } else if (validGroupNames.contains(groupName)) {
                // Groups with valid names are held back and deduplicated only after every other
                // group has claimed its applications.
                toDeDupe.put(key, applicationGroupDefinition);
            } else if (invalidGroupNames.contains(groupName)) {
                LOGGER.warn("Skipping invalid group {}", groupName);
            } else {

                List<ApplicationDefinition<?>> definitions = new ArrayList<>(applicationGroupDefinition.getDefinitions());
                definitions.removeAll(appsInUse);
                if (!definitions.isEmpty()) {
                    LOGGER.info("Adding app group {}", groupName);
                    // The rebuilt group keeps its thresholds and business-critical flag but lists
                    // only the applications no earlier group claimed.
                    builder.put(key, new ApplicationGroupDefinition(key, definitions, applicationGroupDefinition.getThresholds(), applicationGroupDefinition.isBusinessCritical()));
                    appsInUse.addAll(definitions);
                } else {
                    LOGGER.info("Skipping empty group {}", groupName);
                }
            }
        }
        // toDeDupe is a HashMap, so among valid-named groups the claim order for shared
        // applications follows hash iteration, not name.
        for (ApplicationGroupKey key : toDeDupe.keySet()) {
            String groupName = key.getApplicationGroupName();
            ApplicationGroupDefinition applicationGroupDefinition = defaultApplicationGroupMap.get(key);
            List<ApplicationDefinition<?>> definitions = new ArrayList<>(applicationGroupDefinition.getDefinitions());
            definitions.removeAll(appsInUse);
            if (!definitions.isEmpty()) {
                LOGGER.info("Adding app group {}", groupName);
                builder.put(key, new ApplicationGroupDefinition(key, definitions, applicationGroupDefinition.getThresholds(), applicationGroupDefinition.isBusinessCritical()));
                appsInUse.addAll(definitions);
            } else {
                LOGGER.info("Skipping empty group {}", groupName);
            }
        }
        LOGGER.info("Finished upgrading previous version of application groups property");
        return builder.freeze();
    }

    /**
     * Starts with an empty map and loads nothing. loadFailed is false, so shutdown still attempts
     * to save.
     */
    public ApplicationGroupPropertiesImpl() {
        eventDispatcher = EventDispatcher.makeDispatcher(ReplicableEventChangeListener.class);
        this.applicationGroupPropertiesXml = new File("");
        this.loadFailed = false;
    }

    /**
     * Returns the PfR application group whose DSCP definition matches the given DSCP, or null.
     */
    public ApplicationGroupDefinition getValue(Dscp dscp) {
        Map<ApplicationGroupKey, ApplicationGroupDefinition> allProperties = getAllProperties();

        for (ApplicationGroupDefinition applicationGroupDefinition : allProperties.values()) {
            // Only PfR-typed groups (type compared ignoring case) with a DSCP identifier whose
            // value is an UnsignedByte are compared. For example, a Dscp with value 46 matches a
            // definition whose intValue() is 46. The first match in the TreeMap key order of
            // getAllProperties is returned. After shutdown this throws IllegalStateException
            // through getAllProperties.
            if (ApplicationGroupKey.Type.PFR.getTypeName().equalsIgnoreCase(applicationGroupDefinition.getKey().getType())) {
                List<ApplicationDefinition<?>> definitions = applicationGroupDefinition.getDefinitions();
                for (ApplicationDefinition<?> applicationDefinition : definitions) {
                    if ("DSCP".equalsIgnoreCase(applicationDefinition.getIdentifier().getName())) {
                        Object value = applicationDefinition.getValue();
                        if (value != null && value instanceof UnsignedByte) {
                            int dscpValue = ((UnsignedByte) value).intValue();
                            if (dscp.getValue() == dscpValue) {
                                return applicationGroupDefinition;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public void shutdown() {
        // Only the caller for which shutdown() returns true waits, closes the dispatcher and saves
        // the map, unless it failed to load at startup. Later calls do nothing.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            eventDispatcher.close();
            try {
                if (!loadFailed) {
                    ApplicationGroupFileUtils.saveXMLFile(applicationGroupPropertiesXml, applicationGroupMap);
                }
            } catch (IOException e) {
                LOGGER.error("Unable to save Application group properties", e);
            }
        }
    }

    @Override
    public Map<ApplicationGroupKey, ApplicationGroupDefinition> getAllProperties() {
        // acquire returns false once shutdown has begun. Each successful acquire is paired with
        // release in the finally block, so the return and any exception still release it.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("application group properties is closed");
        }
        try {
            // Copying into a TreeMap gives callers a snapshot sorted by the key's natural order
            // that later changes do not affect. The unmodifiable wrapper blocks edits through the
            // returned map.
            return Collections.unmodifiableMap(new TreeMap<>(applicationGroupMap));
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Set<ApplicationGroupKey> getAllKeys() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("application group properties is closed");
        }
        try {
            // A HashSet copy is a snapshot with no defined order, unlike the sorted copy from
            // getAllProperties.
            return Collections.unmodifiableSet(new HashSet<>(applicationGroupMap.keySet()));
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void performChanges(List<ReplicablePropertyChangeOp> changes) {
        // This class's Class object becomes the source of the change event.
        performChanges(changes, getClass());
    }

    public void performChanges(List<ReplicablePropertyChangeOp> changes, Object source) {
        if (changes == null) {
            throw new IllegalArgumentException("changes is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("application group properties is closed");
        }
        try {
            // The object lock keeps two change lists from interleaving their ops. Readers such as
            // getAllProperties do not take this lock.
            synchronized (this) {
                for (ReplicablePropertyChangeOp op : changes) {
                    // Each op is tried on its own. A failing op, for example a ClassCastException
                    // from a key of another type, is logged and the remaining ops still run.
                    try {
                        if (op instanceof ReplicablePropertyAddOp) {
                            ApplicationGroupKey key = (ApplicationGroupKey) ((ReplicablePropertyAddOp) op).getKey();
                            ApplicationGroupDefinition value = (ApplicationGroupDefinition) ((ReplicablePropertyAddOp) op).getValue();
                            // An add never overwrites: if the key is already present, the op has
                            // no effect.
                            if (!applicationGroupMap.containsKey(key)) {
                                applicationGroupMap.put(key, value);
                            }
                        } else if (op instanceof ReplicablePropertyEditOp) {
                            ApplicationGroupKey key = (ApplicationGroupKey) ((ReplicablePropertyEditOp) op).getKey();
                            ApplicationGroupDefinition oldValue = (ApplicationGroupDefinition) ((ReplicablePropertyEditOp) op).getOldValue();
                            ApplicationGroupDefinition newValue = (ApplicationGroupDefinition) ((ReplicablePropertyEditOp) op).getNewValue();
                            // An edit with a null new value does nothing. Otherwise the old key is
                            // removed before the new value is put under its own key, so an edit
                            // can move a group to a different key.
                            if (newValue != null) {
                                applicationGroupMap.remove(key);
                                applicationGroupMap.put(newValue.getKey(), newValue);
                            }
                        } else if (op instanceof ReplicablePropertyRemoveOp) {
                            ApplicationGroupKey key = (ApplicationGroupKey) ((ReplicablePropertyRemoveOp) op).getKey();
                            // Removing a key that is not present leaves the map unchanged.
                            applicationGroupMap.remove(key);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Unable to perform change operation", e);
                    }
                }
            }
            // The event is fired after the lock is released and carries the full list, including
            // ops that failed or had no effect.
            fireChangeEvent(new ReplicablePropertiesChangeEvent(source, changes));
            try {
                // The map is saved only when the file already exists, so this path never creates
                // the file.
                if (applicationGroupPropertiesXml.exists()) {
                    ApplicationGroupFileUtils.saveXMLFile(applicationGroupPropertiesXml, applicationGroupMap);
                }
            } catch (IOException e) {
                LOGGER.error("Unable to save application group properties", e);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addChangeListener(ReplicableEventChangeListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("application group properties is closed");
        }
        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeChangeListener(ReplicableEventChangeListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("application group properties is closed");
        }
        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void syncListeners() {
        eventDispatcher.syncListeners();
    }

    /**
     * Listeners are reached through the dispatcher's proxy rather than being called directly here.
     */
    private void fireChangeEvent(ReplicablePropertiesChangeEvent replicablePropertiesChangeEvent) {
        eventDispatcher.getDispatchingProxy().changeEvent(replicablePropertiesChangeEvent);
    }

    @Override
    public void loadFile(InputStream inputStream) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("application group properties is closed");
        }
        try {
            try {
                Map<ApplicationGroupKey, ApplicationGroupDefinition> loaded = ApplicationGroupFileUtils.loadXMLFile(inputStream);
                // The map is cleared and refilled only after the whole stream has parsed, so a
                // failed parse leaves the old contents in place. No change event is fired for a
                // load.
                applicationGroupMap.clear();
                applicationGroupMap.putAll(loaded);
            } catch (IOException ioe) {
                LOGGER.error("Unable to load XML file", ioe);
            }
            try {
                // The map is saved whether or not the parse succeeded, and, unlike performChanges,
                // even when the file does not exist yet.
                ApplicationGroupFileUtils.saveXMLFile(applicationGroupPropertiesXml, applicationGroupMap);
            } catch (IOException e) {
                LOGGER.error("Unable to save application group properties", e);
            }
        } finally {
            shutdownSynchronizer.release();

        }

    }

    /**
     * Throws IllegalStateException after shutdown, even though it only returns a final field.
     */
    protected File getMappingFile() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("application group properties is closed");
        }
        try {
            return this.applicationGroupPropertiesXml;
        } finally {
            shutdownSynchronizer.release();
        }
    }

}
