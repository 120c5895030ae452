/*
 * Top-level window of a policy-based routing tool for one device, holding a visualization tab and
 * a row of buttons. The constructor stores the device serial, config editor and forwarding table,
 * then builds the components, which pass those values into the tab, and finally packs and shows
 * the window. The shared ConfigEditor feeds the CLI preview, which turns its update commands into
 * text for the device's OS type and shows them in a read-only modal dialog. Closing the window, by
 * its title bar or by the Close button, ends the JVM.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideTabbedPane;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.routing.pbr.visualization.PBRVisualizationTab;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTable;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PBRMainFrame extends JFrame {

   /**
    * LogManager.getLogger() with no argument names the logger after this class.
    */
   private static final Logger LOGGER = LogManager.getLogger();

   public static final String APP_TITLE = "SLM - Policy Based Routing Tool";
   /**
    * Tab positions used by the tab change listener: index 0 enables the preview and save buttons,
    * and any other index disables them.
    */
   public static final int CONFIGURATION_TAB_INDEX = 0;
   public static final int VISUALIZATION_TAB_INDEX = 1;
   public static final int STATISTICS_TAB_INDEX = 2;

   private JButton applyChangesButton;
   private JButton previewCliButton;
   /**
    * Also handed to the visualization tab and read by the preview action at click time, so the
    * preview shows whatever update commands the editor holds then.
    */
   private ConfigEditor editor;
   private final DeviceSerial deviceSerial;
   private JideTabbedPane tabbedPane;
   private FullForwardingTable forwardingTable;

   public PBRMainFrame(final DeviceSerial deviceSerial,
                       final ConfigEditor editor, FullForwardingTable forwardingTable,
                       final ClientServices services) {
      super("Route Map Management");

      // Looks up the device's display name through the services. The title becomes APP_TITLE, a
      // dash and that name, replacing the title passed to super.
      String systemName = services.getSdfConfigManager().getDeviceInfo(deviceSerial).getSystemNameAndAddress();
      setTitle(APP_TITLE + " - " + systemName);

      setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

      // These fields must be set before initComponents, which hands them to the visualization tab;
      // assigning them afterwards would pass nulls.
      this.editor = editor;
      this.deviceSerial = deviceSerial;
      this.forwardingTable = forwardingTable;
      // Closing through the window frame exits the JVM, just as the Close button does.
      setDefaultCloseOperation(EXIT_ON_CLOSE);
      initComponents();
      // pack sizes the frame to its components' preferred sizes before it is shown, so the
      // constructor both builds and displays the window.
      pack();
      setVisible(true);
   }

   /**
    * Creates the three buttons and assigns the two button fields that the tab change listener
    * reads.
    */
   public JComponent createButtonPanel() {
      ButtonPanel p = new ButtonPanel();
      p.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

      applyChangesButton = new JButton("Save to Device");

      previewCliButton = new JButton("Preview CLI");
      previewCliButton.addActionListener(new PreviewCliAction());

      p.add(applyChangesButton, "ALTERNATIVE");
      p.add(previewCliButton, "ALTERNATIVE");

      p.add(new JButton(new ActionBean()
         .setName("Close")
         .setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // Hiding and disposing release the window before System.exit stops the process.
               setVisible(false);
               dispose();

               //Make sure we exit the JVM when this window is closed.
               System.exit(0);
            }
         }))
         , "ALTERNATIVE");

      return p;
   }

   private void initComponents() {
      JPanel mainPanel = new JPanel(new BorderLayout());
      getContentPane().add(mainPanel);

      tabbedPane = new JideTabbedPane(SwingConstants.TOP);
      tabbedPane.setTabResizeMode(1);

      // Together these turn off every close control on the tabs, so the user cannot remove a tab.
      tabbedPane.setUseDefaultShowCloseButtonOnTab(false);
      tabbedPane.setShowCloseButtonOnTab(false);
      tabbedPane.setShowCloseButton(false);
      tabbedPane.setBoldActiveTab(true);

      mainPanel.add(tabbedPane, BorderLayout.CENTER);

      tabbedPane.add("Visualization", new PBRVisualizationTab(this, forwardingTable, editor, deviceSerial));

      // The selection is made before the listener is added, so no change event is handled while
      // the button fields are still null. createButtonPanel only runs at the end of this method.
      tabbedPane.setSelectedIndex(CONFIGURATION_TAB_INDEX);

      tabbedPane.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent evt) {
            JTabbedPane tp = (JTabbedPane) evt.getSource();
            int index = tp.getSelectedIndex();
            // Indexes 1, 2 and any other value fall through to the shared branch and disable both
            // buttons.
            switch (index) {
               case CONFIGURATION_TAB_INDEX:

                  previewCliButton.setEnabled(true);
                  applyChangesButton.setEnabled(true);

                  break;
               case VISUALIZATION_TAB_INDEX:
               case STATISTICS_TAB_INDEX:
               default:
                  previewCliButton.setEnabled(false);
                  applyChangesButton.setEnabled(false);
                  break;
            }

         }
      });

      mainPanel.add(tabbedPane, BorderLayout.CENTER);
      // Builds the buttons, which also assigns the fields the listener above depends on.
      mainPanel.add(createButtonPanel(), BorderLayout.SOUTH);
   }

   /**
    * Shows read-only text in a modal dialog and returns only after the user closes it.
    */
   private void showTextDialog(String title, final String content) {
      // The third argument makes the dialog modal, so setVisible(true) below blocks until the
      // dialog is hidden.
      StandardDialog dialog = new StandardDialog(this, title, true) {
         public JComponent createBannerPanel() {
            // Returning null leaves the dialog without a banner area.
            return null;
         }

         public JComponent createContentPanel() {
            JPanel contentPanel = new JPanel(new BorderLayout());

            contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

            JTextArea textArea = new JTextArea(content);
            textArea.setEditable(false);
            // Long lines wrap inside the area. The vertical scrollbar is always shown and a
            // horizontal one appears only when needed.
            textArea.setLineWrap(true);
            JScrollPane textPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            contentPanel.add(textPane, BorderLayout.CENTER);

            return contentPanel;
         }

         public ButtonPanel createButtonPanel() {
            ButtonPanel p = new ButtonPanel();
            p.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            p.add(new JButton(new ActionBean()
               .setName("Close")
               .setActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                     // Hiding the modal dialog makes setVisible in showTextDialog return, which
                     // then disposes of it.
                     setVisible(false);
                  }
               })), "CANCEL");
            return p;
         }
      };
      dialog.setSize(600, 400);
      dialog.setResizable(true);
      UiUtils.centerWindow(dialog);
      dialog.setVisible(true);
      // Runs only after the modal dialog has been hidden, and frees its native resources.
      dialog.dispose();
   }

   /**
    * Handles the Preview CLI button by rendering the editor's update commands as CLI text for the
    * device's OS type and showing them in a text dialog.
    */
   private class PreviewCliAction implements ActionListener {
      public void actionPerformed(ActionEvent evt) {
         try {

            // Without capabilities there is no OS type to format commands for. The exception
            // thrown here is caught below like any other failure.
            if (editor.getConfigModel().getDeviceCapabilities() == null) {
               throw new IllegalStateException("Unable to determine capabilities for device " + deviceSerial.getSerialString());
            }

            StringBuffer buffer = new StringBuffer();
            CiscoOsType osType = editor.getConfigModel().getDeviceCapabilities().getOsType();
            // Appends the generated commands to the buffer, which is then shown unchanged.
            ConfigUtils.generateCliCommands(editor.getUpdateCommands(), buffer, osType);

            showTextDialog("Preview CLI", buffer.toString());

         } catch (Exception e) {
            LOGGER.error("", e);
            String message = "An error occurred while generating the CLI commands.";
            String title = "Preview CLI";
            JOptionPane.showMessageDialog(PBRMainFrame.this, message, title, JOptionPane.ERROR_MESSAGE);
         }
      }
   }

}
