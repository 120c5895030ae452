/*
 * Swing panel that edits the basic settings of one IP SLA entry, or of a group schedule, for its
 * parent IpSlaEntriesPanel. A fixed Owner/Tag row sits above a CardLayout that holds one card per
 * IpSla.Type, each named by the type's enum name, plus a card for a group schedule form. Every
 * setSelected call throws away all widgets, rebuilds them and then shows the right card.
 * loadDetail copies the entry into the widgets, validateFields collects error messages, and
 * updateModel writes widget values back by reassigning selectedIpsla with each setter's result.
 * Every card except UNKNOWN also gets its own schedule section, whose listeners write schedule
 * changes straight into the parent's IpSlaConfigure.
 */
package com.melritix.lanet.client.ui.ipsla.configure;

import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.spinner.DateSpinner;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;
import com.melritix.commons.ui.swing.CheckBoxBorder;
import com.melritix.commons.ui.swing.PositiveIntegerTextField;
import com.melritix.lanet.client.ui.ipsla.configure.group.IpslaGroupScheduleForm;
import com.melritix.lanet.client.ui.ipsla.configure.group.IpslaGroupScheduleFormFields;
import com.melritix.lanet.client.ui.ipsla.configure.group.IpslaScheduleInfoButtonListener;
import com.melritix.lanet.client.ui.ipsla.configure.group.IpslaScheduleStartTimeOptionRenderer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DhcpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DnsIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FtpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleParams;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UdpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.core.ipsla.IpSlaUtils;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uses parent, selectedIpsla, selectedGroupSchedule, the shared updater listener,
 * HOSTNAME_CIDR_VALIDATOR, isValidPort, setErrorMessages and updatingFormCount. None of them is
 * declared in this class, so they come from the IpSlaSettingsPanel side of the hierarchy.
 */
public class BasicSettingsPanel extends IpSlaSettingsPanel {

    /**
     * Items of the jitter codec combo, in display order. CodecType.UNKNOWN is not among them. For
     * an entry whose codec is UNKNOWN, setSelectedItem on this non-editable combo therefore leaves
     * the current item selected.
     */
    private static JitterIpSla.CodecType CODECTYPES[] = new JitterIpSla.CodecType[] {
            JitterIpSla.CodecType.G711ALAW,
            JitterIpSla.CodecType.G711ULAW,
            JitterIpSla.CodecType.G729A,
            JitterIpSla.CodecType.NONE
    };

    /**
     * One formatter factory is shared by the circuit ID and remote ID fields, with the same
     * inherited formatter for both default and display use. This is an instance field initializer,
     * so it runs before the constructor body and already exists when initComponents builds those
     * two fields.
     */
    private DefaultFormatterFactory dhcpIdFormatterFactory = new DefaultFormatterFactory(dhcpCircuitIdFormatter, dhcpCircuitIdFormatter);
    /**
     * Card name under which setSelected(IpSlaGroupSchedule) adds the group form. It differs from
     * the type-named cards added in initComponents, so showing it never picks an entry card.
     */
    private static final String GROUP_SCHEDULE_CARD = "GroupScheduleCard";

    private final List<String> interfaceNames;
    /**
     * Stays null until a group schedule is selected, and is kept after that. validateFields and
     * updateModel consult it only when no single entry is being edited, so a stale form does not
     * affect entry editing.
     */
    private IpslaGroupScheduleForm groupScheduleForm;

    /**
     * Pattern for the start-time spinner. getStartTimeValue and initStartTimeRow also format and
     * parse with HH:mm:ss, so the spinner text and the stored start-time value share one layout.
     */
    private static final String START_TIME_SPINNER_FORMAT = "HH:mm:ss";
    /**
     * MigLayout constraints that put the date combo in column 3 of row 0 of a schedule section, 50
     * pixels right of the options combo in column 1. The spinner variant below adds a fixed width
     * of 75.
     */
    private static final String START_TIME_COMBO_CELL = "cell 3 0, gapleft 50";
    private static final String START_TIME_SPINNER_CELL = "w 75, cell 3 0, gapleft 50";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds the ECHO card's Address and Interface radios, so selecting one clears the other.
     */
    private ButtonGroup EchoSourceButtonGroup;
    private JPanel commonPanel;
    private JTextField customTrafficProfileField;
    private JFormattedTextField dhcpCircuitIDField;
    private JFormattedTextField dhcpDestIPField;
    private JPanel dhcpPanel;
    private JFormattedTextField dhcpRemoteIDField;
    private JFormattedTextField dhcpSourceIPField;
    private JFormattedTextField dhcpSubnetMaskField;
    private JFormattedTextField dnsDestIPField;
    private JFormattedTextField dnsNameServerField;
    private JPanel dnsPanel;
    private JFormattedTextField dnsSourceIPField;
    private JTextField ftpAddressField;
    private JPanel ftpPanel;
    private JTextField ftpPasswordField;
    private JTextField ftpUrlField;
    private JCheckBox ftpUseDefaultCheckBox;
    private JTextField ftpUserNameField;
    private JTextField httpAddressField;
    private JPanel httpPanel;
    private JTextField httpUrlField;
    private JFormattedTextField icmpEchoDestIPField;
    private JPanel icmpEchoPanel;
    private JSpinner icmpEchoSizeSpinner;
    private JFormattedTextField icmpEchoSourceIPField;
    private JFormattedTextField icmpJitterDestIPField;
    private JPanel icmpJitterPanel;
    private JSpinner icmpJitterPacketsSpinner;
    private JSpinner icmpJitterIntervalSpinner;
    private JFormattedTextField icmpJitterSourceIPField;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel16;
    private JLabel jLabel17;
    private JLabel jLabel18;
    private JLabel jLabel19;
    private JLabel jLabel2;
    private JLabel jLabel20;
    private JLabel jLabel21;
    private JLabel jLabel22;
    private JLabel jLabel23;
    private JLabel jLabel24;
    private JLabel jLabel25;
    private JLabel jLabel26;
    private JLabel jLabel27;
    private JLabel jLabel28;
    private JLabel jLabel29;
    private JLabel jLabel3;
    private JLabel jLabel30;
    private JLabel jLabel31;
    private JLabel jLabel32;
    private JLabel jLabel33;
    private JLabel jLabel35;
    private JLabel jLabel36;
    private JLabel jLabel37;
    private JLabel jLabel4;
    private JLabel jLabel41;
    private JLabel jLabel42;
    private JLabel jLabel44;
    private JLabel jLabel45;
    private JLabel jLabel46;
    private JLabel jLabel47;
    private JLabel jLabel48;
    private JLabel jLabel49;
    private JLabel jLabel5;
    private JLabel jLabel50;
    private JLabel jLabel51;
    private JLabel jLabel52;
    private JLabel jLabel53;
    private JLabel jLabel54;
    private JLabel jLabel55;
    private JLabel jLabel56;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel12;
    private JPanel jPanel2;
    private JLabel jLabel57;
    private JLabel jLabel58;
    private JLabel jLabel59;
    private JLabel jLabel60;
    private JLabel jLabel61;
    private JLabel jLabel62;
    private JScrollPane jScrollPane1;
    private JSpinner jitterAdvFactorSpinner;
    private JComboBox jitterCodecCombo;
    private JFormattedTextField jitterDestIPField;
    private JTextField jitterDestPortField;
    private JSpinner jitterIntervalSpinner;
    private JSpinner jitterPacketsSpinner;
    private JPanel jitterPanel;
    private JSpinner jitterSizeSpinner;
    private JFormattedTextField jitterSourceIPField;
    private JTextField ownerField;
    private JFormattedTextField pathEchoDestIPField;
    private JPanel pathEchoPanel;
    private JSpinner pathEchoSizeSpinner;
    private JFormattedTextField pathEchoSourceIPField;
    private JFormattedTextField pathJitterDestIPField;
    private JSpinner pathJitterPacketSpinner;
    private JPanel pathJitterPanel;
    private JSpinner pathJitterSizeSpinner;
    private JFormattedTextField pathJitterSourceIPField;
    private JRadioButton sourceAddressRadio;
    private JComboBox sourceInterfaceCombo;
    private JRadioButton sourceInterfaceRadio;
    private JTextField tagField;
    private JPanel testPanel;
    private JFormattedTextField udpEchoDestIPField;
    private JTextField udpEchoDestPortField;
    private JPanel udpEchoPanel;
    private JSpinner udpEchoSizeSpinner;
    private JFormattedTextField udpEchoSourceIPField;
    private JPanel unknownPanel;
    private JTextArea unknownTestTextArea;
    private JFormattedTextField videoDestIPField;
    private JTextField videoDestPortField;
    private JPanel videoPanel;
    private JComboBox videoProfileCombo;
    private JFormattedTextField videoSourceIPField;
    private JTextField videoSourcePortField;

    /**
     * If selectedIpsla is still null when this runs, each schedule section holds only its info
     * button until setSelected rebuilds the panel.
     */
    public BasicSettingsPanel(IpSlaEntriesPanel parent, List<String> interfaceNames) {
        super(parent);
        this.interfaceNames = interfaceNames;
        initIpslaComponents();
    }

    private void initIpslaComponents() {
        initComponents();
        sourceInterfaceCombo.addItem("<none>");
        for (String interfaceName : interfaceNames) {
            sourceInterfaceCombo.addItem(interfaceName);
        }
        setupComponents();
    }

    /**
     * Wires the shared updater into the common fields and into each editable widget of every card:
     * as DocumentListener for text, ChangeListener for spinners and radios, and ItemListener for
     * combos. The FTP user, password and address fields and the HTTP address field get urlUpdater
     * instead, which rebuilds the URL field. The URL fields themselves carry updater, so an edit
     * to any URL part reaches updater through the rebuilt URL.
     */
    private void setupComponents() {
        UrlUpdater urlUpdater = new UrlUpdater();

        ownerField.getDocument().addDocumentListener(updater);
        tagField.getDocument().addDocumentListener(updater);

        dhcpDestIPField.getDocument().addDocumentListener(updater);
        dhcpSourceIPField.getDocument().addDocumentListener(updater);
        dhcpCircuitIDField.getDocument().addDocumentListener(updater);
        dhcpRemoteIDField.getDocument().addDocumentListener(updater);
        dhcpSubnetMaskField.getDocument().addDocumentListener(updater);

        dnsDestIPField.getDocument().addDocumentListener(updater);
        dnsNameServerField.getDocument().addDocumentListener(updater);
        dnsSourceIPField.getDocument().addDocumentListener(updater);

        ftpUserNameField.getDocument().addDocumentListener(urlUpdater);
        ftpPasswordField.getDocument().addDocumentListener(urlUpdater);
        ftpAddressField.getDocument().addDocumentListener(urlUpdater);
        ftpUrlField.getDocument().addDocumentListener(updater);

        httpAddressField.getDocument().addDocumentListener(urlUpdater);
        httpUrlField.getDocument().addDocumentListener(updater);

        jitterDestIPField.getDocument().addDocumentListener(updater);
        jitterDestPortField.getDocument().addDocumentListener(updater);
        jitterSourceIPField.getDocument().addDocumentListener(updater);

        jitterCodecCombo.addItemListener(updater);
        jitterSizeSpinner.addChangeListener(updater);
        jitterIntervalSpinner.addChangeListener(updater);
        jitterPacketsSpinner.addChangeListener(updater);
        jitterAdvFactorSpinner.addChangeListener(updater);

        icmpJitterDestIPField.getDocument().addDocumentListener(updater);
        icmpJitterSourceIPField.getDocument().addDocumentListener(updater);
        icmpJitterIntervalSpinner.addChangeListener(updater);
        icmpJitterPacketsSpinner.addChangeListener(updater);

        videoDestIPField.getDocument().addDocumentListener(updater);
        videoDestPortField.getDocument().addDocumentListener(updater);
        videoSourceIPField.getDocument().addDocumentListener(updater);
        videoSourcePortField.getDocument().addDocumentListener(updater);
        // Replaces the model that initComponents gave this combo, swapping the plain profile names
        // for each profile's CLI string. Custom stays at index 3, and loadDetail, updateModel and
        // videoProfileComboItemStateChanged all rely on that index. The item listener added in
        // initComponents is on the combo, not the model, so it stays attached.
        videoProfileCombo.setModel(new DefaultComboBoxModel<>(new String[] {
                IpSla.VideoProfile.TELEPRESENCE.getCliConfigString(),
                IpSla.VideoProfile.IPTV.getCliConfigString(),
                IpSla.VideoProfile.IPVSC.getCliConfigString(),
                "Custom"
        }));
        videoProfileCombo.addItemListener(updater);
        customTrafficProfileField.getDocument().addDocumentListener(updater);

        udpEchoDestIPField.getDocument().addDocumentListener(updater);
        udpEchoDestPortField.getDocument().addDocumentListener(updater);
        udpEchoSourceIPField.getDocument().addDocumentListener(updater);
        udpEchoSizeSpinner.addChangeListener(updater);

        icmpEchoDestIPField.getDocument().addDocumentListener(updater);
        // The radios report through ChangeListener, which fires on every button-model change, such
        // as arm and press, not only on selection.
        sourceAddressRadio.addChangeListener(updater);
        sourceInterfaceRadio.addChangeListener(updater);
        icmpEchoSourceIPField.getDocument().addDocumentListener(updater);
        sourceInterfaceCombo.addItemListener(updater);
        icmpEchoSizeSpinner.addChangeListener(updater);

        pathEchoDestIPField.getDocument().addDocumentListener(updater);
        pathEchoSourceIPField.getDocument().addDocumentListener(updater);
        pathEchoSizeSpinner.addChangeListener(updater);

        pathJitterDestIPField.getDocument().addDocumentListener(updater);
        pathJitterSourceIPField.getDocument().addDocumentListener(updater);
        pathJitterSizeSpinner.addChangeListener(updater);
        pathJitterPacketSpinner.addChangeListener(updater);
    }

