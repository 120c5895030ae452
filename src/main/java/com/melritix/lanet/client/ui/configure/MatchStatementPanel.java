/*
 * Builds a Swing editor for one match statement. A type combo picks which value pane is shown, and
 * that pane's controls, a match/match-not combo and an IPv4-only check box together describe the
 * statement. The offered types depend on the OS type in the config model's device capabilities and
 * on whether the device is NBAR2 capable. Every change in a value control reaches Updater, which
 * rebuilds a MatchStatement through getRepresentedMatchStatement, caches it and fires
 * "matchStatement" and "valid" property changes; input that forms no statement leaves the cache
 * null. setMatchStatement works the other way, pushing an existing statement into the controls,
 * while config change listeners keep the class, ACL and protocol lists in step with the editor.
 */
package com.melritix.lanet.client.ui.configure;

import com.jidesoft.list.SortableListModel;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.IntegerStringer;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.configure.tasks.EditRtpPayloadDialog;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenameClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNameMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNumberMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AnyMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationMacAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayDeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayDlciMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpRtpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ListType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpTopmostMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nbar2ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketLengthMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMatchV2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RtpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceMacAddressMatch;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.MaskFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The panel holds its whole state in Swing controls plus one cached MatchStatement, so every read
 * and write should happen on the event dispatch thread like any other Swing work.
 */
public class MatchStatementPanel extends JPanel {
  private static final Logger LOGGER =
      LogManager.getLogger( );
  /**
   * A raw cast that narrows the stringer to Integer; it is only used by isInteger, which cares
   * whether fromString succeeds and ignores the parsed value.
   */
  private static final Stringer<Integer> INTEGER_STRINGER =
      (Stringer) new IntegerStringer( );

  /**
   * Types offered by the type combo, fixed in the constructor from the OS type and NBAR2
   * capability; updateComboBox refills the combo from this array for any class that is not a
   * queuing class.
   */
  private final MatchStatement.Type[] supportedMatchTypes;
  /**
   * Values behind the CoS, MPLS and frame-relay DLCI lists; each list's JList is built once from
   * these and never changes afterwards.
   */
  private static final List<Integer> COS_VALUES =
      CollectionUtils.getArithmeticSequenceList(0, 8);
  private static final List<Integer> MPLS_VALUES =
      CollectionUtils.getArithmeticSequenceList(0, 8);
  private static final List<Integer> FRAME_RELAY_DLCI_VALUES =
      CollectionUtils.getArithmeticSequenceList(16, 1008);
  private static final MacAddress.Format MAC_ADDRESS_FORMAT =
      MacAddress.Format.DASH;
  private static final Color SELECTION_HINT_COLOR =
      Color.BLACK;
  /**
   * HTML lets the "Value:" label be right-aligned inside its cell; the type listener swaps this
   * text for a taller multi-row label when NBAR2_PROTOCOL is chosen and restores it for every
   * other type.
   */
  private static final String VALUE =
      "<html><body><div style=\"text-align:right\">Value:</div></body></html>"; //$NON-NLS-1$
  /**
   * Mask formatter for the MAC address field, built from the same DASH format that
   * setMatchStatement uses to turn a MacAddress into text, so both directions agree.
   */
  private final MaskFormatter macAddressFormatter =
      MAC_ADDRESS_FORMAT.createMaskFormatter( );
  /**
   * Text of the zero MAC address in the field's format; the type listener writes it into the field
   * whenever a MAC source or destination type is chosen, so the mask always holds a parseable
   * value.
   */
  private final String defaultMacAddressString =
      MAC_ADDRESS_FORMAT.format(new MacAddress(0L));
  /**
   * Default texts written into the matching fields when their type is chosen; the QoS group
   * default is parsed to an Integer for the IOS field and used as text for the NX_OS field.
   */
  private final String defaultDiscardClassString = "0"; //$NON-NLS-1$
  private final String defaultIpRtpString =
      "2000"; //$NON-NLS-1$
  private final String defaultPacketLengthString =
      "1"; //$NON-NLS-1$
  private final String defaultQosGroupString =
      "0"; //$NON-NLS-1$

  /**
   * Cached statement described by the controls, or null when they do not form a valid one; only
   * Updater.update, validateMatchStatement and the constructor's final step assign it.
   */
  private MatchStatement matchStatement;
  private JComboBox typeCombo;
  private ActionList precedenceList;
  private ActionList dscpList;
  private ActionList aclNameList;
  private ActionList aclNumberList;
  private ActionList protocolList;
  private JFormattedTextField httpProtocolStringField;
  private JComboBox httpProtocolTrafficCombo;
  private JFormattedTextField rtpPayloadStringField;
  private JButton editRtpPayloadButton;
  private JComboBox rtpProtocolTrafficCombo;
  private ActionList cosList;
  private ActionList mplsList;
  private ActionList frameRelayDlciList;
  private JFormattedTextField macAddressField;
  private ActionList classList;
  private ActionList inputInterfaceList;
  private JFormattedTextField discardClassTextField;
  private JFormattedTextField ipRtpTextField;
  private JFormattedTextField packetLengthTextField;
  private JFormattedTextField minPacketLengthTextField;
  private JFormattedTextField maxPacketLengthTextField;
  private JFormattedTextField nxQosGroupsTextField;
  private JComponent discardClassPane;
  private JComponent ipRtpPane;
  private JComponent packetLengthPane;
  private JComponent nexusQosGroupPane;
  private JComponent anyPane;
  private JComponent precedencePane;
  private JComponent dscpPane;
  private JComponent aclNamePane;
  private JComponent aclNumberPane;
  private JComponent protocolPane;
  private JComponent httpProtocolPane;
  private JComponent rtpProtocolPane;
  private JComponent cosPane;
  private JComponent mplsPane;
  private JComponent frameRelayDePane;
  private JComponent frameRelayDlciPane;
  private JComponent qosGroupPane;
  private JFormattedTextField qosGroupsTextField;
  private JComponent macAddressPane;
  private JComponent classPane;
  private JComponent inputInterfacePane;
  private JComboBox matchSenseCombo;
  private JCheckBox ipv4Check;
  private Nbar2ProtocolPanel nbar2Panel;
  private JLabel valueLabel;
  private final ListCellRenderer enumListCellRenderer =
      Renderers.getLabeledListCellRenderer( );
  /**
   * Interface names are copied from the model once, sorted, in the constructor; unlike the class,
   * ACL and protocol models no config change listener feeds this model afterwards.
   */
  private DefaultListModel interfaceListModel;
  /**
   * Unsorted backing models; createContentPanel wraps the class, ACL and protocol models in
   * SortableListModel views, and the config change listeners add and remove elements here.
   */
  private final DefaultListModel classListModel;
  private final DefaultListModel aclNameListModel;
  private final DefaultListModel aclNumberListModel;
  private final DefaultListModel protocolListModel;
  private JComponent valueComponent;
  /**
   * Own enabled flag returned by isEnabled; setEnabled updates it and the child controls but never
   * calls the JComponent implementation.
   */
  private boolean enabled =
      true;
  private GroupLayout groupLayout;
  private PropertyChangeSupport propertyChangeSupport;
  private final List<ActionListener> actionListeners =
      new CopyOnWriteArrayList<>( );
  /**
   * When false, nbar2Panel is never created, and every use of nbar2Panel in this class is guarded
   * by this flag.
   */
  private boolean isNbar2Capable;
  private final CiscoOsType osType;
  /**
   * Filled with the final list of types in the constructor and used there to size
   * supportedMatchTypes.
   */
  private final List<MatchStatement.Type> allMatchStatementTypes =
      new ArrayList<>( );

