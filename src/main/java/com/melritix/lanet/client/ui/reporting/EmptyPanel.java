/*
 * Builds a white panel holding one centered HTML label that says there is nothing to show. A null
 * or empty message becomes a default text. The device's system name is added only when services
 * and serial are both given and the historical device info service has an entry for the serial. A
 * second line with the time range is added only when both dates are present.
 */
package com.melritix.lanet.client.ui.reporting;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Represents an empty panel that has a centered label.
 */
public class EmptyPanel extends JPanel {

  public EmptyPanel(ClientServices services, String message, DeviceSerial serial, Date start, Date end, Dimension minimumSize) {
    if (message == null || message.isEmpty()) {
      message = "No data to display";
    }

    // HTML lets the label center its text and break onto a second line with br.
    String msg = "<html><center>" + message;
    if (services != null && serial != null && services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(serial)) {
      HistoricalDeviceInfo2 info = services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(serial);
      msg += " for " + info.getDeviceSystemName();
    }

    if (start != null && end != null) {
      msg += "<br>from " + ReportHeader.getTimeRange(start, end);
    }

    msg += ".</center></html>";

    JLabel textLabel = new JLabel(msg, SwingConstants.CENTER);
    textLabel.setFont(ReportViewConstants.CHART_LABEL_FONT);
    textLabel.setOpaque(false);
    // A single grid cell with no weights; GridBagLayout centers the cell within the panel.
    GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
       GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
    setLayout(new GridBagLayout());
    add(textLabel, constraints);
    setBackground(Color.WHITE);
    // A null size keeps the layout's default minimum.
    if (minimumSize != null) {
      setMinimumSize(minimumSize);
    }
  }
}
