package com.melritix.lanet.client.ui.topology.layout;

import com.melritix.commons.jung.layout.LayoutUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.NeighborCachingAutomaticGraph;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import edu.uci.ics.jung.graph.Graph;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static radius and lookup helpers for the topology layout; not instantiable.
 */
public class TopologyLayoutUtils {

    /**
     * Gap between 2 interface vertices
     */
    private static final int DEVICE_ARC_SIZE = 120;

    /**
     * The minimum radius of a device
     */
    private static final int DEVICE_MIN_RADIUS = 170;

    /**
     * The radius of 1 interface
     */
    public static final int INTERFACE_RADIUS = 21;

    private TopologyLayoutUtils() {
    };

    /**
     * This method is to be called to calculate the radius of an interface ring
     * neighboring a device. This ring or circumference can hold only a certain
     * number of interfaces. (1 vertex (plus the sub-vertices associated)).
     * 
     * @param interfaceCount
     *            the number of interface the ring is supposed to hold
     * @return the radius.
     */
    public static double calculateInterfaceRingRadius(int interfaceCount) {
        // The ring's circumference is DEVICE_ARC_SIZE per interface. For 12 interfaces, 1440 / 2π
        // ≈ 229.2. The product is int arithmetic, so it overflows past about 17.8 million
        // interfaces.
        double radius = DEVICE_ARC_SIZE * interfaceCount / (Math.PI * 2);
        return radius;
    }

    /**
     * This method is to be called to calculate the radius of a device depending
     * on the number of interfaces associated
     * 
     * @param interfaceCount
     *            the number of interfaces associated to the device
     * @return the radius of the device vertex
     */
    public static double calculateDeviceRadius(int interfaceCount) {
        // Same as the ring radius but never below DEVICE_MIN_RADIUS. Eight interfaces give about
        // 152.8, raised to 170; nine give about 171.9.
        double radius = DEVICE_ARC_SIZE * interfaceCount / (Math.PI * 2);
        if (radius < DEVICE_MIN_RADIUS) {
            radius = DEVICE_MIN_RADIUS;
        }
        return radius;
    }

    /**
     * This method is to be called to calculate the radius of a device depending
     * on the number of interfaces associated. The topology graph is called to
     * retrieve the number of neighbor interfaces.
     * 
     * @param graph
     *            the topology graph
     * @param deviceSerial
     *            the device the calculate the radius of
     * @return the radius of the device vertex
     */
    public static double calculateDeviceRadius(Graph<Object, Object> graph,
                                               DeviceSerial deviceSerial) {
        if (graph == null) {
            throw new IllegalArgumentException("graph is null");
        }
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        int count = getInterfacesList(graph, deviceSerial).size();
        // Only the outermost ring's interface count sizes the device.
        count = InterfaceLayoutRingResolver.getOutermostRingNumberOfInterfaces(count);
        return calculateDeviceRadius(count);
    }

    /**
     * Returns all the interfaces vertices associated to this device vertex
     * 
     * @param graph
     *            the graph containing vertices
     * @param deviceSerial
     *            The deviceSerial
     * @return the neighbor interfaces vertices collection
     */
    public static List<InterfaceId> getInterfacesList(Graph<Object, Object> graph,
                                                      DeviceSerial deviceSerial) {
        // A neighbor-caching graph answers from its own interface lookup instead of scanning
        // neighbors.
        if (graph instanceof NeighborCachingAutomaticGraph) {
            NeighborCachingAutomaticGraph<Object, Object> testGraph = (NeighborCachingAutomaticGraph<Object, Object>) graph;
            return testGraph.getInterfaces(deviceSerial);
        }
        else {
            return LayoutUtils.getNeighbors(graph, deviceSerial, InterfaceId.class);
        }
    }

    /**
     * Returns all the device ids from the graph
     * 
     * @param graph
     *            The graph
     * @return The device ids
     */
    public static Set<DeviceSerial> getDevices(Graph<Object, Object> graph) {
        ValidationUtils.checkNull(graph);

        final Set<DeviceSerial> devices = new HashSet<DeviceSerial>();
        final Collection<Object> vertices = graph.getVertices();
        for (Object object : vertices) {
            if (object instanceof DeviceSerial) {
                devices.add((DeviceSerial) object);
            }
        }

        return devices;
    }
}
