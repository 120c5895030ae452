/*
 * Exposes a system topology model through the SystemTopologyModelView interface by forwarding each
 * query to one wrapped model instance. The constructor checks the model and stores it in a final
 * field. Every method then calls the same-named model method with its arguments unchanged and
 * returns the result without changing it. The view keeps no state besides that reference, so its
 * answers reflect whatever the model holds at call time, and this class imposes no call order. The
 * queries cover devices, interfaces, subnets, generic network objects, merged clouds, user-defined
 * edges, topology groups and on-screen geometry.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.groups.model.CollapsedGroupsAssociatedTopologyElements;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.core.topology.vertex.TopologyGroup;
import com.melritix.lanet.client.ui.topology.InterfaceIdPair;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModel;
import com.melritix.lanet.client.ui.topology.TopologyInterfaceModel;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.device.InterfaceIndexAndNameMapping;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;

import java.awt.Dimension;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Package-private, so only code in this package can name the class; other code reaches it through
 * the SystemTopologyModelView interface. Holding it by that type limits callers to the methods the
 * interface declares, and the wrapped model stays out of reach because the field is private.
 */
class SystemTopologyModelViewImpl implements SystemTopologyModelView
{
    /**
     * Fixed at construction because the field is final. Every method reads through this one
     * reference, so pointing a view at a different model means building a new view.
     */
    private final SystemTopologyModel systemTopologyModel;

    /**
     * A view that delegates all queries to the given system topology model.
     */
    protected SystemTopologyModelViewImpl( SystemTopologyModel systemTopologyModel )
    {
        // Runs before the assignment, so the field is not set from an argument that fails the
        // check; the forwarding methods below use this field without a null test of their own.
        ValidationUtils.checkNull( systemTopologyModel );

        this.systemTopologyModel = systemTopologyModel;
    }

    /**
     * Returns the associated device model
     */
    @Override
    public TopologyDeviceModel getDeviceModel( final DeviceSerial deviceSerial )
    {
        // Returned as the model gives it, with no lookup or fallback here, so an unknown serial
        // gets whatever result the model produces for it.
        return systemTopologyModel.getDeviceModel( deviceSerial );
    }

    /**
     * Determines if the device has been fully loaded into the model yet.
     * 
     * @return TRUE if the device has been fully loaded into the system topology model
     */
    @Override
    public boolean isDeviceLoaded( final DeviceSerial deviceSerial )
    {
        // Read from the model on every call rather than cached, so the answer can change between
        // two calls while a device is still loading.
        return systemTopologyModel.isDeviceLoaded( deviceSerial );
    }

    /**
     * Forwarded directly, so any state the model changes while answering this query changes here
     * too; this view adds no read-only guard around the call.
     */
    @Override
    public boolean getDoesDeviceHaveInterfaceChangesAndReset( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.getDoesDeviceHaveInterfaceChangesAndReset( deviceSerial );
    }

    /**
     * The result type is nested in SystemTopologyModel, so view callers and the model share one
     * set of collapse states with no mapping between them; getGroupCollapsedState below returns
     * the same type for groups.
     */
    @Override
    public SystemTopologyModel.CollapsedState getDeviceCollapsedState( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.getDeviceCollapsedState( deviceSerial );
    }

    @Override
    public Set<DeviceSerial> getAllDeviceSerials()
    {
        return systemTopologyModel.getAllDeviceSerials();
    }

    @Override
    public Set<DeviceSerial> getNonCollapsedDeviceSerials()
    {
        return systemTopologyModel.getNonCollapsedDeviceSerials();
    }

    /**
     * Forwarded as its own model call rather than computed from getNonCollapsedDeviceSerials, so
     * this class never builds the set just to count it.
     */
    @Override
    public int getNonCollapsedDeviceCount()
    {
        return systemTopologyModel.getNonCollapsedDeviceCount();
    }

    @Override
    public Map<String, DeviceSerial> getSystemNameToDeviceSerialMap()
    {
        return systemTopologyModel.getSystemNameToDeviceSerialMap();
    }

