/*
 * Ends the whole process with exit status 0 when triggered.
 */
package com.melritix.lanet.server.management.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ExitAction implements ActionListener {
	@Override
	public void actionPerformed(ActionEvent e) {
		System.exit(0);
	}
}
