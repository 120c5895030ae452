/*
 * Turns a list of IP ranges and subnets into one comma-separated string for NetFerret input. A
 * range that lies inside one /24 is formatted as it is, and so is any subnet, except that a subnet
 * whose mask covers every bit of its address gets an explicit prefix suffix. A range spanning
 * several /24 networks is split into a leading partial piece in the first /24, an optional inner
 * span, and a trailing piece in the last /24. The exact shape depends on whether each end is a /24
 * network address.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.List;
import java.util.StringJoiner;

public class NetFerretInputSubnetTransformer {
    private NetFerretInputSubnetTransformer() {
    }

    /**
     * An empty list yields an empty string, since StringJoiner returns an empty string when
     * nothing was added.
     */
    public static String getTransformedSubnet(List<IpAddressRange> ipAddressRangeList) {
        StringJoiner netFerretSubnetString = new StringJoiner(",");
        for (IpAddressRange ipAddressRange : ipAddressRangeList) {
            if (ipAddressRange.isRange()) {
                final IpAddress startIpAddressRange = ipAddressRange.getStart();
                final IpAddress endIpAddressRange = ipAddressRange.getEnd();
                IpAddressRange parentStartSubnet = IpAddressRange.newIpSubnetInstance(startIpAddressRange, (short) 24);
                IpAddressRange parentEndSubnet = IpAddressRange.newIpSubnetInstance(endIpAddressRange, (short) 24);

                if (!parentStartSubnet.equals(parentEndSubnet)) { //Multiple class C subnets
                    final StringJoiner concatenatedInnerMultipleSubnetRange = new StringJoiner("-");

                    IpAddressRange subnetToCalculateInnerStartSubnet = IpAddressRange.newIpSubnetInstance(startIpAddressRange, (short) 23);
                    IpAddressRange innerStartSubnet = IpAddressRange.newIpSubnetInstance(subnetToCalculateInnerStartSubnet.getEnd(), (short) 24);
                    IpAddressRange innerEndSubnet = IpAddressRange.newIpSubnetInstance(endIpAddressRange, (short) 23);
                    final StringJoiner multipleSubnetRange = new StringJoiner(",");

                    if (!((Object) parentEndSubnet.getStart()).equals(innerStartSubnet.getStart())) { //Inner multiple subnet present
                        concatenatedInnerMultipleSubnetRange.add(innerStartSubnet.getStart().format()).add(innerEndSubnet.getStart().format());
                    }

                    final String firstMultipleSubnetRangeFragment = new StringJoiner("-").add(startIpAddressRange.format()).add(parentStartSubnet.getEnd().format()).toString();
                    final String lastMultipleSubnetRangeFragment = new StringJoiner("-").add(parentEndSubnet.getValidStart().format()).add(endIpAddressRange.format()).toString();

                    // The four branches depend on whether each end sits exactly on its /24 network
                    // address. All but the first branch emit the inner span.
                    if (((Object) startIpAddressRange).equals(parentStartSubnet.getStart()) && ((Object) endIpAddressRange).equals(parentEndSubnet.getStart())) { //Simple class C subnet
                        final StringJoiner subnetValue = new StringJoiner("-");
                        subnetValue.add(startIpAddressRange.format()).add(endIpAddressRange.format());
                        netFerretSubnetString.add(subnetValue.toString());
                    } else if (((Object) startIpAddressRange).equals(parentStartSubnet.getStart()) && !((Object) endIpAddressRange).equals(parentEndSubnet.getStart())) { //Start of class C + non class C
                        netFerretSubnetString.add(firstMultipleSubnetRangeFragment);
                        if (!concatenatedInnerMultipleSubnetRange.toString().isEmpty()) {
                            netFerretSubnetString.add(concatenatedInnerMultipleSubnetRange.toString());
                        }
                        netFerretSubnetString.add(lastMultipleSubnetRangeFragment);
                    } else if (!((Object) startIpAddressRange).equals(parentStartSubnet.getStart()) && ((Object) endIpAddressRange).equals(parentEndSubnet.getStart())) { //Non class C + End of class C
                        netFerretSubnetString.add(firstMultipleSubnetRangeFragment);
                        if (!concatenatedInnerMultipleSubnetRange.toString().isEmpty()) {
                            netFerretSubnetString.add(concatenatedInnerMultipleSubnetRange.toString());
                        }
                        // When the end sits on its /24 network address, only that single address
                        // is emitted as the last piece, not a range.
                        netFerretSubnetString.add(endIpAddressRange.format());
                    } else {
                        if (!concatenatedInnerMultipleSubnetRange.toString().isEmpty()) {
                            multipleSubnetRange.add(firstMultipleSubnetRangeFragment).add(concatenatedInnerMultipleSubnetRange.toString()).add(lastMultipleSubnetRangeFragment);
                        } else {
                            multipleSubnetRange.add(firstMultipleSubnetRangeFragment).add(lastMultipleSubnetRangeFragment);
                        }
                        netFerretSubnetString.add(multipleSubnetRange.toString());
                    }

                } else {
                    // Both ends fall in the same /24, so the range is passed through in its own
                    // format.
                    netFerretSubnetString.add(ipAddressRange.format());
                }
            } else if (ipAddressRange.getMaskBits() == ipAddressRange.getValue().getMaxBits()) {
                netFerretSubnetString.add(ipAddressRange.format() + "/" + ipAddressRange.getValue().getMaxBits());
            } else {
                netFerretSubnetString.add(ipAddressRange.format());
            }
        }

        return netFerretSubnetString.toString();
    }
}
