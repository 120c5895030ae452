/*
 * Holds one BGP peer row: the device serial, peer identifier, peer remote address and connection
 * state. Instances can only be made through the Builder, which collects fields in any order.
 * build() refuses to make an entry unless all four fields are non-null, so a built entry never has
 * a null field. Equality and hashing cover all four fields, so two rows match only when every
 * field matches.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.Objects;

/**
 * Class that represents a single row of data for the BgpPeerTable stats that is polled from a device.
 */
public class BgpPeerStateEntry {
  private final DeviceSerial deviceSerial;
  private final IpAddress peerIdentifier;
  private final IpAddress peerRemoteAddress;
  private final BgpConnectionState bgpConnectionState;

  /**
   * Fields are copied from the builder once, so later setter calls on the same builder do not
   * change this entry.
   */
  private BgpPeerStateEntry(Builder builder) {
    this.deviceSerial = builder.deviceSerial;
    this.peerIdentifier = builder.peerIdentifier;
    this.bgpConnectionState = builder.bgpConnectionState;
    this.peerRemoteAddress = builder.peerRemoteAddress;
  }

  public DeviceSerial getDeviceSerial() {
    return deviceSerial;
  }

  public IpAddress getPeerIdentifier() {
    return peerIdentifier;
  }

  public BgpConnectionState getBgpConnectionState() {
    return bgpConnectionState;
  }

  public IpAddress getPeerRemoteAddress() {
    return peerRemoteAddress;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BgpPeerStateEntry)) {
      return false;
    }

    BgpPeerStateEntry other = (BgpPeerStateEntry) o;

    return Objects.equals(this.deviceSerial, other.deviceSerial)
      && Objects.equals(this.peerIdentifier, other.peerIdentifier)
      && Objects.equals(this.peerRemoteAddress, other.peerRemoteAddress)
      && Objects.equals(this.bgpConnectionState, other.bgpConnectionState);
  }

  @Override
  public int hashCode() {
    return Objects.hash(deviceSerial, peerIdentifier, peerRemoteAddress, bgpConnectionState);
  }

  /**
   * Mutable and not synchronized, so it is meant to be filled by one thread. Each setter returns
   * the builder so calls can be chained, and a later call to the same setter overwrites the
   * earlier value.
   */
  public static class Builder {
    private DeviceSerial deviceSerial;
    private IpAddress peerIdentifier;
    private IpAddress peerRemoteAddress;
    private BgpConnectionState bgpConnectionState;

    public Builder setDeviceSerial(DeviceSerial deviceSerial) {
      this.deviceSerial = deviceSerial;
      return this;
    }

    public Builder setPeerIdentifier(IpAddress peerIdentifier) {
      this.peerIdentifier = peerIdentifier;
      return this;
    }

    public Builder setBgpConnectionState(BgpConnectionState bgpConnectionState) {
      this.bgpConnectionState = bgpConnectionState;
      return this;
    }

    public Builder setPeerRemoteAddress(IpAddress peerRemoteAddress) {
      this.peerRemoteAddress = peerRemoteAddress;
      return this;
    }

    /**
     * Throws IllegalArgumentException when any field is still null; BgpPeerTableDataObject catches
     * this to drop incomplete rows.
     */
    public BgpPeerStateEntry build() {
      if (isBuilderInValidState(this)) {
        return new BgpPeerStateEntry(this);
      } else {
        throw new IllegalArgumentException("All values must be set before calling build");
      }
    }

    /**
     * All four fields are required; a builder that was given only some columns fails here.
     */
    private static boolean isBuilderInValidState(Builder builder) {
      return builder.deviceSerial != null &&
        builder.peerIdentifier != null &&
        builder.peerRemoteAddress != null &&
        builder.bgpConnectionState != null;
    }

    /**
     * Compares field contents, so two builders holding the same partial values are equal. The hash
     * changes whenever a setter runs, so a builder must not be changed while it is a key in a
     * hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Builder)) {
        return false;
      }

      Builder other = (Builder) o;

      return Objects.equals(this.deviceSerial, other.deviceSerial)
        && Objects.equals(this.peerIdentifier, other.peerIdentifier)
        && Objects.equals(this.peerRemoteAddress, other.peerRemoteAddress)
        && Objects.equals(this.bgpConnectionState, other.bgpConnectionState);
    }

    @Override
    public int hashCode() {
      return Objects.hash(deviceSerial, peerIdentifier, peerRemoteAddress, bgpConnectionState);
    }
  }
}
