/*
 * Stores and reads topology layouts as PropNode trees, one per user name plus a separate master
 * layout, each with a presence check.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.propnode.PropNode;

public interface SystemTopologyLayoutService {
    void storeLayout(String user, PropNode store);

    PropNode getLayout(String user);

    boolean hasLayout(String user);

    boolean hasMasterLayout();

    void storeMasterLayout(PropNode layoutStore);

    PropNode getMasterLayout();
}
