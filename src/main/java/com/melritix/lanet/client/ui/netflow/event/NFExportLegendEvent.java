/*
 * Requests a legend export for one flow direction to a given file, wrapping an NFViewEvent for
 * source and type instead of extending it.
 */
package com.melritix.lanet.client.ui.netflow.event;

import com.melritix.lanet.commons.core.netflow.NFFlowInterface;

import java.io.File;

public class NFExportLegendEvent implements NFViewEventable {

  private final NFViewEvent event;
  private final NFFlowInterface direction;
  private final File outputFile;

  public NFExportLegendEvent(Object source, NFViewEvents eventType, NFFlowInterface direction, File outputFile) {
    // Building the NFViewEvent here is what puts source and eventType through checkNull; direction
    // and outputFile are stored as given.
    this.event = new NFViewEvent(source, eventType);
    this.direction = direction;
    this.outputFile = outputFile;
  }

  @Override
  public Object getSource() {
    return event.getSource();
  }

  @Override
  public NFViewEvents getType() {
    return event.getType();
  }

  public File getOutputFile() {
    return outputFile;
  }

  public NFFlowInterface getDirection() {
    return direction;
  }

}
