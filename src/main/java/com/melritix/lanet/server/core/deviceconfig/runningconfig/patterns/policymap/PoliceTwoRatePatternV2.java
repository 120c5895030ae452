package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePolicingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClass;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PolicingAction;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Qos;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Two-Rate Policer command structure:
 * police
 *   [cir [percent]] <number (digits)> [bps | kbps | mbps | gbps]
 *   [[bc] <number (digits)> [bytes | kbytes | mbytes | ms | us]]
 *   [pir [percent] <number (digits)>] [bps | kbps | mbps | gbps]
 *   [[be] <number (digits)> [bytes | kbytes | mbytes | ms | us]]
 *   [conform
 *     [set-cos-transmit | set-discard-class-transmit | set-prec-transmit | set-qos-transmit] <number (digits)>
 *     | set-dscp-transmit <number (digits or dscp-name)>
 *     | transmit]
 *   [exceed [drop | set dscp dscp table cir-markdown-map]]
 *   [violate [drop | set dscp dscp table pir-markdown-map]]
 * 
 * Example:
 *  police cir percent 1 kbps bc 2 kbytes pir percent 3 kbps be 4
 *    conform set-dscp-transmit af12
 *    exceed set dscp dscp table cir-markdown-map
 *    violate set dscp dscp table pir-markdown-map
 *
 */
public class PoliceTwoRatePatternV2 implements IRunningConfigPattern {
    // create logger for this class
    private static final Logger LOGGER = LogManager.getLogger();
    
    private static final int DEFAULT_BURST_SIZE = 200;
    private static final Policing.Unit DEFAULT_BURST_SIZE_UNIT = Policing.Unit.MS;
    private static final String SHARED_POLICING_REGEX = "^\\s+police\\s+aggregate.*";
    private static final Pattern SHARED_POLICING_PATTERN = Pattern.compile(SHARED_POLICING_REGEX);

    private final String regex;
    private final Pattern pattern;

    /**
     * Builds one anchored pattern for an indented police line. Only the cir number is required.
     * The bc and be keywords are optional, so bare numbers fill the burst slots in order: " police
     * 8000 1500 2000" gives cir 8000, bc 1500, be 2000.
     */
    public PoliceTwoRatePatternV2() {
        // build optional group for conform actions
    	
    	// set-... <number>, set-dscp-transmit <dscp>, or transmit
        String conformActions = "(\\s+conform\\s+("
                + "(?:set-cos-transmit|set-discard-class-transmit|set-prec-transmit|"
                + "set-qos-transmit)"
                + "\\s+(\\d+)|"
                + "set-dscp-transmit\\s+" + PolicingConstants.DSCP + "|"
                + "transmit))?";

        // build optional group for exceed actions
        //
        // NOTE: "set dscp dscp table cir-markdown-map" is matched but not turned into an action.
        String exceedActions = "(\\s+exceed\\s+(?:"
                + "(drop|set\\s+dscp\\s+dscp\\s+table\\s+cir-markdown-map)))?";

        // build optional group for violate actions
        //
        // NOTE: "set dscp dscp table pir-markdown-map" is matched but not turned into an action.
        String violateActions = "(\\s+violate\\s+(?:"
                + "(drop|set\\s+dscp\\s+dscp\\s+table\\s+pir-markdown-map)))?";
        
        // create rate as the first "[bps | kbps | mbps | gbps]"
        String rate = "(?:\\s+(bps|kbps|mbps|gbps))?";
        
        // create unit as one of the last " [bytes | kbytes | mbytes | ms | us]"
        String unit = "(?:\\s+(bytes|kbytes|mbytes|ms|us))?";
        
        // create cir with its optional bc
        String cir = "(?:cir\\s+(percent\\s+)?)?(\\d+)"  
        				   + rate 
        				   + "(?:\\s+(?:bc\\s+)?(\\d+)" 
                           + unit + ")?";
        
        // create pir with its optional be
        String pir = "(?:\\s+pir\\s+(percent\\s+)?(\\d+))?" 
        				   + rate
        				   + "(?:\\s+(?:be\\s+)?(\\d+)" 
                           + unit + ")?";
        
        // create actions as the last "(\\s+conform\\s+...?(\\s+exceed\\s+...?(\\s+violate\\s+...?"
        //
        // NOTE: these actions are currently always optional!
        String actions = conformActions + exceedActions + violateActions;
        
        // so we get...
        regex = 
                "^(\\s+police\\s+" +		// starting part
                cir +				 		// cir
                pir +				 		// pir
                actions +
                ")$";
        pattern = Pattern.compile(regex);

        // groups:
        //
        // 0:  full match
        // 1:  whole police command
        // 2:  cir "percent" (may be null)
        // 3:  cir number
        // 4:  cir rate units (may be null)
        // 5:  bc (may be null)
        // 6:  bc units (may be null)
        // 7:  pir "percent" (may be null)
        // 8:  pir number (may be null)
        // 9:  pir rate units (may be null)
        // 10: be (may be null)
        // 11: be units (may be null)
        // 12: whole conform action string (may be null)
        // 13: conform action (may be null)
        // 14: set-... number (may be null)
        // 15: dscp name/value (may be null)
        // 16: whole exceed action string (may be null)
        // 17: exceed action (may be null)
        // 18: whole violate action string (may be null)
        // 19: violate action (may be null)
    }

