/*
 * Static helpers that add entries to and remove entries from the IP blacklist held in
 * IpAddressProperties, each change sent as a one-element list of change ops to performChanges.
 * Text input is parsed as a single IPv4 address first and otherwise treated as a mapping address.
 * Every add overload ends in the MappingAddress variant, which also switches on the useIpBlacklist
 * preference. Removal first refuses with an error dialog when a blacklisted range contains the
 * address, then optionally asks for confirmation.
 */
package com.melritix.lanet.client.ui.actions;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.lang.ValueRange;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.properties.IpAddressAddBlacklistOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertyChangeOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressRemoveBlacklistOp;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;
import com.melritix.lanet.commons.util.HostProperties;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

public class IpBlacklistUtils {

    public static List<MappingAddress> getBlacklistedSubnets(IpAddressProperties ipAddressProperties, MappingAddress address) {
        return ipAddressProperties.getBlacklistedSubnets(address);

    }

    /**
     * Handles the addition of an IPv4 address or address range to the blacklist
     * @param address  an IPv4 address or address range
     */
    public static void handleAddIpBlacklist(IpAddressProperties ipAddressProperties, String address, ClientPreferences preferences) {

        // test if it is a single IP
        try {
            // A ParseException here means the text is not one IPv4 address, so the catch falls
            // through to the MappingAddress path.
            Ipv4Address ipAddress = Ipv4Address.parse(address);
            handleAddIpBlacklist(ipAddressProperties, ipAddress, preferences);
        } catch (ParseException pe) {

            // if not a single IP then test for an IP range
            handleAddIpBlacklist(ipAddressProperties, new MappingAddress(address), preferences);
        }

    }

    /**
     * Handles the addition of an IPv4 address to the blacklist
     */
    public static void handleAddIpBlacklist(IpAddressProperties ipAddressProperties, Ipv4Address address, ClientPreferences preferences) {
        // Wraps the address so that every add path ends in the MappingAddress overload below.
        handleAddIpBlacklist(ipAddressProperties, new MappingAddress(address), preferences);
    }

    /**
     * Handles the addition of an MappingAddress to blacklist
     */
    public static void handleAddIpBlacklist(IpAddressProperties ipAddressProperties, MappingAddress address, ClientPreferences preferences) {

        List<IpAddressPropertyChangeOp> changeOps = new ArrayList<IpAddressPropertyChangeOp>();
        IpAddressAddBlacklistOp addOp = new IpAddressAddBlacklistOp(address);
        changeOps.add(addOp);
        ipAddressProperties.performChanges(changeOps);

        // Adding any entry also turns the useIpBlacklist preference on; a preference that is
        // already on is left untouched.
        if (!preferences.getGeneralBooleanPreference("useIpBlacklist")) {
            preferences.putGeneralBooleanPreference("useIpBlacklist", true);
        }
    }

    public static void handleRemoveIpBlacklist(Window parent, IpAddressProperties ipAddressProperties, MappingAddress address, boolean withConfirmation) {

        // Non-empty when a blacklisted range other than the address itself contains it, in which
        // case the entry cannot be removed on its own.
        List<MappingAddress> overLap = checkAddressInBlacklistedRange(address, ipAddressProperties);

        if (!overLap.isEmpty()) {

            JOptionPane.showMessageDialog(parent, "Cannot remove blacklisted IP. \nIt was defined within a blacklisted IP range.",
                    "Error Removing Blaklisted IP", JOptionPane.ERROR_MESSAGE);

        } else {

            // ask for confirmation
            if (withConfirmation) {

                int answer = SDFConfirmDialog.showSDFConfirmationDialog(null, SdfUiUtils.getParentFrame(parent), "",
                        "Are you sure you want to remove " + address.format()
                        + " from the IP Blacklist?", "Remove " + address.format() + " from IP Blacklist",
                        64);

                // Any answer other than OK_OPTION returns early with nothing removed.
                if (JOptionPane.OK_OPTION != answer) {
                    return;
                }

            }

            List<IpAddressPropertyChangeOp> changeOps = new ArrayList<IpAddressPropertyChangeOp>();
            IpAddressRemoveBlacklistOp removeOp = new IpAddressRemoveBlacklistOp(address);
            changeOps.add(removeOp);

            ipAddressProperties.performChanges(changeOps);

        }

    }

    /**
     * Returns the blacklisted keys whose IP range contains the given address's range; an address
     * with no IP part yields an empty list.
     */
    private static List<MappingAddress> checkAddressInBlacklistedRange(MappingAddress address, IpAddressProperties ipAddressProperties) {

        List<MappingAddress> overlap = new ArrayList<MappingAddress>();

        if (!address.hasIpAddress()) {
            return overlap;
        }

        IpAddressRange addressRange = address.getIpAddress();
        Map<MappingAddress, HostProperties> properties = ipAddressProperties.getAllProperties();

        // determine if the ip is within a blacklisted range
        for (Map.Entry<MappingAddress, HostProperties> entry : properties.entrySet()) {

            if (entry.getValue().isBlacklisted()) {

                MappingAddress key = entry.getKey();

                // An exact match ends the scan at once with an empty result, discarding any ranges
                // already collected, so an entry that is itself blacklisted can be removed.
                if (key.equals(address)) {
                    return new ArrayList<MappingAddress>();
                }

                IpAddressRange blacklistedRange = key.getIpAddress();

                if (blacklistedRange != null) {
                    try {
                        if (blacklistedRange.contains((ValueRange) addressRange)) {
                            overlap.add(key);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        return overlap;

    }

}
