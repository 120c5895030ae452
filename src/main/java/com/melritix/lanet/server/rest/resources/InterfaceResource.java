/*
 * Represents one device interface for REST responses, assembled through the nested Builder and
 * then frozen. The builder starts from the two required values, device serial and name. Callers
 * chain setters for any optional values, and build() hands the current values to the private
 * constructor. Because the constructor copies fields one by one, later setter calls on the same
 * builder leave already-built instances untouched, so one builder can produce several variants.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The fields are final and have no setters. The annotation only documents intent, and tags holds
 * the ImmutableSet produced inside the builder.
 */
@Immutable
public class InterfaceResource {

   private final DeviceSerial deviceSerial;
   private final String name;
   private final String abbreviatedName;
   private final Ipv4Address address;
   private final Ipv4Address subnetMask;
   private final Long ifIndex;
   private final String description;
   private final Long speed;
   private final String type;
   private final String mtu;
   private final String destination;
   private final EntityTag label;
   /**
    * Input and output capacities are boxed and stay null when not set, so check for null before
    * unboxing.
    */
   private final Long inputCapacity;
   private final Long outputCapacity;
   private final WanType wanType;
   private final EntityTag serviceProvider;
   private final ImmutableSet<EntityTag> tags;
   private final QosNodeStatus status;

   /**
    * Only Builder.build calls this, so every instance carries the builder's defaults: WanType.NONE
    * unless set, and null for any other optional field never set.
    */
   private InterfaceResource(Builder builder) {
      this.deviceSerial = builder.deviceSerial;
      this.name = builder.name;
      this.abbreviatedName = builder.abbreviatedName;
      this.address = builder.address;
      this.subnetMask = builder.subnetMask;
      this.ifIndex = builder.ifIndex;
      this.description = builder.description;
      this.speed = builder.speed;
      this.type = builder.type;
      this.mtu = builder.mtu;
      this.destination = builder.destination;
      this.label = builder.label;
      this.inputCapacity = builder.inputCapacity;
      this.outputCapacity = builder.outputCapacity;
      this.wanType = builder.wanType;
      this.serviceProvider = builder.serviceProvider;
      this.tags = builder.tags;
      this.status = builder.status;
   }

   public DeviceSerial getDeviceSerial() {
      return this.deviceSerial;
   }

   public String getName() {
      return this.name;
   }

   public Ipv4Address getAddress() {
      return this.address;
   }

   public EntityTag getLabel() {
      return this.label;
   }

   public Long getInputCapacity() {
      return this.inputCapacity;
   }

   public Long getOutputCapacity() {
      return this.outputCapacity;
   }

   public WanType getWanType() {
      return this.wanType;
   }

   public EntityTag getServiceProvider() {
      return this.serviceProvider;
   }

   public ImmutableSet<EntityTag> getTags() {
      return this.tags;
   }

   public String getAbbreviatedName() {
      return this.abbreviatedName;
   }

   public Ipv4Address getSubnetMask() {
      return this.subnetMask;
   }

   public Long getIfIndex() {
      return this.ifIndex;
   }

   public String getDescription() {
      return this.description;
   }

   public Long getSpeed() {
      return this.speed;
   }

   public String getType() {
      return this.type;
   }

   public String getMtu() {
      return this.mtu;
   }

   public String getDestination() {
      return this.destination;
   }

   public QosNodeStatus getStatus() {
      return this.status;
   }

   public static class Builder {

      private DeviceSerial deviceSerial;
      private String name;
      private String abbreviatedName;
      private Ipv4Address address;
      private Ipv4Address subnetMask;
      private Long ifIndex;
      private String description;
      private Long speed;
      private String type;
      private String mtu;
      private String destination;
      private EntityTag label;
      private Long inputCapacity;
      private Long outputCapacity;
      /**
       * Defaults to NONE, so a resource built without calling setWanType still has a WAN type.
       * setWanType checks its argument for null.
       */
      private WanType wanType = WanType.NONE;
      private EntityTag serviceProvider;
      private ImmutableSet<EntityTag> tags;
      private QosNodeStatus status;

      /**
       * Both required values are null-checked before assignment. Every other field starts null
       * except wanType.
       */
      public Builder(DeviceSerial deviceSerial, String name) {
         ValidationUtils.checkNull(deviceSerial);
         ValidationUtils.checkNull(name);
         this.deviceSerial = deviceSerial;
         this.name = name;
      }

      public Builder setDeviceSerial(DeviceSerial deviceSerial) {
         ValidationUtils.checkNull(deviceSerial);
         this.deviceSerial = deviceSerial;
         return this;
      }

      public Builder setName(String name) {
         ValidationUtils.checkNull(name);
         this.name = name;
         return this;
      }

      /**
       * Unlike most optional setters this one null-checks its argument, yet abbreviatedName stays
       * null if the setter is never called.
       */
      public Builder setAbbreviatedName(String abbreviatedName) {
         ValidationUtils.checkNull(abbreviatedName);
         this.abbreviatedName = abbreviatedName;
         return this;
      }

      public Builder setAddress(Ipv4Address address) {
         this.address = address;
         return this;
      }

      public Builder setSubnetMask(Ipv4Address subnetMask) {
         this.subnetMask = subnetMask;
         return this;
      }

      public Builder setIfIndex(Long ifIndex) {
         this.ifIndex = ifIndex;
         return this;
      }

      public Builder setDescription(String description) {
         this.description = description;
         return this;
      }

      public Builder setSpeed(Long speed) {
         this.speed = speed;
         return this;
      }

      public Builder setType(String type) {
         this.type = type;
         return this;
      }

      public Builder setMtu(String mtu) {
         this.mtu = mtu;
         return this;
      }

      public Builder setDestination(String destination) {
         this.destination = destination;
         return this;
      }

      public Builder setLabel(EntityTag label) {
         this.label = label;
         return this;
      }

      public Builder setInputCapacity(Long inputCapacity) {
         this.inputCapacity = inputCapacity;
         return this;
      }

      public Builder setOutputCapacity(Long outputCapacity) {
         this.outputCapacity = outputCapacity;
         return this;
      }

      public Builder setWanType(WanType wanType) {
         ValidationUtils.checkNull(wanType);
         this.wanType = wanType;
         return this;
      }

      public Builder setServiceProvider(EntityTag serviceProvider) {
         this.serviceProvider = serviceProvider;
         return this;
      }

      /**
       * A null argument is ignored rather than clearing tags, so a set given earlier survives.
       * Otherwise the set is converted with CollectionUtils.toImmutableSet before it is stored.
       */
      public Builder setTags(Set<EntityTag> tags) {
         if (tags != null) {
            this.tags = CollectionUtils.toImmutableSet(tags);
         }
         return this;
      }

      public Builder setStatus(QosNodeStatus status) {
         this.status = status;
         return this;
      }

      /**
       * Can be called repeatedly, and each call yields a new instance reflecting the builder's
       * state at that moment.
       */
      public InterfaceResource build() {
         return new InterfaceResource(this);
      }
   }
}
