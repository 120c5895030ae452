/*
 * Hosts the panel for changing a saved server's credentials and node, blocking input to the rest
 * of its owner's document while it is open. The window has a fixed size. The title-bar close
 * button and the Escape key both go through close(), which closes the panel and then disposes this
 * dialog.
 */
package com.melritix.lanet.client.ui.menu.vsom.ui;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.vsom.VsomServer;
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

public class VsomServerEditDialog extends JDialog {
  private static final Logger LOGGER = LogManager.getLogger();

  private VsomServerEditPanel panel;


  /**
   * Create the dialog.
   */
  public VsomServerEditDialog(Window parentWindow, ClientServices clientServices, VsomServer server) {
    super(parentWindow, Dialog.ModalityType.DOCUMENT_MODAL);
    String title = "Edit Server Information";
    setTitle(title);
    setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png")
            .getImage());
    panel = new VsomServerEditPanel(this, clientServices, server);
    getContentPane().add(panel);

    // pack() enlarges the window to at least 225 by 150. With resizing turned off, the packed size
    // is the size the user keeps.
    setMinimumSize(new Dimension(225, 150));
    setResizable(false);
    pack();
    UiUtils.centerWindow(this);

    // The listener is attached to the dialog and to every child, because key events reach only the
    // focused component.
    EscKeyListener keyListener = new EscKeyListener();
    addKeyListener(keyListener);

    // Apply key listener on all dialog components
    ApplyKeyListener.applyListenerToAllComponents(this, keyListener);

    // JDialog's default close operation only hides the window, so the close button is routed
    // through close(), which disposes it.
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
