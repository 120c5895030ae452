/*
 * Collects options for cloning one IP SLA test several times and turns them into new entries
 * handed to the IpSlaConfigure. The constructor fills the owner, tag and port fields from the
 * original entry and shows only the port rows its type uses. The OK button runs
 * createIpSlaEntries, which asks getValidIds for unused ids and works out each copy's tag and
 * ports, then passes each copy to addIpSla. A document listener on both port fields reruns
 * updateUiComponents, so the OK button's enabled state follows the port text. Pressing OK or
 * Cancel hides the parent dialog.
 */
package com.melritix.lanet.client.ui.ipsla.configure;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DnsIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UdpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

/**
 * Meant to sit inside the JDialog passed as parent; the panel only hides that dialog and never
 * disposes it.
 */
public class CopyTestOptionsPanel extends JPanel {

    /**
     * Dialog that the OK and Cancel handlers hide; set once in the constructor.
     */
    private JDialog parent;
    /**
     * Template for every copy: each new entry starts from setId on it, and its type decides which
     * port rows show and which port setters run.
     */
    private final IpSla originalEntry;
    /**
     * Source of the ids already in use, read by getValidIds, and the target that
     * okButtonActionPerformed adds each new entry to.
     */
    private final IpSlaConfigure ipslaConfigure;

    /**
     * Bounds of the id scan in getValidIds; the loop stops before MAX_ID, so ids from 1 up to
     * MAX_ID minus 1 are tried.
     */
    private static final int MIN_ID = 1;
    private static final int MAX_ID = Integer.MAX_VALUE;
    /**
     * Valid port range for the formatter and for the wrap-around in createIpSlaEntries, which
     * keeps incremented ports between 1 and 65535.
     */
    private static final int MIN_PORT_NUMBER = 1;
    private static final int MAX_PORT_NUMBER = 65535;
    /**
     * Shared by both port fields as their default and display formatter; it must exist before
     * initComponents builds those fields.
     */
    private DefaultFormatterFactory portNumberFormatterFactory;
    /**
     * Supplies the current calendar used for the date tag suffix.
     */
    private final ClientServices clientServices;
    private JButton cancelButton;
    private JSpinner countSpinner;
    private JFormattedTextField destPortField;
    private JSpinner destPortIncrementSpinner;
    private JPanel destPortPanel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JButton okButton;
    private JTextField ownerField;
    private JFormattedTextField sourcePortField;
    private JSpinner sourcePortIncrementSpinner;
    private JPanel sourcePortPanel;
    private JCheckBox tagDateCheckBox;
    private JTextField tagField;
    private JCheckBox tagSequenceCheckBox;
    /**
     * Start value of the sequence suffix; its enabled state follows tagSequenceCheckBox through a
     * change listener.
     */
    private JSpinner tagSequenctStartSpinner;
    // End of variables declaration

    public CopyTestOptionsPanel(JDialog parent, ClientServices clientServices, IpSla originalEntry, IpSlaConfigure ipslaConfigure) {
        this.parent = parent;
        this.clientServices = clientServices;
        this.originalEntry = originalEntry;
        this.ipslaConfigure = ipslaConfigure;

        // Integer formatter limited to the port range. The factory is built before initComponents
        // because both port fields are created with it.
        DefaultFormatter portNumberFormatter = Formatters.getIntegerFormatter(
                MIN_PORT_NUMBER, MAX_PORT_NUMBER, true, false);
        portNumberFormatterFactory = new DefaultFormatterFactory(portNumberFormatter, portNumberFormatter);

        initComponents();

        // Listeners are attached after initComponents because the fields are null before it. Every
        // edit of either port field reruns updateUiComponents.
        destPortField.getDocument().addDocumentListener(new PortFieldDocumentListener());
        sourcePortField.getDocument().addDocumentListener(new PortFieldDocumentListener());

        // Both port rows start hidden, and the switch shows only the rows the entry type has. A
        // type not listed keeps both rows hidden and both ports null.
        sourcePortPanel.setVisible(false);
        destPortPanel.setVisible(false);

        // Owner and tag start as the original's values, so unedited fields carry those values,
        // trimmed, into the copies.
        tagField.setText(originalEntry.getTag());
        ownerField.setText(originalEntry.getOwner());

        // DNS and HTTP have only a source port; JITTER, VIDEO and UDP_ECHO have both ports, read
        // through a cast to the concrete class.
        Integer destPort = null;
        Integer sourcePort = null;
        switch (originalEntry.getType()) {
            case DNS:
                sourcePortPanel.setVisible(true);
                sourcePort = ((DnsIpSla) originalEntry).getSourcePort();
                break;
            case HTTP:
                sourcePortPanel.setVisible(true);
                sourcePort = ((HttpIpSla) originalEntry).getSourcePort();
                break;
            case JITTER:
                destPortPanel.setVisible(true);
                sourcePortPanel.setVisible(true);
                destPort = ((JitterIpSla) originalEntry).getDestPort();
                sourcePort = ((JitterIpSla) originalEntry).getSourcePort();
                break;
            case VIDEO:
                destPortPanel.setVisible(true);
                sourcePortPanel.setVisible(true);
                destPort = ((VideoIpSla) originalEntry).getDestPort();
                sourcePort = ((VideoIpSla) originalEntry).getSourcePort();
                break;
            case UDP_ECHO:
                destPortPanel.setVisible(true);
                sourcePortPanel.setVisible(true);
                destPort = ((UdpEchoIpSla) originalEntry).getDestPort();
                sourcePort = ((UdpEchoIpSla) originalEntry).getSourcePort();
                break;
        }

        // A null port leaves the field empty, which createIpSlaEntries later reads as port 1.
        destPortField.setValue(destPort);
        sourcePortField.setValue(sourcePort);

        // Sets the OK button state from the port fields as filled in above.
        updateUiComponents();
    }

