/*
 * Builds a modeless window that shows one endpoint's performance monitors through an
 * MsiPerfmonPanel, titled with the endpoint's IP and its alias when there is one. The panel loads
 * its data while it is being constructed, so the dialog then either shows itself or closes at
 * once. The close button and Escape both go through close().
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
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

public class MsiPerfmonDialog extends JDialog
{
  private MsiPerfmonPanel panel;

  public MsiPerfmonDialog(Window parentWindow, ClientServices clientServices, MsiEndpoint endpoint)
  {
    super(parentWindow, Dialog.ModalityType.MODELESS);
    String title = "Performance Monitors - " + endpoint.getIp();
    // getAlias must not return null here, since isEmpty is called on it directly.
    if (!endpoint.getAlias().isEmpty())
    {
      title += " (" + endpoint.getAlias() + ")";
    }
    setTitle(title);
    setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
    panel = new MsiPerfmonPanel(this, clientServices, endpoint);
    getContentPane().add(panel);
    setMinimumSize(new Dimension(350, 200));
    setPreferredSize(new Dimension(600, 400));
    // pack runs after the sizes are set so the 600x400 preferred size is used, and centering comes
    // after pack because it needs the final size.
    pack();
    UiUtils.centerWindow(this);
    EscKeyListener keyListener = new EscKeyListener();
    addKeyListener(keyListener);
    // Key events go to the focused component, so the listener is also attached to the children for
    // Escape to work anywhere in the dialog.
    ApplyKeyListener.applyListenerToAllComponents(this, keyListener);
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent we)
      {
        close();
      }
    });

    if(!panel.isFailToLoad())
    {
      setVisible(true);
    }
    else
    {
      close();
    }

  }

  public void close()
  {
    panel.close();
    dispose();
  }

  class EscKeyListener implements KeyListener
  {

    @Override
    public void keyPressed(KeyEvent e)
    {
      // 0x1B is the Escape character code.
      if(e.getKeyChar() == 0x1B)
      {
        MsiPerfmonDialog.this.close();
      }
    }

    @Override
    public void keyReleased(KeyEvent e)
    {

    }

    @Override
    public void keyTyped(KeyEvent e)
    {

    }

  }
}