    /**
     * Returns one serial for a system name, matching the String to DeviceSerial entries of
     * getSystemNameToDeviceSerialMap above.
     */
    @Override
    public DeviceSerial getDeviceSerialFromSystemName( final String systemName )
    {
        return systemTopologyModel.getDeviceSerialFromSystemName( systemName );
    }

    @Override
    public Map<String, Set<DeviceSerial>> getHostNameToDeviceSerialMap()
    {
        return systemTopologyModel.getHostNameToDeviceSerialMap();
    }

    /**
     * Host names map to sets of serials in getHostNameToDeviceSerialMap, so this lookup returns a
     * list where the system-name lookup returns a single serial; the parameter is passed on
     * unchanged as the host name.
     */
    @Override
    public List<DeviceSerial> getDeviceSerialsFromHostName( final String connectorSystemName )
    {
        return systemTopologyModel.getDeviceSerialsFromHostName( connectorSystemName );
    }

    // === Interface Ids ===

    @Override
    public InterfaceId getDeviceInterface( final InterfaceId interfaceId )
    {
        // Takes and returns an InterfaceId; any mapping between the two is done in the model, and
        // this method only relays the result.
        return systemTopologyModel.getDeviceInterface( interfaceId );
    }

    @Override
    public Set<InterfaceId> getDeviceSelectedInterfaces( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.getDeviceSelectedInterfaces( deviceSerial );
    }

    @Override
    public Set<Ipv4Subnet> getDeviceSubnets( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.getDeviceSubnets( deviceSerial );
    }

    @Override
    public TopologyInterfaceModel getInterfaceModel( final InterfaceId interfaceId )
    {
        return systemTopologyModel.getInterfaceModel( interfaceId );
    }

    @Override
    public Map<DeviceSerial, InterfaceIndexAndNameMapping> getAllDevicesIfIndexAndNameMap()
    {
        return systemTopologyModel.getAllDevicesIfIndexAndNameMap();
    }

    @Override
    public InterfaceIndexAndNameMapping getInterfaceIndexAndNameMapping( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.getInterfaceIndexAndNameMapping( deviceSerial );
    }

    @Override
    public Long getInterfaceBandwidth( final InterfaceId interfaceId )
    {
        return systemTopologyModel.getInterfaceBandwidth( interfaceId );
    }

    /**
     * getInterfaceBandwidth gives only the boxed number. This method gives the
     * InterfaceIdBandwidthWrapper type that the subnet queries below also use, such as
     * getAssociatedInterfacesBw and getSubnetToInterfaceBandwidthsMap.
     */
    @Override
    public InterfaceIdBandwidthWrapper getInterfaceBandwidthWrapper( final InterfaceId interfaceId )
    {
        return systemTopologyModel.getInterfaceBandwidthWrapper( interfaceId );
    }

    @Override
    public boolean hasDevice( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.hasDevice( deviceSerial );
    }

    /**
     * The compiler picks between this overload and the DeviceSerial one from the argument's static
     * type, so an argument declared only as Object will not compile against either.
     */
    @Override
    public boolean hasDevice( final Ipv4Address ipAddress )
    {
        return systemTopologyModel.hasDevice( ipAddress );
    }

    @Override
    public DeviceSerial getAssociatedDeviceSerial( final Ipv4Address ipAddress )
    {
        return systemTopologyModel.getAssociatedDeviceSerial( ipAddress );
    }

    @Override
    public Ipv4Address getAssociatedIpAddress( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.getAssociatedIpAddress( deviceSerial );
    }

    @Override
    public Ipv4Address getAssociatedIpAddress( final InterfaceId interfaceId )
    {
        return systemTopologyModel.getAssociatedIpAddress( interfaceId );
    }

    /**
     * Unlike the DeviceSerial and InterfaceId overloads, which return Ipv4Address, this overload
     * returns IpAddress, so callers must handle that other type.
     */
    @Override
    public IpAddress getAssociatedIpAddress( final GenericNetworkObjectId gnoId )
    {
        return systemTopologyModel.getAssociatedIpAddress( gnoId );
    }

    @Override
    public boolean hasInterface( final Ipv4Address ipAddress )
    {
        return systemTopologyModel.hasInterface( ipAddress );
    }

