package com.melritix.lanet.commons.core.msi;

import com.melritix.lanet.commons.core.msi.xml.IpProtocol;

import java.io.Serializable;
import java.util.Objects;

/**
 * A flow seen on an MSI endpoint. equals compares addresses, ports, protocol and the monitored
 * flag, but never flowId.
 */
public class MsiFlow implements Serializable {

  private String sourceIp;
  private String destinationIp;
  private int srcPort;
  private int dstPort;
  private IpProtocol ipProtocol;
  private boolean isMonitored;
  private String flowId;

  /**
   * An id-only flow has empty addresses, ports of -1 and a null protocol.
   */
  public MsiFlow(String flowId) {
    this(flowId, "", "", -1, -1, null);
  }

  /**
   * A flow built from the 5-tuple gets an empty flowId.
   */
  public MsiFlow(
      String srcIp, String dstIp, int srcPort, int dstPort, IpProtocol ipProtocol) {
    this("", srcIp, dstIp, srcPort, dstPort, ipProtocol);
  }

  public MsiFlow(
      String flowId,
      String srcIp,
      String dstIp,
      int srcPort,
      int dstPort,
      IpProtocol ipProtocol) {
    this.flowId = flowId;
    this.sourceIp = srcIp;
    this.destinationIp = dstIp;
    this.srcPort = srcPort;
    this.dstPort = dstPort;
    this.ipProtocol = ipProtocol;
    this.isMonitored = false;
  }

  /**
   * The copy keeps the monitored flag. String and protocol fields are shared references, not deep
   * copies.
   */
  public MsiFlow(MsiFlow flow) {
    this.flowId = flow.getFlowId();
    this.sourceIp = flow.getSourceIp();
    this.destinationIp = flow.getDestinationIp();
    this.srcPort = flow.getSrcPort();
    this.dstPort = flow.getDstPort();
    this.ipProtocol = flow.getIpProtocol();
    this.isMonitored = flow.isMonitored();
  }

  public String getFlowId() {
    return flowId;
  }

  public String getSourceIp() {
    return sourceIp;
  }

    /**
     * Gets the destination IP {@link String}.
     *
     * @return  The destination IP {@link String}.
     */
  public String getDestinationIp() {
    return destinationIp;
  }

    /**
     * Gets the source port.
     *
     * @return  The source port.
     */
  public int getSrcPort() {
    return srcPort;
  }

    /**
     * Gets the destination port.
     *
     * @return The destination port.
     */
  public int getDstPort() {
    return dstPort;
  }

  /**
   * Gets the IP {@link IpProtocol}.
   *
   * @return  The IP {@link IpProtocol}.
   */
  public IpProtocol getIpProtocol() {
    return ipProtocol;
  }

    /**
     * Tells if the current {@link MsiFlow} is actively monitored.
     *
     * @return  {@code true} if the current {@link MsiFlow} is actively monitored, {@code false} otherwise.
     */
  public boolean isMonitored() {
    return isMonitored;
  }

  /**
   * Sets if the {@link MsiFlow} is monitored.
   *
   * @param isMonitored the monitoring status of the flow
   * */
  public void setIsMonitored(boolean isMonitored) {
    this.isMonitored = isMonitored;
  }

  @Override
  public int hashCode() {
    // sourceIp and destinationIp must be non-null; ipProtocol may be null. flowId and isMonitored are not
    // included, so flows that differ only in those fields hash alike.
    return 127
        + sourceIp.hashCode()
        + destinationIp.hashCode()
        + dstPort
        + srcPort
        + Objects.hashCode(ipProtocol);
  }

  @Override
  public boolean equals(Object obj) {
    // Checks run in order and stop at the first mismatch.
    boolean result = true;
    if (obj instanceof MsiFlow) {
      if (!sourceIp.equals(((MsiFlow) obj).getSourceIp())) {
        result = false;
      } else if (!destinationIp.equals(((MsiFlow) obj).getDestinationIp())) {
        result = false;
      } else if (this.srcPort != ((MsiFlow) obj).getSrcPort()) {
        result = false;
      } else if (this.dstPort != ((MsiFlow) obj).getDstPort()) {
        result = false;
      } else if (!Objects.equals(ipProtocol, ((MsiFlow) obj).getIpProtocol())) {
        result = false;
      } else if (!isMonitored == ((MsiFlow) obj).isMonitored()) {
        result = false;
      }
    } else {
      result = false;
    }
    return result;
  }
}
