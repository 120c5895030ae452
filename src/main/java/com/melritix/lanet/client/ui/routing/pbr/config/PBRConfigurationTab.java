/*
 * Builds a Swing panel for managing route maps held by a ConfigEditor: a sorted list of route-map
 * names on the left, and on the right a tree of the selected map's entries with their match and
 * set commands, next to buttons that create, edit, copy, remove, apply or unapply a map. Selecting
 * a name rebuilds the tree from the editor's current config model. A listener registered in the
 * constructor rebuilds the list and tree when the editor reports a route-map change. Dialogs
 * receive the same editor and owner window, so they act on the same model, and two static helpers
 * turn match and set commands into tree-row text.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.tree.TreeUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RouteMapChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchAddress;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchLength;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchUnknown;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultInterface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultNextHop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetInterface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetNextHop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetNextHopVerify;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetPrecedence;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetTos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetUnknown;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Unchecked warnings are suppressed because JList, DefaultListModel and ListModel are used as raw
 * types holding route-map name Strings. The panel keeps no model of its own: every rebuild reads
 * editor.getConfigModel() again.
 */
@SuppressWarnings("unchecked")
public class PBRConfigurationTab extends JPanel {
	/**
	 * Used only by RemoveRouteMapAction, to record an entry removal the editor rejects.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	public static final String APP_TITLE = "SLM - PBR Configuration Tool";
	/**
	 * SERVICE_POLICY_ICON marks a name for which the model's isRouteMapUsed returns true,
	 * POLICY_ICON every other name; both are loaded once in the static block below.
	 */
	private static final Icon SERVICE_POLICY_ICON;
	private static final Icon POLICY_ICON;

	/**
	 * The tree's model is replaced as a whole on each selection or route-map change, never edited
	 * in place.
	 */
	private JTree routeMapTree;
	/**
	 * Holds route-map names as Strings, which the actions cast back from getSelectedValue.
	 */
	private JList routeMapList;
	private JScrollPane displayScrollPane;
	private JScrollPane routeMapScrollPane;
	/**
	 * Kept as fields so createContentPanel can place them in the layout and link their widths.
	 */
	private JButton editRouteMapButton;
	private JButton createRouteMapButton;
	private JButton removeRouteMapButton;
	private JButton copyRouteMapButton;
	private JButton applyToInterfaceButton;
	private JButton removeFromInterfaceButton;

	/**
	 * Source of the config model and the path through which changes are made; the same editor is
	 * handed to every dialog opened here.
	 */
	private ConfigEditor editor;
	/**
	 * Owner window passed to the add/edit, apply and unapply dialogs.
	 */
	private Window frame;

	static {
		// Classpath resource paths resolved through SDFIconsFactory.
		SERVICE_POLICY_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/service_policy.png");
		POLICY_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy.png");
	}

	/**
	 * The change listener reads routeMapList, which initComponents creates, so the panel expects
	 * change events only after construction has finished; the 6-pixel empty border gives the
	 * content a margin.
	 */
	public PBRConfigurationTab(Window frame, ConfigEditor editor) {
		this.frame = frame;
		this.editor = editor;
		this.editor.addConfigChangeListener(new Listener());
		this.setLayout(new BorderLayout());
		this.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		initComponents();
	}

