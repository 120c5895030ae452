/*
 * Carries one NetFlow interface traffic record: a required key with byte count, duration and bit
 * rate fixed at construction, plus an IP address bean, DSCP value and port application that
 * callers fill in afterwards through setters. The three numeric values are final, while the three
 * attached values stay null until set and can be replaced at any time.
 */
package com.melritix.lanet.commons.remote.netflow.dto.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;

import java.io.Serializable;

public class NFInterfaceBean implements Serializable {

    //
    // fields
    // --------------------------------------------------------------------------------------------

    private final String key;
    private final Long bytes;
    /**
     * Read only by toString; no getter exposes it.
     */
    private final Long duration;
    /**
     * Held as a primitive, so the Float argument is unboxed once and getBitRate never returns
     * null.
     */
    private final float bitRate;
    private NFIpAddressBean ipAddressBean;
    private String dscp;
    private String portApplication;

    //
    // ctor
    // --------------------------------------------------------------------------------------------

    public NFInterfaceBean(String key, Long bytes, Long duration, Float bitRate) {
        // Each boxed number is unboxed before its negativity check, so a null bytes, duration or
        // bitRate throws NullPointerException here; only key goes through checkNull.
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNegative(bytes.longValue());
        ValidationUtils.checkNegative(duration.longValue());
        ValidationUtils.checkNegative(bitRate.floatValue());
        this.key = key;
        this.bytes = bytes;
        this.duration = duration;
        this.bitRate = bitRate;
    }

    //
    // getters
    // --------------------------------------------------------------------------------------------

    public String getKey() {
        return key;
    }

    public Long getBytes() {
        return bytes;
    }

    public float getBitRate() {
        return bitRate;
    }

    public void setIpAddressBean(NFIpAddressBean ipAddressBean) {
        this.ipAddressBean = ipAddressBean;
    }

    public NFIpAddressBean getIpAddressBean() {
        return ipAddressBean;
    }

    public void setDscp(String dscp) {
        this.dscp = dscp;
    }

    public String getDscp() {
        return this.dscp;
    }

    public void setPortApplication(String portApplication) {
        this.portApplication = portApplication;
    }

    public String getPortApplication() {
        return this.portApplication;
    }

    //
    // other methods
    // --------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "Key=" + key + ", Bytes=" + bytes + ", Duration=" + duration + ", BitRate=" + getBitRate();
    }

}
