/*
 * Static factories that build one JUNG Layout per topology view by choosing a VertexLayout for
 * each vertex according to its class. Every factory builds a map from vertex class to VertexLayout
 * (always DeviceSerial, InterfaceId and AggregateInterfaceId, plus view-specific node types). It
 * pairs that map with a newly built SimpleVertexLayout over Object as the fallback, wraps both in
 * a MappedVertexLayoutTransformer and returns a VertexLayoutSetLayout built from that transformer.
 * Callers pass in the device, interface, subnet, annotation and group layouts, while the tabular
 * and satellite helper layouts are created inside each call. The shorter overloads only supply a
 * new DeviceLayout, or a DeviceLayout plus an interface layout, and then delegate to the
 * two-layout variant. Nothing is kept between calls, so each call returns a Layout with its own
 * fallback and helper instances.
 */
package com.melritix.lanet.client.ui.topology.layout;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.functor.transformers.OutputIterableTransformer;
import com.melritix.commons.jung.layout.CenteredTabularLayout;
import com.melritix.commons.jung.layout.MappedVertexLayoutTransformer;
import com.melritix.commons.jung.layout.RadialSatelliteLayout;
import com.melritix.commons.jung.layout.SimpleVertexLayout;
import com.melritix.commons.jung.layout.VertexLayout;
import com.melritix.commons.jung.layout.VertexLayoutSetLayout;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.node.DeviceEndPointGroup;
import com.melritix.lanet.client.core.topology.graph.node.InterfaceEndpointGroup;
import com.melritix.lanet.client.core.topology.graph.node.IpSlaTerminalNode;
import com.melritix.lanet.client.core.topology.graph.node.MissingNextHopNode;
import com.melritix.lanet.client.core.topology.graph.node.NextHopStartingPoint;
import com.melritix.lanet.client.core.topology.graph.node.RoutingTerminalPoint;
import com.melritix.lanet.client.core.topology.routing.RoutingNeighborIpEndPoint;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.ui.topology.system.GroupLayout2;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.client.ui.topology.system.RadialDeviceSatelliteLayout;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyDeviceRadiusTransformer;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;
import com.melritix.lanet.commons.domain.lan.BridgeId;

import edu.uci.ics.jung.algorithms.layout.Layout;

import org.apache.commons.collections15.Predicate;

/**
 * Helper methods to create {@link Layout} for each view.
 * Each layout places at least these types of vertex:
 * - {@link DeviceSerial} : device location
 * - {@link InterfaceId} : interface location
 *
 */
public final class TopologyLayouts {

    /**
     * Private constructor on a final class whose members are all static, so the class cannot be
     * instantiated and every factory is called through the class name.
     */
    private TopologyLayouts() {
    }

