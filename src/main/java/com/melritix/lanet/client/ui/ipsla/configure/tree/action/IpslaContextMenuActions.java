/*
 * Names the four tree context-menu commands that IpslaContextMenuListener maps onto entries-panel
 * buttons.
 */
package com.melritix.lanet.client.ui.ipsla.configure.tree.action;

public enum IpslaContextMenuActions
{
    REMOVE_SCHEDULE, REMOVE_TEST, REMOVE_GROUP, START_SCHEDULES_NOW;
}
