/*
 * Creates a gno-images directory under the application data directory and registers an image
 * manager that stores its files there through a file resource manager.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.FILE_LOCATIONS_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.GNO_IMAGE_MANAGER_SID;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.resources.FileResourceManagerImpl;
import com.melritix.lanet.server.core.resources.GnoImageManager;
import com.melritix.lanet.server.core.resources.GnoImageManagerImpl;

import java.io.File;

public final class GnoImageManagerActivator extends AutoBundleActivator {

	/**
	 * Set in doStart; stop leaves it untouched.
	 */
	private GnoImageManager resourceManager;

	public GnoImageManagerActivator() {
		super(sids(FILE_LOCATIONS_SID), sids(GNO_IMAGE_MANAGER_SID));
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		FileLocations fileLocations = get(FILE_LOCATIONS_SID);

		// Images live in their own subfolder of the app data directory.
		File dataDir = new File(fileLocations.getAppDataDir(), "gno-images");
		// The directory is ensured before the resource manager is built over it, so the manager
		// starts with the folder in place.
		FileUtils.ensureDir(dataDir);

		// The file resource manager is bound to the directory, and the image manager wraps it.
		resourceManager = new GnoImageManagerImpl(new FileResourceManagerImpl(dataDir));
		register(resourceManager, GNO_IMAGE_MANAGER_SID);
	}

	@Override
	public void doStop(BundleContext context) throws Exception {
	}

}
