/*
 * Runs the external wmic client against a Windows host to read Security-log logon and logoff
 * events, and turns its text output into WmicEvent objects for users known to the UserIdManager.
 * poll builds a query, runs the command with a watchdog tied to the poll interval, captures the
 * output in memory and hands it to a character-by-character parser built on parseToken. Per-server
 * progress is kept in lastRecordNumberMap, so each later query asks only for newer records.
 * testConnection and validateDomainName reuse the same command building to check the host and the
 * configured domain, and failed polls raise an advisory at most once per day-resolution timestamp.
 */
package com.melritix.lanet.server.core.userid;

import com.google.common.primitives.Ints;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.flexsearch.filter.values.GenericByteBufferToHexStringer;
import com.melritix.lanet.commons.core.netflow.util.FileNameUtils;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.AccessDeniedException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@NotThreadSafe
public class WmicEventPollerImpl implements WmicEventPoller {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Highest RecordNumber seen per server id. Values only grow, and an absent entry (read as 0)
     * makes the next query fall back to a time window.
     */
    private Map<String, Long> lastRecordNumberMap = new ConcurrentHashMap<>();
    private final GenericByteBufferToHexStringer hexStringer = new GenericByteBufferToHexStringer();
    private final UserIdManager userIdManager;
    private final AdvisoryForwarder advisoryForwarder;
    /**
     * Day-resolution timestamp of the last polling-failure advisory, used to suppress repeats; it
     * is a plain field with no synchronization.
     */
    private long timestampOfLastAdvisoryDayResolution;
    /**
     * Caps the records examined per poll; ignored event codes and filtered-out events count toward
     * it as well as kept ones.
     */
    private static final int MAX_WMIC_EVENTS_PER_POLL = 100000;

    public WmicEventPollerImpl(UserIdManager userIdManager, AdvisoryForwarder advisoryForwarder) {
        ValidationUtils.checkNull(userIdManager);
        ValidationUtils.checkNull(advisoryForwarder);
        this.userIdManager = userIdManager;
        this.advisoryForwarder = advisoryForwarder;
    }

