/*
 * Provides a non-modal, always-on-top dialog for creating, editing or converting a generic network
 * object in the topology, and showDialog keeps a single open instance. The type and shape combos,
 * the size slider and topology clicks all rewrite updatedGno. Shape and size changes are also
 * pushed straight into the local config manager, so the topology repaints a live preview while the
 * dialog is open. OK collects the name, address, subnets and tooltip and runs a task that writes
 * the object to both the local and the shared config manager. Cancel, closing the window, and the
 * listeners watching config removals, selection changes and technology tab changes all go through
 * the cancel button, which puts the local config back the way it was. Every listener registered in
 * the constructor is removed again in dispose.
 */
package com.melritix.lanet.client.ui.gno;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.commons.util.StringParser;
import com.melritix.commons.util.StringToListParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.node.IpSlaTerminalNode;
import com.melritix.lanet.client.core.topology.graph.node.MissingNextHopNode;
import com.melritix.lanet.client.core.topology.graph.node.NextHopStartingPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentSubnetEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowEndPointId;
import com.melritix.lanet.client.core.topology.routing.RoutingNeighborIpEndPoint;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.ipsla.system.test.LabeledListCellRenderer;
import com.melritix.lanet.client.ui.ipsla.system.test.NonEmptyStringParser;
import com.melritix.lanet.client.ui.ipsla.system.test.ValidStateChangeListener;
import com.melritix.lanet.client.ui.ipsla.system.test.ValidatingTextField;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.selection.SelectionManagerEvent;
import com.melritix.lanet.client.ui.selection.SelectionType;
import com.melritix.lanet.client.ui.technology.TechnologyTabListener;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportBulkEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.ip.port.Ip4vSubnetStringParser;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.IpAddressStringParser;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectShapeType;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPoint;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.netflow.formats.NFDisplayFilterValueRegex;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.LabeledComparator;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps two views of the object. originalGno is used for reverting and for matching removal events
 * by id, and updatedGno is the working copy that every control rewrites. The controls are final
 * fields, so they exist before the constructor body runs and its anonymous listeners can safely
 * click cancelButton or read the fields.
 */
