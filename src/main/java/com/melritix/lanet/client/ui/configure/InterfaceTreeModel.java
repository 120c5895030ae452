/*
 * Builds a Swing tree with a hidden root, one child per interface name sorted by a primary
 * collator, and one leaf per service port that can carry a service policy on that interface. The
 * renderer reads the editor's current config model each time a cell is painted, so labels, fonts
 * and icons always reflect the attached policy without storing text in the nodes. A listener,
 * registered in the constructor, keeps the tree in step with edits. It adds or removes interface
 * nodes, repaints port nodes when policies change, and adds, removes or replaces the frame relay
 * port pair when a map class changes. Node lookups match user objects by equals.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.commons.ui.UiResources;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFrameRelayOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;
import java.awt.Font;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

/** Tree model that shows interfaces and their service ports (service policies). */
class InterfaceTreeModel extends DefaultTreeModel {
	/**
	 * Used for the initial sort in makeNodes; the listener obtains its collator from the same
	 * utility call so inserted interfaces follow the same ordering.
	 */
	private static final Comparator<Object> INTERFACE_COMPARATOR = Utils.getPrimaryCollator();

	private final ConfigEditor editor;
	private final TreeCellRenderer treeRenderer = new TreeRenderer();
	/**
	 * Captured once at construction and shared by the renderer and the listener; it decides
	 * whether NX-OS queuing ports and labels are used.
	 */
	private final CiscoOsType osType;

	public InterfaceTreeModel(ConfigEditor editor) {
		// makeNodes is static and runs before the editor field is assigned, so it receives the
		// model directly.
		super(makeNodes(editor.getConfigModel()));
		this.editor = editor;

		this.osType = editor.getConfigModel().getDeviceCapabilities().getOsType();

		// Registered last so that editor and osType are already set when the first event arrives.
		editor.addConfigChangeListener(new Listener());
	}

	/**
	 * Children of each interface follow a fixed order: input, output, the NX-OS queuing
	 * input/output pair, the frame relay pair if a map class exists, one output port per NHRP
	 * group, then an input/output pair per VLAN range. For example, an IOS interface with a map
	 * class and two NHRP groups gets 2+2+2 = 6 children.
	 */
	private static TreeNode makeNodes(ConfigModel model) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();

