/*
 * Turns one spanning-tree change into a readable alert line, or null when no alert text applies.
 * The public method switches on the change type and casts the untyped old and new values to the
 * type that case expects. It reduces each value to a display string and passes both to
 * getDescription, which supplies the shared wording. Where an interface id is known, the
 * abbreviated interface name or the host name is used; otherwise the text falls back to STP port
 * numbers or dashed bridge ids.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.lan.StpChange;
import com.melritix.lanet.commons.core.lan.StpChangeType;
import com.melritix.lanet.commons.core.lan.StpConnection;
import com.melritix.lanet.commons.core.lan.StpPortState;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInterfaceId;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.lan.BridgePortId;
import com.melritix.lanet.commons.domain.lan.MacAddress;

public class SpanningTreeTopologyAlertUtil {


	/**
	 * The casts in each case rely on the change type matching the runtime class of getOldValue and
	 * getNewValue, and a mismatch raises ClassCastException. Change types without a case fall to
	 * default and yield null.
	 */
	public static String generateAlertDescription(StpChange<?> change) {
		StpChangeType changeType = change.getChangeType();
		switch (changeType) {
			case BRIDGE_ID_PRIORITY: {
				BridgeId oldBridgeIdValue = (BridgeId) change.getOldValue();
				BridgeId newBridgeIdValue = (BridgeId) change.getNewValue();
				// Only the raw priority is shown, so an old priority of 32768 and a new one of
				// 4096 give "Change from 32768 to 4096.".
				String oldDisplayValue = String.valueOf(oldBridgeIdValue.getRawPriority());
				String newDisplayValue = String.valueOf(newBridgeIdValue.getRawPriority());
				return getDescription(oldDisplayValue, newDisplayValue);
			}
			case BRIDGE_ID_MAC: {
				BridgeId oldBridgeIdValue = (BridgeId) change.getOldValue();
				BridgeId newBridgeIdValue = (BridgeId) change.getNewValue();
				return getDescription(oldBridgeIdValue.getMacAddress().format(MacAddress.Format.DASH),
					newBridgeIdValue.getMacAddress().format(MacAddress.Format.DASH));
			}
			case ROOT_PORT: {
				StpConnection oldRootConnection = (StpConnection) change.getOldValue();
				// Only this case allows a missing old or new root connection and shows "none" for
				// it, so a root port gained from nothing reads "Change from none to ...".
				String oldInterfaceName = "none";
				if(oldRootConnection != null) {
					DeviceInterfaceId deviceInterfaceId = oldRootConnection.getSource().getSecond();
					oldInterfaceName = (deviceInterfaceId != null) ? deviceInterfaceId.getInterfaceId().getAbbreviatedInterfaceName() : "STP port #" + oldRootConnection.getSource()
						.getFirst().getPortNumber();
				}
				StpConnection newRootConnection = (StpConnection) change.getNewValue();
				String newInterfaceName = "none";
				if(newRootConnection != null) {
					DeviceInterfaceId deviceInterfaceId = newRootConnection.getSource().getSecond();
					newInterfaceName = (deviceInterfaceId != null) ? deviceInterfaceId.getInterfaceId().getAbbreviatedInterfaceName() : "STP port #" + newRootConnection.getSource()
						.getFirst().getPortNumber();
				}
				return getDescription(oldInterfaceName, newInterfaceName);
			}
			case ROOT_BRIDGE: {
				// Unchecked cast: the value is expected to pair a bridge id with an optional
				// device id. The host name is used when the device id is present, and the dashed
				// bridge id otherwise.
				final Pair<BridgeId, DeviceId> oldValuePair = (Pair<BridgeId, DeviceId>) change.getOldValue();
				final BridgeId oldValue = oldValuePair.getFirst();
				final DeviceId oldDeviceId = oldValuePair.getSecond();
				final Pair<BridgeId, DeviceId> newValuePair = (Pair<BridgeId, DeviceId>) change.getNewValue();
				final BridgeId newValue = newValuePair.getFirst();
				final DeviceId newDeviceId = newValuePair.getSecond();

				final String oldDevice = oldDeviceId != null ? oldDeviceId.getHostName() : oldValue.format(BridgeId.Format.DASH);
				final String newDevice = newDeviceId != null ? newDeviceId.getHostName() : newValue.format(BridgeId.Format.DASH);
				return getDescription(oldDevice, newDevice);
			}
			// Reads the destination side of each connection, whereas ROOT_PORT and PORT_STATE read
			// the source side. With an interface id the text is "<interface> on <host>"; without
			// one it is the STP port number and the dashed bridge id.
			case DESIGNATED_PORT_ID: {
				StpConnection oldRootConnection = (StpConnection) change.getOldValue();
				BridgePortId oldDesignatedPortId = oldRootConnection.getDestination().getFirst();
				StpConnection newRootConnection = (StpConnection) change.getNewValue();
				BridgePortId newDesignatedPortId = newRootConnection.getDestination().getFirst();
				DeviceInterfaceId oldDesignatedIfId = oldRootConnection.getDestination().getSecond();
				DeviceInterfaceId newDesignatedIfId = newRootConnection.getDestination().getSecond();
				String oldId = oldDesignatedIfId != null ? oldDesignatedIfId.getInterfaceId().getAbbreviatedInterfaceName() + " on " +
						oldDesignatedIfId.getDeviceHostName() : "STP Port #" + oldDesignatedPortId.getPortNumber() + " on bridge " +
						oldDesignatedPortId.getBridgeId().format(BridgeId.Format.DASH);
				String newId = newDesignatedIfId != null ? newDesignatedIfId.getInterfaceId().getAbbreviatedInterfaceName() + " on " +
						newDesignatedIfId.getDeviceHostName() : "STP Port #" + newDesignatedPortId.getPortNumber() + " on bridge " +
						newDesignatedPortId.getBridgeId().format(BridgeId.Format.DASH);
				return getDescription(oldId, newId);
			}
			case PORT_STATE: {
				StpConnection oldRootConnection = (StpConnection) change.getOldValue();
				StpConnection newRootConnection = (StpConnection) change.getNewValue();
				StpPortState oldPortState = oldRootConnection.getSourceState();
				StpPortState newPortState = newRootConnection.getSourceState();
				/* No alert for a new Listening or Learning state; an old Listening or Learning
				 * state going to Forwarding is reported as Blocking */
				if (newPortState == StpPortState.LISTENING || newPortState == StpPortState.LEARNING) {
					return null;
				} else if ((oldPortState == StpPortState.LISTENING || oldPortState == StpPortState.LEARNING) && newPortState == StpPortState.FORWARDING) {
					oldPortState = StpPortState.BLOCKING;
				}
				// The port name always comes from the new connection and goes before the change
				// text, separated by "; ".
				BridgePortId sourceBridgePort = newRootConnection.getSource().getFirst();
				DeviceInterfaceId deviceIfId = newRootConnection.getSource().getSecond();
				String portName = deviceIfId != null ? deviceIfId.getInterfaceId().getAbbreviatedInterfaceName() : "STP port #" + sourceBridgePort.getPortNumber();
				return portName + "; " + getDescription(oldPortState.getDisplayName(), newPortState.getDisplayName());
			}

			default:
				return null;
		}
	}

	/**
	 * Shared formatter; for example, ("1", "2") gives "Change from 1 to 2.".
	 */
	private static String getDescription(String oldValue, String newValue) {
		return  "Change from " + oldValue + " to " + newValue + ".";
	}
}
