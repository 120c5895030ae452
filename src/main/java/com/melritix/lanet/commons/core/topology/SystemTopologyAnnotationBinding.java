/*
 * Supplies the formats that PersistentAnnotationManager's persister needs. PropNodeBindingImpl
 * receives a fixed list covering device, interface, subnet and address identifiers, generic object
 * ids, edge specs, user-defined edges and annotations.
 */
package com.melritix.lanet.commons.core.topology;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.lanet.commons.topology.persistence.format.AggregateInterfaceIdFormat;
import com.melritix.lanet.commons.topology.persistence.format.DeviceSerialFormat;
import com.melritix.lanet.commons.topology.persistence.format.EdgeSpecFormat;
import com.melritix.lanet.commons.topology.persistence.format.GenericNetworkObjectIdFormat;
import com.melritix.lanet.commons.topology.persistence.format.InterfaceIdFormat;
import com.melritix.lanet.commons.topology.persistence.format.Ipv4AddressFormat;
import com.melritix.lanet.commons.topology.persistence.format.Ipv4SubnetFormat;
import com.melritix.lanet.commons.topology.persistence.format.PropNodeBindingImpl;
import com.melritix.lanet.commons.topology.persistence.format.UserDefinedAnnotationFormat;
import com.melritix.lanet.commons.topology.persistence.format.UserDefinedEdgeFormat;

import java.util.List;

/**
 * Class that knows about all of the formats used in the TopologyAnnotations
 * part of the hierarchy.
 */
final class SystemTopologyAnnotationBinding extends PropNodeBindingImpl {

    /**
     * The cast on the first element makes the varargs call infer PropNodeFormat<?> as the element
     * type. The list is built once when the class loads and is shared by every binding instance.
     */
    private static final List<PropNodeFormat<?>> SUPPORTED_FORMATS = CollectionUtils.toImmutableList(
            (PropNodeFormat<?>)new DeviceSerialFormat(),
            new InterfaceIdFormat(),
            new AggregateInterfaceIdFormat(),
            new Ipv4SubnetFormat(),
            new Ipv4AddressFormat(),
            new GenericNetworkObjectIdFormat(),
            new EdgeSpecFormat(),
            new UserDefinedEdgeFormat(),
            new UserDefinedAnnotationFormat());

    /**
     * Package-private, so only classes in this package can create a binding.
     */
    SystemTopologyAnnotationBinding() {
        super(SUPPORTED_FORMATS);
    }
}