    /**
     * Handles police lines inside a policy-map class. Every matched line yields exactly one
     * change: a ChangePolicingOp, or an AddUnknownFeatureOp holding the whole line when a value
     * cannot be parsed.
     */
    @Override
    public IRunningConfigContext matches(final String line,
                                         final ConfigChanger changer,
                                         final IRunningConfigContext context) throws InvalidChangeException {
        // Police lines only count inside a policy-map, so elsewhere the line is left unmatched.
        if (!(context instanceof PolicymapContext)) {
            return null;
        }

        Matcher m = pattern.matcher(line);
        if (!m.matches() && !SHARED_POLICING_PATTERN.matcher(line).matches()) {
            return null;
        }

        ChangeOp changeOp;
        String policyName = ((PolicymapContext) context).getPolicy().getName();
        String className = ((PolicymapContext) context).getClassName();

        // first we check for a shared (aggregate) policer configuration...
        if (SHARED_POLICING_PATTERN.matcher(line).matches()) {
            changeOp = new AddUnknownFeatureOp(
                    new Mapping(policyName, className),
                    new UnknownFeature(new String(line)));
            changer.performChange(changeOp);
            return context;
        }

        // next, we try to parse the core config (cir/bc/pir/be) and the actions
        try {
            // parseLong throws NumberFormatException for a digit run beyond the long range, which
            // sends the line to the unknown-feature path below.
            long cir = Long.parseLong(m.group(3));      // group 3 is the only mandatory group

            Policing.RateUnit cirRate;
            // No percent and no unit means bps. "percent" wins over an explicit unit, so "cir
            // percent 1 kbps" is recorded as 1 PERCENT.
            if (m.group(2) == null && m.group(4) == null) {
                cirRate = Policing.RateUnit.BPS;
            } else if (m.group(2) != null) {
                cirRate = Policing.RateUnit.PERCENT;
            } else {
                cirRate = Policing.RateUnit.getEnumForCommandString(m.group(4));
            }

            Long burstNormal = (m.group(5) == null)
                    ? null
                    : Long.parseLong(m.group(5));
            Policing.Unit burstNormalUnit = (m.group(6) == null)
                    ? null
                    : Policing.Unit.getEnumForCommandString(m.group(6));
            // When a bc number is present, exactly one of burstNormal and burstNormalTime ends up
            // set, with its unit; the default "bc 200 ms" leaves both and the unit unset.
            Integer burstNormalTime = null;
            // a burst given in ms or us is kept as a burst time
            if (burstNormalUnit == Policing.Unit.MS || burstNormalUnit == Policing.Unit.US) {
                burstNormalTime = burstNormal.intValue();
                burstNormal = null;
            }
            if (burstNormalTime != null
                    && burstNormalTime.intValue() == DEFAULT_BURST_SIZE
                    && burstNormalUnit == DEFAULT_BURST_SIZE_UNIT) {
                // we don't need to keep the default burst size in the model
                burstNormalTime = null;
                burstNormalUnit = null;
            }

            // "pir" starts here

            Long pir = (m.group(8) == null)
                    ? null
                    : Long.parseLong(m.group(8));
            // The pir rate unit sits outside the optional pir group in the pattern, so it can
            // match without a pir number and is then ignored. "percent" again takes precedence
            // over a unit.
            Policing.RateUnit pirRate = null;
            if (pir != null) {
                pirRate = (m.group(7) != null)
                        ? Policing.RateUnit.PERCENT
                        : (m.group(9) == null)
                            ? Policing.RateUnit.BPS
                            : Policing.RateUnit.getEnumForCommandString(m.group(9));
            }

            Long burstExcess = (m.group(10) == null)
                    ? null
                    : Long.parseLong(m.group(10));
            Policing.Unit burstExcessUnit = (m.group(11) == null)
                    ? null
                    : Policing.Unit.getEnumForCommandString(m.group(11));
            // a burst given in ms or us is kept as a burst time
            Integer burstExcessTime = null;
            if (burstExcessUnit == Policing.Unit.MS || burstExcessUnit == Policing.Unit.US) {
                burstExcessTime = burstExcess.intValue();
                burstExcess = null;
            }

            // Groups 12, 16 and 18 still hold the leading whitespace and the keyword. Each helper
            // re-matches its own string and returns null when the group is absent.
            PolicingAction confirmAction = createConformPolicingAction(m.group(12));
            PolicingAction exceedAction = createExceedViolatePolicingAction(m.group(16));
            PolicingAction violateAction = createExceedViolatePolicingAction(m.group(18));

            // Positional order: cir and pir with their units, then burst sizes with units, then
            // burst times, then the three actions.
            Policing policing = new Policing(cir, cirRate, pir, pirRate, burstNormal, burstNormalUnit,
                    burstExcess, burstExcessUnit, burstNormalTime, burstExcessTime, confirmAction, exceedAction, violateAction);
            changeOp = new ChangePolicingOp(new Mapping(policyName, className), policing);
        } catch (NumberFormatException | ParseException e) {
            // values that cannot be parsed are kept as an unknown feature
            changeOp = new AddUnknownFeatureOp(
                    new Mapping(policyName, className),
                    new UnknownFeature(new String(m.group())));
        }
        // Returning the same context keeps the following lines inside this policy-map class.
        changer.performChange(changeOp);
        return context;
    }

