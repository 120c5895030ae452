/*
 * Checks that deep-copying an interface node keeps its status, using CRITICAL as the value set
 * before copying.
 */
package com.melritix.lanet.commons.monitormodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.domain.QosNodeStatus;

import org.junit.jupiter.api.Test;

class InterfaceNodeTest {

	@Test
	void deepCopyKeepsTheStatus() {
		InterfaceNode node = new InterfaceNode();
		node.setStatus(QosNodeStatus.CRITICAL);

		InterfaceNode copy = node.deepCopy();

		// equals compares the status
		assertEquals(node, copy);
	}
}
