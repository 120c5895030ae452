package com.melritix.lanet.client.ui.netflow.dialog;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.domain.TcpFlags;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.filters.display.components.model.AsnSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.CountrySourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6FlowLabelFilter;
import com.melritix.lanet.netflow.filters.display.components.model.MacAddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchingFilter;
import com.melritix.lanet.netflow.filters.display.components.model.TcpFlagsFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ValuesFilter;
import com.melritix.lanet.netflow.filters.display.components.model.VlanSourceDestinationFilter;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Dialog whose set*FilterSelection methods copy the fields of selectedFilterEntry into the
 * matching widgets. If the entry is null or is not an NFDisplayFilterSettingsEntry, each method
 * unchecks its box and empties its text fields instead.
 */
public class DisplayFilterDialog extends JDialog {
    /**
     * Read again on every check and cast in the methods below. Only an
     * NFDisplayFilterSettingsEntry fills the widgets; any other entry type counts as no selection.
     */
    private volatile NFDisplayFilterEntry selectedFilterEntry;

    private JTextArea nextHopNoteTextArea;
    private JCheckBox nextHopCheckBox;
    private JTextField nextHopTextField;
    private JCheckBox ipv6FlowLabelCheckBox;
    private JTextField ipv6FlowLabelTextField;
    private JCheckBox macAddressCheckBox;
    private JComboBox macAddressMatchTypeComboBox;
    private JTextField macAddressSourceTextField;
    private JTextField macAddressDestTextField;
    private JCheckBox vlanCheckBox;
    private JComboBox vlanMatchTypeComboBox;
    private JTextField vlanSourceTextField;
    private JTextField vlanDestTextField;
    private JCheckBox countryCheckBox;
    private JComboBox countryEndPointComboBox;
    private JTextField countrySourceTextField;
    private JTextField countryDestTextField;
    private JCheckBox tcpFlagsCheckBox;
    private JCheckBox cbTcpFlagCwr;
    private JCheckBox cbTcpFlagEce;
    private JCheckBox cbTcpFlagUrg;
    private JCheckBox cbTcpFlagAck;
    private JCheckBox cbTcpFlagPsh;
    private JCheckBox cbTcpFlagRst;
    private JCheckBox cbTcpFlagSyn;
    private JCheckBox cbTcpFlagFin;
    private JTextArea countryNoteTextArea;
    private JComboBox tcpFlagsMatchComboBox;
    private JCheckBox asnCheckBox;
    private JComboBox asnMatchTypeComboBox;
    private JTextField asnSourceTextField;
    private JTextField asnDestTextField;

