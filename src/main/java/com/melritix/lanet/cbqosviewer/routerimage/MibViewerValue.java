/*
 * Wraps one value read over SNMP together with an ErrorReason that says whether, and why, the
 * value could not be obtained. The static parse methods turn an SnmpVarBind into an instance. A
 * null varbind gives RETRIEVAL_ERROR and an exception varbind gives NOT_AVAILABLE. Text the target
 * type cannot accept usually gives CONVERSION_ERROR, and success wraps the converted value with
 * NO_ERROR. Errors come back as the shared constants rather than new objects. Because equals
 * compares value and reason, a newly built error with a null value still equals the matching
 * constant.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.ClassMatchType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.EthernetDuplex;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.IfOperStatusType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.MatchNotType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.PoliceActionType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.QueueUnitType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.QueueingActionType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.REDActionType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.RateType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.SetActionType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.SwitchportTrust;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.TrafficShapingLimitType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.TruthValueType;
import com.melritix.lanet.commons.domain.device.InterfaceType;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.snmp4j.smi.TimeTicks;

/**
 * The {@code MibViewerValue} holds a MIB value or why it was not retrieved.
 */
@Immutable
public class MibViewerValue<T> implements Serializable
{
    /**
     * Raw-typed shared instances with a null value. The parse methods return them directly, so
     * each one can stand in for any MibViewerValue<X> through an unchecked conversion.
     */
    public static final MibViewerValue NOT_RETRIEVED = new MibViewerValue<>(ErrorReason.NOT_RETRIEVED);

    public static final MibViewerValue CONVERSION_ERROR = new MibViewerValue<>(ErrorReason.CONVERSION_ERROR);

    public static final MibViewerValue RETRIEVAL_ERROR = new MibViewerValue<>(ErrorReason.RETRIEVAL_ERROR);

    public static final MibViewerValue NOT_AVAILABLE = new MibViewerValue<>(ErrorReason.NOT_AVAILABLE);

    /**
     * Never null. NO_ERROR is the only reason that isError treats as success.
     */
    private final ErrorReason errorReason;

    /**
     * Can be null even under NO_ERROR, because the single-argument constructor accepts null.
     */
    protected final T value;

    public MibViewerValue(T value)
    {
        this.errorReason = ErrorReason.NO_ERROR;
        this.value = value;
    }

    /**
     * Error-only constructor. It rejects a null reason so that isError and toString never have to
     * deal with null.
     */
    public MibViewerValue(ErrorReason errorReason)
    {
        if (errorReason == null)
        {
            throw new IllegalArgumentException("errorReason is null");
        }
        this.errorReason = errorReason;
        this.value = null;
    }

    /**
     * Lets an error reason carry a value as well. None of the parse methods use this form.
     */
    public MibViewerValue(ErrorReason errorReason,
                          T value)
    {
        if (errorReason == null)
        {
            throw new IllegalArgumentException("errorReason is null");
        }
        this.errorReason = errorReason;
        this.value = value;
    }

    public boolean isError()
    {
        return this.errorReason != ErrorReason.NO_ERROR;
    }

    public ErrorReason getErrorReason()
    {
        return errorReason;
    }

    public T getValue()
    {
        return value;
    }

    /**
     * Uses instanceof rather than an exact class check, so a subclass instance can equal a base
     * instance that holds the same value and reason.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof MibViewerValue))
        {
            return false;
        }
        MibViewerValue<?> mvv = (MibViewerValue<?>) obj;
        return Objects.equals(mvv.value, this.value)
               && Objects.equals(mvv.errorReason, this.errorReason);
    }

    /**
     * Hashes the same two fields that equals compares, which keeps the two consistent when
     * instances are used in hash collections.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(value, errorReason);
    }

    /**
     * Examples: NOT_RETRIEVED prints "<Unknown>", a value of 42L prints "42", and a null value
     * under NO_ERROR prints "null".
     */
    @Override
    public String toString()
    {
        if (this.isError())
        {
            return "<" + errorReason.displayName + ">";
        }
        Object value = getValue();
        if (value instanceof Labeled)
        {
            return ((Labeled) value).getDisplayName();
        }

        return String.valueOf(value);
    }

    /**
     * CONVERSION_ERROR and NOT_RETRIEVED share the label "Unknown", so toString output cannot tell
     * them apart. Use getErrorReason when the difference matters.
     */
    public enum ErrorReason implements Labeled
    {
        RETRIEVAL_ERROR("Retrieval Error"),
        CONVERSION_ERROR("Unknown"),
        NOT_RETRIEVED("Unknown"),
        NOT_AVAILABLE("Not Available"),
        NO_ERROR("No Error");

        private String displayName;

        ErrorReason(String displayName)
        {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }
    }

