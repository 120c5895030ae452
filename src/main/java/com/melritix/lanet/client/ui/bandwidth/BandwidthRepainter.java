/*
 * Turns bandwidth events into repaints of a topology component. With no device serial every event
 * triggers a repaint; with one, only events that carry a bandwidth entry for that serial do. Each
 * repaint becomes a task that posts the repaint to the Swing event thread and then sleeps ten
 * seconds. The task runs on a serial executor owned by this listener, so the pause holds that
 * executor and not the caller's thread.
 */
package com.melritix.lanet.client.ui.bandwidth;

import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.lanet.client.ui.topology.TopologyRepaintable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.DeviceBandwidthDto;
import com.melritix.lanet.remote.service.bandwidth.BandwidthEvent;
import com.melritix.lanet.remote.service.bandwidth.BandwidthListener;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BandwidthRepainter implements BandwidthListener {

  private static final Logger LOGGER = LogManager.getLogger();
  private final SerialExecutor repaintDelayExecutor;
  private final TopologyRepaintable component;
  private final DeviceSerial deviceSerial;

  public BandwidthRepainter(TopologyRepaintable component) {
    this(component, null);
  }

  /**
   * The component is required, but the device serial may be null, which means every event causes a
   * repaint.
   */
  public BandwidthRepainter(TopologyRepaintable component, DeviceSerial deviceSerial) {
    if (component == null) {
      throw new IllegalArgumentException("component is null");
    }

    repaintDelayExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + " repaint delay executor");
    this.component = component;
    this.deviceSerial = deviceSerial;
  }

  @Override
  public void bandwidthEvent(BandwidthEvent bandwidthEvent) {
    // repaint requested for specific device
    if (deviceSerial != null) {
      boolean repaint = false;
      // The loop stops at the first entry whose serial matches, and an event with no entries
      // causes no repaint.
      for (DeviceBandwidthDto deviceBandwidthDto : bandwidthEvent.getBandwidthDtos()) {
        if (deviceBandwidthDto.getDeviceSerial().equals(deviceSerial)) {
          repaint = true;
          break;
        }
      }

      if (repaint) {
        repaint();
      }
    } else {
      repaint();
    }
  }

  private Runnable createRepaintDelayTask() {
    final Runnable repaintRunnable = new Runnable() {
      @Override
      public void run() {
        component.repaint();
      }
    };

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // invokeLater only queues the repaint, so the 10 * 1000 ms = 10 second sleep starts at
        // once on the executor's thread; an interrupt just ends the pause early.
        SwingUtilities.invokeLater(repaintRunnable);
        try {
          Thread.sleep(10 * 1000);
        } catch (InterruptedException e) {
          // ignore
        }
      }
    };

    return runnable;
  }

  private void repaint() {
    Runnable runnable = createRepaintDelayTask();
    repaintDelayExecutor.execute(runnable);
  }
}
