/*
 * Holds shared gadget constants: placeholder texts for empty device, interface and site lists, a
 * gadget icon, a maximum size and rate unit labels.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets;

import com.jidesoft.icons.IconsFactory;

import java.awt.Dimension;

import javax.swing.Icon;

public final class GadgetConstants {
  private GadgetConstants() {
    // prevent instantiation
  }

  /**
   * DeviceSettingsListener checks for and inserts this same text as a literal.
   */
  public final static String            NO_DEVICES_FOUND    = "No devices found.";
  public final static String            NO_INTERFACES_FOUND = "No interfaces found.";
  public final static String            NO_SITES            = "No sites defined.";

  /**
   * The image is loaded from a resource path resolved relative to LiveActionGadget's class.
   */
  public static final Icon       WIDGET_ICON         = IconsFactory.getImageIcon(LiveActionGadget.class,
                                                         "icons/area_chart_32x32.png");

  public static final Dimension  MAX_SIZE            = new Dimension(1000, 750);

  public static final String     BPS_LABEL           = "Bps";
  public static final String     KBPS_LABEL          = "Kbps";

}
