package com.melritix.lanet.commons.core.license;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A license properties object containing the LiveUx license specific maximums containing both number
 * of agents and number of tests levels.
 */
@Immutable
public class LiveUxLicenseFeatures implements Serializable {
   /**
    * Shared all-zero instance; sharing works because the object is immutable.
    */
   private static final LiveUxLicenseFeatures EMPTY_INSTANCE = new LiveUxLicenseFeatures(0, 0, 0, 0);

   private final int maxGlobalAgents;
   private final int maxPrivateAgents;
   private final int maxTestsPerGlobalAgent;
   private final int maxTestsPerPrivateAgent;

   /**
    * Constructs this class with the specified values.
    *
    * @param maxGlobalAgents
    *       the maximum allowed global agents
    * @param maxPrivateAgents
    *       the maximum allowed private agents
    * @param maxTestsPerGlobalAgent
    *       the maximum tests allowed per global agent
    * @param maxTestsPerPrivateAgent
    *       the maximum tests allowed per private agent
    */
   public LiveUxLicenseFeatures(int maxGlobalAgents, int maxPrivateAgents, int maxTestsPerGlobalAgent, int maxTestsPerPrivateAgent) {
      // All four limits pass through checkNegative before any field is assigned.
      ValidationUtils.checkNegative(maxGlobalAgents);
      ValidationUtils.checkNegative(maxPrivateAgents);
      ValidationUtils.checkNegative(maxTestsPerGlobalAgent);
      ValidationUtils.checkNegative(maxTestsPerPrivateAgent);

      this.maxGlobalAgents = maxGlobalAgents;
      this.maxPrivateAgents = maxPrivateAgents;
      this.maxTestsPerGlobalAgent = maxTestsPerGlobalAgent;
      this.maxTestsPerPrivateAgent = maxTestsPerPrivateAgent;
   }

   /**
    * Obtains an instance where all the nested limits are 0.
    *
    * @return the empty instance of this class
    */
   public static LiveUxLicenseFeatures getEmptyInstance() {
      return EMPTY_INSTANCE;
   }

   public int getMaxGlobalAgents() {
      return maxGlobalAgents;
   }

   public int getMaxPrivateAgents() {
      return maxPrivateAgents;
   }

   public int getMaxTestsPerGlobalAgent() {
      return maxTestsPerGlobalAgent;
   }

   public int getMaxTestsPerPrivateAgent() {
      return maxTestsPerPrivateAgent;
   }

   /**
    * Determines if this license has any features at all.
    *
    * @return {@code true} if this object has any features
    */
   public boolean hasFeatures() {
      // An agent type counts only if both its agent count and tests per agent are positive. For
      // example, 5 global agents with 0 tests per global agent and no private agents gives false.
      return (maxGlobalAgents > 0 && maxTestsPerGlobalAgent > 0) || (maxPrivateAgents > 0 && maxTestsPerPrivateAgent > 0);
   }

   @Override
   public int hashCode() {
      // Combines the same four fields that equals compares; add any new field to both.
      int hash = 7;
      hash = 97 * hash + this.maxGlobalAgents;
      hash = 97 * hash + this.maxPrivateAgents;
      hash = 97 * hash + this.maxTestsPerGlobalAgent;
      hash = 97 * hash + this.maxTestsPerPrivateAgent;
      return hash;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      // Exact class match, so a subclass instance is never equal to this class.
      if (getClass() != obj.getClass()) {
         return false;
      }
      final LiveUxLicenseFeatures other = (LiveUxLicenseFeatures) obj;
      if (this.maxGlobalAgents != other.maxGlobalAgents) {
         return false;
      }
      if (this.maxPrivateAgents != other.maxPrivateAgents) {
         return false;
      }
      if (this.maxTestsPerGlobalAgent != other.maxTestsPerGlobalAgent) {
         return false;
      }
      if (this.maxTestsPerPrivateAgent != other.maxTestsPerPrivateAgent) {
         return false;
      }
      return true;
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "[maxGlobalAgents=" + maxGlobalAgents + ", maxPrivateAgents=" + maxPrivateAgents + ", maxTestsPerGlobalAgent=" + maxTestsPerGlobalAgent + ", maxTestsPerPrivateAgent=" + maxTestsPerPrivateAgent + "]"; //NOPMD
   }

}
