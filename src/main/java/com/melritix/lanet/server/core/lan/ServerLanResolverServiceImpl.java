package com.melritix.lanet.server.core.lan;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.lan.FullDeviceInterfaceEntry;
import com.melritix.lanet.commons.core.lan.FullIpToMacMappingEntry;
import com.melritix.lanet.commons.core.lan.FullMacAddressForwardingEntry;
import com.melritix.lanet.commons.core.lan.IpMacPortResult;
import com.melritix.lanet.commons.core.lan.MacForwardingPath;
import com.melritix.lanet.commons.core.lan.MacIpPortResult;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.MibMappingType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DirectionalFullInterDeviceInterfaceIdConnection;
import com.melritix.lanet.commons.domain.device.FullInterfaceId;
import com.melritix.lanet.commons.domain.device.InterDeviceConnectionUtils;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIndexIdConnection;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.listener.LanResolverServiceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resolves MAC and IP addresses to ports. It combines the mapping and forwarding entries from the
 * node service with an inter-device connection map that is rebuilt from the monitor model whenever
 * interface connections change.
 */
@ThreadSafe
public class ServerLanResolverServiceImpl implements ServerLanResolverService {
	private final static Logger LOGGER = LogManager.getLogger();

	/**
	 * Each refresh rebuilds the entire map from the model's current state. A later refresh
	 * therefore supersedes any earlier one, and running them serially keeps two builds from racing
	 * on the swap.
	 */
	private final SerialExecutor interDeviceMapRefreshExecutor = new SkipToLastSerialExecutor("LanResolverInterDeviceMapRefreshExecutor");
	private final Object DATA_LOCK = new Object();

	/**
	 * The map is replaced whole and never changed in place. Readers only need the lock to read the
	 * reference and can then use the map outside it.
	 */
	@GuardedBy("DATA_LOCK")
	private Map<InterfaceIndexId, InterDeviceInterfaceIndexIdConnection> interDeviceConnectionsMap = new HashMap<>();

	private final EventDispatcher<LanResolverServiceListener> listeners = EventDispatcher
			.makeDispatcher(LanResolverServiceListener.class);

	private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

	private final HierarchyMonitorModel monitorModel;
	private final MonitorModelListener monitorModelListener;
	private final NodeLanResolverService nodeServiceProxy;

	private volatile boolean isShuttingDown = false;

