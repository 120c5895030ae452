package com.melritix.lanet.server.core.configmanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Keeps one child per device under SAMPLE_RATIO_NODE_NAME. Each child is named by the device
 * serial string and holds SAMPLE_RATIO_KEY.
 */
public final class ConfigPropNodeUserDefinedSampleRatioUtils {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The node name of the node holding user defined sample ratio settings.
   */
  public static final String SAMPLE_RATIO_NODE_NAME = "userDefinedSampleRatioSettings";

  /**
   * The key specifying the sample ratio value associated with a device.
   */
  public static final String SAMPLE_RATIO_KEY = "sampleRatio";

  /**
   * Private constructor.
   */
  private ConfigPropNodeUserDefinedSampleRatioUtils() {

  }

  /**
   * Gets the user defined sample ratio settings from a prop node store.
   *
   * @param propNodeStore The prop node store to get the user defined sample ratios from, cannot be {@code null}.
   * @param configManager Used to help ensure that information associated with devices which no longer exist on the
   *                      server is not included in the returned map of user defined sample ratios, cannot be {@code null}.
   * @return An immutable map of user defined sample ratio settings.
   * @throws IllegalStateException if the settings cannot be read.
   */
  public static ImmutableMap<DeviceSerial, Integer> getSettings(final PropNodeStore propNodeStore,
                                                                final SdfConfigManager configManager) {

    ValidationUtils.checkNull(propNodeStore);
    ValidationUtils.checkNull(configManager);

    final ImmutableMapBuilder<DeviceSerial, Integer> userDefinedSampleRatioSettingsMap = new ImmutableMapBuilder<>();

    try {
      return propNodeStore.perform((final PropNode root) -> {
        // A missing node gives an empty map. An existing node with no children also ends as an
        // empty map, because the builder below is frozen empty.
        if (!root.hasChild(SAMPLE_RATIO_NODE_NAME)) {
          return CollectionUtils.emptyImmutableMap();
        }

        final PropNode userDefinedSampleRatioSettingsNode = root.getChild(SAMPLE_RATIO_NODE_NAME);

        if (userDefinedSampleRatioSettingsNode.hasChildren()) {
          // The serials are copied into a HashSet so each lookup in the loop takes constant time.
          final Set<DeviceSerial> currentDeviceSerials = new HashSet<>(configManager.getDeviceSerials());
          final List<String> excludedDeviceSerials = new ArrayList<>();

          for (final PropNode deviceNode : userDefinedSampleRatioSettingsNode) {
            final String deviceSerialString = deviceNode.getName();
            // Node names are the serial strings that persistSettings writes with getSerialString.
            final DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);

            // Only include data for devices which still exist on the server.
            if (currentDeviceSerials.contains(deviceSerial)) {
              userDefinedSampleRatioSettingsMap.put(deviceSerial, deviceNode.getInt(SAMPLE_RATIO_KEY));
            }
            else {
              // Entries for devices that no longer exist are only left out of the result. They
              // stay in the store until persistSettings replaces the node.
              excludedDeviceSerials.add(deviceSerialString);
            }
          }

          if (!excludedDeviceSerials.isEmpty()) {
            // The Supplier defers sorting and joining until info logging is enabled. The collator
            // sorts the serials for a stable, readable message.
            LOGGER.info("When getting the user defined sample ratios from the prop node store, the following devices were not included as they are not currently added in LiveNX: {}",
                    new Supplier[]{() -> excludedDeviceSerials.stream().sorted(Utils.getPrimaryCollator()).collect(Collectors.joining(", "))});
          }
        }

        return userDefinedSampleRatioSettingsMap.freeze();
      });
    } catch (final PropNodeStoreException ex) {
      // A read failure is thrown, so callers can tell it apart from having no user defined ratios.
      throw new IllegalStateException("An exception occurred while reading in the user defined sample ratio settings.", ex);
    }
  }

  /**
   * Persists the specified user defined sample ratio settings to the specified prop node store.
   *
   * @param propNodeStore        The prop node store to persist the user defined sample ratios to, cannot be {@code null}.
   * @param userDefinedSampleRatioSettingsMap The map of user defined sample ratio settings to persist,
   *                             cannot be {@code null}; entries with a {@code null} key or value are skipped.
   * @throws IllegalStateException if the settings cannot be persisted.
   */
  public static void persistSettings(final PropNodeStore propNodeStore,
                                     final Map<DeviceSerial, Integer> userDefinedSampleRatioSettingsMap) {

    ValidationUtils.checkNull(propNodeStore);
    ValidationUtils.checkNull(userDefinedSampleRatioSettingsMap);

    try {
      propNodeStore.perform(new PropNodeOp<Void>() {

        @Override
        public Void perform(PropNode root) {
          // The node is replaced, so the map must be the full set. A device missing from it loses
          // its stored ratio, and an empty map leaves an empty node.
          final PropNode userDefinedSampleRatioSettingsNode = root.addOrReplaceChild(SAMPLE_RATIO_NODE_NAME);

          for (final Map.Entry<DeviceSerial, Integer> entry : userDefinedSampleRatioSettingsMap.entrySet()) {
            final DeviceSerial deviceSerial = entry.getKey();
            final Integer userDefinedSampleRatio = entry.getValue();

            // Entries with a null serial or ratio are skipped, so those devices end up with no
            // stored ratio.
            if (deviceSerial != null && userDefinedSampleRatio != null) {
              final PropNode deviceNode = userDefinedSampleRatioSettingsNode.addChild(deviceSerial.getSerialString());
              deviceNode.putInt(SAMPLE_RATIO_KEY, userDefinedSampleRatio);
            }
          }

          return null;
        }
      });
    }
    catch (final PropNodeStoreException ex) {
      throw new IllegalStateException("An exception occurred while persisting the user defined sample ratio settings.", ex);
    }
  }
}