    @Override
    public boolean hasInterface( final InterfaceId interfaceId )
    {
        return systemTopologyModel.hasInterface( interfaceId );
    }

    @Override
    public InterfaceId getAssociatedInterface( final DeviceSerial deviceSerial,
                                               final Ipv4Address ipAddress )
    {
        // Both arguments are passed in the order received, so the device and address pair is
        // resolved entirely by the model.
        return systemTopologyModel.getAssociatedInterface( deviceSerial, ipAddress );
    }

    @Override
    public Set<InterfaceId> getAssociatedInterfaces( final Ipv4Address ipAddress )
    {
        return systemTopologyModel.getAssociatedInterfaces( ipAddress );
    }

    @Override
    public Set<InterfaceId> getAssociatedInterfaces( final Ipv4Subnet subnet )
    {
        return systemTopologyModel.getAssociatedInterfaces( subnet );
    }

    @Override
    public Set<InterfaceIdBandwidthWrapper> getAssociatedInterfacesBw( final Ipv4Subnet subnet )
    {
        return systemTopologyModel.getAssociatedInterfacesBw( subnet );
    }

    @Override
    public boolean isExclusiveSubnet( final InterfaceId interfaceId, final Ipv4Subnet subnet )
    {
        // The interface and subnet are forwarded as a pair; whether the subnet counts as exclusive
        // is decided by the model alone.
        return systemTopologyModel.isExclusiveSubnet( interfaceId, subnet );
    }

    @Override
    public Map<InterfaceId, InterDeviceInterfaceIdConnection> getInterfaceIdConnectionPairsMap()
    {
        return systemTopologyModel.getInterfaceIdConnectionPairsMap();
    }

    @Override
    public boolean hasConnectedToInterfaceId( final InterfaceId interfaceId )
    {
        return systemTopologyModel.hasConnectedToInterfaceId( interfaceId );
    }

    /**
     * hasConnectedToInterfaceId and this method are separate model calls. A caller that checks
     * first and then fetches reads the model twice, and the two answers can disagree if the model
     * changes between them.
     */
    @Override
    public InterfaceId getConnectedToInterfaceId( final InterfaceId interfaceId )
    {
        return systemTopologyModel.getConnectedToInterfaceId( interfaceId );
    }

    @Override
    public List<InterDeviceTrunkLink> getDeviceInterDeviceTrunkLinks( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.getDeviceInterDeviceTrunkLinks( deviceSerial );
    }

    @Override
    public Map<DeviceSerial, List<InterDeviceTrunkLink>> getAllInterDeviceTrunkLinks()
    {
        return systemTopologyModel.getAllInterDeviceTrunkLinks();
    }

    @Override
    public Map<InterfaceId, InterfaceIdPair> getDeviceTunnelInterfacesMap( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.getDeviceTunnelInterfacesMap( deviceSerial );
    }

    @Override
    public Set<InterfaceIdPair> getDeviceTunnelAssociationPairs( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.getDeviceTunnelAssociationPairs( deviceSerial );
    }

    @Override
    public boolean hasTunnelAssociation( final InterfaceId deviceInterfaceId )
    {
        return systemTopologyModel.hasTunnelAssociation( deviceInterfaceId );
    }

    @Override
    public Ipv4Subnet getAssociatedSubnet( final InterfaceId interfaceId )
    {
        return systemTopologyModel.getAssociatedSubnet( interfaceId );
    }

    @Override
    public boolean hasSubnet( final Ipv4Subnet subnet )
    {
        return systemTopologyModel.hasSubnet( subnet );
    }

    @Override
    public AssociatedTopologyElements getAssociatedElements( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.getAssociatedElements( deviceSerial );
    }

    @Override
    public AssociatedTopologyElements getAssociatedElements( final Collection<DeviceSerial> deviceSerials )
    {
        // Takes any Collection of serials; duplicates or an empty collection are passed through as
        // given, and the model decides the result.
        return systemTopologyModel.getAssociatedElements( deviceSerials );
    }

    @Override
    public AssociatedTopologyElements getAssociatedElements( final GroupIdentifier groupId )
    {
        // Along with the DeviceSerial and Collection overloads above, this returns the same
        // AssociatedTopologyElements type keyed by a group id instead, so callers handle one
        // result type whichever key they hold.
        return systemTopologyModel.getAssociatedElements( groupId );
    }

