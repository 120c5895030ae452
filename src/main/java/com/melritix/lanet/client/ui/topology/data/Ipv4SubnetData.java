/*
 * Reports whether a subnet is highlighted as a next hop.
 */
package com.melritix.lanet.client.ui.topology.data;

public interface Ipv4SubnetData {

	boolean isNextHopHighlighed();
}
