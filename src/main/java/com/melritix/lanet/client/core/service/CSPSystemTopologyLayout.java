/*
 * Caches one user's topology layout on the client, backed by a SystemTopologyLayoutService.
 * initLayouts must run first: it loads the user's stored layout, or the master layout when the
 * user has none, and getLayout throws IllegalStateException until that cache is set. storeLayout
 * updates both the cache and the service. Master layout reads and writes go straight to the
 * service without caching.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.remote.service.SystemTopologyLayoutService;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class CSPSystemTopologyLayout {

    private final SystemTopologyLayoutService layoutService;

    private PropNode userLayoutNode;

    public CSPSystemTopologyLayout(SystemTopologyLayoutService layoutService) {
        checkNull(layoutService);
        this.layoutService = layoutService;
    }

    public void storeLayout(String userName, PropNode layoutNode) {
        checkNull(userName);
        checkNull(layoutNode);
        userLayoutNode = layoutNode;
        layoutService.storeLayout(userName, layoutNode);
    }

    public PropNode getLayout() {
        if (userLayoutNode == null) {
            throw new IllegalStateException("initLayouts() should be called before using of this proxy's methods.");
        }
        return userLayoutNode;
    }

    public PropNode getMasterLayout() {
        return layoutService.getMasterLayout();
    }

    public void storeMasterLayout(PropNode masterLayout) {
        layoutService.storeMasterLayout(masterLayout);
    }

    /**
     * userId only picks the layout to load; storeLayout takes its own userName, so the cached
     * layout can come from a different user than the one stored.
     */
    public void initLayouts(String userId) {
        checkNull(userId);
        if (layoutService.hasLayout(userId)) {
            userLayoutNode = layoutService.getLayout(userId);
        } else {
            userLayoutNode = layoutService.getMasterLayout();
        }
    }

}
