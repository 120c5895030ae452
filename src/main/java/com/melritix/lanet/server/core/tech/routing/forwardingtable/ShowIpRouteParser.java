/*
 * Parses the text of a routing-table listing, line by line, into a FullForwardingTable holding
 * entries and a default next hop. parseOutput walks the lines with a shared Context cursor and
 * tries, in order: the gateway-of-last-resort line, a load-balance continuation line, the
 * DirectlyConnected and ViaNetwork entry patterns, then the Subnetted and VariablySubnetted
 * headers, which consume their indented child lines themselves. Each pattern object reuses one
 * Matcher, so perform must follow a successful matches on the same object, and one parser instance
 * must not serve two threads at once.
 */
package com.melritix.lanet.server.core.tech.routing.forwardingtable;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTable;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.domain.routing.TypeOfRoute;

import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShowIpRouteParser {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Tried in list order; the first whose matches succeeds builds the entry.
     */
    private List<EntryMatch> entryMatchers = null;

    private List<SubnetMatch> subnetMatchers = null;

    /**
     * Applied only once an earlier entry exists, since its result copies route data from that
     * entry.
     */
    private LoadBalance loadBalanceMatch;

    /**
     * Cursor shared by parseOutput, the subnet blocks and ViaNetwork; whoever consumes extra lines
     * moves lineIndex so the outer loop's increment lands on the next unread line.
     */
    private class Context {
        /**
         * Trailing-trimmed current line; callers set it before calling EntryMatch.matches, which
         * reads only this field.
         */
        public String line;

        public String[] lines;

        public int lineIndex;

        public Context(String[] lines) {
            this.lines = lines;
            this.lineIndex = 0;
        }

    }

    /**
     * Subclasses read capture groups in perform, so perform reports whatever the last matches call
     * captured.
     */
    private abstract class EntryMatch {
        protected Matcher matcher;

        protected EntryMatch(String pattern) {
            // Compiled once; the matcher starts on empty input and is reset to each line.
            matcher = Pattern.compile(pattern).matcher("");
        }

        public boolean matches(Context context) {
            matcher.reset(context.line);
            return matcher.matches();
        }

        public abstract FullForwardingTableEntry perform();

        /**
         * Takes the mask from a subnet header for lines that carry only an address.
         */
        public abstract FullForwardingTableEntry perform(int subnetSize);

        /**
         * Only LoadBalance overrides this, and the loops call it only on loadBalanceMatch.
         */
        public ForwardingTableEntry perform(FullForwardingTableEntry entry) {
            throw new IllegalStateException("Only LoadBalanace may use this method");
        }

    }

    /**
     * perform consumes the indented child lines after a header and leaves lineIndex on the last
     * line it consumed.
     */
    private abstract class SubnetMatch {
        protected Matcher matcher;

        protected SubnetMatch(String pattern) {
            matcher = Pattern.compile(pattern).matcher("");
        }

        public boolean matches(String line) {
            matcher.reset(line);
            return matcher.matches();
        }

        public abstract List<FullForwardingTableEntry> perform(Context context);

    }

    private class DirectlyConnected extends EntryMatch {
        public DirectlyConnected() {
            // The code class excludes '*', so a prefix such as "S*" splits into code "S" (group 1)
            // and the star (group 2); group 3 holds up to two type characters, group 6 the
            // optional mask and group 7 the interface.
            super("\\s*([\\x21-\\x29\\x2b-\\x7e]{1,2})(\\*?)\\s*([\\x21-\\x7e]{0,2})\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(/(\\d{1,2}))?\\s+is\\s+directly\\s+connected\\s*,\\s*([\\x21-\\x7e]+)$");
        }

        /**
         * Directly connected entries carry 0 and nulls for the next-hop and time fields; a
         * non-empty star group marks a candidate default route.
         */
        private FullForwardingTableEntry doPerform(Ipv4Subnet network) {
            RoutingProtocol routingProtocol = RoutingProtocol.getEnumForAbbreviation(matcher.group(1));
            String typeOfRouteString = matcher.group(3);
            TypeOfRouteInfo typeOfRouteInfo = parseTypeOfRoute(typeOfRouteString);
            boolean candidateDefaultRoute = false;
            if (!("".equals(matcher.group(2)))) {
                candidateDefaultRoute = true;
            }
            String interfaceName = new String(matcher.group(7));
            return new FullForwardingTableEntry(network, routingProtocol, typeOfRouteInfo.typeOfRoute, 0, null, null, null, interfaceName, candidateDefaultRoute);
        }

        public FullForwardingTableEntry perform() {
            // Throws both when "/mask" is absent and when a bare "/" has no digits.
            if (matcher.group(6) == null || matcher.group(6).isEmpty()) {
                throw new RuntimeException("no network mask specified");
            }
            Ipv4Subnet network = new Ipv4Subnet(new Ipv4Address(matcher.group(4)), Integer.valueOf(matcher.group(6)));
            return doPerform(network);
        }

        public FullForwardingTableEntry perform(int subnetSize) {
            // Any mask written on the line is ignored in favour of the header's mask.
            Ipv4Subnet network = new Ipv4Subnet(new Ipv4Address(matcher.group(4)), subnetSize);
            return doPerform(network);
        }

    }

    private class ViaNetwork extends EntryMatch {
        /**
         * Same prefix as the full pattern but without the bracket and via part; it detects a line
         * that starts an entry whose remainder may be on the next line.
         */
        private static final String PATTERN_FIRST_PART = "^\\s*([\\x21-\\x29\\x2b-\\x7e]{1,2})(\\*?)\\s*([\\x21-\\x7e]*)\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(/(\\d{0,2}))?";

        private final Matcher firstPartMatcher = Pattern.compile(PATTERN_FIRST_PART).matcher("");

        public ViaNetwork() {
            super("^\\s*([\\x21-\\x29\\x2b-\\x7e]{1,2})(\\*?)\\s*([\\x21-\\x7e]*)\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(/(\\d{0,2}))?" +
                    "\\s+\\[(\\d+)/(\\d+)\\]\\s+via\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(,\\s*(\\S*)(,\\s*([\\x21-\\x7e]*))?)?$");
        }

        @Override
        public boolean matches(Context context) {
            boolean matches = matcher.reset(context.line).matches();
            if (matches) {
                return true;
            } else if (firstPartMatcher.reset(context.line).matches() && context.lineIndex + 1 < context.lines.length) {
                //the entry may be wrapped onto the next line, so join both lines
                String completeLine = context.line + removeTrailingWhitespace(context.lines[context.lineIndex + 1]);
                if (matcher.reset(completeLine).matches()) {
                    // The joined line is consumed here; without this step the outer loop would
                    // parse the continuation line again as its own line.
                    context.lineIndex++;
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        private FullForwardingTableEntry doPerform(Ipv4Subnet network) {
            RoutingProtocol routingProtocol = RoutingProtocol.getEnumForAbbreviation(matcher.group(1));
            String typeOfRouteString = matcher.group(3);
            TypeOfRouteInfo typeOfRouteInfo = parseTypeOfRoute(typeOfRouteString);
            boolean candidateDefaultRoute = false;
            if (!("".equals(matcher.group(2)))) {
                candidateDefaultRoute = true;
            }
            // Groups 7 and 8 are the two bracketed numbers and group 9 the next hop; group 11 is
            // the first comma field and group 13 the second.
            String updateTime = matcher.group(11);
            String nextHopInterface = matcher.group(13);
            //if group 11 doesn't start with a number, it is an interface name, not hours:mins:secs
            if (updateTime != null && !updateTime.isEmpty() && !Character.isDigit(updateTime.charAt(0))) {
                updateTime = null;
                nextHopInterface = matcher.group(11);
            }
            if (updateTime != null) {
                updateTime = new String(updateTime);
            }
            if (nextHopInterface != null) {
                nextHopInterface = new String(nextHopInterface);
            }
            // Integer.valueOf and Long.valueOf throw NumberFormatException when a bracketed number
            // is too large for its type.
            return new FullForwardingTableEntry(network, routingProtocol, typeOfRouteInfo.typeOfRoute, Integer.valueOf(matcher.group(7)),
                    Long.valueOf(matcher.group(8)), new Ipv4Address(matcher.group(9)), updateTime, nextHopInterface, candidateDefaultRoute);
        }

        public FullForwardingTableEntry perform() {
            if (matcher.group(6) == null || matcher.group(6).isEmpty()) {
                throw new RuntimeException("no network mask specified");
            }
            Ipv4Subnet network = new Ipv4Subnet(new Ipv4Address(matcher.group(4)), Integer.valueOf(matcher.group(6)));
            return doPerform(network);
        }

        public FullForwardingTableEntry perform(int subnetSize) {
            Ipv4Subnet network = new Ipv4Subnet(new Ipv4Address(matcher.group(4)), subnetSize);
            return doPerform(network);
        }

    }

    /**
     * Matches an indented line, led by spaces or 'p', that adds one more path to the previous
     * entry's network. The optional tail needs two comma fields, as in ", 00:01:02, Ethernet1".
     */
    private class LoadBalance extends EntryMatch {
        public LoadBalance() {
            super("^[p ]+\\[(\\d+)/(\\d+)\\]\\s+via\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s*(,(.*?),\\s*([\\x21-\\x7e]*))?$");
        }

        public FullForwardingTableEntry perform() {
            throw new IllegalStateException("This method must not be called for LoadBalance");
        }

        public FullForwardingTableEntry perform(int subnetSize) {
            throw new IllegalStateException("This method must not be called for LoadBalance");
        }

        @Override
        public FullForwardingTableEntry perform(FullForwardingTableEntry copyEntry) {
            // The lazy group 5 keeps the space after the comma, so " 00:01:02" is trimmed to
            // "00:01:02".
            String time = matcher.group(5);
            if (time != null) {
                time = new String(time.trim());
            }
            String interfaceName = matcher.group(6);
            if (interfaceName != null) {
                interfaceName = new String(interfaceName);
            }
            // Network, protocol, route type and the candidate flag come from copyEntry; the
            // bracketed numbers, next hop, time and interface come from this line.
            return new FullForwardingTableEntry(copyEntry.getNetwork(), copyEntry.getRoutingProtocol(), copyEntry.getTypeOfRoute(),
                    Integer.valueOf(matcher.group(1)), Long.valueOf(matcher.group(2)), new Ipv4Address(matcher.group(3)), time, interfaceName, copyEntry.isCandidateDefaultRoute());
        }

    }

    /**
     * Header whose single mask applies to every child line, handed to perform(int).
     */
    private class Subnetted extends SubnetMatch {
        public Subnetted() {
            super("^(?:[p ]+)(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})/(\\d{0,2})\\s+is\\s+subnetted,\\s*(\\d+)\\s+subnets\\s*$");
        }

        @Override
        public List<FullForwardingTableEntry> perform(Context context) {
            String[] lines = context.lines;
            int lineIndentationCount = lines[context.lineIndex].indexOf(matcher.group(1));
            int networkMask = Integer.parseInt(matcher.group(2));
            FullForwardingTableEntry entry = null;
            List<FullForwardingTableEntry> entryList = new ArrayList<>();
            for (context.lineIndex++; context.lineIndex < lines.length; context.lineIndex++) {
                String line = removeTrailingWhitespace(lines[context.lineIndex]);
                boolean match = false;

                //if the indentation is not greater than the indentation of the subnet start line, the subnet is over
                if (getFirstAddressIndex(line) <= lineIndentationCount) {
                    // Stepping back makes the outer loop's increment revisit the line that ended
                    // the block, so that line is still parsed.
                    context.lineIndex--;
                    break;
                }

                context.line = line;

                if (!match && entry != null) {
                    if (loadBalanceMatch.matches(context)) {
                        match = true;
                        // Chaining through entry lets a third path copy from the second, which
                        // shares the same network.
                        entry = loadBalanceMatch.perform(entry);
                        entryList.add(entry);
                    }
                }

                if (!match) {
                    for (EntryMatch matcher : entryMatchers) {
                        if (matcher.matches(context)) {
                            match = true;
                            entry = matcher.perform(networkMask);
                            if (entry != null) {
                                entryList.add(entry);
                            }
                            break;
                        }
                    }
                }

            }

            return entryList;
        }

    }

    private class VariablySubnetted extends SubnetMatch {
        public VariablySubnetted() {
            super("^(?:[p ]+)(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})/*(\\d{0,2})\\s+is\\s+variably\\s+subnetted,\\s*(\\d+)\\s+subnets,\\s+(\\d+)\\s+masks\\s*$");
        }

        @Override
        public List<FullForwardingTableEntry> perform(Context context) {
            String[] lines = context.lines;
            FullForwardingTableEntry entry = null;
            int lineIndentationCount = lines[context.lineIndex].indexOf(matcher.group(1));
            List<FullForwardingTableEntry> entryList = new ArrayList<>();

            for (context.lineIndex++; context.lineIndex < lines.length; context.lineIndex++) {
                boolean match = false;
                String line = removeTrailingWhitespace(lines[context.lineIndex]);

                //if the indentation is not greater than the indentation of the subnet start line, the subnet is over
                if (getFirstAddressIndex(line) <= lineIndentationCount) {
                    context.lineIndex--;
                    break;
                }

                context.line = line;

                if (!match && entry != null) {
                    if (loadBalanceMatch.matches(context)) {
                        match = true;
                        entry = loadBalanceMatch.perform(entry);
                        if (entry != null) {
                            entryList.add(entry);
                        }
                    }
                }

                if (!match) {
                    for (EntryMatch matcher : entryMatchers) {
                        if (matcher.matches(context)) {
                            match = true;
                            // perform() throws RuntimeException for a child line without a
                            // "/mask".
                            entry = matcher.perform();
                            if (entry != null) {
                                entryList.add(entry);
                            }
                            break;
                        }
                    }
                }
            }
            return entryList;
        }
    }

    public ShowIpRouteParser() {
        // DirectlyConnected comes first; a line matching it is never offered to ViaNetwork.
        entryMatchers = Arrays.asList(new DirectlyConnected(), new ViaNetwork());
        subnetMatchers = Arrays.asList(new Subnetted(), new VariablySubnetted());
        loadBalanceMatch = new LoadBalance();
    }

    private static final String GATEWAY_LAST_RESORT_PATTERN = "\\s*Gateway\\s+of\\s+last\\s+resort\\s+is([\\s\\S]+)$";

    private static final String IP_ADDRESS_REGEX = "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";

    private static final String GATEWAY_NOT_SET_PATTERN = "\\s*not\\s+set\\s*";

    private static final String GATEWAY_SET_PATTERN = "\\s*" + IP_ADDRESS_REGEX + "\\s+to\\s+network\\s+(" + IP_ADDRESS_REGEX + ")\\s*";

    public FullForwardingTable parseOutput(String data, boolean isClassless, boolean completeTable) {
        boolean gatewayFound = false;
        Ipv4Address defaultNextHop = null;
        // Splitting on runs of newlines drops blank lines; any trailing '\r' is later removed by
        // removeTrailingWhitespace.
        String[] lines = data.split("\n+");
        // Built on the first line but reset for every line, so the gateway line may appear
        // anywhere.
        Matcher gatewayMatcher = Pattern.compile(GATEWAY_LAST_RESORT_PATTERN).matcher(lines[0]);
        FullForwardingTableEntry entry = null;
        List<FullForwardingTableEntry> entries = new ArrayList<>();
        Context context = new Context(lines);
        for (; context.lineIndex < lines.length; context.lineIndex++) {
            boolean match = false;
            String line = removeTrailingWhitespace(lines[context.lineIndex]);
            //check for unhandled responses
            if (line.length() > 0 && line.charAt(0) == '%') {
                // Returns null, not a table, when any line starts with '%'; callers must check for
                // null.
                LOGGER.warn("Unexpected response to show command--unable to load forwarding table: " + data);
                return null;
            }
            // Only the first gateway line counts; text that is neither the set nor the not-set
            // form throws RuntimeException.
            if (!gatewayFound && gatewayMatcher.reset(line).matches()) {
                match = true;
                Matcher gatewayNotSetMatcher = Pattern.compile(GATEWAY_NOT_SET_PATTERN).matcher(gatewayMatcher.group(1));
                Matcher gatewaySetMatcher = Pattern.compile(GATEWAY_SET_PATTERN).matcher(gatewayMatcher.group(1));
                if (gatewaySetMatcher.matches()) {
                    defaultNextHop = new Ipv4Address(gatewaySetMatcher.group(1));
                } else if (gatewayNotSetMatcher.matches()) {
                    defaultNextHop = null;
                } else {
                    throw new RuntimeException("unparseable default gateway");
                }
                gatewayFound = true;
            }

            context.line = line;

            // The continue skips the entry and subnet matchers, so a continuation line yields
            // exactly one entry.
            if (!match && entry != null) {
                if (loadBalanceMatch.matches(context)) {
                    match = true;
                    entry = loadBalanceMatch.perform(entry);
                    if (entry != null) {
                        entries.add(entry);
                    }
                    continue;
                }
            }

            if (!match) {
                for (EntryMatch matcher : entryMatchers) {
                    if (matcher.matches(context)) {
                        match = true;
                        entry = matcher.perform();
                        if (entry != null) {
                            entries.add(entry);
                        }
                        break;
                    }
                }
            }

            if (!match) {
                for (SubnetMatch matcher : subnetMatchers) {
                    if (matcher.matches(line)) {
                        // After perform, lineIndex rests on the last consumed line, or at
                        // lines.length when the block ran to the end, which ends this loop.
                        entries.addAll(matcher.perform(context));
                        break;
                    }
                }
            }

        }
        // Entries keep line order, with each load-balance path right after the entry it copies.
        return new FullForwardingTable(completeTable, isClassless, defaultNextHop, entries);
    }

    /**
     * Cuts every character at or below ' ' (spaces, tabs, '\r', other control characters) from the
     * end only; st stays 0, so the test just stops at length 0, and "   " becomes "".
     */
    private String removeTrailingWhitespace(String line) {
        int len = line.length();
        int st = 0;

        char[] val = line.toCharArray();
        while ((st < len) && (val[len - 1] <= ' ')) {
            len--;
        }
        return line.substring(0, len);
    }

    private int getFirstAddressIndex(String line) {
        Matcher matcher = Pattern.compile(IP_ADDRESS_REGEX).matcher(line);
        //if no address found, return end of line
        if (!matcher.find()) {
            return line.length();
        } else {
            return matcher.start();
        }
    }

    private class TypeOfRouteInfo {
        public TypeOfRoute typeOfRoute;

        public boolean pfrOverride;

        public boolean nextHopOverride;

        public boolean applicationRoute;

        public boolean replicatedRoute;
    }

    /**
     * Each flag character is removed wherever it occurs before the lookup; "%E2" sets
     * nextHopOverride and looks up "E2". Null or empty input leaves every flag false and
     * typeOfRoute null.
     */
    private TypeOfRouteInfo parseTypeOfRoute(String input) {
        TypeOfRouteInfo info = new TypeOfRouteInfo();
        if ((input == null) || (input.isEmpty())) {
            return info;
        }

        if (input.contains("p")) {
            info.pfrOverride = true;
            input = input.replace("p", "");
        }
        if (input.contains("a")) {
            info.applicationRoute = true;
            input = input.replace("a", "");
        }
        if (input.contains("%")) {
            info.nextHopOverride = true;
            input = input.replace("%", "");
        }
        if (input.contains("+")) {
            info.replicatedRoute = true;
            input = input.replace("+", "");
        }
        info.typeOfRoute = TypeOfRoute.getEnumForFoundAbbreviation(input);
        return info;
    }

    /**
     * Reads routing_utest.txt from the working directory, parses it as a classless, complete
     * table, then logs the elapsed time and each entry.
     */
    public static void main(String[] args) throws Exception {
        Log4jUtils.configureConsoleAppender();
        FileReader in = new FileReader("routing_utest.txt");
        StringBuilder contents = new StringBuilder();
        char[] buffer = new char[4096];
        int read = 0;
        // The first pass appends zero characters; the loop ends when read returns -1.
        do {
            contents.append(buffer, 0, read);
            read = in.read(buffer);
        } while (read >= 0);
        long startTime = System.currentTimeMillis();
        FullForwardingTable table = new ShowIpRouteParser().parseOutput(contents.toString(), true, true);
        long millis = System.currentTimeMillis() - startTime;
        // Formatting the elapsed millis as a date in GMT shows them as a duration: 75500 ms prints
        // "01 mins, 15.500 seconds". The minutes field wraps after an hour.
        DateFormat df = new SimpleDateFormat("mm 'mins,' ss.SSS 'seconds'");
        df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        LOGGER.info(df.format(new Date(millis)));
        for (FullForwardingTableEntry e : table.getEntries()) {
            LOGGER.info(e);
        }
    }
}
