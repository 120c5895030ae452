/*
 * Holds the outcome of one poll attempt: when it was tried, which time the data belongs to, when
 * the previous data change happened if known, and the polled data, the error, or both. The
 * constructor is private, so every instance comes from one of the five factories, each fixing
 * which fields are set. All fields are final; equality and hashing cover all five of them.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.util.NFResources;

import java.util.Objects;

public class LastChangePollResult<T> {

    private final long timestampOfLastPollAttempt;
    /**
     * Null means no earlier change is known, and isDataFromFirstPoll reports true; the first-poll,
     * same-data and without-data factories all leave it null.
     */
    private final Long timestampAssociatedWithPreviousDataChange;
    private final long timestampAssociatedWithPolledData;
    private final T polledData;
    private final Throwable error;

    private LastChangePollResult(final long timestampOfLastPollAttempt,
                                 final Long timestampAssociatedWithPreviousDataChange,
                                 final long timestampAssociatedWithPolledData,
                                 final T polledData,
                                 final Throwable error) {
        this.timestampOfLastPollAttempt = timestampOfLastPollAttempt;
        this.timestampAssociatedWithPreviousDataChange = timestampAssociatedWithPreviousDataChange;
        this.timestampAssociatedWithPolledData = timestampAssociatedWithPolledData;
        this.polledData = polledData;
        this.error = error;
    }

    public static <T> LastChangePollResult<T> createFirstSuccessfullPollResult(final long timestampAssociatedWithPolledData,
                                                                               final T polledData) {
        // Attempt time and data time are the same value, since the data was just polled.
        return new LastChangePollResult<>(timestampAssociatedWithPolledData, null, timestampAssociatedWithPolledData, polledData, null);
    }

    public static <T> LastChangePollResult<T> createSuccessfulPollResult(final Long timestampAssociatedWithPreviousDataChange,
                                                                         final long timestampAssociatedWithPolledData,
                                                                         final T polledData) {
        // As above, but keeps the time of the previous data change, so isDataFromFirstPoll is
        // false when a non-null time is given.
        return new LastChangePollResult<>(timestampAssociatedWithPolledData, timestampAssociatedWithPreviousDataChange, timestampAssociatedWithPolledData, polledData, null);
    }

    public static <T> LastChangePollResult<T> createSuccessfulPollResultWithSameDataAsPrevious(final long timestampOfLastPollAttempt,
                                                                                               final long timestampAssociatedWithPolledData,
                                                                                               final T polledData) {
        // The attempt time and the data time differ here: the data is older than the attempt that
        // returned it unchanged.
        return new LastChangePollResult<>(timestampOfLastPollAttempt, null, timestampAssociatedWithPolledData, polledData, null);
    }

    public static <T> LastChangePollResult<T> createFailedPollResultWithPreviousData(final long timestampOfLastPollAttempt,
                                                                                     final Long timestampAssociatedWithPreviousDataChange,
                                                                                     final long timestampAssociatedWithPolledData,
                                                                                     final T polledData,
                                                                                     final Throwable error) {
        ValidationUtils.checkNull(polledData);
        ValidationUtils.checkNull(error);
        // Carries both the old data and the error, so hasPolledData and hasError are both true.
        return new LastChangePollResult<>(timestampOfLastPollAttempt, timestampAssociatedWithPreviousDataChange, timestampAssociatedWithPolledData, polledData, error);
    }

    public static <T> LastChangePollResult<T> createFailedPollResultWithoutPreviousData(final long timestampOfLastPollAttempt,
                                                                                        final Throwable error) {
        ValidationUtils.checkNull(error);
        // With no data, the data timestamp falls back to the attempt time so the getter still
        // returns a value.
        return new LastChangePollResult<>(timestampOfLastPollAttempt, null, timestampOfLastPollAttempt, null, error);
    }

    public boolean isDataFromFirstPoll() {
        return timestampAssociatedWithPreviousDataChange == null;
    }

    public long getTimestampOfLastPollAttempt() {
        return timestampOfLastPollAttempt;
    }

    public Long getTimestampAssociatedWithPreviousDataChange() {
        return timestampAssociatedWithPreviousDataChange;
    }

    public long getTimestampAssociatedWithPolledData() {
        return timestampAssociatedWithPolledData;
    }

    public boolean hasPolledData() {
        return polledData != null;
    }

    public T getPolledData() {
        return polledData;
    }

    public boolean hasError() {
        return error != null;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public String toString() {
        // Shows isDataFromFirstPoll in place of the raw previous-change timestamp, with both
        // remaining timestamps rendered as formatted dates.
        return "LastChangePollResult["
               + "isDataFromFirstPoll=" + isDataFromFirstPoll()
               + ", timestampOfLastPollAttempt=" + NFResources.getFormattedDateTime(getTimestampOfLastPollAttempt())
               + ", timestampAssociatedWithPolledData=" + NFResources.getFormattedDateTime(getTimestampAssociatedWithPolledData())
               + ", polledData=" + getPolledData()
               + ", error=" + getError()
               + "]";
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof, so a subclass instance never equals an instance of this
        // class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final LastChangePollResult<?> other = (LastChangePollResult<?>) obj;
        return getTimestampOfLastPollAttempt() == other.getTimestampOfLastPollAttempt()
               && Objects.equals(getTimestampAssociatedWithPreviousDataChange(), other.getTimestampAssociatedWithPreviousDataChange())
               && getTimestampAssociatedWithPolledData() == other.getTimestampAssociatedWithPolledData()
               && Objects.equals(getPolledData(), other.getPolledData())
               && Objects.equals(getError(), other.getError());
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Each long is folded to an int by XOR of its high and low 32 bits; all five fields take
        // part, as in equals.
        hash = 43 * hash + (int) (this.timestampOfLastPollAttempt ^ (this.timestampOfLastPollAttempt >>> 32));
        hash = 43 * hash + Objects.hashCode(this.timestampAssociatedWithPreviousDataChange);
        hash = 43 * hash + (int) (this.timestampAssociatedWithPolledData ^ (this.timestampAssociatedWithPolledData >>> 32));
        hash = 43 * hash + Objects.hashCode(this.polledData);
        hash = 43 * hash + Objects.hashCode(this.error);
        return hash;
    }

}
