package com.melritix.lanet.client.core.configmanager;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;

/**
 * The client's config manager: an SdfConfigManager whose reads come from a local copy, which it
 * also hands out.
 */
public interface CSPSdfConfigManager extends SdfConfigManager {

    /**
     * Changes made through the returned manager stay local and are not sent to the server.
     */
    SdfConfigManager getLocalConfigManager();
}