    @Override
    public CollapsedGroupsAssociatedTopologyElements getAllCollapsedGroupElements()
    {
        return systemTopologyModel.getAllCollapsedGroupElements();
    }

    @Override
    public InterfaceIdBandwidthWrapper getInterfaceBandwithWrapperForSubnet( final Ipv4Subnet subnet,
                                                                             final InterfaceId interfaceId )
    {
        // Needs both the subnet and the interface, unlike getInterfaceBandwidthWrapper, which
        // takes only the interface.
        return systemTopologyModel.getInterfaceBandwithWrapperForSubnet( subnet, interfaceId );
    }

    @Override
    public Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> getSubnetToInterfaceBandwidthsMap()
    {
        return systemTopologyModel.getSubnetToInterfaceBandwidthsMap();
    }

    @Override
    public Set<Ipv4Subnet> getAllSubnets()
    {
        return systemTopologyModel.getAllSubnets();
    }

    // === GNO and Merged Cloud ===

    @Override
    public GenericNetworkObject getGenericNetworkObject( final GenericNetworkObjectId gnoId )
    {
        return systemTopologyModel.getGenericNetworkObject( gnoId );
    }

    @Override
    public boolean hasGenericNetworkObject( final GenericNetworkObjectId gnoId )
    {
        return systemTopologyModel.hasGenericNetworkObject( gnoId );
    }

    @Override
    public Set<GenericNetworkObjectId> getAllGenericNetworkObjectIds()
    {
        return systemTopologyModel.getAllGenericNetworkObjectIds();
    }

    /**
     * The id-based and object-based forms of the same query are separate model calls. Taking ids
     * and resolving each with getGenericNetworkObject is another route, costing one model call per
     * id.
     */
    @Override
    public Set<GenericNetworkObject> getAllGenericNetworkObjects()
    {
        return systemTopologyModel.getAllGenericNetworkObjects();
    }

    @Override
    public Set<GenericNetworkObjectId> getMergedCloudGnoIds()
    {
        // Forwards to getMergedCloudGnoIds on the model, so only merged-cloud ids are returned.
        return systemTopologyModel.getMergedCloudGnoIds();
    }

    @Override
    public Set<GenericNetworkObject> getMergedCloudGenericNetworkObjects()
    {
        return systemTopologyModel.getMergedCloudGenericNetworkObjects();
    }

    @Override
    public Set<GenericNetworkObjectId> getAssociatedGnos( final IpAddress ipAddress )
    {
        return systemTopologyModel.getAssociatedGnos( ipAddress );
    }

    @Override
    public Set<GenericNetworkObjectId> getAssociatedGnos( final Ipv4Subnet subnet )
    {
        // Chosen over the IpAddress overload by the argument's static type; an Ipv4Subnet variable
        // always reaches this one.
        return systemTopologyModel.getAssociatedGnos( subnet );
    }

    @Override
    public Map<Ipv4Subnet, Set<GenericNetworkObjectId>> getSubnetToMergedCloudIdsMap()
    {
        // Gives in one map, keyed by subnet, the merged-cloud ids a caller would otherwise gather
        // by calling getAssociatedGnos once per subnet.
        return systemTopologyModel.getSubnetToMergedCloudIdsMap();
    }

    @Override
    public boolean hasAssociatedGno( final IpAddress ipAddress )
    {
        return systemTopologyModel.hasAssociatedGno( ipAddress );
    }

    @Override
    public boolean hasAssociatedGno( final Ipv4Subnet subnet )
    {
        return systemTopologyModel.hasAssociatedGno( subnet );
    }

    @Override
    public boolean hasAssociatedInterfaces( Ipv4Subnet subnet )
    {
        // These two boolean checks take the same key types as getAssociatedInterfaces(Ipv4Subnet)
        // and getAssociatedSubnet(InterfaceId), which lets callers test before fetching.
        return systemTopologyModel.hasAssociatedInterfaces( subnet );
    }

    @Override
    public boolean hasAssociatedSubnet( InterfaceId interfaceId )
    {
        return systemTopologyModel.hasAssociatedSubnet( interfaceId );
    }

