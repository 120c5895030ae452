/*
 * Enumerates the flow technologies, each with a display name and a definition. Each definition is
 * built once, when its constant is created, by a static factory method. Every factory lists
 * required field sets as alternatives, where a record must hold all ids of at least one set. It
 * also lists ids that must be absent and picks a read algorithm. Display names drive toString and
 * the reverse lookup by name.
 */
package com.melritix.lanet.commons.core.nfstore.flex.technology;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

public enum FlowTechnologyType {
   /**
    * Declaration order is the order of values(), which the name lookup and the definition
    * manager's lists follow.
    */
   NETFLOW("Basic Flow", FlowTechnologyType::createNetflowDefinition),
   MEDIANET("Medianet", FlowTechnologyType::createMedianetDefinition),
   AVC("Application (AVC)", FlowTechnologyType::createAvcDefinition),
   NSEL("Firewall", FlowTechnologyType::createNselDefinition),
   PFR("PfR", FlowTechnologyType::createPfrDefinition),
   WIRELESS("Wireless", FlowTechnologyType::createWirelessDefinition),
   LIVE_FLOW_MEDIA_DN("LiveFlow Media DN", FlowTechnologyType::createLiveFlowMediaDNDefinition),
   VELOCLOUD("VeloCloud", FlowTechnologyType::createVeloCloudDefinition),
   UNKNOWN("Unknown", FlowTechnologyType::createUnknownDefinition),
   ALL("ALL", FlowTechnologyType::createAllDefinition);

   public static final String ALL_LABEL = "All Flow Types";
   private final String displayName;
   private final FlowTechnologyTypeDefinition definition;

   /**
    * definitionFactory receives the constant under construction, so the definition can refer back
    * to its own type.
    */
   private FlowTechnologyType(String displayName, Function<FlowTechnologyType, FlowTechnologyTypeDefinition> definitionFactory) {
      ValidationUtils.checkNull(displayName);
      ValidationUtils.checkNull(definitionFactory);
      this.displayName = displayName;
      // Must follow the displayName assignment, because the definition's toString reads the
      // display name of the type it holds.
      this.definition = definitionFactory.apply(this);
   }

   public String getDisplayName() {
      return this.displayName;
   }

   public FlowTechnologyTypeDefinition getDefinition() {
      return this.definition;
   }

   /**
    * Matches case-sensitively against display names, not constant names, and returns null when
    * nothing matches. ALL_LABEL, for example, is "All Flow Types" and differs from ALL's display
    * name "ALL", so looking it up yields null.
    */
   public static FlowTechnologyType getTypeFromDisplayName(String displayName) {
      ValidationUtils.checkEmptyString(displayName);
      return Arrays.asList(values()).stream().filter((name) -> {
         return displayName.equals(name.getDisplayName());
      }).findFirst().orElse(null);
   }

   /**
    * Returns the display name rather than the constant name, so string conversion and name() give
    * different text, e.g. "Basic Flow" versus NETFLOW.
    */
   public String toString() {
      return this.displayName;
   }