    /**
     * Example: "1500" gives a value of 1500, while "abc" or a number outside the long range gives
     * CONVERSION_ERROR. An empty string is reported as RETRIEVAL_ERROR, not CONVERSION_ERROR.
     */
    public static MibViewerValue<Long> parseLong(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        try
        {
            String value = varBind.getVariableString();
            if (value.isEmpty())
            {
                return RETRIEVAL_ERROR;
            }
            return new MibViewerValue<>(Long.parseLong(value));
        } catch (Exception ex)
        {
            return CONVERSION_ERROR;
        }
    }

    /**
     * Never reports CONVERSION_ERROR. Surrounding whitespace is trimmed, and a null variable
     * string becomes an empty string with NO_ERROR.
     */
    public static MibViewerValue<String> parseString(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        if (varBind.getVariableString() != null)
        {
            return new MibViewerValue<>(varBind.getVariableString().trim());
        }

        return new MibViewerValue<>("");
    }

    /**
     * The null test uses the string form, but the value is built from the numeric variable. A null
     * string gives CONVERSION_ERROR.
     */
    public static MibViewerValue<TimeTicks> parseTimeTicks(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        if (varBind.getVariableString() != null)
        {
            return new MibViewerValue<>(new TimeTicks(varBind.getVariable().toLong()));
        }

        return CONVERSION_ERROR;
    }

    /**
     * Same pattern as the other enum parsers: getTypeByValue maps the varbind text to a constant,
     * and a null lookup result (unrecognised text) becomes CONVERSION_ERROR.
     */
    public static MibViewerValue<ClassMatchType> parseClassMatchType(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        ClassMatchType value = ClassMatchType.getTypeByValue(varBind.getVariableString());
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }

    /**
     * Maps the text through IfOperStatusType.getTypeByValue; unknown text gives CONVERSION_ERROR.
     */
    public static MibViewerValue<IfOperStatusType> parseIfOperStatusType(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        IfOperStatusType value = IfOperStatusType.getTypeByValue(varBind.getVariableString());
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }

    public static MibViewerValue<TruthValueType> parseTruthValueType(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        TruthValueType value = TruthValueType.getTypeByValue(varBind.getVariableString());
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }

    /**
     * Unlike the other enum parsers, this first parses the text as an integer index. For example,
     * "6" is looked up through getEnumForIndex(6).
     */
    public static MibViewerValue<InterfaceType> parseInterfaceType(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        InterfaceType value;
        try
        {
            value = InterfaceType.getEnumForIndex(Integer.parseInt(varBind.getVariableString()));
        } catch (NumberFormatException ex)
        {
            return CONVERSION_ERROR;
        }
        // A numeric index with no matching InterfaceType also ends as CONVERSION_ERROR.
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }

    public static MibViewerValue<EthernetDuplex> parseEthernetDuplex(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        EthernetDuplex value = EthernetDuplex.getTypeByValue(varBind.getVariableString());
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }

    public static MibViewerValue<SwitchportTrust> parseSwitchportTrust(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        SwitchportTrust value = SwitchportTrust.getTypeByValue(varBind.getVariableString());
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }

    public static MibViewerValue<MatchNotType> parseMatchNotType(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        MatchNotType value = MatchNotType.getTypeByValue(varBind.getVariableString());
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }

    public static MibViewerValue<PoliceActionType> parsePoliceActionType(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        PoliceActionType value = PoliceActionType.getTypeByValue(varBind.getVariableString());
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }

    public static MibViewerValue<RateType> parseRateType(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        RateType value = RateType.getTypeByValue(varBind.getVariableString());
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }

    public static MibViewerValue<QueueingActionType> parseQueueingActionType(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        QueueingActionType value = QueueingActionType.getTypeByValue(varBind.getVariableString());
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }

    public static MibViewerValue<QueueUnitType> parseQueueUnitType(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        QueueUnitType value = QueueUnitType.getTypeByValue(varBind.getVariableString());
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }

    public static MibViewerValue<REDActionType> parseREDActionType(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        REDActionType value = REDActionType.getTypeByValue(varBind.getVariableString());
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }

    /**
     * Maps DSCP text through DSCPType.getTypeByValue; unrecognised text gives CONVERSION_ERROR.
     */
    public static MibViewerValue<DSCPType> parseDSCPType(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        DSCPType value = DSCPType.getTypeByValue(varBind.getVariableString());
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }

    public static MibViewerValue<SetActionType> parseSetActionType(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        SetActionType value = SetActionType.getTypeByValue(varBind.getVariableString());
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }

    /**
     * Last of the enum parsers. It follows the same null, exception and lookup order as the
     * others.
     */
    public static MibViewerValue<TrafficShapingLimitType> parseTrafficShapingLimitType(SnmpVarBind varBind)
    {
        if (varBind == null)
        {
            return RETRIEVAL_ERROR;
        }
        if (varBind.isException())
        {
            return NOT_AVAILABLE;
        }
        TrafficShapingLimitType value = TrafficShapingLimitType.getTypeByValue(varBind.getVariableString());
        if (value != null)
        {
            return new MibViewerValue<>(value);
        }

        return CONVERSION_ERROR;
    }
}
