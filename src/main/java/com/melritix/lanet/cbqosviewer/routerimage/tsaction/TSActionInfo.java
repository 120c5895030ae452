/*
 * Holds the configured traffic-shaping parameters of one TSAction as MibViewerValue wrappers, so
 * each field can carry a parsed value or a marker such as NOT_RETRIEVED. The TSAction constructor
 * creates this object, and TSAction.retrieveInfo writes eight of its fields through the setters
 * when the SNMP response is processed. Viewers read the values through the getters.
 */
package com.melritix.lanet.cbqosviewer.routerimage.tsaction;

import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInfoObject;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.RateType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.TrafficShapingLimitType;

public class TSActionInfo implements RouterInfoObject {

    private static final long serialVersionUID = -7323585729124609858L;

    /**
     * Every field starts as NOT_RETRIEVED, so a reader can tell a value that was never fetched
     * from one the router returned. The rate is written from result position 0 in
     * TSAction.retrieveInfo.
     */
    private MibViewerValue<Long> rate = MibViewerValue.NOT_RETRIEVED;

    private MibViewerValue<Long> burstSize = MibViewerValue.NOT_RETRIEVED;

    private MibViewerValue<Long> extBurstSize = MibViewerValue.NOT_RETRIEVED;

    /**
     * Parsed with parseTrafficShapingLimitType from result position 3, unlike the Long fields
     * around it.
     */
    private MibViewerValue<TrafficShapingLimitType> limitType = MibViewerValue.NOT_RETRIEVED;

    private MibViewerValue<RateType> rateType = MibViewerValue.NOT_RETRIEVED;

    /**
     * Written from result position 5, just after the rate type at position 4; the two are set
     * independently of each other.
     */
    private MibViewerValue<Long> percentRateValue = MibViewerValue.NOT_RETRIEVED;

    private MibViewerValue<Long> burstTime = MibViewerValue.NOT_RETRIEVED;

    private MibViewerValue<Long> extBurstTime = MibViewerValue.NOT_RETRIEVED;

    /**
     * The accessors for this flag and the next use the is prefix but return the MibViewerValue
     * wrapper, so callers must unwrap it rather than test it as a boolean.
     */
    private MibViewerValue<Boolean> useShape = MibViewerValue.NOT_RETRIEVED;

    private MibViewerValue<Boolean> useShapePercent = MibViewerValue.NOT_RETRIEVED;

    public MibViewerValue<Long> getBurstSize() {
        return burstSize;
    }

    /**
     * Setters replace the whole wrapper rather than change its content, so the shared
     * NOT_RETRIEVED constant that other fields still reference is not affected.
     */
    public void setBurstSize(MibViewerValue<Long> burstSize) {
        this.burstSize = burstSize;
    }

    public MibViewerValue<Long> getBurstTime() {
        return burstTime;
    }

    public void setBurstTime(MibViewerValue<Long> burstTime) {
        this.burstTime = burstTime;
    }

    public MibViewerValue<Long> getExtBurstSize() {
        return extBurstSize;
    }

    public void setExtBurstSize(MibViewerValue<Long> extBurstSize) {
        this.extBurstSize = extBurstSize;
    }

    public MibViewerValue<Long> getExtBurstTime() {
        return extBurstTime;
    }

    public void setExtBurstTime(MibViewerValue<Long> extBurstTime) {
        this.extBurstTime = extBurstTime;
    }

    public MibViewerValue<TrafficShapingLimitType> getLimitType() {
        return limitType;
    }

    public void setLimitType(MibViewerValue<TrafficShapingLimitType> limitType) {
        this.limitType = limitType;
    }

    public MibViewerValue<Long> getPercentRateValue() {
        return percentRateValue;
    }

    public void setPercentRateValue(MibViewerValue<Long> percentRateValue) {
        this.percentRateValue = percentRateValue;
    }

    public MibViewerValue<Long> getRate() {
        return rate;
    }

    public void setRate(MibViewerValue<Long> rate) {
        this.rate = rate;
    }

    public MibViewerValue<RateType> getRateType() {
        return rateType;
    }

    public void setRateType(MibViewerValue<RateType> rateType) {
        this.rateType = rateType;
    }

    public MibViewerValue<Boolean> isUseShape() {
        return useShape;
    }

    public void setUseShape(MibViewerValue<Boolean> useShape) {
        this.useShape = useShape;
    }

    public MibViewerValue<Boolean> isUseShapePercent() {
        return useShapePercent;
    }

    public void setUseShapePercent(MibViewerValue<Boolean> useShapePercent) {
        this.useShapePercent = useShapePercent;
    }

}
