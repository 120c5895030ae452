/*
 * Builds a Swing test window with one tab per layout setup, each showing a TestTopology whose
 * vertex layouts come from a map keyed by vertex class. Each panel factory builds that map, wraps
 * it in a MappedVertexLayoutTransformer and a VertexLayoutSetLayout, creates the topology, seeds
 * it with devices or interfaces, and adds buttons that grow the graph through the shared helpers
 * addDevice, addInterface and getUnusedInterfaceId. Those helpers pick the lowest vertex name not
 * yet present, and buttons do nothing when the topology yields no vertex of the type they need.
 * The shared-layout tab runs three topologies built on one set of device and interface layouts,
 * shows two of them side by side, and repaints them from a background scheduler.
 * TopologyPopupHandler and TopologyCreationHandler supply right-click menus and user-drawn edges
 * for each visible topology.
 */
package com.melritix.lanet.client.ui.topology.test;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.functor.transformers.OutputIterableTransformer;
import com.melritix.commons.jung.control.CreationHandler;
import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.jung.graph.GraphElement;
import com.melritix.commons.jung.layout.CenteredTabularLayout;
import com.melritix.commons.jung.layout.MappedVertexLayoutTransformer;
import com.melritix.commons.jung.layout.SharingVertexLayout;
import com.melritix.commons.jung.layout.SimpleVertexLayout;
import com.melritix.commons.jung.layout.VertexLayout;
import com.melritix.commons.jung.layout.VertexLayoutSetLayout;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.HiddenEdge;
import com.melritix.lanet.client.core.topology.graph.node.InterfaceEndpointGroup;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.client.ui.topology.layout.AvoidingRadialInterfaceSatelliteLayout;
import com.melritix.lanet.client.ui.topology.layout.DeviceLayout;
import com.melritix.lanet.client.ui.topology.layout.InterfaceLayout;
import com.melritix.lanet.client.ui.topology.layout.RadialInterfaceSatelliteLayout;
import com.melritix.lanet.client.ui.topology.layout.TabularInterfaceSatelliteLayout;
import com.melritix.lanet.client.ui.topology.system.RadialDeviceSatelliteLayout;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyButtonSynchronizer;
import com.melritix.lanet.client.ui.topology.system.SystemViewUtil;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;

