/*
 * Lists the NetFlow system command constants, each usable wherever a CallbackType is expected. The
 * enum has no fields or methods, so a constant is known only by its name and its ordinal.
 */
package com.melritix.lanet.commons.core.netflow.command;

import com.melritix.lanet.commons.remote.dto.CallbackType;

public enum NFSystemCommands implements CallbackType {

    GRAB_SYSTEM_DASHBOARD_TOP_AGGREGATION_DATA, REFRESH_DATA, REFRESH_CACHED_DATA,
    CREATE_FLOW_FILTER, ADD_FLOW_FILTER,
    CREATE_MERGED_FLOW_FILTER, ADD_MERGED_FLOW_FILTER,
    CREATE_INTERFACE_FILTER, ADD_INTERFACE_FILTER,
    CREATE_END_POINT_FILTER, ADD_END_POINT_FILTER,
    CREATE_SUBNET_FILTER, ADD_SUBNET_FILTER,
    GRAB_NETFLOW_ENTRY,
    SHOW_STATUS_MESSAGE,
    CREATE_ASA_PARSED_SYSLOG_NF_FILTER, CREATE_MEDIATRACE_SEGMENTS,
    PATH_ANALYSIS_FLOW_DATA, SHOW_PATH_ANALYSIS_FLOW,
    TEST
}
