/*
 * Holds the four retrieved settings of one RED action, each wrapped in a MibViewerValue. Every
 * field starts as MibViewerValue.NOT_RETRIEVED, so a reader can tell a value never fetched from
 * one that was fetched. REDAction's SNMP callback replaces them through the setters.
 */
package com.melritix.lanet.cbqosviewer.routerimage.redaction;

import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInfoObject;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.REDActionType;

public class REDActionInfo implements RouterInfoObject {

	private static final long serialVersionUID = -3922342038465214239L;

	private MibViewerValue<String> exponWeight = MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<String> meanQSize = MibViewerValue.NOT_RETRIEVED;
	/**
	 * Unlike the other three fields, this one holds a REDActionType parsed from the reply rather
	 * than a string.
	 */
	private MibViewerValue<REDActionType> dscpPrec = MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<String> ecnEnabled = MibViewerValue.NOT_RETRIEVED;

	public REDActionInfo() {
	}

	public MibViewerValue<REDActionType> getDscpPrec() {
		return dscpPrec;
	}

	public void setDscpPrec(MibViewerValue<REDActionType> dscpPrec) {
		this.dscpPrec = dscpPrec;
	}

	public MibViewerValue<String> getEcnEnabled() {
		return ecnEnabled;
	}

	public void setEcnEnabled(MibViewerValue<String> ecnEnabled) {
		this.ecnEnabled = ecnEnabled;
	}

	public MibViewerValue<String> getExponWeight() {
		return exponWeight;
	}

	public void setExponWeight(MibViewerValue<String> exponWeight) {
		this.exponWeight = exponWeight;
	}

	public MibViewerValue<String> getMeanQSize() {
		return meanQSize;
	}

	public void setMeanQSize(MibViewerValue<String> meanQSize) {
		this.meanQSize = meanQSize;
	}

}
