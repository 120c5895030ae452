/*
 * Progress strip for a route refresh across several devices: a progress bar plus an optional
 * cancel button. setDeviceList gives each device a done flag, and refreshComplete sets one flag.
 * Both then recompute the bar's percentage and its "n of m" text, and hide the panel once every
 * flag is set. The flag map is only touched inside blocks synchronized on it.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.jidesoft.status.ProgressStatusBarItem;
import com.jidesoft.swing.JideButton;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JPanel;

@SuppressWarnings("unchecked")
public class RefreshRoutesProgressPanel extends JPanel {
  private ProgressStatusBarItem progressBar;
  private JideButton cancelButton;

  /**
   * Maps each device serial to its refresh-done flag; keys come only from setDeviceList, so a
   * serial listed twice becomes one entry.
   */
  private final Map<DeviceSerial, Boolean> refreshStatus = new HashMap<DeviceSerial, Boolean>();

  public RefreshRoutesProgressPanel(final Action cancelAction) {
    makeContent(cancelAction);
  }

  private void makeContent(Action cancelAction) {
    progressBar = new ProgressStatusBarItem();
    progressBar.setVisible(true);

    cancelButton = new JideButton();
    // A JPanel is visible by default, so the button shows whenever an action is supplied;
    // setCancelAction can change this later.
    cancelButton.setVisible(super.isVisible() && (cancelAction != null));
    cancelButton.setAction(cancelAction);

    // Gives the progress text the button's font so the two match.
    progressBar.setFont(cancelButton.getFont());

    GroupLayout layout = new GroupLayout(this);
    super.setLayout(layout);

    layout.setHorizontalGroup(
        layout.createSequentialGroup()
            .addComponent(progressBar)
            .addComponent(cancelButton)
    );
    layout.setVerticalGroup(
        layout.createParallelGroup()
            .addComponent(progressBar)
            .addComponent(cancelButton)
    );
  }

  public void setCancelAction(Action cancelAction) {
    cancelButton.setVisible(cancelAction != null);
    cancelButton.setAction(cancelAction);
  }

  /**
   * Sets the list of device from which we will expect a refresh complete response.
   *
   * @param devices must not be null
   * @throws IllegalArgumentException if devices is null.
   */
  public void setDeviceList(final Collection<DeviceSerial> devices) {
    if (devices == null) {
      throw new IllegalArgumentException("devices is null");
    }

    synchronized (refreshStatus) {
      refreshStatus.clear();
      for (DeviceSerial serial : devices) {
        refreshStatus.put(serial, false);
      }
    }
    updateStatus();
  }

  /**
   * Serials not in the current list are ignored, and repeated reports for the same device count
   * once.
   */
  public void refreshComplete(DeviceSerial serial) {
    synchronized (refreshStatus) {
      if (refreshStatus.containsKey(serial)) {
        refreshStatus.put(serial, true);
      }
    }
    updateStatus();
  }

  /**
   * Counts are taken under the lock, then the bar is updated outside it. With 3 devices and 1
   * done, 100 * 1 / 3 gives 33 by integer division; multiplying first avoids truncating to 0. The
   * text then reads "1 of 3".
   */
  private void updateStatus() {

    int deviceCount;
    int refreshComplete = 0;

    synchronized (refreshStatus) {
      deviceCount = refreshStatus.size();
      for (boolean status : refreshStatus.values()) {
        if (status) {
          refreshComplete++;
        }
      }
    }

    if (deviceCount > 0) {
      int percentComplete = 100 * refreshComplete / deviceCount;
      progressBar.setProgress(percentComplete);
    } else {
      progressBar.setProgress(0);
    }

    progressBar.setProgressStatus(String.format("%d of %d", refreshComplete, deviceCount));

    // An empty list counts as complete, so setDeviceList with no devices shows "0 of 0" and hides
    // the panel at once.
    if (isRefreshComplete()) {
      setVisible(false);
    }
  }

  public boolean isRefreshComplete() {
    synchronized (refreshStatus) {
      for (boolean status : refreshStatus.values()) {
        if (!status) {
          return false;
        }
      }
    }
    return true;
  }
}
