/*
 * Provides a dialog that creates or edits a standard ACL rule. The rule has a permit or deny
 * action, a source of any address, a network with a prefix length or a single IP, and an optional
 * log flag. The constructors build the Swing controls, join the radios into exclusive pairs, and
 * then either set defaults or load an existing rule into the controls. On OK, the source text is
 * parsed into an address and a new rule is built. That rule either replaces the original in the
 * AclModel's command list or is appended. Errors are collected and shown while the dialog stays
 * open.
 */
package com.melritix.lanet.client.ui.acl;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.client.core.acl.model.AclAddressPattern;
import com.melritix.lanet.client.core.acl.util.AclUtility;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.acl.model.AclModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddStandardRuleDialog extends JDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private AclAddressPattern addressPattern = new AclAddressPattern();

    /**
     * The network pattern must capture four octets in groups 1 to 4 and the prefix length in group
     * 5. Both okButtonActionPerformed and getValidIpv4Address read those groups.
     */
    private Pattern ipPattern = addressPattern.getIpPattern();
    private Pattern networkPattern = addressPattern.getNetworkPattern();

    /**
     * The command list that receives the new rule, either by replacement or by appending.
     */
    private final AclModel aclModel;
    /**
     * Null when adding. When editing, this rule's index in the model's commands is the slot that
     * gets replaced.
     */
    private final AclRule sourceRule;
    /**
     * When true, the built rule is appended even though sourceRule is set, so the original stays
     * as it was.
     */
    private final boolean isCopy;

    /**
     * Both groups are filled in initRadioGroups. The radios do not exist until initComponents has
     * run.
     */
    private ButtonGroup actionGroup = new ButtonGroup();
    private ButtonGroup sourceAddressGroup = new ButtonGroup();

    /**
     * Set only by the edit constructor. It is true when the given rule loaded into the controls
     * and false when loading threw IllegalArgumentException.
     */
    private boolean ready;

    private JButton cancelButton;
    private JRadioButton denyRadio;
    private JButton okButton;
    private JRadioButton permitRadio;
    private JRadioButton sourceAddressRadio;
    private JTextField sourceAddressText;
    private JRadioButton sourceAnyRadio;
    private JLabel sourceExampleAddressLabel;
    private JPanel sourcePanel;
    private JCheckBox logCheckbox;

    public AddStandardRuleDialog(JDialog dlg, AclModel aclModel) {
        super(dlg);
        setTitle("Add Standard Rule Entry for " + aclModel.getAcl().getId());

        // initComponents must run before initRadioGroups, because the groups take the radio fields
        // and those are null until they are created.
        initComponents();

        initRadioGroups();

        this.aclModel = aclModel;
        this.sourceRule = null;


        permitRadio.setSelected(true);
        // Selecting the any radio fires its item listener, which disables the address text field.
        // A new rule therefore starts with the field greyed out.
        sourceAnyRadio.setSelected(true);

        isCopy = false;
    }

    public AddStandardRuleDialog(JDialog dlg, AclModel aclModel, AclRule entry, boolean isCopy) {
        super(dlg);

        // The title is set after the components are built. The title text uses the constructor's
        // aclModel argument, not the field.
        initComponents();

        initRadioGroups();

        setTitle("Edit Standard Rule Entry for " + aclModel.getAcl().getId());
        this.aclModel = aclModel;
        this.sourceRule = entry;
        this.isCopy = isCopy;
        // Loading the rule fills the radios, text and log checkbox. An IllegalArgumentException
        // raised while loading is shown to the user instead of being thrown from the constructor.
        try {
            loadStandardAcl(entry);
            ready = true;
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            ready = false;
        }
    }

    public boolean isReady() {
        return ready;
    }

    private void initRadioGroups() {
        actionGroup.add(permitRadio);
        actionGroup.add(denyRadio);
        sourceAddressGroup.add(sourceAnyRadio);
        sourceAddressGroup.add(sourceAddressRadio);
    }

    private void initComponents() {

        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        permitRadio = new javax.swing.JRadioButton();
        denyRadio = new javax.swing.JRadioButton();
        sourcePanel = new javax.swing.JPanel();
        sourceAnyRadio = new javax.swing.JRadioButton();
        sourceAddressRadio = new javax.swing.JRadioButton();
        sourceAddressText = new javax.swing.JTextField();
        sourceExampleAddressLabel = new javax.swing.JLabel();
        logCheckbox = new JCheckBox();

        // Closing the window disposes it, while the Cancel and OK paths only hide it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        setResizable(false);

        logCheckbox.setText("Log Rule");

        okButton.setText("OK");
        // Each listener hands the event to a private handler method, so behaviour lives outside
        // this layout code.
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        permitRadio.setText("permit");
        permitRadio.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                permitRadioItemStateChanged(evt);
            }
        });

        denyRadio.setText("deny");
        denyRadio.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                denyRadioItemStateChanged(evt);
            }
        });

        sourcePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Source"));

        sourceAnyRadio.setText("any");
        sourceAnyRadio.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                sourceAnyRadioItemStateChanged(evt);
            }
        });

        sourceAddressRadio.setText("by Network or IP");
        sourceAddressRadio.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                sourceAddressRadioItemStateChanged(evt);
            }
        });

        // This is only a format hint for the text field. Input is actually checked by the patterns
        // and Ipv4Address.parse.
        sourceExampleAddressLabel.setText("e.g 192.168.1.0/24 or 192.168.1.19");

        // Puts the any radio on the left. To its right, the address radio sits with a text field
        // 156 px wide, and the example label is indented 21 px below them.
        javax.swing.GroupLayout sourcePanelLayout = new javax.swing.GroupLayout(sourcePanel);
        sourcePanel.setLayout(sourcePanelLayout);
        sourcePanelLayout.setHorizontalGroup(
                sourcePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(sourcePanelLayout.createSequentialGroup()
                                .addComponent(sourceAnyRadio)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(sourcePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(sourcePanelLayout.createSequentialGroup()
                                                .addGap(21, 21, 21)
                                                .addComponent(sourceExampleAddressLabel))
                                        .addGroup(sourcePanelLayout.createSequentialGroup()
                                                .addComponent(sourceAddressRadio)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(sourceAddressText, javax.swing.GroupLayout.PREFERRED_SIZE, 156, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap(18, Short.MAX_VALUE))
        );
        sourcePanelLayout.setVerticalGroup(
                sourcePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(sourcePanelLayout.createSequentialGroup()
                                .addGroup(sourcePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(sourceAnyRadio)
                                        .addComponent(sourceAddressRadio)
                                        .addComponent(sourceAddressText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(sourceExampleAddressLabel)
                                .addContainerGap())
        );

        // Stacks the permit and deny row, the source panel and the log checkbox. OK sits
        // right-aligned under the panel's column, with Cancel beside it.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(permitRadio)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(denyRadio))
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                        .addComponent(sourcePanel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(okButton))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(cancelButton))
                                        .addComponent(logCheckbox))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(denyRadio)
                                        .addComponent(permitRadio))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(sourcePanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(logCheckbox)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(cancelButton)
                                        .addComponent(okButton))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );



    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        // For a dialog, getRoot resolves to the dialog window itself. It is hidden, not disposed,
        // and the model is left untouched.
        SwingUtilities.getRoot(this).setVisible(false);
    }

    private void okButtonActionPerformed(ActionEvent evt) {

        String errorMessage = "";

        // A checked box becomes LogType.LOG and an unchecked one becomes null. loadStandardAcl
        // reads that null back as unchecked.
        AclRule.LogType logType = logCheckbox.isSelected() ? AclRule.LogType.LOG : null;
        if (sourceAnyRadio.isSelected()) {
            // The any choice uses the no-argument Ipv4WildcardAddress. Every field of the rule
            // except the action, source and log type is null.
            AclRule rule = new AclRule(permitRadio.isSelected(),
                    new Ipv4WildcardAddress(), null, null, null, null, null, null, logType, null, null, null, null);

            // When editing, the rule replaces the original at its index in the model's commands.
            // For a new rule or a copy, it is appended.
            if (sourceRule != null && !isCopy) {

                aclModel.replaceCommand(aclModel.getCommands().indexOf(sourceRule), rule);
            } else {
                aclModel.addCommand(rule);
            }
        } else if (sourceAddressRadio.isSelected()) {

            // Text is trimmed first, so surrounding spaces neither break the pattern match nor the
            // parse.
            String sourceString = sourceAddressText.getText().trim();
            // Null here means the text was empty or the address could not be parsed. That case
            // falls through to the "valid Source IP" message.
            Ipv4Address sourceAddress = getValidIpv4Address(sourceString);
            if (sourceAddress != null) {

                // Both matchers run on the same text. The network form is tested first because
                // only it carries a prefix length in group 5.
                Matcher networkMatcher = networkPattern.matcher(sourceString);
                Matcher ipMatcher = ipPattern.matcher(sourceString);

                if (networkMatcher.matches()) {
                    int mask = Integer.parseInt(networkMatcher.group(5));
                    if (mask >= 0 && mask <= 32) {
                        try {
                            // If building the subnet throws IllegalArgumentException, the overlap
                            // message is reported and no rule is added.
                            Ipv4Subnet sourceSubnet = new Ipv4Subnet(sourceAddress, mask);
                            AclRule newRule = new AclRule(permitRadio.isSelected(),
                                    new Ipv4WildcardAddress(sourceSubnet),
                                    null, null, null, null, null, null, logType, null, null, null, null);


                            if (null != sourceRule && !isCopy) {
                                aclModel.replaceCommand(aclModel.getCommands().indexOf(sourceRule), newRule);
                            } else {

                                aclModel.addCommand(newRule);
                            }
                        } catch (IllegalArgumentException iae) {
                            errorMessage += "Source Address and Mask should not overlap. \n";
                        }
                    } else {
                        errorMessage += "Invalid Source Address Mask. \n";
                    }
                } else if (ipMatcher.matches()) {

                    // A bare IP becomes a wildcard address built from the formatted address
                    // string. It uses the same replace-or-append choice as the other branches.
                    AclRule newRule = new AclRule(permitRadio.isSelected(),
                            new Ipv4WildcardAddress(sourceAddress.format()),
                            null, null, null, null, null, null, logType, null, null, null, null);

                    if (sourceRule != null && !isCopy) {
                        aclModel.replaceCommand(aclModel.getCommands().indexOf(sourceRule), newRule);
                    } else {
                        aclModel.addCommand(newRule);
                    }
                }
            } else {
                errorMessage += "Please Enter a valid Source IP address. \n";
            }
        }

        // Messages from the branches above are joined with newlines. Any message keeps the dialog
        // open for correction, and no message hides it.
        if (!errorMessage.isEmpty()) {
            JOptionPane.showMessageDialog(this, errorMessage, "Error Creating ACL", JOptionPane.ERROR_MESSAGE);
        } else {
            SwingUtilities.getRoot(this).setVisible(false);
        }
    }


    /**
     * Turns a rule's source into control state. Any selects the any radio. A host address puts its
     * base address in the text field. Any other wildcard is turned into a prefix length by
     * AclUtility and shown as "address /bits".
     */
    private void loadStandardAddressFromAcl(AclRule entry) {

        // Every source control is enabled first, so that the selections made below start from
        // editable controls.
        sourceAnyRadio.setEnabled(true);
        sourceAddressRadio.setEnabled(true);
        sourceAddressText.setEnabled(true);
        sourceExampleAddressLabel.setEnabled(true);

        final Ipv4WildcardAddress sourceWildcardAddress = entry.getSourceAddress();

        if (sourceWildcardAddress.isAnyAddress() || sourceWildcardAddress.isHostAddress()) {
            if (sourceWildcardAddress.isAnyAddress()) {
                sourceAnyRadio.setSelected(true);
            } else {
                sourceAddressRadio.setSelected(true);
                sourceAddressText.setText(sourceWildcardAddress.getBaseAddress().format());
            }
        } else {
            sourceAddressRadio.setSelected(true);
            Ipv4Address sourceAddress = entry.getSourceAddress().getBaseAddress();
            Ipv4Address sourceSubnetMask = entry.getSourceAddress().getWildcardMask();
            int subnetMaskBitCount = AclUtility.getSubnetMaskFromWildCardMask(sourceAddress, sourceSubnetMask);

            String sourceAddressWithMaskText = sourceAddress.format() + " /" + subnetMaskBitCount;
            sourceAddressText.setText(sourceAddressWithMaskText);
        }
    }

    /**
     * Returns the parsed address, or null for null, empty or unparsable text. A network string is
     * cut down to its address part before parsing.
     */
    private Ipv4Address getValidIpv4Address(String s) {
        if (s == null || "".equals(s)) {
            return null;
        }

        Ipv4Address address = null;
        Matcher networkMatcher = networkPattern.matcher(s);

        // strip the mask part so only the address is parsed
        if (networkMatcher.matches()) {
            s = networkMatcher.group(1) + "."
                    + networkMatcher.group(2) + "."
                    + networkMatcher.group(3) + "."
                    + networkMatcher.group(4);
        }

        try {
            address = Ipv4Address.parse(s);
        } catch (ParseException pe) {
            address = null;
        }

        return address;
    }

    private void permitRadioItemStateChanged(ItemEvent evt) {
    }

    private void denyRadioItemStateChanged(ItemEvent evt) {
    }

    /**
     * Only SELECTED events matter here. When the ButtonGroup switches radios, the other radio's
     * DESELECTED event is ignored by both handlers.
     */
    private void sourceAnyRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();

        if (ItemEvent.SELECTED == change) {
            sourceAddressText.setEnabled(false);
        }
    }

    /**
     * Re-enables the address field whenever the address radio becomes selected.
     */
    private void sourceAddressRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();

        if (ItemEvent.SELECTED == change) {
            sourceAddressText.setEnabled(true);
        }
    }

    /**
     * Loads the source address first, then the log checkbox, then the action radio.
     */
    private void loadStandardAcl(AclRule entry) {

        loadStandardAddressFromAcl(entry);

        // This runs after the address is loaded. The text field therefore ends up enabled
        // whichever source radio the load selected, even if the any radio's listener had just
        // disabled it.
        sourceAnyRadio.setEnabled(true);
        sourceAddressRadio.setEnabled(true);
        sourceAddressText.setEnabled(true);
        sourceExampleAddressLabel.setEnabled(true);

        // Any non-null log type checks the box. okButtonActionPerformed only ever writes LOG or
        // null.
        logCheckbox.setSelected(entry.getLogType() != null);

        // Selecting permit or deny through the ButtonGroup clears the other radio.
        if (entry.isPermit()) {
            permitRadio.setSelected(true);
        } else {
            denyRadio.setSelected(true);
        }


    }
}
