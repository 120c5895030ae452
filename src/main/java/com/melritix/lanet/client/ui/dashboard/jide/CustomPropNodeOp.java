/*
 * Looks up one stored setting for a gadget in a property tree, finding the gadget's entry by the
 * value of its gadgetName.
 */
package com.melritix.lanet.client.ui.dashboard.jide;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.CollapsiblePaneGadget;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Custom prop node operation.
 */
public class CustomPropNodeOp implements PropNodeOp<String> {
	private static final Logger LOGGER = LogManager.getLogger();
	private final CollapsiblePaneGadget gadget;
	private final String setting;

	public CustomPropNodeOp(final CollapsiblePaneGadget gadget, final String setting) {
		this.gadget = gadget;
		this.setting = setting;
	}

	@Override
	public String perform(final PropNode props) {
		PropNode panelNode = null;
		// Stops at the first child whose gadgetName matches. A child without a gadgetName aborts
		// the whole search with an empty string, even if a later child would match.
		for(PropNode node: props.getChildren()) {
			try {
				if(node.getString("gadgetName").equals(this.gadget.getGadgetName())) {
					panelNode = node;
				} else {
					continue;
				}
			} catch (NoSuchObjectException ex) {
				LOGGER.error(ex.getMessage(), ex);
				return "";
			}
			break;
		}
		if(panelNode == null) {
			// No stored entry for this gadget: null, so the caller keeps the gadget's defaults.
			return null;
		}
		// A matched entry that lacks the requested setting also yields an empty string, which is
		// distinct from the null returned when no entry matches.
		try {
			return panelNode.getString(this.setting);
		} catch (NoSuchObjectException ex) {
			LOGGER.warn(ex.getMessage());
			return "";
		}
	}
}
