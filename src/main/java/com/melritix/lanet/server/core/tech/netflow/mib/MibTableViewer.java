/*
 * Fetches flow records from a device over SNMP through MibTableEngine and shows them as rows of a
 * MibTablePanel table inside a given frame. The constructor builds the engine and the panel, then
 * lays out the frame with the panel in the centre and a bottom bar holding Refresh and Close
 * buttons. displayMibTablePanel replaces the shared dataMap with a freshly loaded map and appends
 * one row per key. refreshMibTable clears that same map before reloading, so displayMibTablePanel
 * has to run once before any refresh. main builds a demo SNMPv2 connection on the event thread,
 * loads the data and shows the window.
 */
package com.melritix.lanet.server.core.tech.netflow.mib;

import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.server.core.snmp.LocalEngineIdProvider;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpManagerImpl;
import com.melritix.lanet.server.poller.domain.StatObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MibTableViewer
{
  private static final Logger LOGGER = LogManager.getLogger();

  private Map<String, StatObject> dataMap;
  private MibTableEngine mibEngine;

  private MibTablePanel mibTablePanel;
  private JFrame parent;
  private JButton closeButton;
  private JButton refreshButton;

  public MibTableViewer(JFrame parentFrame, SnmpManager snmpManager, SnmpConnectionInfo snmpConnectionInfo, DeviceSerial deviceSerial)
  {
    this.parent = parentFrame;

    // The engine receives the parent frame, and its close action becomes the Close button's action
    // during layout.
    this.mibEngine = new MibTableEngine(snmpManager, snmpConnectionInfo, deviceSerial, parent);

    mibTablePanel = new MibTablePanel();

    // This must follow the panel creation above, because setViewerLayout adds mibTablePanel to the
    // frame.
    setViewerLayout(parent, mibEngine.getCloseAction());

  }


  private void setViewerLayout(JFrame parentFrame, Action closeAction)
  {
    parentFrame.add(mibTablePanel, BorderLayout.CENTER);

    JPanel bottomPanel = new JPanel();
    parentFrame.add(bottomPanel, BorderLayout.SOUTH);

    // Rows are removed before reloading because addFlowModel only appends, so a refresh would
    // otherwise show every record twice.
    Action refreshAction = new ActionBean().setName("Refresh").setActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        mibTablePanel.removeElements();
        refreshMibTable();
      }
    });

    refreshButton = new JButton(refreshAction);

    bottomPanel.add(refreshButton, BorderLayout.WEST);

    closeButton = new JButton(closeAction);

    bottomPanel.add(closeButton, BorderLayout.EAST);
  }


  //ACCESSORS
  public MibTablePanel getMibTablePanel() throws IllegalArgumentException
  {
    if(mibTablePanel == null)
    {
      throw new IllegalArgumentException("mibTablePanel is null");
    }

    return mibTablePanel;
  }

  public JFrame getParentFrame() throws IllegalArgumentException
  {
    if(parent == null)
    {
      throw new IllegalArgumentException("parent frame is null");
    }

    return parent;
  }

  //METHODS
  public void refreshMibTable() throws IllegalArgumentException
  {
    // dataMap is set only by displayMibTablePanel, so this relies on at least one earlier load.
    dataMap.clear();

    mibTablePanel.removeAll();

    try
    {
      displayMibTablePanel();
    }
    catch(IllegalArgumentException iae)
    {
      // Argument errors go back to the caller unchanged. Any other failure is logged and shown to
      // the user as an error dialog carrying the exception message.
      throw iae;
    }
    catch(Exception ex)
    {
      LOGGER.error("Exception thrown while trying to retrieve NetFlow data", ex);
      JOptionPane.showMessageDialog(parent, ex.getMessage(), "NetFlow Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  public void displayMibTablePanel() throws IllegalArgumentException, Exception
  {
    if(mibTablePanel == null)
    {
      throw new IllegalArgumentException("mibTablePanel is null");
    }

    //retrieve flow data
    dataMap = UiUtils.runWithProgressWindow(new Callable<Map<String, StatObject>>(){

      @Override
      public Map<String, StatObject> call() throws Exception {
        return mibEngine.retrieveFlowData();
      }

    }, parent, "Loading MIB NetFlow data...");

    Set<String> keySet = dataMap.keySet();

    //place flow data in mibTablePanel
    for(String key: keySet)
    {

      // Each StatObject's value is cast to MibFlowModel. Its map key becomes the row's flow id,
      // which addFlowModel parses as an Integer.
      MibFlowModel flowModel = (MibFlowModel)(dataMap.get(key)).getValue();

      mibTablePanel.addFlowModel(flowModel, key);

    }

    // A single change notification after all rows are added tells the table and its row sorter to
    // rebuild their view.
    mibTablePanel.getTableModel().fireTableDataChanged();

  }

  //MAIN

  public static void main(String[] args) {
    Log4jUtils.configureConsoleAppender();

    // The frame, the table and the dialogs are all created on the Swing event dispatch thread.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {

        initLookAndFeel();

        //set default connection information
        Ipv4Address address = new Ipv4Address("192.168.1.131");
        DeviceSerial deviceSerial = new DeviceSerial("JMX0628K0DQ");
        int snmpPort = 161;
        String communityString = "public";

        Snmp2ConnectionInfo snmpConnectionInfo = new Snmp2ConnectionInfo(address, snmpPort, communityString);

        JFrame frame = new JFrame("MIB NetFlow Table Viewer");

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // If SnmpManagerImpl construction throws, the error is only logged and the viewer is still
        // built with a null manager.
        SnmpManager snmpManager = null;

        try
        {
          //mock engine ID provider returning an all-zero engine ID
          LocalEngineIdProvider mockProvider = new LocalEngineIdProvider() {
            @Override
            public byte[] getLocalEngineIdBytes() {
              return new byte[12];
            }
          };

          snmpManager = new SnmpManagerImpl(mockProvider);
        }
        catch(Exception e)
        {
          LOGGER.error(e.getMessage(), e);
        }

        MibTableViewer mibTable = new MibTableViewer(frame, snmpManager, snmpConnectionInfo, deviceSerial);

        //fetch and display flow data
        try
        {
          // Data is loaded before the frame is made visible, so a failure shows a dialog instead
          // of an empty window.
          mibTable.displayMibTablePanel();

          JScrollPane scrollPane = new JScrollPane(mibTable.getMibTablePanel().getTable());
          frame.getContentPane().add(scrollPane);


          // The size is set before the centring calculation, which depends on the same 800 by 600
          // values.
          setFrameDimensions(frame);

          frame.setVisible(true);
        }
        catch(IllegalArgumentException iae)
        {
          LOGGER.error("Illegal Argument: ", iae);
          JOptionPane.showMessageDialog(frame, "Illegal Argument recieved: " + iae.getMessage(), "Illegal Argument", JOptionPane.ERROR_MESSAGE);
        }
        catch(Exception ex)
        {
          LOGGER.error("Exception thrown: " + ex.getMessage(), ex);
          JOptionPane.showMessageDialog(frame, "Unable to retrieve NetFlow data from the device", "Error Occured", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
  }

  private static void setFrameDimensions(JFrame frame)
  {
    int frameX = 800;
    int frameY = 600;

    frame.setSize(frameX, frameY);

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // On a 1920 by 1080 screen this gives x = 960 - 400 = 560 and y = 540 - 300 = 240, which
    // centres the window.
    int locationX = (screenSize.width / 2) - (frameX / 2);
    int locationY = (screenSize.height / 2) - (frameY / 2);

    frame.setLocation(locationX, locationY);
  }

  private static void initLookAndFeel()
  {
    // If the system look and feel cannot be applied, the error is logged and the current look and
    // feel stays in use.
    try {
      // Set System L&F
      UIManager.setLookAndFeel(
          UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e) {
      LOGGER.error("", e);
    }
  }

}
