/*
 * Base Swing panel type for entering the parameters of a LAN report.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.lanet.commons.core.lan.reporting.BaseLanReportParams;

import javax.swing.JPanel;

public abstract class AbstractLanReportParamsPanel<T extends BaseLanReportParams> extends JPanel implements ILanReportParamsPanel<T> {

}
