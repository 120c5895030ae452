package com.melritix.lanet.server.core.tech.routing.nexthop;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.log.BatchingItemLogger.BatchingItemLoggerConfigBuilder;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.networktopology.Device;
import com.melritix.lanet.commons.core.networktopology.EthernetBroadcastNetwork;
import com.melritix.lanet.commons.core.networktopology.Interface;
import com.melritix.lanet.commons.core.networktopology.Network;
import com.melritix.lanet.commons.core.networktopology.NetworkLink;
import com.melritix.lanet.commons.core.networktopology.Node;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.commons.core.routing.RoutingManager;
import com.melritix.lanet.commons.core.routing.events.NextHopResultsListener;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTable;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEngine;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableResults;
import com.melritix.lanet.commons.core.routing.nexthop.MissingNode;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopLinkInfo;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopPath;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopResults;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopResults.EndpointInfo;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopResults.EndpointType;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopRoutingSettings;
import com.melritix.lanet.commons.core.routing.nexthop.ResultsLink;
import com.melritix.lanet.commons.core.routing.nexthop.ResultsLink.DeviceMergedResultsLink;
import com.melritix.lanet.commons.core.routing.nexthop.ResultsLink.SystemMergedResultsLink;
import com.melritix.lanet.commons.core.routing.nexthop.ResultsLink.UnmergedResultsLink;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.node.NodeId;

import java.awt.Color;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * RoutingManagerImpl "flattens" the entities in the model into a graph of nodes and links used
 * for routing calculations. The graph represents the network topology, but does not have the same
 * detailed information found in the model.
 * 
 *
 */
public class RoutingManagerImpl implements MonitorModelListener, RoutingManager {
	private static final Logger LOGGER = LogManager.getLogger();
	
	private static final int MAX_TTL = 64;
	
	private final Map<DeviceSerial, Device> devices;
	private final Map<Ipv4Subnet, Network> networks;
	private final RoutingColoringManager coloringManager;
	private final ForwardingTableManager forwardingTableManager;
	private final HierarchyMonitorModel monitorModel;
	private final SdfConfigManager sdfConfigManager;

	/**
	 * Repeated duplicate-address warnings are collected and written at most once a minute, each
	 * address listed once.
	 */
	private final BatchingItemLogger duplicateIpAddressesBatchingLogger = 
			new BatchingItemLogger(
					new BatchingItemLoggerConfigBuilder(LOGGER, Level.WARN, 
					"Routing manager detected multiple interfaces with the same address: {}", Duration.ofMinutes(1).toMillis())
					.withDistinctItems(true)
					.build());
	
	public RoutingManagerImpl(ForwardingTableManager forwardingTableManager, HierarchyMonitorModel monitorModel, SdfConfigManager sdfConfigManager) {
		if (forwardingTableManager == null) {
			throw new IllegalArgumentException("forwardingTableManager is null");
		}
		this.devices = new HashMap<>();
		this.networks = new HashMap<>();
		this.coloringManager = new RoutingColoringManager();
		this.forwardingTableManager = forwardingTableManager;
		this.sdfConfigManager = sdfConfigManager;
		this.monitorModel = monitorModel;
		// The listener is registered before seeding. Repeated routerAdded calls for the same
		// serial are ignored.
		this.monitorModel.addMonitorModelListener(this);

		// Add all the routers and interfaces from the monitor model
		for (RouterMonitorModel rmm : this.monitorModel.getRouters()) {
			routerAdded(rmm);
			List<MonitorModelInterfaceAddedEvent> addedInterfaces = new ArrayList<>();
			for (InterfaceMonitorModel imm : this.monitorModel.getInterfacesForRouter(rmm.getSerial())) {
				// Only the interface is read by interfaceAdded, so the other event fields are left
				// null.
				addedInterfaces.add(new MonitorModelInterfaceAddedEvent(imm, null, null, null));	
			}
			if (addedInterfaces.isEmpty() == false) {
				interfaceAdded(rmm.getSerial(), addedInterfaces);
			}
		}
	}

