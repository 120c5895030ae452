package com.melritix.lanet.client.ui.replicableproperties.performancegroup;

/**
 * List of the built-in Performance Group Policy Templates.<br/>
 * Each template carries its name, thresholds and priorities.<br/>
 * 
 */
public enum BuiltInPerformanceGroupPolicyTemplates {
	/**
	 * Default behaviors.
	 */
	DEFAULT("Custom", 0, 0, 0, 0, -1, -1, -1, -1),
	/**
	 * Voice Profile.
	 */
	VOICE("Voice Profile", 150, 1, 1, 30, 1, 2, 2, 3),
	/**
	 * Real-Time Video Profile.
	 */
	REAL_TIME_VIDEO("Real Time Video Profile", 150, 1, 1, 20, 2, 1, 1, 3),
	/**
	 * Low Latency Data Profile.
	 */
	LOW_LATENCY_DATA("Low Latency Data Profile", 100, 5, 5, 0, 1, 2, 2, -1),
	/**
	 * Bulk Data Profile.
	 */
	BULK_DATA("Bulk Data Profile", 300, 5, 5, 0, 1, 2, 2, -1),
	/**
	 * Best-Effort Profile.
	 */
	BEST_EFFORT("Best Effort Profile", 500, 10, 10, 0, 1, 2, 2, -1),
	/**
	 * Scavenger Profile.
	 */
	SCAVENGER("Scavenger Profile", 500, 50, 50, 0, 1, 2, 2, -1);

	/**
	 * The coefficient applied to obtain the warning thresholds.
	 */
	public static double WARNING_COEFFICIENT = 0.8;

	/**
	 * A threshold of 0 appears in these constants only where the same metric's priority is -1, so
	 * every 0 threshold belongs to a disabled metric.
	 */
	private final int delayThresh;
	private final int pktLossThresh;
	private final int byteLossThresh;
	private final int jitterThresh;
	/**
	 * Priorities use -1 as the disabled marker, and the is*Enabled methods test for exactly -1, so
	 * 0 or any other negative value still counts as enabled.
	 */
	private final int delayPriority;
	private final int pktLossPriority;
	private final int byteLossPriority;
	private final int jitterPriority;
	private final String name;

	/**
	 * Arguments are the name, then thresholds for delay, packet loss, byte loss and jitter, then
	 * priorities in that same order. For VOICE, delay 150 has priority 1 and jitter 30 has
	 * priority 3.
	 */
	BuiltInPerformanceGroupPolicyTemplates(String name, int delayThresh, int pktLossThresh, int byteLossThresh, int jitterThresh, int delayPriority, int pktLossPriority, int byteLossPriority,
			int jitterPriority) {
		this.name = name;
		this.delayThresh = delayThresh;
		this.pktLossThresh = pktLossThresh;
		this.byteLossThresh = byteLossThresh;
		this.jitterThresh = jitterThresh;
		this.delayPriority = delayPriority;
		this.pktLossPriority = pktLossPriority;
		this.byteLossPriority = byteLossPriority;
		this.jitterPriority = jitterPriority;
	}

	public int getJitterPriority() {
		return jitterPriority;
	}

	/**
	 * @return the initially-configured name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the delay threshold that was initially configured.
	 */
	public int getDelayThresh() {
		return delayThresh;
	}

	/**
	 * @return the packet loss threshold that was initially configured.
	 */
	public int getPktLossThresh() {
		return pktLossThresh;
	}

	/**
	 * @return the byte loss threshold that was initially configured.
	 */
	public int getByteLossThresh() {
		return byteLossThresh;
	}

	/**
	 * @return the jitter threshold that was initially configured.
	 */
	public int getJitterThresh() {
		return jitterThresh;
	}

	/**
	 * @return <code>-1</code> if disabled (otherwise this is considered to be enabled), or the <i>delay</i> priority.
	 */
	public int getDelayPriority() {
		return delayPriority;
	}

	/**
	 * @return <code>-1</code> if disabled (otherwise this is considered to be enabled), or the <i>packet loss</i> priority.
	 */
	public int getPktLossPriority() {
		return pktLossPriority;
	}

	/**
	 * @return <code>-1</code> if disabled (otherwise this is considered to be enabled), or the <i>byte loss</i> priority.
	 */
	public int getByteLossPriority() {
		return byteLossPriority;
	}

	/**
	 * @return <code>true</code> if <i>packet loss</i> is enabled.
	 */
	public boolean isPktLossEnabled() {
		return pktLossPriority != -1;
	}

	/**
	 * @return <code>true</code> if <i>byte loss</i> is enabled.
	 */
	public boolean isByteLossEnabled() {
		return byteLossPriority != -1;
	}

	/**
	 * @return <code>true</code> if <i>delay</i> is enabled.
	 */
	public boolean isDelayEnabled() {
		return delayPriority != -1;
	}

	/**
	 * @return <code>true</code> if <i>jitter</i> is enabled.
	 */
	public boolean isJitterEnabled() {
		return jitterPriority != -1;
	}
}
