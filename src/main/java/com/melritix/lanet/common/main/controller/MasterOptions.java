package com.melritix.lanet.common.main.controller;

/**
 * Immutable. It is produced from the command line by MasterSlaveCommandUtils.extractMasterOptions,
 * and only pipeStreams is carried.
 */
public final class MasterOptions {
   /**
    * Whether slave process output IO streams (stdout & stderr) are piped to master
    * console output.
    */
   private final boolean pipeStreams;

   /**
    * Initializes this instance.
    *
    * @param pipeStreams Whether slave process stdout and stderr streams are piped to
    *                    master console output.
    */
   public MasterOptions(boolean pipeStreams) {
      this.pipeStreams = pipeStreams;
   }

   /**
    * Tells whether slave process output IO streams (stdout & stderr) are piped to
    * master console output.
    *
    * @return A boolean.
    */
   public boolean isPipeStreams() {
      return pipeStreams;
   }
}
