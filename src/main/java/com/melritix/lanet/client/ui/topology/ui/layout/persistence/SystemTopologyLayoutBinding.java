/*
 * Registers the value formats used to turn layout state into property nodes and back. A fixed list
 * of format objects is built once and handed to the shared binding superclass, and the layout
 * persister in this package builds its node persister from one instance of this binding.
 */
package com.melritix.lanet.client.ui.topology.ui.layout.persistence;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.lanet.client.topology.persistence.format.CollapsedTopologyGroupFormat;
import com.melritix.lanet.client.topology.persistence.format.GroupFormat;
import com.melritix.lanet.client.topology.persistence.format.InterfaceEndpointGroupFormat;
import com.melritix.lanet.common.topology.persistence.format.Point2DFormat;
import com.melritix.lanet.commons.topology.persistence.format.AffineTransformFormat;
import com.melritix.lanet.commons.topology.persistence.format.AggregateInterfaceIdFormat;
import com.melritix.lanet.commons.topology.persistence.format.DeviceSerialFormat;
import com.melritix.lanet.commons.topology.persistence.format.GenericNetworkObjectIdFormat;
import com.melritix.lanet.commons.topology.persistence.format.InterfaceIdFormat;
import com.melritix.lanet.commons.topology.persistence.format.Ipv4AddressFormat;
import com.melritix.lanet.commons.topology.persistence.format.Ipv4SubnetFormat;
import com.melritix.lanet.commons.topology.persistence.format.PropNodeBindingImpl;
import com.melritix.lanet.commons.topology.persistence.format.UserDefinedAnnotationFormat;
import com.melritix.lanet.commons.topology.persistence.format.Vector2DFormat;

import java.util.List;

/**
 * Prop/View binding definitions for nodes in LANet State object
 */
final class SystemTopologyLayoutBinding extends PropNodeBindingImpl {

    /**
     * Built once and shared by every binding instance; the formats cover geometry, device and
     * interface identifiers, IPv4 values, annotations and group types, so any of these can appear
     * as a property value in a saved layout tree.
     */
    private static final List<PropNodeFormat<?>> SUPPORTED_FORMATS = CollectionUtils.toImmutableList(new PropNodeFormat<?>[] {
        new Vector2DFormat(),
        new Point2DFormat(),
        new AffineTransformFormat(),
        new DeviceSerialFormat(),
        new InterfaceIdFormat(),
        new AggregateInterfaceIdFormat(),
        new Ipv4AddressFormat(),
        new Ipv4SubnetFormat(),
        new GenericNetworkObjectIdFormat(),
        new UserDefinedAnnotationFormat(),

        new GroupFormat(),
        new CollapsedTopologyGroupFormat(),
        new InterfaceEndpointGroupFormat()
    });

    /**
     * Package-private, so only code in this package can create the binding.
     */
    SystemTopologyLayoutBinding() {
        super(SUPPORTED_FORMATS);
    }

}
