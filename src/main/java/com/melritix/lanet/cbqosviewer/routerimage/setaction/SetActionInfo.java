/*
 * Holds the seven retrieved settings of one set action, plus a plain useIPDscp flag. Each setting
 * sits in a MibViewerValue that starts as NOT_RETRIEVED until SetAction's SNMP callback replaces
 * it. The feature field is a SetActionType and the DSCP field a DSCPType, while the other five
 * values are strings.
 */
package com.melritix.lanet.cbqosviewer.routerimage.setaction;

import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInfoObject;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.SetActionType;

public class SetActionInfo implements RouterInfoObject {

	private static final long serialVersionUID = 1135025303822762805L;

	/**
	 * Set from the first column in SetAction's request list and parsed as a SetActionType.
	 */
	private MibViewerValue<SetActionType> feature = MibViewerValue.NOT_RETRIEVED;
	/**
	 * Typed as DSCPType, while ipPrecedenceValue and the fields after it hold strings.
	 */
	private MibViewerValue<DSCPType> ipDscpValue = MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<String> ipPrecedenceValue = MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<String> qosGroupNumberValue = MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<String> l2COSValue = MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<String> mplsExpValue = MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<String> discardClassValue = MibViewerValue.NOT_RETRIEVED;

	/**
	 * SetAction's callback does not fill this from SNMP. It defaults to false and changes only
	 * through setUseIPDscp.
	 */
	private boolean useIPDscp;

	public SetActionInfo() {
	}

	public MibViewerValue<String> getDiscardClassValue() {
		return discardClassValue;
	}

	public MibViewerValue<SetActionType> getFeature() {
		return feature;
	}

	public MibViewerValue<DSCPType> getIpDscpValue() {
		return ipDscpValue;
	}

	public MibViewerValue<String> getIpPrecedenceValue() {
		return ipPrecedenceValue;
	}

	public MibViewerValue<String> getL2COSValue() {
		return l2COSValue;
	}

	public MibViewerValue<String> getMplsExpValue() {
		return mplsExpValue;
	}

	public MibViewerValue<String> getQosGroupNumberValue() {
		return qosGroupNumberValue;
	}

	/**
	 * A plain boolean rather than a MibViewerValue, so it has no not-retrieved state.
	 */
	public boolean isUseIPDscp() {
		return useIPDscp;
	}

	public void setUseIPDscp(boolean useIPDscp) {
		this.useIPDscp = useIPDscp;
	}

	public void setDiscardClassValue(MibViewerValue<String> discardClassValue) {
		this.discardClassValue = discardClassValue;
	}

	public void setFeature(MibViewerValue<SetActionType> feature) {
		this.feature = feature;
	}

	public void setIpDscpValue(MibViewerValue<DSCPType> ipDscpValue) {
		this.ipDscpValue = ipDscpValue;
	}

	public void setIpPrecedenceValue(MibViewerValue<String> ipPrecedenceValue) {
		this.ipPrecedenceValue = ipPrecedenceValue;
	}

	public void setL2COSValue(MibViewerValue<String> value) {
		l2COSValue = value;
	}

	public void setMplsExpValue(MibViewerValue<String> mplsExpValue) {
		this.mplsExpValue = mplsExpValue;
	}

	public void setQosGroupNumberValue(MibViewerValue<String> qosGroupNumberValue) {
		this.qosGroupNumberValue = qosGroupNumberValue;
	}
}