import java.awt.BorderLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Both warnings are suppressed because of the raw casts to Map and the raw layout and handler
 * constructors used throughout.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class TestLayout extends JPanel {

	// Builds the frame on the calling thread, adds nine tabs in a fixed order and shows the frame
	// at 1200 by 800; closing the frame exits the JVM.
	public static void main(String... args) throws Exception {
		Log4jUtils.configureConsoleAppender();
		// Set before any component is created, so every panel built below picks up the platform
		// look and feel.
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		// Passed as is to every panel factory that takes services, so every InterfaceLayout
		// created below receives null.
		ClientServices services = null;

		JFrame frame = new JFrame("TestLayout");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JPanel contentPane = new JPanel(new BorderLayout());
		frame.setContentPane(contentPane);

		JTabbedPane tabbedPane = new JTabbedPane();
		contentPane.add(tabbedPane, BorderLayout.CENTER);

		// The device tab is the only one built without services.
		tabbedPane.add("Device", TestLayout.makeDeviceLayoutPanel());
		tabbedPane.add("Interface", TestLayout.makeInterfaceLayoutPanel(services));
		tabbedPane.add("Hop Node", TestLayout.makeHopNodeLayoutPanel(services));
		tabbedPane.add("Radial Device Satellite", TestLayout.makeRadialDeviceSatelliteLayoutPanel(services));
		// This factory is called twice, and the two tabs differ only in the relativeToInterface
		// flag handed to RadialInterfaceSatelliteLayout.
		tabbedPane.add("Radial Interface Satellite 1", TestLayout.makeRadialInterfaceSatelliteLayoutPanel(false, services));
		tabbedPane.add("Radial Interface Satellite 2", TestLayout.makeRadialInterfaceSatelliteLayoutPanel(true, services));
		tabbedPane.add("Tabular Interface Satellite", TestLayout.makeTabularInterfaceSatelliteLayoutPanel(services));
		tabbedPane.add("Interface Endpoint Group", TestLayout.makeInterfaceEndpointGroupLayoutPanel(services));
		tabbedPane.add("Shared", TestLayout.makeSharedLayoutPanel(services));

		frame.setSize(1200, 800);
		frame.setVisible(true);
	}

	// Only DeviceSerial has its own entry in the layout map, and a SimpleVertexLayout over Object
	// is passed as the transformer's second argument. The topology starts empty and grows only
	// through the Add Device button, whose addDevice call picks the lowest free 192.168.3.x
	// serial.
	private static JPanel makeDeviceLayoutPanel() {
		Map<Class<?>, VertexLayout<?, ?, ?>> vertexLayoutMap = CollectionUtils.toImmutableMap(//
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(DeviceSerial.class, new DeviceLayout())//
		);
		// The map is cast to raw Map to hand the wildcard-typed map to the transformer
		// constructor.
		OutputIterableTransformer transformer = new MappedVertexLayoutTransformer((Map) vertexLayoutMap, new SimpleVertexLayout(Object.class));
		Layout<Object, Object> layout = new VertexLayoutSetLayout(transformer);

		final TestTopology topology = new TestTopology(layout);
		// The popup handler and the creation handler both hold this same topology, so their menu
		// actions and user-drawn edges change the graph shown in this panel.
		topology.setPopupHandler(new TopologyPopupHandler(topology));
		topology.setCreationHandler(new TopologyCreationHandler(topology));
		JPanel buttonPanel = TestLayout.makeButtonPanel(topology);
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Device")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						addDevice(topology);
		            }
		        })//
		));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(topology, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.NORTH);
		return panel;
	}

	// Adds an InterfaceId entry to the layout map and seeds one device, so Add Interface has a
	// device to work on from the start.
	private static JPanel makeInterfaceLayoutPanel(ClientServices services) {
		Map<Class<?>, VertexLayout<?, ?, ?>> vertexLayoutMap = CollectionUtils.toImmutableMap(//
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(DeviceSerial.class, new DeviceLayout()), //
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(InterfaceId.class, new InterfaceLayout(services))//
		);
		OutputIterableTransformer transformer = new MappedVertexLayoutTransformer((Map) vertexLayoutMap, new SimpleVertexLayout(Object.class));
		Layout<Object, Object> layout = new VertexLayoutSetLayout(transformer);

		final TestTopology topology = new TestTopology(layout);
		topology.setPopupHandler(new TopologyPopupHandler(topology));
		topology.setCreationHandler(new TopologyCreationHandler(topology));
		addDevice(topology);

		JPanel buttonPanel = TestLayout.makeButtonPanel(topology);
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Device")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						addDevice(topology);
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Interface")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
		                // When getElement yields no device the click does nothing; otherwise the
		                // new interface gets the lowest FastEthernet name not yet used for that
		                // device.
		                DeviceSerial device = topology.getElement(DeviceSerial.class);
		                if (device != null) {
		                	addInterface(topology, device);
		                }
		            }
		        })//
		));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(topology, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.NORTH);
		return panel;
	}

	private static JPanel makeHopNodeLayoutPanel(ClientServices services) {
		Map<Class<?>, VertexLayout<?, ?, ?>> vertexLayoutMap = CollectionUtils.toImmutableMap(//
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(DeviceSerial.class, new DeviceLayout()), //
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(InterfaceId.class, new InterfaceLayout(services))//
		);
		OutputIterableTransformer transformer = new MappedVertexLayoutTransformer((Map) vertexLayoutMap, new SimpleVertexLayout(Object.class));
		Layout<Object, Object> layout = new VertexLayoutSetLayout(transformer);

		final TestTopology topology = new TestTopology(layout);
		topology.setPopupHandler(new TopologyPopupHandler(topology));
		topology.setCreationHandler(new TopologyCreationHandler(topology));
		DeviceSerial device = new DeviceSerial("192.168.2.1");
		topology.addVertex(device);
		// Each pass finds the next free name, so the loop produces FastEthernet0 through
		// FastEthernet7 in order.
		for (int i = 0; i < 8; i++) {
			addInterface(topology, device);
		}

		JPanel buttonPanel = TestLayout.makeButtonPanel(topology);
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Device")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						addDevice(topology);
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Interface")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
		                DeviceSerial device = topology.getElement(DeviceSerial.class);
		                if (device != null) {
		                	addInterface(topology, device);
		                }
		            }
		        })//
		));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(topology, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.NORTH);
		return panel;
	}

	// Integer vertices get the RadialDeviceSatelliteLayout entry, and the Add Device Satellite
	// button creates them as children of a device.
	private static JPanel makeRadialDeviceSatelliteLayoutPanel(ClientServices services) {
		Map<Class<?>, VertexLayout<?, ?, ?>> vertexLayoutMap = CollectionUtils.toImmutableMap(//
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(DeviceSerial.class, new DeviceLayout()), //
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(InterfaceId.class, new InterfaceLayout(services)),//
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(Integer.class, new RadialDeviceSatelliteLayout(130, 0.00, Math.PI / 8))//
		);
		OutputIterableTransformer transformer = new MappedVertexLayoutTransformer((Map) vertexLayoutMap, new SimpleVertexLayout(Object.class));
		Layout<Object, Object> layout = new VertexLayoutSetLayout(transformer);

		final TestTopology topology = new TestTopology(layout);
		topology.setPopupHandler(new TopologyPopupHandler(topology));
		topology.setCreationHandler(new TopologyCreationHandler(topology));
		DeviceSerial device = new DeviceSerial("192.168.2.1");
		topology.addVertex(device);
		for (int i = 0; i < 8; i++) {
			addInterface(topology, device);
		}

		JPanel buttonPanel = TestLayout.makeButtonPanel(topology);
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Device")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						addDevice(topology);
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Device Satellite")//
		        .setActionListener(new ActionListener() {
		            // Counter owned by this listener, so satellites in this tab are numbered 0, 1,
		            // 2 and so on and each Integer vertex is new; the counter advances only when a
		            // device is found.
		            private int nextIndex;

		            @Override
		            public void actionPerformed(ActionEvent e) {
		                DeviceSerial deviceSerial = topology.getElement(DeviceSerial.class);
		                if (deviceSerial != null) {
		                    Integer vertex = nextIndex++;
		                    topology.addVertex(vertex);
		                    // Each satellite is joined by a fresh Object used as a directed edge
		                    // running from the device to the satellite.
		                    topology.addDirectedEdge(new Object(), deviceSerial, vertex);
		                }
		            }
		        })//
		));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(topology, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.NORTH);
		return panel;
	}

	// Same seed as the hop-node tab, plus Integer satellites hung from an interface and laid out
	// by RadialInterfaceSatelliteLayout with the given relativeToInterface flag.
	private static JPanel makeRadialInterfaceSatelliteLayoutPanel(boolean relativeToInterface, ClientServices services) {
		Map<Class<?>, VertexLayout<?, ?, ?>> vertexLayoutMap = CollectionUtils.toImmutableMap(//
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(DeviceSerial.class, new DeviceLayout()), //
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(InterfaceId.class, new InterfaceLayout(services)),//
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(Integer.class, new RadialInterfaceSatelliteLayout(150, 0.10, relativeToInterface))//
		);
		OutputIterableTransformer transformer = new MappedVertexLayoutTransformer((Map) vertexLayoutMap, new SimpleVertexLayout(Object.class));
		Layout<Object, Object> layout = new VertexLayoutSetLayout(transformer);

		final TestTopology topology = new TestTopology(layout);
		topology.setPopupHandler(new TopologyPopupHandler(topology));
		topology.setCreationHandler(new TopologyCreationHandler(topology));
		DeviceSerial device = new DeviceSerial("192.168.2.1");
		topology.addVertex(device);
		for (int i = 0; i < 8; i++) {
			addInterface(topology, device);
		}

		JPanel buttonPanel = TestLayout.makeButtonPanel(topology);
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Device")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						addDevice(topology);
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Interface")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
		                DeviceSerial device = topology.getElement(DeviceSerial.class);
		                if (device != null) {
		                	addInterface(topology, device);
		                }
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Interface Satellite")//
		        .setActionListener(new ActionListener() {
	        		// Each call of this factory creates its own listener, so the two tabs built
	        		// here keep separate satellite counters.
	        		private int nextIndex;

	        		@Override
		            public void actionPerformed(ActionEvent e) {
		                InterfaceId interfaceId = topology.getElement(InterfaceId.class);
		                if (interfaceId != null) {
		                    Integer vertex = nextIndex++;
		                    topology.addVertex(vertex);
		                    // The edge is directed from the interface to the satellite, mirroring
		                    // the device satellites in the previous tab.
		                    topology.addDirectedEdge(new Object(), interfaceId, vertex);
		                }
		            }
		        })//
		));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(topology, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.NORTH);
		return panel;
	}

	// String vertices are satellites laid out by TabularInterfaceSatelliteLayout, and Ipv4Subnet
	// vertices are laid out by RadialInterfaceSatelliteLayout. Subnets hang from an interface by
	// an undirected edge, while string satellites hang from either an interface or a subnet by a
	// directed edge.
	private static JPanel makeTabularInterfaceSatelliteLayoutPanel(ClientServices services) {
		Map<Class<?>, VertexLayout<?, ?, ?>> vertexLayoutMap = CollectionUtils.toImmutableMap(//
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(DeviceSerial.class, new DeviceLayout()), //
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(InterfaceId.class, new InterfaceLayout(services)),//
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(String.class, new TabularInterfaceSatelliteLayout(150, 135, 30)),
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(Ipv4Subnet.class, new RadialInterfaceSatelliteLayout(150, 0.00))//
		);
		OutputIterableTransformer transformer = new MappedVertexLayoutTransformer((Map) vertexLayoutMap, new SimpleVertexLayout(Object.class));
		Layout<Object, Object> layout = new VertexLayoutSetLayout(transformer);

		final TestTopology topology = new TestTopology(layout);
		topology.setPopupHandler(new TopologyPopupHandler(topology));
		topology.setCreationHandler(new TopologyCreationHandler(topology));
		DeviceSerial device = new DeviceSerial("192.168.2.1");
		topology.addVertex(device);
		for (int i = 0; i < 8; i++) {
			addInterface(topology, device);
		}

		// Shared by the interface-satellite and subnet-satellite listeners. Both create String
		// vertices, so one counter keeps their names distinct: clicks alternating between the two
		// buttons give "0", "1", "2" without repeating a name.
		final AtomicInteger nextInteger = new AtomicInteger();

		JPanel buttonPanel = TestLayout.makeButtonPanel(topology);
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Device")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						addDevice(topology);
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Interface")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
		                DeviceSerial device = topology.getElement(DeviceSerial.class);
		                if (device != null) {
		                	addInterface(topology, device);
		                }
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Interface Satellite")//
		        .setActionListener(new ActionListener() {
		            @Override
		            public void actionPerformed(ActionEvent e) {
		                InterfaceId interfaceId = topology.getElement(InterfaceId.class);
		                if (interfaceId != null) {
		                    String vertex = String.valueOf(nextInteger.getAndIncrement());
		                    topology.addVertex(vertex);
		                    topology.addDirectedEdge(new Object(), interfaceId, vertex);
		                }
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Subnet")//
		        .setActionListener(new ActionListener() {
		        	// Subnet counter for this listener, independent of nextInteger.
		        	private int nextValue;

					@Override
		            public void actionPerformed(ActionEvent e) {
		                InterfaceId interfaceId = topology.getElement(InterfaceId.class);
		                if (interfaceId != null) {
		                	int value = nextValue++;
		                    // Shifting by 8 keeps the low 8 bits zero and spaces addresses 256
		                    // apart: values 0, 1 and 2 give address integers 0, 256 and 512, each
		                    // with prefix length 24, so every click adds a different subnet.
		                    Ipv4Subnet subnet = new Ipv4Subnet(new Ipv4Address(value << 8), 24);
		                    topology.addVertex(subnet);
		                    // Subnets are joined by an undirected edge, unlike the directed
		                    // satellite edges.
		                    topology.addUndirectedEdge(new Object(), interfaceId, subnet);
		                }
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Subnet Satellite")//
		        .setActionListener(new ActionListener() {
		            @Override
		            public void actionPerformed(ActionEvent e) {
		                // Satellites of a subnet draw names from the same counter as interface
		                // satellites.
		                Ipv4Subnet subnet = topology.getElement(Ipv4Subnet.class);
		                if (subnet != null) {
		                    String vertex = String.valueOf(nextInteger.getAndIncrement());
		                    topology.addVertex(vertex);
		                    topology.addDirectedEdge(new Object(), subnet, vertex);
		                }
		            }
		        })//
		));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(topology, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.NORTH);
		return panel;
	}

	// Each interface can get one InterfaceEndpointGroup vertex, linked by a HiddenEdge and laid
	// out by AvoidingRadialInterfaceSatelliteLayout. String satellites are laid out by
	// CenteredTabularLayout, which receives both String.class and InterfaceEndpointGroup.class.
	private static JPanel makeInterfaceEndpointGroupLayoutPanel(ClientServices services) {
		Map<Class<?>, VertexLayout<?, ?, ?>> vertexLayoutMap = CollectionUtils.toImmutableMap(//
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(DeviceSerial.class, new DeviceLayout()), //
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(InterfaceId.class, new InterfaceLayout(services)),//
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(InterfaceEndpointGroup.class, new AvoidingRadialInterfaceSatelliteLayout(
		                InterfaceEndpointGroup.class, 150, 0.00, 100)),
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(String.class, new CenteredTabularLayout(String.class, InterfaceEndpointGroup.class, 135, 30))//
		);
		OutputIterableTransformer transformer = new MappedVertexLayoutTransformer((Map) vertexLayoutMap, new SimpleVertexLayout(Object.class));
		Layout<Object, Object> layout = new VertexLayoutSetLayout(transformer);

		final TestTopology topology = new TestTopology(layout);
		topology.setPopupHandler(new TopologyPopupHandler(topology));
		topology.setCreationHandler(new TopologyCreationHandler(topology));
		DeviceSerial device = new DeviceSerial("192.168.2.1");
		topology.addVertex(device);
		for (int i = 0; i < 8; i++) {
			addInterface(topology, device);
		}

		JPanel buttonPanel = TestLayout.makeButtonPanel(topology);
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Device")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						addDevice(topology);
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Interface")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
		                DeviceSerial device = topology.getElement(DeviceSerial.class);
		                if (device != null) {
		                	addInterface(topology, device);
		                }
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Interface Endpoint Group")//
		        .setActionListener(new ActionListener() {
		        	private int nextIndex;

					@Override
		            public void actionPerformed(ActionEvent e) {
		                InterfaceId interfaceId = topology.getElement(InterfaceId.class);
		                if (interfaceId != null) {
		                    InterfaceEndpointGroup endpointGroup = new InterfaceEndpointGroup(interfaceId);
		                    // A group built from an interface is added only when the topology
		                    // holds no equal vertex, so repeated clicks on one interface leave a
		                    // single group and a single hidden edge.
		                    if (!topology.containsVertex(endpointGroup)) {
		                    	topology.addVertex(endpointGroup);
		                    	topology.addUndirectedEdge(new HiddenEdge(), interfaceId, endpointGroup);
		                    }
		                }
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Interface Satellite")//
		        .setActionListener(new ActionListener() {
		        	private int nextIndex;

					@Override
		            public void actionPerformed(ActionEvent e) {
		                InterfaceId interfaceId = topology.getElement(InterfaceId.class);
		                if (interfaceId != null) {
		                    // The group is created on demand here as well, so every satellite
		                    // added by this button has a group to attach to.
		                    InterfaceEndpointGroup endpointGroup = new InterfaceEndpointGroup(interfaceId);
		                    if (!topology.containsVertex(endpointGroup)) {
		                    	topology.addVertex(endpointGroup);
		                    	topology.addUndirectedEdge(new HiddenEdge(), interfaceId, endpointGroup);
		                    }
		                    // Names start at "0" in this tab and advance once per click that finds
		                    // an interface.
		                    String vertex = String.valueOf(nextIndex++);
		                    topology.addVertex(vertex);
		                    // Each satellite gets two edges: a directed one from the interface and
		                    // a HiddenEdge to the interface's group.
		                    topology.addDirectedEdge(new Object(), interfaceId, vertex);
		                    topology.addUndirectedEdge(new HiddenEdge(), endpointGroup, vertex);
		                }
		            }
		        })//
		));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(topology, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.NORTH);
		return panel;
	}

	// Builds three layouts: layout0 from deviceLayout0 and interfaceLayout0, and layout1 and
	// layout2, whose device layouts are SharingVertexLayout wrappers of deviceLayout0 and whose
	// interface layouts are InterfaceLayout instances built on interfaceLayout0. Only topology1
	// and topology2 are placed in the panel. topology0 has no popup or creation handler and is
	// kept in step through the Add Device and Add Interface buttons.
	private static JPanel makeSharedLayoutPanel(ClientServices services) {
		VertexLayout<Object, Object, DeviceSerial> deviceLayout0 = new DeviceLayout();
		InterfaceLayout interfaceLayout0 = new InterfaceLayout(services);
		Map<Class<?>, VertexLayout<?, ?, ?>> vertexLayoutMap = CollectionUtils.toImmutableMap(//
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(DeviceSerial.class, deviceLayout0), //
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(InterfaceId.class, interfaceLayout0)//
		);
		OutputIterableTransformer transformer = new MappedVertexLayoutTransformer((Map) vertexLayoutMap, new SimpleVertexLayout(Object.class));
		Layout<Object, Object> layout0 = new VertexLayoutSetLayout(transformer);

		VertexLayout<Object, Object, DeviceSerial> deviceLayout1 = new SharingVertexLayout(deviceLayout0);
		VertexLayout<Object, Object, InterfaceId> interfaceLayout1 = new InterfaceLayout(interfaceLayout0, services);
		vertexLayoutMap = CollectionUtils.toImmutableMap(//
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(DeviceSerial.class, deviceLayout1), //
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(InterfaceId.class, interfaceLayout1)//
		);
		// Reassigning these locals does not affect layout0, which already holds the transformer
		// built before.
		transformer = new MappedVertexLayoutTransformer((Map) vertexLayoutMap, new SimpleVertexLayout(Object.class));
		Layout<Object, Object> layout1 = new VertexLayoutSetLayout(transformer);

		VertexLayout<Object, Object, DeviceSerial> deviceLayout2 = new SharingVertexLayout(deviceLayout0);
		VertexLayout<Object, Object, InterfaceId> interfaceLayout2 = new InterfaceLayout(interfaceLayout0, services);
		vertexLayoutMap = CollectionUtils.toImmutableMap(//
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(DeviceSerial.class, deviceLayout2), //
		        new ImmutablePair<Class<?>, VertexLayout<?, ?, ?>>(InterfaceId.class, interfaceLayout2)//
		);
		transformer = new MappedVertexLayoutTransformer((Map) vertexLayoutMap, new SimpleVertexLayout(Object.class));
		Layout<Object, Object> layout2 = new VertexLayoutSetLayout(transformer);

		final TestTopology topology0 = new TestTopology(layout0);
		final TestTopology topology1 = new TestTopology(layout1);
		topology1.setPopupHandler(new TopologyPopupHandler(topology1));
		topology1.setCreationHandler(new TopologyCreationHandler(topology1));
		final TestTopology topology2 = new TestTopology(layout2);
		topology2.setPopupHandler(new TopologyPopupHandler(topology2));
		topology2.setCreationHandler(new TopologyCreationHandler(topology2));

		// View sharing starts switched on; the Synch View and Unsynch View buttons toggle it
		// later.
		topology1.shareViewState(topology2);

		addDevice(topology0);
		addDevice(topology1);
		addDevice(topology2);

		// The zoom and mouse-mode buttons act on topology1 only.
		JPanel buttonPanel = TestLayout.makeButtonPanel(topology1);
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Device")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						addDevice(topology0);
						addDevice(topology1);
						addDevice(topology2);
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Interface")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
		                // Takes the device from topology1 and falls back to topology2 when
		                // topology1 yields none.
		                DeviceSerial device = topology1.getElement(DeviceSerial.class);
		                if (device == null) {
		                	device = topology2.getElement(DeviceSerial.class);
		                }
		                if (device != null) {
		                	// Checking all three graphs gives a name that is free everywhere. Each
		                	// addInterface call then adds it only to topologies that hold the
		                	// device, and leaves any topology without that device unchanged.
		                	InterfaceId interfaceId = getUnusedInterfaceId(device, topology0, topology1, topology2);
		                	addInterface(topology0, interfaceId);
		                	addInterface(topology1, interfaceId);
		                	addInterface(topology2, interfaceId);
		                }
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Interface Left")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
		                DeviceSerial device = topology1.getElement(DeviceSerial.class);
		                if (device != null) {
		                	// Added to topology1 alone, but the name is still chosen to be free
		                	// across all three graphs, so a later Add Interface will not reuse it;
		                	// topology0 and topology2 stay without this interface.
		                	InterfaceId interfaceId = getUnusedInterfaceId(device, topology0, topology1, topology2);
		                	addInterface(topology1, interfaceId);
		                }
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Add Interface Right")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
		                // Mirror of Add Interface Left, taking the device from topology2 and
		                // adding the interface there only.
		                DeviceSerial device = topology2.getElement(DeviceSerial.class);
		                if (device != null) {
		                	InterfaceId interfaceId = getUnusedInterfaceId(device, topology0, topology1, topology2);
		                	addInterface(topology2, interfaceId);
		                }
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Synch View")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Repeats the sharing set up at creation, so views can be linked again
						// after Unsynch View.
						topology1.shareViewState(topology2);
		            }
		        })//
		));
		buttonPanel.add(new JButton(new ActionBean()//
		        .setName("Unsynch View")//
		        .setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						topology1.unshareViewState();
		            }
		        })//
		));

		JPanel panel = new JPanel(new BorderLayout());
		// A resize weight of 0.5 divides extra width evenly between the two views.
		final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, topology1, topology2);
		splitPane.setResizeWeight(0.5);
		panel.add(splitPane, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.NORTH);

		// A single-thread scheduler repaints the split pane from its own thread, starting at once
		// and then 20 ms after each run ends, since scheduleWithFixedDelay measures the gap from
		// completion.
		ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);
		executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				splitPane.repaint();
			}
		}, 0, 20, TimeUnit.MILLISECONDS);

		return panel;
	}

	// Builds two zoom buttons and three mouse-mode toggle buttons from the topology's own actions,
	// so each press acts on that topology. Callers append their own buttons after these five.
	private static JPanel makeButtonPanel(TestTopology topology) {
		JPanel buttonPanel = new JPanel();

		JButton zoomInButton = SystemViewUtil.createCommandBarButton(topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_IN), false,
		        true);
		JButton zoomOutButton = SystemViewUtil.createCommandBarButton(topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_OUT), false,
		        true);
		JButton setSelectAndPanMouseModeButton = SystemViewUtil.createCommandBarToggleButton(topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.PAN_AND_MOVE_OBJECTS));
		JButton setMultiSelectMouseModeButton = SystemViewUtil.createCommandBarToggleButton(topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.MULTISELECT));
		JButton setConnectMouseModeButton = SystemViewUtil.createCommandBarToggleButton(topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.CONNECT));

		// A ButtonGroup keeps at most one member selected, so choosing a mode deselects the other
		// two; pan-and-move starts selected.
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
		return buttonPanel;
	}

	// Tries FastEthernet0, FastEthernet1 and so on, returning the first name absent from every
	// given graph. If topology A holds FastEthernet0 and B holds FastEthernet1, the check of 0
	// fails on A, the check of 1 fails on B, and FastEthernet2 is returned. With no topologies
	// passed, FastEthernet0 comes back at once. The loop has no upper limit and ends only when it
	// reaches a free name.
	private static InterfaceId getUnusedInterfaceId(DeviceSerial deviceSerial, TestTopology... topologies) {
		if (deviceSerial == null) {
			throw new IllegalArgumentException("deviceSerial is null");
		}

		int i = 0;
		while (true) {
			InterfaceId interfaceId = new InterfaceId(deviceSerial, "FastEthernet" + i);
			boolean found = true;
			for (TestTopology topology : topologies) {
				if (topology.getGraph().containsVertex(interfaceId)) {
					found = false;
					// A hit in any topology moves on to the next name, and the check restarts from
					// the first topology.
					i++;
					break;
				}
			}
			if (found) {
				return interfaceId;
			}
		}
	}

	// Adds the interface, with a HiddenEdge to its device, only when the device is present and the
	// interface is not. Otherwise it does nothing and reports nothing, which lets callers apply
	// one interface to several topologies.
	private static void addInterface(TestTopology topology, InterfaceId interfaceId) {
		if (topology == null) {
			throw new IllegalArgumentException("topology is null");
		}
		if (interfaceId == null) {
			throw new IllegalArgumentException("interfaceId is null");
		}
		if (topology.getGraph().containsVertex(interfaceId.getDeviceSerial()) && !topology.getGraph().containsVertex(interfaceId)) {
			topology.addVertex(interfaceId);
			topology.addUndirectedEdge(new HiddenEdge(), interfaceId.getDeviceSerial(), interfaceId);
		}
	}

	// Returns the chosen id even when addInterface added nothing because the device is absent;
	// every caller in this class ignores the result.
	private static InterfaceId addInterface(TestTopology topology, DeviceSerial deviceSerial) {
		if (topology == null) {
			throw new IllegalArgumentException("topology is null");
		}
		if (deviceSerial == null) {
			throw new IllegalArgumentException("deviceSerial is null");
		}

		InterfaceId interfaceId = TestLayout.getUnusedInterfaceId(deviceSerial, topology);
		TestLayout.addInterface(topology, interfaceId);
		return interfaceId;
	}

	// Adds and returns the first serial 192.168.3.i, counting i from 0, that the graph lacks. With
	// .0 and .2 present, .0 is skipped and .1 is added, so gaps are filled before higher numbers.
	private static DeviceSerial addDevice(TestTopology topology) {
		if (topology == null) {
			throw new IllegalArgumentException("topology is null");
		}
		Graph<Object, Object> graph = topology.getGraph();
		int i = 0;
		while (true) {
			DeviceSerial deviceSerial = new DeviceSerial("192.168.3." + i);
			if (!graph.containsVertex(deviceSerial)) {
                topology.addVertex(deviceSerial);
                return deviceSerial;
            }
			i++;
		}
	}

	@SuppressWarnings("unused")
	private static void addFlowSegment(TestTopology topology, FlowSegment flowSegment) {
		if (flowSegment == null) {
			throw new IllegalArgumentException("flowSegment is null");
		}
		FlowSegmentEndPoint endpoint1 = flowSegment.getFromEndPoint();
		FlowSegmentEndPoint endpoint2 = flowSegment.getToEndPoint();
		Object vertex1 = addFlowSegmentEndPoint(topology, endpoint1);
		Object vertex2 = addFlowSegmentEndPoint(topology, endpoint2);
		if (vertex1 == null || vertex2 == null) {
			return;
		}
		topology.addDirectedEdge(flowSegment, vertex1, vertex2);
	}

	// Interface endpoints are never added. They resolve to their InterfaceId if the topology has
	// it, else to an interface named Other on the same device if that is present, else to null.
	// Any other endpoint is added as a vertex and returned.
	private static Object addFlowSegmentEndPoint(TestTopology topology, FlowSegmentEndPoint endpoint) {
		if (endpoint == null) {
			throw new IllegalArgumentException("endpoint is null");
		}
		if (endpoint instanceof FlowSegmentInterfaceEndPoint) {
			FlowSegmentInterfaceEndPoint interfaceEndpoint = (FlowSegmentInterfaceEndPoint)endpoint;
			InterfaceId interfaceId = interfaceEndpoint.getInterfaceId();
			if (topology.containsVertex(interfaceId)) {
				return interfaceId;
			}
			// The Other interface is used only when it already exists as a vertex in the topology.
			InterfaceId other = new InterfaceId(interfaceId.getDeviceSerial(), "Other");
			if (topology.containsVertex(other)) {
				return other;
			}
			return null;
		}
		topology.addVertex(endpoint);
		return endpoint;
	}

	// Builds the right-click menu each time it is called: element-specific items first, then the
	// view items and Create Network Object. savedScale and savedPosition are fields, so a saved
	// zoom or position outlives the menu that saved it and serves every later menu from this
	// handler.
	private static class TopologyPopupHandler implements PopupHandler<JungMouseContext<Object, Object>> {
		private final MutableSingleton<Double> savedScale = new MutableSingleton<Double>();
		private final MutableSingleton<Point2D> savedPosition = new MutableSingleton<Point2D>();

		private final TestTopology topology;

		public TopologyPopupHandler(TestTopology topology) {
			if (topology == null) {
				throw new IllegalArgumentException("topology is null");
			}
			this.topology = topology;
		}

		@Override
		public void populateMenu(final JungMouseContext<Object, Object> context, JPopupMenu popup) {
			GraphElement<Object, Object> element = context.getGraphElement();
			if (element != null) {
				// Any element that is not a vertex is handled as an edge in the else branch.
				if (element.isVertex()) {
					final Object vertex = element.getVertex();
					if (vertex instanceof DeviceSerial) {
						final DeviceSerial deviceSerial = (DeviceSerial)vertex;

						popup.add(new ActionBean()//
						        .setName("Add Interface")//
						        .setActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent ae) {
	                                    // Same helper as the buttons: the lowest free FastEthernet
	                                    // name for this device.
	                                    addInterface(topology, deviceSerial);
						            }
						        })//
						);
						popup.add(new ActionBean()//
						        .setName("Re-Add Device")//
						        .setActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										// The removal happens now, and the re-add is queued with
										// invokeLater so it runs in a later event, after this
										// handler and the repaint request. Only the device vertex
										// comes back; this code re-creates none of its edges.
										topology.removeVertex(deviceSerial);
										topology.repaint();
										SwingUtilities.invokeLater(new Runnable() {
											@Override
											public void run() {
												topology.addVertex(deviceSerial);
											}
										});
						            }
						        })//
						);
						popup.addSeparator();
					}
					// Offered for every vertex, devices included, after any device-only items.
					popup.add(new ActionBean()//
					        .setName("Remove Vertex")//
					        .setActionListener(new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent ae) {
									topology.removeVertex(vertex);
					            }
					        })//
					);
					popup.addSeparator();
				} else {
					final Object edge = element.getEdge();
					popup.add(new ActionBean()//
					        .setName("Remove Edge")//
					        .setActionListener(new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent ae) {
									topology.removeEdge(edge);
					            }
					        })//
					);
					popup.addSeparator();
				}
			}
			popup.add(new ActionBean()//
			        .setName("Reset View")//
			        .setActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							topology.resetView();
			            }
			        })//
			);
			popup.add(new ActionBean()//
			        .setName("Reset Layout")//
			        .setActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							topology.resetLayout();
			            }
			        })//
			);
			popup.add(new ActionBean()//
			        .setName("Save Zoom Level")//
			        .setActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
	                        savedScale.set(topology.getScale());
			            }
			        })//
			);
			// Kept in a variable so it can be enabled below according to whether a scale has been
			// saved.
			final Action restoreScaleAction = new ActionBean()//
			        .setName("Restore Zoom Level")//
			        .setActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
	                        topology.setScale(savedScale.get());
			            }
			        });//
			popup.add(restoreScaleAction);
			popup.add(new ActionBean()//
			        .setName("Save position")//
			        .setActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
	                        savedPosition.set(topology.getPosition());
			            }
			        })//
			);
			final Action restorePositionAction = new ActionBean()//
			        .setName("Restore position")//
			        .setActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
	                        topology.setPosition(savedPosition.get());
			            }
			        });//
			// Restore items are enabled only when a value has been stored, judged by a non-null
			// get().
			restorePositionAction.setEnabled(savedPosition.get() != null);
			popup.add(restorePositionAction);
			popup.add(new ActionBean()//
			        .setName("Fit to view")//
			        .setActionListener(new ActionListener() {
				        @Override
				        public void actionPerformed(ActionEvent e) {
					        topology.fitToView();
				        }
			        })//
			);
			restoreScaleAction.setEnabled(savedScale.get() != null);
			popup.add(new JSeparator());
			popup.add(new ActionBean()//
			        .setName("Create Network Object")//
			        .setActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent ae) {
	                        GenericNetworkObject genericNode = new GenericNetworkObject();
	                        // The location is read from the context of the click that opened this
	                        // menu, so the new object appears where the menu was requested.
	                        Point2D location = context.getLayoutLocation();
	                        TopologyPopupHandler.this.topology.addVertex(genericNode, location);
	                    }
	                })
			);
		}
	}

	// Lets any vertex start an edge and turns each completed drag into an undirected
	// UserDefinedEdge. Vertex creation, annotation creation and annotation edits return false
	// without acting.
	private static class TopologyCreationHandler<V, E> implements CreationHandler<V, E> {
		private TestTopology topology;

		public TopologyCreationHandler(TestTopology topology) {
			if (topology == null) {
				throw new IllegalArgumentException("topology is null");
			}
			this.topology = topology;
		}

		@Override
		public boolean startEdge(V fromVertex) {
			return true;
		}

		@Override
		public boolean createEdge(V fromVertex, V toVertex) {
			// Returns true after adding, whatever the endpoints; nothing here stops an edge from a
			// vertex to itself or a repeated edge between one pair.
			topology.addUndirectedEdge(new UserDefinedEdge(), fromVertex, toVertex);
			return true;
		}

		@Override
		public boolean createVertex(Point2D layoutLocation) {
			return false;
		}

		@Override
		public boolean createAnnotation(V master, String slaveName, Shape shape, Point2D masterLocation, Point2D endLocation, Point2D slaveLocation) {
			return false;
		}

		@Override
		public boolean editAnnotation(Object annotation) {
			return false;
		}
	}

}
