/*
 * Swing action that asks the client services' QoS actions to restore the autosaved QoS snapshot
 * for one device, relative to a parent window. The button label is fixed when the action is built
 * from the optional restore info, which is not kept afterwards.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RevertQosConfigButtonAction extends AbstractAction {
   
   private final Window parent;
   private final ClientServices services;
   private final DeviceSerial serial;
   
   public RevertQosConfigButtonAction(Window parent, ClientServices services, DeviceSerial serial,
      RestoreInfo restoreInfo) {      
      super(getName(restoreInfo));
      ValidationUtils.checkNull(services);
      ValidationUtils.checkNull(serial);

      this.parent = parent;
      this.services = services;
      this.serial = serial;
   }
   
   /**
    * A null restore info gives the plain revert label; otherwise the username is appended, so
    * username "admin" yields the revert label followed by " by user 'admin'".
    */
   private static String getName(RestoreInfo restoreInfo) {
      return (restoreInfo != null ? String.format("%s by user '%s'", MenuStrings.Qos.REVERT_QOS_CONFIG, restoreInfo.getUsername()) : MenuStrings.Qos.REVERT_QOS_CONFIG);
   }
   
   @Override
   public void actionPerformed(ActionEvent e) {
      services.getQoSClientActions().handleRestoreAutosaveQosSnapshot(parent, serial);
   }
   
}