    public Pattern getPattern() {
        return pattern;
    }

	/**
	 * Diagnostic dump used by main. It logs every group trimmed and marks groups that parse as a
	 * conform or exceed/violate action. Unknown units in groups 4 or 6 throw out of here.
	 */
	private static void printResults(Matcher matcher) throws Exception {
        PolicingAction action;
        String s;
        for (int index = 0; index <= matcher.groupCount(); ++index) {
            s = matcher.group(index);
            if (s != null) {
                s = s.trim();
            }
            if (index == 4 && matcher.group(index) != null) {
                Policing.RateUnit.getEnumForCommandString(matcher.group(index));
            }
            if (index == 6 && matcher.group(index) != null) {
                Policing.Unit.getEnumForCommandString(matcher.group(index));
            }
            LOGGER.info(index + ": " + s);
            action = PoliceTwoRatePatternV2.createConformPolicingAction(s);
            if (action != null) {
                LOGGER.info("*** " + index + " ***");
            }
            action = PoliceTwoRatePatternV2.createExceedViolatePolicingAction(s);
            if (action != null) {
                LOGGER.info("*** " + index + " ***");
            }
        }
    }

    /**
     * Parses "conform <action>" with or without surrounding whitespace. Returns null for null
     * input or text that does not match; an unparsable precedence or DSCP throws ParseException.
     */
    public static PolicingAction createConformPolicingAction(String params) throws ParseException {
        if (params == null) {
            return null;
        }

        String confirmRegex = "^conform\\s+("
                + "(?:set-cos-transmit|set-discard-class-transmit|set-prec-transmit|"
                + "set-qos-transmit)"
                + "\\s+(\\d+)|"
                + "set-dscp-transmit\\s+" + PolicingConstants.DSCP + "|"
                + "transmit)$";
                // examples:
                //   conform set-cos-transmit 7
                //   conform set-discard-class-transmit 7
                //   conform set-prec-transmit 7
                //   conform set-qos-transmit 31
                //   conform set-dscp-transmit 31
                //   conform set-dscp-transmit af13
                //   conform transmit 
        Pattern confirmPattern = Pattern.compile(confirmRegex);

        // The trim is needed because group 12 of the police pattern starts with the whitespace
        // before "conform".
        Matcher matcher = confirmPattern.matcher(params.trim());
        if (!matcher.matches()) {
            return null;
        }

        if (matcher.group(1) != null) {
            if (matcher.group(1).equals("transmit")) {
                return PolicingAction.makeTransmitAction();
            } else if (matcher.group(1).startsWith("set-cos-transmit")) {
                return PolicingAction.makeSetCosTransmitAction(new Cos(matcher.group(2)));
            } else if (matcher.group(1).startsWith("set-discard-class-transmit")) {
                return PolicingAction.makeSetDiscardClassTransmitAction(new DiscardClass(matcher.group(2)));
            } else if (matcher.group(1).startsWith("set-qos-transmit")) {
                return PolicingAction.makeSetQosTransmitAction(new Qos(matcher.group(2)));
            }
        }
        // Only set-prec-transmit reaches here with group 2 set, since the other numeric set-...
        // forms returned above. Its number becomes an IP precedence.
        if (matcher.group(2) != null) {
            return PolicingAction.makeSetIpPrecedenceAction(PoliceTwoRatePatternV2.parsePrecedence(matcher.group(2)));
        }
        // Group 3 is set only for set-dscp-transmit and holds a DSCP name, "default" or a number.
        if (matcher.group(3) != null) {
            for (int index = 0; index <= matcher.groupCount(); ++index) {
            }
            return PolicingAction.makeSetDscpAction(PoliceTwoRatePatternV2.parseDscp(matcher.group(3)));
        }
        return null;
    }

