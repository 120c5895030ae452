/*
 * Keeps a per-device map from DeviceSerial to an integer sample ratio, loaded from the prop-node
 * store at construction and replaced as a whole on each change. Both updateSettings and
 * setSettings build a new map, persist it through ConfigPropNodeUserDefinedSampleRatioUtils,
 * assign it to the single guarded field and then notify registered listeners, all under one lock.
 * updateSettings merges a partial map, setSettings replaces the whole map, and getSettings returns
 * whatever map is currently stored.
 */
package com.melritix.lanet.node.settings;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeUserDefinedSampleRatioUtils;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioService;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioSettingsChangeListener;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserDefinedSampleRatioServiceImpl implements UserDefinedSampleRatioService {
  private static final Logger LOGGER = LogManager.getLogger();

  // Active listeners
  private final EventDispatcher<UserDefinedSampleRatioSettingsChangeListener> listeners = EventDispatcher.makeDispatcher(UserDefinedSampleRatioSettingsChangeListener.class);

  private final PropNodeStore propNodeStore;

  // Status
  private final Object lock = new Object();
  /**
   * Never changed in place; each change assigns a new map, and the constructor assigns it on both
   * its success and failure paths.
   */
  @GuardedBy("lock")
  private ImmutableMap<DeviceSerial, Integer> userDefinedSampleRatioSettingsMap;

  public UserDefinedSampleRatioServiceImpl(PropNodeStore propNodeStore, SdfConfigManager configManager) {
    ValidationUtils.checkNull(propNodeStore);
    ValidationUtils.checkNull(configManager);

    this.propNodeStore = propNodeStore;

    // A failed read falls back to an empty map that is not persisted; whatever was loaded is
    // written back to the store straight away.
    synchronized (lock) {
      // Read the user defined sample ratio settings
      try {
        userDefinedSampleRatioSettingsMap = ConfigPropNodeUserDefinedSampleRatioUtils.getSettings(propNodeStore, configManager);
      } catch (Exception e) {
        LOGGER.error("An exception occurred while reading in the user defined sample ratio settings.", e);
        // An empty map lets the service still start; the stored settings are left untouched.
        userDefinedSampleRatioSettingsMap = CollectionUtils.<DeviceSerial, Integer>emptyImmutableMap();
        return;
      }

      LOGGER.info("Initializing user defined sample ratio settings: {}", userDefinedSampleRatioSettingsMap);

      // Persist the user defined sample ratio settings.
      try {
        // Only IllegalStateException is caught, and it is just logged, so the loaded settings stay
        // in memory even when they were not written; other runtime exceptions leave the
        // constructor.
        ConfigPropNodeUserDefinedSampleRatioUtils.persistSettings(propNodeStore, userDefinedSampleRatioSettingsMap);
      } catch (IllegalStateException e) {
        LOGGER.error("An exception occurred while persisting the user defined sample ratio settings", e);
      }
    }
  }

  @Override
  public void updateSettings(Map<DeviceSerial, Integer> updatedUserDefinedSampleRatioSettingsMap) {
    ValidationUtils.checkNull(updatedUserDefinedSampleRatioSettingsMap);

    // Any exception, from persisting or from a listener, is logged and swallowed. If persisting
    // fails, the previous map stays in memory.
    try {
      synchronized (lock) {

        // The current map is compared with the update map as a whole, so any update that is not
        // identical to the full current map goes through the merge, persist and notify steps.
        if (!userDefinedSampleRatioSettingsMap.equals(updatedUserDefinedSampleRatioSettingsMap)) {
          // Build the new user defined sample ratio settings
          ImmutableMapBuilder<DeviceSerial, Integer> oldSettingsMap = new ImmutableMapBuilder<>(userDefinedSampleRatioSettingsMap);

          // Merge rule: a null value removes the device, a non-null value adds or replaces it, and
          // entries with a null key are skipped. For example, current {A=2, B=4} with update
          // {B=null, C=8} gives {A=2, C=8}.
          for (Map.Entry<DeviceSerial, Integer> entry : updatedUserDefinedSampleRatioSettingsMap.entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            Integer userDefinedSampleRatio = entry.getValue();

            if (deviceSerial != null) {
              if (userDefinedSampleRatio == null) {
                oldSettingsMap.remove(deviceSerial);
              } else {
                oldSettingsMap.put(deviceSerial, userDefinedSampleRatio);
              }
            }
          }

          // Save settings
          ImmutableMap<DeviceSerial, Integer> newSettingsMap = oldSettingsMap.freeze();
          // Persist the new user defined sample ratio settings
          ConfigPropNodeUserDefinedSampleRatioUtils.persistSettings(propNodeStore, newSettingsMap);
          userDefinedSampleRatioSettingsMap = newSettingsMap;
          // Listeners receive the update map exactly as passed, with null values and null keys,
          // not the merged result; they run while the lock is held, and if one throws, the new map
          // is already in place.
          listeners.getDispatchingProxy().settingsChanged(updatedUserDefinedSampleRatioSettingsMap);
        }

      }
    } catch (Exception e) {
      LOGGER.error("An exception occurred while persisting the user defined sample ratio settings", e);
    }
  }

  @Override
  public void setSettings(Map<DeviceSerial, Integer> userDefinedSampleRatioSettingsMap) {
    ValidationUtils.checkNull(userDefinedSampleRatioSettingsMap);

    try {
      synchronized (lock) {

        if (!this.userDefinedSampleRatioSettingsMap.equals(userDefinedSampleRatioSettingsMap)) {
          // The change map lists each device dropped by the replacement with a null value, then
          // every entry of the new map whether or not its ratio changed; current {A=2, B=4} and
          // new {B=5} yield {A=null, B=5}.
          Map<DeviceSerial, Integer> changedSettingsMap = new HashMap<>();
          for (DeviceSerial deviceSerial : this.userDefinedSampleRatioSettingsMap.keySet()) {
            if (!userDefinedSampleRatioSettingsMap.containsKey(deviceSerial)) {
              changedSettingsMap.put(deviceSerial, null);
            }
          }
          changedSettingsMap.putAll(userDefinedSampleRatioSettingsMap);
          // Save settings
          ImmutableMap<DeviceSerial, Integer> newSettingsMap = CollectionUtils.toImmutableMap(userDefinedSampleRatioSettingsMap);
          // Persist the new user defined sample ratio settings
          ConfigPropNodeUserDefinedSampleRatioUtils.persistSettings(propNodeStore, newSettingsMap);
          this.userDefinedSampleRatioSettingsMap = newSettingsMap;
          listeners.getDispatchingProxy().settingsChanged(changedSettingsMap);
        }

      }
    } catch (Exception e) {
      LOGGER.error("An exception occurred while persisting the user defined sample ratio settings", e);
    }
  }

  @Override
  public ImmutableMap<DeviceSerial, Integer> getSettings() {
    synchronized (lock) {
      // This class only reassigns the field and never alters a map it has stored, so a caller
      // keeps the map it read even after later updates.
      return userDefinedSampleRatioSettingsMap;
    }
  }


  @Override
  public void addListener(UserDefinedSampleRatioSettingsChangeListener listener) {
    ValidationUtils.checkNull(listener);
    // Listeners go to the dispatcher, whose proxy forwards each settingsChanged call made by the
    // update methods.
    listeners.addListener(listener);
  }

  @Override
  public void removeListener(UserDefinedSampleRatioSettingsChangeListener listener) {
    ValidationUtils.checkNull(listener);
    listeners.removeListener(listener);
  }



}
