/*
 * Lists the read algorithms a technology definition can be assigned.
 */
package com.melritix.lanet.commons.core.nfstore.flex.technology;

public enum FlowTechnologyReadAlgorithm {
   TOP_ACTIVE_AND_BURSTY_N,
   TOP_N,
   LAST_N,
   FIRST_N;

   private FlowTechnologyReadAlgorithm() {
   }
}
