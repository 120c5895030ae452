/*
 * Launches a Swing window for trying a topology by hand. It builds a TestTopology with the netflow
 * device layout and a context menu whose items depend on which graph element, if any, the menu was
 * opened over. It also adds command-bar zoom and mouse-mode buttons, plus buttons that add
 * interfaces, devices and plain string vertices. The topology starts with one device and eight
 * FastEthernet interfaces. The static helpers addInterface and addDevice take the first name that
 * is not yet a vertex, so additions after removals reuse freed names.
 */
package com.melritix.lanet.client.ui.topology.test;

import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayouts;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyButtonSynchronizer;
import com.melritix.lanet.client.ui.topology.system.SystemViewUtil;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import edu.uci.ics.jung.graph.Graph;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class TestView extends JPanel
{
   private static final long serialVersionUID = -5541994486325110242L;

   public static void main(String... args) throws Exception
   {
      // Start
      Log4jUtils.configureConsoleAppender();
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

      JFrame frame = new JFrame("TestView");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      JPanel contentPane = new JPanel(new BorderLayout());
      frame.setContentPane(contentPane);

      ClientServices services = null;
      // Uses the single-argument constructor, so the netflow device vertex and edge style sets
      // apply.
      final TestTopology topology = new TestTopology(TopologyLayouts.getNetflowDeviceLayout(services));
      topology.getGraph();
      topology.setPopupHandler(new PopupHandler<JungMouseContext<Object, Object>>()
      {
         // Kept in the handler rather than in a menu, so a saved zoom level and position survive
         // across popups; both start empty.
         private final MutableSingleton<Double> savedScale = new MutableSingleton<Double>();
         private final MutableSingleton<Point2D> savedPosition = new MutableSingleton<Point2D>();

         @Override
         public void populateMenu(final JungMouseContext<Object, Object> context, JPopupMenu popup)
         {
            Object element = context.getGraphElementObject();
            // No graph element under the menu, so only view-wide actions and object creation are
            // offered.
            if(element == null)
            {
               popup.add(new ActionBean().setName("Reset View").setActionListener(new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                     topology.resetView();
                  }
               }));
               popup.add(new ActionBean().setName("Reset Layout").setActionListener(new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                     topology.resetLayout();
                  }
               }));
               popup.add(new ActionBean().setName("Save Zoom Level").setActionListener(new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                     savedScale.set(topology.getScale());
                  }
               }));
               Action restoreScaleAction;
               // The Action reference is kept so it can be disabled below until a scale has been
               // saved.
               popup.add(restoreScaleAction = new ActionBean().setName("Restore Zoom Level").setActionListener(
                 new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                     topology.setScale(savedScale.get());
                  }
               }));
               popup.add(new ActionBean().setName("Save position").setActionListener(new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                     savedPosition.set(topology.getPosition());
                  }
               }));
               Action restorePositionAction;
               popup.add(restorePositionAction = new ActionBean().setName("Restore position").setActionListener(
                 new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                     topology.setPosition(savedPosition.get());
                  }
               }));
               // Enabled state is fixed when the menu is built, so a position saved now enables
               // Restore only the next time the menu opens.
               restorePositionAction.setEnabled(savedPosition.get() != null);
               popup.add(new ActionBean().setName("Fit to view").setActionListener(new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                     topology.fitToView();
                  }
               }));
               // Likewise disabled until Save Zoom Level has run from an earlier menu.
               restoreScaleAction.setEnabled(savedScale.get() != null);
               popup.add(new JSeparator());
               popup.add(new ActionBean().setName("Create Network Object").setActionListener(new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent ae)
                  {
                     // Read from the context captured when this menu was built, so the object is
                     // placed relative to where the menu was opened, not where the item was
                     // clicked.
                     Point2D location = context.getLayoutLocation();
                     // A new GenericNetworkObjectId is made on every click, so repeated clicks add
                     // separate objects.
                     topology.addGenericNetworkObject(new GenericNetworkObjectId(), location);
                  }
               }));
            }
            else if(element instanceof DeviceSerial)
            {
               final DeviceSerial deviceSerial = (DeviceSerial)element;
               popup.add(new ActionBean().setName("Add Interface").setActionListener(new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent ae)
                  {
                     // Adds this device's first unused FastEthernet interface.
                     TestView.addInterface(topology, deviceSerial);
                  }
               }));

               popup.add(new ActionBean().setName("Re-Add Device").setActionListener(new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                     // Removal and repaint happen now; the add is posted with invokeLater, so it
                     // runs as a later event on the Swing event thread after this handler returns.
                     topology.removeDevice(deviceSerial);
                     topology.repaint();
                     SwingUtilities.invokeLater(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           topology.addDevice(deviceSerial);
                        }
                     });
                  }
               }));
            }
            else if(element instanceof InterfaceId)
            {
               final InterfaceId interfaceId = (InterfaceId)element;
               popup.add(new ActionBean().setName("Remove Interface").setActionListener(new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent ae)
                  {
                     // Removes only this interface; its device stays.
                     topology.removeInterface(interfaceId);
                  }
               }));
            }
         }
      });
      contentPane.add(topology, BorderLayout.CENTER);

      JPanel buttonPanel = new JPanel();
      // Zoom actions come from the topology itself and are wrapped as plain command-bar buttons.
      JButton zoomInButton = SystemViewUtil.createCommandBarButton(topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_IN),
              false, true);
      JButton zoomOutButton = SystemViewUtil.createCommandBarButton(topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_OUT),
              false, true);
      JButton setSelectAndPanMouseModeButton = SystemViewUtil.createCommandBarToggleButton(topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.PAN_AND_MOVE_OBJECTS));
      JButton setMultiSelectMouseModeButton = SystemViewUtil.createCommandBarToggleButton(topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.MULTISELECT));
      JButton setConnectMouseModeButton = SystemViewUtil.createCommandBarToggleButton(topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.CONNECT));
      // Grouping makes the three mouse-mode toggles mutually exclusive; pan-and-move starts
      // selected.
      ButtonGroup setMouseModeButtonGroup = new ButtonGroup();
      setMouseModeButtonGroup.add(setSelectAndPanMouseModeButton);
      setMouseModeButtonGroup.add(setMultiSelectMouseModeButton);
      setMouseModeButtonGroup.add(setConnectMouseModeButton);
      setSelectAndPanMouseModeButton.setSelected(true);
      buttonPanel.add(zoomInButton);
      buttonPanel.add(zoomOutButton);
      buttonPanel.add(setSelectAndPanMouseModeButton);
      buttonPanel.add(setMultiSelectMouseModeButton);
      buttonPanel.add(setConnectMouseModeButton);
      contentPane.add(buttonPanel, BorderLayout.NORTH);

      DeviceSerial device = new DeviceSerial("192.168.2.1");
      topology.addDevice(device);

      // Creates FastEthernet0 through FastEthernet7, so the first Add Interface click yields
      // FastEthernet8.
      for (int i = 0; i < 8; i++)
      {
         InterfaceId interfaceId = new InterfaceId(device, "FastEthernet" + i);
         topology.addInterface(interfaceId);
      }

      buttonPanel.add(new JButton(new ActionBean().setName("Add Interface").setActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // Each click adds the next free interface to the initial device, not to any device
            // added later.
            TestView.addInterface(topology, device);
         }
      })));
      buttonPanel.add(new JButton(new ActionBean().setName("Add Device").setActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            TestView.addDevice(topology);
         }
      })));
      buttonPanel.add(new JButton(new ActionBean().setName("Add String").setActionListener(new ActionListener()
      {
         // Per-listener counter giving String0, String1 and so on; it only grows, so names do not
         // repeat within a run.
         private int nextStringId;

         @Override
         public void actionPerformed(ActionEvent e)
         {
            topology.addVertex("String" + (nextStringId++));
         }
      })));

      // Finish
      frame.setSize(1200, 800);
      frame.setVisible(true);
   }

   /**
    * Probes FastEthernet0, FastEthernet1 and upward until a name is not yet a vertex, adds that
    * interface and returns it. If FastEthernet0 to FastEthernet7 exist and FastEthernet3 has been
    * removed, the result is FastEthernet3. Null arguments are rejected before the graph is
    * touched.
    */
   private static InterfaceId addInterface(TestTopology topology, DeviceSerial deviceSerial)
   {
      if(topology == null)
      {
         throw new IllegalArgumentException("topology is null");
      }
      if(deviceSerial == null)
      {
         throw new IllegalArgumentException("deviceSerial is null");
      }
      Graph<Object, Object> graph = topology.getGraph();
      int interfaceIndex = 0;
      InterfaceId interfaceId;
      while(graph.containsVertex(interfaceId = new InterfaceId(deviceSerial, "FastEthernet" + interfaceIndex)))
      {
         ++interfaceIndex;
      }
      topology.addInterface(interfaceId);
      return interfaceId;
   }

   /**
    * Same search for devices, probing serials 192.168.3.N from N = 0 and returning the first free
    * one. With N = 0 and N = 1 already present, it adds and returns N = 2.
    */
   private static DeviceSerial addDevice(TestTopology topology)
   {
      if(topology == null)
      {
         throw new IllegalArgumentException("topology is null");
      }
      Graph<Object, Object> graph = topology.getGraph();
      int deviceIndex = 0;
      DeviceSerial deviceSerial;
      while(graph.containsVertex(deviceSerial = new DeviceSerial("192.168.3." + deviceIndex)))
      {
         ++deviceIndex;
      }
      topology.addDevice(deviceSerial);
      return deviceSerial;
   }
}
