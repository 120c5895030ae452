/*
 * Radial satellite layout keyed on device serials, which places satellite vertices around a device
 * and needs a base vertex and a radius for each device. The radius comes from an optional
 * SystemTopologyDeviceRadiusTransformer when one is set and returns a value. Otherwise it comes
 * from a per-device cache computed from the rendered vertex shape. When the transformer is set, it
 * also decides which DeviceEndPointGroup vertices can be anchored to their device in
 * getBaseVertex.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.jung.layout.RadialSatelliteLayout;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.node.DeviceEndPointGroup;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.map.LazyMap;

public class RadialDeviceSatelliteLayout extends RadialSatelliteLayout<Object, Object, Object, DeviceSerial> {
    /**
     * Each radius is computed on first lookup and then kept: it is half the width of the shape's
     * integer bounds, so a device whose bounds are 40 wide yields 20.0. A cached value is not
     * recomputed if the shape later changes.
     */
    private final Map<DeviceSerial, Double> deviceRadiusMap = LazyMap.decorate(new HashMap<DeviceSerial, Double>(),
            new Transformer<DeviceSerial, Double>() {
                @Override
                public Double transform(DeviceSerial deviceSerial) {
                    Transformer<Object, Shape> vertexShapeTransformer = renderContext.getVertexShapeTransformer();
                    Shape deviceShape = vertexShapeTransformer.transform(deviceSerial);
                    Rectangle2D deviceBounds = deviceShape.getBounds();
                    return deviceBounds.getWidth() / 2;
                }
            }
    );

    private SystemTopologyDeviceRadiusTransformer deviceRadiusTransformer = null;

    public RadialDeviceSatelliteLayout(double distance, double initialTheta, double thetaOffset) {
        super(DeviceSerial.class, distance, initialTheta, thetaOffset);
    }

    public void setSystemTopologyDeviceRadiusTransformer(SystemTopologyDeviceRadiusTransformer deviceRadiusTransformer) {
        ValidationUtils.checkNull(deviceRadiusTransformer);

        this.deviceRadiusTransformer = deviceRadiusTransformer;
    }

    @Override
    protected DeviceSerial getBaseVertex(Object oldBaseVertex, Object vertex) {
        DeviceSerial baseVertex = super.getBaseVertex(oldBaseVertex, vertex);
        // This fallback runs only when the base class found no base vertex: an end point group is
        // then anchored to its device, which must either have a radius in the transformer or
        // already be a vertex of the graph.
        if (baseVertex == null && vertex instanceof DeviceEndPointGroup) {
            DeviceEndPointGroup deviceEndPointGroup = (DeviceEndPointGroup) vertex;
            // if deviceRadiusTransformer is null, check the graph
            // otherwise check for missing devices in the transformer
            if (deviceRadiusTransformer != null) {
                if (deviceRadiusTransformer.transform(deviceEndPointGroup.getDeviceSerial()) != null) {
                    baseVertex = deviceEndPointGroup.getDeviceSerial();
                }
            } else {
                if (graph.containsVertex(deviceEndPointGroup.getDeviceSerial())) {
                    baseVertex = deviceEndPointGroup.getDeviceSerial();
                }
            }
        }
        return baseVertex;
    }

    @Override
    protected double getNeighborRadius(DeviceSerial deviceSerial) {
        // if the deviceRadiusTransformer is not null, try to get the device radius from it
        // otherwise try to get it from the device map
        if (deviceRadiusTransformer != null) {
            Double deviceRadius = deviceRadiusTransformer.transform(deviceSerial);
            if (deviceRadius != null) {
                return deviceRadius;
            }
        }
        // Reached when no transformer is set or the transformer returns null for this serial.
        return deviceRadiusMap.get(deviceSerial);
    }
}
