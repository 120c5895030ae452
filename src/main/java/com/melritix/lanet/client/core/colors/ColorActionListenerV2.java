package com.melritix.lanet.client.core.colors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.dialogs.ProtocolColorChooser;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows a color chooser for one name, fixed at construction, and saves the chosen color for it.
 * The event source must be a Component; the chooser is placed relative to it.
 */
public class ColorActionListenerV2 implements ActionListener {

   private final ColorsService service;
   private final String name;

   public ColorActionListenerV2(ColorsService service, String name) {
      ValidationUtils.checkNull(service);
      ValidationUtils.checkEmptyString(name);
      this.service = service;
      this.name = name;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      Color color = LiveActionColorUtils.getColor(service, name);

      ProtocolColorChooser colorDialog = new ProtocolColorChooser(color, (Component) event.getSource());
      colorDialog.showMe();

      // A null color means the chooser was cancelled.
      Color returnColor = colorDialog.getColor();
      if (returnColor != null) {
         LiveActionColorUtils.saveColor(service, name, returnColor);
      }
   }
}
