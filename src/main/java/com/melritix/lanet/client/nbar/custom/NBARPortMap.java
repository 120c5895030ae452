package com.melritix.lanet.client.nbar.custom;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;
import com.melritix.lanet.commons.nbar.custom.PortMapInfo;
import com.melritix.lanet.commons.nbar.custom.PortRange;

import java.util.ArrayList;
import java.util.List;

public class NBARPortMap {

	public static final int MIN_PORT_NUMBER = 1;
	public static final int MAX_PORT_NUMBER = 65535;

	public static final int MAX_DIFFERENCE = 1000;

	private static final int PROTOCOL_MAX_COUNT = 127;

	private final DeviceSerial deviceSerial;
	private final ArrayList<PortMapInfo> builtInProtocolPortMappings;
	private final ArrayList<PortMapInfo> customProtocolPortMappings;
	private ConfigModel configModel;
	private final ConfigModelCache configModelCache;

	public NBARPortMap(ConfigModelCache configModelCache, DeviceSerial deviceSerial) {
		if (deviceSerial == null) {
			throw new IllegalArgumentException("deviceSerial is null");
		}
		if (configModelCache == null) {
			throw new IllegalArgumentException("configModelCache is null");
		}

		this.deviceSerial = deviceSerial;
		this.configModelCache = configModelCache;

		builtInProtocolPortMappings = new ArrayList<PortMapInfo>();
		customProtocolPortMappings = new ArrayList<PortMapInfo>();
	}

	public void refreshProtocolPortMapping() throws ConfigException, ConnectionUnavailableException {
		configModel = ConfigModelCacheUtils.loadConfigModel(configModelCache, deviceSerial, false);
		final List<NbarProtocol> nbarProtocols = configModel.getNbarProtocols();

		builtInProtocolPortMappings.clear();
		customProtocolPortMappings.clear();

		for (final NbarProtocol nbarProtocol : nbarProtocols) {
			// Process the tcp side
			if (nbarProtocol.getTcpSettings() != null || !nbarProtocol.getRemappedTcpPorts().isEmpty()) {
				final ArrayList<PortRange> ports = new ArrayList<PortRange>();
				final NbarProtocolEntry tcpSettings = nbarProtocol.getTcpSettings();
				if (tcpSettings != null) {
					for (final Integer port : tcpSettings.getPorts()) {
						ports.add(new PortRange(port));
					}
					for (final int remappedTcp : nbarProtocol.getRemappedTcpPorts()) {
						ports.add(new PortRange(remappedTcp));
					}
					if (tcpSettings.getPortRange() != null) {
						ports.add(new PortRange(tcpSettings.getPortRange().getFrom(), tcpSettings.getPortRange().getTo()));
					}
				} else if (!nbarProtocol.getRemappedTcpPorts().isEmpty()) {
					for (final int remappedTcp : nbarProtocol.getRemappedTcpPorts()) {
						ports.add(new PortRange(remappedTcp));
					}
				}
				boolean remapped = false;
				if (!nbarProtocol.getRemappedTcpPorts().isEmpty()) {
					remapped = true;
				}
				final PortMapInfo newPortMap = new PortMapInfo(nbarProtocol.getName(), StandardIpProtocol.TCP, ports, remapped);
				if (newPortMap != null) {
					switch (nbarProtocol.getType()) {
						case BUILT_IN_PREDEFINED :
							builtInProtocolPortMappings.add(newPortMap);
							break;
						case BUILT_IN_CUSTOM :
							customProtocolPortMappings.add(newPortMap);
							break;
						case USER_DEFINED :
							customProtocolPortMappings.add(newPortMap);
							break;
					}
				}
			}

			// Now process the udp side
			if (!(nbarProtocol.getUdpSettings() == null && nbarProtocol.getRemappedUdpPorts().isEmpty())) {
				final ArrayList<PortRange> ports = new ArrayList<PortRange>();
				final NbarProtocolEntry udpSettings = nbarProtocol.getUdpSettings();
				if (udpSettings != null) {
					for (final Integer port : udpSettings.getPorts()) {
						ports.add(new PortRange(port));
					}
					for (final int remappedUdp : nbarProtocol.getRemappedUdpPorts()) {
						ports.add(new PortRange(remappedUdp));
					}
					if (udpSettings.getPortRange() != null) {
						ports.add(new PortRange(udpSettings.getPortRange().getFrom(), udpSettings.getPortRange().getTo()));
					}
				} else if (!nbarProtocol.getRemappedUdpPorts().isEmpty()) {
					for (final int remappedUdp : nbarProtocol.getRemappedUdpPorts()) {
						ports.add(new PortRange(remappedUdp));
					}
				}
				boolean remapped = false;
				if (!nbarProtocol.getRemappedUdpPorts().isEmpty()) {
					remapped = true;
				}
				final PortMapInfo newPortMap = new PortMapInfo(nbarProtocol.getName(), StandardIpProtocol.UDP, ports, remapped);
				if (newPortMap != null) {
					if (newPortMap.getProtocolName().contains("custom-")) {
						customProtocolPortMappings.add(newPortMap);
					} else {
						switch (nbarProtocol.getType()) {
							case BUILT_IN_PREDEFINED :
								builtInProtocolPortMappings.add(newPortMap);
								break;
							case USER_DEFINED :
								customProtocolPortMappings.add(newPortMap);
								break;
						}
					}
				}
			}
		}
	}

	public DeviceSerial getDeviceSerial() {
		return deviceSerial;
	}

	public ArrayList<PortMapInfo> getBuiltInProtocolPortMappings() {
		return builtInProtocolPortMappings;
	}

	public ArrayList<PortMapInfo> getCustomProtocolPortMappings() {
		return customProtocolPortMappings;
	}

	public static int getProtocolMaxCount() {
		return PROTOCOL_MAX_COUNT;
	}

	public List<String> getProtocolList() {

		final List<String> protocolList = new ArrayList<String>();

		if (configModel == null) {
			return protocolList;
		}

		protocolList.addAll(configModel.getNbarProtocolNames());

		return protocolList;
	}

	public ConfigModel getConfigModel() {
		return configModel;
	}

}
