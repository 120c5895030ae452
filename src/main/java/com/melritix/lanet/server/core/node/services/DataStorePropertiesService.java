package com.melritix.lanet.server.core.node.services;

/**
 * Reports space for the data directory and for the flow, SNMP, dashboard and alert stores. Each
 * store exposes its location path, total space and total closed space.
 */
public interface DataStorePropertiesService {

    long getDataDirTotalSpace();

    long getDataDirFreeSpace();

    String getFlowStoreLocationPath();

    long getFlowStoreTotalSpace();

    long getFlowStoreTotalClosedSpace();

    String getSnmpStoreLocationPath();

    long getSnmpStoreTotalSpace();

    long getSnmpStoreTotalClosedSpace();

    String getDashboardStoreLocationPath();

    long getDashboardStoreTotalSpace();

    long getDashboardStoreTotalClosedSpace();

    String getAlertStoreLocationPath();

    long getAlertStoreTotalSpace();

    long getAlertStoreTotalClosedSpace();

    /**
     * Validates the given backup directory.
     *
     * @param backupDirectoryPath the backup directory path
     * @return true if the directory is valid, false otherwise
     */
    boolean validateBackupDirectory(final String backupDirectoryPath);

}
