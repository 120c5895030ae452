/*
 * Parses a single-line police command inside a policy-map class into a Policing recorded for the
 * current policy and class. The command has a bps rate, up to two burst values and optional
 * conform, exceed and violate clauses. Action clauses are handed to a shared PoliceActionPattern,
 * whose createPolicingAction also parses indented action lines. When a number does not fit in a
 * long, or an action is not one the model supports, the whole line is stored as an unknown feature
 * instead.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePolicingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PolicingAction;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PolicePattern implements IRunningConfigPattern
{
    private static final String ACTIONS = "(?:drop" +
                                          "|set-clp-transmit" +
                                          "|set-discard-class-transmit" +
                                          "|set-dscp-transmit\\s+(?:[A-Za-z0-9-]+)" +
                                          "|set-frde-transmit" +
                                          "|set-mpls-exp-imposition-transmit\\s+\\d" +
                                          "|set-mpls-exp-topmost-transmit\\s+\\d" +
                                          "|set-prec-transmit\\s+\\d" +
                                          "|set-qos-transmit\\s+\\d+" +
                                          "|transmit)";
    /**
     * Groups: 1 is the rate, 2 and 3 are burst values with their leading whitespace, and 4 to 6
     * are the full conform, exceed and violate clauses. The clauses keep their leading \s+ because
     * PoliceActionPattern's regex requires indentation; the action alternatives themselves are
     * non-capturing.
     */
    private static final String REG_EX = "^\\s+police\\s+(\\d+)" +
                                         "(\\s+\\d+)?" +
                                         "(\\s+\\d+)?" +
                                         "(\\s+conform-action\\s+" + ACTIONS + ")?" +
                                         "(\\s+exceed-action\\s+" + ACTIONS + ")?" +
                                         "(\\s+violate-action\\s+" + ACTIONS + ")?" +
                                         "$";

    private static Pattern pattern = Pattern.compile(REG_EX);
    /**
     * Used only for createPolicingAction, which builds a new Matcher on each call.
     */
    private static PoliceActionPattern actionPattern = new PoliceActionPattern();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context)
            throws InvalidChangeException
    {
        ChangeOp op;
        IRunningConfigContext configContext =null;
        long rate=0;
        // A police line parsed here always gives a BPS rate.
        Policing.RateUnit rateUnit = Policing.RateUnit.BPS;
        long bps = 0;
        Long burstNormal = null;
        Long burstMax = null;
        PolicingAction conform=null;
        PolicingAction exceed=null;
        PolicingAction violate=null;
        Policing policing;
        String policyName;
        String className;
        Matcher m;

        if (context instanceof PolicymapContext)
        {
            m = pattern.matcher(line);
            if (!m.matches())
                return null;

             policyName = ((PolicymapContext) context).getPolicy().getName();
             className = ((PolicymapContext) context).getClassName();
        }
        else
            return null;

        // Example "  police 8000 1500 conform-action transmit exceed-action drop": bps 8000,
        // burstNormal 1500, burstMax null, conform transmit, exceed drop. Violate is null because
        // createPolicingAction returns null for the missing group.
        try
        {
            bps = Long.parseLong(m.group(1));
            burstNormal = createLong(m.group(2));
            burstMax = createLong(m.group(3));
            conform = actionPattern.createPolicingAction(m.group(4));
            exceed = actionPattern.createPolicingAction(m.group(5));
            violate = actionPattern.createPolicingAction(m.group(6));

            policing = new Policing(bps, rateUnit, burstNormal, burstMax, null, null, conform, exceed, violate);
            op = new ChangePolicingOp(new Mapping(policyName, className), policing);
        }
        catch (NumberFormatException nfe)
        {
            // rate or burst value out of range
            op = new AddUnknownFeatureOp(new Mapping(policyName, className), new UnknownFeature(new String(m.group(0))));
        }
        catch (ParseException ex)
        {
            // unsupported action: keep the line as an unknown feature
            op = new AddUnknownFeatureOp(new Mapping(policyName, className), new UnknownFeature(new String(m.group(0))));
        }
        changer.performChange(op);

        return context;
    }

    /**
     * Trims because groups 2 and 3 include their leading whitespace, and returns null for an
     * absent group. A value beyond the long range makes new Long throw NumberFormatException,
     * which matches turns into an unknown feature.
     */
    private Long createLong(String value) throws NumberFormatException
    {
        Long longValue = null;
        if (value != null)
            longValue = new Long(value.trim());
        return longValue;
    }

    public Pattern getPattern()
    {
        return pattern;
    }
}
