/*
 * Presents two license frameworks, legacy and cloud, as one, sending each call to whichever is
 * active. The active type is read from a licensing.properties file under the shared app data
 * folder, which is written when missing and optionally watched for outside edits. switchFramework
 * persists a new mode and then runs a license check on the newly active framework. Each inner
 * framework reports through its own typed listener, which forwards events to this object's
 * listeners only while its type is active. shutDown detaches those listeners, shuts both
 * frameworks down and stops the watcher.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileWatchService;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseFrameworkType;
import com.melritix.lanet.commons.core.license.LicenseStateFailureCause;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperation;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationException;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SwitchingLicenseFramework implements LicenseFramework<JProtectionStateProperty> {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Fixed at construction with exactly LEGACY and CLOUD, which is why switchFramework can reject
   * any other type.
   */
  private final ImmutableMap<LicenseFrameworkType, LicenseFramework<JProtectionStateProperty>> frameworks;
  /**
   * One forwarding listener per framework type, kept so shutDown can remove the same instances
   * that the constructor added.
   */
  private final ImmutableMap<LicenseFrameworkType, TypedLicenseCheckListener> frameworkListeners;
  /**
   * Written by switchFramework and by the file-watch task, and read on every delegated call, so it
   * is volatile to make a switch visible across threads at once.
   */
  private volatile LicenseFrameworkType activeType;

  /**
   * External listeners, which receive events only from the active framework through
   * TypedLicenseCheckListener.
   */
  private final EventDispatcher<LicenseCheckListener> listeners = EventDispatcher.makeDispatcher(LicenseCheckListener.class);

  private final boolean enableFileWatch;
  /**
   * Null when watching is disabled; shutDown checks for this before stopping it.
   */
  private final FileWatchService fileWatcher;

  /**
   * The order of setup matters: the mode is read before the listeners are attached, and the
   * watcher starts last, so its task never sees unset fields.
   */
  public SwitchingLicenseFramework(final LicenseFramework<JProtectionStateProperty> legacy,
                                   final LicenseFramework<JProtectionStateProperty> cloud,
                                   final boolean enableFileWatch) throws IOException {
    ValidationUtils.checkNull(legacy);
    ValidationUtils.checkNull(cloud);

    final ImmutableMapBuilder<LicenseFrameworkType, LicenseFramework<JProtectionStateProperty>> frameworksMap = new ImmutableMapBuilder<>(true);
    frameworksMap.put(LicenseFrameworkType.LEGACY, legacy);
    frameworksMap.put(LicenseFrameworkType.CLOUD, cloud);
    this.frameworks = frameworksMap.freeze();

    // Reads or creates the mode file once here; the same method is reused by the watcher task to
    // reread it.
    this.activeType = initLicenseProperty();

    // create a type-specific listener per framework that forwards its license check events
    //  to this framework's listeners only while that framework type is active
    final ImmutableMapBuilder<LicenseFrameworkType, TypedLicenseCheckListener> frameworkListenersMap = new ImmutableMapBuilder<>(true);
    frameworkListenersMap.put(LicenseFrameworkType.LEGACY, new TypedLicenseCheckListener(LicenseFrameworkType.LEGACY));
    frameworkListenersMap.put(LicenseFrameworkType.CLOUD, new TypedLicenseCheckListener(LicenseFrameworkType.CLOUD));
    this.frameworkListeners = frameworkListenersMap.freeze();

    // Each framework gets the listener of its own type, so TypedLicenseCheckListener can tell
    // which framework an event came from.
    for (final Map.Entry<LicenseFrameworkType, LicenseFramework<JProtectionStateProperty>> entry : this.frameworks.entrySet()) {
      final LicenseFrameworkType licenseFrameworkType = entry.getKey();
      final LicenseFramework<JProtectionStateProperty> framework = entry.getValue();
      final TypedLicenseCheckListener listener = this.frameworkListeners.get(licenseFrameworkType);
      framework.addLicenseCheckListener(listener);
    }

    final Set<WatchEvent.Kind<Path>> watchKinds = new HashSet<>();
    watchKinds.add(StandardWatchEventKinds.ENTRY_CREATE);
    watchKinds.add(StandardWatchEventKinds.ENTRY_MODIFY);
    watchKinds.add(StandardWatchEventKinds.ENTRY_DELETE);
    // The same path that initLicenseProperty and switchFramework use, so edits made by either show
    // up as watch events.
    final File licenseModePropertiesFile = new File(LicenseUtils.getLicenseModeFolderName(FileManagement.getSharedAppDataDir()), "licensing.properties");

    this.enableFileWatch = enableFileWatch;
    // Without watching, the mode changes only through switchFramework, and outside edits to the
    // file are ignored until a restart.
    if (this.enableFileWatch) {
      this.fileWatcher = new FileWatchService("LicenseModeFileWatchService", watchKinds, licenseModePropertiesFile, new LicenseModeFileWatcherTask());
      this.fileWatcher.start();
    } else {
      this.fileWatcher = null;
    }
  }

  /**
   * Returns the mode held in the mode file and writes a default file if none exists. Because the
   * watch task also calls this, deleting the file leads to it being recreated with the defaults if
   * the task runs.
   */
  private LicenseFrameworkType initLicenseProperty() {
    LicenseFrameworkType frameworkType;
    final File propertiesFile = new File(LicenseUtils.getLicenseModeFolderName(FileManagement.getSharedAppDataDir()), "licensing.properties");
    // If it isn't there then create it and write it to disk.
    if (!propertiesFile.exists()) {
      // The parent folder may not exist on a first run, so it is created before the file is
      // written.
      propertiesFile.getParentFile().mkdirs();
      final Properties properties = this.getDefaultLicenseModeProperties();
      // The mode is chosen from the defaults before writing, so a failed write below is only
      // logged and the default mode is still used.
      frameworkType = Boolean.parseBoolean(properties.getProperty("licensing.mode.cloud")) ? LicenseFrameworkType.CLOUD : LicenseFrameworkType.LEGACY;
      try (FileOutputStream fos = new FileOutputStream(propertiesFile)) {
        properties.store(fos, "License Mode Properties");
      } catch (final Exception e) {
        LOGGER.warn("Failed to store license mode setting.");
      }
    } else {
      try {
        final Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
          properties.load(in);
          // A file without the key counts as cloud. Since parseBoolean ignores case, "TRUE"
          // selects CLOUD, while any other text such as "yes" selects LEGACY.
          frameworkType = Boolean.parseBoolean(properties.getProperty("licensing.mode.cloud", "true")) ? LicenseFrameworkType.CLOUD : LicenseFrameworkType.LEGACY;
          LOGGER.info("Successfully loaded license mode setting: " + frameworkType.name());
        }
      } catch (final Exception ioe) {
        // An unreadable file falls back to CLOUD without rewriting the file.
        frameworkType = LicenseFrameworkType.CLOUD;
        LOGGER.warn("Failed to load license mode setting. Using default: " + frameworkType.name());
      }
    }
    return frameworkType;
  }

  /**
   * The default is legacy only when a license.key is installed and no cloud-license.key is. For
   * example, having both keys, or neither, gives cloud.
   */
  private Properties getDefaultLicenseModeProperties() {
    final File licenseFolder = ProtectionSupportUtils.getInstalledLicenseFolderName(FileManagement.getSharedAppDataDir());
    final Properties licenseModeProperty = new Properties();

    if (new File(licenseFolder, "license.key").exists()
        && !new File(licenseFolder, "cloud-license.key").exists()) {
      licenseModeProperty.put("licensing.mode.cloud", "false");
    } else {
      licenseModeProperty.put("licensing.mode.cloud", "true");
    }

    return licenseModeProperty;
  }

  /**
   * When persist is false, only the in-memory type changes. Otherwise any failure to write the
   * file throws before activeType changes, so the mode in memory stays as it was.
   */
  private void switchFramework(final LicenseFrameworkType licenseFrameworkType, final boolean persist) throws LicenseOperationException {
    final LicenseOperation licenseOperation = LicenseOperation.SWITCH_MODE;

    // ensure we can switch to the specified framework.
    if (!this.frameworks.containsKey(licenseFrameworkType)) {
      // Rejects types with no framework in the map, since getActiveFramework would otherwise
      // return null after the switch.
      throw new IllegalArgumentException("Unsupported license framework type: " + licenseFrameworkType);
    }

    if (persist) {
      // persist the setting on disk
      try {
        final File licenseModePropertiesFile = new File(LicenseUtils.getLicenseModeFolderName(FileManagement.getSharedAppDataDir()), "licensing.properties");

        // The file is created empty so the load below can succeed, and a new file then holds only
        // the mode key.
        if (!licenseModePropertiesFile.exists()) {
          licenseModePropertiesFile.createNewFile();
        }

        Properties licenseModeProperties = new Properties();
        try {
          try (FileInputStream in = new FileInputStream(licenseModePropertiesFile)) {
            licenseModeProperties.load(in);
          }
          LOGGER.info("Successfully loaded license mode setting.");
        } catch (final IOException ioe) {
          LOGGER.error("Failed to load license mode setting.", ioe);
          // If the existing file can't be read, the defaults are used as the base, and the mode
          // key is overwritten just after.
          licenseModeProperties = this.getDefaultLicenseModeProperties();
        }
        final boolean cloudLicenseMode = (licenseFrameworkType == LicenseFrameworkType.CLOUD);
        // Only this key is changed; any other properties already in the file are written back
        // unchanged.
        licenseModeProperties.setProperty("licensing.mode.cloud", String.valueOf(cloudLicenseMode));

        try (FileOutputStream fos = new FileOutputStream(licenseModePropertiesFile)) {
          licenseModeProperties.store(fos, "License Properties");
        }
      } catch (final Exception e) {
        final String message = String.format(
          "Unable to persist updated license mode setting: %s",
          licenseFrameworkType.getApiString());

        LOGGER.error(message, e);
        // Every failure in the block, including IllegalArgument-free I/O errors from createNewFile
        // or the write, becomes a LicenseOperationException of type SWITCH_MODE.
        throw new LicenseOperationException(licenseOperation, message, e);
      }
    }

    // set the new type, which has the effect of switching the jprot framework that is used.
    activeType = licenseFrameworkType;

    // explicitly check to trigger framework initialize and event firing.
    this.getActiveFramework().checkLicenseState(this.getClass().getSimpleName());
  }

  /**
   * The public switch always persists, so a chosen mode survives restarts.
   */
  public void switchFramework(final LicenseFrameworkType licenseFrameworkType) throws LicenseOperationException {
    switchFramework(licenseFrameworkType, true);
  }

  /**
   * True only when cloud mode is active and both the cloud and the legacy framework report
   * LICENSE_MISSING. Each call runs a full license check on both frameworks, which can fire events
   * from the active one.
   */
  public boolean isClean() {
    final String source = this.getClass().getName();
    return (this.getType() == LicenseFrameworkType.CLOUD) && this.frameworks
      .get(LicenseFrameworkType.CLOUD)
      .checkLicenseState(source)
      .getLicenseFailureCauses()
      .contains(LicenseStateFailureCause.LICENSE_MISSING) && this.frameworks
      .get(LicenseFrameworkType.LEGACY)
      .checkLicenseState(source)
      .getLicenseFailureCauses()
      .contains(LicenseStateFailureCause.LICENSE_MISSING);
  }

  /**
   * Runs when the watched file is created, modified or deleted, and rereads it to decide whether
   * the mode changed.
   */
  private class LicenseModeFileWatcherTask implements Runnable {

    @Override
    public void run() {
      // If the file was deleted, this call rewrites it with the defaults before returning the
      // mode.
      final LicenseFrameworkType newActiveType = SwitchingLicenseFramework.this.initLicenseProperty();
      // A file change that matches the current mode leads to no switch and no license check.
      if (newActiveType != SwitchingLicenseFramework.this.activeType) {
        SwitchingLicenseFramework.this.activeType = newActiveType;

        try {
          // switch the framework, but do not persist a new setting on disk.
          SwitchingLicenseFramework.this.switchFramework(SwitchingLicenseFramework.this.activeType, false);
        } catch (final LicenseOperationException e) {
          SwitchingLicenseFramework.LOGGER.warn(e.getMessage());
        }
      }
    }
  }

  /**
   * Called on every delegated operation, so each call uses whichever framework is active at that
   * moment.
   */
  public LicenseFramework<JProtectionStateProperty> getActiveFramework() {
    return this.frameworks.get(this.activeType);
  }

  @Override
  public LicenseFrameworkType getType() {
    // Asks the active framework for its own type rather than returning activeType directly.
    return this.getActiveFramework().getType();
  }

  /**
   * Events raised by this check reach this object's listeners through the active type's
   * TypedLicenseCheckListener.
   */
  @Override
  public LicenseCheckResult<JProtectionStateProperty> checkLicenseState(final String source) {
    return this.getActiveFramework().checkLicenseState(source);
  }

  @Override
  public void addLicenseCheckListener(final LicenseCheckListener<JProtectionStateProperty> listener) {
    this.listeners.addListener(listener);
  }

  @Override
  public void removeLicenseCheckListener(final LicenseCheckListener<JProtectionStateProperty> listener) {
    this.listeners.removeListener(listener);
  }

  /**
   * Listeners are removed before each framework is shut down, so no events are forwarded during
   * its shutdown.
   */
  @Override
  public void shutDown() {
    for (final Map.Entry<LicenseFrameworkType, LicenseFramework<JProtectionStateProperty>> entry : this.frameworks.entrySet()) {
      final LicenseFrameworkType licenseFrameworkType = entry.getKey();
      final LicenseFramework<JProtectionStateProperty> framework = entry.getValue();
      final TypedLicenseCheckListener listener = this.frameworkListeners.get(licenseFrameworkType);
      framework.removeLicenseCheckListener(listener);
      framework.shutDown();
    }

    // Stopped only if it exists and is running, which also covers construction with file watching
    // disabled.
    if ((this.fileWatcher != null) && this.fileWatcher.isStarted()) {
      this.fileWatcher.stop();
    }
  }

  /**
   * This and the other notice methods below each go to the framework that is active at the time of
   * the call.
   */
  @Override
  public boolean hasSlmTrialLicenseNoticeBeenGiven(final String licenseNumber) {
    return this.getActiveFramework().hasSlmTrialLicenseNoticeBeenGiven(licenseNumber);
  }

  @Override
  public void setSlmTrialLicenseNoticeGiven(final String licenseNumber, final boolean noticeGiven) {
    this.getActiveFramework().setSlmTrialLicenseNoticeGiven(licenseNumber, noticeGiven);
  }

  @Override
  public boolean hasMaintenanceExpirationNoticeBeenGiven(final String licenseNumber) {
    return this.getActiveFramework().hasMaintenanceExpirationNoticeBeenGiven(licenseNumber);
  }

  @Override
  public void setMaintenanceExpirationNoticeGiven(final String licenseNumber, final boolean noticeGiven) {
    this.getActiveFramework().setMaintenanceExpirationNoticeGiven(licenseNumber, noticeGiven);
  }

  @Override
  public boolean hasSlmMaintenanceExpirationNoticeBeenGiven(final String licenseNumber) {
    return this.getActiveFramework().hasSlmMaintenanceExpirationNoticeBeenGiven(licenseNumber);
  }

  @Override
  public void setSlmMaintenanceExpirationNoticeGiven(final String licenseNumber, final boolean noticeGiven) {
    this.getActiveFramework().setSlmMaintenanceExpirationNoticeGiven(licenseNumber, noticeGiven);
  }

  @Override
  public boolean hasSlmLicenseExpirationNoticeBeenGiven(final String licenseNumber) {
    return this.getActiveFramework().hasSlmLicenseExpirationNoticeBeenGiven(licenseNumber);
  }

  @Override
  public void setSlmLicenseExpirationNoticeGiven(final String licenseNumber, final boolean noticeGiven) {
    this.getActiveFramework().setSlmLicenseExpirationNoticeGiven(licenseNumber, noticeGiven);
  }

  /**
   * Tags events with the framework they came from, so events from the inactive framework, such as
   * those raised by isClean, do not reach external listeners.
   */
  private class TypedLicenseCheckListener implements LicenseCheckListener<JProtectionStateProperty> {
    private final LicenseFrameworkType licenseFrameworkType;

    public TypedLicenseCheckListener(final LicenseFrameworkType licenseFrameworkType) {
      this.licenseFrameworkType = licenseFrameworkType;
    }

    public LicenseFrameworkType getLicenseFrameworkType() {
      return this.licenseFrameworkType;
    }

    @Override
    public void licenseCheckEvent(final LicenseCheckEvent<JProtectionStateProperty> licenseCheckEvent) {
      // only forward the license check event if this framework matches the "active" type.
      //  otherwise, the event is dropped.
      if (this.getLicenseFrameworkType() == SwitchingLicenseFramework.this.activeType) {
        // The type is compared when the event arrives, so an event sent just after a switch is
        // judged against the new active type.
        SwitchingLicenseFramework.this.listeners.getDispatchingProxy().licenseCheckEvent(licenseCheckEvent);
      }
    }
  }
}
