package com.melritix.lanet.client.ui.bar;

/**
 * Represents an interface for a play of netflow data
 */
public interface NFPlayer {

    /**
     * Starts the play of netflow data
     */
    void startPlay();

    /**
     * Indicates if the netflow data is playing
     *
     * @return returns true if the data is currently playing; false otherwise
     */
    boolean isPlaying();

    /**
     * Moves forward in the data by the specified time interval
     */
    void stepForward();

    /**
     * Moves backward in the data by the specified time interval
     */
    void stepBackward();

    /**
     * Stops the play of netflow data
     */
    void pause();

    /**
     * Gets the time per interval specified in milliseconds
     *
     * @return The time per interval specified in milliseconds
     */
    long getTimePerInterval();

}
