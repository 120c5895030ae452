/*
 * Enumerates flow statistics, each tied to a value class, one InfoElementId used for aggregation,
 * and one or more associated InfoElementIds taken from SnmpInfoElements. Each constant's
 * constructor runs once during enum class initialization. It resolves every associated id into
 * IPFIX and NetFlow v9 InfoElements through SnmpInfoElements.getInfoElement, keeping only the ids
 * that each version defines. The ids and both element lists are then frozen as unmodifiable
 * collections, and the getters return them directly. Nothing changes after class loading, so
 * callers may share these collections freely.
 */
package com.melritix.lanet.commons.core.netflow.avc;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public enum AvcStatistic {

   /**
    * The argument after the value class is the aggregation id, and the rest are the associated
    * ids; here a single id fills both roles.
    */
   SERVER_RESPONSE_TIME_SUM(Long.class,
           SnmpInfoElements.ART_SERVER_RESPONSE_TIME_SUM.getId(),
           SnmpInfoElements.ART_SERVER_RESPONSE_TIME_SUM.getId()),
   SERVER_RESPONSE_TIME_MAX(Long.class,
           SnmpInfoElements.ART_SERVER_RESPONSE_TIME_MAX.getId(),
           SnmpInfoElements.ART_SERVER_RESPONSE_TIME_MAX.getId()),
   COUNT_RESPONSES_SUM(Long.class,
           SnmpInfoElements.ART_COUNT_RESPONSES.getId(),
           SnmpInfoElements.ART_COUNT_RESPONSES.getId()),

   TOTAL_TRANSACTIONS_TIME_SUM(Long.class,
           SnmpInfoElements.ART_TOTAL_TRANSACTION_TIME_SUM.getId(),
           SnmpInfoElements.ART_TOTAL_TRANSACTION_TIME_SUM.getId()),
   TRANSACTIONS_SUM(Long.class,
           SnmpInfoElements.ART_COUNT_TRANSACTIONS.getId(),
           SnmpInfoElements.ART_COUNT_TRANSACTIONS.getId()),

   COUNT_RETRANSMISSIONS_SUM(Long.class,
           SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(),
           SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId()),

   /**
    * Adds a second associated id, so this constant's set and lists can hold two entries while
    * aggregation still uses the first id.
    */
   SERVER_NETWORK_TIME_SUM(Long.class,
           SnmpInfoElements.ART_SERVER_NETWORK_TIME_SUM.getId(),
           SnmpInfoElements.ART_SERVER_NETWORK_TIME_SUM.getId(),
           SnmpInfoElements.ART_LONGLIVED_SERVER_NETWORK_TIME_SUM.getId()),

   SERVER_NETWORK_TIME_MAX(Long.class,
           SnmpInfoElements.ART_SERVER_NETWORK_TIME_MAX.getId(),
           SnmpInfoElements.ART_SERVER_NETWORK_TIME_MAX.getId()),

   CLIENT_NETWORK_TIME_SUM(Long.class,
           SnmpInfoElements.ART_CLIENT_NETWORK_TIME_SUM.getId(),
           SnmpInfoElements.ART_CLIENT_NETWORK_TIME_SUM.getId(),
           SnmpInfoElements.ART_LONGLIVED_CLIENT_NETWORK_TIME_SUM.getId()),

   CLIENT_NETWORK_TIME_MAX(Long.class,
           SnmpInfoElements.ART_CLIENT_NETWORK_TIME_MAX.getId(),
           SnmpInfoElements.ART_CLIENT_NETWORK_TIME_MAX.getId()),

   NETWORK_TIME_SUM(Long.class,
           SnmpInfoElements.ART_NETWORK_TIME_SUM.getId(),
           SnmpInfoElements.ART_NETWORK_TIME_SUM.getId(),
           SnmpInfoElements.ART_LONGLIVED_NETWORK_TIME_SUM.getId()),

   NETWORK_TIME_MAX(Long.class,
           SnmpInfoElements.ART_NETWORK_TIME_MAX.getId(),
           SnmpInfoElements.ART_NETWORK_TIME_MAX.getId()),

   /**
    * Aggregation uses ART_COUNT_NEW_CONNECTIONS, while the associated set starts with the _ASR id;
    * the IPFIX and v9 lists therefore list the _ASR element first.
    */
   NEW_CONNECTIONS_SUM(Long.class,
           SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS.getId(),
           SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR.getId(),
           SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS.getId()),

   SERVER_NETWORK_TIME_NUM_SAMPLES(Long.class,
           SnmpInfoElements.ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES.getId(),
           SnmpInfoElements.ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES.getId()),

   CLIENT_NETWORK_TIME_NUM_SAMPLES(Long.class,
           SnmpInfoElements.ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES.getId(),
           SnmpInfoElements.ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES.getId()),

   NETWORK_TIME_NUM_SAMPLES(Long.class,
           SnmpInfoElements.ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES.getId(),
           SnmpInfoElements.ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES.getId()),

   /**
    * Pairs a specific byte-count id with the generic OUT_BYTES id in its associated set.
    */
   @Deprecated
   MACE_SERVER_BYTES_SUM(Long.class,
           SnmpInfoElements.ART_SERVER_BYTES_NETWORK.getId(),
           SnmpInfoElements.ART_SERVER_BYTES_NETWORK.getId(),
           SnmpInfoElements.OUT_BYTES.getId()),

   @Deprecated
   MACE_CLIENT_BYTES_SUM(Long.class,
           SnmpInfoElements.ART_CLIENT_BYTES_NETWORK.getId(),
           SnmpInfoElements.ART_CLIENT_BYTES_NETWORK.getId(),
           SnmpInfoElements.IN_BYTES.getId()),

   @Deprecated
   ART_SERVER_BYTES_SUM(Long.class,
           SnmpInfoElements.ART_SERVER_BYTES.getId(),
           SnmpInfoElements.ART_SERVER_BYTES.getId()),

   @Deprecated
   ART_CLIENT_BYTES_SUM(Long.class,
           SnmpInfoElements.ART_CLIENT_BYTES.getId(),
           SnmpInfoElements.ART_CLIENT_BYTES.getId()),

   LIVEWIRE_CONNECTION_LOST(Long.class,
           SnmpInfoElements.LIVEACTION_CONNECTION_LOST.getId(),
           SnmpInfoElements.LIVEACTION_CONNECTION_LOST.getId()),

   LIVEWIRE_CONNECTION_REFUSED(Long.class,
           SnmpInfoElements.LIVEACTION_CONNECTION_REFUSED.getId(),
           SnmpInfoElements.LIVEACTION_CONNECTION_REFUSED.getId()),

   LIVEWIRE_ZERO_WINDOW(Long.class,
           SnmpInfoElements.LIVEACTION_ZERO_WINDOW.getId(),
           SnmpInfoElements.LIVEACTION_ZERO_WINDOW.getId()),

   LIVEWIRE_LOW_WINDOW(Long.class,
           SnmpInfoElements.LIVEACTION_LOW_WINDOW.getId(),
           SnmpInfoElements.LIVEACTION_LOW_WINDOW.getId());
   /**
    * In every constant declared here this id also appears among the associated ids, although the
    * constructor does not require it.
    */
   private final InfoElementId aggregationInfoElementId;
   /**
    * InfoElementIds associated to that statistic, in declaration order.
    */
   private final Set<InfoElementId> associatedInfoElementIds;
   /**
    * Full IPFIX InfoElements associated to that statistic, in the order of the associated ids.
    */
   private final List<InfoElement<Number>> associatedInfoElements;
   /**
    * NetFlow v9 counterpart of associatedInfoElements, filtered the same way, so it can be shorter
    * than the id set or the IPFIX list.
    */
   private final List<InfoElement<Number>> associatedInfoElementsV9;
   /**
    * Every constant here passes Long.class; the value is stored exactly as given.
    */
   private final Class<?> valueClass;

   private AvcStatistic(Class<?> valueClass, InfoElementId aggregationInfoElementId, InfoElementId... associatedInfoElementIds) {
      ValidationUtils.checkNull(valueClass);
      ValidationUtils.checkNull(aggregationInfoElementId);
      ValidationUtils.checkNull(associatedInfoElementIds);
      this.valueClass = valueClass;
      this.aggregationInfoElementId = aggregationInfoElementId;
      // The LinkedHashSet drops duplicate ids but keeps first-occurrence order, so (A, B, A)
      // becomes {A, B}; an empty varargs array gives an empty set.
      this.associatedInfoElementIds = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(associatedInfoElementIds)));

      List<InfoElement<Number>> ipfixBuilder = new ArrayList<>();
      List<InfoElement<Number>> v9Builder = new ArrayList<>();
      // Iterates the deduplicated set rather than the raw array, so each id is resolved at most
      // once per flow version.
      for (InfoElementId infoElementId : this.associatedInfoElementIds) {
         InfoElement<Number> infoElement = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, infoElementId);
         // A null result means the version defines no element for this id, so the id is skipped
         // and list positions need not line up with positions in the set.
         if (infoElement != null) {
            ipfixBuilder.add(infoElement);
         }
         infoElement = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, infoElementId);
         if (infoElement != null) {
            v9Builder.add(infoElement);
         }
      }
      // Both lists are wrapped as unmodifiable, and no other reference to the backing ArrayLists
      // remains, so the getters can hand them out without copying.
      this.associatedInfoElements = Collections.unmodifiableList(ipfixBuilder);
      this.associatedInfoElementsV9 = Collections.unmodifiableList(v9Builder);
   }

   public Set<InfoElementId> getAssociatedInfoElementIds() {
      return associatedInfoElementIds;
   }

   public List<InfoElement<Number>> getAssociatedInfoElements() {
      return associatedInfoElements;
   }

   public List<InfoElement<Number>> getAssociatedInfoElementsV9() {
      return associatedInfoElementsV9;
   }

   public InfoElementId getAggregationInfoElementId() {
      return aggregationInfoElementId;
   }

   public Class<?> getValueClass() {
      return valueClass;
   }
}
