/*
 * Recognises the top-level "ip sla N" or "ip sla monitor N" line and opens a new IpSlaContext
 * carrying N, whatever context was active before. A main method also reads run.txt, trims every
 * line and tests it against the regexes of many IP SLA pattern classes without touching any config
 * model. Of these checks, only an IpSlaTosPattern match produces output, which is logged at debug
 * level.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaDnsPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaFtpPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaHttpPattern;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpSlaPattern implements IRunningConfigPattern {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * No leading whitespace is allowed, unlike the sub-command patterns: "ip sla 10" and "ip sla
     * monitor 10" both match with group 2 "10", while group 1 is set only for the monitor form.
     */
    private static final String REG_EX = "^ip\\s+sla(\\s+monitor)?\\s(\\d+)$";
    private static Pattern p = Pattern.compile(REG_EX);

    //Input files for main(); only runFile is read
    private static File oldFile = new File("runOld.txt");
    private static File newFile = new File("runNew.txt");
    private static File runFile = new File("run.txt");

    /**
     * Unlike the sub-command patterns, this one neither reads the changer nor checks the incoming
     * context.
     */
    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = p.matcher(line);
        if(m.matches()) {
            boolean hasMonitor = (false);

            if (m.group(1) != null) {
                hasMonitor = (true);
            }

            // Group 2 is digits only, and intern() makes equal ids share one String instance.
            String number = (new String(m.group(2).trim())).intern();

            return new IpSlaContext(number);

        }
        return null;
    }

    /**
     * Exposes the static compiled pattern that every instance shares; main uses these getters to
     * test lines without a changer or context.
     */
    public Pattern getPattern() {
        return p;
    }

    /**
     * Throws if run.txt cannot be opened; the relative path is resolved against the working
     * directory.
     */
    public static void main(String[] args) throws Exception {
        Log4jUtils.configureConsoleAppender();
        File currentFile = runFile;
        BufferedReader in = new BufferedReader(new FileReader(currentFile));
        String str;
        String runningConfig = "";

        // Each line is appended with a "\n" so the split below yields the original lines again,
        // minus any trailing empty ones, which split drops.
        while ((str = in.readLine()) != null) {
            runningConfig += str + "\n";
        }
        in.close();

        //At this point runningConfig should contain the contents of the read in file as a String.

        String[] lines = runningConfig.split("\n");

        for (int i = 0; i < lines.length; i++) {
            // Trimming strips the leading indent, so each line is tested without it.
            String line = lines[i].trim();
            Matcher ipSla = p.matcher(line);
            if(ipSla.matches()) {
                boolean hasMonitor = (false);
                if(ipSla.group(1) != null) {
                    hasMonitor = (true);
                }

            }
            // Each pattern class is instantiated once per line only to reach its getPattern.
            IpSlaBucketsKeptPattern bucketPattern = new IpSlaBucketsKeptPattern();
            Matcher bucketMatcher = bucketPattern.getPattern().matcher(line);

            if (bucketMatcher.matches()) {
            }

            IpSlaHoursStatsKeptPattern hoursKeptPattern = new IpSlaHoursStatsKeptPattern();
            Matcher hoursKeptMatcher = hoursKeptPattern.getPattern().matcher(line);

            if (hoursKeptMatcher.matches()) {
            }

            IpSlaDistStatsKeptPattern distPattern = new IpSlaDistStatsKeptPattern();
            Matcher distMatch = distPattern.getPattern().matcher(line);

            if (distMatch.matches()) {

            }

            IpSlaLivesKeptPattern livePattern = new IpSlaLivesKeptPattern();
            Matcher liveMatch = livePattern.getPattern().matcher(line);

            if (liveMatch.matches()) {
            }

            IpSlaStatsDistIntervalPattern intervalPattern = new IpSlaStatsDistIntervalPattern();
            Matcher intervalMatch = intervalPattern.getPattern().matcher(line);

            if (intervalMatch.matches()) {
            }

            IpSlaFilterPattern filterPattern = new IpSlaFilterPattern();
            Matcher filterMatch = filterPattern.getPattern().matcher(line);

            if (filterMatch.matches() && filterMatch.group(1) == null && filterMatch.group(2) == null
                    && filterMatch.group(3) != null) {
            }

            IpSlaOwnerPattern ownPattern = new IpSlaOwnerPattern();
            Matcher ownMatch = ownPattern.getPattern().matcher(line);

            if (ownMatch.matches()) {
            }

            IpSlaTagPattern tagPattern = new IpSlaTagPattern();
            Matcher tagMatch = tagPattern.getPattern().matcher(line);

            if (tagMatch.matches()) {
            }

            IpSlaDnsPattern dns = new IpSlaDnsPattern();
            Matcher dnsMatcher = dns.getPattern().matcher(line);

            if (dnsMatcher.matches()) {
            }

            IpSlaFtpPattern ftp = new IpSlaFtpPattern();
            ftp.getPattern().matcher(line);

            IpSlaHttpPattern httpPattern = new IpSlaHttpPattern();
            httpPattern.getPattern().matcher(line);



            // Only this check acts on a match: the trimmed line is logged at debug level.
            IpSlaTosPattern tosPattern = new IpSlaTosPattern();
            Matcher tosMatch = tosPattern.getPattern().matcher(line);

            if (tosMatch.matches()) {
                LOGGER.debug(line);
            }

        }

    }
}
