package com.melritix.lanet.commons.monitormodel;

import java.util.Objects;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public class HierarchyUtils {
	private HierarchyUtils () {
	}

	/**
	 * Compares the ifIndex, name, description, IP address, subnet mask, speed and MTU of two
	 * interface models.
	 *
	 * @param interaceModelInfo1 the first interface model
	 * @param interaceModelInfo2 the second interface model
	 * @return true if all compared fields are equal
	 */
	public static boolean areInterfaceModelsEqual (InterfaceModelInfo interaceModelInfo1, InterfaceModelInfo interaceModelInfo2) {
		// Neither argument may be null. ifIndex and speed are compared as primitives, the rest
		// null-safely, so two null names count as equal. Type and device serial are not compared.
		return interaceModelInfo1.getIfIndex() == interaceModelInfo2.getIfIndex()
				&& Objects.equals(interaceModelInfo1.getName(), interaceModelInfo2.getName())
				&& Objects.equals(interaceModelInfo1.getDescription(), interaceModelInfo2.getDescription())
				&& Objects.equals(interaceModelInfo1.getIpAddress(), interaceModelInfo2.getIpAddress())
				&& Objects.equals(interaceModelInfo1.getSubnetMask(), interaceModelInfo2.getSubnetMask())
				&& interaceModelInfo1.getSpeed() == interaceModelInfo2.getSpeed()
				&& Objects.equals(interaceModelInfo1.getMtu(), interaceModelInfo2.getMtu());
	}
}
