/*
 * Immutable event pairing a report's UUID with its progress as a fraction. Listeners scale the
 * fraction by 100 into a percentage, so 0.5 shows as 50.
 */
package com.melritix.lanet.client.ui.status;

import com.melritix.commons.util.ValidationUtils;

import java.util.UUID;

public class QoSReportStatusEvent {

    private final UUID source;
    private final double progress;

    public QoSReportStatusEvent(UUID source, double progress) {

        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(progress);
        this.source = source;
        this.progress = progress;
    }

    public UUID getSource() {
        return source;
    }

	public double getProgress() {
		return progress;
	}

}
