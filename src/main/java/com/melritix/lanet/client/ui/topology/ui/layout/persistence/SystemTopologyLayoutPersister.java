/*
 * Saves and restores the visible state of a system topology view, meaning its pan position, zoom
 * scale and the positions held by six separate layouts, as a tree of property nodes tagged with a
 * format version. persist wipes the given root, writes version 3, a "view" child and one named
 * child per layout, and each layout writes its own child through one static node persister built
 * from the package binding. restore reads the version and picks how many children to read back,
 * converting one older shape of generic object positions on the way and rejecting versions it does
 * not know. getNode runs persist on the Swing event thread and hands back the finished tree.
 */
package com.melritix.lanet.client.ui.topology.ui.layout.persistence;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.jung.layout.RadialSatelliteLayout;
import com.melritix.commons.jung.layout.SimpleVertexLayout;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.lanet.client.ui.topology.AbstractTopology;
import com.melritix.lanet.client.ui.topology.layout.TabularInterfaceSatelliteLayout;
import com.melritix.lanet.client.ui.topology.system.DeviceLayout2;
import com.melritix.lanet.client.ui.topology.system.GroupLayout2;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;

import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemTopologyLayoutPersister implements PropGetter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Static, so all persister instances share one node persister; every layout gets this same
     * object when it reads or writes its child node.
     */
    private static final PropNodePersister persister = new PropNodePersister(
        new SystemTopologyLayoutBinding());

    /**
     * Source of the pan position and scale written by persistView, and target of the values set by
     * restoreView.
     */
    private final AbstractTopology topology;

    private final DeviceLayout2 deviceLayout;
    private final MultiRingInterfaceLayout2 interfaceLayout;
    private final TabularInterfaceSatelliteLayout subnetLayout;
    private final RadialSatelliteLayout<Object, Object, GenericNetworkObjectId, Object> genericNetworkObjectLayout;
    private final SimpleVertexLayout<Object, Object, TopologyAnnotation> topologyAnnotationLayout;
    private final GroupLayout2 groupLayout;

    /**
     * Creates a new persister that saves and restores the view and layouts of the given topology.
     */
    public SystemTopologyLayoutPersister(
        AbstractTopology topology,
        DeviceLayout2 deviceLayout,
        MultiRingInterfaceLayout2 interfaceLayout,
        TabularInterfaceSatelliteLayout subnetLayout,
        RadialSatelliteLayout<Object, Object, GenericNetworkObjectId, Object> genericNetworkObjectLayout,
        SimpleVertexLayout<Object, Object, TopologyAnnotation> topologyAnnotationLayout,
        GroupLayout2 groupLayout) {

        if (topology == null) {
            throw new IllegalArgumentException("topology is null");
        }
        if (deviceLayout == null) {
            throw new IllegalArgumentException("deviceLayout is null");
        }
        if (interfaceLayout == null) {
            throw new IllegalArgumentException("interfaceLayout is null");
        }
        if (subnetLayout == null) {
            throw new IllegalArgumentException("subnetLayout is null");
        }
        if (genericNetworkObjectLayout == null) {
            throw new IllegalArgumentException("genericNetworkObjectLayout is null");
        }
        if (topologyAnnotationLayout == null) {
            throw new IllegalArgumentException("topologyAnnotationLayout is null");
        }
        if (groupLayout == null) {
            throw new IllegalArgumentException("groupLayout is null");
        }

        this.topology = topology;

        this.deviceLayout = deviceLayout;
        this.interfaceLayout = interfaceLayout;
        this.subnetLayout = subnetLayout;
        this.genericNetworkObjectLayout = genericNetworkObjectLayout;
        this.topologyAnnotationLayout = topologyAnnotationLayout;
        this.groupLayout = groupLayout;
    }

    /**
     * Used only by getNode; each call starts from a new, empty node named "layout".
     */
    private static PropNode makeRoot() {
        return new PropNodeImpl("layout");
    }

    /**
     * Clearing properties and children first means nothing left in the node from earlier contents
     * survives next to the newly written children.
     */
    public void persist(PropNode root) throws PropNodePersistenceException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        root.clearProperties();
        root.removeChildren();
        // restore reads this number to decide which children to expect, so it must match one of
        // the cases handled there.
        root.putInt("FormatVersion", 3);

        persistView(root);
        deviceLayout.persist(persister, root.addChild("devices"));
        interfaceLayout.persist(persister, root.addChild("interfaces"));
        subnetLayout.persist(persister, root.addChild("subnets"));
        genericNetworkObjectLayout.persist(persister, root.addChild("generic network objects"));
        topologyAnnotationLayout.persist(persister, root.addChild("user defined annotations"));
        groupLayout.persist(persister, root.addChild("groups"));
    }

    /**
     * An empty root is treated as "nothing saved" and returns without touching the view or any
     * layout.
     */
    public void restore(PropNode root) throws PropNodePersistenceException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (root.isEmpty()) {
            return;
        }
        try {
            // Any NoSuchObjectException thrown anywhere in this block, including a missing child
            // or property, is rewrapped below as a persistence failure.
            int fv = root.getInt("FormatVersion");
            switch (fv) {
            // Version 1 trees hold only the view and three layouts; the generic object, annotation
            // and group layouts keep whatever positions they already had.
            case 1:
                restoreView(root);
                deviceLayout.restore(persister, root.getChild("devices"));
                interfaceLayout.restore(persister, root.getChild("interfaces"));
                subnetLayout.restore(persister, root.getChild("subnets"));
                break;
            case 2: {
                restoreView(root);
                deviceLayout.restore(persister, root.getChild("devices"));
                interfaceLayout.restore(persister, root.getChild("interfaces"));
                subnetLayout.restore(persister, root.getChild("subnets"));

                // The older format stored these positions as a simple vertex layout: restore them into a
                // temporary layout, then copy each position into the generic network object layout.
                SimpleVertexLayout<Object, Object, GenericNetworkObjectId> svl =
                    new SimpleVertexLayout<Object, Object, GenericNetworkObjectId>(GenericNetworkObjectId.class);
                // The temporary layout only reads the stored positions; the loop below then copies
                // each id and vector pair, so an empty child simply adds no positions.
                svl.restore(persister, root.getChild("generic network objects"));
                Iterator<Map.Entry<GenericNetworkObjectId, Vector2D>> iter = svl.getPositionEntryIterator();
                while (iter.hasNext()) {
                    Map.Entry<GenericNetworkObjectId, Vector2D> entry = iter.next();
                    genericNetworkObjectLayout.setPosition(entry.getKey(), entry.getValue());
                }

                break;
            }
            // The annotation and group children are checked with hasChild, so a version 3 tree
            // that lacks either still restores and those layouts are left unchanged.
            case 3:
                restoreView(root);
                deviceLayout.restore(persister, root.getChild("devices"));
                interfaceLayout.restore(persister, root.getChild("interfaces"));
                subnetLayout.restore(persister, root.getChild("subnets"));
                genericNetworkObjectLayout.restore(persister, root.getChild("generic network objects"));
                if (root.hasChild("user defined annotations")) {
                    topologyAnnotationLayout.restore(persister, root.getChild("user defined annotations"));
                }
                if (root.hasChild("groups")) {
                    groupLayout.restore(persister, root.getChild("groups"));
                }
                break;
            // Any number other than 1, 2 or 3, such as 0 or 4, ends up here and no further layout
            // is changed.
            default:
                // If the format is not known, bail out. Don't risk doing something incorrect.
                throw new PropNodePersistenceException("unsupported format version: " + fv);
            }
        }
        catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    /**
     * Writes one "view" child holding three doubles; restoreView reads the same three keys back.
     */
    private void persistView(PropNode root) throws PropNodePersistenceException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        PropNode viewNode = root.addChild("view");
        Point2D position = topology.getPosition();
        viewNode.putDouble("scale", topology.getScale());
        viewNode.putDouble("x", position.getX());
        viewNode.putDouble("y", position.getY());
    }

    /**
     * Reads all three values before changing the topology, so a missing key fails before the
     * position or scale is altered.
     */
    private void restoreView(PropNode root) throws PropNodePersistenceException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        PropNode viewNode = root.getChild("view");
        double x = viewNode.getDouble("x");
        double y = viewNode.getDouble("y");
        double scale = viewNode.getDouble("scale");
        topology.setPosition(new Point2D.Double(x, y));
        topology.setScale(scale);
    }

    /**
     * invokeOnEdtUninterruptibly runs the build on the event dispatch thread and returns its
     * result, so the caller gets a fully written tree; any failure, including a persistence
     * exception, is rethrown as an unchecked RuntimeException.
     */
    @Override
    public PropNode getNode() {
        try {
            return ThreadUtils.invokeOnEdtUninterruptibly(new Callable<PropNode>() {
                @Override
                public PropNode call() throws PropNodePersistenceException {
                    PropNode root = makeRoot();
                    persist(root);
                    return root;
                }
            });
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
