/*
 * Shows a modal welcome window and, once it closes, may start device discovery. WelcomePanel gets
 * this dialog and a shared MutableBoolean; its discover button sets the flag and hides the dialog,
 * which lets showDialog continue.
 */
package com.melritix.lanet.client.main.tutorial;

import com.melritix.commons.lang.MutableBoolean;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.LiveActionDockingFrame;
import com.melritix.lanet.commons.core.user.Capability;

import javax.swing.JDialog;

@SuppressWarnings("serial")
public class WelcomeDialog extends JDialog
{

   /**
    * Private constructor, so instances are created only through showDialog.
    */
   private WelcomeDialog(LiveActionDockingFrame mainFrame, MutableBoolean shouldDiscoverDevices)
   {
      super(mainFrame);
      WelcomePanel panel = new WelcomePanel(this, shouldDiscoverDevices);
      add(panel);
   }


   /**
    * The flag is read only after setVisible returns, because the modal dialog blocks until hidden.
    * Discovery runs only if the user chose it and holds both the DISCOVER_DEVICE and
    * ADD_EDIT_REMOVE_DEVICE capabilities. Closing the window any other way leaves the flag false.
    */
   public static void showDialog(LiveActionDockingFrame mainFrame, ClientServices services)
   {
      MutableBoolean shouldDiscoverDevices = new MutableBoolean(false);
      WelcomeDialog welcomeDialog = new WelcomeDialog(mainFrame, shouldDiscoverDevices);
      welcomeDialog.setTitle("Welcome to Acme Monitor");
      welcomeDialog.setModal(true);
      welcomeDialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      welcomeDialog.pack();
      welcomeDialog.setLocationRelativeTo(mainFrame);
      welcomeDialog.setVisible(true);
      // after dialog closes, continue if should run
      if (shouldDiscoverDevices.get() && services.getCurrentUserManager()
            .hasCapabilities(new Capability[] { Capability.DISCOVER_DEVICE, Capability.ADD_EDIT_REMOVE_DEVICE }))
      {
         services.getAddDeviceClientActions().handleDeviceDiscovery(mainFrame, services, mainFrame.getStatusBarProxy());
      }
   }

}
