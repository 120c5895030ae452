package com.melritix.lanet.client.ui.actions;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.dialogs.ProtocolColorChooser;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An implementation of an ActionListener used to display a color chooser.  The
 * protocol name must be set using the <b>setProtocolName()</b> method for this
 * class to function properly.
 * <p>
 * This class was made for interface controls where a color chooser dialog should be displayed.
 * </p>
 *
 */
public class ColorActionListener implements ActionListener {

   // Instance variables --------------------------------------------------------------------
   private String protocol = "";
   /**
    * Fixed at construction; every lookup and save goes through this service.
    */
   private final ColorsService service;

   // Constructors --------------------------------------------------------------------------
   /**
    * Constructor.
    * @param service The colors service
    */
   public ColorActionListener(ColorsService service) {
      // A null service is rejected here rather than at the first click.
      ValidationUtils.checkNull(service);
      this.service = service;
   }

   // Implemented methods -------------------------------------------------------------------
   @Override
   public void actionPerformed(ActionEvent event) {

      // If no protocol was defined then there is nothing to do... just exit
      if (protocol.isEmpty())
         return;

      // Reached only once setProtocolName has stored a name. Until then protocol is "" and clicks
      // do nothing.
      Color color = LiveActionColorUtils.getColor(service, protocol);
      // The event source is cast to Component, so this listener must be attached to AWT or Swing
      // components. Any other source throws ClassCastException.
      Color returnColor = null;

      // Display color chooser
      ProtocolColorChooser colorDialog = new ProtocolColorChooser(color, (Component) event.getSource());
      colorDialog.showMe();

      // Get the color
      returnColor = colorDialog.getColor();

      // Save the color if not null
      if (returnColor != null)
         LiveActionColorUtils.saveColor(service, protocol, returnColor);

   }

   /**
    * Sets the name of the protocol.  This parameter must be set for this class
    * to function properly.
    * @param protocolName the protocol name
    */
   public void setProtocolName(String protocolName) {
      // protocol is replaced only after checkEmptyString returns for the new name.
      ValidationUtils.checkEmptyString(protocolName);
      protocol = protocolName;
   }
}
