/*
 * Maps Viptela DPI application ids to supported-application records for lookup. Construction
 * deletes a leftover cache file in the app data directory and loads the bundled default list, so
 * lookups work before any polling. The four-argument constructor also starts a poll manager whose
 * results replace the map through processPollData. The map is an immutable snapshot held in a
 * volatile field, so each update swaps the whole reference and readers see either the old map or
 * the new one. close shuts the poll manager down before waiting on the synchronizer.
 */
package com.melritix.lanet.node.services.manager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.node.services.manager.xml.DpiSupportedApplicationsXmlContainer;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.poller.poller.dpi.DpiSupportedApplicationsPollManager;
import com.melritix.lanet.server.poller.poller.dpi.DpiSupportedApplicationsPollResults;
import com.melritix.lanet.server.viptela.dpi.ViptelaAppDpiApplication;
import com.melritix.lanet.server.viptela.dpi.ViptelaAppDpiSupportedApplication;

import java.io.File;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

public class NodeViptelaDpiManagerImpl implements NodeViptelaDpiManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String CACHED_APPLICATIONS_FILE = "dpiapplications.xml";

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private static final String ERROR_MANAGER_CLOSED = "Viptela DPI Manager is closed";

    /**
     * Stays null when the one-argument constructor is used, which is why close checks it before
     * closing.
     */
    private DpiSupportedApplicationsPollManager pollManager = null;

    /**
     * Starts empty and is replaced by the defaults during construction; it is only ever
     * reassigned, never changed in place.
     */
    private volatile ImmutableMap<Integer, ViptelaAppDpiSupportedApplication> appIdToSupportedApplicationMap = CollectionUtils.emptyImmutableMap();

    public NodeViptelaDpiManagerImpl(final FileLocations fileLocations) throws JAXBException, SAXException {
        ValidationUtils.checkNull(fileLocations);
        final File appDataDir = fileLocations.getAppDataDir();
        final File cache = new File(appDataDir, CACHED_APPLICATIONS_FILE);
        if (cache.exists()) {
            LOGGER.info("Deleting obsolete DPI cache file");
            // The boolean result of delete is ignored, so a file that cannot be removed leaves
            // only the log line behind.
            cache.delete();
        }
        loadDefaultDpiSupportedApplications();
    }

    public NodeViptelaDpiManagerImpl(final FileLocations fileLocations, final SdfConfigManager sdfConfigManager,
            final ConnectionSettingsManager connectionSettingsManager, final SnmpManager snmpManager) throws JAXBException, SAXException {
       // Delegating first means the defaults are loaded before these arguments are checked and
       // before polling starts.
       this(fileLocations);
       ValidationUtils.checkAllNull(sdfConfigManager, connectionSettingsManager, snmpManager);
       // The method reference hands every poll result to processPollData on this instance.
       pollManager = new DpiSupportedApplicationsPollManager(sdfConfigManager, connectionSettingsManager, snmpManager, this::processPollData);
    }

    /**
     * Null or empty poll results keep the current map, so an empty poll never wipes the defaults
     * or the last good data; for example, if the defaults hold 3,000 entries and a poll returns
     * none, lookups still use those 3,000.
     */
    private void processPollData(final DpiSupportedApplicationsPollResults pollData) {
        if (pollData != null) {
            final Map<Integer, ViptelaAppDpiSupportedApplication> map = pollData.getDpiSupportedApplications();
            if (!map.isEmpty()) {
                appIdToSupportedApplicationMap = CollectionUtils.toImmutableMap(map);
            }
        }
    }

    @Override
    public ViptelaAppDpiApplication resolveFromAppId(final int appId) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            // Reads the volatile field once, so a concurrent poll update cannot split this lookup
            // across two maps.
            return appIdToSupportedApplicationMap.get(appId);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void loadDefaultDpiSupportedApplications() throws JAXBException, SAXException {
        final Map<Integer, ViptelaAppDpiSupportedApplication> dpiSupportedApplications = DpiSupportedApplicationsXmlContainer.loadDefaultDpiSupportedApplications();
        appIdToSupportedApplicationMap = CollectionUtils.toImmutableMap(dpiSupportedApplications);
    }

    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            if (pollManager != null) {
                pollManager.close();
            }
            shutdownSynchronizer.waitForShutdown();
        }
    }
}
