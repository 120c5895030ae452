/*
 * Carries one result of a QoS class query: either six lists of class data, split into inbound and
 * outbound pre-policy, post-policy and dropped sets, or a DataAccessException describing a
 * failure. The data constructor leaves the exception null and the error constructor leaves every
 * list empty, so a non-null getException result marks an error event. The generic query-event
 * accessors required by QosQueryEvent throw, so callers must read the six direction-specific
 * getters instead.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The event for data about classes on an interface for a device.
 *
 * <p>An instance of this class can represent acquired data or an error event.
 */
public class QosClassEvent implements QosQueryEvent {

    /**
     * Each list is a private copy filled once by a constructor. The getters hand out these same
     * lists, so changes made by callers show up in the event.
     */
    private final List<QosQueryData> inboundPrePolicyData = new ArrayList<>();
    private final List<QosQueryData> inboundPostPolicyData = new ArrayList<>();
    private final List<QosQueryData> inboundDroppedData = new ArrayList<>();
    private final List<QosQueryData> outboundPrePolicyData = new ArrayList<>();
    private final List<QosQueryData> outboundPostPolicyData = new ArrayList<>();
    private final List<QosQueryData> outboundDroppedData = new ArrayList<>();

    private final DataAccessException exception;  // Nullable

    /**
     * Constructs an event containing an error exception.
     */
    public QosClassEvent(DataAccessException exception) {
        // Rejecting null here keeps the rule that a null exception means a data event.
        ValidationUtils.checkNull(exception);
        this.exception = exception;
    }

    /**
     * @param inboundPrePolicyData   Must not be null
     * @param inboundPostPolicyData  Must not be null
     * @param inboundDroppedData     Must not be null
     * @param outboundPrePolicyData  Must not be null
     * @param outboundPostPolicyData Must not be null
     * @param outboundDroppedData    Must not be null
     */
    public QosClassEvent(List<QosQueryData> inboundPrePolicyData, List<QosQueryData> inboundPostPolicyData, List<QosQueryData> inboundDroppedData,
                         List<QosQueryData> outboundPrePolicyData, List<QosQueryData> outboundPostPolicyData, List<QosQueryData> outboundDroppedData) {
        ValidationUtils.checkNull(inboundPrePolicyData);
        ValidationUtils.checkNull(inboundPostPolicyData);
        ValidationUtils.checkNull(inboundDroppedData);
        ValidationUtils.checkNull(outboundPrePolicyData);
        ValidationUtils.checkNull(outboundPostPolicyData);
        ValidationUtils.checkNull(outboundDroppedData);
        // addAll copies the elements, so later changes to the caller's lists do not reach this
        // event, though the QosQueryData objects themselves are shared.
        this.inboundPrePolicyData.addAll(inboundPrePolicyData);
        this.inboundPostPolicyData.addAll(inboundPostPolicyData);
        this.inboundDroppedData.addAll(inboundDroppedData);
        this.outboundPrePolicyData.addAll(outboundPrePolicyData);
        this.outboundPostPolicyData.addAll(outboundPostPolicyData);
        this.outboundDroppedData.addAll(outboundDroppedData);
        exception = null;
    }

    /**
     * Copies the references to the event data and does not clone it.
     */
    public QosClassEvent(QosClassEvent event) {
        // Copies the six lists' contents and the exception, so the copy keeps the source's mode:
        // an error event stays an error event. Adding to one event's lists afterwards does not
        // change the other's.
        ValidationUtils.checkNull(event);
        this.inboundPrePolicyData.addAll(event.inboundPrePolicyData);
        this.inboundPostPolicyData.addAll(event.inboundPostPolicyData);
        this.inboundDroppedData.addAll(event.inboundDroppedData);
        this.outboundPrePolicyData.addAll(event.outboundPrePolicyData);
        this.outboundPostPolicyData.addAll(event.outboundPostPolicyData);
        this.outboundDroppedData.addAll(event.outboundDroppedData);
        this.exception = event.exception;
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public List<QosQueryData> getInboundData() {
        // Inbound data is split into three lists here, so the single combined accessor is refused.
        // The dropped list is read through getInboundDroppedData.
        String msg = "Call getInboundPrePolicyData() or getInboundPostPolicyData() instead.";
        throw new UnsupportedOperationException(msg);
    }

    public List<QosQueryData> getInboundPrePolicyData() {
        return inboundPrePolicyData;
    }

    public List<QosQueryData> getInboundPostPolicyData() {
        return inboundPostPolicyData;
    }

    public List<QosQueryData> getInboundDroppedData() {
        return inboundDroppedData;
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public List<QosQueryData> getOutboundData() {
        // Refused for the same reason as getInboundData, so use the three outbound getters.
        String msg = "Call getOutboundPrePolicyData() or getOutboundPostPolicyData() instead.";
        throw new UnsupportedOperationException(msg);
    }

    public List<QosQueryData> getOutboundPrePolicyData() {
        return outboundPrePolicyData;
    }

    public List<QosQueryData> getOutboundPostPolicyData() {
        return outboundPostPolicyData;
    }

    public List<QosQueryData> getOutboundDroppedData() {
        return outboundDroppedData;
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public List<QosQueryData> getUsage() {
        // Usage, device availability and interface error data are not held by this event, so these
        // three accessors always throw.
        String msg = "Call one of the inbound or outbound methods instead.";
        throw new UnsupportedOperationException(msg);
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public List<QosQueryData> getDeviceAvailData() {
        String msg = "Call one of the inbound or outbound methods instead.";
        throw new UnsupportedOperationException(msg);
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public List<QosInterfaceErrorData> getInterfaceErrorData() {
        throw new UnsupportedOperationException("Call one of the inbound or outbound methods instead.");
    }

    @Override
    public DataAccessException getException() {
        // Null for events built from data lists or copied from such an event.
        return exception;
    }
}
