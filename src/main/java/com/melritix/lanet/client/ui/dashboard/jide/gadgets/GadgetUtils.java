/*
 * Static helpers for gadgets: finding a device's serial from its host name and showing a database
 * error dialog.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class GadgetUtils {
  private GadgetUtils() {
    // prevent instantiation
  }

  /**
   * Scans each serial the config manager knows and returns the first whose device info has this
   * host name, or null if none matches; deviceName must not be null.
   */
  public static DeviceSerial getDeviceSerial(ClientServices services, String deviceName) {
    DeviceSerial rv = null;
    SdfConfigManager configManager = services.getSdfConfigManager();

    for (DeviceSerial s : configManager.getDeviceSerials()) {
      DeviceInfo i = configManager.getDeviceInfo(s);

      if ((i != null) && deviceName.equals(i.getHostName())) {
        rv = s;
        break;
      }
    }

    return rv;
  }

  public static void displayErrorMsg(Exception e, JPanel panel) {
    // The exception message is appended unescaped; a null message appears as the text null.
    String msg = "<html><body>There was a problem trying to query the database:" + "<br>"
                 + "<br>" + e.getMessage() + "</body></html>";
    // The dialog is owned by the panel's enclosing JFrame, or by a default frame when there is
    // none.
    JOptionPane.showMessageDialog(SwingUtilities.getAncestorOfClass(JFrame.class, panel), msg,
                                  "Database Error", JOptionPane.ERROR_MESSAGE);
  }

}
