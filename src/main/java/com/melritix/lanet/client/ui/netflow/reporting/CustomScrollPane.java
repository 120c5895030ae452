/*
 * Provides a JScrollPane whose constructors each register a CustomMouseWheelListener built around
 * the pane itself, so each instance, whatever its view or scroll-bar policies, handles wheel
 * events through that listener.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.lanet.client.ui.CustomMouseWheelListener;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;

@SuppressWarnings("serial")
public class CustomScrollPane extends JScrollPane {
	
	public CustomScrollPane() {
		addMouseWheelListener(new CustomMouseWheelListener(this));
	}

	public CustomScrollPane(Component component) {
		super(component);
		addMouseWheelListener(new CustomMouseWheelListener(this));
	}

	public CustomScrollPane(JTable table) {
		super(table);
		addMouseWheelListener(new CustomMouseWheelListener(this));
	}

	public CustomScrollPane(JTable table, int verticalScrollBarPolicy,
			int horizontalScrollBarPolicy) {
		// The policies go straight to JScrollPane before the listener is added.
		super(table, verticalScrollBarPolicy, horizontalScrollBarPolicy);
		addMouseWheelListener(new CustomMouseWheelListener(this));
	}

	
	
}
