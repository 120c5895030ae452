/*
 * Swing action that toggles the IP SLA responder on a router identified by serial and name,
 * passing the work to the client actions each time it fires.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.actions.IpslaClientActions;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SetupResponderButtonAction extends AbstractAction {

   private final IpslaClientActions clientActions;
   private final DeviceSerial serial;
   private final String routerName;

   public SetupResponderButtonAction(IpslaClientActions clientActions, DeviceSerial serial, String routerName) {
      super(MenuStrings.IpSla.SETUP_RESPONDER);
      ValidationUtils.checkNull(clientActions);
      ValidationUtils.checkNull(serial);
      ValidationUtils.checkNull(routerName);

      this.clientActions = clientActions;
      this.serial = serial;
      this.routerName = routerName;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // This action holds no parent window, so null goes in the first argument, where the other
      // dashboard actions pass their parent window.
      clientActions.handleToggleResponder(null, serial, routerName);
   }
}
