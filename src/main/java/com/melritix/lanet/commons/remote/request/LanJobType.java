/*
 * Enumerates LAN jobs, giving each a job group name, the LanRequestParams class its parameters use
 * and the class of its result. Every constant here names LanJobListResult as its result. The two
 * device VLAN STP queries belong to the STP group and take LanTimeRangeDeviceVlanParams; the other
 * eight belong to the IP and MAC resolution group.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.lanet.commons.core.lan.LanJobListResult;

import java.io.Serializable;

public enum LanJobType implements Serializable {

    //
    // elements
    // --------------------------------------------------------------------------------------------

    RESOLVE_IP_TO_MAC_ADDRESS(
            LanJobGroupName.IP_MAC_RESOLUTION_GROUP,
            LanIpParams.class,
            LanJobListResult.class),

    /**
     * Takes LanMacParams, as do the other three MAC-based jobs; the three IP-based jobs take
     * LanIpParams, and RESOLVE_PORT_TO_IP_ADDRESSES takes LanInterfaceParams.
     */
    RESOLVE_MAC_TO_IP_ADDRESS(
            LanJobGroupName.IP_MAC_RESOLUTION_GROUP,
            LanMacParams.class,
            LanJobListResult.class),

    GET_MAC_FORWARDING_PATHS(
            LanJobGroupName.IP_MAC_RESOLUTION_GROUP,
            LanMacParams.class,
            LanJobListResult.class),

    RESOLVE_MAC_ADDRESS_TO_IP_MAPPINGS(
            LanJobGroupName.IP_MAC_RESOLUTION_GROUP,
            LanMacParams.class,
            LanJobListResult.class),

    RESOLVE_IP_ADDRESS_TO_MAC_MAPPINGS(
            LanJobGroupName.IP_MAC_RESOLUTION_GROUP,
            LanIpParams.class,
            LanJobListResult.class),

    RESOLVE_MAC_ADDRESS_TO_PORTS(
            LanJobGroupName.IP_MAC_RESOLUTION_GROUP,
            LanMacParams.class,
            LanJobListResult.class),

    RESOLVE_IP_ADDRESS_TO_PORTS(
            LanJobGroupName.IP_MAC_RESOLUTION_GROUP,
            LanIpParams.class,
            LanJobListResult.class),

    RESOLVE_PORT_TO_IP_ADDRESSES(
            LanJobGroupName.IP_MAC_RESOLUTION_GROUP,
            LanInterfaceParams.class,
            LanJobListResult.class),

    GET_DEVICE_VLAN_STP_QUERY(
            LanJobGroupName.STP_GROUP,
            LanTimeRangeDeviceVlanParams.class,
            LanJobListResult.class),

    /**
     * Shares its params class with GET_DEVICE_VLAN_STP_QUERY; LanTimeRangeDeviceVlanParams reports
     * getLatest true when its time range is null.
     */
    GET_DEVICE_VLAN_LATEST_STP_QUERY(
            LanJobGroupName.STP_GROUP,
            LanTimeRangeDeviceVlanParams.class,
            LanJobListResult.class);


    private final String jobGroupName;
    /**
     * Held as a raw Class; getResultClass hands the result class back as Class<?>, while
     * getRequestParamsClass returns it raw.
     */
    private final Class requestParamsClass;
    private final Class resultClass;

    //
    // ctor
    // --------------------------------------------------------------------------------------------

    LanJobType(String jobGroupName, Class requestParamsClass, Class resultClass) {
        this.jobGroupName = jobGroupName;
        this.requestParamsClass = requestParamsClass;
        this.resultClass = resultClass;
    }

    //
    // getters
    // --------------------------------------------------------------------------------------------

    public String getJobGroupName() {
        return jobGroupName;
    }

    public Class getRequestParamsClass() {
        return requestParamsClass;
    }

    public Class<?> getResultClass() {
        return resultClass;
    }

}