	/**
	 * Both arguments must be non-null.
	 */
	public ServerLanResolverServiceImpl(final HierarchyMonitorModel monitorModel, final NodeLanResolverService nodeServiceProxy) {
		ValidationUtils.checkNull(monitorModel);
		ValidationUtils.checkNull(nodeServiceProxy);

		this.monitorModel = monitorModel;
		// The first refresh is queued before the listener is registered, so connections already in
		// the model are picked up. Until it runs, the map is empty and forwarding paths have no
		// inter-device connections.
		updateInterDeviceConnectionMap();
		this.monitorModelListener = new MonitorModelAdapter() {
			@Override
			public void interfaceConnectionsChanged(
					final Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {
				updateInterDeviceConnectionMap();
			}
		};
		this.monitorModel.addMonitorModelListener(this.monitorModelListener);

		this.nodeServiceProxy = nodeServiceProxy;
	}

	private void logDebugMessage(final Supplier<String> message) {
	}

	/**
	 * The map is built outside the lock and swapped in under it. Readers never see a partly built
	 * map and are not blocked during the build.
	 */
	private void updateInterDeviceConnectionMap() {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> deviceIfConnectionsMap = ServerLanResolverServiceImpl.this.monitorModel
						.getDevicesInterfaceConnectionsMap();
				final Map<InterfaceIndexId, InterDeviceInterfaceIndexIdConnection> interDeviceConnectionsMap = InterDeviceConnectionUtils
						.createAllInterfaceIdConnectionMap(deviceIfConnectionsMap);
				synchronized (DATA_LOCK) {
					ServerLanResolverServiceImpl.this.interDeviceConnectionsMap = interDeviceConnectionsMap;
				}
			}
		};
		this.interDeviceMapRefreshExecutor.execute(runnable);
	}

	@Override
	public void shutdown() {
		logDebugMessage(() -> "shutdown() invoked");
		this.isShuttingDown = true;
		this.interDeviceMapRefreshExecutor.shutdown();
		this.monitorModel.removeMonitorModelListener(this.monitorModelListener);
	}

	/**
	 * Walks the forwarding-from chain upstream until a device has ARP entries for the MAC.
	 * Example: the chain is A to B to C and the search starts at C. If C has no entry, B is tried,
	 * then A. If none match, every IP mapped to the MAC is returned. The next path is looked up by
	 * the device just switched to, so deviceSerial is reassigned on purpose.
	 */
	private Set<IpAddress> getDeviceArpIpForMacAddressUsingForwardingPath(DeviceSerial deviceSerial,
			final MacAddress macAddress, final MacForwardingPath forwardingPath,
			final Map<DeviceSerial, MacForwardingPath> deviceForwardingPathMap) {
		Set<IpAddress> arpIpAddresses = getDeviceArpIpForMacAddress(deviceSerial, macAddress);
		//If there are no ARP entries for the device containing the MAC address, check the device with forwarding entries originating from it.
		for (MacForwardingPath arpIpPath = forwardingPath; (arpIpAddresses.isEmpty() && arpIpPath != null
				&& arpIpPath.hasForwardingFromConnection()); arpIpPath = deviceForwardingPathMap.get(deviceSerial)) {
			deviceSerial = arpIpPath.getForwardingFromConnection().getSourceInterfaceId().getDeviceSerial();
			arpIpAddresses = getDeviceArpIpForMacAddress(deviceSerial, macAddress);
		}
		//If there are still no ARP entries, fall back to all IP addresses mapped to the MAC address.
		if (arpIpAddresses.isEmpty()) {
			arpIpAddresses = getIpAddressesForMacAddress(macAddress);
		}
		return arpIpAddresses;
	}

	/**
	 * Returns the VLAN of a non-trunk port. The layer-2 interface is checked first, otherwise the
	 * layer-3 one. The result is null when the device, its configuration or the interface is
	 * unknown, when the port is trunking, or when no VLAN is assigned.
	 */
	private Integer getVlanIndexForAccessPort(final FullInterfaceId fullInterfaceId) {
		Integer vlanIndex = null;
		final DeviceSerial deviceSerial = fullInterfaceId.getDeviceSerial();
		final RouterMonitorModel rmm = this.monitorModel.getRouter(deviceSerial);
		if (rmm != null && rmm.getInterfaceConfiguration() != null) {
			final InterfaceConfiguration ifConfig = rmm.getInterfaceConfiguration();
			final int ifIndex = (int) fullInterfaceId.getInterfaceIndex();

			final InterfaceInfoV3 ifInfoL2 = ifConfig.getLayer2Interface(ifIndex);
			if (ifInfoL2 != null && !ifConfig.isTrunking(ifIndex)) {
				final List<Vlan> vlans = ifConfig.getVlanFromIfIndex(ifIndex);
				if (!vlans.isEmpty()) {
					//An access interface should only have one VLAN index assigned to it.
					vlanIndex = Integer.valueOf(vlans.get(0).getVlanIndex());
				}
			} else {
				final InterfaceInfoV3 ifInfoL3 = ifConfig.getLayer3Interface(ifIndex);
				if (ifInfoL3 != null && !ifConfig.isTrunking(ifIndex)) {
					final List<Vlan> vlans = ifConfig.getVlanFromIfIndex(ifIndex);
					if (!vlans.isEmpty()) {
						//An access interface should only have one VLAN index assigned to it.
						vlanIndex = Integer.valueOf(vlans.get(0).getVlanIndex());
					}
				}
			}
		}

		return vlanIndex;
	}

	/**
	 * Builds results for a MAC assigned directly to device interfaces. The VLAN comes from the
	 * interface name first, then from the access port configuration. IPs are those mapped on the
	 * same device, otherwise all IPs for the MAC. Entries without a full interface ID are logged
	 * and skipped.
	 */
	private Set<MacIpPortResult> getDeviceAssignedMacAddressPorts(final MacAddress macAddress, final Set<FullIpToMacMappingEntry> mappings, final Set<FullDeviceInterfaceEntry> deviceInterfaceEntries) {
		final Set<MacIpPortResult> ports = new LinkedHashSet<>();

		for (final FullDeviceInterfaceEntry deviceInterfaceEntry : deviceInterfaceEntries) {
			Integer vlanIndex = null;

			final FullInterfaceId interfaceId = deviceInterfaceEntry.getFullInterfaceId();
			if (interfaceId != null) {
				vlanIndex = Layer2Utils.parseVlanIndexFromName(interfaceId.getInterfaceName());
				if (vlanIndex == null) {
					vlanIndex = getVlanIndexForAccessPort(interfaceId);
				}

				Set<IpAddress> arpIpAddresses = new LinkedHashSet<>();
				for (final FullIpToMacMappingEntry mapping : mappings) {
					if (interfaceId.getDeviceSerial().equals(mapping.getInterfaceIndexId().getDeviceSerial())) {
						arpIpAddresses.add(mapping.getIpAddress());
					}
				}

				if (arpIpAddresses.isEmpty()) {
					arpIpAddresses = getIpAddressesForMacAddress(macAddress);
				}

				// A VLAN index is narrowed to short, and a missing index stays null.
				ports.add(new MacIpPortResult(macAddress, interfaceId, arpIpAddresses, vlanIndex != null ? vlanIndex.shortValue() : null));
			} else {
				LOGGER.debug("Unable to get full interface index for {}", deviceInterfaceEntry);
			}
		}

		return ports;
	}

	@Override
	public Set<MacIpPortResult> getMacAddressPorts(final MacAddress macAddress) {
		logDebugMessage(() -> "getMacAddressPorts() invoked with " + macAddress.format(MacAddress.Format.DOT));
		ValidationUtils.checkNull(macAddress);
		final Set<FullDeviceInterfaceEntry> deviceInterfaceEntries = this.nodeServiceProxy
				.getDeviceInterfaceEntries(macAddress);
		if (!deviceInterfaceEntries.isEmpty()) {
			//If this MAC address is assigned directly to an interface, that information is returned instead.

			final Set<FullIpToMacMappingEntry> mappings = this.nodeServiceProxy.getMacAddressMappings(macAddress);

			return getDeviceAssignedMacAddressPorts(macAddress, mappings, deviceInterfaceEntries);
		} else {
			//Otherwise(typical behavior), interface forwarding paths are returned.

			final Set<MacIpPortResult> ports = new LinkedHashSet<>();
			// Holds one path per device, so a later path for the same device replaces an earlier
			// one.
			final Map<DeviceSerial, MacForwardingPath> deviceForwardingPathMap = new HashMap<DeviceSerial, MacForwardingPath>();
			final Set<MacForwardingPath> macForwardingPaths = getMacForwardingPaths(macAddress);

			if (macForwardingPaths != null && !macForwardingPaths.isEmpty()) {
				LOGGER.debug("Forwarding paths for {}:", macAddress.format(MacAddress.Format.DASH));
				for (MacForwardingPath path : macForwardingPaths) {
					LOGGER.debug(path);
					deviceForwardingPathMap.put(path.getDeviceSerial(), path);
				}

				// Paths reached by walking back from another path are upstream of it, so they are
				// put in the ignore set and not used as a starting point later. A starting path is
				// not added itself, so a forward walk that cycles back to it stops at the second
				// visit.
				final Set<MacForwardingPath> ignorePathsSet = new LinkedHashSet<MacForwardingPath>();
				for (MacForwardingPath path : deviceForwardingPathMap.values()) {
					final short vlanIndex = path.getVlanIndex();

					//Push back the head.
					if (ignorePathsSet.contains(path)) {
						//This has already been added to the ignore set.
						continue;
					} else {
						//Walk back to the head of the forwarding chain.
						MacForwardingPath currentPath = path;
						while (currentPath.hasForwardingFromConnection()) {
							currentPath = deviceForwardingPathMap.get(currentPath.getForwardingFromConnection()
									.getSourceInterfaceId().getDeviceSerial());
							if (currentPath == null) {
								//Could not retrieve the next MacForwardingPath, so it cannot be added to the ignore set.
								continue;
							} else if (ignorePathsSet.contains(currentPath)) {
								//This has already been added to the ignore set.
								break;
							} else {
								//Add this MacForwardingPath to the ignore set and continue.
								ignorePathsSet.add(currentPath);
							}
						}
					}

					//Check for forwarding-to paths from this device.

					MacForwardingPath currentPath = path;
					// Only the ends of forwarding-to chains are reported as ports. The VLAN index
					// always comes from the starting path, not from the path where the chain ends.
					boolean hasForwardingToConnection = currentPath.hasForwardingToConnection();
					if (!hasForwardingToConnection) {
						//There are no forwarding-to paths from this device, so use the forwarding interface
						final FullInterfaceId interfaceId = currentPath.getForwardingPortId();
						if (interfaceId != null) {
							final Set<IpAddress> arpIpAddresses = getDeviceArpIpForMacAddressUsingForwardingPath(interfaceId.getDeviceSerial(), macAddress, path,
									deviceForwardingPathMap);

							ports.add(new MacIpPortResult(macAddress, interfaceId, arpIpAddresses, vlanIndex));
						} else {
							LOGGER.debug("Unable to get full interface index for {}", currentPath::getForwardingPortId);
						}
					} else {
						//There are one or more forwarding-to paths from this device.  Parse until the connection ends or there is a repeat.
						while (hasForwardingToConnection) {
							//Get the next MacForwardingPath object from the map.
							final DeviceSerial destinationDeviceSerial = currentPath.getForwardingToConnection()
									.getDestinationInterfaceId().getDeviceSerial();
							final MacForwardingPath connectedDevicePath = deviceForwardingPathMap.get(destinationDeviceSerial);
							if (connectedDevicePath != null) {
								// Set.add returns false for a path already visited by any walk in
								// this call, which is what ends a forwarding-to cycle. Example: A
								// to B to A stops when A is met again.
								if (ignorePathsSet.add(connectedDevicePath)) {
									//The MacForwardingPath object was added to the ignore set.  Continue to iterate over the connection.
									currentPath = connectedDevicePath;
									hasForwardingToConnection = currentPath.hasForwardingToConnection();

									if (!hasForwardingToConnection) {
										//There are no forwarding-to paths from this device, so use the forwarding interface
										final FullInterfaceId interfaceId = currentPath.getForwardingPortId();
										if (interfaceId != null) {
											final Set<IpAddress> arpIpAddresses = getDeviceArpIpForMacAddressUsingForwardingPath(interfaceId.getDeviceSerial(), macAddress, path,
													deviceForwardingPathMap);

											ports.add(new MacIpPortResult(macAddress, interfaceId, arpIpAddresses, vlanIndex));
										} else {
											LOGGER.debug("Unable to get full interface index for {}", currentPath::getForwardingPortId);
										}
									}
								} else {
									//The MacForwardingPath object was not added to the ignore set because it was already present.  Terminate the iteration over the connection.
									break;
								}
							} else {
								//The next MacForwardingPath object was not found in the map.  Use the forwarding-to connection and terminate the loop.

								final FullInterfaceId interfaceId = currentPath.getForwardingToConnection()
										.getDestinationInterfaceId();
								if (interfaceId != null) {
									final Set<IpAddress> arpIpAddresses = getDeviceArpIpForMacAddressUsingForwardingPath(interfaceId.getDeviceSerial(), macAddress, path,
											deviceForwardingPathMap);

									ports.add(new MacIpPortResult(macAddress, interfaceId, arpIpAddresses, vlanIndex));

									hasForwardingToConnection = false; //Manually end the loop.
								} else {
									final MacForwardingPath currentPathFinal = currentPath;
									LOGGER.debug("Unable to get full interface index for {}",
											() -> currentPathFinal.getForwardingToConnection().getDestinationInterfaceId());
								}
							}
						}
					}
				}
			} else {
				// With no forwarding paths, the interfaces where the MAC was mapped to an IP are
				// used. Mappings without a full interface ID are dropped silently.
				final Set<FullIpToMacMappingEntry> mappings = this.nodeServiceProxy.getMacAddressMappings(macAddress);
				for (final FullIpToMacMappingEntry entry : mappings) {
					final FullInterfaceId interfaceId = entry.getFullInterfaceId();
					if (interfaceId != null) {
						Set<IpAddress> arpIpAddresses = getDeviceArpIpForMacAddress(interfaceId.getDeviceSerial(), macAddress);
						if (arpIpAddresses.isEmpty()) {
							arpIpAddresses = getIpAddressesForMacAddress(macAddress);
						}

						Integer vlanIndex = Layer2Utils.parseVlanIndexFromName(interfaceId.getInterfaceName());
						if (vlanIndex == null) {
							vlanIndex = getVlanIndexForAccessPort(interfaceId);
						}

						ports.add(new MacIpPortResult(macAddress, interfaceId, arpIpAddresses, vlanIndex != null ? vlanIndex.shortValue() : null));
					}
				}

			}
			return ports;
		}
	}

	@Override
	public Set<IpMacPortResult> getIpAddressPorts(final IpAddress ipAddress) {
		logDebugMessage(() -> "getIpAddressPorts() invoked with " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
		final Set<FullIpToMacMappingEntry> ipAddressMappings = this.nodeServiceProxy.getIpAddressMappings(ipAddress);

		final Set<FullInterfaceId> ipAddressInterfaceSet = new LinkedHashSet<FullInterfaceId>();
		for (final FullIpToMacMappingEntry entry : ipAddressMappings) {
			if (entry.getType() == MibMappingType.STATIC) {
				final FullInterfaceId interfaceId = entry.getFullInterfaceId();
				ipAddressInterfaceSet.add(interfaceId);
			}
		}

		final Set<FullIpToMacMappingEntry> macAddressMappings = this.nodeServiceProxy.getMacAddressMappings(ipAddress);
		final Set<MacAddress> macAddresses = new LinkedHashSet<MacAddress>();
		for (final FullIpToMacMappingEntry mappingEntry : macAddressMappings) {
			macAddresses.add(mappingEntry.getMacAddress());
		}

		final Set<IpMacPortResult> ports = new LinkedHashSet<>();

		for (final MacAddress macAddress : macAddresses) {
			final Set<MacIpPortResult> macAddressPorts = getMacAddressPorts(macAddress);

			boolean staticMatch = false;
			if (!ipAddressInterfaceSet.isEmpty()) {
				//Attempt to find a static match(i.e. that the device configured the IP / MAC mapping).

				//If ipAddressInterfaceSet is not empty, check each MAC address port against it to find a match.
				for (final MacIpPortResult macAddressPort : macAddressPorts) {
					if (ipAddressInterfaceSet.contains(macAddressPort.getInterfaceId())) {
						staticMatch = true;

						// MACs mapped to this IP on the port's device, falling back to every MAC
						// mapped to the IP.
						Set<MacAddress> arpMacAddresses = getDeviceArpMacForIpAddress(macAddressPort.getInterfaceId().getDeviceSerial(), ipAddress);
						if (arpMacAddresses.isEmpty()) {
							arpMacAddresses = getMacAddressesForIpAddress(ipAddress);
						}
						ports.add(new IpMacPortResult(ipAddress, macAddressPort.getInterfaceId(), arpMacAddresses, macAddressPort.getVlanIndex()));
					}
				}
			}

			if (!staticMatch) {
				for (final MacIpPortResult macAddressPort : macAddressPorts) {
					Set<MacAddress> arpMacAddresses = getDeviceArpMacForIpAddress(macAddressPort.getInterfaceId().getDeviceSerial(), ipAddress);
					if (arpMacAddresses.isEmpty()) {
						arpMacAddresses = getMacAddressesForIpAddress(ipAddress);
					}
					ports.add(new IpMacPortResult(ipAddress, macAddressPort.getInterfaceId(), arpMacAddresses, macAddressPort.getVlanIndex()));
				}
			}
		}

		return ports;
	}

	@Override
	public Map<InterfaceIndexId, List<IpAddress>> getPortIpAddresses(final List<InterfaceIndexId> interfaceIndexIds) {
		logDebugMessage(() -> "getPortIpAddresses() invoked with " + interfaceIndexIds);
		ValidationUtils.checkNull(interfaceIndexIds);

		final Map<InterfaceIndexId, List<IpAddress>> resultsMap = new HashMap<>();
		for (final InterfaceIndexId interfaceIndexId : interfaceIndexIds) {
			final Set<IpAddress> ipAddresses = new LinkedHashSet<>();

			final Set<FullMacAddressForwardingEntry> forwardingEntries = this.nodeServiceProxy
					.getInterfaceIndexIdForwardingEntries(interfaceIndexId);
			for (final FullMacAddressForwardingEntry forwardingEntry : forwardingEntries) {
				ipAddresses.addAll(getIpAddressesForMacAddress(forwardingEntry.getMacAddress()));
			}

			resultsMap.put(interfaceIndexId, new ArrayList<>(ipAddresses));
		}
		return resultsMap;
	}

	@Override
	public Set<IpAddress> getIpAddressesForMacAddress(final MacAddress macAddress) {
		logDebugMessage(() -> "getIpAddressesForMacAddress() invoked with " + macAddress.format(MacAddress.Format.DOT));
		ValidationUtils.checkNull(macAddress);

		final Set<FullIpToMacMappingEntry> ipAddressMappings = this.nodeServiceProxy.getIpAddressMappings(macAddress);
		final Set<IpAddress> ipAddresses = new LinkedHashSet<>();
		for (final FullIpToMacMappingEntry mappingEntry : ipAddressMappings) {
			ipAddresses.add(mappingEntry.getIpAddress());
		}
		return ipAddresses;
	}

	@Override
	public Set<MacAddress> getMacAddressesForIpAddress(final IpAddress ipAddress) {
		logDebugMessage(() -> "getMacAddressesForIpAddress() invoked with " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
		ValidationUtils.checkNull(ipAddress);

		final Set<FullIpToMacMappingEntry> macAddressMappings = this.nodeServiceProxy.getMacAddressMappings(ipAddress);
		final Set<MacAddress> macAddresses = new LinkedHashSet<>();
		for (final FullIpToMacMappingEntry mappingEntry : macAddressMappings) {
			macAddresses.add(mappingEntry.getMacAddress());
		}
		return macAddresses;
	}

	@Override
	public Set<FullIpToMacMappingEntry> getMacAddressMappings(final MacAddress macAddress) {
		logDebugMessage(() -> "getMacAddressMappings() invoked with " + macAddress.format(MacAddress.Format.DOT));
		ValidationUtils.checkNull(macAddress);

		return this.nodeServiceProxy.getMacAddressMappings(macAddress);
	}

	@Override
	public Set<FullIpToMacMappingEntry> getIpAddressMappings(final IpAddress ipAddress) {
		logDebugMessage(() -> "getIpAddressMappings() invoked with " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
		ValidationUtils.checkNull(ipAddress);

		return this.nodeServiceProxy.getIpAddressMappings(ipAddress);
	}

	/**
	 * IPs mapped to the MAC by entries learned on the given device. The result is empty when the
	 * device has none, and a null argument is rejected.
	 */
	private Set<IpAddress> getDeviceArpIpForMacAddress(final DeviceSerial deviceSerial,
			final MacAddress macAddress) {
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(macAddress);

		final Set<IpAddress> arpIpAddresses = new LinkedHashSet<>();

		final Set<FullIpToMacMappingEntry> mappings = this.nodeServiceProxy.getMacAddressMappings(macAddress);
		for (final FullIpToMacMappingEntry mapping : mappings) {
			if (deviceSerial.equals(mapping.getInterfaceIndexId().getDeviceSerial())) {
				arpIpAddresses.add(mapping.getIpAddress());
			}
		}

		return arpIpAddresses;
	}

	/**
	 * MACs mapped to the IP by entries learned on the given device. The result is empty when the
	 * device has none, and a null argument is rejected.
	 */
	private Set<MacAddress> getDeviceArpMacForIpAddress(final DeviceSerial deviceSerial,
			final IpAddress ipAddress) {

		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(ipAddress);
		final Set<MacAddress> arpMacAddresses = new LinkedHashSet<>();

		final Set<FullIpToMacMappingEntry> mappings = this.nodeServiceProxy.getIpAddressMappings(ipAddress);
		for (final FullIpToMacMappingEntry mapping : mappings) {
			if (deviceSerial.equals(mapping.getInterfaceIndexId().getDeviceSerial())) {
				arpMacAddresses.add(mapping.getMacAddress());
			}
		}
		return arpMacAddresses;
	}

	/**
	 * Only entries that are forwarding count here. Non-forwarding entries still get a path
	 * builder, but no other device links a forwarding-to connection to them.
	 */
	private Set<DeviceSerial> getForwardingDevices(final Set<FullMacAddressForwardingEntry> forwardingEntries) {
		final Set<DeviceSerial> forwardingDevices = new LinkedHashSet<>();
		for (final FullMacAddressForwardingEntry forwardingEntry : forwardingEntries) {
			if (forwardingEntry.isForwarding()) {
				//Create a set of devices with forwarding entries.

				final DeviceSerial deviceSerial = forwardingEntry.getDeviceSerial();
				forwardingDevices.add(deviceSerial);
			}
		}
		return forwardingDevices;
	}

	/**
	 * Returns null when the device, its device info or the interface is unknown to the monitor
	 * model. The index is narrowed to int to match the interface map key.
	 */
	private FullInterfaceId getFullInterfaceId(final InterfaceIndexId interfaceIndexId) {
		final DeviceSerial deviceSerial = interfaceIndexId.getDeviceSerial();
		final RouterMonitorModel rmm = this.monitorModel.getRouter(deviceSerial);
		if (rmm != null) {
			final DeviceInfo deviceInfo = rmm.getDeviceInfo();
			if (deviceInfo != null) {
				final String systemName = deviceInfo.getSystemName();

				final long ifIndex = interfaceIndexId.getInterfaceIndex();
				final InterfaceInfo ifInfo = rmm.getInterfaceInfoMap().get((int) ifIndex);
				if (ifInfo != null) {
					final String interfaceName = ifInfo.getInterfaceName();

					return new FullInterfaceId(deviceSerial, systemName, ifIndex, interfaceName);
				}
			}
		}

		return null;
	}

	@Override
	public Set<MacForwardingPath> getMacForwardingPaths(final MacAddress macAddress) {
		logDebugMessage(() -> "getMacForwardingPaths() invoked with " + macAddress.format(MacAddress.Format.DOT));
		ValidationUtils.checkNull(macAddress);

		final Set<MacForwardingPath> macForwardingPaths = new LinkedHashSet<>();

		final Set<FullMacAddressForwardingEntry> forwardingEntries = this.nodeServiceProxy
				.getMacAddressForwardingEntries(macAddress);
		if (forwardingEntries != null) {
			//Identify the devices with forwarding entries that will be included in paths.
			final Set<DeviceSerial> forwardingDevices = getForwardingDevices(forwardingEntries);

			//Create a map of MacForwardingPathBuilder instances, mapping DeviceSerial to its instance.
			//DeviceSerial is used to connect forwarding paths both directions - forwarding-from and forwarding-to connections.
			final Map<DeviceSerial, MacForwardingPath.MacForwardingPathBuilder> deviceForwardingPathBuilderMap = new HashMap<>();

			//Iterate over forwarding 'entries' from all devices.
			//Add all entries to MacForwardingPathBuilder instances, verify existence of forwarding-to paths, and get the full interface IDs for the current forwarding port and interface connections(if applicable) in each path.
			for (final FullMacAddressForwardingEntry entry : forwardingEntries) {
				final MacForwardingPath.MacForwardingPathBuilder builder = new MacForwardingPath.MacForwardingPathBuilder(
						entry.getMacAddress(), entry.getVlanIndex(), entry.getForwardingInterfaceId());

				final FullInterfaceId forwardingPortIfId = builder.getForwardingPortId();
				final DeviceSerial forwardingDeviceSerial = forwardingPortIfId.getDeviceSerial();
				// One builder is kept per device, so a later entry for the same device replaces
				// the earlier one.
				deviceForwardingPathBuilderMap.put(forwardingDeviceSerial, builder);

				//Get the cached interface connection based on the forwarding interface ID, if it exists.
				final InterDeviceInterfaceIndexIdConnection connection;
				// The lock is held only for the lookup.
				synchronized (this.DATA_LOCK) {
					connection = this.interDeviceConnectionsMap.get(forwardingPortIfId.getInterfaceIndexId());
				}
				if (connection != null) {
					//The connection direction can only be determined by which interface ID the forwardingPortIfId matches.
					//For a forwarding-to path, you add the destination interface ID, and vice versa for forwarding-from path.

					if (connection.getInterfaceIndexId1().equals(forwardingPortIfId.getInterfaceIndexId())) {
						//The first connection interface ID is the forwarding path interface ID, so add the second connection interface as the destination interface.
						final DeviceSerial forwardingToDeviceSerial = connection.getInterfaceIndexId2()
								.getDeviceSerial();
						//Only add an inter-device connection to the forwarding-to path if the other device has a forwarding entry for this MAC address.
						if (forwardingDevices.contains(forwardingToDeviceSerial)) {
							final FullInterfaceId sourceInterfaceId = getFullInterfaceId(connection.getInterfaceIndexId1());
							final FullInterfaceId destinationInterfaceId = getFullInterfaceId(connection.getInterfaceIndexId2());
							// The connection is left off if either end cannot be resolved from the
							// monitor model, so the two paths stay unlinked.
							if (sourceInterfaceId != null && destinationInterfaceId != null) {
								builder.setForwardingToConnection(new DirectionalFullInterDeviceInterfaceIdConnection(
										sourceInterfaceId, destinationInterfaceId));
							}
						}
					} else {
						//The second connection interface ID is the forwarding path interface ID, so add the first connection interface as the destination interface.
						final DeviceSerial forwardingToDeviceSerial = connection.getInterfaceIndexId1()
								.getDeviceSerial();
						//Only add an inter-device connection to the forwarding-to path if the other device has a forwarding entry for this MAC address.
						if (forwardingDevices.contains(forwardingToDeviceSerial)) {
							final FullInterfaceId sourceInterfaceId = getFullInterfaceId(connection.getInterfaceIndexId2());
							final FullInterfaceId destinationInterfaceId = getFullInterfaceId(connection.getInterfaceIndexId1());
							if (sourceInterfaceId != null && destinationInterfaceId != null) {
								builder.setForwardingToConnection(new DirectionalFullInterDeviceInterfaceIdConnection(
										sourceInterfaceId, destinationInterfaceId));
							}
						}
					}
				}
			}

			//Iterate over the DeviceSerial keys in the map.
			//If a forwarding-to connection exists, connect those MacForwardingPathBuilder objects.
			for (final DeviceSerial deviceSerial : deviceForwardingPathBuilderMap.keySet()) {
				final MacForwardingPath.MacForwardingPathBuilder builder = deviceForwardingPathBuilderMap
						.get(deviceSerial);

				final DirectionalFullInterDeviceInterfaceIdConnection forwardingToConnection = builder
						.getForwardingToConnection();
				if (forwardingToConnection != null) {
					final DeviceSerial forwardingFromDeviceSerial = forwardingToConnection.getDestinationInterfaceId()
							.getDeviceSerial();
					final MacForwardingPath.MacForwardingPathBuilder forwardingFromPathBuilder = deviceForwardingPathBuilderMap
							.get(forwardingFromDeviceSerial);
					if (forwardingFromPathBuilder != null) {
						final DirectionalFullInterDeviceInterfaceIdConnection forwardingFromConnection = forwardingToConnection;
						forwardingFromPathBuilder.setForwardingFromConnection(forwardingFromConnection);
					}
				}
			}

			//Iterate over the MacForwardingPathBuilder objects in the map values and add the MacForwardingPath objects to the result set.  The builders are discarded.
			for (final MacForwardingPath.MacForwardingPathBuilder builder : deviceForwardingPathBuilderMap.values()) {
				// Paths are built only after both passes, so each one carries its forwarding-to
				// and forwarding-from connections.
				macForwardingPaths.add(builder.build());
			}
		}

		return macForwardingPaths;
	}

	@Override
	public void addResolverServiceListener(final LanResolverServiceListener listener) {
		ValidationUtils.checkNull(listener);
		this.listeners.addListener(listener);
	}

	@Override
	public void removeResolverServiceListener(final LanResolverServiceListener listener) {
		ValidationUtils.checkNull(listener);
		this.listeners.removeListener(listener);
	}
}
