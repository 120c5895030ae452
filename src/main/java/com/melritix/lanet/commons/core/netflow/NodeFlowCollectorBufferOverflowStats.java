/*
 * Holds one node's flow collector buffer status together with a running overflow count. It is
 * built once through the constructor, which passes the id and status through
 * ValidationUtils.checkNull before storing them. equals and hashCode both cover all three fields,
 * so two snapshots match only when every field matches.
 */
package com.melritix.lanet.commons.core.netflow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;
import java.util.Objects;

public class NodeFlowCollectorBufferOverflowStats implements Serializable {

   private final NodeId nodeId;
   private final FlowCollectorBufferStatus status;
   /**
    * Not validated, so any long is accepted, including zero and negative values.
    */
   private final long totalOverflowCount;

   public NodeFlowCollectorBufferOverflowStats(NodeId nodeId, FlowCollectorBufferStatus status, long totalOverflowCount) {
      ValidationUtils.checkNull(nodeId);
      ValidationUtils.checkNull(status);
      this.nodeId = nodeId;
      this.status = status;
      this.totalOverflowCount = totalOverflowCount;
   }

   public NodeId getNodeId() {
      return nodeId;
   }

   public FlowCollectorBufferStatus getStatus() {
      return status;
   }

   public long getTotalOverflowCount() {
      return totalOverflowCount;
   }

   @Override
   public int hashCode() {
      int hash = 3;
      hash = 73 * hash + Objects.hashCode(this.nodeId);
      hash = 73 * hash + Objects.hashCode(this.status);
      // Folds the 64-bit count into an int by XORing its high and low halves, as Long.hashCode
      // does; for example 0x0000000100000001 becomes 0.
      hash = 73 * hash + (int) (this.totalOverflowCount ^ (this.totalOverflowCount >>> 32));
      return hash;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      // Compares exact runtime classes, so an instance of a subclass never equals an instance of
      // this class.
      if (getClass() != obj.getClass()) {
         return false;
      }
      final NodeFlowCollectorBufferOverflowStats other = (NodeFlowCollectorBufferOverflowStats) obj;
      if (!Objects.equals(this.nodeId, other.nodeId)) {
         return false;
      }
      // Status is compared by reference with != rather than through equals().
      if (this.status != other.status) {
         return false;
      }
      if (this.totalOverflowCount != other.totalOverflowCount) {
         return false;
      }
      return true;
   }

   @Override
   public String toString() {
      return "NodeFlowCollectorBufferOverflowStats[" + "nodeId=" + nodeId + ", status=" + status + ", totalOverflowCount=" + totalOverflowCount + ']';
   }
}
