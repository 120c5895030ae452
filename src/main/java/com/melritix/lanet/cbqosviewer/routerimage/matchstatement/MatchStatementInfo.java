package com.melritix.lanet.cbqosviewer.routerimage.matchstatement;

import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInfoObject;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.MatchNotType;

public class MatchStatementInfo implements RouterInfoObject {

	private static final long serialVersionUID = 606997779618882712L;
	/**
	 * Both fields start as NOT_RETRIEVED. They keep that value until an SNMP response sets them,
	 * so a value that was never fetched stays distinct from a parsed one.
	 */
	private MibViewerValue<String> name = MibViewerValue.NOT_RETRIEVED;

	private MibViewerValue<MatchNotType> matchStmtInfo = MibViewerValue.NOT_RETRIEVED;
	
	/**
	 * Public Constructor
	 */
	public MatchStatementInfo() {
	}
	/**
	 * Returns the Match Not Statement, i.e. the !(not)
	 */
	public MibViewerValue<MatchNotType> getMatchStmtInfo() {
		return matchStmtInfo;
	}
	/**
	 * Sets the MatchStatement.isNot
	 * @param matchStmtInfo
	 */
	public void setMatchStmtInfo(MibViewerValue<MatchNotType> matchStmtInfo) {
		this.matchStmtInfo = matchStmtInfo;
	}
	/**
	 * Returns the Name of the MatchStatement
	 */
	public MibViewerValue<String> getName() {
		return name;
	}
	/**
	 * Sets the Name of the MatchStatement.
	 * @param name
	 */
	public void setName(MibViewerValue<String> name) {
		this.name = name;
	}
}
