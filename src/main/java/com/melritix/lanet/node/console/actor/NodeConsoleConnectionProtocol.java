package com.melritix.lanet.node.console.actor;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.msg.BasicMsg;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.BasicResponseMsg;

/**
 * Messages used when a node admin connects to a node.
 */
public final class NodeConsoleConnectionProtocol {
	
	/**
	 * Sent by a node admin to connect to a node.  The node will respond with NodeConsoleConnectedMsg (if successful) or 
	 * ConnectNodeConsoleFailedMsg (if unsuccessful).
	 */
	public static final class ConnectNodeConsoleMsg extends BasicRequestMsg {
		
		/**
		 * Not validated; may be null.
		 */
		private final String appVersion;
		
		public ConnectNodeConsoleMsg(int msgId, String appVersion) {
			super(msgId);
			this.appVersion = appVersion;
		}
		
		public String getAppVersion() {
			return appVersion;
		}
	}
	
	
	/**
	 * Asks the node console to reconnect to the node.
	 */
	public static final class InitiateReconnectNodeConsoleMsg extends BasicMsg {
		public InitiateReconnectNodeConsoleMsg(int msgId) {
			super(msgId);
		}
	}
	
	
	/**
	 * Sent by the node in response to a ConnectNodeConsoleMsg when it fails. isTransientFailure will be true
	 * if a retry will likely be successful, and it will be false otherwise.
	 */
	public static final class ConnectNodeConsoleFailedMsg extends BasicResponseMsg {
		
		private final String reason;
		/**
		 * Set only in the constructor.
		 */
		private boolean transientFailure;
		
		public ConnectNodeConsoleFailedMsg(int msgId, int requestId, String reason, boolean transientFailure) {
			super(msgId, requestId);
			// A failure must always carry a reason; a null reason is rejected at construction.
			if (reason == null) {
				throw new IllegalArgumentException("reason is null");
			}
			this.reason = reason;
			this.transientFailure = transientFailure;
		}
		
		public String getReason() {
			return reason;
		}
		
		public boolean isTransientFailure() {
			return transientFailure;
		}
	}
	
	/**
	 * Sent by the node in response to a ConnectNodeConsoleMsg when it succeeds
	 */
	public static final class NodeConsoleConnectedMsg extends BasicResponseMsg {
		
		private final NodeId nodeId;
		/**
		 * May be null; only nodeId is required.
		 */
		private final String nodeName;
		
		public NodeConsoleConnectedMsg(int msgId, int requestId, NodeId nodeId, String nodeName) {
			super(msgId, requestId);
			if (nodeId == null) {
				throw new IllegalArgumentException("nodeId cannot be null");
			}
			this.nodeId = nodeId;
			this.nodeName = nodeName;
		}
		
		public NodeId getNodeId() {
			return nodeId;
		}
		
		public String getNodeName() {
			return nodeName;
		}
	}
	
	/**
	 * Sent by a node admin to reset the Node Admin's password
	 */
	public static final class ResetAdminPasswordMsg extends BasicMsg {
		
		private final String userName;
		/**
		 * Both must be non-empty. This is checked at construction, so an invalid message cannot be
		 * built.
		 */
		private final String password;
		
		public ResetAdminPasswordMsg(int msgId, String userName, String password) {
			super(msgId);
			ValidationUtils.checkEmptyString(userName);
			ValidationUtils.checkEmptyString(password);
			this.userName = userName;
			this.password = password;
		}
		
		public String getUserName() {
			return userName;
		}

		public String getPassword() {
			return password;
		}

	}
}
