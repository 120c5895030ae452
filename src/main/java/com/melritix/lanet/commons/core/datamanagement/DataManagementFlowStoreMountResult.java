/*
 * Reports the outcome of a flow store mount operation. The first constructor sets only the success
 * flag and leaves the mount list null. The second sets only the mounts and leaves success false.
 */
package com.melritix.lanet.commons.core.datamanagement;

import java.util.List;

public class DataManagementFlowStoreMountResult implements DataManagementResult {

    private boolean success = false;
    private List allMounts = null;

    public DataManagementFlowStoreMountResult(boolean success) {
        this.success = success;
    }

    public DataManagementFlowStoreMountResult(List mounts) {
        this.allMounts = mounts;
    }

    public boolean getSucceed() {
        return success;
    }

    public List getMounts() {
        return allMounts;
    }

}