    /**
     * The enable box follows FilterOn.TCP_FLAGS in the FilterOn set, whether or not a
     * TcpFlagsFilter object exists.
     */
    private void setTcpFlagsFilterSelection() {
        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry) selectedFilterEntry;
            tcpFlagsCheckBox.setSelected(selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.TCP_FLAGS));

            TcpFlagsFilter tcpFlagsFilter = selectedFilterEntryLocal.getTcpFlagsFilter();
            if (tcpFlagsFilter != null) {
                // The combo item is chosen by the enum constant's name(), not by a description as
                // in the other sections.
                tcpFlagsMatchComboBox.setSelectedItem(tcpFlagsFilter.getMatchType().name());

                cbTcpFlagCwr.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.CWR));
                cbTcpFlagEce.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.ECE));
                cbTcpFlagUrg.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.URG));
                cbTcpFlagAck.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.ACK));
                cbTcpFlagPsh.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.PSH));
                cbTcpFlagRst.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.RST));
                cbTcpFlagSyn.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.SYN));
                cbTcpFlagFin.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.FIN));
            } else {
                cbTcpFlagCwr.setSelected(false);
                cbTcpFlagEce.setSelected(false);
                cbTcpFlagUrg.setSelected(false);
                cbTcpFlagAck.setSelected(false);
                cbTcpFlagPsh.setSelected(false);
                cbTcpFlagRst.setSelected(false);
                cbTcpFlagSyn.setSelected(false);
                cbTcpFlagFin.setSelected(false);
            }
        } else {
            // The reset path also leaves tcpFlagsMatchComboBox untouched.
            tcpFlagsCheckBox.setSelected(false);
            cbTcpFlagCwr.setSelected(false);
            cbTcpFlagEce.setSelected(false);
            cbTcpFlagUrg.setSelected(false);
            cbTcpFlagAck.setSelected(false);
            cbTcpFlagPsh.setSelected(false);
            cbTcpFlagRst.setSelected(false);
            cbTcpFlagSyn.setSelected(false);
            cbTcpFlagFin.setSelected(false);
        }
    }

    private void setAsnFilterSelection() {
        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry) selectedFilterEntry;
            if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.ASN)) {
                asnCheckBox.setSelected(true);
            } else {
                asnCheckBox.setSelected(false);
            }

            // Defaults shown when there is no ASN filter: the SOURCE_OR_DESTINATION description
            // and empty source and destination text.
            String selectedMatchTypeString = AsnSourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION);
            String sourceAsnText = "";
            String destAsnText = "";
            AsnSourceDestinationFilter asnSourceDestinationFilter = selectedFilterEntryLocal.getAsnSourceDestinationFilter();
            if (asnSourceDestinationFilter != null) {
                SourceDestinationMatchType matchType = asnSourceDestinationFilter.getMatchType();
                // Source and destination values are copied only when a match type is set. A filter
                // with a null match type shows the defaults, even if it holds values.
                if (matchType != null) {
                    selectedMatchTypeString = AsnSourceDestinationFilter.MATCH_TYPES.getDescription(matchType);
                    sourceAsnText = asnSourceDestinationFilter.getSourceValuesString();
                    destAsnText = asnSourceDestinationFilter.getDestinationValuesString();
                }
            }

            asnMatchTypeComboBox.setSelectedItem(selectedMatchTypeString);
            asnSourceTextField.setText(sourceAsnText);
            asnDestTextField.setText(destAsnText);
        } else {
            asnCheckBox.setSelected(false);
            // The reset branches select null, which leaves the combo with no item, rather than the
            // SOURCE_OR_DESTINATION default used for a settings entry.
            asnMatchTypeComboBox.setSelectedItem(null);
            asnSourceTextField.setText("");
            asnDestTextField.setText("");
        }
    }

    private void setNextHopFilterSelection() {
        // Next hop is filled only when the entry targets exactly one IP version. IPv4_AND_IPv6
        // falls through to the reset branch. getIpVersionMatchType() must not be null here,
        // because equals is called on it.
        if (selectedFilterEntry != null
                && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry
                && !((NFDisplayFilterSettingsEntry) selectedFilterEntry).getIpVersionMatchType().equals(IpVersionMatchType.IPv4_AND_IPv6)) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry) selectedFilterEntry;
            // The hint matches the address family: IPv6 gets IPv6 examples, and any other single
            // version gets IPv4 examples.
            if (selectedFilterEntryLocal.getIpVersionMatchType().equals(IpVersionMatchType.IPv6)) {
                nextHopNoteTextArea.setText("Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., ::FFFF:172.120.0.1   FF02::/16   AA12::1-AA12::FFFF)");
            } else {
                nextHopNoteTextArea.setText("Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., 172.120.0.1   192.168.0.0/24   10.0.0.1-10.100.0.1)");
            }

            if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.NEXT_HOP_IP)) {
                nextHopCheckBox.setSelected(true);
            } else {
                nextHopCheckBox.setSelected(false);
            }

            String nextHopText = "";
            ValuesFilter<IpAddressRange> nextHopIpFilter = selectedFilterEntryLocal.getNextHopIpFilter();
            if (nextHopIpFilter != null) {
                nextHopText = nextHopIpFilter.getValuesString();
            }
            nextHopTextField.setText(nextHopText);
        } else {
            // With no settings entry, or with both IP versions, the IPv4 hint is shown and the
            // next-hop controls are cleared.
            nextHopNoteTextArea.setText("Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., 172.120.0.1   192.168.0.0/24   10.0.0.1-10.100.0.1)");
            nextHopCheckBox.setSelected(false);
            nextHopTextField.setText("");
        }
    }

    private void setIpv6FlowLabelFilterSelection() {
        // The flow label applies to IPv6 and to IPv4_AND_IPv6. Only a pure IPv4 entry, or no
        // settings entry, resets it. As with next hop, getIpVersionMatchType() must be non-null.
        if (selectedFilterEntry != null
                && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry
                && !((NFDisplayFilterSettingsEntry) selectedFilterEntry).getIpVersionMatchType().equals(IpVersionMatchType.IPv4)) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry) selectedFilterEntry;
            ipv6FlowLabelCheckBox.setSelected(selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.IPV6_FLOW_LABEL));
            Ipv6FlowLabelFilter ipv6FlowLabelFilter = selectedFilterEntryLocal.getIpv6FlowLabelFilter();

            if (ipv6FlowLabelFilter != null) {
                ipv6FlowLabelTextField.setText(ipv6FlowLabelFilter.getValuesString());
            } else {
                ipv6FlowLabelTextField.setText("");
            }
        } else {
            ipv6FlowLabelCheckBox.setSelected(false);
            ipv6FlowLabelTextField.setText("");
        }
    }

    private void setMacAddressFilterSelection() {
        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry) selectedFilterEntry;
            macAddressCheckBox.setSelected(selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.MAC_ADDRESS));

            // Same defaults-then-override pattern as the ASN section. A null filter or a null
            // match type gives SOURCE_OR_DESTINATION and empty fields.
            String selectedMatchTypeString = MacAddressSourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION);
            String sourceMacAddressText = "";
            String destMacAddressText = "";
            MacAddressSourceDestinationFilter macAddressSourceDestinationFilter = selectedFilterEntryLocal.getMacAddressFilter();
            if (macAddressSourceDestinationFilter != null) {
                SourceDestinationMatchType matchType = macAddressSourceDestinationFilter.getMatchType();
                if (matchType != null) {
                    selectedMatchTypeString = MacAddressSourceDestinationFilter.MATCH_TYPES.getDescription(matchType);
                    sourceMacAddressText = macAddressSourceDestinationFilter.getSourceValuesString();
                    destMacAddressText = macAddressSourceDestinationFilter.getDestinationValuesString();
                }
            }

            macAddressMatchTypeComboBox.setSelectedItem(selectedMatchTypeString);
            macAddressSourceTextField.setText(sourceMacAddressText);
            macAddressDestTextField.setText(destMacAddressText);
        } else {
            macAddressCheckBox.setSelected(false);
            macAddressMatchTypeComboBox.setSelectedItem(null);
            macAddressSourceTextField.setText("");
            macAddressDestTextField.setText("");
        }
    }

    private void setVlanIdFilterSelection() {
        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry) selectedFilterEntry;
            vlanCheckBox.setSelected(selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.VLAN_ID));

            // Same default handling as the ASN and MAC sections.
            String selectedMatchTypeString = VlanSourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION);
            String sourceVlanIdText = "";
            String destVlanIdText = "";
            VlanSourceDestinationFilter vlanSourceDestinationFilter = selectedFilterEntryLocal.getVlanFilter();
            if (vlanSourceDestinationFilter != null) {
                SourceDestinationMatchType matchType = vlanSourceDestinationFilter.getMatchType();
                if (matchType != null) {
                    selectedMatchTypeString = MacAddressSourceDestinationFilter.MATCH_TYPES.getDescription(matchType);
                    sourceVlanIdText = vlanSourceDestinationFilter.getSourceValuesString();
                    destVlanIdText = vlanSourceDestinationFilter.getDestinationValuesString();
                }
            }

            vlanMatchTypeComboBox.setSelectedItem(selectedMatchTypeString);
            vlanSourceTextField.setText(sourceVlanIdText);
            vlanDestTextField.setText(destVlanIdText);
        } else {
            vlanCheckBox.setSelected(false);
            vlanMatchTypeComboBox.setSelectedItem(null);
            vlanSourceTextField.setText("");
            vlanDestTextField.setText("");
        }
    }

    private void setCountryFilterSelection() {
        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry) selectedFilterEntry;
            // The country hint is fixed text and is written in both branches, so it is set however
            // the entry looks.
            countryNoteTextArea.setText("Enter ISO 3166 country codes separated by spaces (e.g., GB AU US)");

            if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.COUNTRY)) {
                countryCheckBox.setSelected(true);
            } else {
                countryCheckBox.setSelected(false);
            }

            // The default applies when there is no country filter or its match type is null. In
            // that case both code fields stay empty.
            String selectedCountryMatching = CountrySourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION);
            String sourceCountryText = "";
            String destCountryText = "";
            SourceDestinationMatchingFilter<String> countryFilter = selectedFilterEntryLocal.getCountryFilter();
            if (countryFilter != null) {
                SourceDestinationMatchType matchType = countryFilter.getMatchType();
                if (matchType != null) {
                    // The filter is typed as a generic SourceDestinationMatchingFilter, so the
                    // description comes from the instance's own getMatchTypes() rather than a
                    // static table.
                    selectedCountryMatching = countryFilter.getMatchTypes().getDescription(matchType);
                    sourceCountryText = countryFilter.getSourceValuesString();
                    destCountryText = countryFilter.getDestinationValuesString();
                }
            }

            // This selects by description string, so the combo's items must hold those same
            // strings for a match.
            countryEndPointComboBox.setSelectedItem(selectedCountryMatching);
            countrySourceTextField.setText(sourceCountryText);
            countryDestTextField.setText(destCountryText);
        } else {
            countryNoteTextArea.setText("Enter ISO 3166 country codes separated by spaces (e.g., GB AU US)");
            countryCheckBox.setSelected(false);
            countryEndPointComboBox.setSelectedItem(null);
            countrySourceTextField.setText("");
            countryDestTextField.setText("");
        }
    }
}
