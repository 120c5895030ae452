/*
 * Holds the nine traffic counters and rates of one class-map instance and builds the SNMP task
 * that refreshes them. getRefreshStatsTask returns an unsubmitted task whose nine OIDs share the
 * instance's object index as suffix. Its processor copies results back into the fields by list
 * position, or marks them RETRIEVAL_ERROR when the response is empty or cannot be parsed.
 */
package com.melritix.lanet.cbqosviewer.routerimage.classmap;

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

public class ClassMapStats extends RouterStatsObject{

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Every counter starts NOT_RETRIEVED until the first refresh response is processed.
	 */
	private MibViewerValue<Long> prePolicyPkts = MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<Long> prePolicyBytes = MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<Long> prePolicyBitRate = MibViewerValue.NOT_RETRIEVED;
	
	private MibViewerValue<Long> postPolicyBytes = MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<Long> postPolicyBitRate = MibViewerValue.NOT_RETRIEVED;
	
	private MibViewerValue<Long> droppedPkts = MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<Long> droppedBytes = MibViewerValue.NOT_RETRIEVED;	
	private MibViewerValue<Long> droppedBitRate = MibViewerValue.NOT_RETRIEVED;
	
	private MibViewerValue<Long> noBufferDropPkts = MibViewerValue.NOT_RETRIEVED;
	
	
	public ClassMapStats(InstanceIdentifier instanceIdentifier) {
		super(instanceIdentifier);
	}

	public MibViewerValue<Long> getPrePolicyBytes() {
		return prePolicyBytes;
	}

	public MibViewerValue<Long> getPrePolicyPkts() {
		return prePolicyPkts;
	}


	public MibViewerValue<Long> getDroppedBytes() {
		return droppedBytes;
	}


	public MibViewerValue<Long> getDroppedPkts() {
		return droppedPkts;
	}

	public MibViewerValue<Long> getNoBufferDropPkts() {
		return noBufferDropPkts;
	}
	
	public MibViewerValue<Long> getPostPolicyBitRate() {
		return postPolicyBitRate;
	}

	public MibViewerValue<Long> getPostPolicyBytes() {
		return postPolicyBytes;
	}

	public MibViewerValue<Long> getPrePolicyBitRate() {
		return prePolicyBitRate;
	}



	public MibViewerValue<Long> getDroppedBitRate() {
		return droppedBitRate;
	}

	
	
	@Override
	public SnmpRetrieveTask<RouterStatsObject> getRefreshStatsTask() {
		
		// The object index value is prefixed with a dot so it can be turned into an OID and
		// appended as a suffix; a value of 5 gives cbQosCMPrePolicyByte64.5 and so on.
		final Oid index = new Oid("."+ instanceIdentifier.getObjectIndex().getValue());
		// Request order differs from field declaration order: bytes come before packets for
		// pre-policy, so the positions read in the processor must follow this list, not the
		// fields.
		List<Oid> requestList = Arrays.asList(CiscoClassBasedQosMib.cbQosCMPrePolicyByte64.getOid().append(index),
											  CiscoClassBasedQosMib.cbQosCMPrePolicyPkt64.getOid().append(index),
											  CiscoClassBasedQosMib.cbQosCMPrePolicyBitRate.getOid().append(index),
											  CiscoClassBasedQosMib.cbQosCMPostPolicyByte64.getOid().append(index),
											  CiscoClassBasedQosMib.cbQosCMPostPolicyBitRate.getOid().append(index),
											  CiscoClassBasedQosMib.cbQosCMDropByte64.getOid().append(index),
											  CiscoClassBasedQosMib.cbQosCMDropPkt64.getOid().append(index),
											  CiscoClassBasedQosMib.cbQosCMDropBitRate.getOid().append(index),
											  CiscoClassBasedQosMib.cbQosCMNoBufDropPkt64.getOid().append(index));
		// The task is returned, not submitted, so the caller decides when it runs; the fields
		// change only once the processor is called.
		return new SnmpRetrieveListTask<RouterStatsObject>(this, requestList, new SnmpResponseProcessor() {
			
			@Override
			public void processResponse(List<SnmpVarBind> result) throws Exception {
				// An empty response sets all nine values to RETRIEVAL_ERROR and returns without
				// throwing, unlike the parse failure below.
				if (result.isEmpty()) {
					prePolicyBytes = MibViewerValue.RETRIEVAL_ERROR;
					prePolicyPkts = MibViewerValue.RETRIEVAL_ERROR;
					prePolicyBitRate = MibViewerValue.RETRIEVAL_ERROR;
					postPolicyBytes = MibViewerValue.RETRIEVAL_ERROR;
					postPolicyBitRate = MibViewerValue.RETRIEVAL_ERROR;
					droppedBytes = MibViewerValue.RETRIEVAL_ERROR;
					droppedPkts = MibViewerValue.RETRIEVAL_ERROR;
					droppedBitRate = MibViewerValue.RETRIEVAL_ERROR;
					noBufferDropPkts = MibViewerValue.RETRIEVAL_ERROR;
					return;
				}
				// If a get or parse throws, including with fewer than nine results, all nine values
				// are marked RETRIEVAL_ERROR. The exception is logged and rethrown.
				try {
					// Positions 0 to 8 map to pre-policy bytes, packets and bit rate, post-policy
					// bytes and bit rate, dropped bytes, packets and bit rate, then no-buffer drop
					// packets. Adding an OID to the request means shifting these indexes.
					prePolicyBytes = MibViewerValue.parseLong(result.get(0));
					prePolicyPkts = MibViewerValue.parseLong(result.get(1));
					prePolicyBitRate = MibViewerValue.parseLong(result.get(2));
					postPolicyBytes = MibViewerValue.parseLong(result.get(3));
					postPolicyBitRate = MibViewerValue.parseLong(result.get(4));
					droppedBytes = MibViewerValue.parseLong(result.get(5));
					droppedPkts = MibViewerValue.parseLong(result.get(6));
					droppedBitRate = MibViewerValue.parseLong(result.get(7));
					noBufferDropPkts = MibViewerValue.parseLong(result.get(8));
				} catch (Exception ex) {
					// Values already parsed before the failure are overwritten too, so a partial
					// response never leaves a mix of fresh and old numbers.
					LOGGER.error("",ex);
					prePolicyBytes = MibViewerValue.RETRIEVAL_ERROR;
					prePolicyPkts = MibViewerValue.RETRIEVAL_ERROR;
					prePolicyBitRate = MibViewerValue.RETRIEVAL_ERROR;
					postPolicyBytes = MibViewerValue.RETRIEVAL_ERROR;
					postPolicyBitRate = MibViewerValue.RETRIEVAL_ERROR;
					droppedBytes = MibViewerValue.RETRIEVAL_ERROR;
					droppedPkts = MibViewerValue.RETRIEVAL_ERROR;
					droppedBitRate = MibViewerValue.RETRIEVAL_ERROR;
					noBufferDropPkts = MibViewerValue.RETRIEVAL_ERROR;
					throw ex;
				}

			}
		});
	}
}
