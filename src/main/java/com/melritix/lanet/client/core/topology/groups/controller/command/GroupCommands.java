package com.melritix.lanet.client.core.topology.groups.controller.command;

/**
 * The group command type enumeration.
 */
public enum GroupCommands {

   /**
    * Used to set groups to collapsed or expanded.
    */
   SET_COLLAPSED_STATE,

   /**
    * Used to edit groups: add, update, remove.
    */
   EDIT_GROUPS,

   /**
    * Used to persist the user groups to the server.
    */
   PERSIST,

   /**
    * Used to synchronize the user groups with the server.
    */
   SYNCHRONIZE_GROUPS,

   /**
    * Used to synchronize the user groups coordinates with its associated master layout.
    */
   SYNCHRONIZE_MASTER_LAYOUT;
}
