/*
 * Holds one application-route statistics row read from JSON, binding snake_case keys through
 * @JsonProperty on each getter so the setters read the same keys. Besides the plain accessors it
 * offers getDeviceIdCandidates, which gathers the identifiers that could name the reporting device
 * in a fixed order, and a toString that renders the two time fields as dates for logs. Unknown
 * keys are ignored, so the model can read rows that carry more columns than it declares.
 */
package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiAppRouteStatisticsModel {

    /**
     * Metrics are boxed types, so a key absent from the row leaves the field null rather than
     * zero; callers must check before unboxing.
     */
    private String remoteColor;
    private Long latency;
    private String dstIp;
    private String localColor;
    private String srcIp;
    private Long loss;
    private Long statCycleTime;
    private String state;
    private String localSystemIp;
    private String vmanageSystemIp;
    private String vdeviceName;
    /**
     * entryTime and statCycleTime are raw numbers here; only toString treats them as milliseconds
     * since the epoch.
     */
    private Long entryTime;
    private Long lossPercentage;
    private Long jitter;
    private String remoteSystemIp;
    private String tunnelColor;
    private String hostName;
    /**
     * Held as the single String sent in the JSON, not split into a list.
     */
    private String slaClassList;
    /**
     * The tx/rx counters are Long, so large counts are not limited to int range.
     */
    private Long txOctets;
    private Long rxOctets;
    private Long txPkts;
    private Long rxPkts;
    private Long total;
    private String protocol;
    /**
     * Ports are Integer, wide enough for the 0 to 65535 range, and null when the key is missing.
     */
    private Integer srcPort;
    private Integer dstPort;

    @JsonProperty("tx_octets")
    public Long getTxOctets() {
        return txOctets;
    }

    @JsonProperty("rx_octets")
    public Long getRxOctets() {
        return rxOctets;
    }

    @JsonProperty("tx_pkts")
    public Long getTxPkts() {
        return txPkts;
    }

    @JsonProperty("rx_pkts")
    public Long getRxPkts() {
        return rxPkts;
    }

    @JsonProperty("total")
    public Long getTotal() {
        return total;
    }

    /**
     * The JSON key is proto while the Java property is protocol; renaming either side breaks the
     * binding.
     */
    @JsonProperty("proto")
    public String getProtocol() {
        return protocol;
    }

    @JsonProperty("src_port")
    public Integer getSrcPort() {
        return srcPort;
    }

    @JsonProperty("dst_port")
    public Integer getDstPort() {
        return dstPort;
    }

    @JsonProperty("remote_color")
    public String getRemoteColor() {
        return remoteColor;
    }

    @JsonProperty("latency")
    public Long getLatency() {
        return latency;
    }

    @JsonProperty("dst_ip")
    public String getDstIp() {
        return dstIp;
    }

    @JsonProperty("local_color")
    public String getLocalColor() {
        return localColor;
    }

    @JsonProperty("src_ip")
    public String getSrcIp() {
        return srcIp;
    }

    @JsonProperty("loss")
    public Long getLoss() {
        return loss;
    }

    @JsonProperty("statcycletime")
    public Long getStatCycleTime() {
        return statCycleTime;
    }

    @JsonProperty("state")
    public String getState() {
        return state;
    }

    @JsonProperty("sla_class_list")
    public String getSlaClassList() {
        return slaClassList;
    }

    @JsonProperty("local_system_ip")
    public String getLocalSystemIp() {
        return localSystemIp;
    }

    @JsonProperty("vmanage_system_ip")
    public String getVmanageSystemIp() {
        return vmanageSystemIp;
    }

    @JsonProperty("entry_time")
    public Long getEntryTime() {
        return entryTime;
    }

    @JsonProperty("loss_percentage")
    public Long getLossPercentage() {
        return lossPercentage;
    }

    @JsonProperty("jitter")
    public Long getJitter() {
        return jitter;
    }

    @JsonProperty("remote_system_ip")
    public String getRemoteSystemIp() {
        return remoteSystemIp;
    }

    @JsonProperty("tunnel_color")
    public String getTunnelColor() {
        return tunnelColor;
    }

    @JsonProperty("host_name")
    public String getHostName() {
        return hostName;
    }

    @JsonProperty("vdevice_name")
    public String getVdeviceName() {
        return vdeviceName;
    }

    public void setRemoteColor(String remoteColor) {
        this.remoteColor = remoteColor;
    }

    public void setLatency(Long latency) {
        this.latency = latency;
    }

    public void setDstIp(String dstIp) {
        this.dstIp = dstIp;
    }

    public void setLocalColor(String localColor) {
        this.localColor = localColor;
    }

    public void setSrcIp(String srcIp) {
        this.srcIp = srcIp;
    }

    public void setLoss(Long loss) {
        this.loss = loss;
    }

    public void setStatCycleTime(Long statCycleTime) {
        this.statCycleTime = statCycleTime;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setLocalSystemIp(String localSystemIp) {
        this.localSystemIp = localSystemIp;
    }

    public void setVdeviceName(String vdeviceName) {
        this.vdeviceName = vdeviceName;
    }

    public void setEntryTime(Long entryTime) {
        this.entryTime = entryTime;
    }

    public void setLossPercentage(Long lossPercentage) {
        this.lossPercentage = lossPercentage;
    }

    public void setJitter(Long jitter) {
        this.jitter = jitter;
    }

    public void setRemoteSystemIp(String remoteSystemIp) {
        this.remoteSystemIp = remoteSystemIp;
    }

    public void setTunnelColor(String tunnelColor) {
        this.tunnelColor = tunnelColor;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setSlaClassList(String slaClassList) {
        this.slaClassList = slaClassList;
    }

    public void setTxOctets(Long txOctets) {
        this.txOctets = txOctets;
    }

    public void setRxOctets(Long rxOctets) {
        this.rxOctets = rxOctets;
    }

    public void setTxPkts(Long txPkts) {
        this.txPkts = txPkts;
    }

    public void setRxPkts(Long rxPkts) {
        this.rxPkts = rxPkts;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setSrcPort(Integer srcPort) {
        this.srcPort = srcPort;
    }

    public void setDstPort(Integer dstPort) {
        this.dstPort = dstPort;
    }

    /**
     * Returns identifiers in priority order: local system IP, vManage system IP, device name, host
     * name. Null fields are skipped and the LinkedHashSet drops repeats while keeping the first
     * position, so with local system IP A, vManage system IP A, device name A and host name B the
     * result is [A, B]. All four null gives an empty set, never null. As a public get method,
     * Jackson also writes it as deviceIdCandidates when the object is serialized.
     */
    public Set<String> getDeviceIdCandidates() {
        Set<String> deviceIds = new LinkedHashSet<>();
        if (localSystemIp != null) {
            deviceIds.add(localSystemIp);
        }
        if (vmanageSystemIp != null) {
            deviceIds.add(vmanageSystemIp);
        }
        if (vdeviceName != null) {
            deviceIds.add(vdeviceName);
        }
        if (hostName != null) {
            deviceIds.add(hostName);
        }
        return deviceIds;
    }

    @Override
    public String toString() {
        // Each time is shown via new Date(long) as epoch milliseconds, with null kept as null; the
        // tunnel prints as local IP:color-remote IP:color, and the transfer counters, protocol and
        // ports are left out.
        return "statCycleTime: " + (statCycleTime == null ? null : new Date(statCycleTime)) +
                ", entryTime: " + (entryTime == null ? null : new Date(entryTime)) +
                ", hostName: " + hostName +
                ", vdeviceName: " + vdeviceName +
                ", " + ", vmanageSystemIp: " + vmanageSystemIp + ", " +
                localSystemIp + ":" + localColor + "-" + remoteSystemIp + ":" + remoteColor +
                ", srcIp: " + srcIp +
                ", dstIp: " + dstIp + ", " +
                "latency: " + latency + ", " +
                "loss: " + loss + ", " +
                "loss percentage: " + lossPercentage + ", " +
                "jitter: " + jitter + ", " +
                "slaClassList: " + slaClassList;
    }
}
