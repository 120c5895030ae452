/*
 * Keeps an in-memory cache of SNMP credential profiles, keyed by id and ordered by rank, that
 * mirrors the profiles held in a PropNodeStore. It serves reads, adds, updates, deletes and
 * reordering over that cache. The constructor reads the stored profiles, trims them to the
 * capacity and fills the cache. Each later write runs inside configStore.perform and changes the
 * cache only after the store helper has written. The profile with rank 1 is the default, and
 * writes that store or renumber a rank-1 profile notify listeners through a serializing executor.
 * The cache and store operations hold configLock and bracket their work with shutdownSynchronizer
 * acquire/release, directly or through the methods they call, so close() can wait for calls in
 * progress.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeMultipleSnmpCredentialsUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnmpCredentialsStoreManagerImpl implements SnmpCredentialsStoreManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String ERROR_SNMP_CREDENTIALS_STORE_MANAGER_CLOSED = "SNMP credentials store Manager is closed";

    /**
     * Lock for the profiles map. The private helpers that read or write profiles do not lock
     * themselves, so their callers must already hold it.
     */
    protected final Object configLock = new Object();
    @GuardedBy("configLock")
    protected final Map<String, ConfiguredSnmpConnectionSettings> profiles = new HashMap<>();

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Listeners registered here receive the profile that holds rank 1 after a write that stores or
     * renumbers it.
     */
    private final EventDispatcher<DefaultSnmpCredentialsChangeListener> defaultSnmpCredentialsChangedEventDispatcher =
            new EventDispatcher<>(DefaultSnmpCredentialsChangeListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    /**
     * fireDefaultSnmpCredentialsChanged submits each notification to this executor as a task,
     * rather than calling the dispatcher directly from inside the locked store operation.
     */
    private final SerialExecutor eventSerializingExecutor =
            new SerializingExecutor(getClass().getSimpleName() + "-" +
                    "EventGeneratingExecutor");

    protected final PropNodeStore configStore;

    /**
     * Hard limit used in two places: addProfile refuses a new profile once the cache holds this
     * many, and the trim on load keeps only this many.
     */
    public static final int SNMP_CREDENTIALS_STORE_CAPACITY = 50;
    /**
     * Rank 1 marks the default credential, and updateProfileOrder numbers ranks upward from this
     * value.
     */
    private static final int DEFAULT_CREDENTIAL_RANK = 1;

    /**
     * When true, addProfile replaces the caller's id with a fresh UUID. When false, the caller's
     * id is used as given, and profiles.put replaces any cached entry that has the same id.
     */
    private final boolean generateIdWhenAdding;

    /**
     * Defaults to generating ids on add.
     */
    public SnmpCredentialsStoreManagerImpl(PropNodeStore configStore) {
        this(configStore, true);
    }

    public SnmpCredentialsStoreManagerImpl(PropNodeStore configStore, boolean generateIdWhenAdding) {
        ValidationUtils.checkNull(configStore);
        this.configStore = configStore;
        this.generateIdWhenAdding = generateIdWhenAdding;
        // Loading runs in the constructor, so the cache is filled before the instance can be used.
        load();
    }

    /**
     * Reads all profiles, trims them to capacity, then rebuilds the cache under configLock. If
     * reading fails, the cache starts empty.
     */
    private void load() {
        List<ConfiguredSnmpConnectionSettings> allProfiles = readAllProfilesFromNode();

        synchronized (configLock) {
            profiles.clear();

            // Collectors.toMap throws IllegalStateException if two stored profiles share an id,
            // and that exception leaves the constructor.
            profiles.putAll(trimSnmpCredentialsStore(allProfiles).stream()
                    .collect(Collectors.toMap(ConfiguredSnmpConnectionSettings::getId, Function.identity())));
        }
    }

    @Override
    public ConfiguredSnmpConnectionSettings getProfile(String id) {
        ValidationUtils.checkNull(id, "Profile Id cannot be null");

        // acquire returning false is the closed path: the method throws instead of touching the
        // cache, and release in finally is reached only after a successful acquire.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SNMP_CREDENTIALS_STORE_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                return profiles.get(id);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<ConfiguredSnmpConnectionSettings> getAllProfiles() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SNMP_CREDENTIALS_STORE_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // Returns a new list sorted by ascending rank, detached from the cache, so the
                // default profile comes first. For example, ranks 3, 1, 2 come out as 1, 2, 3.
                return profiles.values().stream()
                        .sorted(Comparator.comparingLong(ConfiguredSnmpConnectionSettings::getRank))
                        .collect(Collectors.toList());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ConfiguredSnmpConnectionSettings getDefaultProfile() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SNMP_CREDENTIALS_STORE_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // Returns the first cached profile whose rank is 1, or null when no profile holds
                // rank 1.
                return profiles.values().stream()
                        .filter(profile -> isDefaultCredentialRank(profile.getRank()))
                        .findFirst().orElse(null);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ConfiguredSnmpConnectionSettings addProfile(ConfiguredSnmpConnectionSettings profile, boolean isDefault) {
        ValidationUtils.checkNull(profile);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SNMP_CREDENTIALS_STORE_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // A name that is only whitespace counts as empty.
                if (profile.getName() == null || profile.getName().trim().isEmpty()) {
                    throw new IllegalArgumentException("Profile name is not provided or empty. Please use a profile name.");
                }
                // Default profiles skip the name check because their stored name is replaced by
                // the generated id.
                if (!isDefault && !isUniqueProfileName(profile.getName())) {
                    throw new IllegalArgumentException("Provided profile name already exists. Please use a unique profile name.");
                }
                // isSnmpCredentialsStoreAtCapacity returns true while the cache holds fewer than
                // 50 profiles, so the add is refused once 50 are stored.
                if (!isSnmpCredentialsStoreAtCapacity()) {
                    throw new IllegalArgumentException("SNMP Credential Store is at capacity. Maximum supported number of credentials : " + SNMP_CREDENTIALS_STORE_CAPACITY);
                }
                String uniqueId = generateIdWhenAdding ? generateUniqueId() : profile.getId();
                // Rank is one past the highest cached rank, whatever isDefault says. With ranks 1,
                // 2 and 3 stored, the new profile gets 4. Only an add to an empty store yields
                // rank 1 and fires the default-changed event.
                long rank = generateNextRank();
                // A default profile is stored under its id as its name. Any other profile keeps
                // the caller's name. Only the caller's settings are carried over.
                final ConfiguredSnmpConnectionSettings newProfile = new ConfiguredSnmpConnectionSettings(isDefault ? uniqueId : profile.getName(), uniqueId, rank, profile.getSettings());
                return writeProfileToNodeAndUpdateCache(newProfile);
            }
        } catch (PropNodeStoreException e) {
            LOGGER.error("Failed to add new settings", e);
            return null;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ConfiguredSnmpConnectionSettings updateProfile(String id, ConfiguredSnmpConnectionSettings updatedProfile) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(updatedProfile);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SNMP_CREDENTIALS_STORE_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                ConfiguredSnmpConnectionSettings existingSettings = profiles.get(id);
                if (existingSettings == null) {
                    throw new IllegalArgumentException("No profile exists for provided id: " + id);
                }
                if (updatedProfile.getName() == null || updatedProfile.getName().trim().isEmpty()) {
                    throw new IllegalArgumentException("Profile name is not provided or empty. Please use a profile name.");
                }
                // The uniqueness check is skipped when the name changes only in letter case. A
                // profile is therefore never rejected for clashing with its own current name.
                if (!existingSettings.getName().equalsIgnoreCase(updatedProfile.getName()) &&
                        !isUniqueProfileName(updatedProfile.getName())) {
                    throw new IllegalArgumentException("Provided profile name already exists. Please use a unique profile name.");
                }
                // The id and rank always come from the existing entry. Only the name and settings
                // come from updatedProfile, so updating cannot reorder profiles.
                final ConfiguredSnmpConnectionSettings newProfile =
                        new ConfiguredSnmpConnectionSettings(updatedProfile.getName(), id, existingSettings.getRank(), updatedProfile.getSettings());

                return writeProfileToNodeAndUpdateCache(newProfile);
            }
        } catch (PropNodeStoreException e) {
            LOGGER.error("Failed to update settings", e);
            return null;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ConfiguredSnmpConnectionSettings delete(String id) {
        ValidationUtils.checkNull(id);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SNMP_CREDENTIALS_STORE_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // Refuses to delete when one profile or none is cached, so the store never becomes
                // empty through this method. The check runs before the id is looked up.
                if (profiles.size() <= 1) {
                    throw new IllegalStateException("There should be a minimum of one credential to perform Delete operation.");
                }
                return configStore.perform(root -> {
                    // The store node is deleted before the cache entry is removed. If the store
                    // throws, the cache keeps the profile.
                    ConfigPropNodeMultipleSnmpCredentialsUtils.deleteSnmpConnectionSettingsProfileNode(root, id);
                    ConfiguredSnmpConnectionSettings removedSnmpSettings = profiles.remove(id);
                    // Deleting the default leaves no rank-1 profile. Renumbering the remaining
                    // profiles in their current order promotes the next one. For example, deleting
                    // rank 1 from ranks 1, 2 and 3 gives the others ranks 1 and 2, and fires the
                    // default-changed event.
                    if (removedSnmpSettings != null && isDefaultCredentialRank(removedSnmpSettings.getRank())) {
                        updateProfileOrder(profiles.values().stream()
                                .sorted(Comparator.comparingLong(ConfiguredSnmpConnectionSettings::getRank))
                                .map(ConfiguredSnmpConnectionSettings::getId)
                                .collect(Collectors.toList()));
                    }
                    return removedSnmpSettings;
                });
            }
        } catch (PropNodeStoreException e) {
            LOGGER.error("Failed to delete settings", e);
            return null;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public static boolean isDefaultCredentialRank(long rank) {
        return rank == DEFAULT_CREDENTIAL_RANK;
    }

    /**
     * Keeps at most the capacity count of profiles. Any surplus is deleted from the store, and the
     * kept list is returned. Any failure returns the input untouched, so loading still proceeds.
     */
    private List<ConfiguredSnmpConnectionSettings> trimSnmpCredentialsStore(List<ConfiguredSnmpConnectionSettings> allProfiles) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SNMP_CREDENTIALS_STORE_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                return configStore.perform(root -> {
                    if (allProfiles.size() > SNMP_CREDENTIALS_STORE_CAPACITY) {
                        LOGGER.warn("SnmpCredentials Store contains credentials more than its capacity of : " + SNMP_CREDENTIALS_STORE_CAPACITY + ". So, trimming the SnmpCredentials Store.");

                        // Sorting by rank, then by name ignoring case, decides which profiles
                        // survive: the lowest ranks are kept. For example, with 53 profiles, ranks
                        // 1 to 50 are kept and the three highest-ranked are deleted.
                        List<ConfiguredSnmpConnectionSettings> configuredSnmpConnectionSettingsSorted = allProfiles.stream()
                                .sorted(Comparator.comparingLong(ConfiguredSnmpConnectionSettings::getRank)
                                        .thenComparing(ConfiguredSnmpConnectionSettings::getName, String.CASE_INSENSITIVE_ORDER))
                                .collect(Collectors.toList());

                        // Both lists are subList views over the sorted copy, not over allProfiles.
                        List<ConfiguredSnmpConnectionSettings> trimmedConfiguredSnmpConnectionSettings =
                                configuredSnmpConnectionSettingsSorted.subList(0, SNMP_CREDENTIALS_STORE_CAPACITY);

                        List<ConfiguredSnmpConnectionSettings> configuredSnmpConnectionSettingsToDelete =
                                configuredSnmpConnectionSettingsSorted.subList(SNMP_CREDENTIALS_STORE_CAPACITY, allProfiles.size());

                        ConfigPropNodeMultipleSnmpCredentialsUtils.deleteMultipleSnmpCredentials(root, configuredSnmpConnectionSettingsToDelete);

                        return trimmedConfiguredSnmpConnectionSettings;
                    }
                    return allProfiles;
                });
            }
        } catch (PropNodeStoreException e) {
            LOGGER.warn("Failed to trim the SnmpCredentials Store due to an error in the prop node store. " +
                    "Returning the SNMPCredentials store without trimming.", e);
            return allProfiles;
        } catch (Exception e) {
            LOGGER.error("Failed to trim the SnmpCredentials Store. " +
                    "Returning the SNMPCredentials store without trimming.", e);
            return allProfiles;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Only when shutdown() returns true does this wait for shutdown. Calls that acquire after that
     * point take the closed path and throw.
     */
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }

    private List<ConfiguredSnmpConnectionSettings> readAllProfilesFromNode() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SNMP_CREDENTIALS_STORE_MANAGER_CLOSED);
        }
        try {
            // Any store or build failure is logged and yields an empty list, so the manager starts
            // with no profiles rather than failing.
            return configStore.perform(ConfigPropNodeMultipleSnmpCredentialsUtils::getAllMultipleDefaultSnmpCredentials);
        } catch (PropNodeStoreException e) {
            LOGGER.warn("Failed to read settings, no settings loaded: " + e.getMessage());
            return new ArrayList<>();
        } catch (Exception e) {
            LOGGER.error("Failed to build settings object upon read", e);
            return new ArrayList<>();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<ConfiguredSnmpConnectionSettings> updateProfileOrder(List<String> orderedIds) {
        ValidationUtils.checkNull(orderedIds);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SNMP_CREDENTIALS_STORE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // orderedIds must name every cached profile. The set size must equal the cache
                // size, and after removing all cached ids from the set nothing may remain. For
                // example, with profiles a, b and c, the list [a, b] fails the size check, and [a,
                // b, x] fails the match check.
                final Set<String> ids = new HashSet<>(orderedIds);
                if (ids.size() != profiles.size()) {
                    throw new IllegalArgumentException("The number of ids did not match the number of ids stored. For a re-order all profiles must be accounted for.");
                }
                ids.removeAll(profiles.keySet());
                if (!ids.isEmpty()) {
                    throw new IllegalArgumentException("Not all of the ids matched existing profiles.");
                }
                // Ranks are reassigned consecutively from 1 in list order. For example, [c, a, b]
                // gives c rank 1, a rank 2 and b rank 3.
                int currentNewRank = DEFAULT_CREDENTIAL_RANK;

                final List<ConfiguredSnmpConnectionSettings> newProfiles = new ArrayList<>();
                for (String id : orderedIds) {
                    final ConfiguredSnmpConnectionSettings existingProfile = profiles.get(id);
                    final ConfiguredSnmpConnectionSettings updatedProfile =
                            new ConfiguredSnmpConnectionSettings(existingProfile.getName(), existingProfile.getId(), currentNewRank++, existingProfile.getSettings());
                    newProfiles.add(updatedProfile);
                }

                // The cache is rebuilt from what the store helper returns, not from newProfiles.
                return configStore.perform(root -> {
                    final List<ConfiguredSnmpConnectionSettings> writtenProfiles = ConfigPropNodeMultipleSnmpCredentialsUtils.writeMultipleDefaultSnmpCredentials(root, newProfiles);
                    profiles.clear();
                    profiles.putAll(writtenProfiles.stream().collect(Collectors.toMap(ConfiguredSnmpConnectionSettings::getId, Function.identity())));
                    // Fires the default-changed event for whichever profile now has rank 1, even
                    // if the same profile held rank 1 before.
                    profiles.values().stream()
                            .filter(profile -> isDefaultCredentialRank(profile.getRank()))
                            .findFirst()
                            .ifPresent(this::fireDefaultSnmpCredentialsChanged);
                    return writtenProfiles;
                });
            }
        } catch (PropNodeStoreException e) {
            LOGGER.error("Failed to write ordered settings", e);
            // A store failure returns an empty list and leaves the cache as it was.
            return new ArrayList<>();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Callers must hold configLock. The cache is updated inside the store operation after the
     * write, so a write that throws leaves the cache unchanged. The event fires only when the
     * written profile has rank 1.
     */
    private ConfiguredSnmpConnectionSettings writeProfileToNodeAndUpdateCache(ConfiguredSnmpConnectionSettings profile) throws PropNodeStoreException {
        return configStore.perform(root -> {
            ConfigPropNodeMultipleSnmpCredentialsUtils.writeSnmpConnectionSettingsProfileNode(root, profile);
            // update the cache after a successful write
            profiles.put(profile.getId(), profile);
            if (isDefaultCredentialRank(profile.getRank())) {
                fireDefaultSnmpCredentialsChanged(profile);
            }

            return profile;
        });
    }

    /**
     * The comparison ignores case, so "Public" and "public" count as the same name.
     */
    private boolean isUniqueProfileName(String name) {
        return profiles.values().stream().noneMatch(profile -> profile.getName().equalsIgnoreCase(name));
    }

    /**
     * Returns true when there is still room, meaning fewer than 50 profiles are cached.
     */
    private boolean isSnmpCredentialsStoreAtCapacity() {
        return profiles.size() < SNMP_CREDENTIALS_STORE_CAPACITY;
    }

    private String generateUniqueId() {
        // Tries up to five random UUIDs, rejecting any that is already a cached id, and throws if
        // all five collide.
        for (int i = 0; i < 5; i++) {
            String id = UUID.randomUUID().toString();
            if (!profiles.containsKey(id)) {
                return id;
            }
        }

        throw new IllegalArgumentException("Unable to generate unique ID");
    }

    private long generateNextRank() {
        final Optional<ConfiguredSnmpConnectionSettings> maxRank = profiles.values().stream().max(Comparator.comparingLong(ConfiguredSnmpConnectionSettings::getRank));
        // Returns the highest cached rank plus one, or 1 when the cache is empty.
        return maxRank.map(configuredSnmpConnectionSettings -> configuredSnmpConnectionSettings.getRank() + 1L).orElse((long) DEFAULT_CREDENTIAL_RANK);
    }

    @Override
    public List<ConfiguredSnmpConnectionSettings> setAsTopRankedDefaultCredential(final ConfiguredSnmpConnectionSettings configuredSnmpConnectionSettings) {
        ValidationUtils.checkNull(configuredSnmpConnectionSettings);

        String id = configuredSnmpConnectionSettings.getId();
        // The lock is reentrant, so getAllProfiles and updateProfileOrder can take configLock
        // again from this thread. Each also does its own shutdownSynchronizer acquire.
        synchronized (configLock) {
            final List<ConfiguredSnmpConnectionSettings> configuredSnmpConnectionSettingsList = getAllProfiles();

            // This test is true whenever at least one profile is cached. Only an empty cache
            // reaches the empty-list return.
            if (profiles.size() >= DEFAULT_CREDENTIAL_RANK) {
                // Remove the profile being moved to the top from the remaining list
                configuredSnmpConnectionSettingsList.removeIf(s -> s.getId().equals(id));
                // Create a new list and add the IDs of ConfiguredSnmpConnectionSettings
                List<String> idLists = new ArrayList<>();
                idLists.add(id);
                for (ConfiguredSnmpConnectionSettings snmpConnectionSetting : configuredSnmpConnectionSettingsList) {
                    idLists.add(snmpConnectionSetting.getId());
                }
                return this.updateProfileOrder(idLists);
            }
        }
        return CollectionUtils.emptyImmutableList();
    }

    @Override
    public void addDefaultSnmpCredentialsChangedListener(final DefaultSnmpCredentialsChangeListener listener) {
        ValidationUtils.checkNull(listener);

        defaultSnmpCredentialsChangedEventDispatcher.addListener(listener);
    }

    @Override
    public void removeDefaultSnmpCredentialsChangedListener(final DefaultSnmpCredentialsChangeListener listener) {
        ValidationUtils.checkNull(listener);

        defaultSnmpCredentialsChangedEventDispatcher.removeListener(listener);
    }

    /**
     * The profile is captured in the task, and the dispatcher's proxy is looked up only when the
     * executor runs that task.
     */
    private void fireDefaultSnmpCredentialsChanged(final ConfiguredSnmpConnectionSettings configuredSnmpConnectionSettings) {
        ValidationUtils.checkNull(configuredSnmpConnectionSettings);

        eventSerializingExecutor.execute(() -> defaultSnmpCredentialsChangedEventDispatcher.getDispatchingProxy().defaultSnmpCredentialsChanged(configuredSnmpConnectionSettings));
    }
}
