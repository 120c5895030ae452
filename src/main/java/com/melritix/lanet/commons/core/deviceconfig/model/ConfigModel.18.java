package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.IntRangeSet;
import com.melritix.commons.collection.RangeSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NexusQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.List;
import java.util.Set;

/**
 * Model of a device's policy/class configuration. The maps are final and immutable. Every setter,
 * adder and remover returns the model built by replaceMappingMap instead of changing this one, so
 * callers must keep the returned instance or the change is lost.
 */
public class ConfigModel implements Serializable {

   private final ImmutableMap<String, NbarProtocol> nbarProtocolMap;
   private final ImmutableMap<ClassId, String> classIdNameMap;
   private final ImmutableMap<PolicyId, String> policyIdNameMap;
   private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap;
   private final ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap;

   /**
    * Derived caches that stay null until their getter first runs. They are not final and are
    * filled under the instance lock. Because the NBAR map is final and immutable, a built cache
    * stays valid for this instance.
    */
   private RangeSet<Integer> nbarProtocolUsedTcpPorts;
   private RangeSet<Integer> nbarProtocolUsedUdpPorts;
   private RangeSet<Integer> predefinedNbarProtocolOriginalTcpPorts;

   /**
    * Separate id types keep policy ids and class ids from being swapped in map keys.
    */
   private static class ClassId extends Id {}

   private static class PolicyId extends Id {}

   /**
    * False if the class has no match statements. An unknown class name is passed on to getClassId
    * to handle.
    */
   public boolean hasMatchStatement(String className, MatchStatement matchStatement) throws NoSuchObjectException {
      if (className == null) throw new IllegalArgumentException("className is null");
      if (matchStatement == null) throw new IllegalArgumentException("match is null");

      ClassId classId = getClassId(className);
      List<MatchStatement> matchStatements = matchStatementMap.get(classId);
      return matchStatements != null && matchStatements.contains(matchStatement);
   }

   /**
    * Returns the position of the first equal statement in the class's list. A class with no list,
    * or without the statement, throws NoSuchObjectException rather than returning -1.
    */
   public int indexOfMatchStatement(String className, MatchStatement matchStatement) throws NoSuchObjectException {
      if (className == null) throw new IllegalArgumentException("className is null");
      if (matchStatement == null) throw new IllegalArgumentException("match is null");

      ClassId classId = getClassId(className);
      List<MatchStatement> matchStatements = matchStatementMap.get(classId);
      int index;
      // The assignment runs only when the list is non-null, because of short-circuit evaluation.
      if (matchStatements == null || (index = matchStatements.indexOf(matchStatement)) == -1) {
         throw new NoSuchObjectException("no such match statement " + matchStatement + " in class " + className);
      }
      return index;
   }

   /**
    * Never returns null. A known class with no entry gets an empty immutable list.
    */
   public List<MatchStatement> getMatchStatements(String className) throws NoSuchObjectException {
      if (className == null) throw new IllegalArgumentException("className is null");

      ClassId classId = getClassId(className);
      List<MatchStatement> matchStatements = matchStatementMap.get(classId);
      if (matchStatements == null) {
         matchStatements = CollectionUtils.emptyImmutableList();
      }
      return matchStatements;
   }


   /**
    * Both names must resolve. The policy is looked up first, so when both are unknown the failure
    * comes from the policy lookup.
    */
   private ImmutablePair<PolicyId, ClassId> getMappingKey(Mapping mapping) throws NoSuchObjectException {
      PolicyId policyId = getPolicyId(mapping.getPolicyName());
      ClassId classId = getClassId(mapping.getClassName());
      return ImmutablePair.makePair(policyId, classId);
   }

   /**
    * The key holds only ids, so the policy and class names are looked up again to build a readable
    * error message.
    */
   private MappingDetail getMappingDetail(ImmutablePair<PolicyId, ClassId> key) throws NoSuchObjectException {
      MappingDetail detail = mappingMap.get(key);
      if (detail == null) {
         final String policyName = policyIdNameMap.get(key.getFirst());
         final String className = classIdNameMap.get(key.getSecond());
         final Mapping mapping = new Mapping(policyName, className);
         throw new NoSuchObjectException("no such mapping: " + mapping);
      }
      return detail;
   }

