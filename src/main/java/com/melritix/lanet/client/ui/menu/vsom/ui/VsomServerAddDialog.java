/*
 * Hosts the panel for entering a new server in a window that blocks input to the rest of its
 * owner's document while it is open. The title-bar close button and the Escape key both go through
 * close(), which closes the panel first and then disposes this dialog. The panel's own OK and
 * Cancel buttons dispose this dialog directly, because the panel holds it as its parent window.
 */
package com.melritix.lanet.client.ui.menu.vsom.ui;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.util.ApplyKeyListener;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VsomServerAddDialog extends JDialog {
  private static final Logger LOGGER = LogManager.getLogger();

  private VsomServerAddPanel panel;


  /**
   * Create the dialog.
   */
  public VsomServerAddDialog(Window parentWindow, ClientServices clientServices) {
    super(parentWindow, Dialog.ModalityType.DOCUMENT_MODAL);
    String title = "Add Server";
    setTitle(title);
    setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png")
            .getImage());
    panel = new VsomServerAddPanel(this, clientServices);
    getContentPane().add(panel);

    // The minimum is set before pack() so that packing enlarges the window to at least 400 by 200
    // if the preferred size is smaller. Centering follows pack() because it depends on the final
    // size.
    setMinimumSize(new Dimension(400, 200));
    pack();
    UiUtils.centerWindow(this);

    // Key events go to the focused component, so the listener is registered on every child as
    // well. That way Escape works wherever focus is.
    EscKeyListener keyListener = new EscKeyListener();
    addKeyListener(keyListener);

    // Apply key listener on all dialog components
    ApplyKeyListener.applyListenerToAllComponents(this, keyListener);

    // JDialog's default close operation only hides the window. Routing the close button through
    // close() makes it dispose the dialog instead.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent we) {
        close();
      }
    });
  }

  /**
   * Cancel the dialog
   */
  private void cancelAction() {
    setVisible(false);
    dispose();
  }


  public void close() {
    panel.close();
    dispose();
  }

  class EscKeyListener implements KeyListener {

    @Override
    public void keyPressed(KeyEvent e) {
      if (e.getKeyChar() == 27) { // Escape key
        close();
      }
    }

    @Override
    public void keyReleased(KeyEvent e) {
      // nothing to do here

    }

    @Override
    public void keyTyped(KeyEvent e) {
      // nothing to do here

    }
  }
}
