/*
 * Holds the fifteen configuration values of one police action as MibViewerValue wrappers.
 * PoliceAction.retrieveInfo fills them through the setters, in the order of its replies. Every
 * field starts as NOT_RETRIEVED, so a reader can tell a value that was never fetched from one
 * parsed out of a reply. Getters and setters pass the wrapper reference straight through, with no
 * checks or conversion.
 */
package com.melritix.lanet.cbqosviewer.routerimage.policeaction;

import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInfoObject;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.PoliceActionType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.RateType;

public class PoliceActionInfo implements RouterInfoObject {
    /**
     * Burst sizes, rates, percentages and times are all parsed with MibViewerValue.parseLong. Only
     * the three action fields and rateType use other parsers.
     */
    private MibViewerValue<Long> burstSize = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> extBurstSize = MibViewerValue.NOT_RETRIEVED;
    /**
     * Conform, exceed and violate each pair an action, parsed by parsePoliceActionType, with a set
     * value that may be absent.
     */
    private MibViewerValue<PoliceActionType> conformAction = MibViewerValue.NOT_RETRIEVED;
    /**
     * Assigned only when the reply text is not "NULL", so it can still be NOT_RETRIEVED after a
     * successful retrieval; the same holds for exceedSetValue and violateSetValue.
     */
    private MibViewerValue<Long> conformSetValue = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<PoliceActionType> exceedAction = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> exceedSetValue = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<PoliceActionType> violateAction = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> violateSetValue = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> pir = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> rate64 = MibViewerValue.NOT_RETRIEVED;
    /**
     * Parsed with parseRateType from the eleventh reply; this is the only field of type RateType.
     */
    private MibViewerValue<RateType> rateType = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> percentRateValue = MibViewerValue.NOT_RETRIEVED;
    /**
     * Filled from the first of the three literal OIDs at the end of PoliceAction's request list;
     * burstTime and extBurstTime are filled from the other two.
     */
    private MibViewerValue<Long> percentPIRValue = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> burstTime = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> extBurstTime = MibViewerValue.NOT_RETRIEVED;

    /**
     * Each getter returns the stored wrapper itself, so callers see NOT_RETRIEVED until
     * PoliceAction's response processor has set the field.
     */
    public MibViewerValue<Long> getBurstSize() {
        return burstSize;
    }

    /**
     * The setters accept any wrapper, null included, and do not check it again. All parsing is
     * done in PoliceAction before the call.
     */
    public void setBurstSize(MibViewerValue<Long> burstSize) {
        this.burstSize = burstSize;
    }

    public MibViewerValue<PoliceActionType> getConformAction() {
        return conformAction;
    }

    public void setConformAction(MibViewerValue<PoliceActionType> conformAction) {
        this.conformAction = conformAction;
    }

    public MibViewerValue<Long> getConformSetValue() {
        return conformSetValue;
    }

    public void setConformSetValue(MibViewerValue<Long> conformSetValue) {
        this.conformSetValue = conformSetValue;
    }

    public MibViewerValue<PoliceActionType> getExceedAction() {
        return exceedAction;
    }

    public void setExceedAction(MibViewerValue<PoliceActionType> exceedAction) {
        this.exceedAction = exceedAction;
    }

    public MibViewerValue<Long> getExceedSetValue() {
        return exceedSetValue;
    }

    public void setExceedSetValue(MibViewerValue<Long> exceedSetValue) {
        this.exceedSetValue = exceedSetValue;
    }

    public MibViewerValue<Long> getExtBurstSize() {
        return extBurstSize;
    }

    public void setExtBurstSize(MibViewerValue<Long> extBurstSize) {
        this.extBurstSize = extBurstSize;
    }

    public MibViewerValue<Long> getPir() {
        return pir;
    }

    public void setPir(MibViewerValue<Long> pir) {
        this.pir = pir;
    }

    public MibViewerValue<Long> getRate64() {
        return rate64;
    }

    public void setRate64(MibViewerValue<Long> rate64) {
        this.rate64 = rate64;
    }

    public MibViewerValue<PoliceActionType> getViolateAction() {
        return violateAction;
    }

    public void setViolateAction(MibViewerValue<PoliceActionType> violateAction) {
        this.violateAction = violateAction;
    }

    public MibViewerValue<Long> getViolateSetValue() {
        return violateSetValue;
    }

    public void setViolateSetValue(MibViewerValue<Long> violateSetValue) {
        this.violateSetValue = violateSetValue;
    }

    public MibViewerValue<Long> getBurstTime() {
        return burstTime;
    }

    public void setBurstTime(MibViewerValue<Long> burstTime) {
        this.burstTime = burstTime;
    }

    public MibViewerValue<Long> getExtBurstTime() {
        return extBurstTime;
    }

    public void setExtBurstTime(MibViewerValue<Long> extBurstTime) {
        this.extBurstTime = extBurstTime;
    }

    public MibViewerValue<Long> getPercentPIRValue() {
        return percentPIRValue;
    }

    public void setPercentPIRValue(MibViewerValue<Long> percentPIRValue) {
        this.percentPIRValue = percentPIRValue;
    }

    public MibViewerValue<Long> getPercentRateValue() {
        return percentRateValue;
    }

    public void setPercentRateValue(MibViewerValue<Long> percentRateValue) {
        this.percentRateValue = percentRateValue;
    }

    public MibViewerValue<RateType> getRateType() {
        return rateType;
    }

    public void setRateType(MibViewerValue<RateType> rateType) {
        this.rateType = rateType;
    }

}
