/*
 * Gadget palette that lays its gadget buttons out in a flow and trims the description panel down
 * to its add and done buttons.
 */
package com.melritix.lanet.client.ui.dashboard.jide;

import com.jidesoft.dashboard.DashboardTabbedPane;
import com.jidesoft.dashboard.Gadget;
import com.jidesoft.dashboard.GadgetManager;
import com.jidesoft.dashboard.GadgetPalette;
import com.jidesoft.dashboard.GadgetPaletteInstaller;
import com.jidesoft.swing.JideButton;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

/**
 * Custom Dashboard Gadget Palette.
 */
public class CustomGadgetPalette extends GadgetPalette {
	private static final long serialVersionUID = 1L;

	public CustomGadgetPalette(final DashboardTabbedPane dashboardTabbedPane, final GadgetManager gadgetManager, final GadgetPaletteInstaller gadgetPaletteInstaller) {
		super(gadgetManager, gadgetPaletteInstaller);
		setButtonLayout(new FlowLayout());
	}

	@Override
	public AbstractButton createButton(final Gadget gadget) {
		JideButton button = (JideButton) super.createButton(gadget);
		return button;
	}

	/**
	 * Takes the components at positions 2 and 3 of the stock panel, which must be JideButtons, and
	 * moves them into a new panel. Adding them reparents them, and the rest of the stock panel is
	 * discarded.
	 */
	@Override
	protected JPanel createDescriptionPanel(final Component component) {
		JPanel descriptionPanel = super.createDescriptionPanel(component);
		JideButton addButton = (JideButton) descriptionPanel.getComponent(2);
		JideButton doneButton = (JideButton) descriptionPanel.getComponent(3);
		JPanel panel = new JPanel();
		panel.add(addButton);
		panel.add(doneButton);
		return panel;
	}
}
