/*
 * Keeps one NFViewSettings object per NFViewId in memory, loads the three single views (system,
 * live device, historical playback) from the app data folder at construction, and writes them back
 * on a background executor. Reads and writes hold the object's monitor and always exchange copies,
 * so callers never share the stored instances. setViewSettings marks the data dirty and queues a
 * change event to the registered listeners of that view. persistSettings must be called to queue a
 * save, which only happens when something changed since the last one. Listener registration uses
 * its own lock, separate from the settings lock.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.device.NFDeviceViewSettings;
import com.melritix.lanet.client.ui.netflow.persistence.NFViewSettingsPersistence;
import com.melritix.lanet.client.ui.netflow.persistence.legacy.NetflowSystemViewSettingsPersistence1802;
import com.melritix.lanet.client.ui.netflow.system.NFSystemViewSettings;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFViewSettingsManagerImpl implements NFViewSettingsManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These strings are the keys of the device-settings map written by persistSettings and read
     * back by loadSettings, so changing one makes the saved entry unreadable on the next load.
     */
    public static final String SYSTEM_VIEW = "System View";
    public static final String LIVE_DEVICE_VIEW = "Live Device View";
    public static final String HISTORICAL_DEVICE_VIEW = "Historical Device View";

    private final FileLocations fileLocations;
    
    private final NFDisplayFilterClientManager displayFilterManager;

    /**
     * A save task is queued here by persistSettings. It is initialised before the constructor body
     * runs, so the save queued from loadSettings during construction finds it ready.
     */
    private RunnableFutureExecutor saveTaskDeque = RunnableFutureExecutor.newInstance("NetFlow View Settings Save Task");

    /**
     * This is a separate monitor from this, so adding or removing listeners and firing events
     * never contend with settings reads and writes.
     */
    private final Object listenerLock = new Object();
    @GuardedBy("listenerLock")
    private final Map<NFViewId, List<NFViewSettingsChangeListener>> viewSettingsListenerMap = new HashMap<>();
    
    @GuardedBy("this")
    private final Map<NFViewId, NFViewSettings> viewSettingsMap = new HashMap<>();
    
    /**
     * Only setViewSettings and loadSettings set it, and persistSettings clears it before queuing
     * a save.
     */
    @GuardedBy("this")
    private boolean needsPersisting = false;

    /**
     * Settings are loaded from disk inside the constructor, so creating an instance does file I/O
     * and may already queue a save.
     */
    private NFViewSettingsManagerImpl(final FileLocations fileLocations, final NFDisplayFilterClientManager displayFilterManager) {
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(displayFilterManager);

        this.fileLocations = fileLocations;
        this.displayFilterManager = displayFilterManager;
        loadSettings();
    }

    /**
     * This form checks the two service arguments for null as well, then initialises exactly like
     * the two-argument form.
     */
    private NFViewSettingsManagerImpl(final FileLocations fileLocations, final NFDisplayFilterClientManager displayFilterManager, NFService nfService, NFServiceAsync nfServiceAsync) {
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(displayFilterManager);
        ValidationUtils.checkNull(nfService);
        ValidationUtils.checkNull(nfServiceAsync);

        this.fileLocations = fileLocations;
        this.displayFilterManager = displayFilterManager;
        loadSettings();
    }

    public static NFViewSettingsManagerImpl newInstance(final FileLocations fileLocations, final NFDisplayFilterClientManager displayFilterManager) {
        return new NFViewSettingsManagerImpl(fileLocations, displayFilterManager);
    }

    public static NFViewSettingsManagerImpl newInstance(final FileLocations fileLocations, final NFDisplayFilterClientManager displayFilterManager, NFService nfService, NFServiceAsync nfServiceAsync) {
        return new NFViewSettingsManagerImpl(fileLocations, displayFilterManager, nfService, nfServiceAsync);
    }

    /**
     * Loading first tries the current format; only when that returns null does it try the legacy
     * system-only file. Any view still missing gets defaults, and a save is queued if defaults
     * were created or legacy data was migrated. For example, with no file at all, all three views
     * get defaults and saveSettings ends up true.
     */
    private synchronized void loadSettings() {
        NFViewSettings systemViewSettings = null;
        NFViewSettings liveDeviceSettings = null;
        NFViewSettings historicalSettings = null;
        boolean olderSettings = false;

        // Check for legacy system settings file and migrate, if necessary
        final File folder = fileLocations.getAppDataDir();
        // The pair holds the system settings first and a map keyed by the view-name strings
        // second; the map may be null.
        Pair<NFViewSettings, Map<String, NFViewSettings>> viewSettingsPair = NFViewSettingsPersistence.restoreViewSettings(folder);
        if (viewSettingsPair == null) {
            // A non-null result here means only legacy data exists, so it is rewritten in the
            // current format on the save below.
            systemViewSettings = NetflowSystemViewSettingsPersistence1802.restoreSytemViewSettings(folder, displayFilterManager);
            if (systemViewSettings != null) {
                olderSettings = true;
            }
        } else {
            // there were no legacy system settings but a new one
            systemViewSettings = viewSettingsPair.getFirst();
            if (viewSettingsPair.getSecond() != null) {
                liveDeviceSettings = viewSettingsPair.getSecond().get(LIVE_DEVICE_VIEW);
                historicalSettings = viewSettingsPair.getSecond().get(HISTORICAL_DEVICE_VIEW);
            }
        }

        boolean saveSettings = olderSettings;

        if (systemViewSettings == null) {
            systemViewSettings = NFSystemViewSettings.newInstance();
            saveSettings = true;
        }

        if (liveDeviceSettings == null) {
            liveDeviceSettings = NFDeviceViewSettings.newInstance();
            // Legacy files held no device settings, so the new device view inherits the old system
            // view's colour mapping type and merged-flows choice.
            if (olderSettings) { // copy from the older system settings
                liveDeviceSettings.setColorMappingType(systemViewSettings.getColorMappingType());
                liveDeviceSettings.setUseMergedFlows(systemViewSettings.shouldUseMergedFlows());
            }

            // An empty column list is installed under the DEVICE key when none exists. Historical
            // playback below does the same under its own type key.
            if (liveDeviceSettings.getTableColumnSettingsList(NFViewId.Type.DEVICE.toString()) == null) {
                List<NFResources.NetflowTableColumnSettings> tableColumnSettingsList = new ArrayList<>();
                liveDeviceSettings.setTableColumnSettingsList(NFViewId.Type.DEVICE.toString(), tableColumnSettingsList);
            }

            saveSettings = true;
        }

        if (historicalSettings == null) {
            historicalSettings = NFDeviceViewSettings.newInstance();
            if (olderSettings) { // copy from the older system settings
                historicalSettings.setColorMappingType(systemViewSettings.getColorMappingType());
                historicalSettings.setUseMergedFlows(systemViewSettings.shouldUseMergedFlows());
            }

            if (historicalSettings.getTableColumnSettingsList(NFViewId.Type.HISTORICAL_PLAYBACK.toString()) == null) {
                List<NFResources.NetflowTableColumnSettings> tableColumnSettingsList = new ArrayList<>();
                historicalSettings.setTableColumnSettingsList(NFViewId.Type.HISTORICAL_PLAYBACK.toString(), tableColumnSettingsList);
            }

            saveSettings = true;
        }
        viewSettingsMap.put(NFViewId.getInstance(NFViewId.Type.SYSTEM), systemViewSettings);
        viewSettingsMap.put(NFViewId.getInstance(NFViewId.Type.DEVICE), liveDeviceSettings);
        viewSettingsMap.put(NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK), historicalSettings);

        // The flag is forced on because persistSettings does nothing unless it is set.
        if (saveSettings) {
            this.needsPersisting = true;
            persistSettings();
        }
    }

    @Override
    public synchronized void persistSettings() {
        if (this.needsPersisting) {
            this.needsPersisting = false;
            // The map is copied under the lock so the background save does not see later puts and
            // removes. A shallow copy is enough because stored values are replaced by
            // setViewSettings, never altered, and are handed out only as copies.
            final Map<NFViewId, NFViewSettings> viewSettingsSnapshot = new HashMap<>(viewSettingsMap);
            // FutureTask records any exception thrown by run as its outcome instead of letting it
            // escape, including the UnsupportedOperationException below.
            FutureTask<Void> saveTask = new FutureTask<>(new Runnable() {
                @Override
                public void run() {
                    Map<String, NFViewSettings> deviceViewSettingsMap = new HashMap<>();
                    for (Map.Entry<NFViewId, NFViewSettings> entry : viewSettingsSnapshot.entrySet()) {
                        // Only single-view ids are written; other view ids live only in memory and
                        // are lost on restart.
                        if (entry.getKey().getType().isSingleView()) {
                            String key;
                            switch (entry.getKey().getType()) {
                                case DEVICE:
                                    key = LIVE_DEVICE_VIEW;
                                    break;
                                case HISTORICAL_PLAYBACK:
                                    key = HISTORICAL_DEVICE_VIEW;
                                    break;
                                case SYSTEM:
                                    key = SYSTEM_VIEW;
                                    break;
                                default:
                                    throw new UnsupportedOperationException(entry.getKey().getType() + " is not a currently supported view type");
                            }
                            deviceViewSettingsMap.put(key, entry.getValue());
                        }
                    }
                    // The system settings are passed on their own and also appear in the map under
                    // SYSTEM_VIEW, since SYSTEM is handled by the switch like the device types.
                    NFViewSettingsPersistence.saveViewSettings(fileLocations.getAppDataDir(), viewSettingsSnapshot.get(NFViewId.getInstance(NFViewId.Type.SYSTEM)), deviceViewSettingsMap); // save the settings
                }
            }, null);
            saveTaskDeque.addTask(saveTask);
        }
    }

    @Override
    public synchronized NFViewSettings getViewSettings(final NFViewId viewId) {
        ValidationUtils.checkNull(viewId);
        NFViewSettings nfViewSettings = viewSettingsMap.get(viewId);
        // The system entry is always present after loadSettings, so only non-system ids need the
        // lazy default below.
        if (viewId.getType().equals(NFViewId.Type.SYSTEM)) {
            return NFSystemViewSettings.newInstance((NFSystemViewSettings) nfViewSettings);
        } else {
            // An unknown device view id gets fresh default settings, and these are stored, so
            // later calls return copies of the same stored object.
            if (nfViewSettings == null) {
                nfViewSettings = NFDeviceViewSettings.newInstance();
                viewSettingsMap.put(viewId, nfViewSettings);
            }
            return NFDeviceViewSettings.newInstance((NFDeviceViewSettings) nfViewSettings);
        }
    }

    @Override
    public synchronized void setViewSettings(final NFViewId viewId, NFViewSettings nfViewSettings) {
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(nfViewSettings);
        // The old value comes from getViewSettings, so for a new device view it is a freshly
        // stored default rather than null; listeners therefore receive that default as the old
        // settings.
        NFViewSettings oldViewSettings = getViewSettings(viewId);
        // The flag is set when this value differs, by equals, from the stored one, and stays set
        // until persistSettings clears it.
        this.needsPersisting = this.needsPersisting || (oldViewSettings == null || !nfViewSettings.equals(oldViewSettings));
        // The caller's object is copied before storing so later changes by the caller cannot alter
        // the stored state. A system id given device settings, or the reverse, fails the cast with
        // ClassCastException.
        if (viewId.getType().equals(NFViewId.Type.SYSTEM)) {
            nfViewSettings = NFSystemViewSettings.newInstance((NFSystemViewSettings) nfViewSettings);
        } else {
            nfViewSettings = NFDeviceViewSettings.newInstance((NFDeviceViewSettings) nfViewSettings);
        }
        viewSettingsMap.put(viewId, nfViewSettings);
        // This is called while still holding this; the listener calls themselves run inside a task
        // handed to the executor.
        fireViewSettingsChangedEvent(viewId, oldViewSettings, nfViewSettings);
    }

    @Override
    public synchronized void removeViewSettings(final NFViewId viewId) {
        viewSettingsMap.remove(viewId);
    }

    @Override
    public void addListener(final NFViewId viewId, NFViewSettingsChangeListener listener) {
        ValidationUtils.checkNull(listener);
        synchronized (listenerLock) {
            // Lists are created on first registration per view id; the same listener added twice
            // is kept twice and is notified twice.
            List<NFViewSettingsChangeListener> listeners = viewSettingsListenerMap.get(viewId);
            if (listeners == null) {
                listeners = new ArrayList<>();
                viewSettingsListenerMap.put(viewId, listeners);
            }
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(final NFViewId viewId, NFViewSettingsChangeListener listener) {
        ValidationUtils.checkNull(listener);
        synchronized (listenerLock) {
            List<NFViewSettingsChangeListener> listeners = viewSettingsListenerMap.get(viewId);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }

        // The two locks are taken one after the other, never nested. Closing a non-single view
        // drops its settings, while the three single views keep theirs.
        if (!viewId.getType().isSingleView()) {
            //Remove settings for a view that is being closed.
            synchronized (this) {
                viewSettingsMap.remove(viewId);
            }
        }
    }

    /**
     * The listener list is read when the task runs, not when the event is raised, so a listener
     * removed in between is not called. Listeners are called while listenerLock is held.
     */
    private void fireViewSettingsChangedEvent(final NFViewId viewId, final NFViewSettings oldNFViewSettings, final NFViewSettings newNFViewSettings) {
        final Runnable fireChangeTask = new Runnable() {
            @Override
            public void run() {
                synchronized (listenerLock) {
                    List<NFViewSettingsChangeListener> listeners = viewSettingsListenerMap.get(viewId);
                    if (listeners != null) {
                        for (final NFViewSettingsChangeListener listener : listeners) {
                            try {
                                listener.viewSettingsChanged(oldNFViewSettings, newNFViewSettings);
                            } catch (Exception e) {
                                // Do not allow one listener's exception to impact other listeners
                                LOGGER.error("An exception occurred when firing an event to a NetFlow view settings change listener", e);
                            }
                        }
                    }
                }
            }
        };
        // The listener contract says events arrive on the EDT, and this executor is what the shown
        // code uses to meet that.
        SerialExecutors.EDT_EXECUTOR.execute(fireChangeTask);
    }
}
