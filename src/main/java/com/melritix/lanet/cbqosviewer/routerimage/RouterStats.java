/*
 * Holds router-wide health figures (uptime, one memory pool's name and its free, used and total
 * sizes, and the three CPU load averages) plus per-index remark counters, all filled in by the
 * task from getRefreshStatsTask. That task first asks the enhanced memory pool MIB and falls back
 * to the older memory pool MIB when its used value is unusable. It then derives the total from
 * free plus used and, only when the constructor flag is set, walks a column of changed-TOS packet
 * counters into a map. The getters just expose the latest values.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import com.melritix.commons.ex.SnmpException;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.mib.CiscoEnhancedMemPoolMib;
import com.melritix.lanet.commons.mib.CiscoMemoryPoolMib;
import com.melritix.lanet.commons.mib.CiscoProcessMib;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.device.vendor.CiscoSnmpOID;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.TimeTicks;

public class RouterStats extends RouterStatsObject {
   private static final long serialVersionUID = 1L;
   private static final transient Logger LOGGER = LogManager.getLogger();

   private final boolean useCsqMib;

   private MibViewerValue<TimeTicks> sysUptime;
   private MibViewerValue<String> memoryPoolName;
   private MibViewerValue<Long> memoryPoolUsed;
   private MibViewerValue<Long> memoryPoolFree;
   private MibViewerValue<Long> memoryPoolTotal;
   private MibViewerValue<Long> cpuTotal5sec;
   private MibViewerValue<Long> cpuTotal1min;
   private MibViewerValue<Long> cpuTotal5min;

   /**
    * Remark counters keyed by the last sub-identifier of each returned OID; each refresh adds or
    * overwrites entries.
    */
   private final Map<Integer, Float> remarkCountMap;

   /**
    * Every value starts as NOT_RETRIEVED so the getters never return null before the first
    * refresh; the base receives a ROUTER-type identifier, which passes its non-null check.
    */
   public RouterStats(final boolean useCsqMib) {
      super(new InstanceIdentifier(new ObjectIndex(""), InstanceIdentifier.InstanceType.ROUTER));

      sysUptime = MibViewerValue.NOT_RETRIEVED;
      memoryPoolName = MibViewerValue.NOT_RETRIEVED;
      memoryPoolUsed = MibViewerValue.NOT_RETRIEVED;
      memoryPoolFree = MibViewerValue.NOT_RETRIEVED;
      memoryPoolTotal = MibViewerValue.NOT_RETRIEVED;
      cpuTotal5sec = MibViewerValue.NOT_RETRIEVED;
      cpuTotal1min = MibViewerValue.NOT_RETRIEVED;
      cpuTotal5min = MibViewerValue.NOT_RETRIEVED;

      this.useCsqMib = useCsqMib;
      this.remarkCountMap = new HashMap<>();
   }

   public MibViewerValue<TimeTicks> getSysUptime() {
      return sysUptime;
   }

   public MibViewerValue<String> getMemoryPoolName() {
      return memoryPoolName;
   }

   public MibViewerValue<Long> getMemoryPoolFree() {
      return memoryPoolFree;
   }

   public MibViewerValue<Long> getMemoryPoolUsed() {
      return memoryPoolUsed;
   }

   public MibViewerValue<Long> getMemoryPoolTotal() {
      return memoryPoolTotal;
   }

   public MibViewerValue<Long> getCPUTotal5sec() {
      return cpuTotal5sec;
   }

   public MibViewerValue<Long> getCPUTotal1min() {
      return cpuTotal1min;
   }

   public MibViewerValue<Long> getCPUTotal5min() {
      return cpuTotal5min;
   }

   /**
    * Returns null for an index the counter walk has not reported.
    */
   public Float getRemarkCount(int index) {
      return remarkCountMap.get(index);
   }

   @Override
   public SnmpRetrieveTask<RouterStatsObject> getRefreshStatsTask() {

      return new SnmpRetrieveTask<RouterStatsObject>(this) {
         @Override
         public void run(SnmpTarget target) {
            // Positions 0 to 6 of this list fix the meaning of result.get(0) to result.get(6)
            // below, so the order must stay in step with the parsing code.
            List<Oid> requestList = Arrays.asList(
              SnmpValues.sysUpTime.getOid(),
              CiscoEnhancedMemPoolMib.cempMemPoolName.getOid(),
              CiscoEnhancedMemPoolMib.cempMemPoolHCFree.getOid(),
              CiscoEnhancedMemPoolMib.cempMemPoolHCUsed.getOid(),
              CiscoProcessMib.cpmCPUTotal5secRev.getOid(),
              CiscoProcessMib.cpmCPUTotal1minRev.getOid(),
              CiscoProcessMib.cpmCPUTotal5minRev.getOid());

            target.setOids(requestList);
            // With all seven OIDs as non-repeaters, the GETBULK yields one next varbind per OID,
            // keeping result positions aligned with the request list.
            target.setNonRepeaters(7);
            try {

               List<SnmpVarBind> result = target.getBulkVarBinds();
               // Index 3 is the used-memory OID; it is parsed here only to decide whether the
               // fallback request is needed.
               memoryPoolUsed = MibViewerValue.parseLong(result.get(3));
               // Fall back to the older memory pool MIB when the enhanced one gives no usable value
               if (memoryPoolUsed.isError() || memoryPoolUsed.value == 1 || memoryPoolUsed.value == 0) {
                  // The fallback list keeps the same seven positions and swaps only the three
                  // memory OIDs, so the parsing below works on either result.
                  requestList = Arrays.asList(
                    SnmpValues.sysUpTime.getOid(),
                    CiscoMemoryPoolMib.ciscoMemoryPoolName.getOid(),
                    CiscoMemoryPoolMib.ciscoMemoryPoolFree.getOid(),
                    CiscoMemoryPoolMib.ciscoMemoryPoolUsed.getOid(),
                    CiscoProcessMib.cpmCPUTotal5secRev.getOid(),
                    CiscoProcessMib.cpmCPUTotal1minRev.getOid(),
                    CiscoProcessMib.cpmCPUTotal5minRev.getOid());

                  target.setOids(requestList);
                  target.setNonRepeaters(7);
                  result = target.getBulkVarBinds();
               }
               // A null at position 0 leaves the previous uptime in place rather than replacing
               // it.
               if (result.get(0) != null) {
                  sysUptime = MibViewerValue.parseTimeTicks(result.get(0));
               }
               memoryPoolName = MibViewerValue.parseString(result.get(1));
               memoryPoolFree = MibViewerValue.parseLong(result.get(2));
               memoryPoolUsed = MibViewerValue.parseLong(result.get(3));
               cpuTotal5sec = MibViewerValue.parseLong(result.get(4));
               cpuTotal1min = MibViewerValue.parseLong(result.get(5));
               cpuTotal5min = MibViewerValue.parseLong(result.get(6));

               // Only the parts that parsed are counted: free 300 and used 700 give 1000; with
               // used in error, free 300 alone gives 300; with both in error the total is marked
               // NOT_AVAILABLE.
               long total = 0;
               boolean valid = false;
               if (!memoryPoolFree.isError()) {
                  valid = true;
                  total += memoryPoolFree.getValue();
               }
               if(!memoryPoolUsed.isError()) {
                  valid = true;
                  total += memoryPoolUsed.getValue();
               }

               if(valid) {
                  memoryPoolTotal = new MibViewerValue<>(Long.valueOf(total));
               } else {
                  memoryPoolTotal = new MibViewerValue<>(MibViewerValue.ErrorReason.NOT_AVAILABLE);
               }
            } catch (SnmpException ex) {
               // Fields assigned before the exception keep their new values and the rest keep
               // their earlier ones; the error is logged, not rethrown.
               LOGGER.error("", ex);
            }

            if (!useCsqMib) {
               return;
            }

            target.setOid(CiscoSnmpOID.csqModuleTosChangedIpPackets.getOid());
            target.setMaxRepetitions(50);
            // Non-repeaters go back to 0 because the target still holds 7 from the request above;
            // with 0 the single column OID is repeated, up to 50 rows per bulk round.
            target.setNonRepeaters(0);

            try {
               List<SnmpVarBind> snmpResults = target.getColumn();

               for (SnmpVarBind remarkVarBind : snmpResults) {
                  // The row index is the OID's last sub-identifier, and the counter text is parsed
                  // as a float.
                  int index = remarkVarBind.getOid().last();
                  float count = Float.parseFloat(remarkVarBind.getVariableString());
                  remarkCountMap.put(index, count);
               }
            } catch (SnmpException ex) {
               LOGGER.error("", ex);
            }
         }
      };
   }
}
