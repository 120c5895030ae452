/*
 * Process properties that a process listing can return or filter on.
 */
package com.melritix.commons.process;

public enum ProcessPropertyType {

    PROCESS_ID, PROCESS_NAME, 
    COMMAND_LINE, WORKING_SET_SIZE
}