public class GenericNetworkObjectDialog extends JDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used in the name and tooltip patterns, which become ".{0,100}" and so admit from zero up to
     * 100 characters of any kind.
     */
    private static final int MAX_NAME_LENGTH = 100;
    /**
     * The three description texts are chosen by the type combo listener and shown in typeDescArea,
     * one for each type the dialog supports.
     */
    private static final String ANNOTATION_ONLY_DESCRIPTION =
            "An annotation only network object appears only as an annotation in the topology and does not " +
            "affect functionality.";
    private static final String IP_END_POINT_DESCRIPTION =
            "Represents an IP end point in the topology. The IP end point must be connected to/associated with an " +
            "interface, subnet, or merged cloud in order for flows to be drawn to the network object.";
    private static final String MERGED_CLOUD_DESCRIPTION =
            "A merged cloud replaces the member clouds in the topology with a single object. When used with flows, " +
            "the merged cloud serves as a bridge between different clouds where the same flows traversing those " +
            "clouds are connected via the merged cloud network object.";

    // single open dialog instance
    private final static Object INSTANCE_LOCK = new Object();
    /**
     * Holds the dialog most recently opened by showDialog. Opening another one disposes this
     * instance first, so at most one of these dialogs is showing at a time.
     */
    @GuardedBy("INSTANCE_LOCK") private static GenericNetworkObjectDialog INSTANCE;

    /**
     * The name is required. Its pattern caps the length at MAX_NAME_LENGTH, and its validity is
     * one of the inputs checkValidState uses to enable OK.
     */
    private final ValidatingTextField<String> nameField =
            new ValidatingTextField<String>(".{0," + MAX_NAME_LENGTH + "}",
                    new NonEmptyStringParser(),
                    ValidatingTextField.FeedbackType.TEXT_COLOR);
    private final JComboBox<GenericNetworkObjectType> typeCombo =
            new JComboBox<GenericNetworkObjectType>();
    private final JTextArea typeDescArea =
            new JTextArea();
    private final CardLayout typePanelLayout =
            new CardLayout();
    private final JPanel typePanel =
            new JPanel(typePanelLayout);
    /**
     * Holds the address for the IP end point type. Input is limited to the character set from the
     * shared display-filter regex and parsed into an IpAddress. Topology clicks can also fill it
     * in.
     */
    private final ValidatingTextField<IpAddress> ipAddressField =
            new ValidatingTextField<IpAddress>(NFDisplayFilterValueRegex.IPV6_TEXT_FIELD_CHARACTERS.toString(),
                    new IpAddressStringParser(),
                    ValidatingTextField.FeedbackType.TEXT_COLOR);
    /**
     * Holds the subnets for the merged clouds type. The pattern admits only digits, whitespace,
     * dots and slashes. The list parser splits the text on runs of whitespace and parses each
     * piece as an IPv4 subnet, so two CIDR entries separated by spaces yield a two-element list.
     */
    private final ValidatingTextArea<List<Ipv4Subnet>> subnetsEntryArea =
            new ValidatingTextArea<List<Ipv4Subnet>>("[[0-9]\\s\\.\\/]{0,}",
                    new StringToListParser<Ipv4Subnet>("[\\s]{1,}", new Ip4vSubnetStringParser()));
    private final JButton findSubnetsButton =
            new JButton("Find");
    private final JComboBox<GenericNetworkObjectShapeType> shapeCombo =
            new JComboBox<GenericNetworkObjectShapeType>();
    /**
     * The slider value divided by 50 becomes the object's scale factor. Its range is set to
     * 25..500 in initUiComponents.
     */
    private final JSlider shapeSizeSlider =
            new JSlider(JSlider.HORIZONTAL);
    private final ImagePanel imagePanel =
            new ImagePanel();
    /**
     * The parser returns the text unchanged, so parsing adds no check of its own and only the
     * length pattern limits the tooltip.
     */
    private final ValidatingTextField<String> tooltipField =
            new ValidatingTextField<String>(".{0," + MAX_NAME_LENGTH + "}",
                    new StringParser<String>() {
                        public String parse(String string) throws Exception {
                            return string;
                        }
                    },
                    ValidatingTextField.FeedbackType.TEXT_COLOR);
    private final JButton okButton =
            new JButton("OK");
    private final JButton cancelButton =
            new JButton("Cancel");
    /**
     * Shared by the name, tooltip, IP address and subnet controls. It is assigned in the
     * constructor before initUiComponents registers it with those controls, and registering it any
     * earlier would hand them a null listener.
     */
    private final ValidStateChangeListener validStateChangeListener;

    /**
     * The object as it was passed in. Cancel restores it when editing or removes it by id when
     * creating, and the config listener compares removed ids against it.
     */
    private final GenericNetworkObject originalGno;
    /**
     * Each setter's return value is assigned back here, so this field always holds the latest
     * edited state. It is volatile because the persist task reads it when it runs.
     */
    private volatile GenericNetworkObject updatedGno;
    /**
     * Chooses the title, whether cancel restores or removes the object, and whether OK updates or
     * adds it to the shared config.
     */
    private final boolean editing;
    /**
     * Only changes how initSettingsFromGno fills the name and address fields.
     */
    private final boolean converting;
    private final ClientServices services;
    private final ClientPreferences clientPreferences;
    private final ClientActions clientActions;
    /**
     * Obtained from the shared manager. Live previews from the shape, size and OK handlers go
     * here, and cancel reverts it.
     */
    private final SdfConfigManager localConfigManager;
    /**
     * Written only when OK's persist task runs. It is also the source of the removal events the
     * config listener reacts to.
     */
    private final SdfConfigManager configManager;
    private final SdfConfigListener configListener;
    private final HierarchyMonitorModel monitorModel;
    private final NetworkTopology topology;
    private final TopologySelectionListener topologySelectionListener;
    private final SelectionManager selectionManager;
    private final SelectionListener<SelectionManagerEvent> selectionListener;
    private final TechnologyTabSelectionManager techTabSelectionManager;
    private final TechnologyTabListener techTabListener;
    /**
     * Selection types treated as interchangeable. Moving between HOME and GROUP keeps the dialog
     * open, while leaving this set closes it.
     */
    private final static Set<SelectionType> SUPPORTED_TYPES =
            EnumSet.of(SelectionType.HOME, SelectionType.GROUP);
    /**
     * Snapshot taken at construction. The selection listener compares every later selection
     * against it.
     */
    private final SelectionType originalSelectionType;
    /**
     * Snapshot taken at construction. Switching to any other technology tab cancels the dialog.
     */
    private final TechnologyType originalTechType;

    /**
     * Private so that callers go through showDialog. The body registers the external listeners
     * first, then builds the widgets, loads values from the object, and finally sizes and places
     * the window.
     */
    private GenericNetworkObjectDialog(Window owner,
                                       final GenericNetworkObject gno,
                                       final boolean editing,
                                       final boolean converting,
                                       final ClientServices services,
                                       final NetworkTopology topology,
                                       final SelectionManager selectionManager,
                                       TechnologyTabSelectionManager techTabSelectionManager) {
        super(owner);

        // Each required collaborator is checked up front, before any listener is registered with
        // it.
        ValidationUtils.checkNull(gno);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(topology);
        ValidationUtils.checkNull(selectionManager);
        ValidationUtils.checkNull(techTabSelectionManager);

        this.originalGno = gno;
        this.updatedGno = (gno != null ? gno : new GenericNetworkObject());
        this.editing = editing;
        this.converting = converting;
        this.services = services;
        this.clientPreferences = services.getClientPreferences();
        this.clientActions = services.getClientActions();
        this.localConfigManager = services.getSdfConfigManager().getLocalConfigManager();
        this.configManager = services.getSdfConfigManager();
        // Closes the dialog, by way of cancel, when the object being edited is removed from the
        // shared configuration, whether singly or as part of a bulk removal. Objects are matched
        // by id.
        this.configListener = new SdfConfigListener() {
            public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
                if (event.getType() == GenericNetworkObjectConfigEvent.Type.GENERIC_NETWORK_OBJECT_REMOVED) {
                    if (event.getId().equals(originalGno.getId())) {
                        cancelButton.doClick();
                    }
                }
            }

            public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {
                if (event.getType() == GenericNetworkObjectConfigEvent.Type.GENERIC_NETWORK_OBJECT_REMOVED) {
                    for (GenericNetworkObject gno : event.getGnos()) {
                        if (gno.getId().equals(originalGno.getId())) {
                            cancelButton.doClick();
                        }
                    }
                }
            }

            // The remaining config event callbacks are no-ops, because only removals of generic
            // network objects matter to this dialog.
            public void deviceConfigEvent(DeviceConfigEvent event) {}
            public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {}
            public void nodeConfigEvent(NodeConfigEvent event) {}
            public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent event) {}
            public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {}
            public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent event) {}
            public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {}
            public void customReportEvent(CustomReportEvent event) {}
            public void customReportBulkEvent(CustomReportBulkEvent event) {}
            public void ipslaThresholdEvent(IpslaThresholdEvent event) {}
            public void reportScheduleEvent(ReportScheduleEvent event) {}
            public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {}
        };
        // Registered here and removed in dispose. If the listener stayed registered, removals
        // would keep clicking the cancel button of a disposed dialog.
        configManager.addSdfConfigListener(configListener);
        this.monitorModel = services.getHierarchyMonitorModel();
        this.topology = topology;
        this.selectionManager = selectionManager;
        this.originalSelectionType =
                this.selectionManager.getSelection().getType();
        this.selectionListener = new SelectionListener<SelectionManagerEvent>() {
            public void selectionChanged(SelectionEvent<SelectionManagerEvent> e) {
                SelectionType newType =
                        e.getNewSelection().getType();
                // Closes when leaving the HOME/GROUP set, or, for any other starting type, on any
                // change of type. From HOME, a new GROUP selection keeps the dialog open but a
                // type outside the set closes it. From some other type X, only another X selection
                // keeps it open.
                boolean closeDialog =
                    ((SUPPORTED_TYPES.contains(originalSelectionType) &&
                      !SUPPORTED_TYPES.contains(newType)) ||
                     (!SUPPORTED_TYPES.contains(originalSelectionType) &&
                      originalSelectionType != newType));
                if (closeDialog) {
                    cancelButton.doClick();
                }
            }
        };
        this.selectionManager.addSelectionListener(selectionListener);
        this.techTabSelectionManager = techTabSelectionManager;
        this.originalTechType = this.techTabSelectionManager.getSelectedTechnology();
        this.techTabListener = new TechnologyTabListener() {
            public void technologyTabSelectionChanged(TechnologyType oldType, TechnologyType newType) {
                // Any tab other than the one open at construction cancels, even if the tab later
                // switches back.
                if (newType != originalTechType) {
                    cancelButton.doClick();
                }
            }
        };
        this.techTabSelectionManager.addTechnologyTabListener(techTabListener);
        // Topology item clicks feed the IP address field or the subnet area; see
        // TopologySelectionListener.
        this.topologySelectionListener = new TopologySelectionListener();
        this.topology.addSelectionListener(topologySelectionListener);
        // Ignores the flag it receives and re-runs checkValidState, because OK depends on several
        // fields at once and not only on the one that changed.
        this.validStateChangeListener = new ValidStateChangeListener() {
            public void stateChanged(boolean isValid) {
                checkValidState();
            }
        };

        // The widgets and their listeners must exist before initSettingsFromGno selects values,
        // because those selections fire the listeners that switch the type card and update
        // updatedGno. The final checkValidState sets OK for the loaded values.
        initUiComponents();
        initSettingsFromGno();
        checkValidState();

        pack();
        // Fixing the minimum size at the packed size keeps the GridBag layout from collapsing when
        // the user shrinks the window.
        setMinimumSize(getPreferredSize());

        // Centering happens first, so if the saved window preferences set bounds, they replace the
        // centered position.
        UiUtils.centerWindow(this);
        ClientPreferencesUtils.loadWindowPreferences(clientPreferences, this);
    }

    public static void showDialog(Window owner,
                                  GenericNetworkObject gno,
                                  boolean editing,
                                  boolean converting,
                                  ClientServices services,
                                  NetworkTopology topology,
                                  SelectionManager selectionManager,
                                  TechnologyTabSelectionManager techTabSelectionManager) {
        // The lock makes the dispose-and-replace of INSTANCE atomic when showDialog is called from
        // more than one thread.
        synchronized (INSTANCE_LOCK) {
            if (INSTANCE != null) {
                // This dispose is the override below, so the old dialog's external listeners are
                // removed before the new dialog registers its own.
                INSTANCE.dispose();
            }
            INSTANCE =
                new GenericNetworkObjectDialog(
                        owner,
                        gno,
                        editing,
                        converting,
                        services,
                        topology,
                        selectionManager,
                        techTabSelectionManager);
            // The dialog is non-modal, so this call returns without waiting for the user.
            INSTANCE.setVisible(true);
        }
    }

    /**
     * Builds the grid, rows 0 to 7: name, type, type description, type-specific card panel, shape
     * with its preview, size, tooltip, then the required note and buttons. It also wires each
     * control's listener to updatedGno and the local preview.
     */
    private void initUiComponents() {
        // configure dialog
        setTitle(editing ? "Edit Network Object" : "Create Network Object");
        // Reuses the owner's first icon, when there is one, as the dialog's icon.
        if (getOwner() != null && !getOwner().getIconImages().isEmpty()) {
            setIconImage(getOwner().getIconImages().get(0));
        }
        setModal(false);
        // Always on top and non-modal, so the user can keep clicking the topology underneath to
        // pick addresses and clouds.
        setAlwaysOnTop(true);
        setLayout(new GridBagLayout());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Routes the window close button through cancel, so closing reverts the preview just like
        // pressing Cancel does.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancelButton.doClick();
            }
        });

        // main panel
        JPanel panel =
                new JPanel(new GridBagLayout());
        GridBagConstraints panelConstraints =
            new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                   new Insets(6, 6, 6, 6), 0, 0);
        add(panel, panelConstraints);

        // name label
        JLabel nameLabel =
                new JLabel("Name *");
        GridBagConstraints nameLabelConstraints =
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                       new Insets(6, 6, 6, 4), 0, 0);
        panel.add(nameLabel, nameLabelConstraints);

        // name text field
        SdfUiUtils.setupAutoTextSelection(nameField);
        nameField.addValidStateChangeListener(validStateChangeListener);
        GridBagConstraints nameFieldConstraints =
                new GridBagConstraints(1, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                       new Insets(6, 0, 6, 6), 0, 0);
        panel.add(nameField, nameFieldConstraints);

        // type label
        JLabel typeLabel =
                new JLabel("Type *");
        GridBagConstraints typeLabelConstraints =
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                       new Insets(0, 6, 6, 4), 0, 0);
        panel.add(typeLabel, typeLabelConstraints);

        // type combo box
        LabeledListCellRenderer labeledListCellRenderer = new LabeledListCellRenderer();
        typeCombo.setRenderer(labeledListCellRenderer);
        GenericNetworkObjectType[] types = GenericNetworkObjectType.values();
        LabeledComparator labeledComparator = new LabeledComparator();
        // Both combos are sorted with LabeledComparator, so the entries appear in label order
        // rather than enum order.
        Arrays.sort(types, labeledComparator);
        ComboBoxModel<GenericNetworkObjectType> typeComboModel =
                new DefaultComboBoxModel<GenericNetworkObjectType>(types);
        // Starts with no selection. A model built from an array preselects its first item, and
        // selecting that same item later fires no SELECTED event, so initSettingsFromGno would
        // then never show the card or the description.
        typeComboModel.setSelectedItem(null);
        typeCombo.setModel(typeComboModel);
        typeCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    GenericNetworkObjectType type = (GenericNetworkObjectType)e.getItem();
                    updatedGno = updatedGno.setType(type);
                    // Card names are the enum names used when the cards are added below, so each
                    // type shows its own panel.
                    typePanelLayout.show(typePanel, type.name());
                    switch (type) {
                        case ANNOTATION:
                            typeDescArea.setText(ANNOTATION_ONLY_DESCRIPTION);
                            break;
                        case IP_END_POINT:
                            typeDescArea.setText(IP_END_POINT_DESCRIPTION);
                            break;
                        case MERGED_CLOUDS:
                            typeDescArea.setText(MERGED_CLOUD_DESCRIPTION);
                            break;
                        // Any type other than the three above fails here rather than showing a
                        // stale card or description.
                        default:
                            throw new IllegalArgumentException(type + " is not a currently supported type");
                    }
                    // Rechecked because the set of fields that must be valid depends on the newly
                    // selected type.
                    checkValidState();
                }
            }
        });
        GridBagConstraints typeComboConstraints =
                new GridBagConstraints(1, 1, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 6, 6), 0, 0);
        panel.add(typeCombo, typeComboConstraints);

        // Set up as a read-only, wrapping, transparent area in the label font, so it reads like a
        // multi-line label rather than an input.
        typeDescArea.setEditable(false);
        typeDescArea.setFocusable(false);
        typeDescArea.setFont(typeLabel.getFont());
        typeDescArea.setOpaque(false);
        typeDescArea.setLineWrap(true);
        typeDescArea.setWrapStyleWord(true);
        GridBagConstraints typeDescAreaConstraints =
                new GridBagConstraints(1, 2, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                       new Insets(0, 0, 6, 6), 0, 0);
        panel.add(typeDescArea, typeDescAreaConstraints);

        // type specific panel
        typePanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        typePanel.setOpaque(true);
        // The annotation type has no settings of its own, so an empty panel serves as its card.
        typePanel.add(new JPanel(), GenericNetworkObjectType.ANNOTATION.name());
        typePanel.add(getIpEndPointPanel(), GenericNetworkObjectType.IP_END_POINT.name());
        typePanel.add(getMergedCloudPanel(), GenericNetworkObjectType.MERGED_CLOUDS.name());
        GridBagConstraints typePanelConstraints =
                new GridBagConstraints(1, 3, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                       new Insets(0, 0, 6, 6), 0, 0);
        panel.add(typePanel, typePanelConstraints);

        // object/shape label
        JLabel shapeLabel =
                new JLabel("Object/Shape");
        GridBagConstraints shapeLabelConstraints =
                new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                       new Insets(0, 6, 6, 4), 0, 0);
        panel.add(shapeLabel, shapeLabelConstraints);

        // object/shape combo box
        shapeCombo.setRenderer(labeledListCellRenderer);
        GenericNetworkObjectShapeType[] shapeTypes = GenericNetworkObjectShapeType.values();
        Arrays.sort(shapeTypes, labeledComparator);
        DefaultComboBoxModel<GenericNetworkObjectShapeType> shapeComboModel =
                new DefaultComboBoxModel<GenericNetworkObjectShapeType>(shapeTypes);
        // Removing CUSTOM and appending it again moves it to the end of the list, whatever its
        // place in label order.
        shapeComboModel.removeElement(GenericNetworkObjectShapeType.CUSTOM);
        shapeComboModel.addElement(GenericNetworkObjectShapeType.CUSTOM);
        shapeCombo.setModel(shapeComboModel);
        shapeCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    GenericNetworkObjectShapeType shapeType =
                            (GenericNetworkObjectShapeType)e.getItem();
                    // Picking CUSTOM opens the image dialog on a model seeded with the current
                    // custom image, and the result is read from that model afterwards.
                    if (shapeType == GenericNetworkObjectShapeType.CUSTOM) {
                        CustomImageModel mdl = new CustomImageModel(updatedGno.getCustomImage());
		                CustomImageDialog dlg = CustomImageDialog.createDialog(GenericNetworkObjectDialog.this, 
                                services, mdl);
                        SdfUiUtils.setEscAsCloseAction(dlg);
                        UiUtils.centerWindow(dlg);
                        GenericNetworkObjectDialog.this.requestFocus();
		                // Modal, so setVisible blocks here until the image dialog closes and mdl
		                // then holds the user's choice.
		                dlg.setModal(true);
		                dlg.setVisible(true);
		                String customImageString =
                                mdl.getCustomImage();
                        // A non-empty image string is kept. Otherwise the combo is reset to the
                        // original shape type.
                        if (customImageString != null && !customImageString.isEmpty()) {
                            updatedGno = updatedGno.setCustomImage(customImageString);
                        }
                        else {
                            // The reset goes through invokeLater so the combo is not changed from
                            // inside its own item event. The later selection fires this listener
                            // again with the original shape.
                            shapeType = originalGno.getShapeType();
                            final GenericNetworkObjectShapeType newShapeType = shapeType;
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    shapeCombo.setSelectedItem(newShapeType);
                                }
                            };
                            SwingUtilities.invokeLater(runnable);
                        }
                    }
                    // When no custom image was chosen, shapeType here is the original shape, so
                    // updatedGno never ends up as CUSTOM without an image.
                    updatedGno = updatedGno.setShapeType(shapeType);
                    // Writing to the local config and repainting shows the new shape in the
                    // topology right away, and cancel can undo it.
                    localConfigManager.setGenericNetworkObject(updatedGno);
                    renderSelectedIcon();
                    topology.repaint();
                }
            }
        });
        GridBagConstraints shapeComboConstraints =
                new GridBagConstraints(1, 4, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 6, 6), 0, 0);
        panel.add(shapeCombo, shapeComboConstraints);

        // image panel
        imagePanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        GridBagConstraints imagePanelConstraints =
                new GridBagConstraints(2, 4, 1, 3, 0.3, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH,
                                       new Insets(0, 0, 6, 6), 0, 0);
        panel.add(imagePanel, imagePanelConstraints);

        // size slider label
        JLabel sizeLabel =
                new JLabel("Size");
        GridBagConstraints sizeLabelConstraints =
                new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                       new Insets(0, 6, 6, 4), 0, 0);
        panel.add(sizeLabel, sizeLabelConstraints);

        // size slider
        shapeSizeSlider.setMinimum(25);
        shapeSizeSlider.setMaximum(500);
        shapeSizeSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider)e.getSource();
                int value = slider.getValue();
                // For example, a value of 125 gives 125/50 = 2.5, and initSettingsFromGno maps 2.5
                // back through (int)(2.5*50) = 125.
                double scaleFactor = ((double)value/(double)50);
                updatedGno = updatedGno.setScaleFactor(scaleFactor);
                localConfigManager.setGenericNetworkObject(updatedGno);
                topology.repaint();
            }
        });
        GridBagConstraints shapeSizeSliderConstraints =
                new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 6, 6), 0, 0);
        panel.add(shapeSizeSlider, shapeSizeSliderConstraints);

        // tooltip label
        JLabel tooltipLabel =
                new JLabel("Tooltip");
        GridBagConstraints tooltipLabelConstraints =
                new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                       new Insets(0, 6, 6, 4), 0, 0);
        panel.add(tooltipLabel, tooltipLabelConstraints);

        // tooltip text field
        SdfUiUtils.setupAutoTextSelection(tooltipField);
        tooltipField.addValidStateChangeListener(validStateChangeListener);
        GridBagConstraints tooltipFieldConstraints =
                new GridBagConstraints(1, 6, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 6, 6), 0, 0);
        panel.add(tooltipField, tooltipFieldConstraints);

        // required field label
        JLabel requiredFieldLabel =
                new JLabel("* Required Field");
        GridBagConstraints requiredFieldLabelConstraints =
                new GridBagConstraints(0, 7, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                       new Insets(10, 6, 6, 4), 0, 0);
        panel.add(requiredFieldLabel, requiredFieldLabelConstraints);

        // dialog buttons
        JPanel buttonPanel =
                new JPanel(new GridLayout(1, 2, 4, 0));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The label is copied from the name field before any check, so even an aborted OK
                // leaves it on updatedGno.
                updatedGno = updatedGno.setLabel(nameField.getText());
                // if the user hasn't fixed the IP address, refuse to do anything
                if (!ipAddressField.isValidValue() && typeCombo.getSelectedItem() == GenericNetworkObjectType.IP_END_POINT) {
                    return;
                }
                // Address and subnets are copied from their fields whatever the selected type.
                IpAddress ipAddress = ipAddressField.getParsedValue();
                updatedGno = updatedGno.setAddress(ipAddress);
                List<Ipv4Subnet> subnets = subnetsEntryArea.getParsedValue();
                updatedGno = updatedGno.setSubnets(subnets);
                updatedGno = updatedGno.setTooltip(tooltipField.getText());
                localConfigManager.setGenericNetworkObject(updatedGno);
                // Persisting runs under a progress window; getPersistChangesTask handles and
                // reports its own failures.
                UiUtils.runWithProgressWindow(
                        getPersistChangesTask(editing),
                        GenericNetworkObjectDialog.this,
                        "Saving changes...");
                // Window bounds are saved before dispose, while the window still has its final
                // size and position.
                saveWindowPreferences();
                dispose();
            }
        });
        buttonPanel.add(okButton);
        getRootPane().setDefaultButton(okButton);
        // Every close path ends here. It saves the bounds, undoes the local preview, then
        // disposes, which also unregisters the listeners.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveWindowPreferences();
                revertToOriginalSettings();
                dispose();
            }
        });
        buttonPanel.add(cancelButton);
        GridBagConstraints buttonPanelConstraints =
                new GridBagConstraints(1, 7, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                       new Insets(10, 6, 6, 4), 0, 0);
        panel.add(buttonPanel, buttonPanelConstraints);

        SdfUiUtils.setEscAsCloseAction(this);
    }

    /**
     * Copies the object's values into the controls. Setting the type and shape combos fires their
     * listeners, and the slider gets the scale factor times 50.
     */
    private void initSettingsFromGno() {
        // name
        String name = updatedGno.getLabel();
        // ip address
        IpAddress ipAddress = updatedGno.getAddress();
        // In converting mode with an address, an empty label falls back to the address string as
        // the name. Without an address, only a non-empty name is set and the address field is
        // cleared.
        if (converting) {
            if (ipAddress != null) {
                if (updatedGno.getLabel().isEmpty()) {
                    name = updatedGno.getAddressString();
                }
                nameField.setText(name);
                ipAddressField.setText(updatedGno.getAddressString());
            } else if (!name.isEmpty()) {
                nameField.setText(name);
                ipAddressField.setText("");
            }
        } else {
            nameField.setText(name);
            ipAddressField.setText(updatedGno.getAddressString());
        }
        // type
        typeCombo.setSelectedItem(updatedGno.getType());
        // subnets
        List<Ipv4Subnet> subnets = new ArrayList<Ipv4Subnet>(updatedGno.getSubnets());
        String subnetsString = generateSubnetsString(subnets);
        subnetsEntryArea.setText(subnetsString);
        // shape
        shapeCombo.setSelectedItem(updatedGno.getShapeType());
        // scale factor
        shapeSizeSlider.setValue((int)(updatedGno.getScaleFactor()*50));
        // tooltip
        tooltipField.setText(updatedGno.getTooltip());
    }

    /**
     * Sorts the given list in place, then joins the formatted subnets with single spaces. Three
     * subnets give "a b c" with no trailing space, and an empty list gives "". The output is in
     * the form the subnet area's parser reads back.
     */
    private String generateSubnetsString(List<Ipv4Subnet> subnets) {
        // sort the subnets
        Collections.sort(subnets);
        // iterate over each subnet and generate a string
        StringBuilder subnetsString = new StringBuilder();
        Iterator<Ipv4Subnet> iterator = subnets.listIterator();
        while (iterator.hasNext()) {
            Ipv4Subnet subnet = iterator.next();
            subnetsString.append(subnet.format());
            // The separator is added only when another element follows.
            if (iterator.hasNext()) {
                subnetsString.append(" ");
            }
        }
        return subnetsString.toString();
    }

    /**
     * Enables OK when the name and tooltip are valid, plus the IP address for IP end points or the
     * subnet list for merged clouds. Annotations need only the name and tooltip.
     */
    private void checkValidState() {
        boolean validState =
                nameField.isValidValue() &&
                tooltipField.isValidValue();
        switch (updatedGno.getType()) {
            case IP_END_POINT:
                validState =
                        validState &&
                        ipAddressField.isValidValue();
                break;
            case MERGED_CLOUDS:
                validState =
                        validState &&
                        subnetsEntryArea.isValidValue();
                break;
            default:
                break;
        }
        okButton.setEnabled(validState);
    }

    /**
     * Records the dialog's window preferences so the next dialog can restore them in its
     * constructor.
     */
    private void saveWindowPreferences() {
        ClientPreferencesUtils.saveWindowPreference(clientPreferences, this);
    }

    /**
     * When editing, the original object is put back in the local config. When creating, the new
     * object's id is removed, so the preview disappears.
     */
    private void revertToOriginalSettings() {
        if (editing) {
            localConfigManager.setGenericNetworkObject(originalGno);
        } else {
            localConfigManager.removeGenericNetworkObject(originalGno.getId());
        }
    }

    /**
     * Builds the OK task. It writes the local copy first, then updates or adds the object in the
     * shared config. On any exception it logs, shows an error dialog and rolls back, reverting the
     * local copy when editing or removing the id from the shared config when creating.
     */
    private Runnable getPersistChangesTask(final boolean editing) {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // The local write comes first, so the preview matches what is being persisted
                    // even if the shared write fails.
                    localConfigManager.setGenericNetworkObject(updatedGno);
                    if (editing) {
                        configManager.setGenericNetworkObject(updatedGno);
                    } else {
                        configManager.addGenericNetworkObject(updatedGno);
                    }
                } catch (Exception e) {
                    // The title and message depend on editing, so the user is told whether an
                    // update or an add failed.
                    String title;
                    String msg;
                    if (editing) {
                        title = "Error updating Generic Network Object";
                        msg = "There was an error updating Generic Network Object.  Please try again.";
                    } else {
                        title = "Error adding Generic Network Object";
                        msg = "There was an error adding Generic Network Object.  Please try again.";
                    }
                    LOGGER.error(msg, e);
                    clientActions.showErrorDialog(title, msg);
                    if (editing) {
                        revertToOriginalSettings();
                    } else {
                        configManager.removeGenericNetworkObject(originalGno.getId());
                    }
                }
            }
        };
        return runnable;
    }

    /**
     * Undoes each registration made in the constructor before disposing the window. Without it,
     * these managers would keep calling into a closed dialog.
     */
    public void dispose() {
        this.techTabSelectionManager.removeTechnologyTabListener(techTabListener);
        this.selectionManager.removeSelectionListener(selectionListener);
        this.topology.removeSelectionListener(topologySelectionListener);
        this.configManager.removeSdfConfigListener(configListener);
        super.dispose();
    }

    /**
     * Returns the image of an ImageIcon directly. Any other icon is painted at (0,0) into a
     * screen-compatible image of the icon's own width and height.
     */
    private Image iconToImage(Icon icon) {
        if (icon instanceof ImageIcon) {
            return ((ImageIcon)icon).getImage();
        } else {
            int w = icon.getIconWidth();
            int h = icon.getIconHeight();
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gd.getDefaultConfiguration();
            BufferedImage image = gc.createCompatibleImage(w, h);
            Graphics2D g = image.createGraphics();
            icon.paintIcon(null, g, 0, 0);
            g.dispose();
            return image;
        }
    }

    /**
     * Shows the built-in shape icon, or that same icon if CUSTOM has no image yet. For a custom
     * image, the icon is scaled down to fit the preview panel when it is larger.
     */
    private void renderSelectedIcon() {
        Icon ic = updatedGno.getIcon();
        if (updatedGno.getShapeType() != GenericNetworkObjectShapeType.CUSTOM) {
            imagePanel.setIcon(updatedGno.getShapeType().getIcon());
        } else if (updatedGno.getCustomImage().length() == 0) {
            imagePanel.setIcon(updatedGno.getShapeType().getIcon());
        } else {
            // The drawable area is the panel size minus its border insets.
            Insets insets = imagePanel.getInsets();
            int maxWidth = imagePanel.getWidth() - (insets.left + insets.right);
            int maxHeight = imagePanel.getHeight() - (insets.top + insets.bottom);

            // Scaling happens only after the panel has been laid out with a positive size and only
            // when the icon is larger than it. A smaller icon is shown at its own size.
            if (maxWidth > 0 && maxHeight > 0 && (ic.getIconWidth() > maxWidth || ic.getIconHeight() > maxHeight)) {
                double widthRatio = (double)ic.getIconWidth() / (double)maxWidth;
                double heightRatio = (double)ic.getIconHeight() / (double)maxHeight;
                double ratio = Math.max(widthRatio, heightRatio);
                double newWidth = (double)ic.getIconWidth() / ratio;
                // The larger ratio keeps the aspect ratio. A 400x200 icon in a 100x80 area gives
                // ratios 4 and 2.5, then width 400/4 = 100 and height 200/(400/100) = 50.
                double newHeight = (double)ic.getIconHeight() / ((double)ic.getIconWidth() / newWidth);
                Image thumbIcon =
                        iconToImage(ic).getScaledInstance(
                                (int)newWidth,
                                (int)newHeight,
                                Image.SCALE_SMOOTH);
                ImageIcon thumb = new ImageIcon(thumbIcon);
                imagePanel.setIcon(thumb);
            } else {
                imagePanel.setIcon(ic);
            }
        }
    }

    /**
     * Builds the IP end point card: a label, the shared IP address field, and a read-only
     * instruction text.
     */
    private JPanel getIpEndPointPanel() {
        JPanel panel =
                new JPanel(new GridBagLayout());
        // ip address label
        JLabel ipAddressLabel =
                new JLabel("IP Address *");
        GridBagConstraints ipAddressLabelConstraints =
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                       new Insets(6, 6, 6, 6), 0, 0);
        panel.add(ipAddressLabel, ipAddressLabelConstraints);
        // ip address text field
        SdfUiUtils.setupAutoTextSelection(ipAddressField);
        GridBagConstraints ipAddressFieldConstraints =
                new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 6, 6, 6), 0, 0);
        // Registered so that edits to the address re-run checkValidState.
        ipAddressField.addValidStateChangeListener(validStateChangeListener);
        panel.add(ipAddressField, ipAddressFieldConstraints);
        // instructions
        JTextArea instructionsArea =
                new JTextArea();
        instructionsArea.setEditable(false);
        instructionsArea.setFocusable(false);
        instructionsArea.setFont(ipAddressLabel.getFont());
        // The instruction area takes the panel background and is not focusable, so it reads as a
        // note rather than an input.
        instructionsArea.setBackground(panel.getBackground());
        instructionsArea.setLineWrap(true);
        instructionsArea.setWrapStyleWord(true);
        instructionsArea.setFont(ipAddressLabel.getFont());
        instructionsArea.setText(
                "Type in an IP address, or select a device interface or IP address end point in the topology.");
        GridBagConstraints instructionsAreaConstraints =
                new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 6, 6, 6), 0, 0);
        panel.add(instructionsArea, instructionsAreaConstraints);
        return panel;
    }

    /**
     * Builds the merged clouds card: a bold hint, the subnet text area in a scroll pane with a
     * Find button beside it, and an instruction text.
     */
    private JPanel getMergedCloudPanel() {
        JPanel panel =
                new JPanel(new GridBagLayout());
        // clouds label
        JLabel cloudsLabel =
                new JLabel("Clouds *");
        GridBagConstraints cloudsLabelConstraints =
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                       new Insets(6, 6, 6, 6), 0, 0);
        panel.add(cloudsLabel, cloudsLabelConstraints);
        // highlight label
        JLabel instructionsHighlightLabel =
                new JLabel("Click on clouds in the topology...");
        Font boldFont =
                cloudsLabel.getFont();
        boldFont = boldFont.deriveFont(Font.BOLD);
        instructionsHighlightLabel.setFont(boldFont);
        GridBagConstraints instructionsHighlightLabelConstraints =
                new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                       new Insets(6, 6, 6, 6), 0, 0);
        panel.add(instructionsHighlightLabel, instructionsHighlightLabelConstraints);
        // cloud entry area
        JScrollPane scrollPane =
                new JScrollPane();
        // No horizontal scroll bar; long subnet lists wrap at word boundaries and scroll
        // vertically over about three rows.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        subnetsEntryArea.setFont(cloudsLabel.getFont());
        subnetsEntryArea.setEditable(true);
        subnetsEntryArea.setRows(3);
        subnetsEntryArea.setColumns(50);
        subnetsEntryArea.setWrapStyleWord(true);
        subnetsEntryArea.setLineWrap(true);
        scrollPane.setViewportView(subnetsEntryArea);
        subnetsEntryArea.addValidStateChangeListener(validStateChangeListener);
        // subnets find button
        findSubnetsButton.addActionListener(new ActionListener() {
            // Opens the cloud selection dialog on the current list. A null result counts as no
            // change. The area is rewritten only when the chosen set differs from the starting
            // one, ignoring order.
            public void actionPerformed(ActionEvent e) {
                // open up the select subnets dialog
                // initialize selected subnets list based on the contents of the subnets entry area;
                // an invalid entry is treated as an empty list
                List<Ipv4Subnet> startingSelectedSubnets =
                        subnetsEntryArea.getParsedValue();
                // A null parsed value is replaced by an empty list so that the comparison below
                // has two lists to compare.
                if (startingSelectedSubnets == null) {
                    startingSelectedSubnets =
                            Collections.emptyList();
                }
                List<Ipv4Subnet> selectedSubnets =
                        SelectCloudsDialog.showDialog(
                                GenericNetworkObjectDialog.this,
                                subnetsEntryArea.getParsedValue(),
                                services);
                // null indicates the user selected "cancel" -- in this case, don't change anything
                if (selectedSubnets == null) {
                    selectedSubnets =
                            startingSelectedSubnets;
                }
                // if there are no changes, then there is no point in doing anything
                if (!CollectionUtils.setEquals(startingSelectedSubnets, selectedSubnets)) {
                    // take the selected subnets and generate a string representation that can be placed in the
                    // subnets entry area
                    String subnetsString = generateSubnetsString(selectedSubnets);
                    subnetsEntryArea.setText(subnetsString);
                }
            }
        });
        GridBagConstraints scrollPaneConstraints =
                new GridBagConstraints(0, 1, 2, 1, 1  , 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                       new Insets(0, 6, 6, 6), 0, 0);
        panel.add(scrollPane, scrollPaneConstraints);
        GridBagConstraints findButtonConstraints =
                new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                       new Insets(0, 0, 6, 6), 0, 0);
        panel.add(findSubnetsButton, findButtonConstraints);
        // instructions area
        JTextArea findInstructionsArea =
                new JTextArea();
        findInstructionsArea.setEditable(false);
        findInstructionsArea.setFocusable(false);
        findInstructionsArea.setFont(cloudsLabel.getFont());
        findInstructionsArea.setBackground(panel.getBackground());
        findInstructionsArea.setLineWrap(true);
        findInstructionsArea.setWrapStyleWord(true);
        findInstructionsArea.setFont(cloudsLabel.getFont());
        findInstructionsArea.setText(
                "Click on clouds in the topology, or use the \"Find\" button, " +
                "or type in space separated subnets using CIDR notation (e.g., 192.168.0.0/24).");
        GridBagConstraints findInstructionsAreaConstraints =
                new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 6, 6, 6), 0, 0);
        panel.add(findInstructionsArea, findInstructionsAreaConstraints);

        // keep the panel from shrinking below its preferred size
        panel.setMinimumSize(panel.getPreferredSize());

        return panel;
    }

    /**
     * Reacts to SELECTED topology items according to the current type. For IP end points it
     * derives one address, and for merged clouds one subnet. The branches test the item's type in
     * order and the first match wins. Items of any other type change nothing.
     */
    private class TopologySelectionListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                switch (updatedGno.getType()) {
                    case IP_END_POINT:
                        IpAddress ipAddress = null;
                        // An interface supplies its address from the monitor model, and only when
                        // the model knows the interface and it has an address.
                        if (e.getItem() instanceof InterfaceId) {
                            InterfaceId ifId = (InterfaceId)e.getItem();
                            InterfaceMonitorModel imm =
                                    monitorModel.getInterface(ifId.getDeviceSerial(), ifId.getInterfaceName());
                            if (imm != null && imm.getIpAddress() != null) {
                                ipAddress = imm.getIpAddress();
                            }
                        } else if (e.getItem() instanceof IpFlowEndPointId) {
                            IpFlowEndPointId ipEndPoint = (IpFlowEndPointId)e.getItem();
                            // Only a single address is taken from an endpoint; ranges are skipped.
                            if (ipEndPoint.getEndPointValue().hasIpAddress() &&
                                    !ipEndPoint.getEndPointValue().getIpAddress().isRange()) {
                                ipAddress = ipEndPoint.getEndPointValue().getIpAddress().getValue();
                            }
                        } else if (e.getItem() instanceof IpAddress) {
                            ipAddress = (IpAddress)e.getItem();
                        } else if (e.getItem() instanceof FlowEndPoint) {
                            // A flow endpoint's label is tried as an address, and a label that
                            // does not parse leaves the address null.
                            FlowEndPoint<?> segmentEndPoint = (FlowEndPoint<?>) e.getItem();
                            String nameString = segmentEndPoint.getLabel();
                            try {
                                ipAddress = IpAddress.parse(nameString);
                            } catch (ParseException e1) {
                                //  ok.  ignore.
                            }
                        } else if (e.getItem() instanceof FlowSegmentInterfaceEndPoint) {
                            FlowSegmentInterfaceEndPoint ifEndPoint = (FlowSegmentInterfaceEndPoint)e.getItem();
                            InterfaceMonitorModel imm = monitorModel.getInterface(ifEndPoint.getDeviceSerial(), ifEndPoint.getInterfaceName());
                            if (imm != null && imm.getIpAddress() != null) {
                                ipAddress = imm.getIpAddress();
                            }
                        } else if (e.getItem() instanceof RoutingNeighborIpEndPoint) {
                            RoutingNeighborIpEndPoint ipEndPoint = (RoutingNeighborIpEndPoint)e.getItem();
                            ipAddress = ipEndPoint.getIpAddress();
                        } else if (e.getItem() instanceof MissingNextHopNode) {
                            MissingNextHopNode nextHopNode = (MissingNextHopNode)e.getItem();
                            String nameString = nextHopNode.getLabel();
                            try {
                                ipAddress = IpAddress.parse(nameString);
                            } catch (ParseException e1) {
                                //ok.  ignore.
                            }
                        } else if (e.getItem() instanceof IpSlaTerminalNode) {
                            IpSlaTerminalNode ipSlaTerminalNode = (IpSlaTerminalNode) e.getItem();
                            String nameString = ipSlaTerminalNode.getName();
                            if (nameString.startsWith("http://")) {
                                nameString = nameString.replace("http://", "");
                            }
                            try {
                                ipAddress = IpAddress.parse(nameString);
                            } catch (ParseException e1) {
                                //ok.  ignore.
                            }
                        }
                        // The field is rewritten only when it does not already hold the same
                        // address. The address is then written in the compressed-zero format.
                        if (ipAddress != null && !ipAddress.equals(GenericNetworkObjectDialog.this.ipAddressField.getParsedValue())) {
                            GenericNetworkObjectDialog.this.ipAddressField.setText(ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
                        }
                        break;
                    // Candidate subnets come from a subnet item directly, from an interface's
                    // monitor model, from a flow subnet endpoint, or from a next-hop starting
                    // point.
                    case MERGED_CLOUDS:
                        Ipv4Subnet subnet = null;
                        if (e.getItem() instanceof Ipv4Subnet) {
                            subnet = (Ipv4Subnet)e.getItem();
                        } else if (e.getItem() instanceof InterfaceId) {
                            InterfaceId ifId = (InterfaceId)e.getItem();
                            InterfaceMonitorModel imm =
                                    monitorModel.getInterface(ifId.getDeviceSerial(), ifId.getInterfaceName());
                            if (imm != null && imm.getSubnet() != null) {
                                subnet = imm.getSubnet();
                            }
                        } else if (e.getItem() instanceof FlowSegmentSubnetEndPoint) {
                            FlowSegmentSubnetEndPoint subnetEndPoint = (FlowSegmentSubnetEndPoint)e.getItem();
                            subnet = subnetEndPoint.getTopologyVertex();
                        } else if (e.getItem() instanceof FlowSegmentInterfaceEndPoint) {
                            FlowSegmentInterfaceEndPoint ifEndPoint = (FlowSegmentInterfaceEndPoint)e.getItem();
                            InterfaceMonitorModel imm = monitorModel.getInterface(ifEndPoint.getDeviceSerial(), ifEndPoint.getInterfaceName());
                            if (imm != null && imm.getSubnet() != null) {
                                subnet = imm.getSubnet();
                            }
                        } else if (e.getItem() instanceof NextHopStartingPoint) {
                            NextHopStartingPoint nextHopStartingPoint = (NextHopStartingPoint)e.getItem();
                            subnet = nextHopStartingPoint.getSubnet();
                        }
                        // A subnet is appended when the area does not parse or does not already
                        // contain it, so clicking the same cloud twice adds it once.
                        if (subnet != null &&
                                (GenericNetworkObjectDialog.this.subnetsEntryArea.getParsedValue() == null ||
                                !GenericNetworkObjectDialog.this.subnetsEntryArea.getParsedValue().contains(subnet))) {
                            // The text is trimmed before a single space and the subnet are
                            // appended, so trailing whitespace does not pile up after repeated
                            // clicks.
                            String subnetsString = GenericNetworkObjectDialog.this.subnetsEntryArea.getText().trim();
                            GenericNetworkObjectDialog.this.subnetsEntryArea.setText(subnetsString + " " + subnet.format());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Preview panel that paints a single icon centered in itself. Nothing is drawn while the icon
     * is null.
     */
    private static class ImagePanel extends JPanel {
        private Icon icon;
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The icon's top-left corner is offset by half its size. For example, a 40x20 icon in
            // a 120x80 panel is drawn at (60-20, 40-10) = (40, 30).
            int centerX = getWidth() / 2;
            int centerY = getHeight() / 2;
            if (icon != null) {
                int iconX = icon.getIconWidth() / 2;
                int iconY = icon.getIconHeight() / 2;
                icon.paintIcon(this, g, centerX - iconX, centerY - iconY);
            }
        }
        /**
         * Replaces the icon and repaints, so the preview updates without the caller having to
         * repaint.
         */
        public void setIcon(Icon icon) {
            this.icon = icon;
            repaint();
        }
    }
}