    // === User Defined Edges ===

    @Override
    public Set<EdgeSpec<Object, UserDefinedEdge>> getUserDefinedEdgeSpecsForVertex( final Object vertex )
    {
        // Vertices are typed Object, so any value compiles here and only the model decides what
        // counts as a vertex. vertexExists and isValidVertex below are forwarded the same way.
        return systemTopologyModel.getUserDefinedEdgeSpecsForVertex( vertex );
    }

    @Override
    public boolean vertexExists( final Object vertex )
    {
        return systemTopologyModel.vertexExists( vertex );
    }

    @Override
    public Map<Object, Set<EdgeSpec<Object, UserDefinedEdge>>> getVertexToUserDefinedEdgesMap()
    {
        return systemTopologyModel.getVertexToUserDefinedEdgesMap();
    }

    @Override
    public boolean isValidVertex( Object vertex )
    {
        return systemTopologyModel.isValidVertex( vertex );
    }

    @Override
    public List<List<EdgeSpec<Object, UserDefinedEdge>>>
           getUserDefinedEdgeChains( final Collection<GenericNetworkObjectId> allNonExclusiveMergedCloudGnoIds,
                                     final Collection<GenericNetworkObjectId> allMergedCloudGnoIds )
    {
        // Both parameters have the same type, so the compiler cannot catch a swap. They are
        // forwarded in the order received, non-exclusive ids first and then all merged-cloud ids.
        return systemTopologyModel.getUserDefinedEdgeChains( allNonExclusiveMergedCloudGnoIds, allMergedCloudGnoIds );
    }

    // === Topology Groups ===

    @Override
    public boolean hasGroup( final GroupIdentifier groupId )
    {
        return systemTopologyModel.hasGroup( groupId );
    }

    @Override
    public boolean hasGroup( final DeviceSerial deviceSerial )
    {
        // The overload is chosen by argument type; the GroupIdentifier form asks about a group id
        // and this one asks about a device serial.
        return systemTopologyModel.hasGroup( deviceSerial );
    }

    @Override
    public boolean isCollapsedGroup( final GroupIdentifier groupId )
    {
        return systemTopologyModel.isCollapsedGroup( groupId );
    }

    /**
     * isCollapsedGroup takes a group id, while this method and hasCollapsedGroupWithMember take a
     * device serial. Each is a separate model method, and this class does not relate their
     * answers.
     */
    @Override
    public boolean hasCollapsedGroup( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.hasCollapsedGroup( deviceSerial );
    }

    @Override
    public List<Group2> getAllGroups()
    {
        return systemTopologyModel.getAllGroups();
    }

    @Override
    public Group2 getGroup( final GroupIdentifier groupId )
    {
        return systemTopologyModel.getGroup( groupId );
    }

    @Override
    public List<GroupIdentifier> getGroupIds()
    {
        // Returns ids only; getAllGroups above returns the Group2 objects, and getGroup resolves a
        // single id.
        return systemTopologyModel.getGroupIds();
    }

    @Override
    public CollapsedTopologyGroup getCollapsedTopologyGroup( final GroupIdentifier groupId )
    {
        return systemTopologyModel.getCollapsedTopologyGroup( groupId );
    }

    @Override
    public ExpandedTopologyGroup getExpandedTopologyGroup( final GroupIdentifier groupId )
    {
        return systemTopologyModel.getExpandedTopologyGroup( groupId );
    }

    /**
     * The collapsed, expanded and plain group accessors all take the same id and return different
     * types. This class does not choose between them, so the caller picks the accessor, for
     * example by checking getGroupCollapsedState first.
     */
    @Override
    public TopologyGroup getTopologyGroup( final GroupIdentifier groupId )
    {
        return systemTopologyModel.getTopologyGroup( groupId );
    }

    @Override
    public GroupIdentifier getAssociatedGroupId( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.getAssociatedGroupId( deviceSerial );
    }

    @Override
    public Group2 getAssociatedGroup( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.getAssociatedGroup( deviceSerial );
    }