	/**
	 * Creates every widget and assigns the component fields, which is why initComponents calls it
	 * once during construction. The returned split pane holds the list panel on the left and the
	 * tree-and-buttons panel on the right.
	 */
	public JComponent createContentPanel() {

		JideSplitPane topSplitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
		topSplitPane.setDividerSize(6);

		JPanel panel = new JPanel();
		TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Route Map Entries");
		// The empty border plus a title coloured like the panel's foreground gives a heading with
		// no outline.
		border.setTitleColor(panel.getForeground());
		panel.setBorder(border);

		editRouteMapButton = new JButton("Edit Route Map");
		editRouteMapButton.addActionListener(new EditRouteMapAction());

		createRouteMapButton = new JButton("Create Route Map");
		createRouteMapButton.addActionListener(new CreateRouteMapAction());

		removeRouteMapButton = new JButton("Remove Route Map");
		removeRouteMapButton.addActionListener(new RemoveRouteMapAction());

		copyRouteMapButton = new JButton("Copy Route Map");
		copyRouteMapButton.addActionListener(new CopyRouteMapAction());

		applyToInterfaceButton = new JButton("Apply to Interface");
		applyToInterfaceButton.addActionListener(new ApplyRouteMapAction());

		removeFromInterfaceButton = new JButton("Remove from Interface");
		removeFromInterfaceButton.addActionListener(new UnapplyRouteMapAction());

		// With the root hidden and only a placeholder root in the model, the tree shows nothing
		// until a name is selected; root handles let the entry nodes below the hidden root expand
		// and collapse.
		routeMapTree = new JTree();
		routeMapTree.setRootVisible(false);
		routeMapTree.setShowsRootHandles(true);	
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Route Map Entries");
		DefaultTreeModel treeModel = new DefaultTreeModel(root);
		routeMapTree.setModel(treeModel);
		TreeUtils.expandAll(routeMapTree, true);
		// Chooses text and icon by the node's user object: an entry shows sequence and action, so
		// sequence 10 with isPermit true renders as "10:Permit"; match and set nodes use the
		// static display-string helpers; any other object, such as the implicit-match String node,
		// keeps its default text and gets the match icon.
		routeMapTree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
				if(node.getUserObject() instanceof RouteMapEntry) {
					RouteMapEntry entry = (RouteMapEntry) node.getUserObject();
					String labelText = entry.getSequence() + ":" + (entry.isPermit() ? "Permit" : "Deny");
					label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class.png"));
					label.setText(labelText);
					return label;
				} 
				else if (node.getUserObject() instanceof RouteMapMatch) {
					RouteMapMatch match = (RouteMapMatch) node.getUserObject();
					String labelText = getMatchCommandDisplayString(match);
					label.setText(labelText);
					label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_in_norm.png"));
					return label;
				} 
				else if (node.getUserObject() instanceof RouteMapSet) {
					RouteMapSet set = (RouteMapSet) node.getUserObject();
					String labelText = getSetCommandDisplayString(set);
					label.setText(labelText);
					label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_out_norm.png"));
					return label;
				} else {
					label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_in_norm.png"));
					return label;
				}
			}
		});

		routeMapList = new JList();
		// The list starts filled from the config model as it is at construction.
		routeMapList.setModel(createListModel());
		ListSelectionModel listSelectionModel = routeMapList.getSelectionModel();
		// The handler compares the event source with this selection model, so it has to be
		// registered on the model; events from JList.addListSelectionListener carry the list
		// itself as source and would be ignored.
		listSelectionModel.addListSelectionListener(new ListSelectionHandler());
		routeMapList.setSelectionModel(listSelectionModel);
		// Single selection makes getSelectedValue name the one map each button acts on.
		routeMapList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Value is a route-map name; the model is asked per painted row whether the map is used,
		// so icons follow the current model on each repaint.
		routeMapList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (isRouteMapApplied(value.toString())) {
					setIcon(SERVICE_POLICY_ICON);
				} else {
					setIcon(POLICY_ICON);
				}
				label.setText(value.toString());
				return label;
			}
		});
		// A double click does what the Edit Route Map button does. The test is for exactly two, so
		// a third rapid click (count 3) does not open a second dialog.
		routeMapList.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					if (!routeMapList.getSelectionModel().isSelectionEmpty()) {
						String name = (String) routeMapList.getSelectedValue();
						// Every caller of this dialog here passes null as the last argument and
						// disposes it right after setVisible returns.
						AddEditRouteMapDialog dialog = AddEditRouteMapDialog.showAddEditRouteMapDialog(
								frame,
								editor,
								name, 
								null);
						dialog.setVisible(true);
						dialog.dispose();
					}
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}

		});

		displayScrollPane = new JScrollPane(routeMapTree);

		routeMapScrollPane = new JScrollPane(routeMapList);

		// Horizontally the tree pane (preferred width 500) sits left of one column of buttons;
		// vertically the tree runs beside the button stack, where a gap separates the two
		// interface buttons from the four map-editing ones.
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createSequentialGroup()
				.addComponent(displayScrollPane, GroupLayout.DEFAULT_SIZE, 500, GroupLayout.DEFAULT_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup()
						.addComponent(createRouteMapButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
						.addComponent(editRouteMapButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
						.addComponent(copyRouteMapButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
						.addComponent(removeRouteMapButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
						.addComponent(applyToInterfaceButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
						.addComponent(removeFromInterfaceButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
						)
				);
		layout.setVerticalGroup(
				layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup()
						.addComponent(displayScrollPane, GroupLayout.DEFAULT_SIZE, 500, GroupLayout.DEFAULT_SIZE)
						.addGroup(layout.createSequentialGroup()
								.addComponent(createRouteMapButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
								.addComponent(editRouteMapButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
								.addComponent(copyRouteMapButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
								.addComponent(removeRouteMapButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(applyToInterfaceButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
								.addComponent(removeFromInterfaceButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
								)
						)
				);
		// Linking horizontal size gives all six buttons the width of the widest one.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {
				editRouteMapButton,
				createRouteMapButton,
				copyRouteMapButton,
				removeRouteMapButton,
				applyToInterfaceButton,
				removeFromInterfaceButton
		});

		JPanel routeMapListPanel = new JPanel(new BorderLayout());
		TitledBorder routeMapBorder = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Route Maps");
		routeMapBorder.setTitleColor(routeMapListPanel.getForeground());
		routeMapListPanel.setBorder(routeMapBorder);
		routeMapListPanel.add(routeMapScrollPane, BorderLayout.CENTER);
		// Preferred height 500 matches the tree pane's preferred size so both sides start level.
		routeMapListPanel.setPreferredSize(new Dimension(200, 500));

		// JideSplitPane places panes in the order added, so the list ends up on the left.
		topSplitPane.add(routeMapListPanel);
		topSplitPane.add(panel);

		return topSplitPane;
	}

	private void initComponents() {
		add(createContentPanel(), BorderLayout.CENTER);
	}

	/**
	 * Asks the model on each call rather than caching, which keeps both renderers in step with the
	 * model.
	 */
	private boolean isRouteMapApplied(String routeMapName) {
		return editor.getConfigModel().isRouteMapUsed(routeMapName);
	}

	/**
	 * Returns a new model on every call instead of updating the old one. JList.setModel clears the
	 * selection, which is why the Listener saves and restores the selected name around the swap.
	 */
	private ListModel createListModel() {
		DefaultListModel listModel = new DefaultListModel();
		List<String> routeMapNames = editor.getConfigModel().getRouteMapNames();
		// Sorted with the collator from Utils, not plain String order. The Listener restores the
		// selection by name after each rebuild.
		Collections.sort(routeMapNames, Utils.getPrimaryCollator());
		for (String routeMapName : routeMapNames) {
			listModel.addElement(routeMapName);
		}
		return listModel;
	}

	/**
	 * Builds a fresh tree for one map: the hidden root gets one child per entry in ascending
	 * sequence order, and each entry node gets its match commands followed by its set commands.
	 * The comparator orders entries with sequences 20, 10, 30 as 10, 20, 30.
	 */
	private TreeModel createTreeModel(String name) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Route Map Entries");
		DefaultTreeModel treeModel = new DefaultTreeModel(root);
		Map<Integer, RouteMapEntry> entryMap = editor.getConfigModel().getRouteMapEntries(name);
		List<RouteMapEntry> entries = new ArrayList<>(entryMap.values());
		Collections.sort(entries, new Comparator<RouteMapEntry>() {
			@Override
			public int compare(RouteMapEntry o1, RouteMapEntry o2) {
				if(o1.getSequence() == o2.getSequence()) {
					return 0;
				}
				if(o1.getSequence() < o2.getSequence()) {
					return -1;
				}
				return 1;
			}
		});
		for (RouteMapEntry entry : entries) {
			// The pair of map name and sequence is the lookup key for both the match map and the
			// set map of the model.
			ImmutablePair<String, Integer> key = new ImmutablePair<>(entry.getRouteMapName(), entry.getSequence());
			DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(entry);
			root.add(treeNode);
			Set<RouteMapMatch> matchCommands = editor.getConfigModel().getRouteMapMatches().get(key);
			// A null or empty match set still gives the entry one child, a plain String node
			// stating that everything matches; the renderer shows that text with the match icon.
			if (matchCommands == null || matchCommands.size() == 0) {
				treeNode.add(new DefaultMutableTreeNode("match (implicit): all packets or routes"));
			} else {
				for (RouteMapMatch m : matchCommands) {
					treeNode.add(new DefaultMutableTreeNode(m));
				}
			}
			Set<RouteMapSet> setCommands = editor.getConfigModel().getRouteMapSets().get(key);
			// Unlike matches, a missing set collection adds no placeholder, so such an entry shows
			// only its match rows.
			if (setCommands != null) {
				for (RouteMapSet s : setCommands) {
					treeNode.add(new DefaultMutableTreeNode(s));
				}
			}
		}
		return treeModel;
	}

	/**
	 * Switches on the match type and casts to the matching subclass. An address match with ACL
	 * names 101 and ACL_B gives "match: ip address 101 ACL_B", and with no names just "match: ip
	 * address"; a length match of 64 to 1500 gives "match: length 64 1500". An unknown match shows
	 * its raw string with no prefix, and a type without a case here returns the empty string it
	 * started with.
	 */
	public static String getMatchCommandDisplayString(RouteMapMatch match) {
		String string = "";
		switch(match.getType()) {
		case ADDRESS:
			RouteMapMatchAddress addressMatch = (RouteMapMatchAddress) match;
			string = string.concat("match: ip address");
			for(String aclName : addressMatch.getAclNames()) {
				string = string.concat(" ").concat(aclName);
			}
			break;
		case LENGTH:
			RouteMapMatchLength lengthMatch = (RouteMapMatchLength) match;
			string = string.concat("match: length ").concat(lengthMatch.getMinLength().toString()).concat(" ").concat(lengthMatch.getMaxLength().toString());
			break;
		case UNKNOWN:
			RouteMapMatchUnknown unknownMatch = (RouteMapMatchUnknown) match;
			string = string.concat(unknownMatch.getUnknownString());
			break;
		}
		return string;
	}

	/**
	 * Switches on the set type and casts to the matching subclass; each address in a next-hop list
	 * is appended after one space using its format() text. The verify-availability variant with no
	 * explicit hop is fixed text needing no cast. An unknown set is prefixed "set: unknown ",
	 * unlike an unknown match, and a type without a case returns an empty string.
	 */
	public static String getSetCommandDisplayString(RouteMapSet set) {
		String string = "";
		switch(set.getType()) {
		case DEFAULT_INTERFACE_TYPE:
			RouteMapSetDefaultInterface defaultInterface = (RouteMapSetDefaultInterface) set;
			string = string.concat("set: default interface ").concat(defaultInterface.getDefaultInterfaceName());
			break;
		case INTERFACE_TYPE:
			RouteMapSetInterface interfaceSet = (RouteMapSetInterface) set;
			string = string.concat("set: interface ").concat(interfaceSet.getInterfaceName());
			break;
		case IP_DEFAULT_NEXT_HOP:
			RouteMapSetDefaultNextHop defaultNextHop = (RouteMapSetDefaultNextHop) set;
			string = string.concat("set: ip default next-hop");
			for(Ipv4Address defaultNextHopAddr : defaultNextHop.getDefaultNextHops()) {
				string = string.concat(" ").concat(defaultNextHopAddr.format());
			}
			break;
		case IP_DEFAULT_NEXT_HOP_VERIFY:
			string = string.concat("set: ip default next-hop verify-availability");
			break;
		case IP_NEXT_HOP:
			RouteMapSetNextHop nextHop = (RouteMapSetNextHop) set;
			string = string.concat("set: ip next-hop");
			for(Ipv4Address nextHopAddr : nextHop.getNextHops()) {
				string = string.concat(" ").concat(nextHopAddr.format());
			}
			break;
		case IP_NEXT_HOP_VERIFY:
			RouteMapSetNextHopVerify nextHopVerify = (RouteMapSetNextHopVerify) set;
			string = string.concat("set: ip next-hop verify-availability");
			// Parts nest: the sequence is shown only when an address exists, and "track" plus the
			// object only when a sequence exists and isTrack is non-null and true; with an address
			// but a null sequence the text stops after the address.
			if(nextHopVerify.getNextHopAddress() != null) {
				string = string.concat(" ").concat(nextHopVerify.getNextHopAddress().format());				
				if(nextHopVerify.getSequence() != null) {
					string = string.concat(" ").concat(nextHopVerify.getSequence().toString());
					if(nextHopVerify.isTrack() != null && nextHopVerify.isTrack()) {
						string = string.concat(" track ").concat(nextHopVerify.getObject().toString());
					}
				} 
			} 
			break;
		case IP_PRECEDENCE:
			RouteMapSetPrecedence precedence = (RouteMapSetPrecedence) set;
			string = string.concat("set: ip precedence ").concat(precedence.getIpPrecedence().getDisplayName());
			break;
		case IP_TOS:
			RouteMapSetTos tos = (RouteMapSetTos) set;
			string = string.concat("set: ip tos ").concat(tos.getTosValue().getDisplayName());
			break;
		case UNKNOWN_SET_TYPE:
			RouteMapSetUnknown unknown = (RouteMapSetUnknown) set;
			string = string.concat("set: unknown ").concat(unknown.getUnknownString());
			break;
		}
		return string;
	}

	/**
	 * Removes the selected map by removing each of its entries as a separate change. A rejected
	 * removal is logged and the loop goes on with the remaining entries, so some entries can
	 * remain when one fails.
	 */
	private class RemoveRouteMapAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (!routeMapList.getSelectionModel().isSelectionEmpty()) {
				String name = (String) routeMapList.getSelectedValue();
				TreeMap<Integer, RouteMapEntry> entries = editor.getConfigModel().getRouteMapEntries(name);
				for (RouteMapEntry entry : entries.values()) {
					try {
						editor.performChange(new RemoveRouteMapEntryOp(entry));
					} catch (InvalidChangeException e1) {
						LOGGER.error("", e1);
					}
				}
				// Rebuilding drops the removed name from the list; setModel also clears the
				// selection.
				routeMapList.setModel(createListModel());
			}
		}
	}

	/**
	 * A cancelled prompt returns null and an empty name is rejected, though a name of only spaces
	 * passes. The map is created by adding RouteMapEntry(name, 10, true) as its first entry; if
	 * the editor rejects it an error is shown and the method returns before the edit dialog opens.
	 */
	private class CreateRouteMapAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			String name = JOptionPane.showInputDialog(PBRConfigurationTab.this, "Route Map Name:");
			if (name != null && !"".equals(name)) {
				try {
					editor.performChange(ChangeOpFactory.getInstance().makeAddRouteMapEntryOp(new RouteMapEntry(name, 10, true)));
				} catch (InvalidChangeException e1) {
					JOptionPane.showMessageDialog(PBRConfigurationTab.this, "Could not make change.\n" + e1.getMessage(), "Incompatible action", JOptionPane.ERROR_MESSAGE);
					return;
				}
				AddEditRouteMapDialog dialog = AddEditRouteMapDialog.showAddEditRouteMapDialog(frame, editor, name, null);
				dialog.setVisible(true);
				dialog.dispose();
			}
		}
	}

	/**
	 * Needs a selected source map; a cancelled prompt returns null and stops here, while an empty
	 * name is passed on as typed. The editor's whole model is replaced by the one copyRouteMap
	 * returns instead of applying a change op; when copyRouteMap throws, setConfigModel is never
	 * reached and the model stays as it was.
	 */
	private class CopyRouteMapAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (!routeMapList.getSelectionModel().isSelectionEmpty()) {
				String dstRouteMapName = JOptionPane.showInputDialog(PBRConfigurationTab.this, "Route Map Name", "Copy Route Map",
						JOptionPane.INFORMATION_MESSAGE);
				if (dstRouteMapName != null) {
					String srcRouteMapName = (String) routeMapList.getSelectedValue();
					try {
						editor.setConfigModel(editor.getConfigModel().copyRouteMap(srcRouteMapName, dstRouteMapName));
					} catch (IncompatibleConfigException ice) {
						String title = "Incompatible action";
						String message = "Could not make change.\n" + ice.getMessage();
						JOptionPane.showMessageDialog(PBRConfigurationTab.this, message, title, JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
	}

	/**
	 * Same effect as double-clicking a list row; does nothing without a selection.
	 */
	private class EditRouteMapAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (!routeMapList.getSelectionModel().isSelectionEmpty()) {
				String routeMapName = (String) routeMapList.getSelectedValue();
				AddEditRouteMapDialog dialog = AddEditRouteMapDialog.showAddEditRouteMapDialog(frame, editor, routeMapName, null);
				dialog.setVisible(true);
				dialog.dispose();
			}
		}
	}

	/**
	 * Checks run in order, so with no route maps and no interfaces only the route-map message
	 * appears. With nothing selected the dialog receives an empty name instead of a preselected
	 * map.
	 */
	private class ApplyRouteMapAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			ConfigModel model = editor.getConfigModel();
			List<String> availableInterfaceNames = model.getInterfaceNames();
			if (model.getRouteMapNames().size() < 1) {
				JOptionPane.showMessageDialog(PBRConfigurationTab.this, "There is no existing route-map.");
			} else if (availableInterfaceNames.isEmpty()) {
				JOptionPane.showMessageDialog(PBRConfigurationTab.this, "There are no managed interfaces on this device.");
			} else {
				String selectedRouteMapName = "";
				if (!routeMapList.getSelectionModel().isSelectionEmpty()) {
					selectedRouteMapName = (String) routeMapList.getSelectedValue();
				}
				ApplyRouteMapDlg.showDialog(frame, "Apply Route-Map to Interface", editor, selectedRouteMapName, availableInterfaceNames);
			}
		}
	}

	/**
	 * Unlike applying, no checks on existing maps or interfaces are made; the dialog opens with
	 * the selected name or an empty one.
	 */
	private class UnapplyRouteMapAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			String selectedRouteMapName = "";
			if (!routeMapList.getSelectionModel().isSelectionEmpty()) {
				selectedRouteMapName = (String) routeMapList.getSelectedValue();
			}
			UnapplyRouteMapDlg.showDialog(frame, "Remove Route-Map from Interface", editor, selectedRouteMapName);
		}
	}

	/**
	 * An empty selection, as right after a list model swap, leaves the tree showing whatever it
	 * held before.
	 */
	private class ListSelectionHandler implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			if(e.getSource() == routeMapList.getSelectionModel()) {
				if (!routeMapList.getSelectionModel().isSelectionEmpty()) {
					String name = (String) routeMapList.getSelectedValue();
					TreeModel treeModel = createTreeModel(name);
					routeMapTree.setModel(treeModel);
					TreeUtils.expandAll(routeMapTree, true);
				}
			}
		}
	}

	/**
	 * Only RouteMapChangeOp changes refresh the view; all other config changes are ignored.
	 */
	private class Listener implements ConfigChangeListener {
		@Override
		public void configChanged(ConfigChangeEvent e) {
			ChangeOp change = e.getChange();
			if(change instanceof RouteMapChangeOp) {
				// Selection is restored by name. After the re-sort, the row now holding the
				// previously selected name becomes selected and its tree is shown.
				String selectedName = null;
				// The name must be read before the swap because JList.setModel clears the
				// selection.
				if (!routeMapList.getSelectionModel().isSelectionEmpty()) {
					selectedName = (String) routeMapList.getSelectedValue();
				}
				routeMapList.setModel(createListModel());
				// With names A, B, C and B selected, removing A leaves B, C; indexOf("B") is 0 and
				// row 0 is reselected. If B itself was removed, indexOf returns -1 and the else
				// branch runs.
				int rowIndex = selectedName == null ? -1 : ((DefaultListModel) routeMapList.getModel()).indexOf(selectedName);
				// restore the previous selection if it still exists
				if (rowIndex >= 0 && routeMapList.getModel().getSize() > rowIndex) {
					// Selecting the row also notifies ListSelectionHandler, which builds the same
					// tree; the lines below build it again from the restored row.
					routeMapList.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
					String name = (String)routeMapList.getModel().getElementAt(rowIndex);
					TreeModel treeModel = createTreeModel(name);
					routeMapTree.setModel(treeModel);
					TreeUtils.expandAll(routeMapTree, true);
				} else {
					// Reached when nothing was selected or the selected name is no longer in the
					// list. The root is hidden, so the tree shows as empty.
					DefaultMutableTreeNode root = new DefaultMutableTreeNode("All interface directions");				
					DefaultTreeModel treeModel = new DefaultTreeModel(root);
					routeMapTree.setModel(treeModel);
					TreeUtils.expandAll(routeMapTree, true);
				}
			}
		}
	}

	/**
	 * Table renderer for route-map names using the same icon rule as the list renderer. Selected
	 * cells take the table's selection colours, and setOpaque(true) is required for the chosen
	 * background to paint, since a JLabel is non-opaque by default.
	 */
	private class RouteMapCellRenderer extends JLabel implements TableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {
			Color bgColor = table.getBackground();
			Color fgColor = table.getForeground();
			if (isSelected) {
				bgColor = table.getSelectionBackground();
				fgColor = table.getSelectionForeground();
			}
			setBackground(bgColor);
			setForeground(fgColor);
			setOpaque(true);
			String label = value.toString();
			setText(label);

			if (isRouteMapApplied(label)) {
				setIcon(SERVICE_POLICY_ICON);
			} else {
				setIcon(POLICY_ICON);
			}

			return this;
		}

		/**
		 * A renderer is painted as a stamp and never sits in a live hierarchy, so layout and
		 * property-change notifications are overridden as no-ops, as DefaultTableCellRenderer does
		 * for speed.
		 */
		@Override
		public void revalidate() {
			// do nothing
		}

		@Override
		protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
			// do nothing
		}

		@Override
		public void validate() {
			// do nothing

		}

		@Override
		public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
			// do nothing

		}
	}
}
