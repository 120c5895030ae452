/*
 * Callback that receives the IP addresses added from the domain name look-up dialog's results.
 */
package com.melritix.lanet.client.ui.netflow.dialog.dns;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.List;

public interface DomainNameLookUpAddListener {

  void addIpAddresses(List<IpAddress> ipAddresses);

}
