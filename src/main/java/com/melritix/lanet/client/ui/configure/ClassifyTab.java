/*
 * Shows the match operator and the match statements of the class named by the selected mapping, as
 * a label and a read-only list of text rows, and keeps both in step with edits made through the
 * shared config editor. A selection reads the class from the config model and sets the label. It
 * then installs either a new list model built from the class or, for "class-default", an empty
 * disabled one. The constructor registers two listeners: one relabels the operator when a class is
 * replaced, and the other forwards events to whichever list model is shown. That model updates its
 * parallel lists and fires Swing list events.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNameMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNumberMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationMacAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayDlciMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpRtpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ListType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpTopmostMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nbar2ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketLengthMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMatchV2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RtpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceMacAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

public class ClassifyTab extends DetailTab {

    /**
     * Label texts for the two operators; MATCH_ANY_STRING is also the label shown when no mapping
     * is selected.
     */
    private static final String MATCH_ANY_STRING = "Match on: Any";
    private static final String MATCH_ALL_STRING = "Match on: All";

    private static final String REFERENCE_KEY = "Embedded.ConfigureDialog.ClassifyTab";

    /**
     * Used for both the source and destination MAC rows, so both render in the same dash-separated
     * form.
     */
    private static final MacAddress.Format MAC_ADDRESS_FORMAT = MacAddress.Format.DASH;

    private JLabel matchOperatorLabel;
    private JList matchList;
    private JButton editButton;

    /**
     * Shared by "class-default" and by the no-selection state; because it is not a MatchListModel,
     * the forwarding listener passes nothing to it.
     */
    private final ListModel emptyListModel = new DefaultListModel();

    public ClassifyTab(ConfigEditor editor) {
        super(editor, REFERENCE_KEY);

        // Registered once per tab. It only relabels the operator; list contents are kept current
        // by the listener below, which passes changes on to the MatchListModel shown.
        editor.addConfigChangeListener(new MatchOperatorListener());
        // Only the model currently on the list gets events; models replaced by a later selection
        // are never registered with the editor and simply stop updating.
        editor.addConfigChangeListener(new ConfigChangeListener() {
            public void configChanged(ConfigChangeEvent e) {
                if (matchList.getModel() instanceof MatchListModel) {
                    ((MatchListModel) matchList.getModel()).listener.configChanged(e);
                }
            }
        });
    }

    /**
     * Package-level access to the edit button; this class attaches no action to it and only
     * switches it on and off.
     */
    JButton getEditButton() {
        return editButton;
    }

    /**
     * The mapping must be non-null and name a class that the config model knows, since both are
     * dereferenced without checks.
     */
    public void setSelection(Mapping mapping) {
        super.setSelection(mapping);

        String className = mapping.getClassName();

        // The label is set before the list is chosen, so even "class-default" shows its own
        // operator; an operator other than ALL or ANY throws here.
        setMatchOperator(editor.getConfigModel().getClass(className).getMatchOperator());

        // "class-default" never shows statements and cannot be edited from this tab, whatever the
        // config holds for it.
        if (className.equals("class-default")) {
            matchList.setModel(emptyListModel);
            matchList.setEnabled(false);
            editButton.setEnabled(false);
        } else {
            // Each selection builds a new model from the config as it is now. Later changes reach
            // it only through the tab's listener, and only while it is shown.
            matchList.setModel(new MatchListModel(className));
            matchList.setEnabled(true);
            editButton.setEnabled(true);
        }
    }

    public void clearSelection() {
        super.clearSelection();

        // The label falls back to "Any" rather than keeping the last class's operator.
        matchOperatorLabel.setText(MATCH_ANY_STRING);
        matchList.setModel(emptyListModel);
        matchList.setEnabled(false);
        editButton.setEnabled(false);
    }

    /**
     * Creates the label, list and button that the selection methods and listeners later
     * dereference. Both the list and the button start disabled until a non-default class is
     * selected.
     */
    protected JPanel makeContentPane() {
        JPanel panel = new JPanel();

        GroupLayout layout = new GroupLayout(panel);
        layout.setAutoCreateGaps(true);
        panel.setLayout(layout);

        matchOperatorLabel = new JLabel(MATCH_ANY_STRING);
        matchList = new JList();
        JScrollPane scrolledList = new JScrollPane(matchList);
        // With PREFERRED_SIZE used as min, preferred and max in the horizontal group, the list
        // area stays 250 pixels wide; vertically it may stretch.
        scrolledList.setPreferredSize(new Dimension(250, 100));
        editButton = new JButton("Edit");

        matchList.setEnabled(false);
        editButton.setEnabled(false);

        // Horizontally, all three components share one column, and the button is pushed to the
        // trailing edge.
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(matchOperatorLabel)
                .addComponent(scrolledList, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(editButton, GroupLayout.Alignment.TRAILING));

        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(matchOperatorLabel)
                .addComponent(scrolledList)
                .addComponent(editButton));

        return panel;
    }

    /**
     * Maps the two supported operators to label texts. Any other enum value throws a
     * RuntimeException, and a null operator fails in the switch with a NullPointerException.
     */
    private void setMatchOperator(MatchInfo matchOperator) {
        switch (matchOperator) {
            case MATCH_ALL:
                matchOperatorLabel.setText(MATCH_ALL_STRING);
                break;

            case MATCH_ANY:
                matchOperatorLabel.setText(MATCH_ANY_STRING);
                break;

            default:
                throw new RuntimeException("unhandled match operator: " + matchOperator);
        }
    }

    /**
     * Only a ReplaceClassOp whose class name equals the selected mapping's class relabels the
     * operator; other ops, and all events while nothing is selected, are ignored.
     */
    private class MatchOperatorListener implements ConfigChangeListener {
        public void configChanged(ConfigChangeEvent e) {
            if (mapping != null) {
                ChangeOp change = e.getChange();

                if (change instanceof ReplaceClassOp) {
                    com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = ((ReplaceClassOp) change).getClazz();

                    if (clazz.getName().equals(mapping.getClassName())) {
                        setMatchOperator(clazz.getMatchOperator());
                    }
                }
            }
        }
    }

    /**
     * List model over a snapshot of one class's match statements. matches and matchStrings are
     * parallel: row i of one always belongs to row i of the other, and every change updates both
     * at the same index before firing a list event.
     */
    private class MatchListModel extends AbstractListModel {

        private String policyName;
        private String className;

        private List<MatchStatement> matches;
        private List<String> matchStrings;
        private final Listener listener = new Listener();

        public MatchListModel(String className) {
            if (className == null) {
                throw new IllegalArgumentException("className is null");
            }

            this.className = className;

            // A copy, so that adds and removes made by the listener change only this model's list,
            // not the list returned by the config model.
            matches = new ArrayList<>(editor.getConfigModel().getMatchStatements(className));

            // Display strings are computed once here and on each add, so painting the list never
            // formats statements.
            matchStrings = new ArrayList<>(matches.size());
            for (MatchStatement match : matches) {
                matchStrings.add(getDisplayString(match));
            }
        }

        public int getSize() {
            return matches.size();
        }

        public Object getElementAt(int index) {
            return matchStrings.get(index);
        }

        /**
         * Builds a row such as "Match not : " + type display name, with " : " + operand appended
         * only when the operand is non-empty; a statement of type ANY therefore ends right after
         * the type name.
         */
        private String getDisplayString(MatchStatement matchStatement) {
            if (matchStatement == null) {
                throw new IllegalArgumentException("matchStatement is null");
            }

            String operand = getOperandDisplayValue(matchStatement);

            return (matchStatement.isMatch() ? "Match : " : "Match not : ") + matchStatement.getType().getDisplayName() + (operand.length() > 0 ? " : " + operand : "");
        }

        /**
         * Picks the operand text by statement type and casts to the matching entity class. A
         * statement whose type and class disagree fails with a ClassCastException, and a type not
         * listed here throws a RuntimeException.
         */
        private String getOperandDisplayValue(MatchStatement matchStatement) {
            if (matchStatement == null) {
                throw new IllegalArgumentException("matchStatement is null");
            }

            switch (matchStatement.getType()) {
                case UNKNOWN:
                    return ((UnknownMatch) matchStatement).getUnknownMatchString();

                case ANY:
                    return "";

                case IP_PRECEDENCE:
                    IpPrecedenceMatch ipMatch = (IpPrecedenceMatch) matchStatement;

                    // A comma-separated list uses the entity's own string. Otherwise a single
                    // value shows its display name, and several values show their raw values
                    // joined by ", ", e.g. values 1 and 5 give "1, 5". An empty list gives "", so
                    // the row has no operand part.
                    if (ipMatch.getListType() == ListType.COMMA_SEPARATED) {
                        return ipMatch.getIpPrecedenceValuesAsString();
                    } else {
                        StringBuffer buf = new StringBuffer();
                        boolean first = true;
                        final List<IpPrecedence> precedenceValues = ipMatch.getIpPrecedenceValues();
                        if (precedenceValues.size() == 1) {
                            return precedenceValues.get(0).getDisplayName();
                        }
                        for (final IpPrecedence precedence : precedenceValues) {
                            if (!first) {
                                buf.append(", ");
                            }
                            buf.append(precedence.getValue());
                            first = false;
                        }
                        return buf.toString();
                    }

                case DSCP:
                    DscpMatch dscpMatch = (DscpMatch) matchStatement;

                    // Same scheme as IP precedence: one value gives its display name, and several
                    // give their values joined by ", ".
                    if (dscpMatch.getListType() == ListType.COMMA_SEPARATED) {
                        return dscpMatch.getDscpValuesAsString();
                    } else {
                        StringBuffer buf = new StringBuffer();
                        boolean first = true;
                        final List<Dscp> dscpValues = ((DscpMatch) matchStatement).getDscpValues();
                        if (dscpValues.size() == 1) {
                            return dscpValues.get(0).getDisplayName();
                        }
                        for (final Dscp dscp : dscpValues) {
                            if (!first) {
                                buf.append(", ");
                            }
                            buf.append(dscp.getValue());
                            first = false;
                        }
                        return buf.toString();
                    }

                case ACL_NAME:
                    return ((AccessGroupNameMatch) matchStatement).getAclName();

                case ACL_NUMBER:
                    return String.valueOf(((AccessGroupNumberMatch) matchStatement).getAclNumber());

                case PROTOCOL:
                    return ((ProtocolMatch) matchStatement).getProtocolName();

                case NBAR2_PROTOCOL: {
                    final Nbar2ProtocolMatch npm = (Nbar2ProtocolMatch) matchStatement;
                    return npm.getAttributeName() + " " + npm.getGroupName() + " " + npm.getProtocolName();
                }

                case HTTP_PROTOCOL: {
                    final HttpProtocolMatch.HttpTrafficType trafficType = ((HttpProtocolMatch) matchStatement).getHttpTrafficType();
                    if (trafficType == HttpProtocolMatch.HttpTrafficType.HOST) {
                        return ((HttpProtocolMatch) matchStatement).getTestString();
                    } else if (trafficType == HttpProtocolMatch.HttpTrafficType.MIME) {
                        return ((HttpProtocolMatch) matchStatement).getTestString();
                    } else if (trafficType == HttpProtocolMatch.HttpTrafficType.URL) {
                        return ((HttpProtocolMatch) matchStatement).getTestString();
                    } else {
                        return ((HttpProtocolMatch) matchStatement).getTestString();
                    }
                }

                case RTP_PROTOCOL:
                    return ((RtpProtocolMatch) matchStatement).toString();

                case COS:
                    CosMatch cosMatch = (CosMatch) matchStatement;

                    // Unlike DSCP and precedence, a single CoS value gets no display name and is
                    // printed as its number.
                    if (cosMatch.getListType() == ListType.COMMA_SEPARATED) {
                        return cosMatch.getCosValuesAsString();
                    } else {
                        StringBuffer buf = new StringBuffer();
                        boolean first = true;
                        for (Integer value : cosMatch.getCosValues()) {
                            if (!first) {
                                buf.append(", ");
                            }
                            buf.append(value);
                            first = false;
                        }
                        return buf.toString();
                    }

                // MPLS values are always joined by ", " whatever the list type, e.g. 3 and 4 give
                // "3, 4".
                case MPLS_TOPMOST:
                    MplsExpTopmostMatch mplsMatch = (MplsExpTopmostMatch) matchStatement;
                    StringBuffer buf = new StringBuffer();
                    boolean first = true;
                    for (Integer value : mplsMatch.getMplsValues()) {
                        if (!first) {
                            buf.append(", ");
                        }

                        buf.append(value);
                        first = false;
                    }
                    return buf.toString();

                // This type carries no operand, so the row is just the type name.
                case FRAME_RELAY_DE:
                    return "";

                case FRAME_RELAY_DLCI:
                    return String.valueOf(((FrameRelayDlciMatch) matchStatement).getDlciNumber());

                case QOS_GROUP:
                    return ((QosGroupMatchV2) matchStatement).getQosGroupValuesAsString();

                case MAC_SOURCE_ADDRESS:
                    return ((SourceMacAddressMatch) matchStatement).getMacAddress().format(MAC_ADDRESS_FORMAT);

                case MAC_DESTINATION_ADDRESS:
                    return ((DestinationMacAddressMatch) matchStatement).getMacAddress().format(MAC_ADDRESS_FORMAT);

                case CLASS:
                    return ((ClassMatch) matchStatement).getClassName();

                case INPUT_INTERFACE:
                    return ((InputInterfaceMatch) matchStatement).getInterfaceName();

                case DISCARD_CLASS:
                    return ((DiscardClassMatch) matchStatement).getDiscardClassValuesAsString();

                case IP_RTP:
                    return ((IpRtpMatch) matchStatement).getIpRtpValuesAsString();

                case PACKET_LENGTH:
                    PacketLengthMatch plm = (PacketLengthMatch) matchStatement;
                    // DEFAULT uses the entity's own string. MIN and MAX read the first length, and
                    // MIN_AND_MAX reads the first two, e.g. lengths 64 and 1500 give "Min: 64,
                    // Max: 1500". Too few lengths in the list throws an IndexOutOfBoundsException.
                    if (plm.getPacketLengthType() == PacketLengthMatch.PacketLengthType.DEFAULT) {
                        return plm.getPacketLengthsAsString();
                    } else {
                        switch (plm.getPacketLengthType()) {
                            case MIN:
                                return "Min: " + plm.getPacketLengths().get(0);
                            case MAX:
                                return "Max: " + plm.getPacketLengths().get(0);
                            case MIN_AND_MAX: {
                                String msg = "Min: " + plm.getPacketLengths().get(0) + ", ";
                                return msg + "Max: " + plm.getPacketLengths().get(1);
                            }
                            // A non-DEFAULT type outside MIN, MAX and MIN_AND_MAX is rejected with
                            // an IllegalArgumentException.
                            default: {
                                String error = "Unsupported packet length type: " + plm.getPacketLengthType();
                                throw new IllegalArgumentException(error);
                            }
                        }
                    }

                default:
                    throw new RuntimeException("unhandled match statement type: " + matchStatement.getType());
            }
        }

        /**
         * Ops are matched against this model's class name, and ignored while nothing is selected.
         */
        private class Listener implements ConfigChangeListener {
            /**
             * Each branch checks the op's class name against this model's class, so ops for other
             * classes leave the list untouched.
             */
            public void configChanged(ConfigChangeEvent e) {
                if (mapping != null) {
                    ChangeOp change = e.getChange();

                    if (change instanceof AddMatchStatementOp) {
                        AddMatchStatementOp op = (AddMatchStatementOp) change;

                        if (op.getClassName().equals(className)) {
                            MatchStatement matchStatement = op.getMatchStatement();

                            // Appends at the end: with 3 rows, the new row goes at index 3 and
                            // listeners are told about the interval [3, 3].
                            int index = matches.size();
                            // The string is computed before either list changes, so if formatting
                            // throws, both lists stay the same length and in step.
                            String displayString = getDisplayString(matchStatement);

                            matches.add(index, matchStatement);
                            matchStrings.add(index, displayString);
                            fireIntervalAdded(MatchListModel.this, index, index);
                        }
                    } else if (change instanceof InsertMatchStatementOp) {
                        InsertMatchStatementOp op = (InsertMatchStatementOp) change;

                        if (op.getClassName().equals(className)) {
                            MatchStatement matchStatement = op.getMatchStatement();

                            // The op's index must lie between 0 and the current row count, or the
                            // add throws before any event fires.
                            int index = op.getIndex();
                            String displayString = getDisplayString(matchStatement);

                            matches.add(index, matchStatement);
                            matchStrings.add(index, displayString);
                            fireIntervalAdded(MatchListModel.this, index, index);
                        }
                    } else if (change instanceof RemoveMatchStatementOp) {
                        RemoveMatchStatementOp op = (RemoveMatchStatementOp) change;

                        if (op.getClassName().equals(className)) {
                            // indexOf finds the first statement equal to the op's statement; if
                            // none is found, nothing is removed and no event fires.
                            int index = matches.indexOf(op.getMatchStatement());

                            if (index != -1) {
                                matches.remove(index);
                                matchStrings.remove(index);
                                fireIntervalRemoved(MatchListModel.this, index, index);
                            }
                        }
                    }
                }
            }

        }

    }

}
