/*
 * Models one subnet as a topology entity of type "subnet" holding the subnet's formatted text;
 * fromSubnet builds the id by prefixing that text with "SB".
 */
package com.melritix.lanet.server.core.topologymanager;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

public class SiteTopologyNetworkCloudModel extends TopologyEntityModel {

  private String subnet;

  public SiteTopologyNetworkCloudModel(String id, String subnet) {
    super(id, "subnet");
    this.subnet = subnet;
  }

  public static SiteTopologyNetworkCloudModel fromSubnet(Ipv4Subnet subnet) {
    ValidationUtils.checkNull(subnet);
    String subnetString = subnet.format();
    // The id and the subnet field share the same formatted text, the id with the SB prefix.
    return new SiteTopologyNetworkCloudModel("SB" + subnetString, subnetString);
  }

  public String getSubnet() {
    return subnet;
  }

  public void setSubnet(String subnet) {
    this.subnet = subnet;
  }
}
