/*
 * Carries a source string and a list of node ids for data-management commands. Every constructor
 * rejects a null source and builds its own ArrayList of ids, and getNodeIds hands that list back.
 * Device serials are not supported: getDeviceSerials throws UnsupportedOperationException, so
 * callers must address nodes by id.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeNodeRequest;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.pubsub.CommandRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic data management request addressed to a list of nodes.
 */
public class DataManagementRequest implements CommandRequest, NodeNodeRequest {

  private final String source;
  private final List<NodeId> nodeIds;
  
  public DataManagementRequest(String source) {
    // validation
    ValidationUtils.checkNull(source);
    
    // assign
    this.source = source;
    this.nodeIds = new ArrayList<NodeId>();
  }

  public DataManagementRequest(String source, NodeId nodeId) {
    // validation
    ValidationUtils.checkNull(source);

    // assign
    this.source = source;
    this.nodeIds = new ArrayList<NodeId>();
    // The single id is added without a check, so a null id becomes a list element.
    this.nodeIds.add(nodeId);
  }

  public DataManagementRequest(String source, List<NodeId> nodeIds) {
    // validation
    ValidationUtils.checkNull(source);

    // assign
    this.source = source;
    this.nodeIds = new ArrayList<NodeId>();
    // Copies the caller's ids into the new list. A null list makes addAll throw
    // NullPointerException.
    this.nodeIds.addAll(nodeIds);
  }

  @Override
  public String getSource() {
    return source;
  }

  @Override
	public List<NodeId> getNodeIds() {
		// Returns the internal list itself, so changes made through it alter this request.
		return nodeIds;
	}

  @Override
  public List<DeviceSerial> getDeviceSerials() {
    throw new UnsupportedOperationException("Unsupported. Use getNodeIds() instead.");
  }
}
