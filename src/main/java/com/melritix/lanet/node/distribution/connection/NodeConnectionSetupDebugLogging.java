package com.melritix.lanet.node.distribution.connection;

/**
 * Utility class for debug logging configuration settings
 */
public class NodeConnectionSetupDebugLogging
{
	private NodeConnectionSetupDebugLogging()
	{
		// Not instantiable
	}
	
	public static final String NODE_CONNECTION_SETUP_LOGGING_ID = "***NodeConnectionSetup*** ";
	/**
	 * Compile-time constant; while false, the actor's debug logging builds and logs nothing.
	 */
	public static final boolean SHOW_ACTOR_INVOCATIONS = false;
}
