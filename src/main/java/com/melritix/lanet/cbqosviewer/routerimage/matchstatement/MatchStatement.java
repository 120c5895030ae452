/*
 * Models one configured class-based QoS match statement of a router, keyed by its configuration
 * index. MatchStatements creates one per row it finds and adds it to the table. retrieveInfo then
 * queues a single SNMP request for the statement's name and match-not flag. The reply fills the
 * MatchStatementInfo held by the base class.
 */
package com.melritix.lanet.cbqosviewer.routerimage.matchstatement;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveListTask;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.MatchNotType;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MatchStatement extends RouterConfigurationObject<MatchStatements, MatchStatementInfo> {

	private static final long serialVersionUID = -2674117046682028508L;
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Public constructor
	 * @param router			The Router Object
	 * @param index				Index of the Match-statement
	 */
	public MatchStatement(Router router, ConfigIndex index) {
		// The router's match statement set goes to the base class with a fresh info object, whose
		// fields stay NOT_RETRIEVED until a retrieveInfo reply is parsed.
		super(router, index, router.getMatchStatements(), new MatchStatementInfo());
	}
	/**
	 * adds a MatchStatementInstance
	 */
	public void addMatchStatementInstance(MatchStatementInstance instance) {
		// The instance goes into the router-wide instance set; this method records nothing on the
		// statement itself.
		this.router.getMatchStatementInstances().add(instance);
	}
	/**
	 * Adds this object to the object table.
	 */
	@Override
	public void addToTable() {
		objectTable.add(this);
	}
	/**
	 * Gets the name of the MatchStatement 
	 * @return cbQosMatchStmtName
	 */
	public MibViewerValue<String> getName() {
		return info.getName();
	}
	/**
	 * Gets the not presence of the MatchStatement
	 * @return cbQosMatchStmntInfo
	 */
	public MibViewerValue<MatchNotType> getMatchStmtInfo() {
		return info.getMatchStmtInfo();
	}
	@Override
	public void retrieveInfo() {
		// The configuration index is held as a string and must be a decimal integer, or parseInt
		// throws before any request is queued.
		int index = Integer.parseInt(configIndex.getValue());
		
		List<Oid> requestList = Arrays.asList(
				CiscoClassBasedQosMib.cbQosMatchStmtName.getOid().append(index),
				CiscoClassBasedQosMib.cbQosMatchStmntInfo.getOid().append(index));
		// The reply is read by position, so result 0 must be the name and result 1 the match-not
		// flag, as in the request list; if parsing throws, the error is logged and the info keeps
		// its earlier values.
		router.submitSnmpTask(new SnmpRetrieveListTask<MatchStatement>(this, requestList, new SnmpResponseProcessor() {
			
			@Override
			public void processResponse(List<SnmpVarBind> result) throws Exception {
				try {
					info.setName(MibViewerValue.parseString(result.get(0)));
					info.setMatchStmtInfo(MibViewerValue.parseMatchNotType(result.get(1)));
				} catch (Exception ex) {
					LOGGER.error("", ex);
				}
			}
		}));
	}
}
