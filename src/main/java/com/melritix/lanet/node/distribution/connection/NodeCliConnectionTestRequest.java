package com.melritix.lanet.node.distribution.connection;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeNodeRequest;
import com.melritix.lanet.commons.node.NodeId;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Test CLI connection request object
 */
@Immutable
public class NodeCliConnectionTestRequest implements NodeNodeRequest
{
	/**
	 * Each list holds exactly one element fixed at construction; singletonList makes them
	 * unmodifiable, so the getters return them directly.
	 */
	private final List<DeviceSerial> deviceSerials;
	private final List<NodeId> nodeIds;
	private final CliConnectionInfo cliInfo;
	/**
	 * Constructs a CLI request
	 * @param deviceSerial Device serial of targeted device
	 * @param nodeId Node ID to run the connection test
	 * @param cliInfo Cli access information
	 */
	public NodeCliConnectionTestRequest(DeviceSerial deviceSerial, NodeId nodeId, CliConnectionInfo cliInfo)
	{
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(nodeId);
		ValidationUtils.checkNull(cliInfo);
		deviceSerials = Collections.singletonList(deviceSerial);
		nodeIds = Collections.singletonList(nodeId);
		this.cliInfo = cliInfo;
	}
	
	@Override
	public List<NodeId> getNodeIds()
	{
		return nodeIds;
	}
	
	@Override
	public List<DeviceSerial> getDeviceSerials()
	{
		return deviceSerials;
	}
	
	/**
	 * Gets the connection info of this request
	 * @return connection info
	 */
	public CliConnectionInfo getCliConnectionInfo()
	{
		return cliInfo;
	}
}