		List<String> interfaces = new ArrayList<>(model.getInterfaceNames());
		Collections.sort(interfaces, INTERFACE_COMPARATOR);
		for (String interfaceName : interfaces) {
			DefaultMutableTreeNode interfaceNode = new DefaultMutableTreeNode(interfaceName);
			root.add(interfaceNode);

			List<ServicePort> ports = new ArrayList<>(6);
			ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.INPUT));
			ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.OUTPUT));

			if(model.getDeviceCapabilities().getOsType() == CiscoOsType.NX_OS) {
				ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.INPUT, PolicyMapType.QUEUING));
				ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.OUTPUT, PolicyMapType.QUEUING));
			}

			FrameRelay frameRelay = model.getFrameRelay(interfaceName);
			String mapClassName;
			// The map class name is assigned inside the condition; a frame relay entry without a
			// map class adds no ports.
			if (frameRelay != null && (mapClassName = frameRelay.getMapClassName()) != null) {
				ports.add(new FrameRelayServicePort(mapClassName, InterfaceDirection.INPUT));
				ports.add(new FrameRelayServicePort(mapClassName, InterfaceDirection.OUTPUT));
			}

			List<String> nhrpGroups = model.getNhrpInterfaceGroups(interfaceName);
			if (nhrpGroups != null) {
				for (String nhrpGroup : nhrpGroups) {
					// DMVPN ports are output-only, so each NHRP group yields a single leaf.
					ports.add(new DmvpnServicePort(interfaceName, nhrpGroup, InterfaceDirection.OUTPUT));
				}
			}

			List<String> vlanRanges = model.getInterfaceVlanRanges(interfaceName);
			if (vlanRanges != null) {
				for (String vlanRange : vlanRanges) {
					ports.add(new PerPortVlanRangeServicePort(interfaceName, vlanRange, InterfaceDirection.INPUT));
					ports.add(new PerPortVlanRangeServicePort(interfaceName, vlanRange, InterfaceDirection.OUTPUT));
				}
			}

			for (ServicePort port : ports) {
				interfaceNode.add(new DefaultMutableTreeNode(port));
			}
		}

		return root;
	}

	public TreeCellRenderer getRenderer() {
		return treeRenderer;
	}

	/**
	 * Checks only direct children and throws when none match. The listener relies on this for
	 * interface and frame relay nodes it expects to exist.
	 */
	private static DefaultMutableTreeNode getFirstMatchingChild(DefaultMutableTreeNode parent, Object value) throws NoSuchElementException {
		for (int i = 0; i < parent.getChildCount(); ++i) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent.getChildAt(i);
			if (Objects.equals(node.getUserObject(), value)) {
				return node;
			}
		}

		throw new NoSuchElementException("no matching child for parent=" + parent + "; value=" + value);
	}

	/**
	 * Walks in depth-first postorder, so deeper nodes are tested before their parents. The first
	 * equal user object wins, and if nothing matches it throws.
	 */
	private static DefaultMutableTreeNode getFirstMatchingDescendant(DefaultMutableTreeNode root, Object value) {
		Enumeration e = root.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (Objects.equals(node.getUserObject(), value)) {
				return node;
			}
		}

		throw new NoSuchElementException("no matching descendant for root=" + root + "; value=" + value);
	}

	/**
	 * Returns every node whose user object equals the value, or an empty list if none do, so
	 * callers can refresh all of them without a failure case.
	 */
	private static List<DefaultMutableTreeNode> getMatchingDescendants(DefaultMutableTreeNode root, Object value) {
		List<DefaultMutableTreeNode> descendants = new ArrayList<>();

		Enumeration e = root.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (Objects.equals(node.getUserObject(), value)) {
				descendants.add(node);
			}
		}

		return descendants;
	}

	/**
	 * The tree's configured font is used, with a plain SansSerif 12 font passed as the default.
	 */
	private final static Font NORMAL_FONT = UiResources.getFont("Tree.font", new Font("SansSerif", Font.PLAIN, 12));

	/**
	 * The bold variant marks ports that currently have a service policy attached.
	 */
	private final static Font SERVICE_POLICY_FONT = NORMAL_FONT.deriveFont(NORMAL_FONT.getStyle() | Font.BOLD);

	private class TreeRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
			// The super call sets colours and a default icon on the reused label. The font is not
			// reset by it, which is why both branches below set the font explicitly; otherwise
			// bold would carry over from a previously painted cell.
			JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

			if (node.getUserObject() instanceof ServicePort) {
				ServicePort port = (ServicePort) node.getUserObject();
				ConfigModel model = editor.getConfigModel();

				// The policy is looked up live from the editor's current model, so a nodeChanged
				// call is enough to refresh the label after a policy edit.
				String policyName = model.hasServicePolicyForServicePort(port) ? model.getServicePolicyForServicePort(port).getPolicyName() : null;
				String policyLabel = (policyName != null) ? policyName : "<none>";

				InterfaceDirection id = port.getInterfaceDirection();

				switch (port.getType()) {
					case INTERFACE:
						// Only IOS and NX_OS are handled here; any other OS type throws while
						// painting an interface port.
						switch(osType) {
							case IOS:
								label.setText(String.format("%s : %s", id.getDisplayName(), policyLabel));
								break;
							case NX_OS:
								InterfaceServicePort isp = (InterfaceServicePort)port;
								PolicyMapType policyType = isp.getPolicyType();

								switch(policyType) {
									case QOS:
										policyLabel = policyName != null ? policyName : "<none>";
										break;

									case QUEUING:
										String dir = "in";
										if(id == InterfaceDirection.OUTPUT) {
											dir = "out";
										}

										policyLabel = policyName != null ? policyName : "<default-" + dir + "-policy>";
										break;

									default:
										throw new IllegalArgumentException("Unsupported policy type: " + osType);
								}

								String policyMapType = policyType.getDisplayName();
								label.setText(String.format("%s (%s) : %s", id.getDisplayName(), policyMapType, policyLabel));
								break;
							default:
								throw new IllegalArgumentException("Unsupported OS type: " + osType);
						}
						break;

					case FRAME_RELAY:
						label.setText(String.format("Map class \"%s\" %s policy: %s", ((FrameRelayServicePort) port).getMapClassName(), id.getDisplayName(), policyLabel));
						break;

					case DMVPN:
						DmvpnServicePort dsp = (DmvpnServicePort) port;
						label.setText(String.format("NHRP Group \"%s\" : %s", dsp.getGroupName(), policyLabel));
						break;

					case VLAN_RANGE:
						PerPortVlanRangeServicePort vlanPort = (PerPortVlanRangeServicePort) port;
						label.setText(String.format("VLANs \"%s\" %s : %s", vlanPort.getVlanRange(), vlanPort.getInterfaceDirection().getDisplayName(), policyLabel));
						break;

					default:
						throw new RuntimeException("unhandled service port type: " + port.getType());
				}

				// The font is chosen on policyName, not on the label text, so a queuing port
				// showing its default label stays in the normal font.
				label.setFont(policyName != null ? SERVICE_POLICY_FONT : NORMAL_FONT);

				// A direction other than INPUT or OUTPUT keeps whatever icon the super call set.
				if (id == InterfaceDirection.INPUT) {
					label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_in_norm.png"));
				} else if (id == InterfaceDirection.OUTPUT) {
					label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_out_norm.png"));
				}
			} else {
				label.setFont(NORMAL_FONT);
				// Interface nodes hold their name string, so toString gives the interface name.
				label.setText(value.toString());
				label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png"));
			}

			return label;
		}
	}

	/**
	 * Handles five operation types and ignores all others. Only the frame relay case needs the
	 * event's old model, to learn the previous map class.
	 */
	private class Listener implements ConfigChangeListener {
		@Override
		public void configChanged(ConfigChangeEvent e) {
			ChangeOp change = e.getChange();
			ConfigModel oldModel = e.getOldModel();

			if (change instanceof AddInterfaceOp) {
				Interface interface_ = ((AddInterfaceOp) change).getInterface();
				String name = interface_.getName();

				DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();

				DefaultMutableTreeNode interfaceNode = new DefaultMutableTreeNode(name);

				// find the sorted insertion position
				Collator collator = Utils.getPrimaryCollator();
				int index = 0;
				// The loop stops at the first child that sorts after the new name, so a name equal
				// to an existing one goes after it. With children "a" and "c", adding "b" stops at
				// index 1.
				while (index < root.getChildCount() && collator.compare(name, ((DefaultMutableTreeNode) root.getChildAt(index)).getUserObject()) >= 0) {
					index++;
				}

				// The interface node is inserted before its ports so that each insertNodeInto call
				// fires an event against a node already in the tree.
				insertNodeInto(interfaceNode, root, index);

				// Only the interface ports are added here, at the same positions makeNodes gives
				// them.
				insertNodeInto(new DefaultMutableTreeNode(new InterfaceServicePort(name, InterfaceDirection.INPUT)), interfaceNode, 0);
				insertNodeInto(new DefaultMutableTreeNode(new InterfaceServicePort(name, InterfaceDirection.OUTPUT)), interfaceNode, 1);

				if (osType == CiscoOsType.NX_OS) {
					insertNodeInto(new DefaultMutableTreeNode(new InterfaceServicePort(name, InterfaceDirection.INPUT, PolicyMapType.QUEUING)), interfaceNode, 2);
					insertNodeInto(new DefaultMutableTreeNode(new InterfaceServicePort(name, InterfaceDirection.OUTPUT, PolicyMapType.QUEUING)), interfaceNode, 3);
				}
			} else if (change instanceof RemoveInterfaceOp) {
				String name = ((RemoveInterfaceOp) change).getInterfaceName();

				DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();

				// Removing the interface node removes its port leaves with it. A name not present
				// in the tree throws NoSuchElementException.
				removeNodeFromParent(getFirstMatchingChild(root, name));
			} else if (change instanceof AddServicePolicyOp) {
				ServicePolicy servicePolicy = ((AddServicePolicyOp) change).getServicePolicy();
				ServicePort port = servicePolicy.getServicePort();

				DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();

				// Adding a policy does not change the tree shape. nodeChanged makes the renderer
				// re-read the model and update text and font.
				for (DefaultMutableTreeNode node : getMatchingDescendants(root, port)) {
					nodeChanged(node);
				}
			} else if (change instanceof RemoveServicePolicyOp) {
				ServicePort port = ((RemoveServicePolicyOp) change).getServicePort();

				DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();

				for (DefaultMutableTreeNode node : getMatchingDescendants(root, port)) {
					nodeChanged(node);
				}
			} else if (change instanceof ChangeFrameRelayOp) {
				ChangeFrameRelayOp op = (ChangeFrameRelayOp) change;
				String interfaceName = op.getInterfaceName();
				String mapClassName = (op.getFrameRelay() != null) ? op.getFrameRelay().getMapClassName() : null;
				// The previous map class comes from the event's old model and the new one from the
				// operation itself; either may be null.
				String oldMapClassName = (oldModel.getFrameRelay(interfaceName) != null) ? oldModel.getFrameRelay(interfaceName).getMapClassName() : null;

				// When the name is unchanged nothing happens. Otherwise there are three cases: a
				// map class appeared, disappeared, or was renamed.
				if (!Objects.equals(oldMapClassName, mapClassName)) {
					DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
					DefaultMutableTreeNode interfaceNode = getFirstMatchingChild(root, interfaceName);
					if (oldMapClassName == null) {
						// The pair is appended after all existing children, so its position can
						// differ from the order makeNodes produces for the same configuration.
						insertNodeInto(new DefaultMutableTreeNode(new FrameRelayServicePort(mapClassName, InterfaceDirection.INPUT)), interfaceNode, interfaceNode.getChildCount());
						insertNodeInto(new DefaultMutableTreeNode(new FrameRelayServicePort(mapClassName, InterfaceDirection.OUTPUT)), interfaceNode, interfaceNode.getChildCount());
					} else if (mapClassName == null) {
						// Both nodes are found by equals on a rebuilt port value, so they must
						// exist or getFirstMatchingChild throws.
						removeNodeFromParent(getFirstMatchingChild(interfaceNode, new FrameRelayServicePort(oldMapClassName, InterfaceDirection.INPUT)));
						removeNodeFromParent(getFirstMatchingChild(interfaceNode, new FrameRelayServicePort(oldMapClassName, InterfaceDirection.OUTPUT)));
					} else {
						// On a rename the existing nodes keep their positions. Only their user
						// objects are replaced, followed by nodeChanged, so the tree structure
						// stays the same.
						DefaultMutableTreeNode inNode = getFirstMatchingChild(interfaceNode, new FrameRelayServicePort(oldMapClassName, InterfaceDirection.INPUT));
						DefaultMutableTreeNode outNode = getFirstMatchingChild(interfaceNode, new FrameRelayServicePort(oldMapClassName, InterfaceDirection.OUTPUT));
						inNode.setUserObject(new FrameRelayServicePort(mapClassName, InterfaceDirection.INPUT));
						outNode.setUserObject(new FrameRelayServicePort(mapClassName, InterfaceDirection.OUTPUT));
						nodeChanged(inNode);
						nodeChanged(outNode);
					}
				}
			}
		}
	}
}
