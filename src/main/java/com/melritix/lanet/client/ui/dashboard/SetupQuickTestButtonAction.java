/*
 * Swing action that opens the IP SLA quick-test dialog for one device, passing the parent window,
 * topology selection context and optional interface name. Construction only stores references, and
 * each activation forwards them unchanged to the client actions.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.actions.IpslaClientActions;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;

public class SetupQuickTestButtonAction extends AbstractAction {

   private Window parent;
   private final IpslaClientActions clientActions;
   private final DeviceSerial serial;
   private final BasicSelectionContext<Set> topologySelectionManager;
   private String interfaceName;

   /**
    * Client actions, selection context and serial are checked for null; parent and interface name
    * are not, so either may reach the dialog call as null.
    */
   public SetupQuickTestButtonAction(Window parent, IpslaClientActions clientActions, BasicSelectionContext<Set> topologySelectionManager, DeviceSerial serial, String interfaceName) {
      super(MenuStrings.IpSla.SETUP_QUICK_TEST);
      ValidationUtils.checkNull(clientActions);
      ValidationUtils.checkNull(topologySelectionManager);
      ValidationUtils.checkNull(serial);

      this.parent = parent;
      this.clientActions = clientActions;
      this.topologySelectionManager = topologySelectionManager;
      this.serial = serial;
      this.interfaceName = interfaceName;
   }

   @Override
   public void actionPerformed(ActionEvent ae) {
      clientActions.showQuickTestDialog(parent, topologySelectionManager, serial, interfaceName);
   }

}