    /**
     * Parses "exceed drop" or "violate drop" into a drop action. The markdown-map forms and text
     * that does not match give null.
     */
    public static PolicingAction createExceedViolatePolicingAction(String params) throws ParseException {
        if (params == null) {
            return null;
        }
        String regex = "^(?:exceed|violate)\\s+(?:";
        // Here either keyword is accepted with either map name; the police pattern is what pairs
        // exceed with cir-markdown-map and violate with pir-markdown-map. "drop" always lands in
        // group 1 because the first alternative is tried first.
        regex += "(?:(drop|set\\s+dscp\\s+dscp\\s+table\\s+cir-markdown-map))|"
                   + "(?:(drop|set\\s+dscp\\s+dscp\\s+table\\s+pir-markdown-map)))$";
                // examples:
                //   exceed drop
        		//   exceed set dscp dscp table cir-markdown-map
                //   violate drop
        		//   violate set dscp dscp table pir-markdown-map
        Pattern confirmPattern = Pattern.compile(regex);

        Matcher matcher = confirmPattern.matcher(params.trim());
        if (!matcher.matches()) {
            return null;
        }
        if (matcher.group(1) != null
                && matcher.group(1).equals("drop")) {
            for (int index = 0; index <= matcher.groupCount(); ++index) {
            }
            return PolicingAction.makeDropAction();
        }
        return null;
    }

    /**
     * Tries the display name, then the number as a precedence value. Any failure surfaces as
     * ParseException at offset 0, which matches() turns into an unknown feature.
     */
    private static IpPrecedence parsePrecedence(String s) throws ParseException {
        try {
            return IpPrecedence.getEnumForDisplayName(s, true);
        } catch (Exception e) {
            try {
                return IpPrecedence.getEnumForValue(Integer.parseInt(s));
            } catch (Exception nfe) {
                throw new ParseException(s, 0);
            }
        }
    }

    private static Dscp parseDscp(String s) throws ParseException {
        // "default" maps to the first entry of Dscp.values().
        if (s.equalsIgnoreCase("default")) {
            return Dscp.values().get(0);
        }
        try {
            return StandardDscp.getEnumForDisplayName(s, true).getDscp();
        } catch (Exception e) {
            try {
                // A number is taken as an index into Dscp.values(), so an index past the end of
                // the list fails and becomes ParseException.
                return Dscp.values().get(Integer.parseInt(s));
            } catch (Exception nfe) {
                throw new ParseException(s, 0);
            }
        }
    }

    /**
     * Manual check of the pattern against two sample lines, and of the aggregate regex on its own.
     * Output goes to the console.
     */
    public static void main(String... args) throws Exception {
        Log4jUtils.configureConsoleAppender();

        Matcher matcher;
        PoliceTwoRatePatternV2 twoRatePattern;
        String line = " police cir percent 1 kbps bc 2 kbytes pir percent 3 kbps be 4 conform set-dscp-transmit af12";
        line += " exceed drop violate drop";
        twoRatePattern = new PoliceTwoRatePatternV2();
        matcher = twoRatePattern.pattern.matcher(line);
        if (matcher.matches()) {
        	PoliceTwoRatePatternV2.printResults(matcher);
        } else {
            LOGGER.info("No match.");
        }
        
        LOGGER.info("");
        line = " police cir 1 kbps bc 2 kbytes pir 3 kbps be 4 conform set-dscp-transmit af12";
        line += " exceed drop violate drop";
        twoRatePattern = new PoliceTwoRatePatternV2();
        matcher = twoRatePattern.pattern.matcher(line);
        if (matcher.matches()) {
        	PoliceTwoRatePatternV2.printResults(matcher);
        } else {
            LOGGER.info("\nNo match.");
        }
        
        // now let's test the shared (aggregate) policer pattern...
        line = "^\\s+police\\s+aggregate.*";
        matcher = Pattern.compile(line).matcher("   police aggregate my-shared-policer");
        if (matcher.matches()) {
            LOGGER.info("\n" + matcher.group().trim());
        }
    }
}
