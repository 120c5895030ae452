/*
 * Table cell value that shows an IPv4 address as formatted text and sorts by the address's own
 * ordering.
 */
package com.melritix.lanet.client.ui.wizard.discover;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

public class IpAddressWrapper implements Comparable<IpAddressWrapper> {
    private final Ipv4Address ipv4Address;
    private final String formattedString;

    public IpAddressWrapper(Ipv4Address ipv4Address) {
        this.ipv4Address = ipv4Address;
        // Formatting is done once here, so each repaint reuses the text.
        this.formattedString = this.ipv4Address.format();
    }

    public Ipv4Address getIp() {
        return ipv4Address;
    }

    @Override
    public String toString() {
        return formattedString;
    }

    @Override
    public int compareTo(IpAddressWrapper o) {
        return ipv4Address.compareTo(o.ipv4Address);
    }
}
