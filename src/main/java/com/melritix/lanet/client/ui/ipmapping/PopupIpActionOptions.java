/*
 * Builds a right-click popup menu of blacklist, mapping and clipboard actions for one host name,
 * IPv4 address or IPv6 address. addItems parses the text into a MappingAddress, asks
 * IpAddressProperties whether it is blacklisted or mapped (directly or through subnets), and
 * appends actions that match that state. Each action re-checks the MANAGE_IP_MAPPING capability
 * when clicked, delegates the change to IpBlacklistUtils or IpMappingUtils, and then calls
 * netflowUpdateCache. The menu instance is supplied by the caller and shared, so addItems only
 * appends and never clears existing items.
 */
package com.melritix.lanet.client.ui.ipmapping;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.IpBlacklistUtils;
import com.melritix.lanet.client.ui.actions.IpMappingUtils;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public class PopupIpActionOptions {

    /**
     * Owner frame for every unauthorized-error and confirmation dialog the actions open, derived
     * from the window passed to the constructor by SdfUiUtils.getParentFrame.
     */
    private final Frame parent;
    private final JPopupMenu popup;
    private final NFController netflowController;
    private final ClientServices services;
    /**
     * Fetched once here from services and later passed only to the add-to-blacklist action.
     */
    private final ClientPreferences preferences;

    public PopupIpActionOptions(final Window parent,
                                final JPopupMenu menu,
                                final NFController netflowController,
                                final ClientServices services) {
        // Menu and services go through ValidationUtils.checkNull before any field is set; services
        // is dereferenced right away for its preferences, while the controller argument is stored
        // without a check.
        ValidationUtils.checkNull(menu);
        ValidationUtils.checkNull(services);
        this.parent = SdfUiUtils.getParentFrame(parent);
        this.popup = menu;
        this.netflowController = netflowController;
        this.services = services;
        this.preferences = services.getClientPreferences();
    }

    /**
     * Returns the same menu given to the constructor, so items appended by addItems are visible
     * through it.
     */
    public JPopupMenu getMenu() {
        return popup;
    }

    /**
     * Classifies the text in a fixed order: IPv4 when Ipv4Address.checkIsFormatted accepts it,
     * else IPv6 whenever a colon appears (for example "fe80::1"), else it is kept as a host name
     * such as "server01". The IPv4 test must come first, since the colon test alone decides IPv6.
     */
    private MappingAddress getMappingAddressFromString(String hostnameOrIp) {
        // IPv4 address, IPv6 address or hostname
        if (Ipv4Address.checkIsFormatted(hostnameOrIp)) {
            return new MappingAddress(new Ipv4Address(hostnameOrIp));
        } else if (hostnameOrIp.contains(":")) {
            return new MappingAddress(new Ipv6Address(hostnameOrIp));
        }
        return new MappingAddress(hostnameOrIp);
    }

    /**
     * Appends items in three groups, always in this order: blacklist actions, mapping actions,
     * then copy-to-clipboard. The address and properties are read once here and captured by every
     * action, so the state shown in the labels is the state at menu-build time, not at click time.
     */
    public void addItems(final String hostnameOrIp) {
        final IpAddressProperties ipAddressProperties = services.getIpAddressProperties();
        final MappingAddress address = getMappingAddressFromString(hostnameOrIp);

        final List<MappingAddress> mappingSubnets = IpMappingUtils.getIpMappingSubnets(ipAddressProperties, address);
        String commonLabel;
        boolean hasAddress;
        String plainCommonLabel;
        // The address counts as mapped when it has its own mapping or when getIpMappingSubnets
        // returns at least one subnet for it; both flags and labels below depend on this single
        // test.
        if (IpMappingUtils.hasAddress(ipAddressProperties, address) || (mappingSubnets.size() > 0)) {
            hasAddress = true;
            // With a mapping name of Office, commonLabel becomes " (Office) " and plainCommonLabel
            // becomes "\"Office\""; both are empty when the address is unmapped.
            commonLabel = " (" + IpMappingUtils.getIpMappingName(ipAddressProperties, address) +
                          ") ";
            plainCommonLabel = "\"" + IpMappingUtils.getIpMappingName(ipAddressProperties, address) + "\"";
        } else {
            commonLabel = plainCommonLabel = "";
            hasAddress = false;
        }

        // A blacklisted address gets either one remove item for itself (no related subnets) or one
        // remove item per related subnet plus a bulk remove item; an address that is not
        // blacklisted gets a single add item.
        if (ipAddressProperties.isBlacklisted(address)) {
            final List<MappingAddress> subnets = IpBlacklistUtils.getBlacklistedSubnets(ipAddressProperties, address);
            if (subnets.isEmpty()) {
                popup.add(new AbstractAction("Remove " + address.format() + commonLabel +
                                             " from IP Blacklist") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Capability is checked when the item is clicked, not when the menu is
                        // built, so items always appear; a user without MANAGE_IP_MAPPING gets an
                        // error dialog and no change is made.
                        if (!services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_IP_MAPPING)) {
                            ClientDialogs.showUnauthorizedErrorDialog(parent);
                            return;
                        }
                        IpBlacklistUtils.handleRemoveIpBlacklist(parent, ipAddressProperties, address, true);
                        netflowUpdateCache();
                    }
                });
            } else {
                for (MappingAddress subnet : subnets) {
                    final MappingAddress removeSubnet = subnet;
                    popup.add(new AbstractAction("Remove subnet " + subnet.format() +
                                                 " from IP Blacklist") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if (!services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_IP_MAPPING)) {
                                ClientDialogs.showUnauthorizedErrorDialog(parent);
                                return;
                            }
                            IpBlacklistUtils.handleRemoveIpBlacklist(parent, ipAddressProperties, removeSubnet, true);
                            netflowUpdateCache();
                        }
                    });
                }
                // Inside this branch subnets is never empty, so the bulk item is added even for a
                // single subnet, unlike the mapping bulk item, which needs more than one.
                if (!subnets.isEmpty()) {
                    String seriesAddresses = getSubnetStringBuilder(subnets);

                    popup.add(new AbstractAction("Remove related subnets from IP Blacklist") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if (!services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_IP_MAPPING)) {
                                ClientDialogs.showUnauthorizedErrorDialog(parent);
                                return;
                            }
                            // Warn the user
                            if (0 != SDFConfirmDialog.showSDFConfirmationDialog(null, parent, "", "Are you sure you want to remove the subnets " +
                                                                                                  seriesAddresses + " from the IP Blacklist?", "Remove Subnets from IP Blacklist",
                                                                                64)) {
                                // Any return value other than 0 from the confirmation dialog is
                                // treated as a refusal, and nothing is removed.
                                return;
                            }
                            // Each subnet is removed with false as the last argument, while the
                            // single-item actions pass true; the cache update runs once per
                            // subnet, inside the loop.
                            for (MappingAddress address : subnets) {
                                IpBlacklistUtils.handleRemoveIpBlacklist(parent, ipAddressProperties, address, false);
                                netflowUpdateCache();
                            }
                        }
                    });
                }
            }
        } else {
            // Add IP Blacklist Option
            popup.add(new AbstractAction("Add " + address.format() + commonLabel + " to IP Blacklist") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_IP_MAPPING)) {
                        ClientDialogs.showUnauthorizedErrorDialog(parent);
                        return;
                    }
                    // Adding to the blacklist passes the stored preferences rather than the parent
                    // frame.
                    IpBlacklistUtils.handleAddIpBlacklist(ipAddressProperties, address, preferences);
                    netflowUpdateCache();
                }
            });
        }

        // Add options for the mapping
        if (hasAddress) {
            // With no mapping subnets, the mapping applies to the address itself, so edit and
            // remove both target the address directly.
            if (mappingSubnets.isEmpty()) {
                // Edit IP Mapping Option
                popup.add(new AbstractAction("Edit " + plainCommonLabel + " (" + hostnameOrIp +
                                             ") IP Mapping") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (!services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_IP_MAPPING)) {
                            ClientDialogs.showUnauthorizedErrorDialog(parent);
                            return;
                        }
                        IpMappingUtils.handleEditMapping(parent, address, services);
                        netflowUpdateCache();
                    }
                });
                // Remove IP Mapping Option
                popup.add(new AbstractAction("Remove " + address.format() + " from " + plainCommonLabel +
                                             " IP Mapping") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (!services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_IP_MAPPING)) {
                            ClientDialogs.showUnauthorizedErrorDialog(parent);
                            return;
                        }
                        IpMappingUtils.handleRemoveIpMapping(parent, ipAddressProperties, address, true);
                        netflowUpdateCache();
                    }
                });
            } else {
                // Edit IP Mapping Option
                popup.add(new AbstractAction(String.format("Edit \"%s\" (%s) IP Mapping",
                        IpMappingUtils.getIpMappingName(ipAddressProperties, mappingSubnets.get(0)),
                        mappingSubnets.get(0).format())) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (!services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_IP_MAPPING)) {
                            ClientDialogs.showUnauthorizedErrorDialog(parent);
                            return;
                        }
                        // Only the first subnet in the list is edited, matching the name and
                        // subnet shown in this item's label.
                        IpMappingUtils.handleEditMapping(parent, mappingSubnets.get(0), services);
                        netflowUpdateCache();
                    }
                });
                // One remove item is added per subnet, each labelled with that subnet's own
                // mapping name, which can differ between subnets.
                for (MappingAddress subnet : mappingSubnets) {
                    popup.add(new AbstractAction(String.format("Remove subnet %s from \"%s\" IP Mapping",
                            subnet.format(), IpMappingUtils.getIpMappingName(ipAddressProperties, subnet))) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if (!services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_IP_MAPPING)) {
                                ClientDialogs.showUnauthorizedErrorDialog(parent);
                                return;
                            }
                            IpMappingUtils.handleRemoveIpMapping(parent, ipAddressProperties, subnet, true);
                            netflowUpdateCache();
                        }
                    });
                }
                // The bulk mapping removal is offered only for two or more subnets; with exactly
                // one, the per-subnet item above already covers it.
                if (mappingSubnets.size() > 1) {
                    String seriesAddresses = getSubnetStringBuilder(mappingSubnets);
                    popup.add(new AbstractAction("Remove related subnets from IP Mapping") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if (!services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_IP_MAPPING)) {
                                ClientDialogs.showUnauthorizedErrorDialog(parent);
                                return;
                            }
                            // Warn the user
                            if (0 != SDFConfirmDialog.showSDFConfirmationDialog(null, parent, "", "Are you sure you want to remove the subnets " +
                                                                                                  seriesAddresses + " from the IP Mapping?", "Remove Subnets from IP Mapping",
                                                                                64)) {
                                return;
                            }
                            // Every subnet is removed after a single confirmation, and the cache
                            // update follows each removal.
                            for (MappingAddress address : mappingSubnets) {
                                IpMappingUtils.handleRemoveIpMapping(parent, ipAddressProperties, address, false);
                                netflowUpdateCache();
                            }
                        }
                    });
                }
            }
        } else {
            // Add IP Mapping Option
            popup.add(new AbstractAction("Add " + address.format() + commonLabel + " to IP Mapping") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_IP_MAPPING)) {
                        ClientDialogs.showUnauthorizedErrorDialog(parent);
                        return;
                    }
                    // The add dialog is given the parsed address, so a host name, IPv4 or IPv6
                    // entry is added in the form chosen by getMappingAddressFromString.
                    IpMappingUtils.handleAddIpMapping(parent, address, services);
                    netflowUpdateCache();
                }
            });
        }

        // Copy string to clipboard Option
        popup.add(new AbstractAction("Copy " + address.format() + " to clipboard") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Copies the formatted address, not the raw text passed to addItems, so the
                // clipboard holds the same form shown in the menu label.
                final StringSelection stringSelection = new StringSelection(address.format());
                final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(stringSelection, null);
            }
        });
    }

    /**
     * Every action that changes blacklist or mapping data calls this after the change; in this
     * class the body is empty, and the method is public and non-final, so a subclass can override
     * it.
     */
    public void netflowUpdateCache() {
    }

    // Used to show the subnets in the confirmation dialog for confirming removal of subnets.
    private String getSubnetStringBuilder(List<MappingAddress> subnets) {
        // Builds the subnet list shown in the confirmation text. Two subnets give "A and B " with
        // no comma. For three, the loop adds "A", then ", B", then ", " plus "and " before C,
        // giving "A, B, and C ". One subnet gives "A ", and an empty list gives a single space.
        StringBuilder sb = new StringBuilder();
        int added = 0;
        if (subnets.size() == 2) {
            sb.append(subnets.get(0).format());
            sb.append(" and ");
            sb.append(subnets.get(1).format());
        } else {
            for (MappingAddress strAddress : subnets) {
                if (added > 0) {
                    sb.append(", ");
                }
                // The "and " is placed only before the last element, and only when it is not also
                // the first, so a one-element list gets no conjunction.
                if (added > 0 && added == subnets.size() - 1) {
                    sb.append("and ");
                }
                sb.append(strAddress.format());
                added++;
            }
        }
        // The trailing space is always appended, including in the two-subnet case.
        sb.append(' ');
        return sb.toString();
    }
}
