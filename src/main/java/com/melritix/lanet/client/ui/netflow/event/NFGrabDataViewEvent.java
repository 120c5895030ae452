/*
 * Carries an NFDeviceTaskReturn as a NetFlow view event, with source and type held in a wrapped
 * NFViewEvent that both overrides delegate to.
 */
package com.melritix.lanet.client.ui.netflow.event;

import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;

public class NFGrabDataViewEvent implements NFViewEventable {

  private final NFViewEvent event;
  private final NFDeviceTaskReturn taskReturn;

  public NFGrabDataViewEvent(Object source, NFViewEvents eventType, NFDeviceTaskReturn taskReturn) {
    // The NFViewEvent constructor checks source and eventType; taskReturn is not checked.
    this.event = new NFViewEvent(source, eventType);
    this.taskReturn = taskReturn;
  }

  @Override
  public NFViewEvents getType() {
    return event.getType();
  }

  @Override
  public Object getSource() {
    return event.getSource();
  }

  public NFDeviceTaskReturn getTaskReturn() {
    return taskReturn;
  }

}
