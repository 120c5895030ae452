/*
 * Places GNO vertices around a base vertex chosen among their graph neighbors. A base is a subnet,
 * an interface, or a GNO that the system topology model lists as a merged cloud. That rule exists
 * only once a system topology controller has been set; until then, any neighbor can serve as the
 * base. An earlier base is kept while it is still present, adjacent and valid. Position entries
 * can be dropped per id when a GNO is removed.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.jung.layout.LayoutUtils;
import com.melritix.commons.jung.layout.RadialSatelliteLayout;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

import java.util.Set;

import org.apache.commons.collections15.Predicate;

public class GnoRadialLayout extends RadialSatelliteLayout<Object, Object, GenericNetworkObjectId, Object> {

    /**
     * Null until setCommonSystemTopologyController is called; getBaseVertex checks for null and
     * falls back to an unfiltered neighbor lookup.
     */
    private Predicate<Object> BASE_VERTEX_PREDICATE = null;

    public GnoRadialLayout(Class<Object> neighborClass, double distance, double initialTheta, double thetaOffset) {
        super(neighborClass, distance, initialTheta, thetaOffset);
    }

    public void setCommonSystemTopologyController(final SystemTopologyController commonSystemTopologyController) {
        ValidationUtils.checkNull(commonSystemTopologyController);
        // The predicate reads the merged-cloud set from the controller's model view on every
        // evaluation, so changes to that set apply at the next layout pass.
        BASE_VERTEX_PREDICATE = new Predicate<Object>() {
            @Override
            public boolean evaluate(Object t) {
                if (t instanceof Ipv4Subnet || t instanceof InterfaceId) {
                    return true;
                }

                if (t instanceof GenericNetworkObjectId) {
                    Set<GenericNetworkObjectId> mergedCloudGnoIds = commonSystemTopologyController.getModelView().getMergedCloudGnoIds();
                    return mergedCloudGnoIds.contains((GenericNetworkObjectId) t);
                }
                return false;
            }
        };
    }

    @Override
    protected Object getBaseVertex(Object oldBaseVertex, GenericNetworkObjectId vertex) {
        if (vertex == null) {
            throw new IllegalArgumentException("vertex is null");
        }

        // Reusing a still-valid base keeps a vertex anchored to the same neighbor across layout
        // passes instead of possibly jumping to another qualifying neighbor.
        if (oldBaseVertex != null && graph.containsVertex(oldBaseVertex)
                && graph.isNeighbor(vertex, oldBaseVertex) && BASE_VERTEX_PREDICATE != null
                && BASE_VERTEX_PREDICATE.evaluate(oldBaseVertex)) {
            return oldBaseVertex;
        }

        Object baseVertex;
        if (BASE_VERTEX_PREDICATE != null) {
            baseVertex = LayoutUtils.getNeighbor(this.graph, vertex, Object.class, BASE_VERTEX_PREDICATE);

            // When a merged-cloud GNO's only chosen base is another GNO, it gets no base (null); a
            // GNO based on a subnet or interface is unaffected.
            if (baseVertex instanceof GenericNetworkObjectId) {
                if (BASE_VERTEX_PREDICATE.evaluate(vertex)) {
                    baseVertex = null;
                }
            }
        } else {
            baseVertex = LayoutUtils.getNeighbor(this.graph, vertex, Object.class);
        }

        return baseVertex;
    }

    /**
     * Intentionally empty.
     */
    public void startIteration() {
        // Nothing
    }

    public void cleanUp(GenericNetworkObjectId removedGno) {
        ValidationUtils.checkNull(removedGno);
        // Drops the stored position for the removed id from the superclass's map.
        positionInfoMap.remove(removedGno);
    }
}