    @Override
    public SystemTopologyModel.CollapsedState getGroupCollapsedState( final GroupIdentifier groupId )
    {
        return systemTopologyModel.getGroupCollapsedState( groupId );
    }

    @Override
    public boolean hasCollapsedGroupWithMember( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.hasCollapsedGroupWithMember( deviceSerial );
    }

    @Override
    public GroupIdentifier getGroupIdWithMember( final DeviceSerial deviceSerial )
    {
        // getAssociatedGroupId and this method both map a serial to a GroupIdentifier through
        // separate model methods, so any difference between them lies in the model.
        return systemTopologyModel.getGroupIdWithMember( deviceSerial );
    }

    @Override
    public Set<GroupIdentifier> getCollapsedGroups()
    {
        return systemTopologyModel.getCollapsedGroups();
    }

    @Override
    public Set<GroupIdentifier> getCollapsingAndCollapsedGroups()
    {
        // Returns a set that getCollapsedGroups does not, by name also covering groups still
        // collapsing; each is a separate model call.
        return systemTopologyModel.getCollapsingAndCollapsedGroups();
    }

    // === Other ===

    @Override
    public boolean hasEdge( final Object edge )
    {
        // Typed Object like the vertex queries, so any value compiles and the model alone decides
        // what counts as an edge.
        return systemTopologyModel.hasEdge( edge );
    }

    @Override
    public Object getRemappedElement( final Object topologyElement )
    {
        return systemTopologyModel.getRemappedElement( topologyElement );
    }

    @Override
    public Object getRemappedElement( final Object topologyElement,
                                      final CollapsedGroupsAssociatedTopologyElements collapsedElements )
    {
        // The second argument has the type returned by getAllCollapsedGroupElements, so a caller
        // remapping many elements can fetch that once and pass it to each call.
        return systemTopologyModel.getRemappedElement( topologyElement, collapsedElements );
    }

    @Override
    public Area getOccupiedArea()
    {
        // AWT geometry objects here and in the bounds, center and dimension queries below are
        // returned as received; this class makes no copies.
        return systemTopologyModel.getOccupiedArea();
    }

    @Override
    public Rectangle2D getDeviceBounds( final DeviceSerial deviceSerial )
    {
        return systemTopologyModel.getDeviceBounds( deviceSerial );
    }

    @Override
    public Rectangle2D getGroupBounds( final GroupIdentifier groupId )
    {
        // getGroupBounds, getGroupCenter and getGroupDimension are three separate model calls for
        // one group, so a caller needing all three makes three round trips.
        return systemTopologyModel.getGroupBounds( groupId );
    }
    
    @Override
    public Point2D getGroupCenter( final GroupIdentifier groupId )
    {
        return systemTopologyModel.getGroupCenter( groupId );
    }
    
    @Override
    public Dimension getGroupDimension( final GroupIdentifier groupId )
    {
        return systemTopologyModel.getGroupDimension( groupId );
    }
    
    @Override
    public boolean isDraggingGroup( final GroupIdentifier groupId )
    {
    	return systemTopologyModel.isDraggingGroup( groupId );
	}
    
    /**
     * isDraggingGroup asks about a group id, and this method asks whether a device sits in a group
     * being dragged; both are answered by the model.
     */
    @Override
    public boolean isInDraggingGroup( final DeviceSerial deviceSerial )
    {
    	return systemTopologyModel.isInDraggingGroup( deviceSerial );
	}
    
    @Override
    public Point2D getGroupMemberPosition( final DeviceSerial deviceSerial )
    {
    	// Looked up by member serial rather than by group, so the caller does not need the group
    	// id first.
    	return systemTopologyModel.getGroupMemberPosition( deviceSerial );
	}
    
    @Override
    public boolean hasDeviceBounds( final DeviceSerial deviceSerial )
    {
    	// A separate existence check, so callers can test before calling getDeviceBounds; both
    	// calls go to the model.
    	return systemTopologyModel.hasDeviceBounds( deviceSerial );
    }
    
    @Override
    public double getGroupAutoCollapseThreshold()
    {
    	// A primitive double, so the model's value arrives unboxed and a caller never receives
    	// null from this method.
    	return systemTopologyModel.getGroupAutoCollapseThreshold();
    }
    
}
