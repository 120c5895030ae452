/*
 * Describes one device in a site topology, tagged with the entity type "device" through the parent
 * constructor. It carries the device's serial, address, names, WAN and tagged flags, its
 * service-provider list, and optional flow data and link details. siteName, data and linkInfo are
 * left out of JSON output when null.
 */
package com.melritix.lanet.server.core.topologymanager;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.PacketInspectionSourceField;
import com.melritix.lanet.server.rest.responses.topology.application.DeviceFlowData;

import java.util.ArrayList;
import java.util.List;

public class SiteTopologyDeviceModel extends TopologyEntityModel {
    private String serial;
    private String ip;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String siteName;
    private String name;
    private String model;
    private boolean wan;
    private boolean isTaggedOmni;

    /**
     * Both constructors copy this list, so passing null there throws NullPointerException; setSp
     * stores the caller's list as given.
     */
    private List<SiteTopologyServiceProviderModel> sp;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private DeviceFlowData data;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private PacketInspectionSourceField linkInfo;

    /**
     * Sets linkInfo but not siteName, which stays null and is therefore left out of the JSON; data
     * stays null until setData is called.
     */
    public SiteTopologyDeviceModel(String id, String serial, String ip, String name, String model, boolean wan, boolean isTaggedOmni, List<SiteTopologyServiceProviderModel> sp, PacketInspectionSourceField linkInfo) {
        super(id, "device");
        this.serial = serial;
        this.ip = ip;
        this.name = name;
        this.model = model;
        this.wan = wan;
        this.isTaggedOmni = isTaggedOmni;
        this.sp = new ArrayList<>();
        this.sp.addAll(sp);
        this.linkInfo = linkInfo;
    }

    /**
     * Sets siteName but not linkInfo, which stays null and is omitted from JSON unless setLinkInfo
     * is called later.
     */
    public SiteTopologyDeviceModel(String id, String serial, String ip, String siteName, String name, String model, boolean wan, boolean isTaggedOmni, List<SiteTopologyServiceProviderModel> sp) {
        super(id, "device");
        this.serial = serial;
        this.ip = ip;
        this.siteName = siteName;
        this.name = name;
        this.model = model;
        this.wan = wan;
        this.isTaggedOmni = isTaggedOmni;
        this.sp = new ArrayList<>();
        this.sp.addAll(sp);
    }

    public String getSerial() {
        return serial;
    }

    public String getIp() {
        return ip;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSiteName() {
        return siteName;
    }

    /**
     * Takes a boxed Boolean but stores a primitive, so passing null throws NullPointerException on
     * unboxing.
     */
    public void setWan(Boolean wan) {
        this.wan = wan;
    }

    public void setSp(List<SiteTopologyServiceProviderModel> sp) {
        this.sp = sp;
    }

    public boolean getWan() {
        return wan;
    }

    /**
     * Under Jackson's default bean naming this getter yields the property taggedOmni, while getWan
     * yields wan.
     */
    public boolean isTaggedOmni() {
        return isTaggedOmni;
    }

    public void setTaggedOmni(boolean taggedOmni) {
        isTaggedOmni = taggedOmni;
    }

    public List<SiteTopologyServiceProviderModel> getSp() {
        return sp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public DeviceFlowData getData() {
        return data;
    }

    public void setData(DeviceFlowData data) {
        this.data = data;
    }

    public PacketInspectionSourceField getLinkInfo() {
        return linkInfo;
    }

    public void setLinkInfo(PacketInspectionSourceField linkInfo) {
        this.linkInfo = linkInfo;
    }
}
