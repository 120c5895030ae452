/*
 * Immutable value describing a gRPC controller: its current lifecycle state plus, optionally,
 * details of its last failure. Changes are made by copying through withControllerState and
 * withLastFailureInfo, each keeping the other field. A recorded failure therefore stays attached
 * across state changes until it is replaced or cleared. Both this class and FailureInfo compare by
 * all their fields, so separately built statuses with the same state and failure are equal.
 */
package com.melritix.commons.grpc.controller;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class GrpcControllerStatus implements Serializable {

    public enum GrpcControllerState {

        // The GRPC controller is not controlling anything.
        DOWN,


        // The GRPC controller is trying to retrieve the services provided by the server.
        RETRIEVING_SERVICES,


        // The GRPC controller is supposed to be working.
        STARTED,


        // After an error, the controller is waiting before trying to restart.
        WAITING_TO_RESTART,


        // The GRPC controller is shutting down.
        SHUTTING_DOWN
    }


    /**
     * Describes one failure: a required message, which may be empty, an optional detail, which may
     * be null, and the failure time in milliseconds as supplied by the caller.
     */
    @Immutable
    public static final class FailureInfo implements Serializable {

        private final String failureMessage;
        private final String failureMessageDetail;
        private final long failureTimeMillis;

        public FailureInfo(
                String failureMessage,
                String failureMessageDetail,
                long failureTimeMillis) {

            ValidationUtils.checkNull(failureMessage); // may be empty
            this.failureMessage = failureMessage;
            this.failureMessageDetail = failureMessageDetail;
            this.failureTimeMillis = failureTimeMillis;
        }

        public String getFailureMessage() {
            return failureMessage;
        }

        public String getFailureMessageDetail() {
            return failureMessageDetail;
        }

        public long getFailureTimeMillis() {
            return failureTimeMillis;
        }


        /**
         * Two null details count as equal through Objects.equals, while two failures with the same
         * text but different times are distinct.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof FailureInfo)) {
                return false;
            }

            FailureInfo fi = (FailureInfo) o;

            return Objects.equals(failureMessage, fi.failureMessage)
                    && Objects.equals(failureMessageDetail, fi.failureMessageDetail)
                    && failureTimeMillis == fi.failureTimeMillis;
        }

        @Override
        public int hashCode() {
            return Objects.hash(failureMessage, failureMessageDetail, failureTimeMillis);
        }

        @Override
        public String toString() {
            return "FailureInfo[failureMessage=" + failureMessage
                    + ",failureMessageDetail=" + failureMessageDetail
                    + ",failureTimeMillis=" + failureTimeMillis + "]";
        }

    }


    /**
     * Never null; the constructor rejects null.
     */
    private final GrpcControllerState controllerState;
    /**
     * Null means no failure has been recorded.
     */
    private final FailureInfo lastFailureInfo;

    public GrpcControllerStatus(GrpcControllerState controllerState) {
        this(controllerState, null);
    }

    public GrpcControllerStatus(GrpcControllerState controllerState, FailureInfo lastFailureInfo) {
        ValidationUtils.checkNull(controllerState);

        this.controllerState = controllerState;
        this.lastFailureInfo = lastFailureInfo;
    }

    public GrpcControllerState getControllerState() {
        return controllerState;
    }

    public FailureInfo getLastFailureInfo() {
        return lastFailureInfo;
    }

    /**
     * Keeps lastFailureInfo: a WAITING_TO_RESTART status carrying failure F, moved to
     * RETRIEVING_SERVICES, still carries F.
     */
    public GrpcControllerStatus withControllerState(GrpcControllerState controllerState) {
        ValidationUtils.checkNull(controllerState);
        return new GrpcControllerStatus(controllerState, lastFailureInfo);
    }

    /**
     * Passing null clears the recorded failure while keeping the state.
     */
    public GrpcControllerStatus withLastFailureInfo(FailureInfo lastFailureInfo) {
        return new GrpcControllerStatus(controllerState, lastFailureInfo);
    }


    /**
     * Statuses with the same state but different failure info are unequal, since both fields take
     * part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof GrpcControllerStatus)) {
            return false;
        }

        GrpcControllerStatus gcs = (GrpcControllerStatus) o;

        return Objects.equals(controllerState, gcs.controllerState)
                && Objects.equals(lastFailureInfo, gcs.lastFailureInfo);
    }

    /**
     * Hashes the same two fields that equals compares, which keeps the two methods consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(controllerState, lastFailureInfo);
    }

    @Override
    public String toString() {
        return "GrpcControllerStatus[controllerState=" + controllerState
                + ",lastFailureInfo=" + lastFailureInfo + "]";
    }

}