    /**
     * Rebuilds all widgets for the new entry and shows the card named after its type. The rebuild
     * comes after the superclass call, so the schedule sections created inside initComponents see
     * the selectedIpsla that call leaves. If no card has the type's name, CardLayout keeps showing
     * its current card.
     */
    @Override
    public void setSelected(IpSla entry) {
        super.setSelected(entry);

        // removeAll takes the previous entry's widgets, and the listeners attached to them, off
        // the panel before fresh ones are added. Without it a second common row and card panel
        // would be stacked into the same BorderLayout.
        removeAll();
        initIpslaComponents();

        CardLayout card = (CardLayout)testPanel.getLayout();
        card.show(testPanel, entry.getType().name());
    }

    @Override
    public void setSelected(IpSlaGroupSchedule groupSchedule) {
        super.setSelected(groupSchedule);

        // Each call builds a new form for this group schedule. validateFields and updateModel use
        // it whenever no single entry is being edited. The cards are rebuilt first, so the card
        // panel holds only this form under the group schedule card name.
        removeAll();
        initIpslaComponents();
        groupScheduleForm = new IpslaGroupScheduleForm(groupSchedule, parent.getIpslaConfigure(), false);
        groupScheduleForm.setFormObserver(updater);
        groupScheduleForm.init();
        groupScheduleForm.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(new EtchedBorder(), "Group Schedule", TitledBorder.LEADING, TitledBorder.ABOVE_TOP),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)
        ));
        // DefaultOverlayable floats the info button over the form's north-east corner instead of
        // giving it layout space. The popup comes from the form itself, not from this class's
        // createScheduleInfoPopup.
        DefaultOverlayable overlayable = new DefaultOverlayable(groupScheduleForm);
        JButton infoButton = new JideButton(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/ipsla_schedule_info.png"));
        JidePopup infoPopup = groupScheduleForm.createScheduleInfoPopup();
        infoButton.addActionListener(new IpslaScheduleInfoButtonListener(infoPopup));
        overlayable.addOverlayComponent(infoButton, SwingConstants.NORTH_EAST);
        // The group form joins the freshly rebuilt typed cards as one more card, and the lines
        // below show it.
        testPanel.add(overlayable, GROUP_SCHEDULE_CARD);

        CardLayout card = (CardLayout)testPanel.getLayout();
        card.show(testPanel, GROUP_SCHEDULE_CARD);
    }

    @Override
    protected void loadDetail() {
        // Common Fields
        ownerField.setText(selectedIpsla.getOwner() == null ? "" : selectedIpsla.getOwner());
        tagField.setText(selectedIpsla.getTag() == null ? "" : selectedIpsla.getTag());

        IpSla.Type type = selectedIpsla.getType();
        // UNKNOWN entries are only shown as raw text, so their owner and tag become read-only as
        // well.
        ownerField.setEditable(type != IpSla.Type.UNKNOWN);
        tagField.setEditable(type != IpSla.Type.UNKNOWN);

        switch (type) {
            case DHCP: {
                DhcpIpSla dhcp = (DhcpIpSla) selectedIpsla;
                dhcpDestIPField.setText(dhcp.getDestAddress() == null ? "" : dhcp.getDestAddress());
                if (dhcp.getSourceAddress() == null || dhcp.getSourceAddress().equals("0.0.0.0")) {
                    dhcpSourceIPField.setText("");
                }
                else {
                    dhcpSourceIPField.setText(dhcp.getSourceAddress());
                }
                // The IDs go through setValue rather than setText, so the shared formatter turns
                // the model value into the displayed text.
                dhcpCircuitIDField.setValue(dhcp.getCircuitId());
                dhcpRemoteIDField.setValue(dhcp.getRemoteId());
                if (dhcp.getSubnetMask() == null || dhcp.getSubnetMask().equals("0.0.0.0")) {
                    dhcpSubnetMaskField.setText("");
                }
                else {
                    dhcpSubnetMaskField.setText(dhcp.getSubnetMask());
                }
                break;
            }
            case DNS: {
                DnsIpSla dns = (DnsIpSla) selectedIpsla;
                if (dns.getSourceAddress() == null || "0.0.0.0".equals(dns.getSourceAddress())) {
                    dnsSourceIPField.setText("");
                }
                else {
                    dnsSourceIPField.setText(dns.getSourceAddress());
                }

                dnsDestIPField.setText(dns.getDestAddress());
                dnsNameServerField.setText(dns.getNameServerAddress());
                break;
            }
            case ECHO: {
                IcmpEchoIpSla icmpEcho = (IcmpEchoIpSla) selectedIpsla;
                icmpEchoDestIPField.setText(icmpEcho.getDestAddress());

                String sourceInterName = icmpEcho.getSourceInterfaceName();
                if (sourceInterName != null) {
                    sourceInterfaceRadio.setSelected(true);
                    sourceInterfaceCombo.setSelectedItem(sourceInterName);
                }
                else {
                    sourceInterfaceCombo.setSelectedIndex(0);
                    sourceAddressRadio.setSelected(true);
                    sourceInterfaceCombo.setEnabled(false);

                    if (icmpEcho.getSourceAddress() == null || icmpEcho.getSourceAddress().equals("0.0.0.0")) {
                        icmpEchoSourceIPField.setText("");
                    }
                    else {
                        icmpEchoSourceIPField.setText(icmpEcho.getSourceAddress());
                    }
                }

                icmpEchoSizeSpinner.setValue(icmpEcho.getSize());
                break;
            }

            case FTP:
                FtpIpSla ftp = (FtpIpSla) selectedIpsla;
                // UrlString splits the stored destination URL into user, password, default-login
                // flag and address. Each set below fires a URL listener, so ftpUrlField is rebuilt
                // from these parts before updateModel reads it. Setting the checkbox also enables
                // or disables the credential fields through its change listener.
                UrlString url = new UrlString(ftp.getDestAddress());

                ftpUserNameField.setText(url.getUsername());
                ftpPasswordField.setText(url.getPassword());
                ftpUseDefaultCheckBox.setSelected(url.isUseDefaultLogin());
                ftpAddressField.setText(url.getAddress());
                break;
            case HTTP:
                HttpIpSla http = (HttpIpSla) selectedIpsla;

                // Only the address part is shown. The URL updater then rebuilds httpUrlField from
                // it, and updateModel saves that field.
                url = new UrlString(http.getDestAddress());
                httpAddressField.setText(url.getAddress());
                break;
            case JITTER: {
                JitterIpSla jitter = (JitterIpSla) selectedIpsla;

                jitterDestIPField.setText(jitter.getDestAddress());
                // Ports are shown as plain text. validateFields and updateModel check them with
                // isValidPort.
                jitterDestPortField.setText("" + jitter.getDestPort());
                if (jitter.getSourceAddress() == null || jitter.getSourceAddress().equals("0.0.0.0")) {
                    jitterSourceIPField.setText("");
                }
                else {
                    jitterSourceIPField.setText(jitter.getSourceAddress());
                }

                // Selecting the codec fires jitterCodecComboItemStateChanged, which resets
                // packets, size and interval to that codec's values. The stored values are set
                // after it, so they override the codec values.
                jitterCodecCombo.setSelectedItem(jitter.getCodecType());
                jitterPacketsSpinner.setValue(jitter.getPackets());
                // A missing size shows as 64.
                jitterSizeSpinner.setValue(jitter.getSize() == null ? 64 : jitter.getSize());
                jitterIntervalSpinner.setValue(jitter.getInterval());

                // A null advantage factor leaves the spinner at 0, the initial value of its
                // freshly built model, because the codec handler never sets this spinner.
                if (jitter.getAdvantageFactor() != null) {
                    jitterAdvFactorSpinner.setValue(jitter.getAdvantageFactor());
                }
                break;
            }
            case ICMP_JITTER:
                IcmpJitterIpSla icmpJitterIpSla = (IcmpJitterIpSla) selectedIpsla;

                icmpJitterDestIPField.setText(icmpJitterIpSla.getDestAddress());
                if (icmpJitterIpSla.getSourceAddress() == null || icmpJitterIpSla.getSourceAddress().equals("0.0.0.0")) {
                    icmpJitterSourceIPField.setText("");
                }
                else {
                    icmpJitterSourceIPField.setText(icmpJitterIpSla.getSourceAddress());
                }

                icmpJitterPacketsSpinner.setValue(icmpJitterIpSla.getPackets());
                icmpJitterIntervalSpinner.setValue(icmpJitterIpSla.getInterval());
                break;
            case VIDEO: {
                VideoIpSla video = (VideoIpSla) selectedIpsla;

                videoDestIPField.setText(video.getDestAddress());
                videoDestPortField.setText("" + video.getDestPort());
                videoSourceIPField.setText(video.getSourceAddress());
                videoSourcePortField.setText("" + video.getSourcePort());

                videoProfileCombo.setSelectedIndex(3); // We treat custom as a special case
                // setSelectedItem moves off index 3 only when the profile string equals one of the
                // combo's items. Otherwise Custom stays selected and the block below copies the
                // profile into the custom field, selecting its text.
                videoProfileCombo.setSelectedItem(video.getTrafficProfile());

                if (videoProfileCombo.getSelectedIndex() == 3) {
                    customTrafficProfileField.setText(video.getTrafficProfile());
                    customTrafficProfileField.selectAll();
                }
                break;
            }
            case UDP_ECHO: {
                UdpEchoIpSla udpEcho = (UdpEchoIpSla) selectedIpsla;

                udpEchoDestIPField.setText(udpEcho.getDestAddress());
                udpEchoDestPortField.setText("" + udpEcho.getDestPort());

                if (udpEcho.getSourceAddress() == null || udpEcho.getSourceAddress().equals("0.0.0.0")) {
                    udpEchoSourceIPField.setText("");
                }
                else {
                    udpEchoSourceIPField.setText(udpEcho.getSourceAddress());
                }

                udpEchoSizeSpinner.setValue(udpEcho.getSize());
                break;
            }
            case PATH_ECHO: {
                PathEchoIpSla pathEcho = (PathEchoIpSla) selectedIpsla;

                pathEchoDestIPField.setText(pathEcho.getDestAddress());
                if (pathEcho.getSourceAddress() == null || pathEcho.getSourceAddress().equals("0.0.0.0")) {
                    pathEchoSourceIPField.setText("");
                }
                else {
                    pathEchoSourceIPField.setText(pathEcho.getSourceAddress());
                }

                pathEchoSizeSpinner.setValue(pathEcho.getSize());
                break;
            }
            case PATH_JITTER: {
                PathJitterIpSla pathJitter = (PathJitterIpSla) selectedIpsla;

                pathJitterDestIPField.setText(pathJitter.getDestAddress());
                if (pathJitter.getSourceAddress() == null || pathJitter.getSourceAddress().equals("0.0.0.0")) {
                    pathJitterSourceIPField.setText("");
                }
                else {
                    pathJitterSourceIPField.setText(pathJitter.getSourceAddress());
                }

                pathJitterSizeSpinner.setValue(pathJitter.getSize());
                pathJitterPacketSpinner.setValue(pathJitter.getNumOfPackets());
                break;
            }
            case UNKNOWN:
                // UNKNOWN entries appear verbatim in the read-only text area and have no editable
                // fields.
                unknownTestTextArea.setText(((UnknownIpSla)selectedIpsla).getText());
                break;
        }

        validateFields();
    }

    /**
     * Returns true when there is nothing to report. With an entry selected, messages come from the
     * fields of that type's card. With only a group schedule, they come from the group form's
     * error map. With neither, true is returned and no messages are set. Each message uses the
     * field's component name, so the names set in initComponents are what the user reads. For
     * example, an empty DHCP destination gives "Destination Address is empty."
     */
    @Override
    protected boolean validateFields() {
        if (isEditingIpSla()) {
            List<String> messages = new ArrayList<>();
            IpSla.Type type = selectedIpsla.getType();

            switch (type) {
                case DHCP: {
                    String message = validateHostNameOrIpField(dhcpDestIPField);
                    if (message != null)
                        messages.add(message);
                    // The second argument lets an optional source address stay blank, so only a
                    // non-blank value goes through the validator.
                    message = validateHostNameOrIpField(dhcpSourceIPField, true);
                    if (message != null)
                        messages.add(message);
                    break;
                }
                case DNS: {
                    String message = validateHostNameOrIpField(dnsDestIPField);
                    if (message != null)
                        messages.add(message);
                    message = validateHostNameOrIpField(dnsSourceIPField, true);
                    if (message != null)
                        messages.add(message);
                    message = validateHostNameOrIpField(dnsNameServerField);
                    if (message != null)
                        messages.add(message);
                    break;
                }

                case ECHO: {
                    String message = validateHostNameOrIpField(icmpEchoDestIPField);
                    if (message != null)
                        messages.add(message);
                    message = validateHostNameOrIpField(icmpEchoSourceIPField, true);
                    if (message != null)
                        messages.add(message);
                    break;
                }

                // FTP checks only for empty text, not hostname syntax. Username and password are
                // required only while the default login is off.
                case FTP:
                    if (ftpAddressField.getText().isEmpty())
                        messages.add(ftpAddressField.getName() + " is empty.");

                    if (!ftpUseDefaultCheckBox.isSelected()) {
                        if (ftpUserNameField.getText().isEmpty())
                            messages.add(ftpUserNameField.getName() + " is empty.");
                        if (ftpPasswordField.getText().isEmpty())
                            messages.add(ftpPasswordField.getName() + " is empty.");
                    }
                    break;
                case HTTP:
                    if (httpAddressField.getText().isEmpty())
                        messages.add(httpAddressField.getName() + " is empty.");
                    break;
                case JITTER:
                    String message = validateHostNameOrIpField(jitterDestIPField);
                    if (message != null)
                        messages.add(message);
                    message = validateHostNameOrIpField(jitterSourceIPField, true);
                    if (message != null)
                        messages.add(message);

                    // The port text is checked with the inherited isValidPort, the same check
                    // updateModel applies before parsing.
                    if (!isValidPort(jitterDestPortField.getText()))
                        messages.add("Invalid Jitter Dest Port");
                    break;
                case ICMP_JITTER:
                    message = validateHostNameOrIpField(icmpJitterDestIPField);
                    if (message != null)
                        messages.add(message);
                    message = validateHostNameOrIpField(icmpJitterSourceIPField, true);
                    if (message != null)
                        messages.add(message);
                    break;
                case VIDEO:
                    message = validateHostNameOrIpField(videoDestIPField);
                    if (message != null)
                        messages.add(message);
                    // Unlike the other types, the video source address is required, which matches
                    // its starred label.
                    message = validateHostNameOrIpField(videoSourceIPField);
                    if (message != null)
                        messages.add(message);

                    if (!isValidPort(videoDestPortField.getText()))
                        messages.add("Invalid Video Destination Port");
                    if (!isValidPort(videoSourcePortField.getText()))
                        messages.add("Invalid Video Source Port");
                    break;
                case UDP_ECHO:
                    message = validateHostNameOrIpField(udpEchoDestIPField);
                    if (message != null)
                        messages.add(message);
                    message = validateHostNameOrIpField(udpEchoSourceIPField, true);
                    if (message != null)
                        messages.add(message);

                    if (!isValidPort(udpEchoDestPortField.getText()))
                        messages.add("Invalid UDP Echo Destination Port");
                    break;
                case PATH_ECHO:
                    message = validateHostNameOrIpField(pathEchoDestIPField);
                    if (message != null)
                        messages.add(message);
                    message = validateHostNameOrIpField(pathEchoSourceIPField, true);
                    if (message != null)
                        messages.add(message);
                    break;
                case PATH_JITTER:
                    message = validateHostNameOrIpField(pathJitterDestIPField);
                    if (message != null)
                        messages.add(message);
                    message = validateHostNameOrIpField(pathJitterSourceIPField, true);
                    if (message != null)
                        messages.add(message);
                    break;
            }

            // Messages are handed over in the order the checks ran. UNKNOWN adds none, so it
            // always validates.
            setErrorMessages(messages);
            return messages.isEmpty();
        }

        if (groupScheduleForm != null) {
            // The group form reports errors per form field. Only the message texts are passed on.
            Map<IpslaGroupScheduleFormFields, String> errorMessagesMap = groupScheduleForm.getFormErrors();
            setErrorMessages(new ArrayList<>(errorMessagesMap.values()));
            return errorMessagesMap.isEmpty();
        }

        return true;
    }

    private String validateHostNameOrIpField(JTextField field) {
        return validateHostNameOrIpField(field, false);
    }

    /**
     * Trims the text before both the empty test and the validator, so surrounding spaces are
     * ignored. Returns null when the field passes, otherwise a message built from the field's
     * name. Example: a field named Source Address holding three spaces returns null when
     * allowEmpty is true, and "Source Address is empty." when it is false.
     */
    private String validateHostNameOrIpField(JTextField field, boolean allowEmpty) {
        if (field.getText().trim().isEmpty())
            return allowEmpty ? null : field.getName() + " is empty.";
        return HOSTNAME_CIDR_VALIDATOR.validate(field.getText().trim()) ? null : field.getName() + " is invalid.";
    }

    /**
     * Writes the widgets back into the model. Each setter's result is assigned to selectedIpsla
     * before the next setter runs, so the setters chain on the latest object, and dropping one
     * assignment would lose that change. Empty text becomes null for owner, tag, source addresses
     * and DHCP IDs. A port that fails isValidPort is skipped, so the model keeps its previous port
     * and Integer.valueOf never sees bad text. With only a group schedule selected, the form's
     * current schedule is copied out instead.
     */
    @Override
    protected void updateModel() {
        if (isEditingIpSla()) {
            selectedIpsla = selectedIpsla.setOwner(ownerField.getText().isEmpty() ? null : ownerField.getText());
            selectedIpsla = selectedIpsla.setTag(tagField.getText().isEmpty() ? null : tagField.getText());

            IpSla.Type type = selectedIpsla.getType();
            switch (type) {
                case DHCP: {
                    selectedIpsla = ((DhcpIpSla) selectedIpsla).setDestAddress(dhcpDestIPField.getText());

                    String source = dhcpSourceIPField.getText();
                    if (source != null && !source.isEmpty()) {
                        selectedIpsla = ((DhcpIpSla) selectedIpsla).setSourceAddress(source);
                    }
                    else {
                        selectedIpsla = ((DhcpIpSla) selectedIpsla).setSourceAddress(null);
                    }

                    // Empty circuit or remote ID text clears the value instead of storing an empty
                    // string.
                    String dhcpCircuitId = dhcpCircuitIDField.getText().isEmpty() ? null : dhcpCircuitIDField.getText();
                    selectedIpsla = ((DhcpIpSla) selectedIpsla).setCircuitId(dhcpCircuitId);

                    String dhcpRemoteId = dhcpRemoteIDField.getText().isEmpty() ? null : dhcpRemoteIDField.getText();
                    selectedIpsla = ((DhcpIpSla) selectedIpsla).setRemoteId(dhcpRemoteId);

                    String subnet = dhcpSubnetMaskField.getText();
                    if (subnet != null && !subnet.isEmpty()) {
                        selectedIpsla = ((DhcpIpSla) selectedIpsla).setSubnetMask(subnet);
                    }
                    else {
                        selectedIpsla = ((DhcpIpSla) selectedIpsla).setSubnetMask(null);
                    }
                    break;
                }
                case DNS: {
                    selectedIpsla = ((DnsIpSla) selectedIpsla).setDestAddress(dnsDestIPField.getText());
                    selectedIpsla = ((DnsIpSla) selectedIpsla).setNameServerAddress(dnsNameServerField.getText());

                    String dnsSourceIp = null;
                    String source = dnsSourceIPField.getText();
                    if (source != null && !source.isEmpty()) {
                        dnsSourceIp = source;
                    }
                    selectedIpsla = ((DnsIpSla) selectedIpsla).setSourceAddress(dnsSourceIp);

                    break;
                }
                case ECHO:
                    String icmpEchoDestIp = icmpEchoDestIPField.getText();
                    selectedIpsla = ((IcmpEchoIpSla) selectedIpsla).setDestAddress(icmpEchoDestIp);

                    // Only the chosen kind of source is stored, and the other kind is set to null,
                    // so the saved entry carries either an address or an interface name.
                    if (sourceAddressRadio.isSelected()) {
                        selectedIpsla = ((IcmpEchoIpSla) selectedIpsla).setSourceInterfaceName(null);
                        String source = icmpEchoSourceIPField.getText();
                        selectedIpsla = ((IcmpEchoIpSla) selectedIpsla).setSourceAddress(source.isEmpty() ? null : source);
                    }
                    else {
                        if (sourceInterfaceRadio.isSelected()) {
                            selectedIpsla = ((IcmpEchoIpSla) selectedIpsla).setSourceAddress(null);
                            selectedIpsla = ((IcmpEchoIpSla) selectedIpsla).setSourceInterfaceName(
                                    sourceInterfaceCombo.getSelectedIndex() < 1 ? null : sourceInterfaceCombo.getSelectedItem().toString());
                        }
                    }

                    // Spinner values are Integers because every spinner here uses an integer
                    // SpinnerNumberModel.
                    selectedIpsla = ((IcmpEchoIpSla) selectedIpsla).setSize((Integer) icmpEchoSizeSpinner.getValue());
                    break;
                case FTP: {
                    String ftpUrl = ftpUrlField.getText();
                    // FTP and HTTP save the assembled URL from the read-only-by-use URL field, not
                    // the separate parts, so updateURL must have run after the last part edit.
                    selectedIpsla = ((FtpIpSla) selectedIpsla).setDestAddress(ftpUrl);
                    break;
                }
                case HTTP: {
                    String httpUrl = httpUrlField.getText();

                    selectedIpsla = ((HttpIpSla) selectedIpsla).setDestAddress(httpUrl);
                    break;
                }
                case JITTER: {
                    String jitterDestIp = jitterDestIPField.getText();
                    selectedIpsla = ((JitterIpSla) selectedIpsla).setDestAddress(jitterDestIp);
                    String jitterDestPortValue = jitterDestPortField.getText();
                    if (isValidPort(jitterDestPortValue)) {
                        selectedIpsla = ((JitterIpSla) selectedIpsla).setDestPort(Integer.valueOf(jitterDestPortValue));
                    }

                    String source = jitterSourceIPField.getText();
                    if (source != null && !source.isEmpty()) {
                        selectedIpsla = ((JitterIpSla) selectedIpsla).setSourceAddress(source);
                    }
                    else {
                        selectedIpsla = ((JitterIpSla) selectedIpsla).setSourceAddress(null);
                    }

                    // The combo holds CodecType values, so the selected item casts directly.
                    JitterIpSla.CodecType codecType = (JitterIpSla.CodecType) jitterCodecCombo.getSelectedItem();
                    selectedIpsla = ((JitterIpSla) selectedIpsla).setCodecType(codecType);

                    Integer jitterPackets = (Integer) jitterPacketsSpinner.getValue();
                    Integer jitterSize = (Integer) jitterSizeSpinner.getValue();
                    Integer jitterInterval = (Integer) jitterIntervalSpinner.getValue();
                    Integer jitterAdvantageFactor = null;

                    // An advantage factor is stored only for a real codec. NONE and UNKNOWN save
                    // null, whatever the disabled spinner shows.
                    if (JitterIpSla.CodecType.NONE != codecType && JitterIpSla.CodecType.UNKNOWN != codecType) {
                        jitterAdvantageFactor = (Integer) jitterAdvFactorSpinner.getValue();
                    }

                    selectedIpsla = ((JitterIpSla) selectedIpsla).setPackets(jitterPackets);
                    selectedIpsla = ((JitterIpSla) selectedIpsla).setSize(jitterSize);
                    selectedIpsla = ((JitterIpSla) selectedIpsla).setInterval(jitterInterval);
                    selectedIpsla = ((JitterIpSla) selectedIpsla).setAdvantageFactor(jitterAdvantageFactor);

                    break;
                }
                case ICMP_JITTER: {
                    // ICMP jitter updates a local copy and assigns selectedIpsla once at the end,
                    // instead of casting on each step.
                    IcmpJitterIpSla icmpJitterIpSla = (IcmpJitterIpSla) selectedIpsla;

                    String icmpJitterDestIp = icmpJitterDestIPField.getText();
                    icmpJitterIpSla = icmpJitterIpSla.setDestAddress(icmpJitterDestIp);

                    String source = icmpJitterSourceIPField.getText();

                    Integer packets = (Integer) icmpJitterPacketsSpinner.getValue();
                    Integer interval = (Integer) icmpJitterIntervalSpinner.getValue();

                    if (source != null && !source.isEmpty()) {
                        icmpJitterIpSla = icmpJitterIpSla.setSourceAddress(source);
                    }
                    else {
                        icmpJitterIpSla = icmpJitterIpSla.setSourceAddress(null);
                    }

                    if (packets != null) {
                        icmpJitterIpSla = icmpJitterIpSla.setPackets(packets);
                    }

                    if (interval != null) {
                        icmpJitterIpSla = icmpJitterIpSla.setInterval(interval);
                    }

                    selectedIpsla = icmpJitterIpSla;
                    break;
                }
                case VIDEO: {
                    String videoDestIp = videoDestIPField.getText();
                    selectedIpsla = ((VideoIpSla) selectedIpsla).setDestAddress(videoDestIp);

                    String videoSourceIp = videoSourceIPField.getText();
                    selectedIpsla = ((VideoIpSla) selectedIpsla).setSourceAddress(videoSourceIp);

                    String videoDestPortValue = videoDestPortField.getText();
                    if (isValidPort(videoDestPortValue)) {
                        selectedIpsla = ((VideoIpSla) selectedIpsla).setDestPort(Integer.valueOf(videoDestPortValue));
                    }

                    String videoSourcePortValue = videoSourcePortField.getText();
                    if (isValidPort(videoSourcePortValue)) {
                        selectedIpsla = ((VideoIpSla) selectedIpsla).setSourcePort(Integer.valueOf(videoSourcePortValue));
                    }

                    // Index 3 is Custom, so the free-text field supplies the profile. Any other
                    // index stores the item's text, which after setupComponents is the profile's
                    // CLI string.
                    String trafficProfile = videoProfileCombo.getSelectedIndex() == 3 ? customTrafficProfileField.getText() : videoProfileCombo.getSelectedItem().toString();
                    selectedIpsla = ((VideoIpSla) selectedIpsla).setTrafficProfile(trafficProfile);

                    break;
                }
                case UDP_ECHO: {
                    String udpEchoDestIp = udpEchoDestIPField.getText();
                    selectedIpsla = ((UdpEchoIpSla) selectedIpsla).setDestAddress(udpEchoDestIp);

                    String udpEchoDestPortValue = udpEchoDestPortField.getText();
                    if (isValidPort(udpEchoDestPortValue)) {
                        selectedIpsla = ((UdpEchoIpSla) selectedIpsla).setDestPort(Integer.valueOf(udpEchoDestPortValue));
                    }

                    String source = udpEchoSourceIPField.getText();
                    if (source != null && !source.isEmpty()) {
                        selectedIpsla = ((UdpEchoIpSla) selectedIpsla).setSourceAddress(source);
                    }
                    else {
                        selectedIpsla = ((UdpEchoIpSla) selectedIpsla).setSourceAddress(null);
                    }

                    selectedIpsla = ((UdpEchoIpSla) selectedIpsla).setSize((Integer) udpEchoSizeSpinner.getValue());
                    break;
                }
                case PATH_ECHO: {
                    String pathEchoDestIp = pathEchoDestIPField.getText();
                    selectedIpsla = ((PathEchoIpSla) selectedIpsla).setDestAddress(pathEchoDestIp);

                    String source = pathEchoSourceIPField.getText();
                    if (source != null && !source.isEmpty()) {
                        selectedIpsla = ((PathEchoIpSla) selectedIpsla).setSourceAddress(source);
                    }
                    else {
                        selectedIpsla = ((PathEchoIpSla) selectedIpsla).setSourceAddress(null);
                    }

                    Integer pathEchoSize = (Integer) pathEchoSizeSpinner.getValue();
                    selectedIpsla = ((PathEchoIpSla) selectedIpsla).setSize(pathEchoSize);
                    break;
                }
                case PATH_JITTER: {
                    selectedIpsla = ((PathJitterIpSla) selectedIpsla).setDestAddress(pathJitterDestIPField.getText());

                    String source = pathJitterSourceIPField.getText();
                    if (source != null && !source.isEmpty()) {
                        selectedIpsla = ((PathJitterIpSla) selectedIpsla).setSourceAddress(source);
                    }
                    else {
                        selectedIpsla = ((PathJitterIpSla) selectedIpsla).setSourceAddress(null);
                    }

                    Integer pathJitterSize = (Integer) pathJitterSizeSpinner.getValue();
                    selectedIpsla = ((PathJitterIpSla) selectedIpsla).setSize(pathJitterSize);

                    Integer pathJitterPacket = (Integer) pathJitterPacketSpinner.getValue();
                    selectedIpsla = ((PathJitterIpSla) selectedIpsla).setNumOfPackets(pathJitterPacket);
                    break;
                }
                case UNKNOWN:
                    break;
            }
        }
        else if (groupScheduleForm != null) {
            // The group form builds the schedule from its own fields. This panel only takes the
            // result.
            selectedGroupSchedule = groupScheduleForm.getGroupSchedule();
        }
    }

    /**
     * Builds one schedule section tied to the id of selectedIpsla at build time. initComponents
     * calls this once per card except UNKNOWN, so each card has its own independent set of
     * schedule controls. With no selected entry it returns a panel holding only the info button.
     * Every listener added here writes straight into the parent's IpSlaConfigure through
     * updateSchedule or removeSchedule, not through updateModel.
     */
    public JComponent createSchedulePanel() {
        String secondsLabelText = "seconds";

        // Three columns hold the label, the option or checkbox, and the value. Row 0 holds the
        // start time, whose date combo or spinner initStartTimeRow places in column 3.
        MigLayout layout = new MigLayout("fill", "[]20[]5[]", "[]5[]5[]5[]5[]5");
        final JPanel panel = new JPanel(layout);
        if (selectedIpsla != null) {
            final IpSlaConfigure ipslaConfigure = parent.getIpslaConfigure();
            final String ipslaId = selectedIpsla.getId();

            // The date combo shows hour, minute, second, month and day but no year, and cannot be
            // typed into. Its earliest pickable date is the moment this section is built.
            final DateComboBox startTimeDateComboBox = new DateComboBox();
            startTimeDateComboBox.setTimeDisplayed(true);
            startTimeDateComboBox.setEditable(false);
            startTimeDateComboBox.setFormat(new SimpleDateFormat("HH:mm:ss MMM dd"));
            startTimeDateComboBox.setTimeFormat("HH:mm:ss");
            startTimeDateComboBox.setHidePopupOnListDataChanged(true);
            startTimeDateComboBox.setShowNoneButton(false);
            Calendar currentCalendar = Calendar.getInstance();
            startTimeDateComboBox.setDate(new Date());
            startTimeDateComboBox.getDateModel().setMinDate(currentCalendar);

            // The spinner is shared by the AT_TIME and AFTER options. getStartTimeValue reads only
            // its time of day.
            final DateSpinner startTimeSpinner = new DateSpinner(START_TIME_SPINNER_FORMAT, Calendar.getInstance().getTime());

            // START_TIME_PENDING is not offered. A pending schedule is instead shown with all
            // controls disabled.
            final JComboBox startTimeOptionsCombo = new JComboBox<>(new IpSlaScheduleParams[] {
                    IpSlaScheduleParams.START_TIME_NOW,
                    IpSlaScheduleParams.START_TIME_AT_DATE,
                    IpSlaScheduleParams.START_TIME_AT_TIME,
                    IpSlaScheduleParams.START_TIME_AFTER});
            // NOW is the initial choice. For a scheduled entry, initStartTimeRow later selects the
            // stored kind.
            startTimeOptionsCombo.setSelectedItem(IpSlaScheduleParams.START_TIME_NOW);

            // Life and age out are typed as positive integers. updateSchedule passes their text
            // through unchanged.
            final JTextField lifeTextField = new PositiveIntegerTextField();
            final JCheckBox lifeCheckBox = new JCheckBox("Forever");
            final JTextField ageOutTextField = new PositiveIntegerTextField();
            final JCheckBox recurringCheckBox = new JCheckBox("Recurring");

            final CheckBoxBorder checkboxBorder = new CheckBoxBorder(panel, "Schedule");
            // These seven controls are enabled and disabled together, through the schedule
            // checkbox border.
            List<JComponent> components = Arrays.asList(
                    startTimeDateComboBox,
                    startTimeSpinner,
                    startTimeOptionsCombo,
                    lifeTextField,
                    lifeCheckBox,
                    ageOutTextField,
                    recurringCheckBox);

            // There are four starting states. If the entry belongs to a group schedule, its own
            // schedule is locked. A pending schedule is shown unticked and disabled. Any other
            // schedule is shown ticked, with its values loaded. No schedule at all is shown
            // unticked and disabled. Values are filled in before any listener is attached, so
            // loading them does not call updateSchedule.
            boolean isScheduled = ipslaConfigure.hasIpSlaSchedule(ipslaId);
            if (ipslaConfigure.hasIpSlaInGroupSchedule(ipslaId)) {
                checkboxBorder.setEnabled(false);
                setComponentsEnabled(components, false);
            }
            else if (isScheduled) {
                IpSlaScheduleEntity scheduleEntity = ipslaConfigure.getIpSlaSchedule(ipslaId);

                checkboxBorder.setEnabled(true);
                if (IpSlaScheduleParams.START_TIME_PENDING.getCliName().equals(scheduleEntity.getStartTime())) {
                    setComponentsEnabled(components, false);
                }
                else {
                    checkboxBorder.setSelected(true);

                    if (scheduleEntity.isLifeForever()) {
                        lifeCheckBox.setSelected(true);
                        lifeTextField.setEnabled(false);
                    }
                    else {
                        lifeTextField.setText(scheduleEntity.getLife());
                    }

                    String ageOut = scheduleEntity.getAgeOut();
                    // getAgeOut must not be null here. An empty age out leaves the field blank,
                    // which the label explains as indefinite.
                    if (!ageOut.isEmpty()) {
                        ageOutTextField.setText(ageOut.toString());
                    }

                    if (scheduleEntity.isRecurring()) {
                        recurringCheckBox.setSelected(true);
                    }
                }
            }
            else {
                setComponentsEnabled(components, false);
            }

            // Ticking the border enables the controls and writes a schedule built from their
            // current values. Unticking disables them and deletes the schedule. Either way the
            // parent is then asked to show the entry again.
            checkboxBorder.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (ItemEvent.SELECTED == e.getStateChange()) {
                        setComponentsEnabled(components, true);
                        updateSchedule(startTimeOptionsCombo, startTimeDateComboBox, startTimeSpinner, lifeCheckBox, lifeTextField, ageOutTextField, recurringCheckBox);
                    }
                    else {
                        setComponentsEnabled(components, false);
                        removeSchedule();
                    }

                    // selectedIpsla is read when the event fires, not captured when the section
                    // was built.
                    if (selectedIpsla != null) {
                        parent.showIpsla(selectedIpsla);
                    }
                }
            });
            panel.setBorder(checkboxBorder);

            JLabel startTimeLabel = new JLabel("Start Time");
            panel.add(startTimeLabel);
            // The start-time row is rebuilt from the stored schedule. Without a schedule, neither
            // the spinner nor the date combo is on the panel until an option is chosen.
            if (isScheduled) {
                IpSlaScheduleEntity scheduleEntity = ipslaConfigure.getIpSlaSchedule(ipslaId);
                initStartTimeRow(scheduleEntity, panel, startTimeOptionsCombo, startTimeDateComboBox, startTimeSpinner);
            }

            startTimeOptionsCombo.setRenderer(new IpslaScheduleStartTimeOptionRenderer());
            // Changing the option first stores a schedule, then reads it back so initStartTimeRow
            // can place the matching value widget: the spinner for AT_TIME and AFTER, the date
            // combo for AT_DATE, and nothing for NOW. revalidate and repaint are needed because
            // components were added to or removed from a visible panel.
            ActionListener startTimeOptionsComboListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    updateSchedule(startTimeOptionsCombo, startTimeDateComboBox, startTimeSpinner, lifeCheckBox, lifeTextField, ageOutTextField, recurringCheckBox);
                    IpSlaScheduleEntity scheduleEntity = ipslaConfigure.getIpSlaSchedule(ipslaId);
                    initStartTimeRow(scheduleEntity, panel, startTimeOptionsCombo, startTimeDateComboBox, startTimeSpinner);
                    revalidate();
                    repaint();
                    parent.repaintTree();
                }
            };
            startTimeOptionsCombo.addActionListener(startTimeOptionsComboListener);
            panel.add(startTimeOptionsCombo, "cell 1 0, w 75, span");

            // Edits to the date or time value resave the schedule at once, and the parent tree is
            // repainted.
            startTimeDateComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    updateSchedule(startTimeOptionsCombo, startTimeDateComboBox, startTimeSpinner, lifeCheckBox, lifeTextField, ageOutTextField, recurringCheckBox);
                    parent.repaintTree();
                }
            });

            startTimeSpinner.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    updateSchedule(startTimeOptionsCombo, startTimeDateComboBox, startTimeSpinner, lifeCheckBox, lifeTextField, ageOutTextField, recurringCheckBox);
                    parent.repaintTree();
                }
            });

            JLabel lifeLabel = new JLabel("Life");
            panel.add(lifeLabel);
            panel.add(lifeCheckBox);
            panel.add(lifeTextField, "w 75, cell 2 1, split 2, span");
            // The range is label text only. The field accepts any positive integer.
            panel.add(new JLabel("(1-2,147,483,647 " + secondsLabelText + ")"), "span");

            // Forever disables the seconds field, and updateSchedule then stores the word forever
            // instead of the field's text.
            lifeCheckBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        lifeTextField.setEnabled(false);
                    }
                    else {
                        lifeTextField.setEnabled(true);
                    }
                    updateSchedule(startTimeOptionsCombo, startTimeDateComboBox, startTimeSpinner, lifeCheckBox, lifeTextField, ageOutTextField, recurringCheckBox);
                }
            });

            // Every insert or removal resaves the schedule, so typing a number writes one schedule
            // per keystroke.
            lifeTextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(DocumentEvent e) {
                    update();
                }
                @Override
                public void insertUpdate(DocumentEvent e) {
                    update();
                }
                @Override
                public void changedUpdate(DocumentEvent e) {
                    update();
                }

                private void update() {
                    updateSchedule(startTimeOptionsCombo, startTimeDateComboBox, startTimeSpinner, lifeCheckBox, lifeTextField, ageOutTextField, recurringCheckBox);
                }
            });

            JLabel ageOutLabel = new JLabel("Age Out");
            panel.add(ageOutLabel);
            panel.add(ageOutTextField, "w 75, split 2, span");
            panel.add(new JLabel("(1-2,073,600 " + secondsLabelText + ". Blank for indefinite)"));

            // Age out follows the same per-keystroke resave, and a blank field is stored as an
            // empty string.
            ageOutTextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(DocumentEvent e) {
                    updateSchedule(startTimeOptionsCombo, startTimeDateComboBox, startTimeSpinner, lifeCheckBox, lifeTextField, ageOutTextField, recurringCheckBox);
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    updateSchedule(startTimeOptionsCombo, startTimeDateComboBox, startTimeSpinner, lifeCheckBox, lifeTextField, ageOutTextField, recurringCheckBox);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    updateSchedule(startTimeOptionsCombo, startTimeDateComboBox, startTimeSpinner, lifeCheckBox, lifeTextField, ageOutTextField, recurringCheckBox);
                }
            });

            panel.add(recurringCheckBox);
            // A recurring schedule removes AT_DATE from the options and locks Forever. The
            // listener below keeps that rule when Recurring is toggled.
            if (isScheduled) {
                IpSlaScheduleEntity scheduleEntity = ipslaConfigure.getIpSlaSchedule(ipslaId);
                if (scheduleEntity.isRecurring()) {
                    lifeCheckBox.setEnabled(false);
                    startTimeOptionsCombo.removeItem(IpSlaScheduleParams.START_TIME_AT_DATE);
                }
            }
            // Ticking Recurring clears and disables Forever and removes AT_DATE. Unticking
            // restores both, reinserting AT_DATE at index 1 so the order NOW, AT_DATE, AT_TIME,
            // AFTER returns. Clearing a ticked Forever fires its own listener first, which enables
            // the life field and saves once before this listener saves again.
            recurringCheckBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        lifeCheckBox.setSelected(false);
                        lifeCheckBox.setEnabled(false);
                        startTimeOptionsCombo.removeItem(IpSlaScheduleParams.START_TIME_AT_DATE);
                    }
                    else {
                        lifeCheckBox.setEnabled(true);
                        startTimeOptionsCombo.insertItemAt(IpSlaScheduleParams.START_TIME_AT_DATE, 1);
                    }
                    updateSchedule(startTimeOptionsCombo, startTimeDateComboBox, startTimeSpinner, lifeCheckBox, lifeTextField, ageOutTextField, recurringCheckBox);
                }
            });
        }

        // The info button is added in every case, with or without a selected entry.
        JButton infoButton = new JideButton(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/ipsla_schedule_info.png"));
        JidePopup infoPopup = createScheduleInfoPopup();

        infoButton.addActionListener(new IpslaScheduleInfoButtonListener(infoPopup));
        panel.add(infoButton, "span, align right");

        return panel;
    }

    /**
     * Builds HTML help for the four schedule settings inside a resizable popup, which the info
     * button opens. The pane's content type is HTML, so <b> and <br> format the text, and the
     * preferred size fixes the popup's initial area.
     */
    private JidePopup createScheduleInfoPopup() {
        JidePopup popup = new JidePopup();
        popup.setResizable(true);

        JTextPane textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setPreferredSize(new Dimension(482, 175));
        String startTimeString = "<b>Start Time</b>: Time when the operation starts collecting information. "
                                     + "You can specify an operation to start immediately or at an absolute start time using hours, "
                                     + "minutes, seconds, day, and month.";
        String lifeString = "<b>Life</b>: Amount of time the operation actively collects information."
                                    + "The operation can be configured to run indefinitely. By default, "
                                    + "the lifetime of an operation is one hour.";
        String ageOutString = "<b>Age Out</b>: Amount of time to keep the operation in memory when it is not actively collecting information. "
                                      + "By default, the operation remains in memory indefinitely.";
        String recurringString = "<b>Recurring</b>: Configures the operation to restart at a certain time every day.";

        textPane.setText(startTimeString + "<br>" + lifeString + "<br>" + ageOutString + "<br>" + recurringString);
        popup.getContentPane().add(textPane);

        return popup;
    }

    /**
     * Turns the chosen option into the start-time string stored in the schedule. PENDING and NOW
     * store their CLI names alone. AFTER stores its CLI name, one space and the spinner's
     * HH:mm:ss. AT_TIME stores just HH:mm:ss. The remaining offered option, AT_DATE, stores the
     * date combo's text in its HH:mm:ss MMM dd format. Example: AFTER with the spinner at 00:05:00
     * gives the AFTER CLI name followed by " 00:05:00". initStartTimeRow parses these same shapes
     * back.
     */
    private String getStartTimeValue(
            JComboBox startTimeOptionsCombo,
            DateComboBox startTimeDateComboBox,
            DateSpinner startTimeSpinner) {
        IpSlaScheduleParams startTimeOptionItem = (IpSlaScheduleParams) startTimeOptionsCombo.getSelectedItem();
        if (startTimeOptionItem == IpSlaScheduleParams.START_TIME_PENDING || startTimeOptionItem == IpSlaScheduleParams.START_TIME_NOW) {
            return startTimeOptionItem.getCliName();
        }
        if (startTimeOptionItem == IpSlaScheduleParams.START_TIME_AFTER) {
            Date startTimeDate = (Date) startTimeSpinner.getValue();
            // A new SimpleDateFormat is made per call, so no formatter instance is shared between
            // calls.
            DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            String startTimeString = dateFormat.format(startTimeDate);
            return startTimeOptionItem.getCliName() + " " + startTimeString;
        }
        if (startTimeOptionItem == IpSlaScheduleParams.START_TIME_AT_TIME) {
            Date startTimeDate = (Date) startTimeSpinner.getValue();
            DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            String startTimeString = dateFormat.format(startTimeDate);
            return startTimeString;
        }

        // The combo's own format is used, so the stored text matches what the combo displays and
        // what initStartTimeRow parses with getFormat.
        Date startTimeDate = startTimeDateComboBox.getDate();
        return startTimeDateComboBox.getFormat().format(startTimeDate);
    }

    /**
     * Builds a complete schedule from all seven controls and stores it under the id of
     * selectedIpsla. An existing schedule is replaced, otherwise a new one is added. Life is the
     * field's text, or the word forever when its checkbox is ticked. Age out is passed as typed,
     * so a blank stays empty. An InvalidChangeException is only logged, so the controls can keep
     * showing values the configuration did not accept.
     */
    private void updateSchedule(
            JComboBox startTimeOptionsCombo,
            DateComboBox startTimeDateComboBox,
            DateSpinner startTimeSpinner,
            JCheckBox lifeCheckBox,
            JTextField lifeTextField,
            JTextField ageOutTextField,
            JCheckBox recurringCheckbox) {
        IpSlaConfigure ipslaConfigure = parent.getIpslaConfigure();
        String ipslaId = selectedIpsla.getId();
        // The entry handed to the schedule is looked up in the configuration by id rather than
        // taken from selectedIpsla.
        IpSla ipsla = ipslaConfigure.getIpSla(ipslaId);
        String life = lifeTextField.getText();
        if (lifeCheckBox.isSelected()) {
            life = "forever";
        }

        String startTimeValue = getStartTimeValue(startTimeOptionsCombo, startTimeDateComboBox, startTimeSpinner);
        IpSlaScheduleEntity schedule = new IpSlaScheduleEntity(
                ipsla,
                startTimeValue,
                life,
                ageOutTextField.getText(),
                recurringCheckbox.isSelected());
        try {
            // Whether to replace or add depends only on whether this id already has a schedule.
            if (ipslaConfigure.hasIpSlaSchedule(ipslaId)) {
                ipslaConfigure.replaceIpSlaSchedule(schedule);
            }
            else {
                ipslaConfigure.addIpSlaSchedule(schedule);
            }
        }
        catch (InvalidChangeException e1) {
            LOGGER.error("Failed to updated ipsla schedule: " + ipslaId);
        }
    }

    /**
     * Deletes the entry's schedule by id. A rejected change is logged and otherwise ignored, so
     * the border can show unticked while the schedule remains.
     */
    private void removeSchedule() {
        IpSlaConfigure ipslaConfigure = parent.getIpslaConfigure();
        String ipslaId = selectedIpsla.getId();
        try {
            ipslaConfigure.removeIpSlaSchedule(ipslaId);
        }
        catch (InvalidChangeException e1) {
            LOGGER.error("Failed to updated ipsla schedule: " + ipslaId);
        }
    }

    private void setComponentsEnabled(List<JComponent> components, boolean isEnabled) {
        for (JComponent component : components) {
            component.setEnabled(isEnabled);
        }
    }

    /**
     * Shows the value widget that fits a stored schedule's start time and selects the matching
     * option. Both value widgets are removed first, so at most one sits in row 0 afterwards. The
     * kind comes from IpSlaUtils.getStartTimeType. A kind outside the five cases handled here
     * throws IllegalArgumentException. A string that does not parse is logged, leaving the row
     * without a value widget.
     */
    private void initStartTimeRow(
            IpSlaScheduleEntity scheduleEntity,
            JPanel schedulePanel,
            JComboBox startTimeOptionsCombo,
            DateComboBox startTimeDateComboBox,
            DateSpinner startTimeSpinner) {
        String startTimeString = scheduleEntity.getStartTime();
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        IpSlaScheduleParams startTimeType = IpSlaUtils.getStartTimeType(scheduleEntity);
        try {
            schedulePanel.remove(startTimeSpinner);
            schedulePanel.remove(startTimeDateComboBox);
            switch (startTimeType) {
                case START_TIME_PENDING:
                    startTimeOptionsCombo.setSelectedItem(IpSlaScheduleParams.START_TIME_PENDING);
                    break;
                case START_TIME_NOW:
                    startTimeOptionsCombo.setSelectedItem(IpSlaScheduleParams.START_TIME_NOW);
                    break;
                case START_TIME_AFTER: {
                    // An AFTER string carries the CLI name, a space and the time, and everything
                    // after the first space is parsed. Example: a value ending in " 00:05:00"
                    // gives 00:05:00. With no space, indexOf returns -1 and the whole string is
                    // parsed.
                    int indexOfTime = startTimeString.indexOf(" ");
                    startTimeString = startTimeString.substring(indexOfTime + 1);

                    Date startTimeDate = dateFormat.parse(startTimeString);
                    startTimeSpinner.setValue(startTimeDate);
                    schedulePanel.add(startTimeSpinner, START_TIME_SPINNER_CELL);
                    startTimeOptionsCombo.setSelectedItem(IpSlaScheduleParams.START_TIME_AFTER);
                    break;
                }
                case START_TIME_AT_TIME: {
                    Date startTimeDate = dateFormat.parse(startTimeString);
                    startTimeSpinner.setValue(startTimeDate);
                    schedulePanel.add(startTimeSpinner, START_TIME_SPINNER_CELL);
                    startTimeOptionsCombo.setSelectedItem(IpSlaScheduleParams.START_TIME_AT_TIME);
                    break;
                }
                case START_TIME_AT_DATE: {
                    // The stored text has no year, so parsing it gives a date in the epoch year.
                    // The calendar below keeps its month, day and time but moves it into the
                    // current year before it reaches the date combo, whose minimum date is now.
                    Date startTimeDate = startTimeDateComboBox.getFormat().parse(startTimeString);

                    Calendar currentCalendar = Calendar.getInstance();
                    Calendar startTimeCalendar = Calendar.getInstance();
                    startTimeCalendar.setTime(startTimeDate);
                    Date adjustedDate = new GregorianCalendar(currentCalendar.get(Calendar.YEAR),
                            startTimeCalendar.get(Calendar.MONTH),
                            startTimeCalendar.get(Calendar.DAY_OF_MONTH),
                            startTimeCalendar.get(Calendar.HOUR_OF_DAY),
                            startTimeCalendar.get(Calendar.MINUTE),
                            startTimeCalendar.get(Calendar.SECOND)).getTime();

                    startTimeDateComboBox.setDate(adjustedDate);
                    schedulePanel.add(startTimeDateComboBox, START_TIME_COMBO_CELL);
                    startTimeOptionsCombo.setSelectedItem(IpSlaScheduleParams.START_TIME_AT_DATE);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported start time: " + startTimeType);
            }
        }
        catch (ParseException e) {
            LOGGER.error("Failed to parse start time date.", e);
        }
    }

    private void updateURL() {
        IpSla.Type type = selectedIpsla.getType();
        switch (type) {
            case FTP: {
                String address = ftpAddressField.getText();
                if (address.startsWith("ftp://")) {
                    address = address.substring(6);
                }

                if (ftpUseDefaultCheckBox.isSelected()) {
                    ftpUrlField.setText("ftp://" + address);
                }
                else {
                    ftpUrlField.setText("ftp://" + ftpUserNameField.getText() + ":" + ftpPasswordField.getText() + "@" + address);
                }
                break;
            }
            case HTTP: {
                String address = httpAddressField.getText();
                if (address.startsWith("http://")) {
                    address = address.substring(7);
                }
                httpUrlField.setText("http://" + address);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Routes every text change in a URL part field to updateURL, so the assembled URL follows each
     * keystroke. updateURL reads selectedIpsla, so these events must come after an entry is
     * selected.
     */
    protected class UrlUpdater implements DocumentListener {
        public void insertUpdate(DocumentEvent e) {
            update();
        }

        public void removeUpdate(DocumentEvent e) {
            update();
        }

        public void changedUpdate(DocumentEvent e) {
            update();
        }

        private void update() {
            updateURL();
        }
    }


    /**
     * Creates every widget and lays out the Owner/Tag row at the top and the card panel in the
     * centre. Each card is added under its IpSla.Type enum name, which setSelected passes to
     * CardLayout.show, so a card name must match its type name exactly. Every card except UNKNOWN
     * ends with its own schedule section. setName values here double as the field names in
     * validation messages. The listeners added here keep dependent widgets in step.
     * setupComponents adds updater later.
     */
    private void initComponents() {

        EchoSourceButtonGroup = new ButtonGroup();
        commonPanel = new JPanel();
        jLabel31 = new JLabel();
        ownerField = new JTextField();
        jLabel35 = new JLabel();
        tagField = new JTextField();
        testPanel = new JPanel();
        dhcpPanel = new JPanel();
        jLabel20 = new JLabel();
        jLabel28 = new JLabel();
        jLabel1 = new JLabel();
        jLabel3 = new JLabel();
        dhcpCircuitIDField = new JFormattedTextField(dhcpIdFormatterFactory);
        jLabel4 = new JLabel();
        dhcpRemoteIDField = new JFormattedTextField(dhcpIdFormatterFactory);
        dhcpDestIPField = new JFormattedTextField();
        dhcpSourceIPField = new JFormattedTextField();
        dhcpSubnetMaskField = new JFormattedTextField();
        dnsPanel = new JPanel();
        jLabel22 = new JLabel();
        jLabel23 = new JLabel();
        jLabel19 = new JLabel();
        dnsDestIPField = new JFormattedTextField();
        dnsSourceIPField = new JFormattedTextField();
        dnsNameServerField = new JFormattedTextField();
        icmpEchoPanel = new JPanel();
        jLabel48 = new JLabel();
        jLabel5 = new JLabel();
        icmpEchoSizeSpinner = new JSpinner();
        jLabel14 = new JLabel();
        jLabel24 = new JLabel();
        icmpEchoDestIPField = new JFormattedTextField();
        icmpEchoSourceIPField = new JFormattedTextField();
        sourceAddressRadio = new JRadioButton();
        sourceInterfaceRadio = new JRadioButton();
        sourceInterfaceCombo = new JComboBox<String>();
        ftpPanel = new JPanel();
        jPanel1 = new JPanel();
        ftpUrlField = new JTextField();
        jLabel32 = new JLabel();
        ftpUserNameField = new JTextField();
        jLabel33 = new JLabel();
        ftpPasswordField = new JTextField();
        ftpUseDefaultCheckBox = new JCheckBox();
        ftpAddressField = new JTextField();
        jLabel36 = new JLabel();
        jLabel29 = new JLabel();
        httpPanel = new JPanel();
        jPanel2 = new JPanel();
        httpUrlField = new JTextField();
        jLabel37 = new JLabel();
        httpAddressField = new JTextField();
        jitterPanel = new JPanel();
        jLabel44 = new JLabel();
        jLabel45 = new JLabel();
        jPanel12 = new JPanel();
        jLabel50 = new JLabel();
        jitterCodecCombo = new JComboBox<JitterIpSla.CodecType>(CODECTYPES);
        jLabel51 = new JLabel();
        jitterPacketsSpinner = new JSpinner();
        jLabel53 = new JLabel();
        jitterIntervalSpinner = new JSpinner();
        jLabel54 = new JLabel();
        jitterAdvFactorSpinner = new JSpinner();
        jLabel2 = new JLabel();
        jLabel6 = new JLabel();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        jLabel12 = new JLabel();
        jitterSizeSpinner = new JSpinner();
        jLabel21 = new JLabel();
        jitterDestIPField = new JFormattedTextField();
        jitterSourceIPField = new JFormattedTextField();
        jitterDestPortField = new JTextField();
        icmpJitterPanel = new JPanel();
        icmpJitterDestIPField = new JFormattedTextField();
        icmpJitterSourceIPField = new JFormattedTextField();
        jLabel57 = new JLabel();
        jLabel58 = new JLabel();
        jLabel59 = new JLabel();
        jLabel60 = new JLabel();
        jLabel61 = new JLabel();
        jLabel62 = new JLabel();
        icmpJitterPacketsSpinner = new JSpinner();
        icmpJitterIntervalSpinner = new JSpinner();
        videoPanel = new JPanel();
        jLabel55 = new JLabel();
        jLabel56 = new JLabel();
        jLabel41 = new JLabel();
        videoDestIPField = new JFormattedTextField();
        videoSourceIPField = new JFormattedTextField();
        videoDestPortField = new JTextField();
        jLabel42 = new JLabel();
        jLabel30 = new JLabel();
        videoProfileCombo = new JComboBox<String>();
        videoSourcePortField = new JTextField();
        customTrafficProfileField = new JTextField();
        udpEchoPanel = new JPanel();
        jLabel46 = new JLabel();
        jLabel47 = new JLabel();
        jLabel8 = new JLabel();
        udpEchoSizeSpinner = new JSpinner();
        jLabel13 = new JLabel();
        jLabel25 = new JLabel();
        udpEchoDestIPField = new JFormattedTextField();
        udpEchoSourceIPField = new JFormattedTextField();
        udpEchoDestPortField = new JTextField();
        pathEchoPanel = new JPanel();
        jLabel49 = new JLabel();
        jLabel7 = new JLabel();
        pathEchoSizeSpinner = new JSpinner();
        jLabel15 = new JLabel();
        jLabel26 = new JLabel();
        pathEchoDestIPField = new JFormattedTextField();
        pathEchoSourceIPField = new JFormattedTextField();
        pathJitterPanel = new JPanel();
        jLabel52 = new JLabel();
        jLabel11 = new JLabel();
        pathJitterSizeSpinner = new JSpinner();
        jLabel16 = new JLabel();
        jLabel17 = new JLabel();
        pathJitterPacketSpinner = new JSpinner();
        jLabel18 = new JLabel();
        jLabel27 = new JLabel();
        pathJitterDestIPField = new JFormattedTextField();
        pathJitterSourceIPField = new JFormattedTextField();
        unknownPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        unknownTestTextArea = new JTextArea();

        // The panel and most cards ask for 550 by 480 pixels.
        this.setPreferredSize(new Dimension(550, 480));
        this.setLayout(new BorderLayout());

        testPanel.setLayout(new CardLayout());

        MigLayout layout = new MigLayout("", "[]", "[]5");
        final String commonCell = "w 300, span";
        final String scheduleCell = "span, w 95%";

        jLabel31.setText("Owner");

        jLabel35.setText("Tag");

        // The labels keep their size and the two fields share any extra width, with 5-pixel gaps.
        commonPanel.setLayout(new JideBoxLayout(commonPanel, JideBoxLayout.X_AXIS, 5));
        commonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        commonPanel.add(jLabel31, JideBoxLayout.FIX);
        commonPanel.add(ownerField, JideBoxLayout.FLEXIBLE);
        commonPanel.add(jLabel35, JideBoxLayout.FIX);
        commonPanel.add(tagField, JideBoxLayout.FLEXIBLE);

        add(commonPanel, BorderLayout.NORTH);

        final String fieldCell = "w 200, span";

        layout = new MigLayout("", "[]", "[][][][][][][][][][]10");
        dhcpPanel.setLayout(layout);
        dhcpPanel.setPreferredSize(new Dimension(550, 480));

        jLabel20.setText("Source address");

        jLabel28.setText("Subnet mask");

        jLabel1.setText("Destination address*");

        jLabel3.setText("Circuit ID (Hexadecimal)");

        jLabel4.setText("Remote ID (Hexadecimal)");

        dhcpDestIPField.setName("Destination Address");

        dhcpSourceIPField.setName("Source Address");

        dhcpSubnetMaskField.setName("Subnet Mask");

        dhcpPanel.add(jLabel1, fieldCell);
        dhcpPanel.add(dhcpDestIPField, fieldCell);
        dhcpPanel.add(jLabel20, fieldCell);
        dhcpPanel.add(dhcpSourceIPField, fieldCell);
        dhcpPanel.add(jLabel28, fieldCell);
        dhcpPanel.add(dhcpSubnetMaskField, fieldCell);
        dhcpPanel.add(jLabel3, fieldCell);
        dhcpPanel.add(dhcpCircuitIDField, fieldCell);
        dhcpPanel.add(jLabel4, fieldCell);
        dhcpPanel.add(dhcpRemoteIDField, fieldCell);
        // Each card's schedule section is built at this point, so its state reflects the
        // selectedIpsla present during the rebuild.
        dhcpPanel.add(createSchedulePanel(), scheduleCell);

        testPanel.add(dhcpPanel, "DHCP");

        layout = new MigLayout("", "[]", "[][][][][][]10");
        dnsPanel.setLayout(layout);
        dnsPanel.setPreferredSize(new Dimension(550, 480));

        jLabel22.setText("Destination address*");

        jLabel23.setText("Name server*");

        jLabel19.setText("Source address");

        dnsDestIPField.setName("Destination Address");

        dnsSourceIPField.setName("Source Address");

        dnsNameServerField.setName("Name Server");

        dnsPanel.add(jLabel22, fieldCell);
        dnsPanel.add(dnsDestIPField, fieldCell);
        dnsPanel.add(jLabel23, fieldCell);
        dnsPanel.add(dnsNameServerField, fieldCell);
        dnsPanel.add(jLabel19, fieldCell);
        dnsPanel.add(dnsSourceIPField, fieldCell);
        dnsPanel.add(createSchedulePanel(), scheduleCell);

        testPanel.add(dnsPanel, "DNS");

        layout = new MigLayout("", "[]", "[]5[]5[]5[]5[]5[]5[]10");
        icmpEchoPanel.setLayout(layout);
        icmpEchoPanel.setPreferredSize(new Dimension(550, 480));

        jLabel48.setText("Destination address*");

        jLabel5.setText("Number of bytes");

        // Size range and default come from IpSlaConstants. The label beside the spinner states the
        // range as text.
        icmpEchoSizeSpinner.setModel(new SpinnerNumberModel(IpSlaConstants.SIZE_DEFAULT.intValue(), IpSlaConstants.SIZE_MIN.intValue(), IpSlaConstants.SIZE_MAX.intValue(), 1));

        jLabel14.setText("(0-16,384 bytes)");

        jLabel24.setText("Source address");

        icmpEchoDestIPField.setName("Destination Address");

        icmpEchoSourceIPField.setName("Source Address");

        EchoSourceButtonGroup.add(sourceAddressRadio);
        sourceAddressRadio.setSelected(true);
        sourceAddressRadio.setText("Address");
        // Rollover is off on both radios, so hovering does not change their button models and
        // fires no ChangeEvent to the handlers here or to updater.
        sourceAddressRadio.setRolloverEnabled(false);
        sourceInterfaceRadio.setRolloverEnabled(false);
        // Both radios run the same enable logic, so whichever one changes, the address field
        // follows the Address radio and the combo follows the Interface radio.
        sourceAddressRadio.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent evt) {
                sourceAddressRadioStateChanged(evt);
            }
        });

        EchoSourceButtonGroup.add(sourceInterfaceRadio);
        sourceInterfaceRadio.setText("Interface");
        sourceInterfaceRadio.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent evt) {
                sourceInterfaceRadioStateChanged(evt);
            }
        });

        icmpEchoPanel.add(jLabel48, fieldCell);
        icmpEchoPanel.add(icmpEchoDestIPField, fieldCell);
        icmpEchoPanel.add(jLabel24, fieldCell);
        icmpEchoPanel.add(sourceAddressRadio, "gapleft 15");
        icmpEchoPanel.add(icmpEchoSourceIPField, "w 210, span");
        icmpEchoPanel.add(sourceInterfaceRadio, "gapleft 15");
        icmpEchoPanel.add(sourceInterfaceCombo, "w 210, span");
        icmpEchoPanel.add(jLabel5, fieldCell);
        icmpEchoPanel.add(icmpEchoSizeSpinner, "w 125");
        icmpEchoPanel.add(jLabel14, "span");
        icmpEchoPanel.add(createSchedulePanel(), scheduleCell);

        testPanel.add(icmpEchoPanel, "ECHO");

        layout = new MigLayout("", "[fill, grow]", "[][]");
        ftpPanel.setLayout(layout);

        layout = new MigLayout("", "[]", "[][][][][][]10");
        jPanel1.setLayout(layout);
        jPanel1.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        new EtchedBorder(),
                        "URL*",
                        TitledBorder.LEADING,
                        TitledBorder.ABOVE_TOP),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        // The initial URL is built from still-empty parts. loadDetail later refills the parts, and
        // the URL updater rebuilds this field.
        ftpUrlField.setText("ftp://" + ftpUserNameField.getText() + ":" + ftpPasswordField.getText() + "@" + ftpAddressField.getText());
        ftpUrlField.setEnabled(true);
        ftpUrlField.setName("URL");

        jLabel32.setText("Username");

        ftpUserNameField.setName("Username");

        jLabel33.setText("Password");

        ftpPasswordField.setName("Password");

        ftpUseDefaultCheckBox.setText("Use default username and password");
        // Ticking the default login disables username and password and rebuilds the URL without
        // them.
        ftpUseDefaultCheckBox.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent evt) {
                ftpUseDefaultCheckBoxStateChanged(evt);
            }
        });

        ftpAddressField.setName("Address");

        jLabel36.setText("ftp://");

        jLabel29.setText("<server>/< file>");

        jPanel1.add(jLabel36, "split 2, span");
        jPanel1.add(ftpAddressField, "w 300");
        jPanel1.add(jLabel29, "gapleft 30, span");
        jPanel1.add(ftpUseDefaultCheckBox, "span");
        jPanel1.add(jLabel32);
        jPanel1.add(ftpUserNameField, "w 200, span");
        jPanel1.add(jLabel33);
        jPanel1.add(ftpPasswordField, "w 200, span");

        ftpPanel.add(jPanel1, fieldCell);
        ftpPanel.add(createSchedulePanel(), scheduleCell);

        testPanel.add(ftpPanel, "FTP");

        layout = new MigLayout("", "[fill, grow]", "[][]");
        httpPanel.setLayout(layout);

        layout = new MigLayout("", "[]", "[]10");
        jPanel2.setLayout(layout);
        httpPanel.setPreferredSize(new Dimension(550, 480));
        jPanel2.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        new EtchedBorder(),
                        "URL*",
                        TitledBorder.LEADING,
                        TitledBorder.ABOVE_TOP),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        // Same idea as FTP: the URL starts from an empty address and is rebuilt by the URL updater
        // as the address changes.
        httpUrlField.setText("http://" + httpAddressField.getText());
        httpUrlField.setName("URL");

        jLabel37.setText("http://");

        httpAddressField.setName("Address");

        jPanel2.add(jLabel37);
        jPanel2.add(httpAddressField, "w 300");

        httpPanel.add(jPanel2, "span");
        httpPanel.add(createSchedulePanel(), scheduleCell);

        testPanel.add(httpPanel, "HTTP");

        layout = new MigLayout("", "[]", "[][]");
        jitterPanel.setLayout(layout);
        jitterPanel.setPreferredSize(new Dimension(550, 480));

        jLabel44.setText("Destination address*");

        jLabel45.setText("Destination port*");

        jPanel12.setBorder(BorderFactory.createTitledBorder("Codec"));
        jPanel12.setMaximumSize(new Dimension(550, 350));

        jitterPanel.add(jLabel44, fieldCell);
        jitterPanel.add(jitterDestIPField, "w 50%, span");
        jitterPanel.add(jLabel45, fieldCell);
        jitterPanel.add(jitterDestPortField, "w 35%, span");
        jitterPanel.add(jLabel21, fieldCell);
        jitterPanel.add(jitterSourceIPField, "w 50%, span");

        final MigLayout codecLayout = new MigLayout("fill", "[][][]", "[]5");
        final JPanel codecPanel = new JPanel(codecLayout);
        codecPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        new EtchedBorder(),
                        "Codec",
                        TitledBorder.LEADING,
                        TitledBorder.TOP),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        jLabel50.setText("Codec type");

        // Any codec change, including the one loadDetail makes, resets the packet, size and
        // interval spinners to that codec's values.
        jitterCodecCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                jitterCodecComboItemStateChanged(evt);
            }
        });

        jLabel51.setText("Number of packets");

        // Default 10, range 1 to 60,000 in steps of 1, which is the range the label beside it
        // states.
        jitterPacketsSpinner.setModel(new SpinnerNumberModel(10, 1, 60000, 1));

        jLabel53.setText("Interval");

        jitterIntervalSpinner.setModel(new SpinnerNumberModel(20, 1, 60000, 1));

        jLabel54.setText("Advantage factor");

        // The advantage factor starts disabled. jitterCodecComboItemStateChanged enables it for
        // any codec except NONE.
        jitterAdvFactorSpinner.setModel(new SpinnerNumberModel(0, 0, 20, 1));
        jitterAdvFactorSpinner.setEnabled(false);

        jLabel2.setText("Number of bytes");

        jLabel6.setText("(1-60,000 packets)");

        jLabel9.setText("(16-1,500 bytes)");

        jLabel10.setText("(1-60,000 milliseconds)");

        jLabel12.setText("(0-20)");

        jitterSizeSpinner.setModel(new SpinnerNumberModel(IpSlaConstants.JITTER_SIZE_DEFAULT.intValue(), IpSlaConstants.JITTER_SIZE_MIN.intValue(), IpSlaConstants.JITTER_SIZE_MAX.intValue(), 1));

        jLabel21.setText("Source address");

        jitterDestIPField.setName("Destination Address");

        jitterSourceIPField.setName("Source Address");

        codecPanel.add(jLabel50);
        codecPanel.add(jitterCodecCombo, "w 100%, span");

        codecPanel.add(jLabel54);
        codecPanel.add(jitterAdvFactorSpinner, "w 50%");
        codecPanel.add(jLabel12, "span");

        codecPanel.add(jLabel51);
        codecPanel.add(jitterPacketsSpinner, "w 50%");
        codecPanel.add(jLabel6, "span");

        codecPanel.add(jLabel2);
        codecPanel.add(jitterSizeSpinner, "w 50%");
        codecPanel.add(jLabel9, "span");

        codecPanel.add(jLabel53);
        codecPanel.add(jitterIntervalSpinner, "w 50%");
        codecPanel.add(jLabel10, "span");

        jitterPanel.add(codecPanel, "span");

        jitterPanel.add(createSchedulePanel(), scheduleCell);

        testPanel.add(jitterPanel, "JITTER");

        layout = new MigLayout("", "[]", "[][]");
        icmpJitterPanel.setLayout(layout);
        icmpJitterPanel.setPreferredSize(new Dimension(550, 480));

        jLabel57.setText("Destination address*");

        jLabel58.setText("Source address");

        jLabel59.setText("Number of packets");

        jLabel60.setText("Interval");

        jLabel61.setText("(1-60,000 packets)");

        jLabel62.setText("(4-60,000 milliseconds)");

        icmpJitterPacketsSpinner.setModel(new SpinnerNumberModel(10, 1, 60000, 1));

        // The ICMP jitter interval starts its range at 4, where the jitter card's interval starts
        // at 1.
        icmpJitterIntervalSpinner.setModel(new SpinnerNumberModel(20, 4, 60000, 1));

        icmpJitterDestIPField.setName("Destination Address");

        icmpJitterSourceIPField.setName("Source Address");

        icmpJitterPanel.add(jLabel57, fieldCell);
        icmpJitterPanel.add(icmpJitterDestIPField, fieldCell);
        icmpJitterPanel.add(jLabel58, fieldCell);
        icmpJitterPanel.add(icmpJitterSourceIPField, fieldCell);
        icmpJitterPanel.add(jLabel59, fieldCell);
        icmpJitterPanel.add(icmpJitterPacketsSpinner, "w 200");
        icmpJitterPanel.add(jLabel61, fieldCell);
        icmpJitterPanel.add(jLabel60, fieldCell);
        icmpJitterPanel.add(icmpJitterIntervalSpinner, "w 200");
        icmpJitterPanel.add(jLabel62, fieldCell);
        icmpJitterPanel.add(createSchedulePanel(), scheduleCell);

        testPanel.add(icmpJitterPanel, "ICMP_JITTER");

        layout = new MigLayout("", "[]", "[][][][][][][][][][]10");
        videoPanel.setLayout(layout);
        videoPanel.setPreferredSize(new Dimension(550, 480));

        jLabel55.setText("Destination address*");

        jLabel56.setText("Destination port*");

        jLabel41.setText("Source address*");

        videoDestIPField.setName("Destination Address");

        videoSourceIPField.setName("Source Address");

        jLabel42.setText("Source port*");

        jLabel30.setText("Traffic profile*");

        // setupComponents later replaces this model with the profiles' CLI strings. Only the
        // position of Custom, index 3, is shared by the two models.
        videoProfileCombo.setModel(new DefaultComboBoxModel<String>(new String[]{"TELEPRESENCE", "IPTV", "IPVSC", "Custom"}));
        videoProfileCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                videoProfileComboItemStateChanged(evt);
            }
        });

        // The custom field starts with the word Custom. loadDetail overwrites it only when the
        // entry's profile is not one of the listed items.
        customTrafficProfileField.setText("Custom");
        customTrafficProfileField.setName("Custom Traffic Profile field");

        videoPanel.add(jLabel55, fieldCell);
        videoPanel.add(videoDestIPField, fieldCell);
        videoPanel.add(jLabel56, fieldCell);
        videoPanel.add(videoDestPortField, fieldCell);
        videoPanel.add(jLabel41, fieldCell);
        videoPanel.add(videoSourceIPField, fieldCell);
        videoPanel.add(jLabel42, fieldCell);
        videoPanel.add(videoSourcePortField, fieldCell);
        videoPanel.add(jLabel30, fieldCell);
        videoPanel.add(videoProfileCombo, "w 45%");
        videoPanel.add(customTrafficProfileField, "w 40%, span");

        videoPanel.add(createSchedulePanel(), scheduleCell);

        testPanel.add(videoPanel, "VIDEO");

        layout = new MigLayout("", "[]", "[][][][][][][][]10");
        udpEchoPanel.setLayout(layout);
        udpEchoPanel.setPreferredSize(new Dimension(550, 480));

        jLabel46.setText("Destination address*");

        jLabel47.setText("Destination port*");

        jLabel8.setText("Number of bytes");

        // UDP echo has its own size constants, separate from the shared SIZE_* values used by the
        // ICMP and path cards.
        udpEchoSizeSpinner.setModel(new SpinnerNumberModel(IpSlaConstants.UDP_ECHO_SIZE_DEFAULT.intValue(), IpSlaConstants.UDP_ECHO_SIZE_MIN.intValue(), IpSlaConstants.UDP_ECHO_SIZE_MAX.intValue(), 1));

        jLabel13.setText("(4-1,500 bytes)");

        jLabel25.setText("Source address");

        udpEchoDestIPField.setName("Destination Address");

        udpEchoSourceIPField.setName("Source Address");

        udpEchoPanel.add(jLabel46, fieldCell);
        udpEchoPanel.add(udpEchoDestIPField, fieldCell);
        udpEchoPanel.add(jLabel47, fieldCell);
        udpEchoPanel.add(udpEchoDestPortField, fieldCell);
        udpEchoPanel.add(jLabel25, fieldCell);
        udpEchoPanel.add(udpEchoSourceIPField, fieldCell);
        udpEchoPanel.add(jLabel8, fieldCell);
        udpEchoPanel.add(udpEchoSizeSpinner, "w 100");
        udpEchoPanel.add(jLabel13, fieldCell);

        udpEchoPanel.add(createSchedulePanel(), scheduleCell);

        testPanel.add(udpEchoPanel, "UDP_ECHO");

        layout = new MigLayout("", "[]", "[][][][][][]10");
        pathEchoPanel.setLayout(layout);
        pathEchoPanel.setPreferredSize(new Dimension(550, 480));
        jLabel49.setText("Destination address*");

        jLabel7.setText("Number of bytes");

        pathEchoSizeSpinner.setModel(new SpinnerNumberModel(IpSlaConstants.SIZE_DEFAULT.intValue(), IpSlaConstants.SIZE_MIN.intValue(), IpSlaConstants.SIZE_MAX.intValue(), 1));

        jLabel15.setText("(0-16,384 bytes)");

        jLabel26.setText("Source address");

        pathEchoDestIPField.setName("Destination Address");

        pathEchoSourceIPField.setName("Source Address");

        pathEchoPanel.add(jLabel49, fieldCell);
        pathEchoPanel.add(pathEchoDestIPField, fieldCell);
        pathEchoPanel.add(jLabel26, fieldCell);
        pathEchoPanel.add(pathEchoSourceIPField, fieldCell);
        pathEchoPanel.add(jLabel7, fieldCell);
        pathEchoPanel.add(pathEchoSizeSpinner, "w 100");
        pathEchoPanel.add(jLabel15, "span");
        pathEchoPanel.add(createSchedulePanel(), scheduleCell);

        testPanel.add(pathEchoPanel, "PATH_ECHO");

        layout = new MigLayout("", "[]", "[][][][][][][][]10");
        pathJitterPanel.setLayout(layout);
        pathJitterPanel.setPreferredSize(new Dimension(550, 480));
        jLabel52.setText("Destination address*");

        jLabel11.setText("Number of bytes");

        pathJitterSizeSpinner.setModel(new SpinnerNumberModel(IpSlaConstants.SIZE_DEFAULT.intValue(), IpSlaConstants.SIZE_MIN.intValue(), IpSlaConstants.SIZE_MAX.intValue(), 1));

        jLabel16.setText("(0-16,384 bytes)");

        jLabel17.setText("Number of packets");

        // Path jitter packets range from 1 to 100, narrower than the 1 to 60,000 used on the other
        // jitter cards.
        pathJitterPacketSpinner.setModel(new SpinnerNumberModel(10, 1, 100, 1));

        jLabel18.setText("(1 - 100)");

        jLabel27.setText("Source address");

        pathJitterDestIPField.setName("Destination Address");

        pathJitterSourceIPField.setName("Source Address");

        pathJitterPanel.add(jLabel52, fieldCell);
        pathJitterPanel.add(pathJitterDestIPField, fieldCell);
        pathJitterPanel.add(jLabel27, fieldCell);
        pathJitterPanel.add(pathJitterSourceIPField, fieldCell);
        pathJitterPanel.add(jLabel11, fieldCell);
        pathJitterPanel.add(pathJitterSizeSpinner, "w 100");
        pathJitterPanel.add(jLabel16, fieldCell);
        pathJitterPanel.add(jLabel17, fieldCell);
        pathJitterPanel.add(pathJitterPacketSpinner, "w 100");
        pathJitterPanel.add(jLabel18, fieldCell);

        pathJitterPanel.add(createSchedulePanel(), scheduleCell);

        testPanel.add(pathJitterPanel, "PATH_JITTER");

        unknownPanel.setPreferredSize(new Dimension(550, 480));

        unknownTestTextArea.setColumns(20);
        // Unknown entries are display-only, and updateModel writes nothing type-specific for them.
        unknownTestTextArea.setEditable(false);
        unknownTestTextArea.setRows(5);
        jScrollPane1.setViewportView(unknownTestTextArea);

        // GroupLayout lets the scroll pane stretch horizontally from 491 pixels, keeps it 160
        // pixels tall, and puts flexible space of at least 175 pixels below it.
        GroupLayout unknownPanelLayout = new GroupLayout(unknownPanel);
        unknownPanel.setLayout(unknownPanelLayout);
        unknownPanelLayout.setHorizontalGroup(
                unknownPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(unknownPanelLayout.createSequentialGroup().addContainerGap().addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 491, Short.MAX_VALUE).addContainerGap())
        );
        unknownPanelLayout.setVerticalGroup(
                unknownPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(unknownPanelLayout.createSequentialGroup().addContainerGap().addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE).addContainerGap(175, Short.MAX_VALUE))
        );

        testPanel.add(unknownPanel, "UNKNOWN");

        // The card panel takes the centre, under the Owner/Tag row placed at the north.
        add(testPanel, BorderLayout.CENTER);
    }

    /**
     * Runs on every button-model change, not only on ticking. Username and password are editable
     * only while the default login is off, and the URL is rebuilt each time so the credentials
     * appear or disappear at once.
     */
    private void ftpUseDefaultCheckBoxStateChanged(ChangeEvent evt) {
        ftpUserNameField.setEnabled(!ftpUseDefaultCheckBox.isSelected());
        ftpPasswordField.setEnabled(!ftpUseDefaultCheckBox.isSelected());

        updateURL();
    }

    /**
     * Both radio handlers share this logic. The ButtonGroup keeps one radio selected, so only one
     * of the two source inputs is enabled at a time.
     */
    private void sourceAddressRadioStateChanged(ChangeEvent evt) {
        icmpEchoSourceIPField.setEnabled(sourceAddressRadio.isSelected());
        sourceInterfaceCombo.setEnabled(sourceInterfaceRadio.isSelected());
    }

    private void sourceInterfaceRadioStateChanged(ChangeEvent evt) {
        icmpEchoSourceIPField.setEnabled(sourceAddressRadio.isSelected());
        sourceInterfaceCombo.setEnabled(sourceInterfaceRadio.isSelected());
    }

    /**
     * Fills packets, size and interval with the selected codec's values, writing through the
     * spinner models. It runs for both the deselect and the select event of one change, and reads
     * the current item each time. updatingFormCount is raised for the duration and lowered in
     * finally, so it returns to its previous value even if a setter throws.
     */
    private void jitterCodecComboItemStateChanged(ItemEvent evt) {
        try {
            updatingFormCount++;

            JitterIpSla.CodecType selected = (JitterIpSla.CodecType) jitterCodecCombo.getSelectedItem();
            ((SpinnerNumberModel)jitterPacketsSpinner.getModel()).setValue(selected.getNumberOfPackets());
            ((SpinnerNumberModel)jitterSizeSpinner.getModel()).setValue(selected.getPacketSize());
            ((SpinnerNumberModel)jitterIntervalSpinner.getModel()).setValue(selected.getInterval());

            // The advantage factor is enabled for every codec except NONE, while updateModel also
            // discards it for UNKNOWN.
            jitterAdvFactorSpinner.setEnabled(selected != JitterIpSla.CodecType.NONE);
        }
        finally {
            updatingFormCount--;
        }
    }

    /**
     * The custom field is editable only while Custom, index 3, is chosen. Its text is then
     * selected, so typing replaces it.
     */
    private void videoProfileComboItemStateChanged(ItemEvent evt) {
        customTrafficProfileField.setEnabled(videoProfileCombo.getSelectedIndex() == 3);
        if (videoProfileCombo.getSelectedIndex() == 3) {
            customTrafficProfileField.selectAll();
        }
    }
}
