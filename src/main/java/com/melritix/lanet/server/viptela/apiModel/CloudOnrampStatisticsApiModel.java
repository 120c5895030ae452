/*
 * Holds one cloud on-ramp statistics record read from JSON by Jackson, with snake_case keys mapped
 * onto camelCase fields through field-level @JsonProperty and plain accessors for other code to
 * read or fill. Keys not declared here are skipped instead of failing the read, and toString lists
 * every field for logging.
 */
package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown keys are dropped, so extra columns in a response do not break deserialization, and a key
 * whose name changes in the JSON just leaves its field null instead of raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudOnrampStatisticsApiModel {

    /**
     * Time values stay as raw Long numbers; nothing in this class converts them to dates or checks
     * their unit.
     */
    @JsonProperty("entry_time")
    private Long entryTime;

    @JsonProperty("statcycletime")
    private Long statCycleTime;

    @JsonProperty("vdevice_name")
    private String vDeviceName;

    @JsonProperty("vpn_id")
    private Long vpnId;

    @JsonProperty("exit_type")
    private String exitType;

    @JsonProperty("interface")
    private String interfaceName;

    @JsonProperty("vqe_score")
    private Long vqeScore;

    @JsonProperty("vmanage_system_ip")
    private String vManageSystemIp;

    @JsonProperty("site_id")
    private Long siteId;

    private String application;

    /**
     * Typed as Number so both whole and fractional values load: Jackson picks the subtype from the
     * JSON, e.g. 40 becomes an Integer and 40.5 a Double, so readers need methods such as
     * doubleValue() rather than a cast.
     */
    private Number latency;

    private Number loss;

    public Long getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(Long entryTime) {
        this.entryTime = entryTime;
    }

    public Long getStatCycleTime() {
        return statCycleTime;
    }

    public void setStatCycleTime(Long statCycleTime) {
        this.statCycleTime = statCycleTime;
    }

    public String getvDeviceName() {
        return vDeviceName;
    }

    public void setvDeviceName(String vDeviceName) {
        this.vDeviceName = vDeviceName;
    }

    public Long getVpnId() {
        return vpnId;
    }

    public void setVpnId(Long vpnId) {
        this.vpnId = vpnId;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getExitType() {
        return exitType;
    }

    public void setExitType(String exitType) {
        this.exitType = exitType;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public Number getLatency() {
        return latency;
    }

    public void setLatency(Number latency) {
        this.latency = latency;
    }

    public Number getLoss() {
        return loss;
    }

    public void setLoss(Number loss) {
        this.loss = loss;
    }

    public Long getVqeScore() {
        return vqeScore;
    }

    public void setVqeScore(Long vqeScore) {
        this.vqeScore = vqeScore;
    }

    public String getvManageSystemIp() {
        return vManageSystemIp;
    }

    public void setvManageSystemIp(String vManageSystemIp) {
        this.vManageSystemIp = vManageSystemIp;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    @Override
    public String toString() {
        // Text fields are wrapped in single quotes and numbers are not, so a null text field
        // prints as 'null' while a null number prints as null.
        return "CloudOnrampStatisticsApiModel{" +
                "entryTime=" + entryTime +
                ", statCycleTime=" + statCycleTime +
                ", vDeviceName='" + vDeviceName + '\'' +
                ", vpnId=" + vpnId +
                ", exitType='" + exitType + '\'' +
                ", interfaceName='" + interfaceName + '\'' +
                ", vqeScore=" + vqeScore +
                ", vManageSystemIp='" + vManageSystemIp + '\'' +
                ", siteId=" + siteId +
                ", application='" + application + '\'' +
                ", latency=" + latency +
                ", loss=" + loss +
                '}';
    }
}
