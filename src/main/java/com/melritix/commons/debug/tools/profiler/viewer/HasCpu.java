package com.melritix.commons.debug.tools.profiler.viewer;

/**
 * A table row with CPU use, drawn as bars by {@link CpuBarTableCellRenderer}. Each value is a
 * fraction (0.0 to 1.0), or null when its total is zero.
 */
interface HasCpu {

   /**
    * @return the row's CPU time as a fraction of the CPU time of all rows
    */
   Double getPercentOfTotalCpu();

   /**
    * @return the row's CPU time as a fraction of the largest row's CPU time
    */
   Double getPercentOfMaxCpu();

   /**
    * @return the CPU time spent in the row itself, not in its children, as a fraction of the
    *         largest row's CPU time
    */
   Double getSelfPercentOfMaxCpu();
}