   /**
    * A single required set, so PROTOCOL and L4_DST_PORT must both be present. The prohibited ids
    * cover the ids that the Medianet, AVC, firewall, PfR, wireless and VeloCloud definitions
    * require, PFR_STATUS aside, so holding any of them rules this definition out. The LiveFlow
    * Media DN ids are not among them.
    */
   private static FlowTechnologyTypeDefinition createNetflowDefinition(FlowTechnologyType type) {
      ValidationUtils.checkNull(type);
      ImmutableList<Collection<InfoElementId>> requiredFieldAll = CollectionUtils.toImmutableList(new Collection[]{CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.PROTOCOL.getId(), SnmpInfoElements.L4_DST_PORT.getId()})});
      ImmutableList<InfoElementId> mustNotHaveFields = CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.MEDIA_EVENT.getId(), SnmpInfoElements.RTP_SSRC.getId(), SnmpInfoElements.IPV4_BR_ADDR.getId(), SnmpInfoElements.SOURCE_SITE_ID.getId(), SnmpInfoElements.WAAS_OPTIMIZATION_SEGMENT.getId(), SnmpInfoElements.SERVER_TRANSPORT_PORT.getId(), SnmpInfoElements.FW_EVENT.getId(), SnmpInfoElements.FW_HSL_EVENT.getId(), SnmpInfoElements.NAT_EVENT.getId(), SnmpInfoElements.WIRELESS_SSID.getId(), SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId(), SnmpInfoElements.VELOCLOUD_LINK_UUID.getId()});
      return new FlowTechnologyTypeDefinition(type, requiredFieldAll, mustNotHaveFields, FlowTechnologyReadAlgorithm.TOP_ACTIVE_AND_BURSTY_N);
   }

   private static FlowTechnologyTypeDefinition createMedianetDefinition(FlowTechnologyType type) {
      ValidationUtils.checkNull(type);
      // Two alternative single-id sets: either MEDIA_EVENT or RTP_SSRC is enough, and nothing is
      // prohibited.
      ImmutableList<Collection<InfoElementId>> requiredFieldAll = CollectionUtils.toImmutableList(new Collection[]{CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.MEDIA_EVENT.getId()}), CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.RTP_SSRC.getId()})});
      ImmutableList<InfoElementId> mustNotHaveFields = CollectionUtils.emptyImmutableList();
      return new FlowTechnologyTypeDefinition(type, requiredFieldAll, mustNotHaveFields, FlowTechnologyReadAlgorithm.TOP_N);
   }

   private static FlowTechnologyTypeDefinition createAvcDefinition(FlowTechnologyType type) {
      ValidationUtils.checkNull(type);
      // Either SERVER_TRANSPORT_PORT or WAAS_OPTIMIZATION_SEGMENT qualifies, but RTP_SSRC is
      // prohibited. A record with a server port and an RTP SSRC therefore meets Medianet's
      // requirement and fails this one.
      ImmutableList<Collection<InfoElementId>> requiredFieldAll = CollectionUtils.toImmutableList(new Collection[]{CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.SERVER_TRANSPORT_PORT.getId()}), CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.WAAS_OPTIMIZATION_SEGMENT.getId()})});
      ImmutableList<InfoElementId> mustNotHaveFields = CollectionUtils.toImmutableList(CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.RTP_SSRC.getId()}));
      return new FlowTechnologyTypeDefinition(type, requiredFieldAll, mustNotHaveFields, FlowTechnologyReadAlgorithm.LAST_N);
   }

   private static FlowTechnologyTypeDefinition createNselDefinition(FlowTechnologyType type) {
      ValidationUtils.checkNull(type);
      // Any one of the three event ids is enough.
      ImmutableList<Collection<InfoElementId>> requiredFieldAll = CollectionUtils.toImmutableList(new Collection[]{CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.FW_EVENT.getId()}), CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.FW_HSL_EVENT.getId()}), CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.NAT_EVENT.getId()})});
      ImmutableList<InfoElementId> mustNotHaveFields = CollectionUtils.emptyImmutableList();
      return new FlowTechnologyTypeDefinition(type, requiredFieldAll, mustNotHaveFields, FlowTechnologyReadAlgorithm.LAST_N);
   }

   private static FlowTechnologyTypeDefinition createPfrDefinition(FlowTechnologyType type) {
      ValidationUtils.checkNull(type);
      // Two alternatives: IPV4_BR_ADDR together with PFR_STATUS, or SOURCE_SITE_ID alone. A record
      // holding IPV4_BR_ADDR without PFR_STATUS and without SOURCE_SITE_ID satisfies neither.
      ImmutableList<Collection<InfoElementId>> requiredFieldAll = CollectionUtils.toImmutableList(new Collection[]{CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.IPV4_BR_ADDR.getId(), SnmpInfoElements.PFR_STATUS.getId()}), CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.SOURCE_SITE_ID.getId()})});
      ImmutableList<InfoElementId> mustNotHaveFields = CollectionUtils.emptyImmutableList();
      return new FlowTechnologyTypeDefinition(type, requiredFieldAll, mustNotHaveFields, FlowTechnologyReadAlgorithm.LAST_N);
   }

   private static FlowTechnologyTypeDefinition createWirelessDefinition(FlowTechnologyType type) {
      ValidationUtils.checkNull(type);
      // Either the SSID id or the access point MAC address id is enough.
      ImmutableList<Collection<InfoElementId>> requiredFieldAll = CollectionUtils.toImmutableList(new Collection[]{CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.WIRELESS_SSID.getId()}), CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId()})});
      ImmutableList<InfoElementId> mustNotHaveFields = CollectionUtils.emptyImmutableList();
      return new FlowTechnologyTypeDefinition(type, requiredFieldAll, mustNotHaveFields, FlowTechnologyReadAlgorithm.LAST_N);
   }

   private static FlowTechnologyTypeDefinition createLiveFlowMediaDNDefinition(FlowTechnologyType type) {
      ValidationUtils.checkNull(type);
      // One set of two ids, so the signaling protocol and the dialed number must both be present.
      ImmutableList<Collection<InfoElementId>> requiredFieldAll = CollectionUtils.toImmutableList(new Collection[]{CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.VOIP_SIGNALING_PROTOCOL.getId(), SnmpInfoElements.DIAL_NUMBER.getId()})});
      ImmutableList<InfoElementId> mustNotHaveFields = CollectionUtils.emptyImmutableList();
      return new FlowTechnologyTypeDefinition(type, requiredFieldAll, mustNotHaveFields, FlowTechnologyReadAlgorithm.LAST_N);
   }

   private static FlowTechnologyTypeDefinition createVeloCloudDefinition(FlowTechnologyType type) {
      ValidationUtils.checkNull(type);
      // The VeloCloud link UUID alone qualifies, and basic flow prohibits this same id.
      ImmutableList<Collection<InfoElementId>> requiredFieldAll = CollectionUtils.toImmutableList(new Collection[]{CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.VELOCLOUD_LINK_UUID.getId()})});
      ImmutableList<InfoElementId> mustNotHaveFields = CollectionUtils.emptyImmutableList();
      return new FlowTechnologyTypeDefinition(type, requiredFieldAll, mustNotHaveFields, FlowTechnologyReadAlgorithm.LAST_N);
   }

   private static FlowTechnologyTypeDefinition createUnknownDefinition(FlowTechnologyType type) {
      ValidationUtils.checkNull(type);
      // Empty required and prohibited lists, so no field constrains this definition.
      ImmutableList<Collection<InfoElementId>> requiredFieldAll = CollectionUtils.emptyImmutableList();
      ImmutableList<InfoElementId> mustNotHaveFields = CollectionUtils.emptyImmutableList();
      return new FlowTechnologyTypeDefinition(type, requiredFieldAll, mustNotHaveFields, FlowTechnologyReadAlgorithm.LAST_N);
   }

   private static FlowTechnologyTypeDefinition createAllDefinition(FlowTechnologyType type) {
      ValidationUtils.checkNull(type);
      // Same lists and algorithm as UNKNOWN, so the two definitions differ only in their
      // technology type, which equals compares.
      ImmutableList<Collection<InfoElementId>> requiredFieldAll = CollectionUtils.emptyImmutableList();
      ImmutableList<InfoElementId> mustNotHaveFields = CollectionUtils.emptyImmutableList();
      return new FlowTechnologyTypeDefinition(type, requiredFieldAll, mustNotHaveFields, FlowTechnologyReadAlgorithm.LAST_N);
   }
}