    /**
     * Returns the accepted events, or an empty list when the command fails or the output can't be
     * parsed. An IOException, which includes a non-zero exit or a watchdog kill, triggers the
     * advisory; a ParseException is only logged. Record numbers read before a parse error stay
     * stored, so the next poll resumes after them.
     */
    @Override
    public List<WmicEvent> poll(WmicPollerGeneralConfig generalConfig, WmicProviderConfig wmicServer) {
        ValidationUtils.checkNull(generalConfig);
        ValidationUtils.checkNull(wmicServer);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String selectStr = createQueryString(generalConfig, wmicServer);
        CommandLine commandLine = buildCommandLine(selectStr, wmicServer);

        Executor executor = new DefaultExecutor();
        // The timeout equals one poll interval in milliseconds, e.g. 5 minutes gives 5 * 60 * 1000
        // = 300000 ms, so a hung wmic is killed before the next poll is due.
        executor.setWatchdog(new ExecuteWatchdog(generalConfig.getPollIntervalMinutes() * 60 * 1000));
        // The single-stream constructor sends stdout and stderr into the same buffer, which is why
        // the parsers skip stray lines before the CLASS: header and getDomainName can find
        // NTSTATUS lines in it.
        executor.setStreamHandler(new PumpStreamHandler(baos));

        try {
            executor.execute(commandLine);
            return parseWmicOutput(wmicServer, userIdManager.getUserMap(), new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()))));
        } catch (IOException e) {
            LOGGER.warn("Failed to execute WMIC");
            fireAdvisoryOnPollingFailed();
        } catch (ParseException e) {
            LOGGER.error("Failed to parse WMIC output", e);
        }
        return Collections.emptyList();
    }

    /**
     * Selects logon (4624) and logoff (4634) events. The first query for a server has no stored
     * record number and asks for events generated within the last poll interval. Later queries ask
     * only for a RecordNumber greater than the stored one, so time no longer matters.
     */
    private String createQueryString(WmicPollerGeneralConfig generalConfig, WmicProviderConfig wmicServer) {
        ValidationUtils.checkNull(generalConfig);
        String selectStr = "select EventCode, InsertionStrings, TimeGenerated from Win32_NTLogEvent where LogFile='Security' and (EventCode='4624' or EventCode='4634') ";
        // startTimeStr yields a 14-digit UTC timestamp; the suffix adds zero microseconds and a
        // zero UTC offset, the same datetime form parseTimeMillis expects back.
        String timeCondStr = "and TimeGenerated > '" + startTimeStr(generalConfig) + ".000000-000'";
        long lastRecordNumber = lastRecordNumberMap.getOrDefault(wmicServer.getId(), 0L);
        String recNumCondStr = "and RecordNumber > " + lastRecordNumber;
        // For example, a stored 120 gives "... and RecordNumber > 120".
        String condStr = lastRecordNumber == 0 ? timeCondStr : recNumCondStr;
        return selectStr + condStr;
    }

    /**
     * Builds "wmic -U [domain/]user%password //host query". With handleQuoting false, each array
     * element is passed as one argument, so the spaces in the query don't split it.
     */
    private CommandLine buildCommandLine(String queryString, WmicProviderConfig wmicServer) {
        ValidationUtils.checkNull(wmicServer);
        ValidationUtils.checkNull(queryString);
        // A null domain omits the "domain/" prefix entirely.
        final String domainStr = (wmicServer.getDomain() == null) ? "" : wmicServer.getDomain() + "/";
        final String cred = domainStr + wmicServer.getAdminUser() + "%" + wmicServer.getPassword();
        final String[] args = {"-U", cred, "//" + wmicServer.getHost(), queryString};
        CommandLine commandLine = new CommandLine("/usr/local/bin/wmic");
        commandLine.addArguments(args, false);
        return commandLine;
    }

    /**
     * Returns an empty list unless the output header matches the expected class and columns. The
     * header check consumes the header lines, leaving the reader at the first record.
     */
    private List<WmicEvent> parseWmicOutput(WmicProviderConfig wmicServer, Map<String, UserIdInfo> userMap, BufferedReader br) throws IOException, ParseException {
        ValidationUtils.checkNull(wmicServer);
        ValidationUtils.checkNull(userMap);
        ValidationUtils.checkNull(br);
        if (wmicEventsPresent(br)) {
            return parseWmicEventRecords(wmicServer, userMap, br);
        }
        return Collections.emptyList();
    }

    private boolean parseOsVersion(BufferedReader br) throws IOException {
        ValidationUtils.checkNull(br);
        return wmicVersionPresent(br);
    }

    /**
     * Reads up to the CLASS: line and the column-header line after it. Reaching end of output
     * first, as with an empty result, counts as no events.
     */
    private boolean wmicEventsPresent(BufferedReader br) throws IOException {
        ValidationUtils.checkNull(br);
        try {
            String classLine = parseClassLineSkipExtraLines(br);
            final String columnHeaderLine = parseToken(br, '\n');
            return (classLine).contains("Win32_NTLogEvent") && columnHeaderLine.contains("EventCode") && columnHeaderLine.contains("InsertionStrings") && columnHeaderLine.contains("TimeGenerated");
        } catch (WmicEndOfOutputException e) {
            return false;
        }
    }

    /**
     * Same header check as wmicEventsPresent, for the Win32_OperatingSystem Version query run by
     * testConnection.
     */
    private boolean wmicVersionPresent(BufferedReader br) throws IOException {
        ValidationUtils.checkNull(br);
        try {
            String classLine = parseClassLineSkipExtraLines(br);
            final String columnHeaderLine = parseToken(br, '\n');
            return (classLine).contains("Win32_OperatingSystem") && columnHeaderLine.contains("Version");
        } catch (WmicEndOfOutputException e) {
            return false;
        }
    }

    /**
     * Keeps reading lines until one contains "CLASS:". If none does, parseToken throws
     * WmicEndOfOutputException at end of input.
     */
    private String parseClassLineSkipExtraLines(BufferedReader br) throws IOException, WmicEndOfOutputException {
        ValidationUtils.checkNull(br);
        String classLine;
        do {
            /* skip any lines before the CLASS: header */
            classLine = parseToken(br, '\n');
        }
        while (!(classLine).contains("CLASS:"));
        return classLine;
    }

    /**
     * Each record starts with an EventCode field ending in '|', and that code decides which field
     * layout is read next. The loop ends at the cap, or when a read hits end of output, which is
     * the normal way out, so whatever was collected is returned. A ParseException from a malformed
     * field aborts the whole batch.
     */
    private List<WmicEvent> parseWmicEventRecords(WmicProviderConfig wmicServer, Map<String, UserIdInfo> userMap, BufferedReader br) throws IOException, ParseException {
        ValidationUtils.checkNull(wmicServer);
        ValidationUtils.checkNull(userMap);
        ValidationUtils.checkNull(br);
        List<WmicEvent> results = new LinkedList<>();
        try {
            /* Limit number of WMIC events processed per poll */
            int eventsProcessed = 0;
            while (eventsProcessed < MAX_WMIC_EVENTS_PER_POLL) {
                final WmicEvent event;
                final int eventCode = parseWmicEventCode(br);
                if (eventCode == 4624) { /* logon */
                    event = parseWmicLogonEvent(wmicServer, userMap, br);
                } else if (eventCode == 4634) { /* logout */
                    event = parseWmicLogoutEvent(wmicServer, userMap, br);
                } else {
                    /* other event code. ignore */
                    parseToken(br, '|');
                    event = null;
                }
                if (event != null) {
                    results.add(event);
                }
                eventsProcessed++;
            }
        } catch (WmicEndOfOutputException e) {
            /* end of output reached */
        }
        LOGGER.info("Polling WMIC server " + wmicServer.getHost() + " returned " + results.size() + " events.");
        return results;
    }

    /**
     * Keeps the maximum: with 120 stored, "118" leaves 120 and "130" stores 130. A non-numeric
     * string becomes a ParseException that aborts the poll.
     */
    private void updateLastRecordNumber(WmicProviderConfig wmicServer, String recordNumberStr) throws ParseException {
        ValidationUtils.checkNull(recordNumberStr);
        try {
            final long recordNum = Long.parseLong(recordNumberStr);
            final long lastRecordNumber = lastRecordNumberMap.getOrDefault(wmicServer.getId(), 0L);
            if (recordNum > lastRecordNumber) {
                lastRecordNumberMap.put(wmicServer.getId(), recordNum);
            }
        } catch (NumberFormatException e) {
            throw new ParseException("Failed to parse RecordNumber", e);
        }
    }

    /**
     * Reads the field up to the first '|'. Non-numeric text, including an empty field, becomes a
     * ParseException.
     */
    private int parseWmicEventCode(BufferedReader br) throws IOException, ParseException, WmicEndOfOutputException {
        ValidationUtils.checkNull(br);
        final String eventCodeStr = parseToken(br, '|');
        try {
            return Integer.parseInt(eventCodeStr);
        } catch (NumberFormatException e) {
            throw new ParseException("Failed to parse EventCode", e);
        }
    }

    /**
     * Reads the logon record's InsertionStrings as comma-separated positions: 0–3 are skipped, 4
     * is the security id, 5 the account name, 7 the logon id, 8 the logon type and 18 the source
     * IP. Two further '|' fields are dropped, then RecordNumber is read, and the rest of the line
     * is TimeGenerated. All fields are consumed before any filtering so the reader ends at the
     * next record. Null is returned for an unknown SID, an account name ending in '$', an unlisted
     * logon type, an unparsable IP, or a logon id the hex converter rejects.
     */
    private WmicEvent parseWmicLogonEvent(WmicProviderConfig wmicServer, Map<String, UserIdInfo> userMap, BufferedReader br) throws IOException, ParseException, WmicEndOfOutputException {
        ValidationUtils.checkNull(wmicServer);
        ValidationUtils.checkNull(userMap);
        ValidationUtils.checkNull(br);

        for (int i = 0; i < 4; i++) {
            parseToken(br, ',');
        }
        final String securityId = parseToken(br, ',');
        final String accountName = parseToken(br, ',');
        parseToken(br, ',');
        final String logonIdStr = parseToken(br, ',');
        final String logonTypeStr = parseToken(br, ',');
        for (int i = 0; i < 9; i++) {
            parseToken(br, ',');
        }
        final String ipStr = parseToken(br, ',');
        for (int i = 0; i < 2; i++) {
            parseToken(br, '|');
        }
        // The record number is stored before filtering, so skipped events still advance it.
        updateLastRecordNumber(wmicServer, parseToken(br, '|'));
        final String timeStr = parseToken(br, '\n');

        final ByteBuffer logonId;
        try {
            logonId = hexStringer.fromString(logonIdStr);
        } catch (ConversionException e) {
            return null;
        }
        final Integer logonType = Ints.tryParse(logonTypeStr);
        final Ipv4Address ipAddr = Ipv4Address.tryParse(ipStr);
        final long timeGenerated = parseTimeMillis(timeStr);

        if (!userMap.containsKey(securityId) || !acceptAccountName(accountName) || logonType == null || !acceptLogonType(logonType) || ipAddr == null) {
            return null;
        }

        // Direction byte 0 marks a logon; logoff events use 1.
        return new WmicEvent(securityId, (byte) 0, logonId, ipAddr, timeGenerated);
    }

    /**
     * Logoff InsertionStrings start with '(' and end with ')': the SID follows the '(', then come
     * the account name, a skipped field, the logon id, and the logon type up to ')'. Two '|'
     * fields are then dropped before RecordNumber and TimeGenerated. The same filters as for
     * logons apply, except that there is no address.
     */
    private WmicEvent parseWmicLogoutEvent(WmicProviderConfig wmicServer, Map<String, UserIdInfo> userMap, BufferedReader br) throws IOException, ParseException, WmicEndOfOutputException {
        ValidationUtils.checkNull(wmicServer);
        ValidationUtils.checkNull(userMap);
        ValidationUtils.checkNull(br);

        final String sidToken = parseToken(br, ',');
        // This check is what detects a layout mismatch; it becomes a ParseException that ends the
        // whole poll.
        if (sidToken.charAt(0) != '(') {
            throw new ParseException("Invalid InsertionStrings format");
        }
        final String accountName = parseToken(br, ',');
        parseToken(br, ',');
        final String logonIdStr = parseToken(br, ',');
        final String logonTypeStr = parseToken(br, ')');
        for (int i = 0; i < 2; i++) {
            parseToken(br, '|');
        }
        updateLastRecordNumber(wmicServer, parseToken(br, '|'));
        final String timeStr = parseToken(br, '\n');

        final ByteBuffer logonId;
        try {
            logonId = hexStringer.fromString(logonIdStr);
        } catch (ConversionException e) {
            return null;
        }
        final Integer logonType = Ints.tryParse(logonTypeStr);
        final long timeGenerated = parseTimeMillis(timeStr);

        if (!userMap.containsKey(sidToken.substring(1)) || !acceptAccountName(accountName) || logonType == null || !acceptLogonType(logonType)) {
            return null;
        }

        return new WmicEvent(sidToken.substring(1), (byte) 1, logonId, Ipv4Address.tryParse("0.0.0.0"), timeGenerated);
    }

    /**
     * Rejects names ending in '$'. An empty name throws StringIndexOutOfBoundsException rather
     * than returning false.
     */
    private boolean acceptAccountName(String accountName) {
        return accountName.charAt(accountName.length() - 1) != '$';
    }

    /**
     * Accepts only logon types 2, 3, 7 and 10, as named by the constants; any other type drops the
     * event.
     */
    private boolean acceptLogonType(int logonType) {
        final int INTERACTIVE = 2;
        final int NETWORK = 3;
        final int UNLOCK = 7;
        final int REMOTE_INTERACTIVE = 10;
        return logonType == INTERACTIVE || logonType == NETWORK || logonType == UNLOCK || logonType == REMOTE_INTERACTIVE;
    }

    /**
     * Returns the characters before the next separator and consumes the separator itself: "a,b"
     * read with ',' gives "a" and leaves "b". If input ends first, any partial text is discarded
     * and WmicEndOfOutputException is thrown, which callers use as the end-of-output signal.
     */
    private String parseToken(BufferedReader br, char separator) throws IOException, WmicEndOfOutputException {
        ValidationUtils.checkNull(br);
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = br.read()) != -1) {
            char z = (char) c;
            if (z == separator) {
                return sb.toString();
            }
            sb.append(z);
        }
        throw new WmicEndOfOutputException("Reaching EOF while parsing WMIC output");
    }

    /**
     * Takes the current time minus one poll interval and formats it in UTC as yyyyMMddHHmmss, so
     * the first query reaches back exactly one interval.
     */
    private String startTimeStr(WmicPollerGeneralConfig generalConfig) {
        ValidationUtils.checkNull(generalConfig);
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.MINUTE, -1 * generalConfig.getPollIntervalMinutes());
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(calendar.getTime());
    }

    /**
     * Runs a Version query against Win32_OperatingSystem and throws ParseException if the header
     * isn't found. Command failures propagate as IOException and raise no advisory. generalConfig
     * is used only for the watchdog timeout and is not null-checked.
     */
    @Override
    public void testConnection(WmicPollerGeneralConfig generalConfig, WmicProviderConfig wmicServer) throws IOException, ParseException {
        ValidationUtils.checkNull(wmicServer);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String selectStr = "select Version from Win32_OperatingSystem";
        CommandLine commandLine = buildCommandLine(selectStr, wmicServer);
        Executor executor = new DefaultExecutor();
        executor.setWatchdog(new ExecuteWatchdog(generalConfig.getPollIntervalMinutes() * 60 * 1000));
        executor.setStreamHandler(new PumpStreamHandler(baos));
        executor.execute(commandLine);

        if (!parseOsVersion(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()))))) {
            throw new ParseException("Parse OS version failed");
        }
    }

    /**
     * Requires the "-000" suffix, so only a zero UTC offset is accepted. Once it is cut off,
     * leaving for example "yyyyMMddHHmmss.000000", DateFormat.parse reads the 14 date digits as
     * UTC and ignores the trailing fraction.
     */
    private long parseTimeMillis(String input) throws ParseException {
        ValidationUtils.checkEmptyString(input);
        if (!input.endsWith("-000")) {
            throw new ParseException("Invalid TimeGenerated string");
        }
        String timeStr = input.substring(0, input.length() - 4);
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return formatter.parse(timeStr).getTime();
        } catch (java.text.ParseException e) {
            throw new ParseException("Invalid TimeGenerated string", e);
        }
    }

    /**
     * Failures that share a day-resolution timestamp (MS_PER_DAY = 86400000 ms) send a single
     * advisory. The first failure after that value changes sends another, to all users.
     */
    private void fireAdvisoryOnPollingFailed() {
        final long MS_PER_DAY = 24 * 60 * 60 * 1000;
        long timestamp = FileNameUtils.adjustTimeToResolution(System.currentTimeMillis(), MS_PER_DAY);
        if (timestamp != timestampOfLastAdvisoryDayResolution) {
            AdvisoryParams params = AdvisoryParamsBuilder.create("Alert: WMIC polling Failed", "WMIC query failed due to incorrect server configuration.").asDurable().asError().finish();
            advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
            timestampOfLastAdvisoryDayResolution = timestamp;
        }
    }

    /**
     * Compares the configured domain with Win32_ComputerSystem.Domain first and, on a mismatch,
     * with Win32_NTDomain.DomainName. It throws ParseException only if neither matches;
     * access-denied and connection-refused failures surface as their own exceptions from
     * getDomainName.
     */
    @Override
    public void validateDomainName(WmicPollerGeneralConfig generalConfig, WmicProviderConfig wmicServer) throws AccessDeniedException, IOException, ParseException, ConnectionRefusedException {
        ValidationUtils.checkNull(wmicServer);
        ValidationUtils.checkNull(generalConfig);
        ByteArrayOutputStream baos = getDomainName("select Domain from Win32_ComputerSystem", wmicServer, generalConfig);

        if (!isDomainNameValid(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()))), wmicServer.getDomain())) {
            baos.reset();
            baos = getDomainName("select DomainName from Win32_NTDomain", wmicServer, generalConfig);
            if (!isDomainNameValid(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()))), wmicServer.getDomain())) {
                throw new ParseException("Invalid domain name.");
            }
        }
    }

    /**
     * Runs the query and returns the captured output. When execution fails, the output is scanned
     * for an NTSTATUS line: access denied and connection refused become exceptions. Any other
     * status, or no status line at all, still returns the buffer for the caller to check.
     */
    private ByteArrayOutputStream getDomainName(String selectStr, WmicProviderConfig wmicServer, WmicPollerGeneralConfig generalConfig) throws AccessDeniedException, IOException, ConnectionRefusedException {
        ValidationUtils.checkEmptyString(selectStr);
        ValidationUtils.checkNull(wmicServer);
        ValidationUtils.checkNull(generalConfig);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        CommandLine commandLine = buildCommandLine(selectStr, wmicServer);

        Executor executor = new DefaultExecutor();
        executor.setWatchdog(new ExecuteWatchdog(generalConfig.getPollIntervalMinutes() * 60 * 1000));
        executor.setStreamHandler(new PumpStreamHandler(baos));

        try {
            executor.execute(commandLine);
        } catch (IOException ioe) {
            try {
                parseResponseForException(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()))));
            } catch (WmicEndOfOutputException e) {
                return baos;
            }
        }
        return baos;
    }

    /**
     * Skips lines until one contains "NTSTATUS:". Reaching the end first throws
     * WmicEndOfOutputException, which getDomainName treats as no known error.
     */
    private void parseResponseForException(BufferedReader br) throws AccessDeniedException, IOException, WmicEndOfOutputException, ConnectionRefusedException {
        ValidationUtils.checkNull(br);
        String ntStatus;
        do {
            ntStatus = parseToken(br, '\n');

        } while (!(ntStatus).contains("NTSTATUS:"));

        if (ntStatus.contains("NT_STATUS_ACCESS_DENIED")) {
            throw new AccessDeniedException("Access Denied! Please check domain name, username or password.");
        } else if (ntStatus.contains("NT_STATUS_CONNECTION_REFUSED")) {
            throw new ConnectionRefusedException("Connection refused: Invalid host!");
        }
    }

    /**
     * Reads the first data field, up to the first '|', and compares it case-insensitively with the
     * configured domain. Output from any other class throws ParseException, while output that ends
     * early yields false, so the fallback query can still run.
     */
    private boolean isDomainNameValid(BufferedReader br, String domain) throws IOException, ParseException {
        ValidationUtils.checkNull(br);
        ValidationUtils.checkEmptyString(domain);
        try {
            String classLine = parseClassLineSkipExtraLines(br);
            final String columnHeaderLine = parseToken(br, '\n');
            final String value = parseToken(br, '|');
            if ((classLine).contains("Win32_ComputerSystem") && columnHeaderLine.contains("Domain")) {
                return value.equalsIgnoreCase(domain);
            } else if ((classLine).contains("Win32_NTDomain") && columnHeaderLine.contains("DomainName")) {
                return value.equalsIgnoreCase(domain);
            } else {
                throw new ParseException("No Domain name is configured for WMIC server.");
            }
        } catch (WmicEndOfOutputException e) {
            return false;
        }
    }

}
