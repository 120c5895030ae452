package com.melritix.commons.concurrent.progress;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

/**
 * A {@code ProgressEvent} carries the progress of a
 * {@code Progressor} and up to two messages.
 *
 */
@Immutable
public final class ProgressEvent extends EventObject {

    /**
     * Meant to lie between 0.0 and 1.0, but this class does not check it.
     */
    private final double progress;

    private final String firstMessage;

    private final String secondMessage;

    /**
     * Constructs an ProgressEvent object with the specified progress.
     *
     * @param source the Object on which the Event initially occurred.
     * @param progress the task progress.
     */
    public ProgressEvent(Object source, double progress) {
        // EventObject rejects a null source with an IllegalArgumentException.
        super(source);
        this.progress = progress;
        // This constructor always sets both messages to empty strings, never null.
        this.firstMessage = "";
        this.secondMessage = "";
    }

    /**
     * Constructs an ProgressEvent object with the specified progress
     * and 0, 1 or 2 messages.
     *
     * @param source the Object on which the Event initially occurred.
     * @param progress the task progress.
     */
    public ProgressEvent(Object source, double progress, String firstMessage, String secondMessage) {
        // Messages are stored as given, so a null here stays null. TaskProgressor replaces null
        // messages with empty strings before building its events.
        super(source);
        this.progress = progress;
        this.firstMessage = firstMessage;
        this.secondMessage = secondMessage;
    }

    /**
     * Gets the progress.
     *
     * @return the progress.
     */
    public double getProgress() {
        return progress;
    }

    /**
     * Gets the first message.
     *
     * @return the first message.
     */
    public String getFirstMessage() {
        return firstMessage;
    }

    /**
     * Gets the second message.
     *
     * @return the second message.
     */
    public String getSecondMessage() {
        return secondMessage;
    }
}
