/*
 * Holds the pre-policy byte, packet and bit-rate counters of one match statement instance and
 * builds the SNMP task that refreshes them. The identifier's object index selects the row. The
 * task reads three columns in one request, and its response processor overwrites the three fields,
 * which start as NOT_RETRIEVED.
 */
package com.melritix.lanet.cbqosviewer.routerimage.matchstatement;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveListTask;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MatchStatementStats extends RouterStatsObject {

	private static final Logger LOGGER = LogManager.getLogger();
	
	private MibViewerValue<Long> prePolicyPkts	= MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<Long> prePolicyBytes	= MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<Long> prePolicyBitRate	= MibViewerValue.NOT_RETRIEVED;
	
	/**
	 * Public Constructor
	 * @param identifier
	 */
	public MatchStatementStats(InstanceIdentifier identifier) {
		super(identifier);
	}
	/**
	 * pre-policy Bitrate 
	 */
	public MibViewerValue<Long> getPrePolicyBitRate() {
		return prePolicyBitRate;
	}
	/**
	 * pre-policy Byte 64bit
	 */
	public MibViewerValue<Long> getPrePolicyBytes() {
		return prePolicyBytes;
	}
	/**
	 * pre-policy Packet 64bit 
	 */
	public MibViewerValue<Long> getPrePolicyPkts() {
		return prePolicyPkts;
	}
	@Override
	public SnmpRetrieveTask<RouterStatsObject> getRefreshStatsTask() {

		// The leading dot makes the index a one-part Oid, e.g. object index 1037 becomes .1037 and
		// is appended to each column OID.
		Oid index = new Oid("."+instanceIdentifier.getObjectIndex().getValue());
				
		List<Oid> requestList= Arrays.asList(
				CiscoClassBasedQosMib.cbQosMatchPrePolicyByte64.getOid().append(index),
				CiscoClassBasedQosMib.cbQosMatchPrePolicyPkt64.getOid().append(index),
				CiscoClassBasedQosMib.cbQosMatchPrePolicyBitRate.getOid().append(index) );

		// The task is returned, not submitted; the caller decides when it runs.
		return new SnmpRetrieveListTask<RouterStatsObject>(this, requestList, new SnmpResponseProcessor() {
			
			@Override
			public void processResponse(List<SnmpVarBind> result) throws Exception {
				try {
					// An empty reply marks all three counters RETRIEVAL_ERROR instead of leaving
					// their previous values.
					if (result.isEmpty()) {
						prePolicyBytes = MibViewerValue.RETRIEVAL_ERROR;
						prePolicyPkts = MibViewerValue.RETRIEVAL_ERROR;
						prePolicyBitRate = MibViewerValue.RETRIEVAL_ERROR;
					} else {
						try {
							// Results are read by position in the request order: bytes, packets,
							// bit rate. If one parse throws, fields assigned before it keep their
							// new values and the rest keep their old ones.
							prePolicyBytes = MibViewerValue.parseLong(result.get(0));
							prePolicyPkts = MibViewerValue.parseLong(result.get(1));
							prePolicyBitRate = MibViewerValue.parseLong(result.get(2));

						} catch (Exception ex) {
							LOGGER.error("", ex);
						}
					}
				} catch (Exception ex) {
					LOGGER.error("", ex);
				}
			}
		});
	}
}
