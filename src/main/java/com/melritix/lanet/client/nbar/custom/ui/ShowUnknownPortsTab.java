package com.melritix.lanet.client.nbar.custom.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.CellStyleTable;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.nbar.custom.UnclassifiedProtocols;
import com.melritix.lanet.commons.nbar.custom.UnknownPortInfo;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShowUnknownPortsTab extends JPanel
{
  private static final Logger LOGGER = LogManager.getLogger();
  
  private final ClientServices clientServices;
  private final ClientPreferences clientPreferences;
  private final PortAssignmentsManager portAssignmentsManager;
  
  private final ManagePortsFrame managePortsFrame;
  
  protected UnknownProtocolTableModel portInfoTableModel;
  private JideTable portInfoTable;  
  
  private JButton createButton, refreshButton;
  private JLabel debugStatusLabel = new JLabel();
  private JLabel lastRefreshLabel = new JLabel("xx:xx:xx");  
  private JLabel calculationLabel = new JLabel(CALCULATION_LABEL);  
  private JLabel intervalLabel = new JLabel(" second interval");  
  private JLabel intervalSecondLabel = new JLabel();
  private static String CALCULATION_LABEL = "Calculations made over ";
  
  
  private static String DEBUG_RUNNING = "Debug Running, last refresh at";
  private static String DEBUG_STOPPED = "Debug Stopped";
  private static ImageIcon DEBUG_RUNNING_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_success.png");
  private static ImageIcon DEBUG_STOPPED_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_failure.png");
  
  private boolean errorEncountered; 
  
  private final boolean haveCapabilityAccess;
  
  public ShowUnknownPortsTab(ClientServices clientServices, ClientPreferences clientPreferences, 
      ManagePortsFrame managePortsFrame, boolean haveCapabilityAccess)
  {
    super(new BorderLayout());

    ValidationUtils.checkNull(clientServices);
    ValidationUtils.checkNull(clientPreferences);
    ValidationUtils.checkNull(managePortsFrame);
    
    this.clientServices = clientServices;
    this.clientPreferences = clientPreferences;
    this.managePortsFrame = managePortsFrame; 
    
    portAssignmentsManager = clientServices.getPortAssignmentsManager();
    portInfoTableModel = new UnknownProtocolTableModel(new UnclassifiedProtocols(), new UnclassifiedProtocols(), portAssignmentsManager);
    
    add(makeContentPanel(), BorderLayout.CENTER);
    portInfoTable.setAutoResizeMode(JideTable.AUTO_RESIZE_OFF);
    
    this.haveCapabilityAccess = haveCapabilityAccess;
    
    try
    {
      refreshTable();
    }
    catch (ConnectionUnconfiguredException cue)
    {
      errorEncountered = true;
      JOptionPane.showMessageDialog(UiUtils.getParentWindow(managePortsFrame),
          cue.getMessage());
    } catch (ConfigureIOException e1)
    {
      errorEncountered = true;
      JOptionPane.showMessageDialog(UiUtils.getParentWindow(managePortsFrame),
          "Error occurred while refreshing.\n" + e1.getMessage());
    } 
  }
  
  public boolean errorEncountered()
  {
    return errorEncountered;
  }
  
  private JComponent makeBannerPanel()
  {
    final JPanel banner = new JPanel();
    
    JLabel tableLabel = new JLabel("Unknown Protocols");
    refreshButton = new JButton(new ActionBean().setName("Refresh")
        .setActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          refreshTable();
        }
        catch (ConnectionUnconfiguredException cue)
        {
          errorEncountered = true;
          JOptionPane.showMessageDialog(UiUtils.getParentWindow(ShowUnknownPortsTab.this),
              cue.getMessage());
        } catch (ConfigureIOException e1)
        {
          JOptionPane.showMessageDialog(UiUtils.getParentWindow(ShowUnknownPortsTab.this),
              "Error occurred while refreshing.\n" + e1.getMessage() + "\nPlease try again.");
        }  
      }
    }));    
    
    debugStatusLabel.setIcon(DEBUG_RUNNING_ICON);
    debugStatusLabel.setText(DEBUG_RUNNING);
    
    GroupLayout layout = new GroupLayout(banner);
    banner.setLayout(layout);
    layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGap(10, 10, 10)
                    .addComponent(calculationLabel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(intervalSecondLabel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(intervalLabel)
                )
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addComponent(tableLabel)                    
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 203, Short.MAX_VALUE)
                    .addComponent(refreshButton))
                .addGroup(layout.createSequentialGroup()
                    .addComponent(debugStatusLabel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(lastRefreshLabel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                )
            )
            .addContainerGap())
    );
    layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(refreshButton)
                .addComponent(tableLabel))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(debugStatusLabel)
                .addComponent(lastRefreshLabel))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(calculationLabel)
                .addComponent(intervalSecondLabel)
                .addComponent(intervalLabel)
            )
            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        )
    );        
    return banner;
  }
  
  /*
   * Checks if debug is running when the dialog is first launched
   */
  private JComponent makeContentPanel()
  {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    JComponent buttonPanel = makeButtonPanel();
    
    boolean isDebugRunning = false;
    try
    {
      isDebugRunning = UiUtils.runWithProgressWindowDocumentModal(
          new Callable<Boolean>() {
    
            @Override
            public Boolean call() throws Exception
            {
              return clientServices.getNbarPortManager().isDebugRunning(managePortsFrame.getDeviceSerial());
            }
        }, managePortsFrame, "Checking debug...");
    
    } catch (Exception e)
    {
      LOGGER.error("", e);
      isDebugRunning = false;
    }
  
    panel.add(makeBannerPanel(), BorderLayout.NORTH);
    panel.add(makeTablePanel(isDebugRunning), BorderLayout.CENTER);    
    panel.add(buttonPanel, BorderLayout.SOUTH);
    
    
    if (isDebugRunning)
    {
      portInfoTable.getRowSorter().allRowsChanged();
      portInfoTableModel.fireTableDataChanged();  
      
      debugStatusLabel.setIcon(DEBUG_RUNNING_ICON);
      debugStatusLabel.setText(DEBUG_RUNNING);
      
      lastRefreshLabel.setVisible(true);
      lastRefreshLabel.setText(getNowString());      
      
      calculationLabel.setVisible(false);
      intervalLabel.setVisible(false);
      intervalSecondLabel.setVisible(false); 
        
    }
    else
    {      
      debugStatusLabel.setIcon(DEBUG_STOPPED_ICON);
      debugStatusLabel.setText(DEBUG_STOPPED);
      
      lastRefreshLabel.setVisible(false); 
      
      calculationLabel.setVisible(false);
      intervalLabel.setVisible(false);
      intervalSecondLabel.setVisible(false);
    }
    
    return panel;
  }
  
  private JComponent makeButtonPanel()
  {
    final ButtonPanel panel = new ButtonPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
    
    panel.add(new JButton(new ActionBean().setName("Export Data").
        setActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        File file = ClientDialogs.promptExportNbarUnknownPorts(clientPreferences, UiUtils.getParentWindow(ShowUnknownPortsTab.this));
        if (null != file)
        {
          try
          {
            portInfoTableModel.exportData(file);
          } catch (IOException ioe)
          {
            JOptionPane.showMessageDialog(managePortsFrame, "Error in saving file");
            LOGGER.error("failed to export unknown NBAR data", ioe);
          } catch (Exception ex)
          {
            JOptionPane.showMessageDialog(managePortsFrame, "Error in saving file");
            LOGGER.error("failed to export unknown NBAR data", ex);
          }  
        }
      }
    })), "ALTERNATIVE");    
 
    
    createButton = new JButton(new ActionBean().setName("Create Custom Protocol").setActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (clientPreferences.getConfirmDlgPreference("createCustomProtocol"))
        {
          String message = "Custom NBAR protocols can be created with a either custom name or a predefined name. Creating an NBAR protocol with a custom " + 
              " name will cause the device to stop the debug process.\n\nOnce the debug process has stopped, you will have to reopen the View Unknown Ports" 
              + " dialog to restart it.\n\nCreating an NBAR protocol using a predefined name will not cause the device to restart the debug process.\n";
          
          int responseValue = SDFConfirmDialog.showSDFConfirmationDialog(clientPreferences, 
              UiUtils.getParentWindow(ShowUnknownPortsTab.this), "createCustomProtocol", 
              message, "Warning");
  
          if (responseValue == JOptionPane.YES_OPTION)
          {
            try
            {
              int returnValue = showCreateCustomProtocolDialog();
              if(returnValue == JOptionPane.OK_OPTION)
              {
                try
                {
                  refreshTable();
                  managePortsFrame.getManageAppPortsTab().refreshTable();
                }
                catch (ConfigureIOException rce)
                {
                  JOptionPane.showMessageDialog(UiUtils.getParentWindow(ShowUnknownPortsTab.this), 
                      rce.getMessage() + "\nPlease refresh and verify your NBAR configuration. \nIf this error" +
                      " continues to occur, you may want to restart this device.");
                }
              }
              // maximum number of protocols already configured on the device
              else if(returnValue == -1)
              {
                JOptionPane.showMessageDialog(UiUtils.getParentWindow(ShowUnknownPortsTab.this), 
                    "The maximum number of custom protocols is configured on this device.");
              }
            } catch (Exception e1)
            {
              JOptionPane.showMessageDialog(UiUtils.getParentWindow(ShowUnknownPortsTab.this),
                  e1.getMessage());
            } 
          }
        }
        else
        {
          try
          {
            int returnValue = showCreateCustomProtocolDialog();
            if(returnValue == JOptionPane.OK_OPTION)
            {
              try
              {
                refreshTable();
                managePortsFrame.getManageAppPortsTab().refreshTable();
              }
              catch (ConfigureIOException rce)
              {
                JOptionPane.showMessageDialog(UiUtils.getParentWindow(ShowUnknownPortsTab.this), 
                    rce.getMessage() + "\nPlease refresh and verify your NBAR configuration. \nIf this error" +
                    " continues to occur, you may want to restart this device.");
              }
            }
            // maximum number of protocols already configured on the device
            else if(returnValue == -1)
            {
              JOptionPane.showMessageDialog(UiUtils.getParentWindow(ShowUnknownPortsTab.this), 
                  "The maximum number of custom protocols is configured on this device.");
            }
          } catch (Exception e1)
          {
            JOptionPane.showMessageDialog(UiUtils.getParentWindow(ShowUnknownPortsTab.this),
                e1.getMessage());
          }   
        }
      }
    }));
    createButton.setName("CREATE_NBAR");
    panel.add(createButton, "ALTERNATIVE");
    
    return panel;
  }  
  
  
  private JComponent makeTablePanel(boolean isDebugRunning)
  {
    JPanel contentPanel = new JPanel();
    
    portInfoTable = new CellStyleTable(portInfoTableModel);
    portInfoTable.getTableHeader().setResizingAllowed(true);
    portInfoTable.getTableHeader().setReorderingAllowed(false);
    portInfoTable.setShowGrid(false);
    portInfoTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    portInfoTable.setAutoCreateRowSorter(true);
    portInfoTable.setColumnAutoResizable(true);
    portInfoTable.setAutoResizeMode(JideTable.AUTO_RESIZE_ALL_COLUMNS);
    portInfoTable.setPreferredScrollableViewportSize(new Dimension(200, 200));
    portInfoTable.setName("portInfoTable");
    portInfoTable.doLayout();
    TableUtils.autoResizeAllColumns(portInfoTable);
    JScrollPane portInfoTableScrollPane = new JScrollPane(portInfoTable);
    portInfoTableScrollPane.setPreferredSize(new Dimension(500, 500));
    contentPanel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;
    
    
    contentPanel.add(portInfoTableScrollPane, c);
    
    TableColumn rateColumn = portInfoTable.getColumnModel().getColumn(4);
    rateColumn.setCellRenderer(new RateColumnRenderer());

    TableColumn packetCountColumn = portInfoTable.getColumnModel().getColumn(3);
    packetCountColumn.setCellRenderer(new PacketCountColumnRenderer());
    
    TableColumn deltaColumn = portInfoTable.getColumnModel().getColumn(5);
    deltaColumn.setCellRenderer(new PacketCountColumnRenderer());
    

    if (isDebugRunning)
    {
      debugStatusLabel.setIcon(DEBUG_RUNNING_ICON);
      debugStatusLabel.setText(DEBUG_RUNNING);  
      
      lastRefreshLabel.setVisible(true);
      lastRefreshLabel.setText(getNowString());      
    }
    else
    {
      debugStatusLabel.setIcon(DEBUG_STOPPED_ICON);
      debugStatusLabel.setText(DEBUG_STOPPED); 
      
      lastRefreshLabel.setVisible(false); 
    }
    
    if(portInfoTableModel.getRowCount() != 0)
    {
      portInfoTable.getSelectionModel().setSelectionInterval(0, 0);
      createButton.setEnabled(true);
    }
    else
    {
      createButton.setEnabled(false);
    }
    return contentPanel;    
  }
  
  public void refreshTable() throws ConfigureIOException, ConnectionUnconfiguredException
  {
    int rowSelection = portInfoTable.getSelectedRow();
    
    if(rowSelection < 0)
    {
      rowSelection = 0;
    }
    
    portInfoTableModel.storeLastRefreshTime(new GregorianCalendar());
    portInfoTableModel.setOldData(portInfoTableModel.getCurrentUnclassifiedProtocols());
    
    UnclassifiedProtocols currentUnclassifiedProtocols = null;
    
    try
    {
      currentUnclassifiedProtocols = UiUtils.runWithProgressWindowDocumentModal(
        new Callable<UnclassifiedProtocols>()
        {
  
          @Override
          public UnclassifiedProtocols call() throws Exception
          {
            return clientServices.getNbarPortManager().getUnclassifiedProtocols(managePortsFrame.getDeviceSerial());
          }  
      }, managePortsFrame, "Refreshing...");
    }
    catch (Exception e) {}
     
  
    boolean isDebugRunning = false;
    

    if( (null != currentUnclassifiedProtocols) 
          && (currentUnclassifiedProtocols.getUnknownPorts().size() > 0) )
    {
      isDebugRunning = true;
    }
    else
    {
      try
      {
        isDebugRunning = UiUtils.runWithProgressWindowDocumentModal(
            new Callable<Boolean>() {
        
              @Override
              public Boolean call() throws Exception
              {
                return clientServices.getNbarPortManager().isDebugRunning(managePortsFrame.getDeviceSerial());
              }
          }, managePortsFrame, "Checking debug...");
      
      } catch (Exception e)
      {
        LOGGER.error("", e);
        isDebugRunning = false;
      }
    }     
    
    if(isDebugRunning)
    {
      portInfoTableModel.setData(currentUnclassifiedProtocols);
      
      portInfoTable.getRowSorter().allRowsChanged();
      
      debugStatusLabel.setIcon(DEBUG_RUNNING_ICON);
      debugStatusLabel.setText(DEBUG_RUNNING);
  
      lastRefreshLabel.setVisible(true);
      lastRefreshLabel.setText(getNowString());
      
      calculationLabel.setVisible(true);
      
      intervalLabel.setVisible(true);
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(2);
      intervalSecondLabel.setText(nf.format(portInfoTableModel.getDeltaTime()));
      intervalSecondLabel.setVisible(true); 
    }
    else
    {
      debugStatusLabel.setIcon(DEBUG_STOPPED_ICON);
      debugStatusLabel.setText(DEBUG_STOPPED);
      
      lastRefreshLabel.setVisible(false);
      
      calculationLabel.setVisible(false);
      intervalLabel.setVisible(false);
      intervalSecondLabel.setVisible(false);
      
      createButton.setEnabled(false);
    }  
    
    if(portInfoTableModel.getRowCount() != 0)
    {
      portInfoTable.getSelectionModel().setSelectionInterval(rowSelection, rowSelection);
      createButton.setEnabled(true);
    }
    else
    {
      createButton.setEnabled(false);
    } 
  }
  
  private String getNowString()
  {
    Calendar now =  new GregorianCalendar();
    
    int hour = now.get(Calendar.HOUR);
    if (hour == 0)
    {
      hour = 12;
    }
    
    return String.format("%02d:%02d:%02d %s", hour, now.get(Calendar.MINUTE), now.get(Calendar.SECOND),
              (now.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM");
  }
  
  private int showCreateCustomProtocolDialog() throws Exception
  {
    List<String> protocolNames = managePortsFrame.getNbarPortMap().getProtocolList( );
    if( protocolNames == null ) {
        LOGGER.error("An SNMP error occurred retrieving the current list of protocols from device.");
        throw new Exception( "An error occurred retrieving the current list of protocols from the device." );
    } else {
        LOGGER.debug( "protocolNames: {}", ( ) -> protocolNames.size( ) );
    }
    if (protocolNames.size() < managePortsFrame.getProtocolMaxCount()) {
    	if (portInfoTable.getSelectedRow() < 0) {
    	    return CreateCustomProtocolDialog.showDialog(clientServices, managePortsFrame,
    	    	       managePortsFrame.getNbarPortMap(),haveCapabilityAccess); 
    	} else	{
	    	int rowIndex = portInfoTable.convertRowIndexToModel(portInfoTable.getSelectedRow());
	    	if (rowIndex >= 0) {
		    	UnknownPortInfo info = portInfoTableModel.getCurrentUnclassifiedProtocols()
		    	   .getUnknownPorts().get(rowIndex);
		    	int portNumber = info.getPortNumber();
		    	StandardIpProtocol l4protocol = info.getL4Protocol();
		    	return CreateCustomProtocolDialog.showDialog(clientServices, managePortsFrame,
			       managePortsFrame.getNbarPortMap(),l4protocol, portNumber,haveCapabilityAccess);
	    	}    
    	}
    }
	  return -1;
  	   
  }
  
  private static class RateColumnRenderer extends DefaultTableCellRenderer
  {
    NumberFormat numberFormat = NumberFormat.getInstance();

    public RateColumnRenderer()
    {
      numberFormat.setMaximumFractionDigits(1);
      numberFormat.setGroupingUsed((true));
    }

    @Override
    public void setValue(Object value)
    {
      if(numberFormat == null)
      {
        numberFormat = NumberFormat.getInstance();
      }
      setText((value == null) ? "" : numberFormat.format(value));
    }
  }

  private static class PacketCountColumnRenderer extends DefaultTableCellRenderer
  {
    NumberFormat nf = NumberFormat.getInstance();

    public PacketCountColumnRenderer()
    {
      nf.setGroupingUsed(true);
    }

    @Override
    public void setValue(Object value)
    {
      if(nf == null)
      {
        nf =  NumberFormat.getInstance();
      }
      setText((value == null) ? "" : nf.format(value));
    }
  }
  
}