    /**
     * Builds count new entries from the form. Each gets a fresh id, the trimmed owner if it is not
     * empty, the tag with its optional suffixes, and ports that step by the increment spinners.
     * Example: tag web with the sequence option starting at 3, count 2, and destination port 80
     * with increment 5 gives web_3 on port 80 and web_4 on port 85.
     */
    private List<IpSla> createIpSlaEntries() {
        int count = (Integer) countSpinner.getValue();
        String owner = ownerField.getText().trim();
        String tag = tagField.getText().trim();

        int sequence = (Integer) tagSequenctStartSpinner.getValue();
        // The date suffix is added once, before the loop, so every copy shares it and any sequence
        // number comes after it. The tag web becomes web_ followed by the eight-digit yyyyMMdd of
        // the time service's current calendar.
        if (tagDateCheckBox.isSelected()) {
            Calendar calendar = clientServices.getTimeService().getCurrentCalendar();
            DateFormat df = new SimpleDateFormat("yyyyMMdd");
            tag += "_" + df.format(calendar.getTime());
        }

        // An empty port field falls back to 1. The value is used only for types whose switch case
        // sets ports.
        Integer destPort = 1;
        if (!destPortField.getText().trim().isEmpty()) {
            destPort = Integer.parseInt(destPortField.getText());
        }

        Integer sourcePort = 1;
        if (!sourcePortField.getText().trim().isEmpty()) {
            sourcePort = Integer.parseInt(sourcePortField.getText());
        }

        List<IpSla> entries = new ArrayList<IpSla>(count);

        // Ids are the count lowest ones not yet in use. They are all found before any entry is
        // added, so they are distinct from each other.
        int[] newIds = getValidIds(count);
        for (int id : newIds) {
            String myTag = tag;
            // Each copy is built from the result of setId on the original entry, with the new id
            // passed as a decimal string.
            IpSla newIpSla = originalEntry.setId("" + id);

            // An empty owner keeps whatever owner the setId result already has.
            if (!owner.isEmpty()) {
                newIpSla = newIpSla.setOwner(owner);
            }
            // myTag is reset from tag on each pass, so only this copy's sequence number is
            // appended.
            if (tagSequenceCheckBox.isSelected()) {
                myTag += "_" + sequence;
            }

            // A tag that is empty after trimming, with no suffix added, leaves the entry's tag
            // untouched.
            if (!myTag.isEmpty()) {
                newIpSla = newIpSla.setTag(myTag);
            }

            // Same type split as in the constructor. Each setter returns the updated entry, which
            // replaces newIpSla.
            switch (newIpSla.getType()) {
                case DNS:
                    newIpSla = ((DnsIpSla) newIpSla).setSourcePort(sourcePort);
                    break;
                case HTTP:
                    newIpSla = ((HttpIpSla) newIpSla).setSourcePort(sourcePort);
                    break;
                case JITTER:
                    newIpSla = ((JitterIpSla) newIpSla).setDestPort(destPort);
                    newIpSla = ((JitterIpSla) newIpSla).setSourcePort(sourcePort);
                    break;
                case VIDEO:
                    newIpSla = ((VideoIpSla) newIpSla).setDestPort(destPort);
                    newIpSla = ((VideoIpSla) newIpSla).setSourcePort(sourcePort);
                    break;
                case UDP_ECHO:
                    newIpSla = ((UdpEchoIpSla) newIpSla).setDestPort(destPort);
                    newIpSla = ((UdpEchoIpSla) newIpSla).setSourcePort(sourcePort);
                    break;
            }

            // Steps the ports for the next copy and wraps them into 1..65535. With 65530 and
            // increment 10, the sum 65540 becomes (65539 % 65535) + 1 = 5. The default increment
            // of 0 gives every copy the same port.
            destPort = (destPort + (Integer) destPortIncrementSpinner.getValue());
            destPort = (destPort - 1) % MAX_PORT_NUMBER + 1;

            sourcePort = (sourcePort + (Integer) sourcePortIncrementSpinner.getValue());
            sourcePort = (sourcePort - 1) % MAX_PORT_NUMBER + 1;

            // The sequence advances once per copy, whether or not the suffix is used.
            sequence++;

            entries.add(newIpSla);
        }

        return entries;
    }

