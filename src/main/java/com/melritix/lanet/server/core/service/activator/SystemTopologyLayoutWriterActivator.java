/*
 * Creates the topology layout writer over a layout directory and a backup directory under the
 * application data directory, cleans old layout files and registers the writer under a locally
 * defined service id. The service ids here are built with Sid.of from each interface class instead
 * of being taken from ServerServicesSids. Old layout files are cleaned both on start, before the
 * writer is published, and on stop, before it is shut down.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.topology.SystemTopologyLayoutWriter;
import com.melritix.lanet.server.core.topology.SystemTopologyLayoutWriterImpl;
import com.melritix.lanet.server.core.user.UserManager;

import java.io.File;

public final class SystemTopologyLayoutWriterActivator extends AutoBundleActivator {

    private static final Sid<FileLocations> FILE_LOCATIONS_SID = Sid.of(FileLocations.class);
    private static final Sid<LoginManager> LOGIN_MANAGER_SID = Sid.of(LoginManager.class);
    private static final Sid<UserManager> USER_MANAGER_SID = Sid.of(UserManager.class);
    private static final Sid<SystemTopologyLayoutWriter> SYSTEM_TOPOLOGY_LAYOUT_WRITER_SID = Sid.of(SystemTopologyLayoutWriter.class);

    public static final String LAYOUT_DIR = "topology-layouts";

    private SystemTopologyLayoutWriterImpl layoutWriter;

    public SystemTopologyLayoutWriterActivator() {
        super(sids(FILE_LOCATIONS_SID, USER_MANAGER_SID, LOGIN_MANAGER_SID),
                sids(SYSTEM_TOPOLOGY_LAYOUT_WRITER_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        UserManager userManager = get(USER_MANAGER_SID);

        File dataDir = fileLocations.getAppDataDir();
        File topologyDir = new File(dataDir, LAYOUT_DIR);
        // Built from the data directory and the segments "backup" and LAYOUT_DIR, so the backup
        // directory sits apart from topologyDir.
        File backupDir = FileUtils.getFileForPath(dataDir, "backup", LAYOUT_DIR);

        this.layoutWriter = new SystemTopologyLayoutWriterImpl(userManager, topologyDir, backupDir);
        // Cleanup happens before register, so it is done before the writer is made available to
        // other services.
        this.layoutWriter.cleanOldLayoutFiles();

        register(this.layoutWriter, SYSTEM_TOPOLOGY_LAYOUT_WRITER_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        this.layoutWriter.cleanOldLayoutFiles();

        this.layoutWriter.shutDown();
        this.layoutWriter = null;
    }
}
