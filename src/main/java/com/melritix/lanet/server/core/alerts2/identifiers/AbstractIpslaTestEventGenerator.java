/*
 * Turns poller results into IPSLA test alert events for one alert identifier. process walks each
 * IpSlaDataObject2 in a PollerResults batch and keeps only tests that meet four conditions: the
 * latest RTT reports an error code other than None or Ok, the test was active, statistics were
 * collected, and the subclass accepts its type through isIpslaType. For each kept test it builds
 * an IpslaAllTestEvent from the test's error count and the configured threshold. It wraps the
 * event with the identifier's type, id and severity and passes it to forwardEvent, which goes
 * through the time-based threshold processor built in the constructor. The identifier type picks
 * the key-and-threshold extractor that processor uses.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaErrorCode;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.processors.IpslaTestAlertProcessor;
import com.melritix.lanet.server.core.alerts2.processors.IpslaVoiceJitterTestAlertProcessor;
import com.melritix.lanet.server.core.alerts2.processors.KeyAndThresholdExtractor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.data.IpSlaDataObject2;
import com.melritix.lanet.server.poller.models.PollerResults;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public abstract class AbstractIpslaTestEventGenerator
    extends AbstractSingleEventGenerator<PollerResults, AbstractIpslaTestEventGenerator.IpslaAllTestEvent>
{
    /**
     * Error-count limit that every emitted event is evaluated against and also carries as its
     * thresholdValue. It is validated in the constructor but not range-checked, so zero or a
     * negative value is passed on as given.
     */
    private final int userThreshold;
    /**
     * Label attached to every AlertingEvent this generator forwards. It does not change with how
     * far the error count is over the threshold.
     */
    private final DefaultAlertLabel severity;
    
    public AbstractIpslaTestEventGenerator(final UUID identifierId, final AlertIdentifierType identifierType,
                                           final DefaultAlertLabel severity, final int userThreshold,
                                           final Integer timeThresholdMinutes)
    {
        // The extractor helper is static because it runs inside the super call, before this
        // instance's fields exist. An identifier type other than the two IPSLA types makes it
        // throw IllegalArgumentException, so construction fails before any field is set.
        // timeThresholdMinutes goes straight to the time-based processor factory.
        super(identifierId, AlertSourceType.POLL_DATA_OBJECT, identifierType,
            TimeBasedThresholdEventProcessor.makeTimeBasedThresholdEventProcessor(
                getIpslaProcessorForType(identifierType), timeThresholdMinutes));
        ValidationUtils.checkAllNull(severity, userThreshold);
        
        this.severity = severity;
        this.userThreshold = userThreshold;
    }
    
    @Override
    public void process(final PollerResults pollerResults)
    {
        // A null batch is rejected up front. An empty list of data objects simply produces no
        // events.
        ValidationUtils.checkNull(pollerResults);
        
        for (final DataObject dataObject : pollerResults.getDataObjects())
        {
            
            // Data objects of other kinds in the same poll are skipped without an event.
            if (dataObject instanceof IpSlaDataObject2)
            {
                final IpSlaDataObject2 data = (IpSlaDataObject2) dataObject;
                final DeviceSerial deviceSerial = data.getDeviceSerial();
                
                for (final IpSlaDataObject2.LatestRtt latestRtt : data.getLatestRttValues())
                {
                    final String id = latestRtt.getId();
                    final Integer errorCode = latestRtt.getRttOperSense();
                    // Type and previous active flag are looked up by test id in the same data
                    // object. A test id with RTT data but no matching entry yields null here and
                    // is filtered out below.
                    final IpSla.Type testType = data.getTypeById(id);
                    final Boolean active = data.getPrevActiveById(id);
                    
                    // All four conditions must hold: a non-null error code, a code that is neither
                    // None nor Ok, a test known to have been active (a null flag counts as
                    // inactive), and a known test type. For example, an RTT whose sense code
                    // equals the Ok code produces nothing, however high its error count.
                    if ((errorCode != null) && (errorCode != IpslaErrorCode.None.getErrorCode()) &&
                        (errorCode != IpslaErrorCode.Ok.getErrorCode()) && ((active != null) && active) &&
                        (testType != null))
                    {
                        
                        final IpSlaDataObject2.AvgMonStatsCollect avgMonStatsCollect =
                            data.getAvgMonStatsCollectById(id);
                        
                        // Without collected statistics there is no error count to report, so the
                        // test is skipped rather than reported with a zero count.
                        if (avgMonStatsCollect != null)
                        {
                            final int errorCount = avgMonStatsCollect.getErrorCount();
                            // The subclass filter runs last, after the statistics lookup. A type
                            // it rejects is dropped without an event.
                            if (isIpslaType(testType))
                            {
                                // The evaluation result is stored on the event, not used here to
                                // decide whether to forward. Every error that passes the filters
                                // is forwarded, and the outcome travels with the payload to the
                                // time-based processor.
                                final ThresholdEvaluationResult thresholdEvaluationResult =
                                    LabeledAlertThreshold.evaluateThreshold(this.userThreshold, errorCount);
                                
                                // The error type text comes from the IpslaErrorCode entry matching
                                // the raw code, so the event records a readable description
                                // instead of the number.
                                final String errorType =
                                    IpslaErrorCode.getTypeByErrorCode(errorCode).getDescription();
                                final String tag = data.getTag(id);
                                final IpslaAllTestEvent ipslaAllTestEvent =
                                    new IpslaAllTestEvent(deviceSerial, id, errorType, testType, tag, errorCount,
                                        thresholdEvaluationResult, this.userThreshold);
                                
                                // forwardEvent hands off to the base class. It routes the event
                                // through the time-over-threshold processor when one was set, and
                                // otherwise straight to listeners.
                                forwardEvent(new AlertingEventImpl<IpslaAllTestEvent>(getIdentifierType(),
                                    getIdentifierId(), this.severity,
                                    ipslaAllTestEvent));
                            }
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Maps the identifier type to the extractor used by the time-based processor. A null type goes
     * through the validation, and any type other than IPSLA_TEST or IPSLA_VOICE_JITTER_TEST throws
     * IllegalArgumentException.
     */
    private static KeyAndThresholdExtractor<IpslaAllTestEvent> getIpslaProcessorForType(
        final AlertIdentifierType alertIdentifierType)
    {
        ValidationUtils.checkNull(alertIdentifierType);
        switch (alertIdentifierType)
        {
        case IPSLA_TEST:
            return new IpslaTestAlertProcessor();
        case IPSLA_VOICE_JITTER_TEST:
            return new IpslaVoiceJitterTestAlertProcessor();
        default:
            throw new IllegalArgumentException("Unsupported alert type for this event generator");
        }
    }
    
    /**
     * Subclass hook, called for each test that already passed the error, activity and statistics
     * checks. Returning false suppresses the event for that test type.
     */
    public abstract boolean isIpslaType(IpSla.Type testType);
    
    /**
     * Payload describing one failing IPSLA test at one poll. All fields are final and set once by
     * the constructor, which the BSON codec also uses, mapping each stored property name to a
     * parameter.
     */
    @Immutable
    @BsonDiscriminator
    public static final class IpslaAllTestEvent implements DeviceEventPayload
    {
        private final DeviceSerial deviceSerial;
        private final String testID;
        private final String errorType;
        private final IpSla.Type testType;
        private final String tag;
        private final Integer errorCount;
        private final ThresholdEvaluationResult thresholdEvaluationResult;
        private final int thresholdValue;
    
        @BsonCreator
        public IpslaAllTestEvent(@BsonProperty("deviceSerial") final DeviceSerial deviceSerial,
            @BsonProperty("testID") final String testID,
            @BsonProperty("errorType") final String errorType,
            @BsonProperty("testType") final IpSla.Type testType,
            @BsonProperty("tag") final String tag,
            @BsonProperty("errorCount") final Integer errorCount,
            @BsonProperty("thresholdEvaluationResult") final ThresholdEvaluationResult thresholdEvaluationResult,
            @BsonProperty("thresholdValue") final int thresholdValue)
        {
            // Every argument goes through the null validation. This includes the primitive
            // thresholdValue, which is boxed for the call.
            ValidationUtils.checkAllNull(deviceSerial, testID, errorType, testType, tag, errorCount,
                thresholdEvaluationResult, thresholdValue);

            this.deviceSerial = deviceSerial;
            this.testID = testID;
            this.errorType = errorType;
            this.testType = testType;
            this.tag = tag;
            this.errorCount = errorCount;
            this.thresholdEvaluationResult = thresholdEvaluationResult;
            this.thresholdValue = thresholdValue;
        }

        @Override
        public DeviceSerial getDeviceSerial()
        {
            return this.deviceSerial;
        }

        /**
         * Getters marked DisplayField supply the named fields shown for the alert.
         * getThresholdEvaluationResult has no such annotation and is kept off the display.
         */
        @DisplayField
        (
            name = "Test ID",
            show = DisplayField.Show.LATEST
        )
        public String getTestID()
        {
            return this.testID;
        }

        @DisplayField
        (
            name = "Error Type",
            show = DisplayField.Show.LATEST
        )
        public String getErrorType()
        {
            return this.errorType;
        }

        @DisplayField
        (
            name = "Test Type",
            show = DisplayField.Show.LATEST
        )
        public IpSla.Type getTestType()
        {
            return this.testType;
        }

        @DisplayField
        (
            name = "Tag",
            show = DisplayField.Show.LATEST
        )
        public String getTag()
        {
            return this.tag;
        }

        /**
         * The "%d Errors" pattern formats the count, so a count of 7 reads as "7 Errors".
         */
        @DisplayField
        (
            name = "Total Test Errors",
            show = DisplayField.Show.LATEST
        )
        @DisplayFieldStringFormat("%d Errors")
        public Integer getErrorCount()
        {
            return this.errorCount;
        }

        public ThresholdEvaluationResult getThresholdEvaluationResult()
        {
            return this.thresholdEvaluationResult;
        }

        /**
         * Uses the shared label constant from AbstractSingleEventGenerator, so generators name the
         * configured threshold the same way.
         */
        @DisplayField
        (
            name = CONFIGURED_THRESHOLD_DISPLAY_FIELD_NAME,
            show = DisplayField.Show.LATEST
        )
        @DisplayFieldStringFormat("%d Errors")
        public int getThresholdValue()
        {
            return this.thresholdValue;
        }

        @Override
        public boolean equals(final Object o)
        {
            if (this == o)
            {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass()))
            {
                return false;
            }
            final IpslaAllTestEvent that = (IpslaAllTestEvent) o;
            // Compares all eight fields. Test type and evaluation result are compared with ==, by
            // reference. The boxed error count goes through Objects.equals, so equal counts match
            // even when they are different Integer objects.
            return (this.thresholdValue == that.thresholdValue) &&
                Objects.equals(this.deviceSerial, that.deviceSerial) && 
                Objects.equals(this.testID, that.testID) &&
                Objects.equals(this.errorType, that.errorType) &&
                (this.testType == that.testType) &&
                Objects.equals(this.tag, that.tag) &&
                Objects.equals(this.errorCount, that.errorCount) &&
                (this.thresholdEvaluationResult == that.thresholdEvaluationResult);
        }

        @Override
        public int hashCode()
        {
            // Hashes the same eight fields that equals compares, so equal events hash alike.
            return Objects.hash(this.deviceSerial, this.testID, this.errorType, this.testType, this.tag,
                this.errorCount, this.thresholdEvaluationResult, this.thresholdValue);
        }

        @Override
        public String toString()
        {
            return "IpslaAllTestEvent{" + "deviceSerial=" + this.deviceSerial +
                ", testID='" + this.testID + '\'' +
                ", errorType='" + this.errorType + '\'' +
                ", testType=" + this.testType +
                ", tag='" + this.tag + '\'' +
                ", errorCount=" + this.errorCount +
                ", thresholdEvaluationResult=" + this.thresholdEvaluationResult +
                ", thresholdValue=" + this.thresholdValue +
                '}';
        }
    }
}