  /**
   * Order matters in this constructor: the OS type and type list must exist before
   * createContentPanel builds the type combo, and the list models must exist before the sortable
   * views wrap them. Null arguments are rejected by ValidationUtils, and a model without device
   * capabilities ends construction with IllegalStateException.
   */
  public MatchStatementPanel(final ConfigEditor editor, final ClientServices clientServices,
      final DeviceInfo deviceInfo) {
    super(new BorderLayout( ));
    ValidationUtils.checkNull(editor);
    ValidationUtils.checkNull(clientServices);
    ValidationUtils.checkNull(deviceInfo);

    if (editor.getConfigModel( ).getDeviceCapabilities( ) == null) {
      throw new IllegalStateException(
          "Unable to get capabilities for device " + deviceInfo.getSerial( )
              .getSerialString( ));
    }
    osType = editor.getConfigModel( ).getDeviceCapabilities( ).getOsType( );

    // IOS offers 19 types and NX_OS offers 9, both including NBAR2_PROTOCOL; any other OS type
    // aborts construction. A device that is not NBAR2 capable loses that entry, leaving 18 or 8.
    final List<MatchStatement.Type> matchStatementTypes = new ArrayList<>( );
    switch (osType) {
      case IOS:
        matchStatementTypes.add(MatchStatement.Type.ANY);
        matchStatementTypes.add(MatchStatement.Type.ACL_NAME);
        matchStatementTypes.add(MatchStatement.Type.ACL_NUMBER);
        matchStatementTypes.add(MatchStatement.Type.CLASS);
        matchStatementTypes.add(MatchStatement.Type.COS);
        matchStatementTypes.add(MatchStatement.Type.DSCP);
        matchStatementTypes.add(MatchStatement.Type.FRAME_RELAY_DE);
        matchStatementTypes.add(MatchStatement.Type.FRAME_RELAY_DLCI);
        matchStatementTypes.add(MatchStatement.Type.RTP_PROTOCOL);
        matchStatementTypes.add(MatchStatement.Type.HTTP_PROTOCOL);
        matchStatementTypes.add(MatchStatement.Type.INPUT_INTERFACE);
        matchStatementTypes.add(MatchStatement.Type.IP_PRECEDENCE);
        matchStatementTypes.add(MatchStatement.Type.MAC_DESTINATION_ADDRESS);
        matchStatementTypes.add(MatchStatement.Type.MAC_SOURCE_ADDRESS);
        matchStatementTypes.add(MatchStatement.Type.MPLS_TOPMOST);
        matchStatementTypes.add(MatchStatement.Type.PACKET_LENGTH);
        matchStatementTypes.add(MatchStatement.Type.PROTOCOL);
        matchStatementTypes.add(MatchStatement.Type.NBAR2_PROTOCOL);
        matchStatementTypes.add(MatchStatement.Type.QOS_GROUP);
        break;
      case NX_OS:
        matchStatementTypes.add(MatchStatement.Type.CLASS);
        matchStatementTypes.add(MatchStatement.Type.COS);
        matchStatementTypes.add(MatchStatement.Type.DISCARD_CLASS);
        matchStatementTypes.add(MatchStatement.Type.DSCP);
        matchStatementTypes.add(MatchStatement.Type.IP_PRECEDENCE);
        matchStatementTypes.add(MatchStatement.Type.IP_RTP);
        matchStatementTypes.add(MatchStatement.Type.PACKET_LENGTH);
        matchStatementTypes.add(MatchStatement.Type.NBAR2_PROTOCOL);
        matchStatementTypes.add(MatchStatement.Type.QOS_GROUP);
        break;
      default:
        throw new IllegalArgumentException("Unsupported OS type: " + osType);
    }

    isNbar2Capable = deviceInfo.isNbar2Capable( );
    if (!isNbar2Capable) {
      matchStatementTypes.remove(MatchStatement.Type.NBAR2_PROTOCOL);
    }
    // The array is sized from allMatchStatementTypes, which holds the same elements as
    // matchStatementTypes, so toArray fills it exactly and keeps the order of the switch above.
    allMatchStatementTypes.addAll(matchStatementTypes);
    supportedMatchTypes = new MatchStatement.Type[allMatchStatementTypes.size( )];
    matchStatementTypes.toArray(supportedMatchTypes);

    // The support object may already exist because getPropertyChangeSupport creates it lazily;
    // this check keeps any listeners added before this point instead of replacing them.
    if (propertyChangeSupport == null) {
      propertyChangeSupport = new PropertyChangeSupport(this);
    }

    ConfigModel model = editor.getConfigModel( );
    if (isNbar2Capable) {
      nbar2Panel = new Nbar2ProtocolPanel(clientServices, deviceInfo, editor);
    }
    // Interface List
    List<String> interfaceNames = new ArrayList<>(model.getInterfaceNames( ));
    // Sorting with the primary collator orders names without regard to case, so an interface named
    // with a lowercase letter is not pushed after all uppercase names.
    Collections.sort(interfaceNames, Utils.getPrimaryCollator( ));
    interfaceListModel = new DefaultListModel<>( );
    for (String interfaceName : interfaceNames) {
      interfaceListModel.addElement(interfaceName);
    }

    // Class List
    classListModel = new DefaultListModel<>( );
    for (String className : model.getClassNames( )) {
      classListModel.addElement(className);
    }
    // Keeps the class list model in step with the editor. A rename removes the old name and
    // appends the new one, so the backing model's order drifts from sorted order. Changes of any
    // other kind are ignored here.
    editor.addConfigChangeListener(new ConfigChangeListener( ) {

      @Override
      public void configChanged(final ConfigChangeEvent e) {
        ChangeOp change = e.getChange( );
        if (change instanceof AddClassOp) {
          String className = ((AddClassOp) change).getClazz( ).getName( );
          classListModel.addElement(className);
        } else if (change instanceof RemoveClassOp) {
          String className = ((RemoveClassOp) change).getClassName( );
          classListModel.removeElement(className);
        } else if (change instanceof RenameClassOp) {
          RenameClassOp op = (RenameClassOp) change;
          classListModel.removeElement(op.getOldName( ));
          classListModel.addElement(op.getNewName( ));
        }
      }
    });

    // ACL List
    aclNameListModel = new DefaultListModel<>( );
    aclNumberListModel = new DefaultListModel<>( );
    // Every ACL id goes into the name model, but only ids that the integer stringer parses go into
    // the number model as Integer values; for example, an id "101" lands in both models, while a
    // non-numeric id lands only in the name model.
    for (String aclId : model.getAclIds( )) {
      aclNameListModel.addElement(aclId);
      if (isInteger(aclId)) {
        aclNumberListModel.addElement(new Integer(aclId));
      }
    }
    // Mirrors ACL additions and removals into both models, using the same integer test as the
    // initial fill so the number model never gets an id the name model lacks.
    editor.addConfigChangeListener(new ConfigChangeListener( ) {

      @Override
      public void configChanged(final ConfigChangeEvent e) {
        ChangeOp change = e.getChange( );
        if (change instanceof AddAclOp) {
          String aclId = ((AddAclOp) change).getAcl( ).getId( );
          aclNameListModel.addElement(aclId);
          if (isInteger(aclId)) {
            aclNumberListModel.addElement(new Integer(aclId));
          }
        } else if (change instanceof RemoveAclOp) {
          String aclId = ((RemoveAclOp) change).getAclId( );
          aclNameListModel.removeElement(aclId);
          if (isInteger(aclId)) {
            // removeElement on the number model compares with equals, so a freshly built Integer
            // of the same value finds the element added earlier.
            aclNumberListModel.removeElement(new Integer(aclId));
          }
        }
      }
    });

    // Protocol List
    protocolListModel = new DefaultListModel<>( );
    // Only defined protocols are listed; the model returns them untyped, hence the cast to
    // NbarProtocol for each element.
    for (Object eachObject : model.getNbarProtocols( )) {
      NbarProtocol protocol = (NbarProtocol) eachObject;
      if (protocol.isDefined( )) {
        protocolListModel.addElement(protocol.getName( ));
      }
    }
    // Mirrors protocol changes. A replacement looks up the protocol under the same name in the
    // pre-change model and only touches the list when its defined flag flips: undefined to defined
    // adds the name, defined to undefined removes it, and defined to defined leaves the list
    // alone.
    editor.addConfigChangeListener(new ConfigChangeListener( ) {

      @Override
      public void configChanged(final ConfigChangeEvent e) {
        ChangeOp change = e.getChange( );
        if (change instanceof AddNbarProtocolOp) {
          NbarProtocol protocol = ((AddNbarProtocolOp) change).getProtocol( );
          if (protocol.isDefined( )) {
            protocolListModel.addElement(protocol.getName( ));
          }
        } else if (change instanceof RemoveNbarProtocolOp) {
          String name = ((RemoveNbarProtocolOp) change).getProtocolName( );
          protocolListModel.removeElement(name);
        } else if (change instanceof ReplaceNbarProtocolOp) {
          NbarProtocol newProtocol =
              ((ReplaceNbarProtocolOp) change).getProtocol( );
          String protocolName = newProtocol.getName( );
          NbarProtocol oldProtocol =
              e.getOldModel( ).getNbarProtocol(protocolName);
          boolean oldDefined = oldProtocol.isDefined( );
          boolean newDefined = newProtocol.isDefined( );
          if (oldDefined != newDefined) {
            if (newDefined) {
              protocolListModel.addElement(protocolName);
            } else {
              protocolListModel.removeElement(protocolName);
            }
          }
        }
      }
    });

    // Content pane
    add(createContentPanel(model), BorderLayout.CENTER);

    // Seeds the cache from whatever the controls show after setup without firing any events; when
    // those controls do not form a valid statement the IllegalStateException is swallowed and the
    // cache stays as Updater last left it.
    try {
      matchStatement = getRepresentedMatchStatement( );
    } catch (IllegalStateException ise) {
      // ignore
    }
  } // ctor

  /**
   * Registers a listener for double clicks in any of the value lists; the delegating listener in
   * createContentPanel calls each registered one in turn, and a null listener is rejected rather
   * than stored.
   */
  public void addActionListener(final ActionListener actionListener) {
    if (actionListener == null) {
      throw new IllegalArgumentException("actionListener is null"); //$NON-NLS-1$
    }
    actionListeners.add(actionListener);
  }

  public void removeActionListener(final ActionListener actionListener) {
    if (actionListener == null) {
      throw new IllegalArgumentException("actionListener is null"); //$NON-NLS-1$
    }
    actionListeners.remove(actionListener);
  }

  /**
   * Reports whether the integer stringer can parse s, turning its ConversionException into false;
   * the parsed value itself is discarded.
   */
  private static boolean isInteger(final String s) {
    try {
      INTEGER_STRINGER.fromString(s);
      return true;
    } catch (ConversionException ce) {
      return false;
    }
  }

  /**
   * All four listener methods route to this class's own PropertyChangeSupport, so listeners added
   * here receive the "matchStatement" and "valid" events fired by Updater and
   * validateMatchStatement.
   */
  @Override
  public void addPropertyChangeListener(final PropertyChangeListener listener) {
    getPropertyChangeSupport( ).addPropertyChangeListener(listener);
  }

  @Override
  public void removePropertyChangeListener(final PropertyChangeListener listener) {
    getPropertyChangeSupport( ).removePropertyChangeListener(listener);
  }

  public void addPropertyChangeListener(final PropertyChangeListener listener,
      final String property) {
    getPropertyChangeSupport( ).addPropertyChangeListener(property, listener);
  }

  public void removePropertyChangeListener(final PropertyChangeListener listener,
      final String property) {
    getPropertyChangeSupport( ).removePropertyChangeListener(property,
        listener);
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Does nothing when the flag is unchanged. The ACL name, ACL number and protocol lists are
   * enabled only if their models hold at least one entry; for example, enabling the panel on a
   * device with no ACLs leaves both ACL lists disabled.
   */
  @Override
  public void setEnabled(final boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      typeCombo.setEnabled(enabled);
      precedenceList.setEnabled(enabled);
      dscpList.setEnabled(enabled);
      aclNameList.setEnabled(enabled && aclNameList.getModel( ).getSize( ) > 0);
      aclNumberList.setEnabled(enabled
          && aclNumberList.getModel( ).getSize( ) > 0);
      protocolList.setEnabled(enabled && protocolList.getModel( ).getSize( ) > 0);
      httpProtocolStringField.setEnabled(enabled);
      cosList.setEnabled(enabled);
      mplsList.setEnabled(enabled);
      frameRelayDlciList.setEnabled(enabled);
      qosGroupsTextField.setEnabled(enabled);
      macAddressField.setEnabled(enabled);
      classList.setEnabled(enabled);
      inputInterfaceList.setEnabled(enabled);
      if (isNbar2Capable) {
        nbar2Panel.setEnabled(enabled);
      }
      matchSenseCombo.setEnabled(enabled);
      ipv4Check.setEnabled(enabled);
    }
  }

  /**
   * True exactly when the cached statement is non-null, which is what the "valid" property change
   * reports.
   */
  public boolean isValidSelection() {
    return matchStatement != null;
  }

  /**
   * Returns the cached statement rather than rebuilding it from the controls; callers should check
   * isValidSelection first or catch the IllegalStateException thrown when the cache is null.
   */
  public MatchStatement getMatchStatement() throws IllegalStateException {
    if (matchStatement == null) {
      throw new IllegalStateException("not a valid match statement"); //$NON-NLS-1$
    }
    return matchStatement;
  }

