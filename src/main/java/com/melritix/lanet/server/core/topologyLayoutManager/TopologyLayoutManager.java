/*
 * Keeps each user's per-site topology layouts in memory and mirrors them to one XML file per user
 * in a folder under the application data directory. load fills the store from every file there.
 * Reads and changes first confirm the site with the sites manager, and each change then rewrites
 * the acting user's whole file. Every public operation except close acquires the shared shutdown
 * synchronizer, releases it in finally, and throws IllegalStateException when acquire refuses.
 */
package com.melritix.lanet.server.core.topologyLayoutManager;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.SitesManager;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopologyLayoutManager {

	public static final String LAYOUT_FOLDER = "layouts";
	private static final Logger LOGGER = LogManager.getLogger();

	private final FileLocations fileLocation;
	private SiteTopologyLayout siteLayout;
	private SitesManager siteManager;
	private TopologyLayoutPersistence layoutPersistence;
	private final ShutdownSynchronizer shutdownSynchronizer =
			new ShutdownSynchronizer();
	private final File siteLayoutConfigFolder;

	public TopologyLayoutManager(final FileLocations fileLocation,
			SitesManager siteManager) {
		ValidationUtils.checkNull(fileLocation);
		ValidationUtils.checkNull(siteManager);
		this.fileLocation = fileLocation;
		this.siteManager = siteManager;
		this.siteLayout = new SiteTopologyLayout();
		this.layoutPersistence = new TopologyLayoutPersistence();
		this.siteLayoutConfigFolder = FileUtils.getFileForPath(fileLocation.getAppDataDir(),
				SiteTopologyLayout.LAYOUT_FOLDER);
	}

	/**
	 * Entries are added or replaced without clearing the store first, so layouts already held but
	 * absent from the files remain; if two read entries carry the same user and site, whichever
	 * the set yields last wins.
	 */
	public void load() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(Errors.LAYOUT_MANAGER_CLOSED);
		}

		try {
			TopologyLayoutXmlModel xmlModel = layoutPersistence.readFile(siteLayoutConfigFolder);
			Set<LayoutXmlModel> siteLayouts = xmlModel.getAllSiteLayouts();

			for (LayoutXmlModel layoutModel : siteLayouts) {
				siteLayout.createOrReplaceTopologyLayout(layoutModel.getUserName(), layoutModel.getSiteId(), layoutModel.getPositions());
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Writes every layout the user holds, across all sites, into that user's single file.
	 */
	public void save(String userName) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(Errors.LAYOUT_MANAGER_CLOSED);
		}

		try {
			writeUserLayouts(userName);
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Write failures are logged, not thrown, so update and create still return normally after
	 * changing memory, and the file lags the store until a later write succeeds; a user name
	 * resolving outside the folder, such as "../bob", ends here too.
	 */
	private void writeUserLayouts(String userName) {
		try {
			TopologyLayoutXmlModel topologyXmlModel = new TopologyLayoutXmlModel(siteLayout.convertToXmlModel(userName));
			layoutPersistence.writeFile(siteLayoutConfigFolder, userName, topologyXmlModel);
		} catch (IOException e) {
			LOGGER.error("Unable to save to xml file", e);
		}
	}

	/**
	 * Only when shutdown returns true does this call wait.
	 */
	public void close() {
		if (shutdownSynchronizer.shutdown())
			shutdownSynchronizer.waitForShutdown();
	}

	public Set<EntityPosition> getSiteTopologyLayout(String userName, String siteId) throws IllegalArgumentException  {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(Errors.LAYOUT_MANAGER_CLOSED);
		}

		try {
			// The site is checked before the store sees the arguments, so an unknown site gives
			// INVALID_SITE_ID even when the user name is null.
			if (!siteManager.hasSiteById(siteId)) {
				throw new IllegalArgumentException(Errors.INVALID_SITE_ID);
			}
			// Yields a new empty set when the user has no layout for this site.
			return siteLayout.getTopologyLayout(userName, siteId);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public void updateSiteTopologyLayout(String userName, String siteId, Set<EntityPosition> positions) throws IllegalArgumentException {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(Errors.LAYOUT_MANAGER_CLOSED);
		}
		try {
			if (!siteManager.hasSiteById(siteId)) {
				throw new IllegalArgumentException(Errors.INVALID_SITE_ID);
			}
			// Merges by entity id: new ids are added, existing ids replaced, and other stored
			// positions kept.
			siteLayout.updateTopologyLayout(userName, siteId, positions);
			// The write runs under this call's own acquire and stores the user's whole set of
			// layouts.
			writeUserLayouts(userName);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public void createSiteTopologyLayout(String userName, String siteId, Set<EntityPosition> positions) throws IllegalArgumentException {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(Errors.LAYOUT_MANAGER_CLOSED);
		}
		try {
			if (!siteManager.hasSiteById(siteId)) {
				throw new IllegalArgumentException(Errors.INVALID_SITE_ID);
			}
			// Unlike update, this discards every earlier position for this user and site.
			siteLayout.createOrReplaceTopologyLayout(userName, siteId, positions);
			writeUserLayouts(userName);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public static class Errors {
		public static final String INVALID_SITE_ID = "site id is NOT valid.";
		public static String LAYOUT_MANAGER_CLOSED = "Topology Layout Manager is closed";
	}
}
