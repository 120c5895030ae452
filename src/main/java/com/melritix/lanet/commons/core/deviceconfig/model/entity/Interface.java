/*
 * Holds one interface entry from a device configuration as an immutable value. It has a name, an
 * optional description, a non-negative speed, an optional IPv4 address and mask, an optional ipsec
 * name, and eight boolean flags. The constructor checks name and speed. Each setter either returns
 * this when the value is unchanged or passes every current field, with one replaced, back through
 * the constructor, so copies face the same checks. equals compares all fields, and hashCode folds
 * them together with XOR, giving each flag its own bit.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An interface within a device's configuration.
 */
@Immutable
public final class Interface
      implements Serializable {

   /**
    * Never null once constructed. setName(null) fails in the constructor, because Objects.equals
    * between a non-null name and null is false, so the setter reaches the constructor's check.
    */
   private final String name;

   /**
    * May be null. No check is made here, and both equals and hashCode handle null through Objects.
    */
   private final String description;

   /**
    * Always zero or above, because a negative value passed to the constructor or to setSpeed
    * throws IllegalArgumentException. This class does not fix a unit.
    */
   private final long speed;

   /**
    * The address and the mask may each be null, independently of the other, and the constructor
    * stores them without checks.
    */
   private final Ipv4Address ipAddress;

   private final Ipv4Address ipAddressMask;

   /**
    * Optional and unchecked; null is allowed and compares equal only to null.
    */
   private final String ipsecName;

   /**
    * Is it a sub-interface ?
    */
   private final boolean subinterface;

   /**
    * Each flag is independent, and the constructor accepts any combination, for example both
    * loopback and tunnel set to true.
    */
   private final boolean tunnel;

   private final boolean multilink;

   private final boolean loopback;

   private final boolean preclassify;

   private final boolean noCef;

   private final boolean maceEnabled;

   private final boolean nhrpConfigured;

   /**
    * Checks run before any field is assigned, so a rejected call creates no object. Because name
    * is checked first, a null name is the error reported even when speed is also negative.
    */
   public Interface(
         String name,
         String description,
         long speed,
         Ipv4Address ipAddress,
         Ipv4Address ipAddressMask,
         String ipsecName,
         boolean subinterface,
         boolean tunnel,
         boolean multilink,
         boolean loopback,
         boolean preclassify,
         boolean noCef,
         boolean maceEnabled,
         boolean nhrpConfigured) {

      if (name == null) {
         throw new IllegalArgumentException("name is null");
      }

      // Zero passes; only values below zero are rejected.
      if (speed < 0) {
         throw new IllegalArgumentException("speed is negative");
      }

      this.name = name;
      this.description = description;
      this.speed = speed;
      this.subinterface = subinterface;
      this.tunnel = tunnel;
      this.multilink = multilink;
      this.loopback = loopback;
      this.ipAddress = ipAddress;
      this.ipAddressMask = ipAddressMask;
      this.ipsecName = ipsecName;
      this.preclassify = preclassify;
      this.noCef = noCef;
      this.maceEnabled = maceEnabled;
      this.nhrpConfigured = nhrpConfigured;
   }

   public String getName() {
      return name;
   }

   /**
    * Every setter has this shape: return this when the value equals the current one, otherwise
    * rebuild through the constructor with every other field copied. A new field must therefore be
    * added to each of the fourteen setters' constructor calls.
    */
   public Interface setName(String name) {
      if (Objects.equals(this.name, name)) {
         return this;
      }

      return new Interface(name,
                           this.description,
                           this.speed,
                           this.ipAddress,
                           this.ipAddressMask,
                           this.ipsecName,
                           this.subinterface,
                           this.tunnel,
                           this.multilink,
                           this.loopback,
                           this.preclassify,
                           this.noCef,
                           this.maceEnabled,
                           this.nhrpConfigured);
   }

   public String getDescription() {
      return description;
   }

   /**
    * Passing null clears the description in a new copy. Passing null when the description is
    * already null returns this, because Objects.equals treats the two nulls as equal.
    */
   public Interface setDescription(String description) {
      if (Objects.equals(this.description, description)) {
         return this;
      }

      return new Interface(this.name,
                           description,
                           this.speed,
                           this.ipAddress,
                           this.ipAddressMask,
                           this.ipsecName,
                           this.subinterface,
                           this.tunnel,
                           this.multilink,
                           this.loopback,
                           this.preclassify,
                           this.noCef,
                           this.maceEnabled,
                           this.nhrpConfigured);
   }

   public long getSpeed() {
      return speed;
   }

   /**
    * Compares the primitive with ==. For example, with speed 100, setSpeed(100) returns this,
    * while setSpeed(-5) reaches the constructor and throws IllegalArgumentException.
    */
   public Interface setSpeed(long speed) {
      if (this.speed == speed) {
         return this;
      }

      return new Interface(this.name,
                           this.description,
                           speed,
                           this.ipAddress,
                           this.ipAddressMask,
                           this.ipsecName,
                           this.subinterface,
                           this.tunnel,
                           this.multilink,
                           this.loopback,
                           this.preclassify,
                           this.noCef,
                           this.maceEnabled,
                           this.nhrpConfigured);
   }

   public Ipv4Address getIpAddress() {
      return ipAddress;
   }

   /**
    * The no-op path depends on Ipv4Address equality, so an equal but distinct Ipv4Address object
    * returns this and keeps the existing reference.
    */
   public Interface setIpAddress(Ipv4Address ipAddress) {
      if (Objects.equals(this.ipAddress, ipAddress)) {
         return this;
      }

      return new Interface(this.name,
                           this.description,
                           this.speed,
                           ipAddress,
                           this.ipAddressMask,
                           this.ipsecName,
                           this.subinterface,
                           this.tunnel,
                           this.multilink,
                           this.loopback,
                           this.preclassify,
                           this.noCef,
                           this.maceEnabled,
                           this.nhrpConfigured);
   }

   public Ipv4Address getIpAddressMask() {
      return ipAddressMask;
   }

   /**
    * Replacing the mask leaves the address as it is, because the two are never adjusted together.
    */
   public Interface setIpAddressMask(Ipv4Address ipAddressMask) {
      if (Objects.equals(this.ipAddressMask, ipAddressMask)) {
         return this;
      }

      return new Interface(this.name,
                           this.description,
                           this.speed,
                           this.ipAddress,
                           ipAddressMask,
                           this.ipsecName,
                           this.subinterface,
                           this.tunnel,
                           this.multilink,
                           this.loopback,
                           this.preclassify,
                           this.noCef,
                           this.maceEnabled,
                           this.nhrpConfigured);
   }

   public String getIpsecName() {
      return ipsecName;
   }

   public Interface setIpsecName(String ipsecName) {
      if (Objects.equals(this.ipsecName, ipsecName)) {
         return this;
      }

      return new Interface(this.name,
                           this.description,
                           this.speed,
                           this.ipAddress,
                           this.ipAddressMask,
                           ipsecName,
                           this.subinterface,
                           this.tunnel,
                           this.multilink,
                           this.loopback,
                           this.preclassify,
                           this.noCef,
                           this.maceEnabled,
                           this.nhrpConfigured);
   }

   public boolean isSubinterface() {
      return subinterface;
   }

   /**
    * The boolean setters compare with == and return this when the flag already has the requested
    * value.
    */
   public Interface setSubinterface(boolean subinterface) {
      if (this.subinterface == subinterface) {
         return this;
      }

      return new Interface(this.name,
                           this.description,
                           this.speed,
                           this.ipAddress,
                           this.ipAddressMask,
                           this.ipsecName,
                           subinterface,
                           this.tunnel,
                           this.multilink,
                           this.loopback,
                           this.preclassify,
                           this.noCef,
                           this.maceEnabled,
                           this.nhrpConfigured);
   }

   public boolean isTunnel() {
      return tunnel;
   }

   public Interface setTunnel(boolean tunnel) {
      if (this.tunnel == tunnel) {
         return this;
      }

      return new Interface(this.name,
                           this.description,
                           this.speed,
                           this.ipAddress,
                           this.ipAddressMask,
                           this.ipsecName,
                           this.subinterface,
                           tunnel,
                           this.multilink,
                           this.loopback,
                           this.preclassify,
                           this.noCef,
                           this.maceEnabled,
                           this.nhrpConfigured);
   }

   public boolean isMultilink() {
      return multilink;
   }

   public Interface setMultilink(boolean multilink) {
      if (this.multilink == multilink) {
         return this;
      }

      return new Interface(this.name,
                           this.description,
                           this.speed,
                           this.ipAddress,
                           this.ipAddressMask,
                           this.ipsecName,
                           this.subinterface,
                           this.tunnel,
                           multilink,
                           this.loopback,
                           this.preclassify,
                           this.noCef,
                           this.maceEnabled,
                           this.nhrpConfigured);
   }

   public boolean isLoopback() {
      return loopback;
   }

   public Interface setLoopback(boolean loopback) {
      if (this.loopback == loopback) {
         return this;
      }

      return new Interface(this.name,
                           this.description,
                           this.speed,
                           this.ipAddress,
                           this.ipAddressMask,
                           this.ipsecName,
                           this.subinterface,
                           this.tunnel,
                           this.multilink,
                           loopback,
                           this.preclassify,
                           this.noCef,
                           this.maceEnabled,
                           this.nhrpConfigured);
   }

   public boolean isPreclassify() {
      return preclassify;
   }

   public Interface setPreclassify(boolean preclassify) {
      if (this.preclassify == preclassify) {
         return this;
      }

      return new Interface(this.name,
                           this.description,
                           this.speed,
                           this.ipAddress,
                           this.ipAddressMask,
                           this.ipsecName,
                           this.subinterface,
                           this.tunnel,
                           this.multilink,
                           this.loopback,
                           preclassify,
                           this.noCef,
                           this.maceEnabled,
                           this.nhrpConfigured);
   }

   public Interface setNoCef(boolean noCef) {
      if (this.noCef == noCef) {
         return this;
      }

      return new Interface(this.name,
                           this.description,
                           this.speed,
                           this.ipAddress,
                           this.ipAddressMask,
                           this.ipsecName,
                           this.subinterface,
                           this.tunnel,
                           this.multilink,
                           this.loopback,
                           this.preclassify,
                           noCef,
                           this.maceEnabled,
                           this.nhrpConfigured);
   }

   public boolean isNoCef() {
      return this.noCef;
   }

   public Interface setMaceEnabled(boolean maceEnabled) {
      if (this.maceEnabled == maceEnabled) {
         return this;
      }

      return new Interface(this.name,
                           this.description,
                           this.speed,
                           this.ipAddress,
                           this.ipAddressMask,
                           this.ipsecName,
                           this.subinterface,
                           this.tunnel,
                           this.multilink,
                           this.loopback,
                           this.preclassify,
                           this.noCef,
                           maceEnabled,
                           this.nhrpConfigured);
   }

   public boolean isMaceEnabled() {
      return maceEnabled;
   }

   public Interface setNhrpConfigured(boolean nhrpConfigured) {
      if (this.nhrpConfigured == nhrpConfigured) {
         return this;
      }

      return new Interface(this.name,
                           this.description,
                           this.speed,
                           this.ipAddress,
                           this.ipAddressMask,
                           this.ipsecName,
                           this.subinterface,
                           this.tunnel,
                           this.multilink,
                           this.loopback,
                           this.preclassify,
                           this.noCef,
                           this.maceEnabled,
                           nhrpConfigured);
   }

   public boolean isNhrpConfigured() {
      return this.nhrpConfigured;
   }

   // =========================================================================
   // toString

   @Override
   public String toString() {
      return "Interface[name=" + name
             + ",description=" + description
             + ",speed=" + speed
             + ",ipAddress=" + ipAddress
             + ",ipAddressMask=" + ipAddressMask
             + ",ipsecName=" + ipsecName
             + ",subinterface=" + subinterface
             + ",tunnel=" + tunnel
             + ",multilink=" + multilink
             + ",loopback=" + loopback
             + ",preclassify=" + preclassify
             + ",noCef=" + noCef
             + ",maceEnabled=" + maceEnabled
             + ",nhrpConfigured=" + nhrpConfigured + "]";
   }

   // =========================================================================
   // equals / hashcode

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }

      // The class is final, so instanceof admits only Interface objects here.
      if (!(o instanceof Interface)) {
         return false;
      }

      Interface i = (Interface) o;
      // speed and the flags compare by value. The reference fields use Objects.equals, so two
      // nulls count as equal.
      return Objects.equals(name, i.name)
             && Objects.equals(description, i.description)
             && speed == i.speed
             && Objects.equals(ipAddress, i.ipAddress)
             && Objects.equals(ipAddressMask, i.ipAddressMask)
             && Objects.equals(ipsecName, i.ipsecName)
             && subinterface == i.subinterface
             && tunnel == i.tunnel
             && multilink == i.multilink
             && loopback == i.loopback
             && preclassify == i.preclassify
             && noCef == i.noCef
             && maceEnabled == i.maceEnabled
             && nhrpConfigured == i.nhrpConfigured;
   }

   @Override
   public int hashCode() {
      // Combines the parts with XOR. The (int) cast keeps only the low 32 bits of speed, so
      // 4294967296 and 0 hash alike. Each flag has its own bit from 1 to 128; for example, tunnel
      // and loopback both true contribute 2 ^ 8 = 10.
      return Objects.hashCode(name)
             ^ Objects.hashCode(description)
             ^ (int) speed
             ^ Objects.hashCode(ipAddress)
             ^ Objects.hashCode(ipAddressMask)
             ^ Objects.hashCode(ipsecName)
             ^ (subinterface ? 1 : 0)
             ^ (tunnel ? 2 : 0)
             ^ (multilink ? 4 : 0)
             ^ (loopback ? 8 : 0)
             ^ (preclassify ? 16 : 0)
             ^ (noCef ? 32 : 0)
             ^ (maceEnabled ? 64 : 0)
             ^ (nhrpConfigured ? 128 : 0);
   }
}
