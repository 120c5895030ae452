package com.melritix.lanet.node.distribution.connection;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.io.Serializable;

/**
 * Outcome of one CLI connection test. It is built only through the two factory methods, so a
 * successful result never carries a failure reason.
 */
public class NodeConnectionTestResult implements NodeResult, Serializable
{
	private final boolean successfulConnection;
	private final String connectionFailureReason;

	private NodeConnectionTestResult(boolean successfulConnection, String connectionFailureReason)
	{
		this.successfulConnection = successfulConnection;
		this.connectionFailureReason = connectionFailureReason;
	}
	
	/**
	 * Creates a result for a successful test
	 * @return test result
	 */
	public static NodeConnectionTestResult createSuccessfulResult()
	{
		return new NodeConnectionTestResult(true, null);
	}
	
	/**
	 * Creates a result for an unsuccessful test
	 * @param connectionFailureReason Reason for connection failure
	 * @return test result
	 */
	public static NodeConnectionTestResult createFailureResult(String connectionFailureReason)
	{
		// The reason may be null, for example from an exception without a message, so a failed
		// result can still report hasFailureReason() as false.
		return new NodeConnectionTestResult(false, connectionFailureReason);
	}
	
	/**
	 * Indicates whether the connection test result was successful
	 * @return true if test was successful, false otherwise
	 */
	public boolean isSuccessfulConnection()
	{
		return successfulConnection;
	}
	
	/**
	 * Indicates whether the connection test result has a failure reason
	 * @return true if there is a failure reason, false otherwise
	 */
	public boolean hasFailureReason()
	{
		return connectionFailureReason != null;
	}
	
	/**
	 * Gets the failure reason for this connection result.  This may be null if the connection was successful.
	 * @return failure reason
	 */
	public String getFailureReason()
	{
		return connectionFailureReason;
	}
}
