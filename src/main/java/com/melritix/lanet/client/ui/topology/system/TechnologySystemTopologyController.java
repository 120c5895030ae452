/*
 * Base class for per-technology topology controllers. Each owns one topology view of type T and
 * forwards zoom, port-association link lookups and group-drag notifications to a shared
 * SystemTopologyController. The constructor registers a tab listener, and the package-visible
 * init(common) must be called before the forwarding methods are used. That call stores the common
 * controller and its model view, runs the subclass init, then attaches the drag listener. Until
 * then getCommonModelView throws, and repaint redraws only this technology's topology.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.AbstractIfToIfSingleLink;
import com.melritix.lanet.client.core.topology.graph.link.PortAssociationType;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.technology.TechnologyTabListener;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.TopologyRepaintable;
import com.melritix.lanet.client.ui.topology.mouse.GroupDraggingMousePlugin;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class TechnologySystemTopologyController<T extends NetworkTopology> implements TopologyRepaintable {

    private static final Logger LOGGER = LogManager.getLogger();

    protected static final long DEFAULT_REFRESH_DELAY_MILLIS = 5000;

    /**
     * Relays group drag start and end to the common controller. It is attached only at the end of
     * init(common), so drags that happen earlier are not reported.
     */
    private final GroupDraggingMousePlugin.GroupDraggingMouseListener groupDraggingListener = new GroupDraggingMouseListenerImpl();

    /**
     * Set only by init(common). While it is null, repaint falls back to this topology, and zoomIn,
     * zoomOut, getPortAssociationLinksMap and drag relaying cannot be used.
     */
    private SystemTopologyController commonSystemTopologyController;

    /**
     * The common model view. Is initialized when the controller is initialized (init() is called).
     */
    private SystemTopologyModelView commonModelView = null;

    private final T systemTopology;
    private final TechnologyType technologyType;
    private final TechnologyTabSelectionManager technologySelectionManager;

    /**
     * Only systemTopology is checked for null. If technologyType or the selection manager is null,
     * no tab listener is registered and isActiveTechnologyType always returns false.
     */
    public TechnologySystemTopologyController(final T systemTopology, final TechnologyType technologyType, final TechnologyTabSelectionManager technologySelectionManager) {
        ValidationUtils.checkNull(systemTopology);
        this.systemTopology = systemTopology;
        this.technologyType = technologyType;
        this.technologySelectionManager = technologySelectionManager;

        if (this.technologyType != null && this.technologySelectionManager != null) {
            this.technologySelectionManager.addTechnologyTabListener(new TechnologyTabListener() {
                @Override
                public void technologyTabSelectionChanged(TechnologyType oldType, TechnologyType newType) {
                    // Compared by reference, so technologySelected runs only when the newly
                    // selected type is this controller's own TechnologyType instance. It runs on
                    // every such change.
                    if (newType == TechnologySystemTopologyController.this.technologyType) {
                        // selected technology is this technology
                        technologySelected();
                    }
                }
            });
        }
    }

    public abstract void init();

    //Only package-visible.
    void init(final SystemTopologyController commonSystemTopologyController) {
        ValidationUtils.checkNull(commonSystemTopologyController);
        // Both fields are assigned before the subclass init runs, so init can call
        // getCommonModelView without hitting the IllegalStateException.
        this.commonSystemTopologyController = commonSystemTopologyController;
        this.commonModelView = commonSystemTopologyController.getModelView();
        this.init();
        // Added after the subclass init, so drag notifications reach a controller whose common
        // controller is already set.
        systemTopology.addGroupDraggingListener(this.groupDraggingListener);
    }

    public SystemTopologyModelView getCommonModelView() {
        if (this.commonModelView == null) {
            throw new IllegalStateException("This controller has not yet been initialized");
        }
        return this.commonModelView;
    }

    public T getTopology() {
        return this.systemTopology;
    }

    protected boolean isActiveTechnologyType() {
        // True only when both the type and the manager are present and the manager's current
        // selection is this exact type.
        return (this.technologyType != null && this.technologySelectionManager != null &&
                this.technologySelectionManager.getSelectedTechnology() == this.technologyType);
    }

    @Override
    public void repaint() {

        // Once initialized, this redraws the shared view through the common controller instead of
        // this topology alone.
        if (commonSystemTopologyController != null) {
            // commonSystemTopologyController is not null: the common controller repaints the unique common view.
            commonSystemTopologyController.repaint();
        } else {
            // commonSystemTopologyController IS null: the controller is not initialized,
            // so repaint the view associated to this specific technology view alone.
            getTopology().repaint();
        }
    }

    abstract DeferredInitializedEnhancedMonitorModelListener getMonitorModelListener();

    abstract ConfigModelCacheListener getConfigModelCacheListener();

    abstract ModelSubscriber getModelSubscriber();

    abstract GroupServiceChangeListener getGroupServiceChangeListener();

    /**
     * Invoked from the tab listener each time this technology becomes the selected tab.
     */
    protected abstract void technologySelected();

    /**
     * Requires init(common) to have been called; the same applies to zoomOut and
     * getPortAssociationLinksMap.
     */
    public void zoomIn() {
        this.commonSystemTopologyController.zoomIn();
    }

    public void zoomOut() {
        this.commonSystemTopologyController.zoomOut();
    }

    public Map<Class<? extends AbstractIfToIfSingleLink>, Set<? extends AbstractIfToIfSingleLink>>
    getPortAssociationLinksMap(DeviceSerial deviceSerial, Set<PortAssociationType> requiredPortAssociationTypes) {
        return this.commonSystemTopologyController.getPortAssociationLinksMap(deviceSerial, requiredPortAssociationTypes);
    }

    /**
     * Passes true while the given groups are being dragged and false once the drag finishes, for
     * the same set of ids.
     */
    private class GroupDraggingMouseListenerImpl implements GroupDraggingMousePlugin.GroupDraggingMouseListener {

        @Override
        public void draggingGroups(final Set<GroupIdentifier> draggingGroupIds) {
            TechnologySystemTopologyController.this.commonSystemTopologyController.setGroupsDragging(draggingGroupIds, true);
        }

        @Override
        public void groupsDragged(final Set<GroupIdentifier> draggingGroupIds) {
            TechnologySystemTopologyController.this.commonSystemTopologyController.setGroupsDragging(draggingGroupIds, false);
        }
    }

}
