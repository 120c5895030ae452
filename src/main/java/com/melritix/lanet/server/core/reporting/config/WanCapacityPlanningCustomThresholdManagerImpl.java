/*
 * Keeps the current custom threshold settings in an atomic reference holding one immutable
 * snapshot, reads them from a JSON file during construction, and writes the whole snapshot back
 * after each change. Every public method except shutdown first acquires the shutdown synchronizer,
 * throwing IllegalStateException when that fails, and releases it in a finally block. A change
 * builds a new snapshot with a with-method, swaps it in, then calls save, which validates the list
 * before writing. When the file is missing, unreadable or invalid, a single default config is used
 * instead.
 */
package com.melritix.lanet.server.core.reporting.config;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.concurrent.AtomicUtils;
import com.melritix.lanet.commons.configpersistence.FilePersistenceManager;
import com.melritix.lanet.server.rest.ObjectMapperProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class WanCapacityPlanningCustomThresholdManagerImpl implements WanCapacityPlanningCustomThresholdManager {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final String MANAGER_CLOSED = "Wan Capacity planning custom threshold manager is closed.";

  private final File customThresholdFile;

  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

  private final FilePersistenceManager<WanCapacityPlanningCustomThresholdConfigsJson, WanCapacityPlanningCustomThresholdConfigs> persistenceManager;

  /**
   * Filled by load on each of its branches during construction.
   */
  private final AtomicReference<WanCapacityPlanningCustomThresholdConfigs> configs = new AtomicReference<>();

  public WanCapacityPlanningCustomThresholdManagerImpl(final File customThresholdFile) {
    ValidationUtils.checkNull(customThresholdFile);
    this.customThresholdFile = customThresholdFile;
    this.persistenceManager = new FilePersistenceManager.Builder<>(WanCapacityPlanningCustomThresholdConfigsJson.class,
      WanCapacityPlanningCustomThresholdConfigs.class)
      .setFileName(customThresholdFile.getName())
      .setConfigFolder(customThresholdFile.getParentFile())
      .setToStorageFormatFunction(WanCapacityPlanningCustomThresholdManagerUtil::convertToConfigsJson)
      .setFromStorageFormatFunction(WanCapacityPlanningCustomThresholdManagerUtil::convertToConfigs)
      .useJsonFile(ObjectMapperProvider.createDefaultObjectMapper()).build();
    // Loading runs inside the constructor, so the snapshot is in place before the instance is
    // handed out.
    load();
  }

  @Override
  public void setUseCustomThreshold(final boolean useCustomThreshold) {
    ValidationUtils.checkNull(useCustomThreshold);

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(MANAGER_CLOSED);
    }

    try {
      // Only the flag changes; the config list carries over, and save then writes both.
      AtomicUtils.applyChanges(configs, c -> c.withUseCustomThreshold(useCustomThreshold));
      save();
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public boolean getUseCustomThreshold() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(MANAGER_CLOSED);
    }

    try {
      return configs.get().isUseCustomThreshold();
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public List<WanCapacityPlanningCustomThresholdConfig> getWanCapacityPlanningCustomThresholdConfigs() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(MANAGER_CLOSED);
    }

    try {
      // Returns the list of the snapshot current at this moment; a later set swaps in a new
      // snapshot instead of altering this one.
      List<WanCapacityPlanningCustomThresholdConfig> configList = this.configs.get().getConfigs();
      return configList;
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public void setWanCapacityPlanningCustomThresholdConfigs(List<WanCapacityPlanningCustomThresholdConfig> configList) {
    ValidationUtils.checkNull(configList);

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(MANAGER_CLOSED);
    }

    try {
      // Sorts a copy of the caller's list by ascending rank, with rank -1 last, before it is
      // checked, stored and saved.
      final List<WanCapacityPlanningCustomThresholdConfig> sortedList = new ArrayList<>(configList);
      sortedList.sort(new WanCapacityPlanningCustomThresholdComparator<>(WanCapacityPlanningCustomThresholdConfig::getRank));
      // Validation runs on the sorted list before the swap, so a rejected list leaves both memory
      // and file unchanged; for ranks [3, -1, 1] the checked order is [1, 3, -1].
      if (WanCapacityPlanningCustomThresholdManagerUtil.isNotValidConfig(sortedList)) {
        throw new IllegalStateException("Cannot write illegal state configs to disk. Configs:" + sortedList);
      }
      AtomicUtils.applyChanges(configs, c -> c.withConfigs(sortedList));
      // If writing fails with IOException, save only logs it, so the new list stays in memory
      // while the file keeps the old one.
      save();
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public void resetConfigs() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(MANAGER_CLOSED);
    }

    try {
      // The util receives the current list and the rank getter and returns the one config the
      // reset keeps.
      WanCapacityPlanningCustomThresholdConfig defaultConfig = WanCapacityPlanningCustomThresholdManagerUtil.getDefaultThresholdConfig(
        configs.get().getConfigs(),
        WanCapacityPlanningCustomThresholdConfig::getRank
      );
      // Calling the public setter acquires the synchronizer a second time inside this one, and the
      // new single-item list goes through the same sort, validation and save.
      this.setWanCapacityPlanningCustomThresholdConfigs(Collections.singletonList(defaultConfig));
    } finally {
      shutdownSynchronizer.release();
    }
  }
  @Override
  public void shutdown() {
      // Unlike the other public methods, this one does not acquire the synchronizer.
      if (shutdownSynchronizer.shutdown()) {
        shutdownSynchronizer.waitForShutdown();
      }
  }

  /**
   * Load the configs from disk. If no configs are found on disk, then load the default values and also save them to disk.
   * If reading fails (Ex: Corrupted) or the configs on disk are not valid, then load the default values.
   */
  private void load() {
    if (customThresholdFile.exists()) {
      try {
        final var configsFromDisk = persistenceManager.readConfig();
        // A file that parses but fails validation is replaced by defaults in memory only; nothing
        // is saved here, so the file on disk keeps its content until the next change.
        if(WanCapacityPlanningCustomThresholdManagerUtil.isNotValidConfig(configsFromDisk.getConfigs())){
          LOGGER.error("Cannot read illegal state configs from disk. Using default thresholds. Illegal Configs:" + configsFromDisk.getConfigs());
          configs.set(createInitialDefaultCustomThreshold());
        } else {
          configs.set(configsFromDisk);
        }
      } catch (IOException e) {
        LOGGER.error("Unable to read the Wan Capacity Planning configs from the disk. Using default Thresholds", e);
        configs.set(createInitialDefaultCustomThreshold());
      }
    } else {
      LOGGER.info("No Wan Capacity Planning configs found. Loaded and saved default values to disk");
      // Only the missing-file branch writes the defaults to disk.
      createDefaultCustomThresholdFile();
    }
  }

  private void save() {
    try {
      // Only IOException is caught, so invalid configs throw IllegalStateException to the caller.
      if(WanCapacityPlanningCustomThresholdManagerUtil.isNotValidConfig(configs.get().getConfigs())){
        throw new IllegalStateException("Cannot write illegal state configs to disk. Configs:" + configs.get().getConfigs());
      }
      persistenceManager.writeConfig(configs.get());
    } catch (IOException e) {
      // The failure is only logged; callers are not told the write failed.
      LOGGER.error("Unable to save the Wan Capacity Planning configs to the disk", e);
    }
  }

  private void createDefaultCustomThresholdFile() {
    this.configs.set(createInitialDefaultCustomThreshold());
    save();
  }

  private WanCapacityPlanningCustomThresholdConfigs createInitialDefaultCustomThreshold() {
    // Default thresholds all use GREATER_THAN, with limits falling as severity rank rises:
    // CRITICAL 80, WARNING 50, INFO 20.
    final List<WanCapacityPlanningThreshold> thresholds = Arrays.asList(new WanCapacityPlanningThreshold(SeverityType.CRITICAL, 80, SeverityComparisonOperator.GREATER_THAN),
      new WanCapacityPlanningThreshold(SeverityType.WARNING, 50, SeverityComparisonOperator.GREATER_THAN),
      new WanCapacityPlanningThreshold(SeverityType.INFO, 20, SeverityComparisonOperator.GREATER_THAN));
    // A null id gets a random UUID, so each default build has a new id; rank -1 keeps it after any
    // ranked config when sorted.
    final WanCapacityPlanningCustomThresholdConfig config = new WanCapacityPlanningCustomThresholdConfig(null, "Default Threshold", "wan", thresholds, -1);
    // Custom thresholds start out enabled.
    final WanCapacityPlanningCustomThresholdConfigs configs = new WanCapacityPlanningCustomThresholdConfigs(true, Collections.singletonList(config));
    return configs;
  }

}
