/*
 * Starts the viewer: installs the component license and the system look and feel before any Swing
 * component exists. It then builds the main frame on the event dispatch thread, sizes it to 1200
 * by 800, centers and shows it, and exits the JVM when it closes.
 */
package com.melritix.commons.debug.tools.profiler.viewer;

import com.melritix.commons.ui.JideLicense;
import com.melritix.commons.ui.UiUtils;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ProfilerViewerMain {
   public static void main(String... args) throws Exception {
      JideLicense.install();
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

      SwingUtilities.invokeLater(() -> {
         MainFrame mainFrame = new MainFrame();
         mainFrame.setSize(1200, 800);
         UiUtils.centerWindow(mainFrame);
         mainFrame.setVisible(true);
         mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      });
   }
}
