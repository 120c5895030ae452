package com.melritix.lanet.server.analytics.monitors;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract classe which can be used as the base to implement classes that manages the Analytics
 * settings identities and allows to start and stop specific settings identities for monitoring.
 *
 * <p>Immutable parts of this class are as follows:
 *
 * <ol>
 * <li>{@link #converter} - interface methods on this object should be
 *
 * <ul>
 * <li>side-effect free
 * <li>non-blocking
 * </ul>
 *
 * <li>{@link #persister} instance must be access only using the {@link #updateLock} lock while
 * updating snapshot of the list of monitored identities
 * </ol>
 *
 * @param <K> an identity object
 * @param <V> a setting witch should be monitored
 */
@ThreadSafe
public abstract class AbstractAnalyticsMonitoringManager<K, V>
    implements AnalyticsMonitoringManager<K, V> {
  private static String MONITORING_MANAGER_CLOSED = "Analytics Monitoring Manager is closed";

  private static Logger LOGGER = LogManager.getLogger();

  /** Responsible for converting between identity objects and their string representations. */
  private final AnalyticsIdentityConverter<K> converter;

  /** Represents snapshot of the list of monitored setting identities managed by this manager. */
  @GuardedBy("updateLock")
  private final Set<K> analyticsIdentities = new HashSet<>();

  /**
   * Used to persist the list of {@link #analyticsIdentities} to the property store so it is
   * bootload-surviving.
   */
  @GuardedBy("updateLock")
  private final AnalyticsIdentityPersister<K> persister;

  /**
   * Lock used to ensure consistency of the {@link #analyticsIdentities} and {@link #persister}
   * instances.
   */
  private final Object updateLock = new Object();

  /** Responsible for synchronizing service shutdown operation. */
  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

  /**
   * Responsible for notification about {@link #analyticsIdentities} changes to the registered
   * {@link #eventDispatcher} listeners.
   */
  private final EventDispatcher<AnalyticsMonitoringListener> eventDispatcher =
      new EventDispatcher<>(AnalyticsMonitoringListener.class);

  /** @param type the type of the monitored setting, its name is used as the store node name */
  public AbstractAnalyticsMonitoringManager(
      PropNodeStore propNodeStore, MonitoredSettingType type, AnalyticsIdentityConverter<K> converter)
      throws PropNodeStoreException {
    ValidationUtils.checkNull(propNodeStore);
    ValidationUtils.checkNull(type);
    ValidationUtils.checkNull(converter);

    this.converter = converter;
    persister = new AnalyticsIdentityPersister<>(propNodeStore, type.getName(), converter);
    // Persisted identities are loaded without lookup, so ones whose setting no longer exists stay
    // monitored until getAllMonitoredSettings drops them.
    analyticsIdentities.addAll(persister.readIdentities());
  }

  @Override
  public void initialize() {
    // Every guarded operation pairs acquire with release in finally so close() can wait for calls
    // in progress; acquire fails once shutdown has begun.
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(MONITORING_MANAGER_CLOSED);
    }
    try {
      subscribeToSettingChanges();
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public V getMonitoredSetting(K identity) throws NoSuchObjectException {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(MONITORING_MANAGER_CLOSED);
    }
    try {
      synchronized (updateLock) {
        if (!analyticsIdentities.contains(identity)) {
          throw new NoSuchObjectException(
              "No Analytics settings identified by the identity: " + converter.toString(identity));
        }
        return lookup(identity);
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public Map<K, V> getAllMonitoredSettings() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(MONITORING_MANAGER_CLOSED);
    }
    try {
      synchronized (updateLock) {
        Map<K, V> monitoredSettings = new HashMap<>(analyticsIdentities.size());
        Map<K, V> absentSettings = new HashMap<>();
        for (K identity : analyticsIdentities) {
          try {
            V setting = lookup(identity);
            monitoredSettings.put(identity, setting);
          } catch (NoSuchObjectException e) {
            LOGGER.warn(
                "Cannot find the Analytics setting identified by " + converter.toString(identity));
            // Identities whose setting is gone are reported to listeners with a null value.
            absentSettings.put(identity, null);
          }
        }

        // remove the non-existent identities from the list of monitored settings
        if (!absentSettings.isEmpty()) {
          // Memory is updated first; if the store write fails it is only logged, so the store
          // keeps these identities and they are reloaded and dropped again on the next start.
          analyticsIdentities.removeAll(absentSettings.keySet());
          try {
            persister.removeIdentities(absentSettings.keySet());
          } catch (PropNodeStoreException e) {
            LOGGER.error("Failed to remove Analytics identities from prop node store");
          }

          // fire event to notify the removed identities
          eventDispatcher.getDispatchingProxy().stoppedMonitoring(absentSettings);
        }

        return monitoredSettings;
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public Map<K, V> stopMonitoring(Collection<K> identities) throws NoSuchObjectException {
    ValidationUtils.checkNull(identities);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(MONITORING_MANAGER_CLOSED);
    }
    try {
      Map<K, V> removedIdentities = new HashMap<>(identities.size());
      synchronized (updateLock) {
        for (K identity : identities) {
          boolean identityRemoved = false;
          // The identity leaves the set before its setting is looked up. One that is not monitored
          // or cannot be looked up aborts the call with NoSuchObjectException, and identities
          // removed earlier in this call are put back. A duplicate in the argument fails the same
          // way on its second occurrence.
          if (analyticsIdentities.remove(identity)) {
            try {
              V setting = lookup(identity);
              removedIdentities.put(identity, setting);
              identityRemoved = true;
            } catch (NoSuchObjectException e) {
              // ignore exception here and handle it during normal processing of the call
              analyticsIdentities.add(identity);
              identityRemoved = false;
            }
          }
          if (!identityRemoved) {
            // roll-back
            analyticsIdentities.addAll(removedIdentities.keySet());
            throw new NoSuchObjectException(
                "No Analytics settings identified by the identity: " + converter.toString(identity));
          }
        }
        try {
          // A store failure is only logged; the in-memory removal stands and listeners are still
          // notified.
          persister.removeIdentities(removedIdentities.keySet());
        } catch (PropNodeStoreException e) {
          LOGGER.error("Failed to save the Analytics identities", e);
        }
      }

      // fire events
      eventDispatcher.getDispatchingProxy().stoppedMonitoring(removedIdentities);

      return removedIdentities;
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public Map<K, V> startMonitoring(Collection<K> identities)
      throws ObjectExistsException, NoSuchObjectException {
    ValidationUtils.checkNull(identities);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(MONITORING_MANAGER_CLOSED);
    }
    try {
      Map<K, V> addedIdentities = new HashMap<>(identities.size());
      synchronized (updateLock) {
        for (K identity : identities) {
          // add returns false for an identity already monitored, including a duplicate in the
          // argument, which raises ObjectExistsException. Either failure removes every identity
          // added earlier in this call, and the current one too if lookup failed.
          if (analyticsIdentities.add(identity)) {
            try {
              V setting = lookup(identity);
              addedIdentities.put(identity, setting);
            } catch (NoSuchObjectException e) {
              // roll-back
              analyticsIdentities.removeAll(addedIdentities.keySet());
              analyticsIdentities.remove(identity);
              throw e;
            }
          } else {
            // roll-back
            analyticsIdentities.removeAll(addedIdentities.keySet());
            throw new ObjectExistsException(converter.toString(identity) + " already exists");
          }
        }
        try {
          // Only the newly added identities are written; entries already in the store are left
          // untouched. A store failure is only logged and the event still fires.
          persister.writeIdentities(addedIdentities.keySet());
        } catch (PropNodeStoreException e) {
          LOGGER.error("Failed to save Analytics identities", e);
        }
      }

      // fire events
      eventDispatcher.getDispatchingProxy().startedMonitoring(addedIdentities);

      return addedIdentities;
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public boolean isMonitored(K identity) {
    ValidationUtils.checkNull(identity);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(MONITORING_MANAGER_CLOSED);
    }
    try {
      synchronized (updateLock) {
        return analyticsIdentities.contains(identity);
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Listener registration is not guarded by shutdownSynchronizer.
   */
  @Override
  public void addListener(AnalyticsMonitoringListener<K, V> listener) {
    ValidationUtils.checkNull(listener);
    eventDispatcher.addListener(listener);
  }

  @Override
  public void removeListener(AnalyticsMonitoringListener<K, V> listener) {
    ValidationUtils.checkNull(listener);
    eventDispatcher.removeListener(listener);
  }

  @Override
  public void close() {
    // Setting-change callbacks are unsubscribed first, then the method waits for operations that
    // already hold the synchronizer, then the dispatcher is closed.
    if (shutdownSynchronizer.shutdown()) {
      unsubscribeFromAnalyticsSettingsChanges();
      shutdownSynchronizer.waitForShutdown();
      eventDispatcher.close();
    }
  }

  /**
   * Handles Analytics settings removal.
   *
   * <p>Throws {@link IllegalStateException} if close method was called before.
   *
   * @param removedSettings map containing removed identities and setting
   */
  protected void analyticsSettingsRemoved(Map<K, V> removedSettings) {
    ValidationUtils.checkNull(removedSettings);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(MONITORING_MANAGER_CLOSED);
    }
    try {
      // this is local variable instance and can be accessed outside of the updateLock block
      Map<K, V> knownIdentities = new HashMap<>(removedSettings.size());

      synchronized (updateLock) {
        // remove every removed identity that is currently monitored
        for (Map.Entry<K, V> removedSetting : removedSettings.entrySet()) {
          K identity = removedSetting.getKey();
          // Only identities currently monitored are dropped. Their values come from the caller
          // because the setting no longer exists.
          if (analyticsIdentities.remove(identity)) {
            knownIdentities.put(identity, removedSetting.getValue());
          }
        }

        // fire the event
        if (!knownIdentities.isEmpty()) {
          // Listeners are notified before the store is updated. A store failure is caught outside
          // the lock and logged after the event has fired.
          eventDispatcher.getDispatchingProxy().stoppedMonitoring(knownIdentities);
          persister.removeIdentities(knownIdentities.keySet());
        }
      }
    } catch (PropNodeStoreException e) {
      LOGGER.error("Failed to write to store", e);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Handles Analytics setting update.
   *
   * <p>Throws {@link IllegalStateException} if close method was called before.
   *
   * @param updatedSettings map containing updated identities and setting
   */
  protected void analyticsSettingsUpdated(Map<K, V> updatedSettings) {
    ValidationUtils.checkNull(updatedSettings);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(MONITORING_MANAGER_CLOSED);
    }
    try {
      // this is local variable instance and can be accessed outside of the updateLock block
      Map<K, V> knownIdentities = new HashMap<>(updatedSettings.size());

      // The lock covers only the read of the monitored set; updates change neither the set nor the
      // store, and the event fires after the lock is released.
      synchronized (updateLock) {
        // find every updated identity that is currently monitored
        for (Map.Entry<K, V> updatedSetting : updatedSettings.entrySet()) {
          K identity = updatedSetting.getKey();
          if (analyticsIdentities.contains(identity)) {
            knownIdentities.put(identity, updatedSetting.getValue());
          }
        }
      }

      // fire the event
      if (!knownIdentities.isEmpty()) {
        eventDispatcher.getDispatchingProxy().monitoredSettingsUpdated(knownIdentities);
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Gets the V instance from its repository based on the K.
   *
   * @param identity the K from which look up for the corresponding V
   * @return the V instance
   * @throws NoSuchObjectException if V is not found for the given identity.
   */
  protected abstract V lookup(K identity) throws NoSuchObjectException;

  /**
   * Called from initialize() inside the shutdown guard.
   */
  protected abstract void subscribeToSettingChanges();

  protected abstract void unsubscribeFromAnalyticsSettingsChanges();
}