	@Override
	public synchronized void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
		Device device = this.devices.get(serial);
		if (device == null) {
			LOGGER.error("cannot find device with serial: " + serial);
			return;
		}
		for (MonitorModelInterfaceAddedEvent addedInterface : addedInterfaces) {
			InterfaceMonitorModel interfce = addedInterface.getInterface();
			String interName = interfce.getName();
			IpAddress address = interfce.getIpAddress();
			// Interfaces without an IP address never enter the routing graph.
			if (address == null) {
				continue;
			}
			
			try {
				// A rejected interface is logged and skipped, and no network link is attempted.
				device.addInterface(interName, address, interfce.getOpStatus() == QosNodeStatus.NORMAL);
			} catch (IllegalArgumentException iae) {
				LOGGER.warn("", iae);
				continue;
			}
			
			// A router missing from the model yields a null configuration for the subnet lookup.
			RouterMonitorModel rmm = this.monitorModel.getRouter(serial);
			
			InterfaceConfiguration ifConfig = rmm != null ? rmm.getInterfaceConfiguration() : null; 
			SubnetOverrideSettings subnetOverrideSettings = this.sdfConfigManager.getSubnetOverrideSettings();
			
			InterfaceId interfaceId = new InterfaceId(serial, interName);
			
			// The subnet comes from the interface configuration plus any subnet overrides.
			// Networks are created on first use, one per subnet.
			Ipv4Subnet subnet = TopologyUtils.getSubnet(interfaceId, ifConfig, subnetOverrideSettings);
			if (subnet != null) {
				Network network = this.networks.get(subnet);
				if (network == null) {
					network = new EthernetBroadcastNetwork(subnet);
					this.networks.put(subnet, network);
				}
				try {
					device.linkInterfaceToNetwork(interName, network);
				} catch (IllegalArgumentException iae) {
					// Linking fails when another interface already holds this address on the
					// network. Reports are batched and distinct.
					this.duplicateIpAddressesBatchingLogger.addItem(address.format());
				}
			}
		}
	}

	@Override
	public void interfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
	}

	@Override
	public synchronized void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
		Device device = this.devices.get(serial);
		if (device == null) {
			LOGGER.error("cannot find device with serial: " + serial);
			return;
		}
		String interfaceName = interfce.getName();
		Interface inter = device.getInterface(interfaceName);
		// if null then not interested in this interface
		if (inter == null) {
			return;
		}
		try {
			QosNodeStatus operStatus = interfce.getOpStatus();
			// If the status cannot be read, the interface keeps its previous up state.
			inter.setStatusUp(operStatus == QosNodeStatus.NORMAL);
		} catch (ServiceUnavailableException e) {

		}
	}
	
	@Override
	public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {
	}

	public void interfaceRouterMonitorModelInfoChanged(RouterMonitorModel router) {
	}

	@Override
	public synchronized void interfaceRemoved(DeviceSerial serial, String interfaceName) {
		Device device = this.devices.get(serial);
		if (device == null) {
			LOGGER.error("cannot find device with serial: " + serial);
			return;
		}
		Interface inter = device.getInterface(interfaceName);
		// if null then not interested in this interface
		if (inter == null) {
			return;
		}
		// The network must be read before removeInterface, and it is dropped once no links remain.
		// values().remove drops the entry mapping to it.
		Network network = inter.getNetwork();
		device.removeInterface(interfaceName);
		// interfaces without a subnet are not linked to any network
		if (network != null && network.getLinkCount() == 0) {
			this.networks.values().remove(network);
		}
	}

	@Override
	public synchronized void routerAdded(RouterMonitorModel router) {
		DeviceSerial serial = router.getSerial();
		// A duplicate add keeps the existing Device and its interfaces.
		if (this.devices.get(serial) != null) {
			LOGGER.info("Device already added " + serial);
			return;
		}
		Device device = new Device(router.getHostName(), serial);
		this.devices.put(serial, device);
	}

	@Override
	public synchronized void routerRemoved(DeviceSerial serial) {
		Device device = this.devices.remove(serial);
		if (device == null) {
			LOGGER.error("cannot find device with serial: " + serial);
			return;
		}
		device.deviceRemoved();
	}

	// Does not affect granularity of model so do nothing here.
	@Override
	public void vlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {
	}
	@Override
	public void vlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {
	}
	@Override
	public void vlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {
	}
	@Override
	public void routeMapChanged(DeviceSerial serial, String interfaceName, RouteMapMonitorModel routeMap) {
	}
	@Override
	public void routerStatusChanged(RouterMonitorModel router, DeviceSerial serial) {
	}
	@Override
	public void servicePolicyChanged(DeviceSerial serial, String interfaceName, ServicePolicyMonitorModel policy, InterfaceDirection direction) {
	}

	@Override
	public void interfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> deviceIfConnectionsMap) {
	}

	/**
	 * Blocks the calling thread until the asynchronous callback fires. Tables are cached per
	 * routing request only. A null result (unknown node id, monitor-only device, callback failure
	 * or interruption) is never cached, so it is fetched again on the next lookup for that device.
	 */
	private ForwardingTable retrieveForwardingTable(IntermediateRoutingResults interResults, DeviceSerial serial) {
		ForwardingTable forwardingTable = interResults.forwardingTableCache.get(serial);
		if (forwardingTable == null) {
			final MutableSingleton<ForwardingTableResults> forwardingTableResultsFuture = new MutableSingleton<>();
			NodeId nodeId = sdfConfigManager.getNodeIdForDevice(serial);
			// Monitor only may still have 1st lvl info but just use default ones
			boolean isConfigured = !sdfConfigManager.isMonitorOnlyDevice(serial);
			if (nodeId != null && isConfigured) {
				final CountDownLatch completionLatch = new CountDownLatch(1);
				forwardingTableManager.getForwardingTableResults(nodeId, serial, true, new AsyncCallback<ForwardingTableResults>() {
					@Override
					public void onSuccess(ForwardingTableResults results) {
						forwardingTableResultsFuture.set(results);
						completionLatch.countDown();
					}
					@Override
					public void onFailure(Throwable t) {
						LOGGER.error("Error retrieving forwarding table results", t);
						forwardingTableResultsFuture.set(null); // If error occurs, we should just treat as nonexistent
						completionLatch.countDown();
					}
				});
				ForwardingTableResults forwardingTableResults;
				try {
					// An interrupt or any other exception while waiting is logged and treated as
					// no table.
					completionLatch.await();
					forwardingTableResults = forwardingTableResultsFuture.get();
				} catch (Exception ex) {
					LOGGER.error("Error retrieving forwarding table results", ex);
					return null;
				}
				if (forwardingTableResults == null) {
					return null;
				}
				forwardingTable = forwardingTableResults.getForwardingTable();
				interResults.forwardingTableCache.put(serial, forwardingTable);
			}
		}
		return forwardingTable;
	}

	@Override
	public void routeDestination(final NextHopRoutingSettings settings, final NextHopResultsListener listener) {
		if (settings == null) {
			throw new IllegalArgumentException("settings is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		// Routing runs off the calling thread. Both the result and any exception reach the
		// listener from that thread.
		ThreadManagement.performInThread(new Runnable() {
			public void run() {
				try {
					// One results object is shared by the forward and the return route. Links,
					// endpoints and the forwarding table cache accumulate across both, and
					// pathIndex keeps counting, so return paths get distinct indexes.
					IntermediateRoutingResults interResults = new IntermediateRoutingResults(settings.getDestAddress());

					// starting from source address to destination address
					routeDestination(interResults, settings.getSourceAddress(), settings.getDestAddress(), settings.isShowLoops(), settings.isEnableColors());
					
					// Return routing needs a concrete source to route back to.
					if (settings.isReturnRoutingEnabled() && settings.getSourceAddress() != null) {
						// starting from destination address to source address
						routeDestination(interResults, settings.getDestAddress(), settings.getSourceAddress(), settings.isShowLoops(), settings.isEnableColors());
					}

					NextHopResults mergeResults = mergeEdges(interResults, settings.getMergedThreshold());
					
					listener.nextHopComplete(mergeResults);
				} catch (Exception ex) {
					listener.nextHopFailed(ex);
				}
			}
		});
	}
	
	private synchronized void routeDestination(IntermediateRoutingResults interResults, Ipv4Address source, Ipv4Address dest, boolean showLoops, boolean enableColors) {
		if (source != null) {
			routeDestinationWithSource(interResults, source, dest, showLoops, enableColors);
		} else {
			// There is no source network given. find interfaces that contain destination
			routeDestinationWithoutSource(interResults, dest, showLoops, enableColors);
		}
	}

	/**
	 * Start routing from a source to a destination.
	 * @param interResults results of the routing
	 * @param source the source address
	 * @param dest the destination address
	 * @param showLoops whether we will show the loops
	 * @param enableColors whether we will assign colors to the routes
	 */
	private void routeDestinationWithSource(IntermediateRoutingResults interResults, Ipv4Address source, Ipv4Address dest, boolean showLoops, boolean enableColors) {
		// Returns the first containing subnet in hash order, so with overlapping subnets which one
		// is chosen is unspecified.
		Network sourceNetwork = getNetworkForAddress(source);
		if (sourceNetwork == null) {
			// This network is not in the SDF or instrumented in some way
			return;
		}
		List<Pair<Interface, String>> sourceList = new ArrayList<Pair<Interface, String>>();
		boolean sourceIsNode = false;
		boolean sourceIsInterface = false;
		boolean sourceIsNetwork = false;
		MissingNode sourceNode = null;
		// There are three source cases: the subnet's network address, an address in the subnet
		// with no known interface, or the address of a known interface. Every network created here
		// is an EthernetBroadcastNetwork, which is why the casts hold.
		if (((EthernetBroadcastNetwork)sourceNetwork).getSubnet().getNetworkAddress().equals(source)) {
			// source is a network address not an ip address
			for (NetworkLink link : sourceNetwork.getLinks().values()) {
				Interface sourceInterface = link.getInterface();
				StringBuilder sourceDescriptionBuilder = new StringBuilder();
				sourceDescriptionBuilder.append(sourceNetwork.getPrettyString()).append(" via ").append(generateSourceInterfaceDescr(sourceInterface));
				sourceList.add(new ImmutablePair<Interface, String>(sourceInterface, sourceDescriptionBuilder.toString()));
			}
			sourceIsNetwork = true;
		} else if (!((EthernetBroadcastNetwork)sourceNetwork).getLinks().containsKey(source)) {
			// build node for source since it is not found in the network
			MissingNode newNode = new MissingNode(source, ((EthernetBroadcastNetwork)sourceNetwork).getSubnet());
			// try to find duped node so we do not have multiple nodes in a Set
			for (EndpointInfo endpoint : interResults.endpoints) {
				if (endpoint.getType() == EndpointType.NODE && endpoint.getNode().equals(newNode)) {
					sourceNode = endpoint.getNode();
					break;
				}
			}
			// if no pre-existing node that matched, then use new one
			if (sourceNode == null) {
				sourceNode = newNode;
			}
			sourceIsNode = true;
			// Add all the interfaces on the network as known hops a packet can give off from.
			for (NetworkLink link : sourceNetwork.getLinks().values()) {
				StringBuilder sourceDescriptionBuilder = new StringBuilder();
				sourceDescriptionBuilder.append(source.format()).append(" via ").append(generateSourceInterfaceDescr(link.getInterface()));
				sourceList.add(new ImmutablePair<Interface, String>(link.getInterface(), sourceDescriptionBuilder.toString()));
			}
		} else {
			// source is a defined interface in our SDF
			Interface sourceInterface = ((EthernetBroadcastNetwork)sourceNetwork).getLinks().get(source).getInterface();
			interResults.endpoints.add(new EndpointInfo(sourceInterface));
			sourceIsInterface = true;
			sourceList.add(new ImmutablePair<Interface, String>(sourceInterface, generateSourceInterfaceDescr(sourceInterface)));
		} 

		// A skipped down interface does not consume a pathIndex, because the continue bypasses the
		// increment.
		for (Pair<Interface, String> entry : sourceList) {
			Interface inter = entry.getFirst();
			if (inter.isStatusUp() == false) {
				// interface is not up so do not bother routing traffic from it (it has none)
				continue;
			}
			DeviceSerial deviceSerial = inter.getDevice().getSerial();
			Color protocolColor = getColor(deviceSerial, enableColors);
			
			StringBuilder sourceDescriptionBuilder = new StringBuilder();
			sourceDescriptionBuilder.append("<B>From ").append(generateSourceInterfaceDescr(inter)).append("</B> (").append(inter.getNetwork().getPrettyString()).append(')');
			
			// Routing from an interface always passes showLoops as true.
			List<ForwardingTableEntry> entryList = performRouting(interResults, dest, 1, sourceDescriptionBuilder.toString(), deviceSerial, inter, protocolColor, (sourceIsInterface || showLoops));
			if (entryList != null) {
				// If not routing from an interface itself (which it pretty much is already since it has a link to the network), 
				// add a link for origin of the route so we can actually see the path we routed along.
				if (!sourceIsInterface) {
					// Hop index 0 marks the origin link ahead of the first routed hop at index 1.
					NextHopLinkInfo info = new NextHopLinkInfo(interResults.pathIndex, 0, sourceDescriptionBuilder.toString(), deviceSerial, deviceSerial, entryList);
					if (sourceIsNode) {
						interResults.endpoints.add(new EndpointInfo(sourceNode));

						interResults.addLink(new UnmergedResultsLink(info, sourceNode, sourceNetwork, protocolColor));
					} else if (sourceIsNetwork) {
						interResults.endpoints.add(new EndpointInfo(sourceNetwork, protocolColor));
						interResults.startingPoints.add(new ImmutablePair<Ipv4Subnet, Color>(((EthernetBroadcastNetwork)sourceNetwork).getSubnet(), protocolColor));
					}
					interResults.addLink(new UnmergedResultsLink(info, inter.getNetwork(), inter, protocolColor));
				}
			} else {
				// routing from the network to itself. Add a device that loops back to the network and mark it as an unreachable endpoint
				if ((sourceIsNetwork || sourceIsNode) && inter.getAddress().equals(dest)) {
					NextHopLinkInfo info = new NextHopLinkInfo(interResults.pathIndex, 0, sourceDescriptionBuilder.toString(),
							deviceSerial, deviceSerial, new ArrayList<ForwardingTableEntry>());
					interResults.addLink(new UnmergedResultsLink(info, inter.getNetwork(), inter, protocolColor));
					if (sourceIsNode) {
						interResults.endpoints.add(new EndpointInfo(sourceNode));
						interResults.addLink(new UnmergedResultsLink(info, sourceNode, sourceNetwork, protocolColor));
					}
					interResults.endpoints.add(new EndpointInfo(inter));
				}
			}
			interResults.pathIndex++;
		}
	}

	/**
	 * Start routing to a destination from every interface that is up.
	 * @param interResults results of the routing
	 * @param dest the destination address
	 * @param showLoops whether we will show the loops
	 * @param enableColors whether we will assign colors to the routes
	 */
	private void routeDestinationWithoutSource(IntermediateRoutingResults interResults, Ipv4Address dest, boolean showLoops, boolean enableColors) {
		for (Entry<DeviceSerial, Device> entry : devices.entrySet()) {
			Color color = getColor(entry.getKey(), enableColors);
			Device device = entry.getValue();
			for (Interface inter : device.getInterfaces()) {
				if (inter.isStatusUp() == false) {
					// interface is not up so do not bother routing traffic from it (it has none)
					continue;
				}
				StringBuilder sourceDescriptionBuilder = new StringBuilder();
				// Interfaces without a subnet have no network. They are still routed but add no
				// origin link or starting point.
				if (inter.getNetwork() != null) {
					sourceDescriptionBuilder.append("<B>From ").append(generateSourceInterfaceDescr(inter)).append("</B> (").append(inter.getNetwork().getPrettyString()).append(')');
				} else {
					sourceDescriptionBuilder.append("<B>From ").append(generateSourceInterfaceDescr(inter)).append("</B>");
				}

				List<ForwardingTableEntry> entryList = performRouting(interResults, dest, 1, sourceDescriptionBuilder.toString(), entry.getKey(), inter, color, showLoops);
				if (entryList != null) {
					DeviceSerial serial = device.getSerial();
					NextHopLinkInfo info = new NextHopLinkInfo(interResults.pathIndex, 0, sourceDescriptionBuilder.toString(), serial, serial, entryList);
					if (inter.getNetwork() != null) {
						interResults.addLink(new UnmergedResultsLink(info, inter.getNetwork(), inter, color));
						interResults.startingPoints.add(new ImmutablePair<Ipv4Subnet, Color>(((EthernetBroadcastNetwork)inter.getNetwork()).getSubnet(), color));
					}
				}
				interResults.pathIndex++;
			}
		}
	}

	/**
	 * Follows forwarding tables hop by hop, adding links to the current pathIndex. It returns this
	 * hop's entries, or null when no table, no route, the TTL limit, the destination reached at
	 * ingress, or the first-hop loop stops it.
	 */
	private List<ForwardingTableEntry> performRouting(IntermediateRoutingResults interResults, Ipv4Address destination, int hopIndex, String sourceDescription,
			DeviceSerial startingDevice, Interface ingressInterface, Color color, boolean showLoops) {
		// Stops runaway recursion when forwarding tables loop. hopIndex starts at 1, so at most 64
		// hops are followed, and the current pathIndex is flagged in exceededTtl.
		if (hopIndex > MAX_TTL) {	
			interResults.exceededTtl.put(interResults.pathIndex, true);
			return null;
		}
		Device device = ingressInterface.getDevice();
		DeviceSerial serial = device.getSerial();
		
		// The ingress interface already is the destination, so nothing is routed. Callers rely on
		// this null to detect routing to oneself.
		if (ingressInterface.getAddress().equals(destination)) {
			return null;
		}
		
		ForwardingTable forwardingTable = retrieveForwardingTable(interResults, serial);
		if (forwardingTable == null) {
			return null;
		}
		
		// Support 1st lvl ECMP
		List<ForwardingTableEntry> entryList = ForwardingTableEngine.getForwardingEntryList(forwardingTable, destination);
		if (entryList == null || entryList.isEmpty()) {
			interResults.unroutableDevices.add(serial);
			return null;
		}
		
		// With first-level ECMP only the last entry is followed. For entries [A out eth0, B out
		// eth1], the egress is eth1. The first entry is still used below for the directly
		// connected range check.
		ForwardingTableEntry routingEntry = entryList.get(0); 
		ForwardingTableEntry outputRouteEntry = entryList.get(entryList.size() - 1);
		
		String egressInterName = ForwardingTableEngine.getForwardingEntryOutputInterface(forwardingTable, outputRouteEntry);

		Interface egressInterface = device.getInterface(egressInterName);
		// The egress interface is not modeled, so no link is added here. The entries are still
		// returned so the caller can draw the origin link.
		if (egressInterface == null) {
			return entryList;
		}
		
		// Special loop 1 case: if loops are not show, stop when egress and ingress are same interface at first lvl
		if (!showLoops && hopIndex == 1 && egressInterface.equals(ingressInterface) && !destination.equals(egressInterface.getAddress())) {
			return null;
		}
		
		Network egressNetwork = egressInterface.getNetwork();
		NextHopLinkInfo linkInfo = new NextHopLinkInfo(interResults.pathIndex, hopIndex, sourceDescription, startingDevice, serial, entryList);
		// When loops are shown, a hop whose ingress equals its egress gets no self-link.
		if (!showLoops || !egressInterface.equals(ingressInterface)) {
			interResults.addLink(new UnmergedResultsLink(linkInfo, ingressInterface, egressInterface, color));
		}

		// Support 1st lvl ECMP
		// Using the last entry in ECMP list as the next hop
		Ipv4Address nextHopAddr = null;
		// Picks the next hop of the last entry that has one, scanning backwards. If every entry
		// has a null next hop, the route is treated as directly connected.
		for (int i = entryList.size() - 1; i >= 0; i--) {
			ForwardingTableEntry entry = entryList.get(i);
			if (entry.getNextHopAddress() != null) {
				nextHopAddr = entry.getNextHopAddress();
				break;
			}
		}
		if (nextHopAddr == null) { // directly connected
		
			// A single directly connected entry whose range contains the destination is checked in
			// three ways: first against this device's own interfaces, then against the egress
			// subnet's network address, then against known hosts on that network. Anything else
			// falls through to a missing node.
			if (entryList.size() == 1 && routingEntry.isAddressInRange(destination)) {
				for (Interface inter : device.getInterfaces()) {
					if (inter.getAddress().equals(destination)) {
						interResults.endpoints.add(new EndpointInfo(inter));
						return entryList;
					}
				}

				if (egressNetwork == null) {
					return entryList;
				}
				// The destination is the network address of the egress network
				if (((EthernetBroadcastNetwork)egressNetwork).getSubnet().getNetworkAddress().equals(destination)) {
					interResults.addLink(new UnmergedResultsLink(linkInfo, egressInterface, egressNetwork, color));
					interResults.endpoints.add(new EndpointInfo(egressNetwork, color));
					return entryList;
				} else {
					// Search for the destination in the list of nodes for the network
					NetworkLink link = egressNetwork.getLinks().get(destination);
					if (link != null) {
						Interface destInter = link.getInterface();
						interResults.addLink(new UnmergedResultsLink(linkInfo, egressInterface, egressNetwork, color));
						interResults.addLink(new UnmergedResultsLink(linkInfo, egressNetwork, destInter, color));
						interResults.endpoints.add(new EndpointInfo(destInter));
						return entryList;
					}
				}
			}
			
			// The egress network is not instrumented. Nothing more to do so end search.
			if (egressNetwork == null) {
				return entryList;
			}

			interResults.addLink(new UnmergedResultsLink(linkInfo, egressInterface, egressNetwork, color));
			// Reuses an equal MissingNode already in the endpoints, so one host is represented by
			// one object across paths.
			MissingNode dest = null;
			MissingNode newNode = new MissingNode(destination, ((EthernetBroadcastNetwork)egressNetwork).getSubnet());
			// If missing node already in endpoints set then use that one.
			for (EndpointInfo endpoint : interResults.endpoints) {
				if (endpoint.getType() == EndpointType.NODE && endpoint.getNode().equals(newNode)) {
					dest = endpoint.getNode();
					break;
				}
			}
			if (dest == null) {
				dest = newNode;
			}
			interResults.endpoints.add(new EndpointInfo(dest));
			interResults.addLink(new UnmergedResultsLink(linkInfo, egressNetwork, dest, color));
			
			return entryList;
		} else { // indirectly connected
			if (egressNetwork == null) {
				// This network is not instrumented
				LOGGER.info("egressNetwork is null, routing complete");
				return entryList;
			}
			
			interResults.addLink(new UnmergedResultsLink(linkInfo, egressInterface, egressNetwork, color));
			
			NetworkLink nextHopLink = egressNetwork.getLinks().get(nextHopAddr);
			// Might not exist since the network is not always instrumented. The next hop can be unknown to our SDF file
			if (nextHopLink == null) {
				// may have already discovered the missing next hop
				MissingNode newNode = interResults.missingNextHops.get(nextHopAddr);
				if (newNode == null) {
					newNode = new MissingNode(nextHopAddr, ((EthernetBroadcastNetwork)egressNetwork).getSubnet());
					interResults.missingNextHops.put(nextHopAddr, newNode);
				}
				interResults.addLink(new UnmergedResultsLink(linkInfo, egressNetwork, newNode, color));
				return entryList;
			}
			Interface nextIngressInterface = nextHopLink.getInterface();
			interResults.addLink(new UnmergedResultsLink(linkInfo, egressNetwork, nextIngressInterface, color));
			
			hopIndex++;
			// Recursion continues on the next device with hopIndex one higher. Its return value is
			// ignored because that hop records its own links and endpoints.
			performRouting(interResults, destination, hopIndex, sourceDescription, startingDevice, nextIngressInterface, color, showLoops);
			return entryList;
		}
	}
	
	/**
	 * Merge parallel links.
	 * @param source the intermediate results of the routing
	 * @param mergedThreshold the threshold when to merge parallel links
	 * @return results
	 */
	private NextHopResults mergeEdges(IntermediateRoutingResults source, int mergedThreshold) {
		NextHopResults results = new NextHopResults(source.destination, source.missingNextHops, source.endpoints, source.startingPoints,
				source.unroutableDevices, coloringManager.getDeviceColorMap(), source.exceededTtl);
		
		// Make convenience structure where parallel links are mapped and organized by their source and destination nodes
		Map<Pair<Node, Node>, List<ResultsLink>> parallelLinks = mergeLinksByDevice(source);
		mergeCommonEdges(parallelLinks, results, mergedThreshold);
		return results;
	}
	
	/**
	 * Merge common edges in parallel order into one.
	 * @param parallelLinks contains the parallel edges to be merged
	 * @param results the results where the common/merged edges will be added to.
	 * @param mergedThreshold the maximum allowable edge for each common pair of source and destination
	 */
	private void mergeCommonEdges(Map<Pair<Node, Node>, List<ResultsLink>> parallelLinks, NextHopResults results, int mergedThreshold) {
		for (Entry<Pair<Node, Node>, List<ResultsLink>> entry : parallelLinks.entrySet()) {
			List<ResultsLink> links = entry.getValue();
			// The comparison is strict: with a threshold of 2, two parallel links stay separate
			// and three are merged. Merged members are still added individually as unmerged links.
			if (links.size() > mergedThreshold) {
				// more parallel links than the threshold. Create merge link.

				Pair<Node, Node> key = entry.getKey();
				List<ResultsLink> linkList = new ArrayList<ResultsLink>();
				for (ResultsLink l : links) {
					results.addUnmergedResultsLink(l);
					if (l instanceof DeviceMergedResultsLink) {
						DeviceMergedResultsLink mergedLink = (DeviceMergedResultsLink)l;
						// Device-merged groups are flattened, so the system merged link holds only
						// unmerged links.
						linkList.addAll(mergedLink.links);
					} else {
						linkList.add(l);
					}
				}
				results.addMergedResultsLink(new SystemMergedResultsLink(key.getFirst(), key.getSecond(), linkList));
			} else {
				// <= mergeThreshold so we just show what we have without a merge.
				for (ResultsLink link : links) {
					results.addCommonResultsLink(link);
				}
			}
		}
	}
	
	/**
	 * Groups links that share a starting device into one DeviceMergedResultsLink. The list only
	 * ever holds UnmergedResultsLink or DeviceMergedResultsLink, which is why the else branch can
	 * cast. Removing from the list inside the loop is only safe because the method returns right
	 * after.
	 */
	private void addLinkToList(List<ResultsLink> parallelLinksList, UnmergedResultsLink link) {
		for (ResultsLink parallelLink : parallelLinksList) {
			if (parallelLink instanceof UnmergedResultsLink) {
				DeviceSerial startingDevice = ((UnmergedResultsLink)parallelLink).info.getStartingDeviceSerial();
				if (startingDevice.equals(link.info.getStartingDeviceSerial())) {
					// replace unmerged with merged and add to it.
					DeviceMergedResultsLink mergedLink = new DeviceMergedResultsLink(link.info.getStartingDeviceSerial(), link.info.getDeviceSerial(), link.source, link.dest, link.color);
					
					mergedLink.links.add((UnmergedResultsLink)parallelLink);
					mergedLink.links.add(link);
					parallelLinksList.remove(parallelLink);
					parallelLinksList.add(mergedLink);
					return;
				}
			} else if (((DeviceMergedResultsLink)parallelLink).startingDevice.equals(link.info.getStartingDeviceSerial())) {
				((DeviceMergedResultsLink)parallelLink).links.add(link);
				return;
			}
		}
		// no matching link so just add the original
		parallelLinksList.add(link);
	}
	/**
	 * Build graph of parallel links merged by the same source hops/router. 
	 */
	private Map<Pair<Node, Node>, List<ResultsLink>> mergeLinksByDevice(IntermediateRoutingResults interResults) {
		// Keys links by their (source, dest) node pair, so grouping depends on Node equality. The
		// first link for a pair is stored as is, and later ones go through addLinkToList.
		Map<Pair<Node, Node>, List<ResultsLink>> parallelLinks = new HashMap<>();
		for (NextHopPath path : interResults.pathMap.values()) {
			for (ResultsLink link : path.getLinks()) {
				// The cast holds because paths only receive links through
				// IntermediateRoutingResults.addLink, which takes UnmergedResultsLink.
				UnmergedResultsLink linkInQuestion = (UnmergedResultsLink)link;
				
				Pair<Node, Node> nodeKey = new ImmutablePair<Node, Node>(link.source, link.dest);
				List<ResultsLink> parallelLinksList = parallelLinks.get(nodeKey);
				if (parallelLinksList == null) {
					parallelLinksList = new ArrayList<>();
					parallelLinks.put(nodeKey, parallelLinksList);
					parallelLinksList.add(linkInQuestion);
				} else {
					addLinkToList(parallelLinksList, (UnmergedResultsLink)link);
				}
			}
		}
		return parallelLinks;
	}
	
	private String generateSourceInterfaceDescr(Interface sourceInterface) {
		StringBuilder string = new StringBuilder();
		string.append(sourceInterface.getName()).append(" on ").append(sourceInterface.getDevice().getName());
		return string.toString();
	}

	private Color getColor(DeviceSerial serial, boolean enableColors) {
		return enableColors ? coloringManager.getColor(serial) : coloringManager.getDefaultColor();
	}

	/**
	 * Return the network that the address belongs to. 
	 * @param address the address we're querying
	 * @return the network having the address
	 */
	private Network getNetworkForAddress(Ipv4Address address) {
		// Linear scan over all subnets. With overlapping subnets the result depends on HashMap
		// iteration order.
		for (Entry<Ipv4Subnet, Network> entry : networks.entrySet()) {
			if (entry.getKey().containsAddress(address)) {
				return entry.getValue();
			}
		}
		return null;
	}
	
	/**
	 * This is the intermediate result that's being formed until we "merge" edges. 
	 */
	private static class IntermediateRoutingResults {
		final public Ipv4Address destination;
		final public Map<DeviceSerial, ForwardingTable> forwardingTableCache;
		final public Map<Integer, NextHopPath> pathMap;
		final public Set<DeviceSerial> unroutableDevices;
		final public Set<Pair<Ipv4Subnet, Color>> startingPoints;
		/**
		 * Incremented once per routed source interface. It keys both pathMap and exceededTtl.
		 */
		public int pathIndex;
		final public Map<Integer, Boolean> exceededTtl;
		final public Map<IpAddress, MissingNode> missingNextHops;
		final public Set<EndpointInfo> endpoints;

		public IntermediateRoutingResults(Ipv4Address destination) {
			this.destination = destination;
			forwardingTableCache = new HashMap<DeviceSerial, ForwardingTable>();
			missingNextHops = new HashMap<IpAddress, MissingNode>();
			pathMap = new HashMap<Integer, NextHopPath>();
			pathIndex = 0;
			endpoints = new HashSet<EndpointInfo>();
			startingPoints = new HashSet<Pair<Ipv4Subnet, Color>>();
			unroutableDevices = new HashSet<DeviceSerial>();
			exceededTtl = new HashMap<Integer, Boolean>();
		}

		/**
		 * A path is created lazily and takes the starting device of its first link.
		 */
		public void addLink(UnmergedResultsLink link) {
			int index = link.info.getPathIndex();
			NextHopPath path = pathMap.get(index);
			if (path == null) {
				path = new NextHopPath(index,  link.info.getStartingDeviceSerial());
				pathMap.put(index, path);
			}
			path.addLink(link);
		}
	}
}