  /**
   * Selecting the type first fires the type listener, which clears or defaults that type's
   * controls; only then are the statement's values written, so they are not wiped. When the type
   * is already selected no SELECTED event fires and no reset happens. Each write also triggers
   * Updater, so the cache is rebuilt step by step and ends up describing the final controls. Types
   * without a case here leave the panel unchanged.
   */
  public void setMatchStatement(final MatchStatement matchStatement) {
    if (matchStatement == null) {
      throw new IllegalArgumentException("matchStatement is null"); //$NON-NLS-1$
    }

    switch (matchStatement.getType( )) {
      case ANY:
        typeCombo.setSelectedItem(matchStatement.getType( ));
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      case IP_PRECEDENCE: {
        IpPrecedenceMatch precedenceMatch = (IpPrecedenceMatch) matchStatement;
        typeCombo.setSelectedItem(matchStatement.getType( ));
        selectValues(precedenceList, precedenceMatch.getIpPrecedenceValues( ));
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        // On NX_OS the IPv4-only check box is disabled rather than set, matching the type
        // listener, which only shows the box for IOS.
        if (osType == CiscoOsType.NX_OS) {
          ipv4Check.setEnabled(false);
        } else {
          ipv4Check.setSelected(precedenceMatch.isIpv4Only( ));
        }
        break;
      }
      case DSCP: {
        typeCombo.setSelectedItem(matchStatement.getType( ));
        DscpMatch dscpMatch = (DscpMatch) matchStatement;
        selectValues(dscpList, dscpMatch.getDscpValues( ));
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        if (osType == CiscoOsType.NX_OS) {
          ipv4Check.setEnabled(false);
        } else {
          ipv4Check.setSelected(dscpMatch.isIpv4Only( ));
        }
        break;
      }
      case ACL_NAME:
        typeCombo.setSelectedItem(matchStatement.getType( ));
        aclNameList.setSelectedValue(
            ((AccessGroupNameMatch) matchStatement).getAclName( ), true);
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      case ACL_NUMBER:
        typeCombo.setSelectedItem(matchStatement.getType( ));
        aclNumberList.setSelectedValue(
            ((AccessGroupNumberMatch) matchStatement).getAclNumber( ), true);
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      case PROTOCOL:
        typeCombo.setSelectedItem(matchStatement.getType( ));
        protocolList.setSelectedValue(
            ((ProtocolMatch) matchStatement).getProtocolName( ), true);
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      // When the device is not NBAR2 capable the type is not even in the combo, so the statement
      // is ignored and the panel keeps its current state.
      case NBAR2_PROTOCOL:
        if (!isNbar2Capable) {
          // Do nothing
          break;
        }
        typeCombo.setSelectedItem(matchStatement.getType( ));
        nbar2Panel.getAttributeComboBox( ).setSelectedItem(
            ((Nbar2ProtocolMatch) matchStatement).getAttributeName( ));
        nbar2Panel.getGroupComboBox( ).setSelectedItem(
            ((Nbar2ProtocolMatch) matchStatement).getGroupName( ));
        String protocol =
            ((Nbar2ProtocolMatch) matchStatement).getProtocolName( );
        // Linear search of the table's first column for the protocol name; a null name never
        // equals a cell, so nothing is selected in that case.
        int index;
        boolean isProtocolFound = false;
        for (index = 0; index < nbar2Panel.getNbar2Table( ).getRowCount( ); index++) {
          if (nbar2Panel.getNbar2Table( ).getValueAt(index, 0).equals(protocol)) {
            isProtocolFound = true;
            break;
          }
        }
        if (isProtocolFound) {
          // changeSelection is called with toggle set to true and extend set to false, so JTable
          // flips the selection state of that row's cell rather than always selecting it.
          nbar2Panel.getNbar2Table( ).changeSelection(index, 0, true, false);
        }
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      case HTTP_PROTOCOL: {
        typeCombo.setSelectedItem(matchStatement.getType( ));
        HttpProtocolMatch.HttpTrafficType trafficType =
            ((HttpProtocolMatch) matchStatement).getHttpTrafficType( );
        // HOST and MIME are selected as they are, and any other traffic type falls back to URL in
        // the combo.
        switch (trafficType) {
          case HOST:
            httpProtocolTrafficCombo.setSelectedItem(HttpProtocolMatch.HttpTrafficType.HOST);
            break;
          case MIME:
            httpProtocolTrafficCombo.setSelectedItem(HttpProtocolMatch.HttpTrafficType.MIME);
            break;
          default:
            httpProtocolTrafficCombo.setSelectedItem(HttpProtocolMatch.HttpTrafficType.URL);
        }
        httpProtocolStringField.setValue(
            ((HttpProtocolMatch) matchStatement).getTestString( ));
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      }
      case RTP_PROTOCOL: {
        String payloadString = ""; //$NON-NLS-1$
        typeCombo.setSelectedItem(matchStatement.getType( ));
        RtpProtocolMatch.RtpPayloadType payloadType =
            ((RtpProtocolMatch) matchStatement).getPayloadType( );
        // Only the PAYLOAD type carries a payload string; every other type writes an empty string
        // into the field, and an unrecognized type selects ALL.
        switch (payloadType) {
          case ALL:
            rtpProtocolTrafficCombo.setSelectedItem(RtpProtocolMatch.RtpPayloadType.ALL);
            break;
          case AUDIO:
            rtpProtocolTrafficCombo.setSelectedItem(RtpProtocolMatch.RtpPayloadType.AUDIO);
            break;
          case PAYLOAD:
            rtpProtocolTrafficCombo.setSelectedItem(RtpProtocolMatch.RtpPayloadType.PAYLOAD);
            payloadString =
                ((RtpProtocolMatch) matchStatement).getPayloadString( );
            break;
          case VIDEO:
            rtpProtocolTrafficCombo.setSelectedItem(RtpProtocolMatch.RtpPayloadType.VIDEO);
            break;
          default:
            rtpProtocolTrafficCombo.setSelectedItem(RtpProtocolMatch.RtpPayloadType.ALL);
        }
        rtpPayloadStringField.setValue(payloadString);
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      }
      case COS:
        typeCombo.setSelectedItem(matchStatement.getType( ));
        selectValues(cosList, ((CosMatch) matchStatement).getCosValues( ));
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      case MPLS_TOPMOST:
        typeCombo.setSelectedItem(matchStatement.getType( ));
        selectValues(mplsList,
            ((MplsExpTopmostMatch) matchStatement).getMplsValues( ));
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      case FRAME_RELAY_DE:
        typeCombo.setSelectedItem(matchStatement.getType( ));
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      case FRAME_RELAY_DLCI:
        typeCombo.setSelectedItem(matchStatement.getType( ));
        frameRelayDlciList.setSelectedValue(
            ((FrameRelayDlciMatch) matchStatement).getDlciNumber( ), true);
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      case QOS_GROUP:
        switch (osType) {
          case IOS:
            typeCombo.setSelectedItem(matchStatement.getType( ));
            // The IOS field holds a single Integer, so this expects the statement's value string
            // to be one integer; otherwise Integer.parseInt throws NumberFormatException out of
            // this method.
            int qosGroup = Integer.parseInt(
                ((QosGroupMatchV2) matchStatement).getQosGroupValuesAsString( ));
            qosGroupsTextField.setValue(qosGroup);
            matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
                MatchSense.MATCH : MatchSense.MATCH_NOT);
            break;
          case NX_OS: {
            QosGroupMatchV2 qosGroupMatch = (QosGroupMatchV2) matchStatement;
            typeCombo.setSelectedItem(qosGroupMatch.getType( ));
            // NX_OS shows the value string as it stands in the regex field, so lists and ranges
            // survive the round trip through getRepresentedMatchStatement.
            nxQosGroupsTextField.setValue(qosGroupMatch.getQosGroupValuesAsString( ));
            break;
          }
          default:
            throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }
        ipv4Check.setSelected(false);
        break;
      case MAC_SOURCE_ADDRESS:
        typeCombo.setSelectedItem(matchStatement.getType( ));
        macAddressField.setValue(((SourceMacAddressMatch) matchStatement).getMacAddress( )
            .format(MAC_ADDRESS_FORMAT));
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      case MAC_DESTINATION_ADDRESS:
        typeCombo.setSelectedItem(matchStatement.getType( ));
        macAddressField.setValue(((DestinationMacAddressMatch) matchStatement).getMacAddress( )
            .format(MAC_ADDRESS_FORMAT));
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      case CLASS:
        typeCombo.setSelectedItem(matchStatement.getType( ));
        classList.setSelectedValue(((ClassMatch) matchStatement).getClassName( ),
            true);
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      case INPUT_INTERFACE:
        typeCombo.setSelectedItem(matchStatement.getType( ));
        inputInterfaceList.setSelectedValue(
            ((InputInterfaceMatch) matchStatement).getInterfaceName( ), true);
        matchSenseCombo.setSelectedItem(matchStatement.isMatch( ) ?
            MatchSense.MATCH : MatchSense.MATCH_NOT);
        ipv4Check.setSelected(false);
        break;
      case DISCARD_CLASS: {
        DiscardClassMatch discardClassMatch = (DiscardClassMatch) matchStatement;
        typeCombo.setSelectedItem(discardClassMatch.getType( ));
        discardClassTextField.setValue(
            discardClassMatch.getDiscardClassValuesAsString( ));
        ipv4Check.setSelected(false);
        break;
      }
      case IP_RTP: {
        IpRtpMatch ipRtpMatch = (IpRtpMatch) matchStatement;
        typeCombo.setSelectedItem(ipRtpMatch.getType( ));
        ipRtpTextField.setValue(ipRtpMatch.getIpRtpValuesAsString( ));
        ipv4Check.setSelected(false);
        break;
      }
      case PACKET_LENGTH: {
        PacketLengthMatch packetLengthMatch = (PacketLengthMatch) matchStatement;
        typeCombo.setSelectedItem(packetLengthMatch.getType( ));
        switch (osType) {
          case IOS:
            // Both fields are cleared first so that a MIN or MAX statement does not keep the other
            // bound from an earlier edit. For MIN_AND_MAX the list is read as minimum at index 0
            // and maximum at index 1, for example [64, 1500].
            if (packetLengthMatch.getPacketLengthType( ) != null) {
              minPacketLengthTextField.setValue( ""); //$NON-NLS-1$
              maxPacketLengthTextField.setValue( ""); //$NON-NLS-1$
              switch (packetLengthMatch.getPacketLengthType( )) {
                case MIN:
                  minPacketLengthTextField.setValue( //$NON-NLS-1$
                      "" + packetLengthMatch.getPacketLengths( ) //$NON-NLS-1$
                          .get(0));
                  break;
                case MAX:
                  maxPacketLengthTextField.setValue( //$NON-NLS-1$
                      "" + packetLengthMatch.getPacketLengths( ) //$NON-NLS-1$
                          .get(0));
                  break;
                case MIN_AND_MAX:
                  minPacketLengthTextField.setValue( //$NON-NLS-1$
                      "" + packetLengthMatch.getPacketLengths( ) //$NON-NLS-1$
                          .get(0));
                  maxPacketLengthTextField.setValue( //$NON-NLS-1$
                      "" + packetLengthMatch.getPacketLengths( ) //$NON-NLS-1$
                          .get(1));
                  break;
                default: {
                  String error = "Unsupported packet length type: "; //$NON-NLS-1$
                  throw new IllegalArgumentException(error
                      + packetLengthMatch.getPacketLengthType( ));
                }
              }
            }
            break;
          case NX_OS:
            packetLengthTextField.setValue(
                packetLengthMatch.getPacketLengthsAsString( ));
            break;
          default:
            throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }
        ipv4Check.setSelected(false);
        break;
      } // case PACKET_LENGTH:
      default:
        // ignore
        break;
    }
  }

  // update the values selected for a JList
  private static void selectValues(final JList list, final List<?> values) {
    // Collects the indices of model elements contained in values and selects them all. For
    // example, a model 0..7 with values [2, 5] fills indices [2, 5, 0, ...] with count 2, trims it
    // to [2, 5], selects both rows and scrolls row 2 into view. When nothing matches, the
    // selection is cleared instead. Each model element is tested with values.contains, so the cost
    // grows with the model size times the number of values.
    ListModel model = list.getModel( );
    int[] indices = new int[model.getSize( )];
    int count = 0;
    for (int i = 0; i < model.getSize( ); i++) {
      Object value = model.getElementAt(i);
      if (values.contains(value)) {
        indices[count++] = i;
      }
    }
    if (count > 0) {
      // JList.setSelectedIndices would also select index 0 from the unused tail of the array, so
      // the array is trimmed to the first count entries.
      if (indices.length > count) {
        int[] copy = new int[count];
        System.arraycopy(indices, 0, copy, 0, count);
        indices = copy;
      }
      int index0 = indices[0];
      list.setSelectedIndices(indices);
      list.scrollRectToVisible(list.getCellBounds(index0, index0));
    } else {
      list.clearSelection( );
    }
  }

  /**
   * Builds a new statement from the selected type and that type's controls; match is false only
   * when the sense combo shows MATCH_NOT, so a null selection counts as match. A missing selection
   * raises IllegalStateException, and any IllegalArgumentException or NumberFormatException from
   * parsing or from a statement constructor is caught below and rethrown as IllegalStateException,
   * which callers treat as no valid statement.
   */
  private MatchStatement getRepresentedMatchStatement()
      throws IllegalStateException {
    try {
      boolean match =
          !MatchSense.MATCH_NOT.equals(matchSenseCombo.getSelectedItem( ));
      final MatchStatement.Type matchType =
          (MatchStatement.Type) typeCombo.getSelectedItem( );
      switch (matchType) {
        case ANY:
          // The ANY type ignores the match sense entirely, which is why the type listener hides
          // the sense combo for it.
          return new AnyMatch( );
        case IP_PRECEDENCE: {
          List<IpPrecedence> precedences = new ArrayList<>( );
          for (Object o : precedenceList.getSelectedValuesList( )) {
            precedences.add((IpPrecedence) o);
          }
          // The same selection is built for both OS types; only the list separator differs, space
          // for IOS and comma for NX_OS.
          switch (osType) {
            case IOS:
              return new IpPrecedenceMatch(match, ipv4Check.isSelected( ),
                  precedences, ListType.SPACE_SEPARATED);
            case NX_OS:
              return new IpPrecedenceMatch(match, ipv4Check.isSelected( ),
                  precedences, ListType.COMMA_SEPARATED);
            default:
              throw new IllegalArgumentException(
                  "Unsupported OS type: " + osType);
          }
        }
        case DSCP: {
          List<Dscp> dscps = new ArrayList<>( );
          for (Object o : dscpList.getSelectedValuesList( )) {
            dscps.add((Dscp) o);
          }
          switch (osType) {
            case IOS:
              return new DscpMatch(match, ipv4Check.isSelected( ), dscps,
                  ListType.SPACE_SEPARATED);
            case NX_OS:
              return new DscpMatch(match, ipv4Check.isSelected( ), dscps,
                  ListType.COMMA_SEPARATED);
            default:
              throw new IllegalArgumentException(
                  "Unsupported OS type: " + osType);
          }
        }
        case ACL_NAME: {
          String aclName = (String) aclNameList.getSelectedValue( );
          if (aclName == null) {
            throw new IllegalStateException(
                "not a valid match statement"); //$NON-NLS-1$
          }
          return new AccessGroupNameMatch(match, aclName);
        }
        case ACL_NUMBER: {
          Integer aclNumber = (Integer) aclNumberList.getSelectedValue( );
          if (aclNumber == null) {
            throw new IllegalStateException(
                "not a valid match statement"); //$NON-NLS-1$
          }
          return new AccessGroupNumberMatch(match, aclNumber);
        }
        case PROTOCOL: {
          String protocol = (String) protocolList.getSelectedValue( );
          if (protocol == null) {
            throw new IllegalStateException(
                "not a valid match statement"); //$NON-NLS-1$
          }
          return new ProtocolMatch(match, protocol);
        }
        case NBAR2_PROTOCOL:
          if (!isNbar2Capable) {
            throw new IllegalStateException(
                "This device is not NBAR2 capable."); //$NON-NLS-1$
          }
          // Both combo boxes must have a selection, since toString is called on the selected items
          // directly; the protocol comes from the panel's own selected-protocol value, which the
          // table's mouse listener sets.
          String attribute =
              nbar2Panel.getAttributeComboBox( ).getSelectedItem( ).toString( );
          String group =
              nbar2Panel.getGroupComboBox( ).getSelectedItem( ).toString( );
          return new Nbar2ProtocolMatch(match, attribute, group,
              nbar2Panel.getSelectedProtocol( ));
        case HTTP_PROTOCOL: {
          // Only a null value fails here; an empty string is passed on to HttpProtocolMatch, which
          // decides whether it is acceptable.
          String stringVal = (String) httpProtocolStringField.getValue( );
          if (stringVal == null) {
            throw new IllegalStateException(
                "not a valid match statement"); //$NON-NLS-1$
          }
          final HttpProtocolMatch.HttpTrafficType trafficType =
              (HttpProtocolMatch.HttpTrafficType) httpProtocolTrafficCombo
                  .getSelectedItem( );
          return new HttpProtocolMatch(match, trafficType, stringVal);
        }
        case RTP_PROTOCOL: {
          // The payload string is passed even when null; for non-PAYLOAD types PayloadCombo has
          // set it to an empty string.
          String stringVal = (String) rtpPayloadStringField.getValue( );
          final RtpProtocolMatch.RtpPayloadType payloadType =
              (RtpProtocolMatch.RtpPayloadType) rtpProtocolTrafficCombo
                  .getSelectedItem( );
          return new RtpProtocolMatch(match, payloadType, stringVal);
        }
        case COS: {
          List<Integer> cosValues = new ArrayList<>( );
          for (Object o : cosList.getSelectedValuesList( )) {
            cosValues.add((Integer) o);
          }
          switch (osType) {
            case IOS:
              return new CosMatch(match, cosValues,
                  ListType.SPACE_SEPARATED);
            case NX_OS:
              return new CosMatch(match, cosValues,
                  ListType.COMMA_SEPARATED);
            default:
              throw new IllegalArgumentException(
                  "Unsupported OS type: " + osType);
          }
        }
        case MPLS_TOPMOST: {
          List<Integer> mplsValues = new ArrayList<>( );
          for (Object o : mplsList.getSelectedValuesList( )) {
            mplsValues.add((Integer) o);
          }
          return new MplsExpTopmostMatch(match, mplsValues);
        }
        case FRAME_RELAY_DE:
          return new FrameRelayDeMatch(match);
        case FRAME_RELAY_DLCI: {
          Integer dlciNumber = (Integer) frameRelayDlciList.getSelectedValue( );
          if (dlciNumber == null) {
            throw new IllegalStateException(
                "not a valid match statement"); //$NON-NLS-1$
          }
          return new FrameRelayDlciMatch(match, dlciNumber);
        }
        case QOS_GROUP:
          switch (osType) {
            case IOS: {
              // A cleared IOS QoS field has a null value, which is treated as group 0 rather than
              // as an invalid statement.
              Object value = qosGroupsTextField.getValue( );
              if (value == null) {
                value = 0;
              }
              return new QosGroupMatchV2(match, (int) value);
            }
            case NX_OS: {
              // NX_OS text such as "0, 3, 5-7" is handed to EntityUtils.parseStringToList; a null
              // value is parsed as the empty string, and any IllegalArgumentException from parsing
              // ends as IllegalStateException below.
              Object qosGroups = nxQosGroupsTextField.getValue( );
              if (qosGroups == null) {
                qosGroups = ""; //$NON-NLS-1$
              }
              List<Integer> qosGroupValues =
                  EntityUtils.parseStringToList(qosGroups.toString( ));
              return new QosGroupMatchV2(match, qosGroupValues);
            }
            default:
              throw new IllegalArgumentException(
                  "Unsupported OS type: " + osType);
          }
        case MAC_SOURCE_ADDRESS:
          // Every exception from parsing the MAC text, not only IllegalArgumentException, is
          // reported as an invalid statement.
          try {
            return new SourceMacAddressMatch(match,
                new MacAddress((String) macAddressField.getValue( )));
          } catch (Exception e) {
            throw new IllegalStateException("not a valid match statement");
          }
        case MAC_DESTINATION_ADDRESS:
          try {
            return new DestinationMacAddressMatch(match,
                new MacAddress((String) macAddressField.getValue( )));
          } catch (Exception e) {
            throw new IllegalStateException("not a valid match statement");
          }
        case CLASS:
          String className = (String) classList.getSelectedValue( );
          if (className == null) {
            throw new IllegalStateException("not a valid match statement");
          }
          return new ClassMatch(match, className);
        case INPUT_INTERFACE:
          String interfaceName = (String) inputInterfaceList.getSelectedValue( );
          if (interfaceName == null) {
            throw new IllegalStateException("not a valid match statement");
          }
          return new InputInterfaceMatch(match, interfaceName);
        case DISCARD_CLASS: {
          Object discardClass = discardClassTextField.getValue( );
          if (discardClass == null) {
            discardClass = ""; //$NON-NLS-1$
          }
          List<Integer> discardClassValues =
              EntityUtils.parseStringToList(discardClass.toString( ));
          return new DiscardClassMatch(match, discardClassValues);
        }
        case IP_RTP: {
          Object ipRtp = ipRtpTextField.getValue( );
          if (ipRtp == null) {
            ipRtp = ""; //$NON-NLS-1$
          }
          List<Integer> ipRtpValues =
              EntityUtils.parseStringToList(ipRtp.toString( ));
          return new IpRtpMatch(match, ipRtpValues);
        }
        case PACKET_LENGTH:
          switch (osType) {
            case IOS: {
              Object min = minPacketLengthTextField.getValue( );
              Object max = maxPacketLengthTextField.getValue( );
              // A bound counts as given only when its text is non-empty. With neither given the
              // method returns null rather than throwing, and callers store that null as an
              // invalid statement. Min "64" with an empty max gives MIN with [64]; both "64" and
              // "1500" give MIN_AND_MAX with [64, 1500]. A number too large for int makes parseInt
              // throw, which the catch below reports as invalid.
              boolean isMinValid = min != null && !min.toString( ).isEmpty( );
              boolean isMaxValid = max != null && !max.toString( ).isEmpty( );
              if (!isMinValid && !isMaxValid) {
                return null;
              }
              if (isMinValid && !isMaxValid) {
                // min only
                List<Integer> value = new ArrayList<>( );
                value.add(Integer.parseInt("" + min)); //$NON-NLS-1$
                return new PacketLengthMatch(match, value,
                    PacketLengthMatch.PacketLengthType.MIN);
              }
              if (!isMinValid && isMaxValid) {
                // max only
                List<Integer> value = new ArrayList<>( );
                value.add(Integer.parseInt("" + max)); //$NON-NLS-1$
                return new PacketLengthMatch(match, value,
                    PacketLengthMatch.PacketLengthType.MAX);
              }
              List<Integer> values = new ArrayList<>( );
              // min and max
              values.add(Integer.parseInt("" + min)); //$NON-NLS-1$
              values.add(Integer.parseInt("" + max)); //$NON-NLS-1$
              return new PacketLengthMatch(match, values,
                  PacketLengthMatch.PacketLengthType.MIN_AND_MAX);
            }
            case NX_OS: {
              Object packetLength = packetLengthTextField.getValue( );
              if (packetLength == null) {
                packetLength = ""; //$NON-NLS-1$
              }
              List<Integer> packetLengths =
                  EntityUtils.parseStringToList(packetLength.toString( ));
              return new PacketLengthMatch(match, packetLengths);
            }
            default:
              throw new IllegalArgumentException(
                  "Unsupported OS type: " + osType);
          }
        default:
          throw new RuntimeException(
              "unhandled match statement type: " + matchType); //$NON-NLS-1$
      }
    } catch (NumberFormatException nfe) {
      throw new IllegalStateException("not a valid match statement");
    } catch (IllegalArgumentException iae) {
      throw new IllegalStateException("not a valid match statement");
    }
  }

  /**
   * Narrows the type combo to CLASS and COS when className is a queuing class, otherwise restores
   * all supported types. Item listeners are detached while the items are rebuilt, so neither
   * Updater nor the type listener sees the intermediate selections and no control is reset; the
   * cached statement is therefore not recomputed here. A null className leaves the combo
   * untouched.
   */
  public void updateComboBox(final String className) {
    if (className == null) {
      return;
    }
    ItemListener[] listeners = typeCombo.getItemListeners( );
    for (ItemListener listener : listeners) {
      typeCombo.removeItemListener(listener);
    }
    MatchStatement.Type selectedType =
        (MatchStatement.Type) typeCombo.getSelectedItem( );
    typeCombo.removeAllItems( );
    if (ClassMapTypeQueuings.isTypeQueuingClass(className)) {
      typeCombo.addItem(MatchStatement.Type.CLASS);
      typeCombo.addItem(MatchStatement.Type.COS);
    } else {
      for (MatchStatement.Type type : supportedMatchTypes) {
        typeCombo.addItem(type);
      }
    }
    typeCombo.setRenderer(enumListCellRenderer);
    // Restores the previous type if it is still offered; setSelectedItem ignores an item that is
    // not in a non-editable combo's list, so the combo then keeps whatever selection refilling it
    // produced.
    typeCombo.setSelectedItem(selectedType);
    for (ItemListener listener : listeners) {
      typeCombo.addItemListener(listener);
    }
  }

  /**
   * Creates every control, wires Updater to each value control, builds one value pane per type and
   * lays out labels and controls with GroupLayout. The value row holds a single pane at a time,
   * swapped by setValueComponent when the type changes.
   */
  private JPanel createContentPanel(final ConfigModel model) {
    // labels
    JPanel panel = new JPanel( );
    this.groupLayout = new GroupLayout(panel);
    panel.setLayout(this.groupLayout);
    // Upper bound in pixels for list cell widths and for the width of every value pane and combo
    // in the layout.
    int preferredComboWidth = 300;
    JLabel typeLabel = new JLabel("Match type:"); //$NON-NLS-1$
    valueLabel = new JLabel(VALUE);
    valueLabel.setMaximumSize(new Dimension(25, 100));
    JLabel matchSenseLabel = new JLabel("Match/match not:"); //$NON-NLS-1$

    // controls
    typeCombo = new JComboBox(supportedMatchTypes);
    typeCombo.setMaximumRowCount(supportedMatchTypes.length);
    typeCombo.setName("matchTypeCombo"); //$NON-NLS-1$
    matchSenseCombo = new JComboBox(MatchSense.values( ));
    matchSenseCombo.setSelectedIndex(0);
    matchSenseCombo.setName("matchSenseCombo"); //$NON-NLS-1$
    ipv4Check = new JCheckBox("IPv4 Only"); //$NON-NLS-1$

    precedenceList = new ActionList(IpPrecedence.values( ));
    dscpList = new ActionList(Dscp.values( ).toArray( ));
    // The lists show sorted views over the backing models filled by the constructor and its
    // listeners; the ACL number view sets no collator because its elements are Integer values.
    SortableListModel sortedAclNameListModel =
        new SortableListModel(aclNameListModel);
    sortedAclNameListModel.setComparator(Utils.getPrimaryCollator( ));
    sortedAclNameListModel.sort( );
    aclNameList = new ActionList(sortedAclNameListModel);
    SortableListModel sortedAclNumberListModel =
        new SortableListModel(aclNumberListModel);
    sortedAclNumberListModel.sort( );
    aclNumberList = new ActionList(sortedAclNumberListModel);
    SortableListModel sortedProtocolListModel =
        new SortableListModel(protocolListModel);
    sortedProtocolListModel.setComparator(Utils.getPrimaryCollator( ));
    sortedProtocolListModel.sort( );
    protocolList = new ActionList(sortedProtocolListModel);

    rtpProtocolTrafficCombo =
        new JComboBox(RtpProtocolMatch.RtpPayloadType.values( ));
    rtpProtocolTrafficCombo.setName("rtpProtcolTrafficCombo"); //$NON-NLS-1$
    rtpProtocolTrafficCombo.setPreferredSize(new Dimension(100, 20));
    rtpPayloadStringField =
        new JFormattedTextField(Formatters.getStringFormatter( ));
    // The payload text field and its "..." button start disabled and are enabled only when
    // PayloadCombo sees the PAYLOAD type.
    rtpPayloadStringField.setEnabled(false);
    editRtpPayloadButton =
        new JButton(new ActionBean( ).setName("...").setActionListener( //$NON-NLS-1$
            new ActionListener( ) {

              @Override
              public void actionPerformed(final ActionEvent event) {
                Window parent =
                    SwingUtilities.getWindowAncestor(MatchStatementPanel.this);
                String title =
                    "Edit List of RTP Protocol Payload Types";
                // The dialog receives the current text, and a null result leaves the field
                // unchanged. setText changes only the text, so the "value" property that Updater
                // watches changes when the field commits the edit, not at once.
                String payload = rtpPayloadStringField.getText( );
                payload = EditRtpPayloadDialog.showDialog(parent, title,
                    payload);
                if (payload != null) {
                  rtpPayloadStringField.setText(payload);
                }
              }
            }));
    editRtpPayloadButton.setEnabled(false);
    httpProtocolTrafficCombo =
        new JComboBox(HttpProtocolMatch.HttpTrafficType.values( ));
    httpProtocolTrafficCombo.setName("httpProtcolTrafficCombo"); //$NON-NLS-1$
    httpProtocolTrafficCombo.setPreferredSize(new Dimension(80, 20));
    httpProtocolStringField =
        new JFormattedTextField(Formatters.getStringFormatter( ));

    cosList = new ActionList(COS_VALUES.toArray( ));
    mplsList = new ActionList(MPLS_VALUES.toArray( ));
    frameRelayDlciList = new ActionList(FRAME_RELAY_DLCI_VALUES.toArray( ));
    qosGroupsTextField =
        new JFormattedTextField(Formatters.getIntegerFormatter( ));

    macAddressField = new JFormattedTextField(macAddressFormatter);

    SortableListModel sortedClassListModel =
        new SortableListModel(classListModel);
    sortedClassListModel.setComparator(Utils.getPrimaryCollator( ));
    sortedClassListModel.sort( );
    classList = new ActionList(sortedClassListModel);

    inputInterfaceList = new ActionList(interfaceListModel);

    // selection modes
    precedenceList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    dscpList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    aclNameList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    aclNumberList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    protocolList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    cosList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    mplsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    frameRelayDlciList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    classList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    inputInterfaceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // names
    precedenceList.setName("matchValuePrecedenceList"); //$NON-NLS-1$
    dscpList.setName("matchValueDscpList"); //$NON-NLS-1$
    aclNameList.setName("matchValueAclNameList"); //$NON-NLS-1$
    aclNumberList.setName("matchValueAclNumberList"); //$NON-NLS-1$
    protocolList.setName("matchValueProtocolList"); //$NON-NLS-1$
    cosList.setName("matchValueCosList"); //$NON-NLS-1$
    mplsList.setName("matchValueMplsList"); //$NON-NLS-1$
    frameRelayDlciList.setName("matchValueFRDlciList"); //$NON-NLS-1$
    classList.setName("matchValueClassList"); //$NON-NLS-1$
    inputInterfaceList.setName("matchValueInputInterfaceList"); //$NON-NLS-1$

    httpProtocolStringField.setColumns(16);
    httpProtocolStringField.setName("httpUrlField"); //$NON-NLS-1$

    rtpPayloadStringField.setColumns(16);
    rtpPayloadStringField.setName("rtpUrlField"); //$NON-NLS-1$

    macAddressField.setColumns(16);
    macAddressField.setName("macAddressField"); //$NON-NLS-1$

    // A list with no entries starts disabled; setEnabled keeps the same rule whenever the panel is
    // enabled again.
    if (aclNameList.getModel( ).getSize( ) == 0) {
      aclNameList.setEnabled(false);
    }

    if (aclNumberList.getModel( ).getSize( ) == 0) {
      aclNumberList.setEnabled(false);
    }

    if (protocolList.getModel( ).getSize( ) == 0) {
      protocolList.setEnabled(false);
    }

    // listeners
    Updater updater = new Updater( );
    typeCombo.addItemListener(updater);
    matchSenseCombo.addItemListener(updater);
    ipv4Check.addItemListener(updater);
    precedenceList.getSelectionModel( ).addListSelectionListener(updater);
    dscpList.getSelectionModel( ).addListSelectionListener(updater);
    aclNameList.getSelectionModel( ).addListSelectionListener(updater);
    aclNumberList.getSelectionModel( ).addListSelectionListener(updater);
    protocolList.getSelectionModel( ).addListSelectionListener(updater);
    httpProtocolStringField.addPropertyChangeListener("value", updater); //$NON-NLS-1$
    rtpPayloadStringField.addPropertyChangeListener("value", updater); //$NON-NLS-1$
    cosList.getSelectionModel( ).addListSelectionListener(updater);
    mplsList.getSelectionModel( ).addListSelectionListener(updater);
    frameRelayDlciList.getSelectionModel( ).addListSelectionListener(updater);
    qosGroupsTextField.addPropertyChangeListener("value", updater); //$NON-NLS-1$
    macAddressField.addPropertyChangeListener("value", updater); //$NON-NLS-1$
    classList.getSelectionModel( ).addListSelectionListener(updater);
    inputInterfaceList.getSelectionModel( ).addListSelectionListener(updater);

    // The HTTP and RTP combos get their own listeners that first adjust which fields are enabled
    // and then revalidate.
    httpProtocolTrafficCombo.addItemListener(new ProtocolCombo( ));
    rtpProtocolTrafficCombo.addItemListener(new PayloadCombo( ));
    if (isNbar2Capable) {
      nbar2Panel.getGroupComboBox( ).addItemListener(updater);
      // Clicking a row that ends up selected records its first-column value as the chosen
      // protocol; clicking a row that ends up deselected, such as a control-click, clears it to an
      // empty string. The statement is then rebuilt.
      nbar2Panel.getNbar2Table( ).addMouseListener(new MouseAdapter( ) {

        @Override
        public void mouseClicked(final MouseEvent event) {
          int row = nbar2Panel.getNbar2Table( ).rowAtPoint(event.getPoint( ));
          if (nbar2Panel.getNbar2Table( ).isRowSelected(row)) {
            nbar2Panel.setSelectedProtocol(
                nbar2Panel.getNbar2Table( ).getValueAt(row, 0).toString( ));
          } else {
            nbar2Panel.setSelectedProtocol(""); //$NON-NLS-1$
          }
          validateMatchStatement( );
        }
      });
    }
    // Special listeners to delegate double click action events
    ActionListener delegatingActionListener = new ActionListener( ) {

      @Override
      public void actionPerformed(final ActionEvent event) {
        for (ActionListener actionListener : actionListeners) {
          try {
            actionListener.actionPerformed(event);
          } catch (Exception e) {
            LOGGER.error("error in action listener", e);
          }
        }
      }
    };
    precedenceList.addActionListener(delegatingActionListener);
    dscpList.addActionListener(delegatingActionListener);
    aclNameList.addActionListener(delegatingActionListener);
    aclNumberList.addActionListener(delegatingActionListener);
    protocolList.addActionListener(delegatingActionListener);
    cosList.addActionListener(delegatingActionListener);
    mplsList.addActionListener(delegatingActionListener);
    frameRelayDlciList.addActionListener(delegatingActionListener);
    classList.addActionListener(delegatingActionListener);
    inputInterfaceList.addActionListener(delegatingActionListener);

    // Value components
    precedenceList.setFixedCellWidth(
        precedenceList.getFixedCellWidth( ) < preferredComboWidth ?
            precedenceList.getFixedCellWidth( ) : preferredComboWidth);
    dscpList.setFixedCellWidth(dscpList.getFixedCellWidth( ) < preferredComboWidth ?
        dscpList.getFixedCellWidth( ) : preferredComboWidth);
    aclNameList.setFixedCellWidth(
        aclNameList.getFixedCellWidth( ) < preferredComboWidth ?
            aclNameList.getFixedCellWidth( ) : preferredComboWidth);
    aclNumberList.setFixedCellWidth(
        aclNumberList.getFixedCellWidth( ) < preferredComboWidth ?
            aclNumberList.getFixedCellWidth( ) : preferredComboWidth);
    protocolList.setFixedCellWidth(
        protocolList.getFixedCellWidth( ) < preferredComboWidth ?
            protocolList.getFixedCellWidth( ) : preferredComboWidth);
    cosList.setFixedCellWidth(cosList.getFixedCellWidth( ) < preferredComboWidth ?
        cosList.getFixedCellWidth( ) : preferredComboWidth);
    mplsList.setFixedCellWidth(mplsList.getFixedCellWidth( ) < preferredComboWidth ?
        mplsList.getFixedCellWidth( ) : preferredComboWidth);
    frameRelayDlciList.setFixedCellWidth(
        frameRelayDlciList.getFixedCellWidth( ) < preferredComboWidth ?
            frameRelayDlciList.getFixedCellWidth( ) : preferredComboWidth);
    classList.setFixedCellWidth(classList.getFixedCellWidth( ) < preferredComboWidth ?
        classList.getFixedCellWidth( ) : preferredComboWidth);
    inputInterfaceList.setFixedCellWidth(
        classList.getFixedCellWidth( ) < preferredComboWidth ?
            inputInterfaceList.getFixedCellWidth( ) : preferredComboWidth);
    // Empty pane shown for the ANY and frame-relay DE types, which have no value to enter.
    anyPane = new JPanel( );
    anyPane.setMaximumSize(
        new Dimension(preferredComboWidth, anyPane.getPreferredSize( ).height));
    anyPane.setPreferredSize(
        new Dimension(preferredComboWidth, anyPane.getPreferredSize( ).height));

    // Accepts digits, hyphens, commas and whitespace in any mix, so input such as "0, 3, 5-7"
    // passes the formatter; the numbers and ranges themselves are checked by
    // EntityUtils.parseStringToList.
    String regex = "(\\d+|-|,|\\s+)*"; //$NON-NLS-1$
    discardClassTextField =
        new JFormattedTextField(Formatters.getRegexFormatter(regex));
    ipRtpTextField = new JFormattedTextField(Formatters.getRegexFormatter(regex));
    packetLengthTextField =
        new JFormattedTextField(Formatters.getRegexFormatter(regex));
    discardClassTextField.addPropertyChangeListener("value", updater); //$NON-NLS-1$
    ipRtpTextField.addPropertyChangeListener("value", updater); //$NON-NLS-1$
    packetLengthTextField.addPropertyChangeListener("value", updater); //$NON-NLS-1$

    // IOS only options
    minPacketLengthTextField =
        new JFormattedTextField(Formatters.getRegexFormatter("(\\d+)*")); //$NON-NLS-1$
    maxPacketLengthTextField =
        new JFormattedTextField(Formatters.getRegexFormatter("(\\d+)*")); //$NON-NLS-1$
    minPacketLengthTextField.addPropertyChangeListener("value", updater); //$NON-NLS-1$
    maxPacketLengthTextField.addPropertyChangeListener("value", updater); //$NON-NLS-1$
    // NX-OS only options
    if (osType == CiscoOsType.NX_OS) {
      nxQosGroupsTextField =
          new JFormattedTextField(Formatters.getRegexFormatter(regex));
      nxQosGroupsTextField.addPropertyChangeListener("value", updater); //$NON-NLS-1$
    }

    // One help text is shared by the discard class, IP RTP and, on NX_OS, the packet length and
    // QoS group panes, since all take the same list-and-range syntax.
    String msg =
        "<html>Enter one or more numbers or ranges separated by commas.<br>"; //$NON-NLS-1$
    msg += "For example: 0, 3, 5-7, 9, 11-15<br>&nbsp;</html>";
    discardClassPane = new JPanel(new BorderLayout( ));
    JLabel discardClassLabel = new JLabel(msg);
    discardClassPane.add(discardClassLabel, BorderLayout.NORTH);
    discardClassPane.add(discardClassTextField, BorderLayout.CENTER);
    discardClassPane.setMaximumSize(new Dimension(preferredComboWidth,
        discardClassPane.getPreferredSize( ).height));
    discardClassPane.setPreferredSize(new Dimension(preferredComboWidth,
        discardClassPane.getPreferredSize( ).height));

    ipRtpPane = new JPanel(new BorderLayout( ));
    JLabel ipRtpLabel = new JLabel(msg);
    ipRtpPane.add(ipRtpLabel, BorderLayout.NORTH);
    ipRtpPane.add(ipRtpTextField, BorderLayout.CENTER);
    ipRtpPane.setMaximumSize(new Dimension(preferredComboWidth,
        ipRtpPane.getPreferredSize( ).height));
    ipRtpPane.setPreferredSize(new Dimension(preferredComboWidth,
        ipRtpPane.getPreferredSize( ).height));

    // NX_OS takes packet lengths as a list in one field, while IOS gets separate minimum and
    // maximum fields in two rows.
    if (osType == CiscoOsType.NX_OS) {
      packetLengthPane = new JPanel(new BorderLayout( ));
      JLabel packetLengthLabel = new JLabel(msg);
      packetLengthPane.add(packetLengthLabel, BorderLayout.NORTH);
      packetLengthPane.add(packetLengthTextField, BorderLayout.CENTER);
      packetLengthPane.setMaximumSize(new Dimension(preferredComboWidth,
          packetLengthPane.getPreferredSize( ).height));
      packetLengthPane.setPreferredSize(new Dimension(preferredComboWidth,
          packetLengthPane.getPreferredSize( ).height));

      nexusQosGroupPane = new JPanel(new BorderLayout( ));
      JLabel qosGroupsLabel = new JLabel(msg);
      nexusQosGroupPane.add(qosGroupsLabel, BorderLayout.NORTH);
      nexusQosGroupPane.add(nxQosGroupsTextField, BorderLayout.CENTER);
      nexusQosGroupPane.setMaximumSize(new Dimension(preferredComboWidth,
          nexusQosGroupPane.getPreferredSize( ).height));
      nexusQosGroupPane.setPreferredSize(new Dimension(preferredComboWidth,
          nexusQosGroupPane.getPreferredSize( ).height));
    } else {
      packetLengthPane = new JPanel(new BorderLayout( ));
      String packetLengthMsg =
          "Enter minimum and maximum values for packet length."; //$NON-NLS-1$
      JLabel packetLengthLabel = new JLabel(packetLengthMsg);
      packetLengthPane.add(packetLengthLabel, BorderLayout.NORTH);

      JPanel minPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
      JLabel minLabel = new JLabel("Minimum: "); //$NON-NLS-1$
      minLabel.setHorizontalAlignment(SwingConstants.LEFT);
      minPanel.add(minLabel);
      int preferredWidth = 100;
      minPacketLengthTextField.setPreferredSize(new Dimension(preferredWidth,
          minPacketLengthTextField.getPreferredSize( ).height));
      minPanel.add(minPacketLengthTextField);

      JPanel maxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
      JLabel maxLabel = new JLabel("Maximum: "); //$NON-NLS-1$
      // The minimum label takes the maximum label's preferred size, so both text fields start at
      // the same horizontal position.
      minLabel.setPreferredSize(maxLabel.getPreferredSize( ));
      maxLabel.setHorizontalAlignment(SwingConstants.LEFT);
      maxPanel.add(maxLabel);
      maxPacketLengthTextField.setPreferredSize(new Dimension(preferredWidth,
          maxPacketLengthTextField.getPreferredSize( ).height));
      maxPanel.add(maxPacketLengthTextField);
      JPanel innerPanel = new JPanel(new BorderLayout( ));
      innerPanel.add(minPanel, BorderLayout.NORTH);
      innerPanel.add(maxPanel, BorderLayout.SOUTH);
      packetLengthPane.add(innerPanel);

    }

    // The hint text differs by OS, but the list allows any number of selected values.
    precedencePane = new JPanel(new BorderLayout( ));
    precedencePane.add(new JScrollPane(precedenceList), BorderLayout.CENTER);
    JLabel selectPrecedenceLabel = null;
    switch (osType) {
      case IOS:
        selectPrecedenceLabel = new JLabel("(Select up to 4 values)"); //$NON-NLS-1$
        break;
      case NX_OS:
        selectPrecedenceLabel = new JLabel("(Select up to 8 values)"); //$NON-NLS-1$
        break;
      default:
        throw new IllegalArgumentException("Unsupported OS type: " + osType);
    }
    selectPrecedenceLabel.setForeground(SELECTION_HINT_COLOR);
    precedencePane.add(selectPrecedenceLabel, BorderLayout.SOUTH);
    precedencePane.setMaximumSize(new Dimension(preferredComboWidth,
        precedencePane.getPreferredSize( ).height));
    precedencePane.setPreferredSize(new Dimension(preferredComboWidth,
        precedencePane.getPreferredSize( ).height));

    dscpPane = new JPanel(new BorderLayout( ));
    dscpPane.add(new JScrollPane(dscpList), BorderLayout.CENTER);
    // The DSCP hint is added only for OS types other than NX_OS, so on NX_OS the pane shows just
    // the list.
    if (osType != CiscoOsType.NX_OS) {
      JLabel selectDscpLabel = new JLabel("(Select up to 8 values)"); //$NON-NLS-1$
      selectDscpLabel.setForeground(SELECTION_HINT_COLOR);
      dscpPane.add(selectDscpLabel, BorderLayout.SOUTH);
    }
    dscpPane.setMaximumSize(new Dimension(preferredComboWidth,
        dscpPane.getPreferredSize( ).height));
    dscpPane.setPreferredSize(new Dimension(preferredComboWidth,
        dscpPane.getPreferredSize( ).height));

    cosPane = new JPanel(new BorderLayout( ));
    cosPane.add(new JScrollPane(cosList), BorderLayout.CENTER);
    JLabel selectCosLabel = null;
    switch (osType) {
      case IOS:
        selectCosLabel = new JLabel("(Select up to 4 values)"); //$NON-NLS-1$
        break;
      case NX_OS:
        selectCosLabel = new JLabel("(Select up to 8 values)"); //$NON-NLS-1$
        break;
      default:
        throw new IllegalArgumentException("Unsupported OS type: " + osType);
    }
    selectCosLabel.setForeground(SELECTION_HINT_COLOR);
    cosPane.add(selectCosLabel, BorderLayout.SOUTH);
    cosPane.setMaximumSize(new Dimension(preferredComboWidth,
        cosPane.getPreferredSize( ).height));
    cosPane.setPreferredSize(new Dimension(preferredComboWidth,
        cosPane.getPreferredSize( ).height));

    mplsPane = new JPanel(new BorderLayout( ));
    mplsPane.add(new JScrollPane(mplsList), BorderLayout.CENTER);
    JLabel selectMplsLabel = new JLabel("(Select up to 8 values)"); //$NON-NLS-1$
    selectMplsLabel.setForeground(SELECTION_HINT_COLOR);
    mplsPane.add(selectMplsLabel, BorderLayout.SOUTH);
    mplsPane.setMaximumSize(new Dimension(preferredComboWidth,
        mplsPane.getPreferredSize( ).height));
    mplsPane.setPreferredSize(new Dimension(preferredComboWidth,
        mplsPane.getPreferredSize( ).height));

    aclNamePane = new JScrollPane(aclNameList);
    aclNamePane.setMaximumSize(new Dimension(preferredComboWidth,
        aclNamePane.getPreferredSize( ).height));
    aclNamePane.setPreferredSize(new Dimension(preferredComboWidth,
        aclNamePane.getPreferredSize( ).height));

    aclNumberPane = new JScrollPane(aclNumberList);
    aclNumberPane.setMaximumSize(new Dimension(preferredComboWidth,
        aclNumberPane.getPreferredSize( ).height));
    aclNumberPane.setPreferredSize(new Dimension(preferredComboWidth,
        aclNumberPane.getPreferredSize( ).height));

    protocolPane = new JScrollPane(protocolList);
    protocolPane.setMaximumSize(new Dimension(preferredComboWidth,
        protocolPane.getPreferredSize( ).height));
    protocolPane.setPreferredSize(new Dimension(preferredComboWidth,
        protocolPane.getPreferredSize( ).height));

    httpProtocolPane = new JPanel( );
    httpProtocolPane.setLayout(new BoxLayout(httpProtocolPane, BoxLayout.LINE_AXIS));
    httpProtocolPane
        .setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 10));
    httpProtocolPane.add(httpProtocolTrafficCombo);
    httpProtocolPane.add(Box.createRigidArea(new Dimension(10, 0)));
    httpProtocolPane.add(httpProtocolStringField);
    httpProtocolPane.setMaximumSize(new Dimension(preferredComboWidth,
        httpProtocolStringField.getPreferredSize( ).height));
    httpProtocolPane.setPreferredSize(new Dimension(preferredComboWidth,
        httpProtocolStringField.getPreferredSize( ).height));

    rtpProtocolPane = new JPanel( );
    rtpProtocolPane.setLayout(new BoxLayout(rtpProtocolPane, BoxLayout.LINE_AXIS));
    rtpProtocolPane
        .setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 10));
    rtpProtocolPane.add(rtpProtocolTrafficCombo);
    rtpProtocolPane.add(Box.createRigidArea(new Dimension(10, 0)));
    rtpProtocolPane.add(rtpPayloadStringField);
    rtpProtocolPane.add(editRtpPayloadButton);
    rtpProtocolPane.setMaximumSize(new Dimension(preferredComboWidth,
        rtpPayloadStringField.getPreferredSize( ).height));
    rtpProtocolPane.setPreferredSize(new Dimension(preferredComboWidth,
        rtpPayloadStringField.getPreferredSize( ).height));

    frameRelayDePane = new JPanel( );
    frameRelayDlciPane = new JScrollPane(frameRelayDlciList);
    frameRelayDlciPane.setMaximumSize(new Dimension(preferredComboWidth,
        frameRelayDlciPane.getPreferredSize( ).height));
    frameRelayDlciPane.setPreferredSize(new Dimension(preferredComboWidth,
        frameRelayDlciPane.getPreferredSize( ).height));

    qosGroupPane = new JPanel(new BorderLayout( ));
    qosGroupPane.add(qosGroupsTextField, BorderLayout.CENTER);
    qosGroupPane.setMaximumSize(new Dimension(preferredComboWidth,
        qosGroupPane.getPreferredSize( ).height));
    qosGroupPane.setPreferredSize(new Dimension(preferredComboWidth,
        qosGroupPane.getPreferredSize( ).height));

    macAddressPane = new JPanel(new BorderLayout( ));
    macAddressPane.add(macAddressField, BorderLayout.CENTER);
    macAddressPane.setMaximumSize(new Dimension(preferredComboWidth,
        macAddressPane.getPreferredSize( ).height));
    macAddressPane.setPreferredSize(new Dimension(preferredComboWidth,
        macAddressPane.getPreferredSize( ).height));

    classPane = new JScrollPane(classList);
    classPane.setMaximumSize(new Dimension(preferredComboWidth,
        classPane.getPreferredSize( ).height));
    classPane.setPreferredSize(new Dimension(preferredComboWidth,
        classPane.getPreferredSize( ).height));

    inputInterfacePane = new JScrollPane(inputInterfaceList);
    inputInterfacePane.setMaximumSize(new Dimension(preferredComboWidth,
        inputInterfacePane.getPreferredSize( ).height));
    inputInterfacePane.setPreferredSize(new Dimension(preferredComboWidth,
        inputInterfacePane.getPreferredSize( ).height));

    // The type and sense combos are capped at the protocol pane's preferred height and given the
    // common width, keeping the right-hand column aligned.
    typeCombo.setMaximumSize(new Dimension(preferredComboWidth,
        protocolPane.getPreferredSize( ).height));
    typeCombo.setPreferredSize(new Dimension(preferredComboWidth,
        typeCombo.getPreferredSize( ).height));

    matchSenseCombo.setMaximumSize(new Dimension(preferredComboWidth,
        protocolPane.getPreferredSize( ).height));
    matchSenseCombo.setPreferredSize(new Dimension(preferredComboWidth,
        matchSenseCombo.getPreferredSize( ).height));
    matchSenseCombo.setRenderer(this.enumListCellRenderer);

    // renderers
    precedenceList.setCellRenderer(this.enumListCellRenderer);
    dscpList.setCellRenderer(this.enumListCellRenderer);
    rtpProtocolTrafficCombo.setRenderer(this.enumListCellRenderer);

    // ensure value panes are the same size
    SdfUiUtils.matchLargestPreferredDimensions(new Component[] { anyPane, //
        precedencePane, dscpPane, //
        aclNamePane, aclNumberPane, protocolPane, //
        cosPane, frameRelayDePane, frameRelayDlciPane, //
        qosGroupPane, macAddressPane, classPane,
        inputInterfacePane });

    // layout
    // horizontalGroup
    typeCombo.setSelectedItem(MatchStatement.Type.COS);
    // The type combo is set to COS before the type listener below is registered, so that listener
    // never runs for this first selection; the value component is assigned by hand to match, and
    // the IPv4 box is hidden because COS does not use it.
    valueComponent = cosPane;
    ipv4Check.setVisible(false);
    // Two columns: trailing-aligned labels on the left, controls on the right; valueComponent is
    // only a placeholder that setValueComponent later swaps through GroupLayout.replace.
    this.groupLayout.setHorizontalGroup(this.groupLayout.createSequentialGroup( )
        .addGroup(this.groupLayout.createParallelGroup( )
            .addComponent(typeLabel, GroupLayout.Alignment.TRAILING)
            .addComponent(valueLabel, GroupLayout.Alignment.TRAILING)
            .addComponent(matchSenseLabel, GroupLayout.Alignment.TRAILING))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(this.groupLayout.createParallelGroup( )
            .addComponent(typeCombo).addComponent(valueComponent)
            .addComponent(matchSenseCombo).addComponent(ipv4Check)));

    // verticalGroup
    this.groupLayout.setVerticalGroup(this.groupLayout.createSequentialGroup( )
        .addGroup(this.groupLayout.createBaselineGroup(true, true)
            .addComponent(typeLabel).addComponent(typeCombo))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(this.groupLayout.createBaselineGroup(true, true)
            .addComponent(valueLabel).addComponent(valueComponent))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(this.groupLayout.createBaselineGroup(true, true)
            .addComponent(matchSenseLabel).addComponent(matchSenseCombo))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(ipv4Check));

    // wire up
    typeCombo.addItemListener(new ItemListener( ) {

      // Reacts only to SELECTED events. It sets the value label, resets the chosen type's controls
      // to empty or default values and swaps in that type's pane. The resets fire Updater through
      // selection and value events, so the cache reflects the fresh controls. JComboBox notifies
      // item listeners last-registered first, so this runs before Updater's item-event update.
      @Override
      public void itemStateChanged(final ItemEvent e) {
        if (e.getStateChange( ) == ItemEvent.SELECTED) {
          MatchStatement.Type type = (MatchStatement.Type) e.getItem( );

          if (type == MatchStatement.Type.NBAR2_PROTOCOL) {
            // Multi-row label that lines up "Group", "Sub Group" and "Protocol" with the rows of
            // the NBAR2 panel; it needs a larger maximum size than the single "Value:" label.
            String msg = "<html><body><div style=\"text-align:right\"><br><br><br>";
            msg += "Group:<br><br>Sub Group:<br><br>Protocol:<br>(Optional)&nbsp;";
            msg += "</div></body></html>";
            valueLabel.setText(msg);
            valueLabel.setMaximumSize(new Dimension(56, 200));
          } else {
            valueLabel.setText(VALUE);
            valueLabel.setMaximumSize(new Dimension(25, 100));
          }

          switch (type) {
            case ANY:
              setValueComponent(anyPane);
              showMatchSenseCombo(false);
              showIpv4CheckBox(false);
              break;
            case IP_PRECEDENCE:
              precedenceList.clearSelection( );
              setValueComponent(precedencePane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(osType == CiscoOsType.IOS);
              break;
            case DSCP:
              dscpList.clearSelection( );
              setValueComponent(dscpPane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(osType == CiscoOsType.IOS);
              break;
            case ACL_NAME:
              aclNameList.clearSelection( );
              setValueComponent(aclNamePane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case ACL_NUMBER:
              aclNumberList.clearSelection( );
              setValueComponent(aclNumberPane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case PROTOCOL:
              protocolList.clearSelection( );
              setValueComponent(protocolPane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case NBAR2_PROTOCOL:
              if (!isNbar2Capable) {
                // Do nothing
                break;
              }
              // Resetting the attribute combo to its first entry gives the NBAR2 panel a starting
              // point each time the type is chosen.
              nbar2Panel.getAttributeComboBox( ).setSelectedIndex(0);
              setValueComponent(nbar2Panel);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case HTTP_PROTOCOL:
              httpProtocolStringField.setText(null);
              setValueComponent(httpProtocolPane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case RTP_PROTOCOL:
              rtpPayloadStringField.setText(null);
              setValueComponent(rtpProtocolPane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case COS:
              cosList.clearSelection( );
              setValueComponent(cosPane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case MPLS_TOPMOST:
              mplsList.clearSelection( );
              setValueComponent(mplsPane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case FRAME_RELAY_DE:
              setValueComponent(frameRelayDePane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case FRAME_RELAY_DLCI:
              frameRelayDlciList.clearSelection( );
              setValueComponent(frameRelayDlciPane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case QOS_GROUP:
              switch (osType) {
                case IOS:
                  // The IOS field uses an integer formatter, so the default text is parsed to an
                  // Integer; the NX_OS field takes the text itself.
                  qosGroupsTextField.setValue(Integer.parseInt(defaultQosGroupString));
                  setValueComponent(qosGroupPane);
                  break;
                case NX_OS:
                  nxQosGroupsTextField.setValue(defaultQosGroupString);
                  setValueComponent(nexusQosGroupPane);
                  break;
                default:
                  throw new IllegalArgumentException(
                      "Unsupported OS type: " + osType);
              }
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case MAC_SOURCE_ADDRESS:
              macAddressField.setValue(defaultMacAddressString);
              setValueComponent(macAddressPane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case MAC_DESTINATION_ADDRESS:
              macAddressField.setValue(defaultMacAddressString);
              setValueComponent(macAddressPane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case CLASS:
              classList.clearSelection( );
              setValueComponent(classPane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case INPUT_INTERFACE:
              inputInterfaceList.clearSelection( );
              setValueComponent(inputInterfacePane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case DISCARD_CLASS:
              discardClassTextField.setValue(defaultDiscardClassString);
              setValueComponent(discardClassPane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case IP_RTP:
              ipRtpTextField.setValue(defaultIpRtpString);
              setValueComponent(ipRtpPane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            case PACKET_LENGTH:
              switch (osType) {
                case IOS:
                  // IOS packet length starts with both bounds empty, which
                  // getRepresentedMatchStatement turns into null, so the statement stays invalid
                  // until the user enters a bound.
                  minPacketLengthTextField.setValue(""); //$NON-NLS-1$
                  maxPacketLengthTextField.setValue(""); //$NON-NLS-1$
                  break;
                case NX_OS:
                  packetLengthTextField.setValue(defaultPacketLengthString);
                  break;
                default:
                  throw new IllegalArgumentException(
                      "Unsupported OS type: " + osType);
              }
              setValueComponent(packetLengthPane);
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
              break;
            // A type without its own case keeps the current value pane and only shows the sense
            // combo and hides the IPv4 box.
            default:
              showMatchSenseCombo(true);
              showIpv4CheckBox(false);
          } // switch()
        } // itemStateChanged()
      } // ItemListener
    });
    return panel;
  }

  /**
   * Changes visibility and relayouts only when the state actually differs, so repeated calls from
   * the type listener are cheap.
   */
  private void showMatchSenseCombo(final boolean show) {
    if (matchSenseCombo.isVisible( ) != show) {
      matchSenseCombo.setVisible(show);
      revalidate( );
      repaint( );
    }
  }

  private void showIpv4CheckBox(final boolean show) {
    if (ipv4Check.isVisible( ) != show) {
      ipv4Check.setVisible(show);
      revalidate( );
      repaint( );
    }
  }

  /**
   * The old component must be replaced before the field is reassigned, because GroupLayout.replace
   * looks up the component currently in the layout; reversing the order would leave the old pane
   * in place.
   */
  private void setValueComponent(final JComponent valueComponent) {
    groupLayout.replace(this.valueComponent, valueComponent);
    this.valueComponent = valueComponent;
    revalidate( );
    repaint( );
  }

  /**
   * Values of the match-sense combo; their display names are shown through the labeled cell
   * renderer, and getRepresentedMatchStatement treats everything except MATCH_NOT as a positive
   * match.
   */
  private enum MatchSense implements Labeled {
    MATCH("Match"), MATCH_NOT("Match not");

    private String displayName;

    MatchSense(final String displayName) {
      this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
      return displayName;
    }
  } // MatchSense

  private class ProtocolCombo implements ItemListener {

    /**
     * Runs for both deselect and select events, so the statement is revalidated twice per change.
     * HOST, MIME and URL keep the test-string field enabled; any other traffic type disables it.
     */
    @Override
    public void itemStateChanged(final ItemEvent e) {
      HttpProtocolMatch.HttpTrafficType trafficType =
          (HttpProtocolMatch.HttpTrafficType) e.getItem( );
      httpProtocolStringField.setEnabled(true);
      switch (trafficType) {
        case HOST:
        case MIME:
        case URL:
          break;
        default:
          httpProtocolStringField.setEnabled(false);
          break;
      }
      validateMatchStatement( );
    }
  }

  private class PayloadCombo implements ItemListener {

    /**
     * PAYLOAD enables the payload field and its edit button; any other type clears the field to an
     * empty string and disables both, so a stale payload never reaches a non-PAYLOAD statement.
     */
    @Override
    public void itemStateChanged(final ItemEvent e) {
      final RtpProtocolMatch.RtpPayloadType payloadType =
          (RtpProtocolMatch.RtpPayloadType) e.getItem( );
      switch (payloadType) {
        case PAYLOAD:
          rtpPayloadStringField.setEnabled(true);
          editRtpPayloadButton.setEnabled(true);
          break;
        default:
          rtpPayloadStringField.setValue( ""); //$NON-NLS-1$
          rtpPayloadStringField.setEnabled(false);
          editRtpPayloadButton.setEnabled(false);
          break;
      }
      validateMatchStatement( );
    }
  }

  /**
   * Rebuilds the statement, treating IllegalStateException as no statement, and fires events only
   * when the result differs by equals. For example, going from null to a statement fires both
   * "matchStatement" and "valid", while going from one statement to another fires only
   * "matchStatement".
   */
  private void validateMatchStatement() {
    MatchStatement oldMatch = matchStatement;
    MatchStatement newMatch;
    try {
      newMatch = getRepresentedMatchStatement( );
    } catch (IllegalStateException ise) {
      newMatch = null;
    }
    boolean oldValid = oldMatch != null;
    boolean newValid = newMatch != null;
    if (!Objects.equals(oldMatch, newMatch)) {
      matchStatement = newMatch;
      getPropertyChangeSupport( ).firePropertyChange("matchStatement",
          oldMatch, newMatch);
      if (oldValid != newValid) {
        getPropertyChangeSupport( ).firePropertyChange("valid", oldValid,
            newValid);
      }
    }
  } // validateMatchStatement()

  /**
   * Created on first use so the overridden listener methods work whenever they are first called,
   * and so the constructor's check finds it rather than replacing it.
   */
  private PropertyChangeSupport getPropertyChangeSupport() {
    if (propertyChangeSupport == null) {
      propertyChangeSupport = new PropertyChangeSupport(this);
    }
    return propertyChangeSupport;
  }

  /**
   * Single listener for all value controls; item events count only when an item becomes selected,
   * so a combo change recomputes once, not once for the deselected and once for the selected item.
   */
  private class Updater implements ItemListener, ListSelectionListener,
      PropertyChangeListener {

    @Override
    public void itemStateChanged(final ItemEvent e) {
      if (e.getStateChange( ) == ItemEvent.SELECTED) {
        update( );
      }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
      update( );
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
      update( );
    }

    /**
     * The same compare-and-fire steps as validateMatchStatement: the cache is replaced and events
     * fire only when the new statement is not equal to the old one, and "valid" fires only when
     * validity flips.
     */
    private void update() {
      MatchStatement oldMatch = matchStatement;
      MatchStatement newMatch;
      try {
        newMatch = getRepresentedMatchStatement( );
      } catch (IllegalStateException ise) {
        newMatch = null;
      }
      boolean oldValid = oldMatch != null;
      boolean newValid = newMatch != null;
      if (!Objects.equals(oldMatch, newMatch)) {
        matchStatement = newMatch;
        getPropertyChangeSupport( ).firePropertyChange("matchStatement",
            oldMatch, newMatch);
        if (oldValid != newValid) {
          getPropertyChangeSupport( ).firePropertyChange("valid", oldValid,
              newValid);
        }
      }
    } // update()
  } // Updater

  /**
   * JList that turns a left-button double click into an ActionEvent for its own listeners; the
   * panel uses it for every value list so a double click can be acted on by the caller.
   */
  private static class ActionList extends JList {
    private final List<ActionListener> actionListeners =
        new CopyOnWriteArrayList<>( );

    // inherit constructors
    public ActionList() {
      super( );
      // Enabling mouse events makes processMouseEvent run for this list even when no MouseListener
      // is registered; each constructor does this for the same reason.
      enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public ActionList(final Object[] listData) {
      super(listData);
      enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public ActionList(final ListModel dataModel) {
      super(dataModel);
      enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public ActionList(final Vector<?> listData) {
      super(listData);
      enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    @Override
    protected void processMouseEvent(final MouseEvent event) {
      // The JList handling runs first, so the click has already updated the selection before
      // listeners see the action. Only a MOUSE_CLICKED event with click count 2 from button 1
      // fires; the action command is null and the mouse modifiers are copied, and each listener's
      // exception is logged without stopping the others.
      super.processMouseEvent(event);

      if (!actionListeners.isEmpty( ) &&
          event.getID( ) == MouseEvent.MOUSE_CLICKED &&
          event.getClickCount( ) == 2 &&
          event.getButton( ) == MouseEvent.BUTTON1) {
        ActionEvent actionEvent =
            new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null,
                event.getModifiers( ));

        for (ActionListener actionListener : actionListeners) {
          try {
            actionListener.actionPerformed(actionEvent);
          } catch (Exception e) {
            LOGGER.error("error in action listener", e);
          }
        }
      }
    }

    /**
     * A null listener is rejected; the copy-on-write list lets listeners be added or removed while
     * an event is being delivered.
     */
    public void addActionListener(final ActionListener actionListener) {
      if (actionListener == null) {
        throw new IllegalArgumentException("actionListener is null"); //$NON-NLS-1$
      }
      actionListeners.add(actionListener);
    }

    public void removeActionListener(final ActionListener actionListener) {
      if (actionListener == null) {
        throw new IllegalArgumentException("actionListener is null"); //$NON-NLS-1$
      }
      actionListeners.remove(actionListener);
    }
  } // ActionList
}
