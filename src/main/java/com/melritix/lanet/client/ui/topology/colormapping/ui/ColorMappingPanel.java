/*
 * Base for each attribute editor that the dialog shows through its JPanel.
 */
package com.melritix.lanet.client.ui.topology.colormapping.ui;

import javax.swing.JPanel;

public abstract class ColorMappingPanel {

  abstract JPanel getPanel();

}