    /**
     * Returns a layout for interface-based view, without group.
     *
     * @param deviceLayout    layout for devices
     * @param interfaceLayout layout for interfaces
     * @return the system interface layout
     */
    public static Layout<Object, Object> getInterfaceLayoutSystemLayout(
            final VertexLayout<Object, Object, DeviceSerial> deviceLayout,
            final VertexLayout<Object, Object, InterfaceId> interfaceLayout
    ) {
        // Both caller layouts are required and each passes through ValidationUtils.checkNull
        // before it goes into the map. Most other factories here instead throw
        // IllegalArgumentException directly, with the parameter name in the message.
        ValidationUtils.checkNull(deviceLayout);
        ValidationUtils.checkNull(interfaceLayout);

        // Fallback for any vertex whose class has no key in the map below. It is built with
        // Object.class, matching the Object vertex type it stands behind, and it is the only
        // layout this method creates itself.
        final SimpleVertexLayout<Object, Object, Object> defaultLayout = new SimpleVertexLayout<Object, Object, Object>(Object.class);
        // Disable layout reset
        defaultLayout.setEnableResetLayout(false);

        // Select the correct layout for each object type
        final OutputIterableTransformer<Object, VertexLayout<Object, Object, ?>> transformer =
                new MappedVertexLayoutTransformer(CollectionUtils.toImmutableMap(
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(DeviceSerial.class, (VertexLayout) deviceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(InterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(AggregateInterfaceId.class, (VertexLayout) interfaceLayout)
                ), defaultLayout);
        // InterfaceId and AggregateInterfaceId are registered with the same interfaceLayout
        // instance, so both kinds of interface go to one layout object. There are no subnet,
        // annotation or group keys, so those vertices go to defaultLayout. The raw (VertexLayout)
        // casts are needed because the map values are typed VertexLayout<Object, Object, Object>
        // while the parameters carry narrower vertex types. Under erasure these casts only bypass
        // the generic checks and do nothing at run time.
        return new VertexLayoutSetLayout<Object, Object>(transformer);
    }

    /**
     * Layout for {@link QosSystemTopology}.
     *
     * @param interfaceLayout               layout for interface
     * @param topologyAnnotationLayout layout for topology-annotation
     * @param groupLayout                   layout for groups.
     * @return a layout for qos system view.
     */
    public static Layout<Object, Object> getQosSystemLayout(
            final VertexLayout<Object, Object, DeviceSerial> deviceLayout,
            final VertexLayout<Object, Object, InterfaceId> interfaceLayout,
            final VertexLayout<Object, Object, ? super Ipv4Subnet> subnetLayout,
            final VertexLayout<Object, Object, ? super GenericNetworkObjectId> genericNetworkObjectLayout,
            final VertexLayout<Object, Object, ? super TopologyAnnotation> topologyAnnotationLayout,
            final GroupLayout2 groupLayout) {
        // deviceLayout, interfaceLayout, subnetLayout and topologyAnnotationLayout are mandatory.
        // Each null one fails here with an IllegalArgumentException that names it, before any
        // layout is built.
        if (deviceLayout == null) throw new IllegalArgumentException("deviceLayout is null");
        if (interfaceLayout == null) throw new IllegalArgumentException("interfaceLayout is null");
        if (subnetLayout == null) throw new IllegalArgumentException("subnetLayout is null");
        // groupLayout and genericNetworkObjectLayout are not checked. A null
        // genericNetworkObjectLayout is replaced just below, while groupLayout goes into the map
        // as given, under both group keys.
        if (topologyAnnotationLayout == null) throw new IllegalArgumentException("topologyAnnotationLayout is null");

        // A new fallback for this Layout. The same instance also becomes the
        // generic-network-object layout when the caller passes none.
        final SimpleVertexLayout<Object, Object, Object> defaultLayout = new SimpleVertexLayout<Object, Object, Object>(Object.class);
        // A null genericNetworkObjectLayout is not dropped from the map; the
        // GenericNetworkObjectId key is bound to defaultLayout instead. For example, with null
        // here, a GenericNetworkObjectId vertex and an unmapped Ipv4Address vertex are both placed
        // by the one SimpleVertexLayout.
        final VertexLayout<Object, Object, Object> genericNetwrokLayout = genericNetworkObjectLayout == null ? defaultLayout : (VertexLayout) genericNetworkObjectLayout;

        // This runs after the ternary, yet it still affects the generic-object entry, because that
        // entry may hold this very instance.
        defaultLayout.setEnableResetLayout(false);

        // Select the good layout
        final OutputIterableTransformer<Object, VertexLayout<Object, Object, ?>> transformer =
                new MappedVertexLayoutTransformer(CollectionUtils.toImmutableMap(
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(DeviceSerial.class, (VertexLayout) deviceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(InterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(AggregateInterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(Ipv4Subnet.class, (VertexLayout) subnetLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(GenericNetworkObjectId.class, genericNetwrokLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(TopologyAnnotation.class, (VertexLayout) topologyAnnotationLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(ExpandedTopologyGroup.class, (VertexLayout) groupLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(CollapsedTopologyGroup.class, (VertexLayout) groupLayout)
                ), defaultLayout);
        // Eight keys: device, both interface kinds, subnet, generic object, annotation, and the
        // expanded and collapsed groups. The two group kinds share one groupLayout instance.
        return new VertexLayoutSetLayout<Object, Object>(transformer);
    }

    /**
     * Layout for {@link IpslaSystemTopology}.
     *
     * @param interfaceLayout               layout for interface
     * @param topologyAnnotationLayout layout for topology-annotation
     * @param groupLayout                   layout for groups.
     * @param deviceRadiusTransformer       radius calculator for device satellites
     * @return a layout for IPSLA system view.
     */
    public static Layout<Object, Object> getIpslaSystemLayout(
            final VertexLayout<Object, Object, DeviceSerial> deviceLayout,
            final VertexLayout<Object, Object, InterfaceId> interfaceLayout,
            final VertexLayout<Object, Object, ? super Ipv4Subnet> subnetLayout,
            final VertexLayout<Object, Object, ? super GenericNetworkObjectId> genericNetworkObjectLayout,
            final VertexLayout<Object, Object, ? super TopologyAnnotation> topologyAnnotationLayout,
            final GroupLayout2 groupLayout,
            final SystemTopologyDeviceRadiusTransformer deviceRadiusTransformer
    ) {
        // The same mandatory set as the QoS layout, with the same IllegalArgumentException on
        // null. groupLayout, genericNetworkObjectLayout and deviceRadiusTransformer are not
        // checked.
        if (deviceLayout == null) throw new IllegalArgumentException("deviceLayout is null");
        if (interfaceLayout == null) throw new IllegalArgumentException("interfaceLayout is null");
        if (subnetLayout == null) throw new IllegalArgumentException("subnetLayout is null");
        if (topologyAnnotationLayout == null) throw new IllegalArgumentException("topologyAnnotationLayout is null");

        // The fallback, shared with the GenericNetworkObjectId key whenever
        // genericNetworkObjectLayout is null.
        final SimpleVertexLayout<Object, Object, Object> defaultLayout = new SimpleVertexLayout<Object, Object, Object>(Object.class);
        // The same null-to-fallback substitution used in every system layout that takes a
        // generic-object layout.
        final VertexLayout<Object, Object, Object> genericNetwrokLayout = genericNetworkObjectLayout == null ? defaultLayout : (VertexLayout) genericNetworkObjectLayout;

        defaultLayout.setEnableResetLayout(false);

        // Tabular layout registered only for IpSlaTerminalNode vertices. Its constructor also
        // takes a vertex filter and DeviceEndPointGroup as a second class. The routing and layer-2
        // system layouts pass the same trailing pair, 135d and 30d, to their own instances.
        final CenteredTabularLayout layout = new CenteredTabularLayout(
                IpSlaTerminalNode.class,
                new Predicate<Object>() {
                    @Override
                    public boolean evaluate(Object input) {
                        // Accepts any vertex except an InterfaceId or a CollapsedTopologyGroup, so
                        // a DeviceSerial evaluates to true and an InterfaceId to false. The
                        // routing and layer-2 system filters exclude DeviceSerial instead of
                        // InterfaceId.
                        return !(input instanceof InterfaceId) && !(input instanceof CollapsedTopologyGroup);
                    }
                },
                DeviceEndPointGroup.class, 135d, 30d);

        // Satellite layout for DeviceEndPointGroup vertices, built with the fixed arguments 150,
        // Math.PI / 2 and 0. The routing and layer-2 system layouts build identical instances.
        final RadialDeviceSatelliteLayout deviceEndPointLayout = new RadialDeviceSatelliteLayout(150, Math.PI / 2, 0);
        // The radius source comes from the caller and is set after construction, before the layout
        // is put into the map. A null deviceRadiusTransformer is passed through as given.
        deviceEndPointLayout.setSystemTopologyDeviceRadiusTransformer(deviceRadiusTransformer);

        // Select the good layout
        final OutputIterableTransformer<Object, VertexLayout<Object, Object, ?>> transformer =
                new MappedVertexLayoutTransformer(CollectionUtils.toImmutableMap(
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(DeviceSerial.class, (VertexLayout) deviceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(InterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(AggregateInterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(Ipv4Subnet.class, (VertexLayout) subnetLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(IpSlaTerminalNode.class, (VertexLayout) layout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(DeviceEndPointGroup.class, (VertexLayout) deviceEndPointLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(GenericNetworkObjectId.class, genericNetwrokLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(TopologyAnnotation.class, (VertexLayout) topologyAnnotationLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(ExpandedTopologyGroup.class, (VertexLayout) groupLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(CollapsedTopologyGroup.class, (VertexLayout) groupLayout)
                ), defaultLayout);
        // Ten keys: the eight QoS keys, plus IpSlaTerminalNode mapped to the tabular layout and
        // DeviceEndPointGroup mapped to the radial satellite layout. Both of these helpers are new
        // on each call and are not shared with other Layouts.
        return new VertexLayoutSetLayout<Object, Object>(transformer);
    }

    /**
     * Layout for {@link NetflowSystemTopology}.
     *
     * @param deviceLayout                  layout for devices
     * @param interfaceLayout               layout for interfaces
     * @param subnetLayout                  layout for subnets
     * @param topologyAnnotationLayout layout for topology-annotations
     * @param groupLayout                   layout for groups
     * @return a layout for netflow system view.
     */
    public static Layout<Object, Object> getNetflowSystemLayout(
            final VertexLayout<Object, Object, DeviceSerial> deviceLayout,
            final VertexLayout<Object, Object, InterfaceId> interfaceLayout,
            final VertexLayout<Object, Object, ? super Ipv4Subnet> subnetLayout,
            final VertexLayout<Object, Object, ? super GenericNetworkObjectId> genericNetworkObjectLayout,
            final VertexLayout<Object, Object, ? super TopologyAnnotation> topologyAnnotationLayout,
            final GroupLayout2 groupLayout) {
        // Same mandatory parameters and same IllegalArgumentException behaviour as the QoS and IP
        // SLA system layouts.
        if (deviceLayout == null) throw new IllegalArgumentException("deviceLayout is null");
        if (interfaceLayout == null) throw new IllegalArgumentException("interfaceLayout is null");
        if (subnetLayout == null) throw new IllegalArgumentException("subnetLayout is null");
        if (topologyAnnotationLayout == null) throw new IllegalArgumentException("topologyAnnotationLayout is null");

        // Fallback, also used for GenericNetworkObjectId when the caller supplies no layout for
        // it.
        final SimpleVertexLayout<Object, Object, Object> defaultLayout = new SimpleVertexLayout<Object, Object, Object>(Object.class);
        // When genericNetworkObjectLayout is null, GenericNetworkObjectId vertices are placed by
        // defaultLayout.
        final VertexLayout<Object, Object, Object> genericNetwrokLayout = genericNetworkObjectLayout == null ? defaultLayout : (VertexLayout) genericNetworkObjectLayout;

        defaultLayout.setEnableResetLayout(false);

        // One endpoint layout instance, registered under both Ipv4Address and FlowSegmentEndPoint,
        // with arguments 150d, 130d and 30d. The routing and next-hop system layouts build the
        // same type with 135d in the middle position instead of 130d.
        final VertexLayout<Object, Object, Object> endpointLayout = new TabularInterfaceSatelliteLayout(150d, 130d, 30d);

        // Select the good layout
        final OutputIterableTransformer<Object, VertexLayout<Object, Object, ?>> transformer =
                new MappedVertexLayoutTransformer(CollectionUtils.toImmutableMap(
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(DeviceSerial.class, (VertexLayout) deviceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(InterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(AggregateInterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(Ipv4Subnet.class, (VertexLayout) subnetLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(Ipv4Address.class, (VertexLayout) endpointLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(FlowSegmentEndPoint.class, (VertexLayout) endpointLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(GenericNetworkObjectId.class, genericNetwrokLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(TopologyAnnotation.class, (VertexLayout) topologyAnnotationLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(ExpandedTopologyGroup.class, (VertexLayout) groupLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(CollapsedTopologyGroup.class, (VertexLayout) groupLayout)
                ), defaultLayout);
        // Ten keys: the eight shared system keys, plus Ipv4Address and FlowSegmentEndPoint, which
        // both point to the single endpointLayout.
        return new VertexLayoutSetLayout<Object, Object>(transformer);
    }


    // Device-based (netflow)

    /**
     * Returns a device-based layout for netflow view, with help from clientServices.
     *
     * @param clientServices services
     * @return device-based layout
     */
    public static Layout<Object, Object> getNetflowDeviceLayout(ClientServices clientServices) {
        // Convenience overload that builds a new DeviceLayout and a MultiRingInterfaceLayout2 from
        // clientServices, with false as its second argument, then delegates to the two-layout
        // variant. clientServices itself is not checked for null here.
        return getNetflowDeviceLayout(new DeviceLayout(), new MultiRingInterfaceLayout2(clientServices, false));
    }

    /**
     * Returns a device-based layout for netflow view.
     *
     * @param interfaceLayout interface layout
     * @return device-based layout
     */
    public static Layout<Object, Object> getNetflowDeviceLayout(VertexLayout<Object, Object, InterfaceId> interfaceLayout) {
        // Checked here as well as in the delegate, so a null interfaceLayout is reported before a
        // DeviceLayout is created.
        if (interfaceLayout == null) throw new IllegalArgumentException("interfaceLayout is null");
        // Only the device layout is filled in; the interface layout is the caller's own.
        return getNetflowDeviceLayout(new DeviceLayout(), interfaceLayout);
    }

    /**
     * Returns a device-based layout for netflow view.
     *
     * @param deviceLayout    device layout
     * @param interfaceLayout interface layout
     * @return device-based layout
     */
    public static Layout<Object, Object> getNetflowDeviceLayout(
            final VertexLayout<Object, Object, DeviceSerial> deviceLayout,
            final VertexLayout<Object, Object, InterfaceId> interfaceLayout) {
        // Both layouts are required, and each null one throws IllegalArgumentException with its
        // name.
        if (deviceLayout == null) throw new IllegalArgumentException("deviceLayout is null");
        if (interfaceLayout == null) throw new IllegalArgumentException("interfaceLayout is null");

        // Fallback for any vertex class without a map key, with reset disabled as in every factory
        // here.
        final SimpleVertexLayout<Object, Object, Object> defaultLayout = new SimpleVertexLayout<Object, Object, Object>(Object.class);
        defaultLayout.setEnableResetLayout(false);

        // Tabular layout shared by the Ipv4Address and FlowSegmentEndPoint keys. It is built with
        // Object.class as its first class, InterfaceEndpointGroup as its second, and 130d, 30d.
        // The routing device layout builds the same shape but passes 135d.
        final CenteredTabularLayout layout = new CenteredTabularLayout(
                Object.class,
                new Predicate<Object>() {
                    @Override
                    public boolean evaluate(Object input) {
                        // Accepts every vertex except an InterfaceId, so a DeviceSerial or an
                        // Ipv4Address evaluates to true.
                        return !(input instanceof InterfaceId);
                    }
                },
                InterfaceEndpointGroup.class, 130d, 30d);

        // Select the good layout
        final OutputIterableTransformer<Object, VertexLayout<Object, Object, ?>> transformer =
                new MappedVertexLayoutTransformer(CollectionUtils.toImmutableMap(
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(DeviceSerial.class, (VertexLayout) deviceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(InterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(AggregateInterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(Ipv4Address.class, layout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(FlowSegmentEndPoint.class, layout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(
                                InterfaceEndpointGroup.class, (VertexLayout) new AvoidingRadialInterfaceSatelliteLayout2<InterfaceEndpointGroup>(InterfaceEndpointGroup.class, 150D, 0D, 100d))
                ), defaultLayout);
        // Six keys. InterfaceEndpointGroup gets its own AvoidingRadialInterfaceSatelliteLayout2,
        // created inline with 150D, 0D and 100d, and the routing and layer-2 device layouts create
        // identical ones. Subnets, groups and annotations have no key and go to defaultLayout.
        return new VertexLayoutSetLayout<Object, Object>(transformer);
    }

    /**
     * Returns a device-based layout for routing view.
     *
     * @param interfaceLayout interface layout
     * @return device-based layout
     */
    public static Layout<Object, Object> getRoutingDeviceLayout(
            VertexLayout<Object, Object, InterfaceId> interfaceLayout) {
        // Null is rejected before a DeviceLayout is built, and the delegate repeats the check.
        if (interfaceLayout == null) throw new IllegalArgumentException("interfaceLayout is null");
        // A new DeviceLayout places the device vertices, and the caller's interface layout is
        // passed on unchanged.
        return getRoutingDeviceLayout(new DeviceLayout(), interfaceLayout);
    }

    /**
     * Returns a device-based layout for routing view.
     *
     * @param deviceLayout    device layout
     * @param interfaceLayout interface layout
     * @return device-based layout
     */
    public static Layout<Object, Object> getRoutingDeviceLayout(
            final VertexLayout<Object, Object, DeviceSerial> deviceLayout,
            final VertexLayout<Object, Object, InterfaceId> interfaceLayout) {
        // Both layouts are mandatory, and each null one throws IllegalArgumentException with its
        // name.
        if (deviceLayout == null) throw new IllegalArgumentException("deviceLayout is null");
        if (interfaceLayout == null) throw new IllegalArgumentException("interfaceLayout is null");

        // Fallback, which also receives Ipv4Address and FlowSegmentEndPoint vertices because this
        // map has no key for them.
        final SimpleVertexLayout<Object, Object, Object> defaultLayout = new SimpleVertexLayout<Object, Object, Object>(Object.class);
        defaultLayout.setEnableResetLayout(false);

        // Here the tabular layout is mapped to Ipv4Subnet vertices, not to address or flow
        // endpoints as in the netflow device layout.
        final CenteredTabularLayout layout = new CenteredTabularLayout(
                Object.class,
                new Predicate<Object>() {
                    @Override
                    public boolean evaluate(Object input) {
                        // Same filter as the netflow device layout: anything except an InterfaceId
                        // passes.
                        return !(input instanceof InterfaceId);
                    }
                },
                InterfaceEndpointGroup.class, 135d, 30d);

        // Select the good layout
        final OutputIterableTransformer<Object, VertexLayout<Object, Object, ?>> transformer =
                new MappedVertexLayoutTransformer(CollectionUtils.toImmutableMap(
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(DeviceSerial.class, (VertexLayout) deviceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(InterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(AggregateInterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(Ipv4Subnet.class, layout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(
                                InterfaceEndpointGroup.class, (VertexLayout) new AvoidingRadialInterfaceSatelliteLayout2<InterfaceEndpointGroup>(InterfaceEndpointGroup.class, 150D, 0D, 100d))
                ), defaultLayout);
        // Five keys: device, both interface kinds, Ipv4Subnet mapped to the tabular layout, and
        // InterfaceEndpointGroup mapped to a new satellite layout.
        return new VertexLayoutSetLayout<Object, Object>(transformer);
    }


    /**
     * Layout for {@link RoutingSystemTopology}.
     *
     * @param interfaceLayout               layout for interface
     * @param topologyAnnotationLayout layout for topology-annotation
     * @param groupLayout                   layout for groups.
     * @param deviceRadiusTransformer       radius calculator for device satellites
     * @return a layout for routing system view.
     */
    public static Layout<Object, Object> getRoutingSystemLayout(
            final VertexLayout<Object, Object, DeviceSerial> deviceLayout,
            final VertexLayout<Object, Object, InterfaceId> interfaceLayout,
            final VertexLayout<Object, Object, ? super Ipv4Subnet> subnetLayout,
            final VertexLayout<Object, Object, ? super GenericNetworkObjectId> genericNetworkObjectLayout,
            final VertexLayout<Object, Object, ? super TopologyAnnotation> topologyAnnotationLayout,
            final GroupLayout2 groupLayout,
            final SystemTopologyDeviceRadiusTransformer deviceRadiusTransformer) {
        // Only the device, interface and subnet layouts are checked here.
        // topologyAnnotationLayout, groupLayout and deviceRadiusTransformer are not checked and go
        // into the layouts as given.
        if (deviceLayout == null) throw new IllegalArgumentException("deviceLayout is null");
        if (interfaceLayout == null) throw new IllegalArgumentException("interfaceLayout is null");
        if (subnetLayout == null) throw new IllegalArgumentException("subnetLayout is null");

        // Fallback, shared with the generic-object key when genericNetworkObjectLayout is null.
        final SimpleVertexLayout<Object, Object, Object> defaultLayout = new SimpleVertexLayout<Object, Object, Object>(Object.class);
        // Null generic-object layout is replaced by the fallback instance.
        final VertexLayout<Object, Object, Object> genericNetwrokLayout = genericNetworkObjectLayout == null ? defaultLayout : (VertexLayout) genericNetworkObjectLayout;
        defaultLayout.setEnableResetLayout(false);

        // One tabular satellite instance serves both Ipv4Address and FlowSegmentEndPoint, with the
        // same arguments as in the next-hop system layout.
        final VertexLayout<Object, Object, Object> endpointLayout = new TabularInterfaceSatelliteLayout(150d, 135d, 30d);

        // Tabular layout for RoutingNeighborIpEndPoint vertices, with DeviceEndPointGroup as its
        // second class.
        final CenteredTabularLayout layout = new CenteredTabularLayout(
                RoutingNeighborIpEndPoint.class,
                new Predicate<Object>() {
                    @Override
                    public boolean evaluate(Object input) {
                        // Excludes DeviceSerial and CollapsedTopologyGroup vertices. An
                        // InterfaceId, which the IP SLA filter rejects, passes this one.
                        return !(input instanceof DeviceSerial) && !(input instanceof CollapsedTopologyGroup);
                    }
                },
                DeviceEndPointGroup.class, 135d, 30d);

        // Device end-point satellites get their own instance, wired to the caller's radius
        // transformer on the next step.
        final RadialDeviceSatelliteLayout deviceEndPointLayout = new RadialDeviceSatelliteLayout(150, Math.PI / 2, 0);
        deviceEndPointLayout.setSystemTopologyDeviceRadiusTransformer(deviceRadiusTransformer);

        // Select the good layout
        final OutputIterableTransformer<Object, VertexLayout<Object, Object, ?>> transformer =
                new MappedVertexLayoutTransformer(CollectionUtils.toImmutableMap(
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(DeviceSerial.class, (VertexLayout) deviceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(InterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(AggregateInterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(Ipv4Subnet.class, (VertexLayout) subnetLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(Ipv4Address.class, (VertexLayout) endpointLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(FlowSegmentEndPoint.class, (VertexLayout) endpointLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(GenericNetworkObjectId.class, genericNetwrokLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(TopologyAnnotation.class, (VertexLayout) topologyAnnotationLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(RoutingNeighborIpEndPoint.class, (VertexLayout) layout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(DeviceEndPointGroup.class, (VertexLayout) deviceEndPointLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(RoutingTerminalPoint.class, (VertexLayout) new RadialInterfaceSatelliteLayout(50d, 0.15, true)),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(ExpandedTopologyGroup.class, (VertexLayout) groupLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(CollapsedTopologyGroup.class, (VertexLayout) groupLayout)
                ), defaultLayout);
        // Thirteen keys, the most of any factory here. RoutingTerminalPoint gets an inline
        // RadialInterfaceSatelliteLayout built with 50d, 0.15 and true, which no other key shares.
        // The pairs InterfaceId/AggregateInterfaceId, Ipv4Address/FlowSegmentEndPoint and the two
        // group kinds each share one instance.
        return new VertexLayoutSetLayout<Object, Object>(transformer);
    }

    /**
     * Layout for {@link NextHopSystemTopology}.
     *
     * @param interfaceLayout               layout for interface
     * @param topologyAnnotationLayout layout for topology-annotation
     * @param groupLayout                   layout for groups.
     * @return a layout for next-hop system view.
     */
    public static Layout<Object, Object> getNextHopSystemLayout(
            final VertexLayout<Object, Object, DeviceSerial> deviceLayout,
            final VertexLayout<Object, Object, InterfaceId> interfaceLayout,
            final VertexLayout<Object, Object, ? super Ipv4Subnet> subnetLayout,
            final VertexLayout<Object, Object, ? super GenericNetworkObjectId> genericNetworkObjectLayout,
            final VertexLayout<Object, Object, ? super TopologyAnnotation> topologyAnnotationLayout,
            final GroupLayout2 groupLayout) {
        // Same checks as the routing system layout; annotation, group and generic-object layouts
        // are not checked.
        if (deviceLayout == null) throw new IllegalArgumentException("deviceLayout is null");
        if (interfaceLayout == null) throw new IllegalArgumentException("interfaceLayout is null");
        if (subnetLayout == null) throw new IllegalArgumentException("subnetLayout is null");

        // Fallback, also standing in for a missing generic-object layout.
        final SimpleVertexLayout<Object, Object, Object> defaultLayout = new SimpleVertexLayout<Object, Object, Object>(Object.class);
        final VertexLayout<Object, Object, Object> genericNetwrokLayout = genericNetworkObjectLayout == null ? defaultLayout : (VertexLayout) genericNetworkObjectLayout;
        defaultLayout.setEnableResetLayout(false);

        // Shared endpoint layout for Ipv4Address and FlowSegmentEndPoint vertices.
        final VertexLayout<Object, Object, Object> endpointLayout = new TabularInterfaceSatelliteLayout(150d, 135d, 30d);

        // Select the good layout
        final OutputIterableTransformer<Object, VertexLayout<Object, Object, ?>> transformer =
                new MappedVertexLayoutTransformer(CollectionUtils.toImmutableMap(
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(DeviceSerial.class, (VertexLayout) deviceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(InterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(AggregateInterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(Ipv4Subnet.class, (VertexLayout) subnetLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(Ipv4Address.class, (VertexLayout) endpointLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(FlowSegmentEndPoint.class, (VertexLayout) endpointLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(GenericNetworkObjectId.class, genericNetwrokLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(TopologyAnnotation.class, (VertexLayout) topologyAnnotationLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(MissingNextHopNode.class, (VertexLayout) new RadialSatelliteLayout<Object, Object, Object, Ipv4Subnet>(Ipv4Subnet.class, 150D, 0, 1)),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(NextHopStartingPoint.class, new RadialSatelliteLayout<Object, Object, Object, Object>(Object.class, 150D, 0, 1)),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(ExpandedTopologyGroup.class, (VertexLayout) groupLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(CollapsedTopologyGroup.class, (VertexLayout) groupLayout)
                ), defaultLayout);
        // Twelve keys. MissingNextHopNode and NextHopStartingPoint each get their own inline
        // RadialSatelliteLayout with 150D, 0 and 1. The first is built with Ipv4Subnet.class and
        // the second with Object.class, and only the first goes through the raw cast.
        return new VertexLayoutSetLayout<Object, Object>(transformer);
    }

    /**
     * Layout for {@link Layer2SystemTopology} with the specified device layout.
     *
     * @param deviceLayout on devices.
     * @return L2 overview.
     */
    public static Layout<Object, Object> getLayer2SystemLayout(
            final VertexLayout<Object, Object, DeviceSerial> deviceLayout,
            final VertexLayout<Object, Object, InterfaceId> interfaceLayout,
            final VertexLayout<Object, Object, ? super Ipv4Subnet> subnetLayout,
            final VertexLayout<Object, Object, ? super GenericNetworkObjectId> genericNetworkObjectLayout,
            final VertexLayout<Object, Object, ? super TopologyAnnotation> topologyAnnotationLayout,
            final GroupLayout2 groupLayout,
            final SystemTopologyDeviceRadiusTransformer deviceRadiusTransformer
    ) {
        // Each required layout passes ValidationUtils.checkNull. This is the only system layout
        // that also checks groupLayout; genericNetworkObjectLayout and deviceRadiusTransformer
        // stay unchecked.
        ValidationUtils.checkNull(deviceLayout);
        ValidationUtils.checkNull(interfaceLayout);
        ValidationUtils.checkNull(subnetLayout);
        ValidationUtils.checkNull(topologyAnnotationLayout);
        ValidationUtils.checkNull(groupLayout);

        // Fallback for unmapped vertex classes, and for generic objects when their layout is null.
        final SimpleVertexLayout<Object, Object, Object> defaultLayout = new SimpleVertexLayout<Object, Object, Object>(Object.class);
        defaultLayout.setEnableResetLayout(false);
        // Here reset is disabled before the substitution, the reverse of the other system layouts.
        // The result is the same because the shared object is one instance.
        final VertexLayout<Object, Object, Object> genericNetwrokLayout = genericNetworkObjectLayout == null ? defaultLayout : (VertexLayout) genericNetworkObjectLayout;

        // Tabular layout for BridgeId vertices, with DeviceEndPointGroup as its second class and
        // the same 135d and 30d as the routing and IP SLA system layouts.
        final CenteredTabularLayout bridgeLayout = new CenteredTabularLayout(
                BridgeId.class,
                new Predicate<Object>() {
                    @Override
                    public boolean evaluate(Object input) {
                        // Passes anything except a DeviceSerial or a CollapsedTopologyGroup, the
                        // same test as the routing system filter.
                        return !(input instanceof DeviceSerial) && !(input instanceof CollapsedTopologyGroup);
                    }
                },
                DeviceEndPointGroup.class, 135d, 30d);

        // Its own radial device satellite instance, given the caller's radius transformer just
        // below.
        final RadialDeviceSatelliteLayout deviceEndPointLayout = new RadialDeviceSatelliteLayout(150, Math.PI / 2, 0);
        deviceEndPointLayout.setSystemTopologyDeviceRadiusTransformer(deviceRadiusTransformer);

        // Keys here are typed Class<?>, which is equivalent to Class<? extends Object> in the
        // other factories.
        final OutputIterableTransformer<Object, VertexLayout<Object, Object, ?>> transformer =
                new MappedVertexLayoutTransformer(CollectionUtils.toImmutableMap(
                        new ImmutablePair<Class<?>, VertexLayout<Object, Object, Object>>(DeviceSerial.class, (VertexLayout) deviceLayout),
                        new ImmutablePair<Class<?>, VertexLayout<Object, Object, Object>>(InterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<?>, VertexLayout<Object, Object, Object>>(AggregateInterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<?>, VertexLayout<Object, Object, Object>>(Ipv4Subnet.class, (VertexLayout) subnetLayout),
                        new ImmutablePair<Class<?>, VertexLayout<Object, Object, Object>>(GenericNetworkObjectId.class, genericNetwrokLayout),
                        new ImmutablePair<Class<?>, VertexLayout<Object, Object, Object>>(TopologyAnnotation.class, (VertexLayout) topologyAnnotationLayout),
                        new ImmutablePair<Class<?>, VertexLayout<Object, Object, Object>>(ExpandedTopologyGroup.class, (VertexLayout) groupLayout),
                        new ImmutablePair<Class<?>, VertexLayout<Object, Object, Object>>(CollapsedTopologyGroup.class, (VertexLayout) groupLayout),
                        new ImmutablePair<Class<?>, VertexLayout<Object, Object, Object>>(DeviceEndPointGroup.class, (VertexLayout) deviceEndPointLayout),
                        new ImmutablePair<Class<?>, VertexLayout<Object, Object, Object>>(BridgeId.class, (VertexLayout<Object, Object, Object>) (VertexLayout) bridgeLayout)
                ), defaultLayout);
        // Ten keys, ending with BridgeId. bridgeLayout is cast to the raw VertexLayout and then to
        // VertexLayout<Object, Object, Object>, the same unchecked conversion that the other keys
        // perform in a single raw cast.
        return new VertexLayoutSetLayout<Object, Object>(transformer);
    }


    /**
     * Returns a device-based layout for layer-2 view.
     *
     * @param deviceLayout    device layout
     * @param interfaceLayout interface layout
     * @return device-based layout
     */

    public static Layout<Object, Object> getLayer2DeviceLayout(
            final VertexLayout<Object, Object, DeviceSerial> deviceLayout,
            final VertexLayout<Object, Object, InterfaceId> interfaceLayout) {
        // Both caller layouts are required and each goes through ValidationUtils.checkNull.
        ValidationUtils.checkNull(deviceLayout);
        ValidationUtils.checkNull(interfaceLayout);

        // Fallback, which here also receives IP, flow and subnet vertices, since this map has no
        // tabular layout for them.
        final SimpleVertexLayout<Object, Object, Object> defaultLayout = new SimpleVertexLayout<Object, Object, Object>(Object.class);
        defaultLayout.setEnableResetLayout(false);

        // Uses the same InterfaceEndpointGroup satellite arguments as the netflow and routing
        // device layouts, with a new instance per call.
        final OutputIterableTransformer<Object, VertexLayout<Object, Object, ?>> transformer =
                new MappedVertexLayoutTransformer(CollectionUtils.toImmutableMap(
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(
                                DeviceSerial.class, (VertexLayout) deviceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(
                                InterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(
                                AggregateInterfaceId.class, (VertexLayout) interfaceLayout),
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(
                                InterfaceEndpointGroup.class, (VertexLayout) new AvoidingRadialInterfaceSatelliteLayout2<InterfaceEndpointGroup>(InterfaceEndpointGroup.class, 150D, 0D, 100d))
                ), defaultLayout);
        // Four keys: device, both interface kinds and InterfaceEndpointGroup.
        return new VertexLayoutSetLayout<Object, Object>(transformer);
    }

    /**
     * Layout for user with no software license.
     *
     * @return layout using the default layout for every vertex.
     */
    public static Layout<Object, Object> getNoLicenseSystemLayout() {
        // Takes no arguments and so does no null checks. The one SimpleVertexLayout built here is
        // both the mapped layout and the fallback.
        final SimpleVertexLayout<Object, Object, Object> defaultLayout = new SimpleVertexLayout<Object, Object, Object>(Object.class);
        defaultLayout.setEnableResetLayout(false);

        // Select the good layout
        final OutputIterableTransformer<Object, VertexLayout<Object, Object, ?>> transformer =
                new MappedVertexLayoutTransformer(CollectionUtils.toImmutableMap(
                        new ImmutablePair<Class<? extends Object>, VertexLayout<Object, Object, Object>>(DeviceSerial.class, (VertexLayout) defaultLayout)
                ), defaultLayout);
        // DeviceSerial is mapped to the fallback itself, so a device vertex and any other vertex
        // reach the same SimpleVertexLayout instance.
        return new VertexLayoutSetLayout<Object, Object>(transformer);
    }
}
