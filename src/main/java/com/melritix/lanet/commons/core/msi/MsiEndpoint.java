package com.melritix.lanet.commons.core.msi;

import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;

/**
 * An MSI endpoint as handled by one LANet node. equals uses only ip, port, node name and node id.
 */
public class MsiEndpoint implements Serializable {

  public static final String UNKNOWN_STRING = "Unknown";

  /**
   * Unlike AuthenticationType, a lookup with an unknown id throws instead of returning null.
   */
  public enum Version {
    UNKNOWN(0),
    MSI_3_1(1),
    MSI_4_0(2);

    private int uniqueId;

    private Version(int id) {
      uniqueId = id;
    }

    public int getUniqueId() {
      return uniqueId;
    }

    /**
     * Returns the MSI {@link Version} corresponding to the provided ID.
     *
     * @param id to get the enum of {@link Version}.
     * @return The {@link Version} corresponding to the provided ID.
     */
    public static Version getEnumFromUniqueId(int id) {
      for (Version methodId : Version.values()) {
        if (methodId.getUniqueId() == id) {
          return methodId;
        }
      }
      // For example, id 3 throws IllegalArgumentException, since only 0 to 2 are defined.
      throw new IllegalArgumentException("Invalid id. No match!: " + id);
    }
  }

  /** The {@link Version} of the MSI service. */
  private Version version;

  /** The IP of this Endpoint. */
  private String ip;

  /** The alias of this Endpoint for UI purposes. */
  private String alias;

  /** A boolean to indicate that this Endpoint is monitored. */
  private boolean perfmonMonitored;

  /** The authentication properties for this MSI Endpoint. */
  private MsiAuthenticationProperties authenticationProperties;

  /** If we are subscribed to an Endpoint */
  private boolean isSubscribed;

  /** The port number used by the MSI protocol on the Endpoint. */
  private final int port;

  /** The Node ID of the LANet server in charge of this device. **/
  private final NodeId nodeId;

  /** The name of the LANet server in charge of this device. **/
  private final String nodeName;


  /**
   * Same as the full constructor with perfmon monitoring off.
   */
  public MsiEndpoint(
      String endpointIp,
      int port,
      String alias,
      MsiAuthenticationProperties authenticationProperties,
      Version version,
      NodeId nodeId,
      String nodeName) {
    this(endpointIp, port, alias, false, authenticationProperties, version, nodeId, nodeName);
  }

  /**
   * Every endpoint starts unsubscribed; only setIsSubscribed changes that.
   */
  public MsiEndpoint(
      String ip,
      int port,
      String alias,
      boolean isPerfmonMonitored,
      MsiAuthenticationProperties authenticationProperties,
      Version version,
      NodeId nodeId,
      String nodeName) {
    this.ip = ip;
    this.alias = alias;
    this.perfmonMonitored = isPerfmonMonitored;
    this.authenticationProperties = authenticationProperties;
    this.version = version;
    this.isSubscribed = false;
    this.port = port;
    this.nodeId = nodeId;
    this.nodeName = nodeName;
  }

  public void setIsSubscribed(boolean subscribed) {
    this.isSubscribed = subscribed;
  }

  public boolean isSubscribed() {
    return this.isSubscribed;
  }

    /**
     * Gets the MSI protocol's {@link Version}.
     *
     * @return The MSI protocol's {@link Version}.
     */
  public Version getVersion() {
    return this.version;
  }

    /**
     * Gets the port used by the MSI protocol on the EndPoint.
     * @return  The port used by the MSI protocol on the EndPoint.
     */
  public int getPort() {
    return port;
  }

   /**
     * Sets the MSI procotol's {@link Version}.
     *
     * @param version of the MSI protocol
     */
  public void setVersion(Version version) {
    this.version = version;
  }

  public void setIsMonitored(boolean isMonitored) {
    this.perfmonMonitored = isMonitored;
  }

    /**
     * Gets {@link MsiEndpoint} authentication properties.
     *
     * @return {@link MsiAuthenticationProperties}
     */
  public MsiAuthenticationProperties getAuthenticationProperties() {
    return authenticationProperties;
  }

  public boolean isMonitored() {
    return this.perfmonMonitored;
  }

    /**
     * The IP of this Endpoint.
     *
     * @return  The IP of this Endpoint.
     */
  public String getIp() {
    return ip;
  }

    /**
     * Get the Endpoint's alias. The alias is for UI purposes only.
     *
     * @return  The Endpoint's alias.
     */
  public String getAlias() {
    return this.alias;
  }

    /**
     * Gets the Node ID of the LANet server in charge of this device.
     *
     * @return  The Node ID of the LANet server.
     */
  public NodeId getNodeId() {
    return nodeId;
  }

    /**
     * Gets the name of the LANet server in charge of this device.
     *
     * @return  The name of the LANet server.
     */
  public String getNodeName() {
    return nodeName;
  }

    /**
     * Gets the URI of the MSI service. The URI is generated by concatenating the device IP address
     * and port number to the following text: "/msi".
     *
     * @return The URI of the MSI service.
     */
  public String getUri() {
    String uri = "";

    uri += ip;

    // Port 0 is still appended; only negative ports are left out.
    if (port >= 0) {
      uri += ":" + port;
    }

    uri += "/msi";

    return uri;
  }

    /**
     * Gets the Base URI of the Endpoint. The Base URI is generated by concatenating the device IP
     * address and port number.
     *
     * <p>For example: 192.168.1.201:9443 is the Base URI for a device with an IP of 192.168.1.201
     * and a port of 9443.
     *
     * @return  Base URI of the Endpoint.
     */
  public String getBaseUri() {
    // Same as getUri without the "/msi" suffix.
    String uri = "";

    uri += ip;

    if (port >= 0) {
      uri += ":" + port;
    }

    return uri;
  }


  @Override
  public boolean equals(Object obj) {
    boolean result = true;
    // Alias, version, authentication and the monitored and subscribed flags are not compared. ip,
    // node name and node id of the other endpoint must be non-null.
    if (obj instanceof MsiEndpoint) {
      MsiEndpoint temp = (MsiEndpoint) obj;
      result &= temp.getIp().equals(getIp());
      result &= (temp.getPort() == getPort());
      result &= temp.getNodeName().equals(getNodeName());
      result &= temp.getNodeId().equals(getNodeId());
    } else {
      result = false;
    }
    return result;
  }

  @Override
  public int hashCode() {
    int code = port;
    // ip, node name and node id must all be non-null,
    // otherwise this throws NullPointerException.
    code += ip.hashCode();
    code += nodeName.hashCode();
    code += nodeId.hashCode();
    return code + 3;
  }
}
