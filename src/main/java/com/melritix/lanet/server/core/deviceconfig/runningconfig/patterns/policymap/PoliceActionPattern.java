/*
 * Applies a conform-action, exceed-action or violate-action line to the policing already recorded
 * for the current policy-map class, and also serves PolicePattern as the parser for action clauses
 * inside a police line. matches looks up the Policing for the policy/class mapping; with none, the
 * line is kept verbatim as an unknown feature. With one, createPolicingAction turns the line into
 * a drop, transmit, set-DSCP or set-precedence action, and the matching setter yields the Policing
 * passed to ChangePolicingOp. Any other action raises ParseException: the policing is then removed
 * and replaced by an unknown feature holding the rebuilt police command text with this line's
 * action spliced in.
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
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PoliceActionPattern implements IRunningConfigPattern
{
    /**
     * After the three keyword groups come: 4 drop, 5 set-clp, 6 set-discard-class, 7 DSCP value, 8
     * set-frde, 9 and 10 MPLS EXP digits, 11 precedence digit, 12 QoS value, 13 transmit.
     * createPolicingAction converts only groups 4, 7, 11 and 13.
     */
    private static final String ACTIONS = "(?:(drop)" +
                                          "|(set-clp-transmit)" +
                                          "|(set-discard-class-transmit)" +
                                          "|(?:set-dscp-transmit\\s+([A-Za-z0-9-]+))" +
                                          "|(set-frde-transmit)" +
                                          "|(?:set-mpls-exp-imposition-transmit\\s+(\\d))" +
                                          "|(?:set-mpls-exp-topmost-transmit\\s+(\\d))" +
                                          "|(?:set-prec-transmit\\s+(\\d))" +
                                          "|(?:set-qos-transmit\\s+(\\d+))" +
                                          "|(transmit))";
    /**
     * Each keyword alternative starts with ^\s+, so only indented text matches. PolicePattern
     * depends on this by passing clause groups that keep their leading whitespace.
     */
    private static final String REG_EX = "(?:(^\\s+conform-action)" +
                                         "|(^\\s+exceed-action)" +
                                         "|(^\\s+violate-action))" +
                                         "\\s+" + ACTIONS + "$";

    private Pattern pattern = Pattern.compile(REG_EX);


    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context)
        throws InvalidChangeException
    {
        if (!(context instanceof PolicymapContext))
            return null;

        Matcher m = pattern.matcher(line);
        if (!m.matches())
            return null;

        ChangeOp op;
        String policyName = ((PolicymapContext) context).getPolicy().getName();
        String className = ((PolicymapContext) context).getClassName();
        Mapping mapping = new Mapping(policyName, className);
        // A null result means no police line has been applied to this mapping yet, so an action
        // line that comes first is stored as plain text.
        Policing policing = changer.getConfigModel().getPolicing(mapping);

        if (policing != null)
        {
            Policing newPolicing = null;

            try
            {
                // The line already matched this same pattern above, so this call does not return
                // null here; it either yields an action or throws.
                PolicingAction action = createPolicingAction(line);
                // Only groups 1 and 2 are tested; otherwise the keyword must be violate-action,
                // because the regex requires one of the three.
                if (m.group(1) != null)
                    newPolicing = policing.setConformAction(action);
                else if (m.group(2) != null)
                    newPolicing = policing.setExceedAction(action);
                else
                    newPolicing = policing.setViolateAction(action);
                op = new ChangePolicingOp(mapping, newPolicing);
            }
            catch (ParseException ex)
            {
                // drop the policing and keep the whole police command as an unknown feature
                changer.performChange(new ChangePolicingOp(mapping, null));
                // The old policing is still held locally, so this line's action replaces the one
                // with the same keyword in its rebuilt CLI text. The removal above is applied
                // before this op, which runs at the end.
                op = new AddUnknownFeatureOp(mapping, new UnknownFeature(replaceAction(convertToCli(policing),
                                                                                       m.group(0))));
            }
        }
        else
        {
            op = new AddUnknownFeatureOp(mapping, new UnknownFeature(new String(m.group(0))));
        }
        changer.performChange(op);

        return context;
    }

    /**
     * Returns null for a null argument or for text that does not match the pattern, which lets
     * PolicePattern pass absent optional clauses straight through. A match whose action is not
     * drop, transmit, set-dscp-transmit or set-prec-transmit throws ParseException, with the full
     * input as message and offset 0.
     */
    public PolicingAction createPolicingAction(String action)
        throws ParseException
    {
        if (action == null)
            return null;
        Matcher m = pattern.matcher(action);
        if (m.matches())
        {

            if (m.group(4) != null)
                return PolicingAction.makeDropAction();
            else if (m.group(13) != null)
                return PolicingAction.makeTransmitAction();
            else if (m.group(7) != null)
            {
                try
                {
                    // A DSCP lookup failure surfaces as ParseException, which both callers catch.
                    Dscp dscp = parseDscp(m.group(7));
                    return PolicingAction.makeSetDscpAction(dscp);
                }
                catch (ParseException ex)
                {
                    throw ex;
                }
            }
            else if (m.group(11) != null)
            {
                try
                {
                    IpPrecedence prec = parsePrecedence(m.group(11));
                    return PolicingAction.makeSetIpPrecedenceAction(prec);
                }
                catch (ParseException ex)
                {
                    throw ex;
                }
            }
            else
            {
                throw new ParseException(action, 0);
            }
        }
        else
            return null;
    }

    /**
     * Tries three forms in turn. First "default" (any case) gives the first Dscp value. Next a
     * StandardDscp display name is looked up. Last the text is read as a number and used as an
     * index into Dscp.values(). Any exception from a lookup, including a non-numeric string or an
     * out-of-range index, is swallowed and the next form is tried; when all three fail a
     * ParseException is thrown.
     */
    private static Dscp parseDscp(String s)
        throws ParseException
    {
        if (s.equalsIgnoreCase("default"))
            return Dscp.values().get(0);

        try
        {
            return StandardDscp.getEnumForDisplayName(s, true).getDscp();
        }
        catch (Exception e)
        {
        }

        try
        {
            return Dscp.values().get(Integer.parseInt(s));
        }
        catch (Exception e)
        {
        }
        throw new ParseException(s, 0);
    }

    /**
     * The same fallback for precedence: display name first, then the numeric value through
     * getEnumForValue. The regex limits the input to one digit, and any lookup failure ends in
     * ParseException.
     */
    private static IpPrecedence parsePrecedence(String s)
        throws ParseException
    {
        try
        {
            return IpPrecedence.getEnumForDisplayName(s, true);
        }
        catch (Exception e)
        {
        }

        try
        {
            return IpPrecedence.getEnumForValue(Integer.parseInt(s));
        }
        catch (Exception e)
        {
        }

        throw new ParseException(s, 0);
    }

    public Pattern getPattern()
    {
        return pattern;
    }

    /**
     * Puts the action line into the police command text, replacing the action with the same
     * keyword, or appending it when that keyword is not present.
     */
    private static String replaceAction(String command, String line)
    {
        // Example: line "  exceed-action   set-clp-transmit" gives segment "exceed-action
        // set-clp-transmit" and keyword "exceed-action".
        String segment = line.trim().replaceAll("\\s+", " ");
        String keyword = segment.split(" ")[0];
        // The lazy match runs from " keyword " up to the next " exceed-action", the next "
        // violate-action" or the end of the text. With command "police 8000 conform-action
        // transmit exceed-action drop violate-action drop" and the segment above, " exceed-action
        // drop" is replaced. The result is "police 8000 conform-action transmit exceed-action
        // set-clp-transmit violate-action drop".
        Matcher m = Pattern.compile(" " + Pattern.quote(keyword) + " .*?(?= (?:exceed|violate)-action|$)")
                           .matcher(command);
        if (m.find())
            return command.substring(0, m.start()) + " " + segment + command.substring(m.end());
        // When the keyword is absent, for example no violate-action in the command, the segment is
        // appended at the end.
        return command + " " + segment;
    }

    /**
     * Rebuilds a police command as CLI text from a Policing, for use as unknown-feature text.
     * Example: BPS rate 8000, burst 1500 and a conform TRANSMIT action give "police 8000 1500
     * conform-action transmit".
     */
    private String convertToCli(Policing policing)
    {
        String command = "police ";



        switch (policing.getCirRateUnit())
        {
            case BPS:
                command = command + policing.getCirRate();
                if (policing.getBurstSize() != null)
                    command = command + " " + policing.getBurstSize();
                if (policing.getExcessBurstSize() != null)
                    command = command + " " + policing.getExcessBurstSize();
                break;

            // Percent rates print burst times with an " ms" suffix; BPS rates print burst sizes as
            // bare numbers.
            case PERCENT:
                command = command + "cir percent " + policing.getCirRate();
                if (policing.getBurstTime() != null)
                    command = command + " " + policing.getBurstTime() + " ms";
                if (policing.getExcessBurstTime() != null)
                    command = command + " " + policing.getExcessBurstTime() + " ms";
                break;

            // An unhandled rate unit still yields text, so the unknown feature keeps a record of
            // the policing.
            default:
                command = command + " unknown rate unit " +  policing.getCirRateUnit();
                break;
        }
        PolicingAction action = policing.getConformAction();

        if (action != null)
        {
            command = command + " conform-action";
            switch (action.getType())
            {
                case TRANSMIT:
                    command = command + " transmit";
                    break;
                case DROP:
                    command = command + " drop";
                    break;
                case SET_DSCP:
                    // DSCP and precedence are written as the numbers returned by getValue.
                    command = command + " set-dscp-transmit " + action.getDscp().getValue();
                    break;
                case SET_IP_PRECEDENCE:
                    command = command + " set-prec-transmit " + action.getIpPrecedence().getValue();
                    break;
                default:
                    command = command + " unknown action " +  action.getType();
                    break;
            }

            // The exceed action is written only when a conform action exists, and the violate
            // action only when an exceed action exists. A later action is therefore left out of
            // the text when an earlier one is null, and replaceAction then appends the line's
            // action at the end.
            action = policing.getExceedAction();

            if (action != null)
            {
                command = command + " exceed-action";
                switch (action.getType())
                {
                    case TRANSMIT:
                        command = command + " transmit";
                        break;
                    case DROP:
                        command = command + " drop";
                        break;
                    case SET_DSCP:
                        command = command + " set-dscp-transmit " + action.getDscp().getValue();
                        break;
                    case SET_IP_PRECEDENCE:
                        command = command + " set-prec-transmit " + action.getIpPrecedence().getValue();
                        break;
                    default:
                        command = command + " unknown action " +  action.getType();
                        break;
                }

                action = policing.getViolateAction();

                if (action != null)
                {
                    command = command + " violate-action";
                    switch (action.getType())
                    {
                        case TRANSMIT:
                            command = command + " transmit";
                            break;
                        case DROP:
                            command = command + " drop";
                            break;
                        case SET_DSCP:
                            command = command + " set-dscp-transmit " + action.getDscp().getValue();
                            break;
                        case SET_IP_PRECEDENCE:
                            command = command + " set-prec-transmit " + action.getIpPrecedence().getValue();
                            break;
                        default:
                            command = command + " unknown action " +  action.getType();
                            break;
                    }
                }
            }
        }
        return command;
    }
}
