/*
 * Base Swing panel type for showing the results of a LAN report.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.lanet.commons.core.lan.LanJobResult;

import javax.swing.JPanel;

public abstract class AbstractLanReportResultsPanel<T extends LanJobResult> extends JPanel implements ILanReportResultsPanel<T> {

}
