/*
 * Holds the name, IP list, server address and type of a media server or camera, together with the
 * node it belongs to. Instances are built once and only read afterwards.
 */
package com.melritix.lanet.commons.core.vsom.support;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;
import java.util.List;

public class VsomDevice implements Serializable {

	public enum Type {
		MEDIA_SERVER, CAMERA;

        /**
         * Linear search over the constants, so 0 gives MEDIA_SERVER, 1 gives CAMERA, and any other
         * value, such as 2 or -1, gives null.
         */
        public static Type fromOrdinal(int ordinal) {
            for (Type type : values()) {
                if (type.ordinal() == ordinal)
                    return type;
            }
            return null;
        }
	};

	private List<String> ips;
	private String name;
	private String serverIp;
	private Type type;
	private NodeId nodeId;
	private String nodeName;

	/**
	 * Only serverIp, name, ips and type go through checkNull, so nodeId and nodeName are stored as
	 * given; the ips list is stored by reference, and getIps returns that same list.
	 */
	public VsomDevice(String serverIp, String name, List<String> ips, Type type, NodeId nodeId, String nodeName) {
		ValidationUtils.checkNull(serverIp);
		ValidationUtils.checkNull(name);
		ValidationUtils.checkNull(ips);
		ValidationUtils.checkNull(type);
		this.serverIp = serverIp;
		this.name = name;
		this.ips = ips;
		this.type = type;
		this.nodeId = nodeId;
		this.nodeName = nodeName;
	}

	public String getName() {
		return name;
	}

	public List<String> getIps() {
		return ips;
	}

	public String getServerIp() {
		return serverIp;
	}

	public Type getType() {
		return type;
	}

	public NodeId getNodeId() {
		return nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

}