   /**
    * Same lookup-then-replace pattern as the other mapping mutators. An unknown policy, class or
    * mapping throws before anything is changed.
    */
   public ConfigModel addMarking(Mapping mapping, Marking marking) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");
      if (marking == null) throw new IllegalArgumentException("marking is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.addMarking(marking)));
   }

   /**
    * Only the Dbl's own mapping selects the target, and any Dbl already set there is replaced.
    */
   public ConfigModel addDbl(Dbl dbl) throws NoSuchObjectException {
      if (dbl == null) throw new IllegalArgumentException("marking is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(dbl.getMapping());
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setDynamicBufferLimiting(dbl)));
   }

   /**
    * Clears whatever Dbl the mapping holds. Only the argument's mapping is read, not its other
    * values.
    */
   public ConfigModel removeDbl(Dbl dbl) throws NoSuchObjectException {
      if (dbl == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(dbl.getMapping());
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setDynamicBufferLimiting(null)));
   }


   public ConfigModel removeMarking(Mapping mapping, Marking marking) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");
      if (marking == null) throw new IllegalArgumentException("marking is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.removeMarking(marking)));
   }

   public Set<Marking> getMarkings(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getMarkings();
   }

   /**
    * Joins each queueing's display text with ", ". For example, Fair followed by a 20% class-based
    * queueing gives "Fair, 20%, ", which is trimmed to "Fair, 20%". Throws NoSuchObjectException
    * like getQueueings for an unknown mapping.
    */
   public String getQueueingsAsString(Mapping mapping) {
      List<Queueing> orig = getQueueings(mapping);
      // Needed because an empty list leaves no comma, and substring(0, -1) would throw.
      if (orig.isEmpty()) return "";

      String displayString = "";
      for (Queueing q : orig) {
         displayString += getDisplayString(q) + ", ";
      }

      // The trailing separator is always the last comma, so commas inside a display string such as
      // "Priority Level 1, 500 Kbps" survive the trim.
      return displayString.substring(0, displayString.lastIndexOf(','));
   }

   /**
    * Dispatches on getType() and casts to the matching subclass. Each type is assumed to be paired
    * with that subclass. A null queueing yields "", and a type not listed here throws.
    */
   private static String getDisplayString(Queueing queueing) {
      if (queueing == null) return "";

      switch (queueing.getType()) {
         case CLASS_BASED:
            return "Class-based: " + getDisplayString((ClassBasedQueueing) queueing);
         case PRIORITY:
            return getDisplayString((PriorityQueueing) queueing);
         case FAIR:
            return "Fair";
         case NEXUS:
            NexusQueueing nxQueueing = (NexusQueueing) queueing;
            String displayString = "";
            // A rate with its unit takes precedence over a priority level. Either one is followed
            // by ";" as a separator before the queue depth.
            if (nxQueueing.getRate() != null && nxQueueing.getRateUnit() != null) {
               String displayName;
               switch (nxQueueing.getRateUnit()) {
                  case PERCENT:
                     displayName = "%";
                     break;
                  case PERCENT_REMAINING:
                     displayName = "% rem";
                     break;
                  default:
                     displayName = " " + nxQueueing.getRateUnit().getDisplayName();
               }
               // For example, rate 20 with PERCENT gives "20%;", and with PERCENT_REMAINING gives
               // "20% rem;".
               displayString = nxQueueing.getRate() + displayName + ";";
            } else if (nxQueueing.getPriorityLevel() != null) {
               displayString = nxQueueing.getPriorityLevel() + ";";
            }
            // Without a queue depth the separator is dropped, so only "20%" remains. If neither a
            // rate nor a level is set, the result is the empty string.
            if (nxQueueing.getQueueDepth() == null) {
               displayString = displayString.replace(";", "");
            } else {
               // For example, "20%;" with a depth of 100 PACKETS becomes "20%;100 Packets".
               displayString += nxQueueing.getQueueDepth().getValue();
               switch (nxQueueing.getQueueDepth().getUnit()) {
                  case PACKETS:
                     displayString += " Packets";
                     break;
                  case BYTES:
                     displayString += " B";
                     break;
                  case KBYTES:
                     displayString += " KB";
                     break;
                  case MBYTES:
                     displayString += " MB";
                     break;
                  case PERCENT:
                     displayString += "%";
                     break;
                  default:
                     // Other depth units fall back to the unit's read command text.
                     displayString += " " + nxQueueing.getQueueDepth().getUnit().getReadCommand();
               }
            }
            return displayString;
         default:
            throw new RuntimeException("Unhandled queueing type: " + queueing.getType());
      }
   }

   /**
    * Without a rate unit, the text is "Priority", or "Priority Level N" when a level is set. With
    * a rate unit, the level, if present, is put before the rate.
    */
   private static String getDisplayString(PriorityQueueing queueing) {
      if (queueing == null) return "";

      // Created per call because NumberFormat instances are not thread-safe. It uses the default
      // locale, so in an English locale a rate of 1500000 shows as "1,500,000 Kbps".
      NumberFormat format = NumberFormat.getNumberInstance();
      format.setGroupingUsed(true);

      PriorityQueueing.RateUnit rateUnit = queueing.getRateUnit();
      Integer priorityLevel = queueing.getPriorityLevel();
      if (rateUnit == null) {
         if (priorityLevel != null) {
            return "Priority Level " + priorityLevel;
         }
         return "Priority";
      }
      switch (rateUnit) {
         case KBPS:
            final String rateDisplayString = format.format(queueing.getRate()) + " Kbps";
            if (priorityLevel != null) {
               return "Priority Level " + priorityLevel + ", " + rateDisplayString;
            } else {
               return rateDisplayString;
            }
         case PERCENT:
            // Percent rates are concatenated as they are, without locale grouping.
            final String rateDisplayString2 = queueing.getRate() + "%";
            if (priorityLevel != null) {
               return "Priority Level " + priorityLevel + ", " + rateDisplayString2;
            } else {
               return rateDisplayString2;
            }
         default:
            throw new RuntimeException("Unhandled priority queueing rate unit: " + queueing.getRateUnit());
      }
   }

   /**
    * Every rate form is followed by the offset when one is set. For example, rate 30 with
    * PERCENT_REMAINING and offset 5 gives "30% rem. offset 5".
    */
   private static String getDisplayString(ClassBasedQueueing queueing) {
      if (queueing == null) return "";

      NumberFormat format = NumberFormat.getNumberInstance();
      format.setGroupingUsed(true);

      String userDefinedOffset = queueing.getUserDefinedOffset() != null ? " offset " + queueing.getUserDefinedOffset()
         : "";
      switch (queueing.getRateUnit()) {
         case PERCENT:
            return queueing.getRate() + "%" + userDefinedOffset;
         case PERCENT_REMAINING:
            return queueing.getRate() + "% rem." + userDefinedOffset;
         case KBPS:
            // Only Kbps rates get locale grouping, for example 64000 shows as "64,000 Kbps".
            return format.format(queueing.getRate()) + " Kbps" + userDefinedOffset;
         case REMAINING_RATIO:
            return "rem. ratio " + queueing.getRate() + userDefinedOffset;
         default:
            throw new RuntimeException("Unhandled class-based queueing rate unit: " + queueing.getRateUnit());
      }
   }

   /**
    * Looks the detail up directly rather than through getMappingDetail, so the error message shows
    * the caller's mapping instead of names rebuilt from the ids.
    */
   public List<Queueing> getQueueings(Mapping mapping) {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail mappingDetail = mappingMap.get(key);
      if (mappingDetail == null) {
         throw new NoSuchObjectException("no such mapping: " + mapping);
      }
      return mappingDetail.getQueueings();
   }

   public ConfigModel addQueueing(Mapping mapping, Queueing queueing) {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");
      if (queueing == null) throw new IllegalArgumentException("queueing is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.addQueueing(queueing)));
   }

   public ConfigModel removeQueueing(Mapping mapping, Queueing queueing) {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");
      if (queueing == null) throw new IllegalArgumentException("queueing is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.removeQueueing(queueing)));
   }

   public ConfigModel setPolicyMapClassFlowMonitorName(Mapping mapping, String flowMonitorName) {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(
         CollectionUtils.immutablePut(mappingMap, key, detail.setPolicymapClassFlowMonitorName(flowMonitorName)));
   }

   public String getPolicyMapClassFlowMonitorName(Mapping mapping) {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail mappingDetail = mappingMap.get(key);
      if (mappingDetail == null) {
         throw new NoSuchObjectException("no such mapping: " + mapping);
      }
      return mappingDetail.getPolicymapClassFlowMonitorName();
   }

   /**
    * The policing value is passed on without a null check, as are the values of the other feature
    * setters below.
    */
   public ConfigModel setPolicing(Mapping mapping, Policing policing) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setPolicing(policing)));
   }

   public Policing getPolicing(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getPolicing();
   }

   public ConfigModel setShaping(Mapping mapping, Shaping shaping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setShaping(shaping)));
   }

   public Shaping getShaping(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getShaping();
   }

   public ConfigModel setDrop(Mapping mapping, Drop drop) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setDrop(drop)));
   }

   public Drop getDrop(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getDrop();
   }

   public Dbl getDbl(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getDynamicBufferLimiting();
   }

   public ConfigModel setDbl(Mapping mapping, Dbl dbl) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setDynamicBufferLimiting(dbl)));
   }

   public ConfigModel setCompressionHeaderIp(Mapping mapping, CompressionHeaderIp compressionHeaderIp)
      throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this
         .replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setCompressionHeaderIp(compressionHeaderIp)));
   }

   public CompressionHeaderIp getCompressionHeaderIp(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getCompressionHeaderIp();
   }

   public ConfigModel setRandomDetect(Mapping mapping, RandomDetect randomDetect) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setRandomDetect(randomDetect)));
   }

   public RandomDetect getRandomDetect(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getRandomDetect();
   }

   public List<UnknownFeature> getUnknownFeatures(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getUnknownFeatures();
   }

   public ConfigModel addUnknownFeature(Mapping mapping, UnknownFeature feature) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.addUnknownFeature(feature)));
   }

   public ConfigModel removeUnknownFeature(Mapping mapping, UnknownFeature feature) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.removeUnknownFeature(feature)));
   }

   /**
    * Delegates to the mapping's detail. An unknown mapping throws NoSuchObjectException instead of
    * returning false.
    */
   public boolean hasFeatureActionForMapping(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.hasFeatureActions();
   }

   // The port range sets below are built lazily from all NBAR protocols on first access.
   public synchronized RangeSet<Integer> getNbarProtocolUsedTcpPorts() {
      if (this.nbarProtocolUsedTcpPorts == null) {
         this.nbarProtocolUsedTcpPorts = new IntRangeSet();
         for (NbarProtocol protocol : nbarProtocolMap.values()) {
            nbarProtocolUsedTcpPorts.addAll(protocol.getUsedTcpPorts());
         }
      }
      return this.nbarProtocolUsedTcpPorts;
   }

   public synchronized RangeSet<Integer> getNbarProtocolUsedUdpPorts() {
      if (this.nbarProtocolUsedUdpPorts == null) {
         this.nbarProtocolUsedUdpPorts = new IntRangeSet();
         for (NbarProtocol protocol : nbarProtocolMap.values()) {
            nbarProtocolUsedUdpPorts.addAll(protocol.getUsedUdpPorts());
         }
      }
      return this.nbarProtocolUsedUdpPorts;
   }

   public synchronized RangeSet<Integer> getPredefinedNbarProtocolOriginalTcpPorts() {
      if (this.predefinedNbarProtocolOriginalTcpPorts == null) {
         this.predefinedNbarProtocolOriginalTcpPorts = new IntRangeSet();
         for (NbarProtocol protocol : nbarProtocolMap.values()) {
            // Only BUILT_IN_PREDEFINED protocols count here, and their original TCP ports are used
            // rather than the used ports gathered by the two getters above.
            if (protocol.getType().equals(NbarProtocol.Type.BUILT_IN_PREDEFINED)) {
               predefinedNbarProtocolOriginalTcpPorts.addAll(protocol.getOriginalTcpPorts());
            }
         }
      }
      return this.predefinedNbarProtocolOriginalTcpPorts;
   }

}