    /**
     * Scans ids upward from MIN_ID and keeps each one whose decimal string is not in
     * ipslaConfigure's id set, stopping once count ids are found. Example: with ids 1, 2 and 4 in
     * use and count 2, the result is 3 and 5.
     */
    private int[] getValidIds(int count) {
        int[] ids = new int[count];

        int index = 0;
        for (int i = MIN_ID; i < MAX_ID; i++) {
            if (!ipslaConfigure.getIpSlaIds().contains(Integer.toString(i))) {
                ids[index] = i;
                index++;
            }
            // The check comes after the store, so the loop ends right after the count-th free id
            // is recorded.
            if (index == count) {
                break;
            }
        }
        return ids;
    }

    /**
     * Only a VIDEO original gates the OK button: the button is enabled only while both port fields
     * hold some text. For every other type, this leaves the button's enabled state unchanged.
     */
    private void updateUiComponents() {
        if (originalEntry.getType() == IpSla.Type.VIDEO) {
            if (destPortPanel.isVisible() && sourcePortPanel.isVisible()) {
                okButton.setEnabled(destPortField.getDocument().getLength() != 0 &&
                        sourcePortField.getDocument().getLength() != 0);
            }
        }
    }

    /**
     * Creates the widgets and sets spinner ranges and listeners. It lays out the rows top to
     * bottom: count, owner, the tag box, the destination port row, the source port row, then OK
     * and Cancel at the right.
     */
    private void initComponents() {

        jLabel1 = new JLabel();
        countSpinner = new JSpinner();
        jLabel2 = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();
        ownerField = new JTextField();
        destPortPanel = new JPanel();
        jLabel6 = new JLabel();
        // Both port fields use the shared factory, which is limited to the port range.
        destPortField = new JFormattedTextField(portNumberFormatterFactory);
        jLabel8 = new JLabel();
        destPortIncrementSpinner = new JSpinner();
        sourcePortPanel = new JPanel();
        jLabel7 = new JLabel();
        sourcePortField = new JFormattedTextField(portNumberFormatterFactory);
        jLabel9 = new JLabel();
        sourcePortIncrementSpinner = new JSpinner();
        jPanel1 = new JPanel();
        tagField = new JTextField();
        tagDateCheckBox = new JCheckBox();
        tagSequenceCheckBox = new JCheckBox();
        tagSequenctStartSpinner = new JSpinner();

        jLabel1.setText("Number of new test to create");

        // Count runs from 1 to 10 and starts at 1; createIpSlaEntries casts its value to Integer.
        countSpinner.setModel(new SpinnerNumberModel(1, 1, 10, 1));

        jLabel2.setText("Owner");

        okButton.setText("OK");
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jLabel6.setText("Destination port");

        jLabel8.setText("increment by");

        // Increment runs from 0 to 1000; 0 keeps the port the same across copies.
        destPortIncrementSpinner.setModel(new SpinnerNumberModel(0, 0, 1000, 1));

        GroupLayout destPortPanelLayout = new GroupLayout(destPortPanel);
        destPortPanel.setLayout(destPortPanelLayout);
        destPortPanelLayout.setHorizontalGroup(
                destPortPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(destPortPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(destPortField, GroupLayout.DEFAULT_SIZE, 99, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel8)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(destPortIncrementSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap()));
        destPortPanelLayout.setVerticalGroup(
                destPortPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(destPortPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel6)
                .addComponent(destPortField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(destPortIncrementSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jLabel8)));

        sourcePortPanel.setEnabled(false);

        jLabel7.setText("Source port");
        jLabel7.setMaximumSize(new Dimension(90, 16));
        jLabel7.setMinimumSize(new Dimension(90, 16));
        jLabel7.setPreferredSize(new Dimension(90, 16));

        jLabel9.setText("increment by");

        sourcePortIncrementSpinner.setModel(new SpinnerNumberModel(0, 0, 1000, 1));

        GroupLayout sourcePortPanelLayout = new GroupLayout(sourcePortPanel);
        sourcePortPanel.setLayout(sourcePortPanelLayout);
        sourcePortPanelLayout.setHorizontalGroup(
                sourcePortPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(sourcePortPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sourcePortField, GroupLayout.DEFAULT_SIZE, 99, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel9)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(sourcePortIncrementSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap()));
        sourcePortPanelLayout.setVerticalGroup(
                sourcePortPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(sourcePortPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(sourcePortField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(sourcePortIncrementSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jLabel9)));

        jPanel1.setBorder(BorderFactory.createTitledBorder(null, "Tag", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 13), new Color(0, 0, 0))); // NOI18N

        tagDateCheckBox.setText(" + _Date (yyyymmdd)");

        tagSequenceCheckBox.setText(" + _Sequence number starting at");
        // Keeps the sequence start spinner enabled only while the box is selected, updated on
        // every state change.
        tagSequenceCheckBox.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent evt) {
                tagSequenceCheckBoxStateChanged(evt);
            }
        });

        // Sequence start has a minimum of 0 and no maximum, since the upper bound is null.
        tagSequenctStartSpinner.setModel(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(22, 22, 22)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(tagSequenceCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(tagSequenctStartSpinner, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE))
                .addComponent(tagDateCheckBox)))
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tagField, GroupLayout.DEFAULT_SIZE, 345, Short.MAX_VALUE)))
                .addContainerGap()));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(tagField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(tagDateCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(tagSequenceCheckBox)
                .addComponent(tagSequenctStartSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(countSpinner, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE))
                .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 49, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(ownerField, GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE)))
                .addContainerGap())
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(270, Short.MAX_VALUE)
                .addComponent(okButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton)
                .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
                .addComponent(sourcePortPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(destPortPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel1)
                .addComponent(countSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel2)
                .addComponent(ownerField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(destPortPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sourcePortPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(16, 16, 16)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(okButton)
                .addComponent(cancelButton))
                .addContainerGap()));
    }

    /**
     * Adds each built entry through ipslaConfigure. A rejected entry's InvalidChangeException is
     * collected, so later entries are still tried. Any collected exceptions are shown together in
     * one message dialog as the list's text form. The dialog is then hidden whether or not some
     * entries failed.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        List<InvalidChangeException> exceptions = new ArrayList<InvalidChangeException>();
        for (IpSla entry : createIpSlaEntries()) {
            try {
                ipslaConfigure.addIpSla(this, entry);
            } catch (InvalidChangeException ice) {
                exceptions.add(ice);
            }
        }
        if (!exceptions.isEmpty()) {
            JOptionPane.showMessageDialog(this, exceptions);
        }
        parent.setVisible(false);
    }

    /**
     * Hides the parent dialog without building or adding any entries.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        parent.setVisible(false);
    }

    private void tagSequenceCheckBoxStateChanged(ChangeEvent evt) {
        tagSequenctStartSpinner.setEnabled(tagSequenceCheckBox.isSelected());
    }

    /**
     * Runs updateUiComponents on inserts, removals and attribute changes in a port field's
     * document, so the OK button tracks typing.
     */
    class PortFieldDocumentListener implements DocumentListener {

        @Override
        public void changedUpdate(DocumentEvent e) {
            updateUiComponents();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            updateUiComponents();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updateUiComponents();
        }
    }
}
