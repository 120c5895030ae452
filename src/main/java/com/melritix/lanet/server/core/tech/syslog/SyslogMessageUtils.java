/*
 * Builds the header text that comes before each syslog message: the priority in angle brackets, an
 * optional timestamp in local or UTC form, and an optional host identity, each followed by a
 * space. The host identity comes from a LocalNameInfo snapshot of the local host's address, host
 * name and canonical name. obtainLocalNameInfo produces that snapshot, and callers pass it back
 * into createHeader. The notifier config decides which timestamp and name forms are used, and the
 * two flags decide whether they appear at all.
 */
package com.melritix.lanet.server.core.tech.syslog;

import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.TimeZone;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class SyslogMessageUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final DateTimeFormatter LOCAL_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private SyslogMessageUtils() {
        // hidden constructor
    }

    public static String createHeader(int facility, int level, boolean sendLocalTimestamp, boolean sendLocalName, long time, SyslogNotifierConfig syslogConfig, LocalNameInfo localNameInfo) {
        checkNull(syslogConfig);
        checkNull(localNameInfo);

        final StringBuilder buffer = new StringBuilder();
        // OR-ing equals adding only when the facility's low three bits are clear; facility 128
        // with level 3 gives 131, written as <131>.
        int priority = facility | level;

        buffer.append("<").append(priority).append(">");
        if (sendLocalTimestamp) {
            // There is no default branch, so a format matching neither case adds no timestamp and
            // no space.
            switch (syslogConfig.getTimestampFormat()) {
                case LOCALTIME -> buffer.append(makeLocalTimestamp(time)).append(' ');
                case UTC -> buffer.append(makeUTCTimestamp(time)).append(' ');
            }
        }

        if (sendLocalName) {
            switch (syslogConfig.getHostnameFormat()) {
                case FQDN -> buffer.append(localNameInfo.getLocalFqdn());
                case HOSTNAME -> buffer.append(localNameInfo.getLocalHostname());
                case IP_ADDRESS -> buffer.append(localNameInfo.getLocalAddress());
                // Any other hostname format writes the literal unknown, still followed by the
                // space.
                default -> buffer.append("unknown");
            }
            buffer.append(' ');
        }

        return buffer.toString();
    }

    static String makeLocalTimestamp(long time) {
        Instant instant = Instant.ofEpochMilli(time);

        // Pattern xxx prints the zone offset with a colon and never Z, so time 0 in a UTC+1 zone
        // gives 1970-01-01T01:00:00+01:00, and in UTC it gives 1970-01-01T00:00:00+00:00.
        return instant.atZone(ZoneId.systemDefault()).format(LOCAL_TIMESTAMP_FORMATTER);
    }

    private static String makeUTCTimestamp(long time) {
        // Formatted by hand in UTC to whole seconds; time 0 gives 1970-01-01T00:00:00Z and
        // milliseconds are dropped.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(time);

        StringBuffer buffer = new StringBuffer();
        buffer.append(cal.get(Calendar.YEAR)).append('-');
        // Calendar months count from 0, hence the +1; the year is appended without padding.
        zeroPad(buffer, cal.get(Calendar.MONTH) + 1).append('-');
        zeroPad(buffer, cal.get(Calendar.DAY_OF_MONTH)).append('T');
        zeroPad(buffer, cal.get(Calendar.HOUR_OF_DAY)).append(':');
        zeroPad(buffer, cal.get(Calendar.MINUTE)).append(':');
        zeroPad(buffer, cal.get(Calendar.SECOND));
        buffer.append('Z');

        return buffer.toString();
    }

    private static StringBuffer zeroPad(StringBuffer buffer, int value) {
        checkNull(buffer);

        // Pads to two digits, so 5 becomes 05 while 12 is appended unchanged.
        if (value < 10) {
            buffer.append('0');
        }
        buffer.append(value);

        return buffer;
    }

    public static LocalNameInfo obtainLocalNameInfo() {
        InetAddress inetAddress = obtainAddressInfo();
        if (inetAddress != null) {
            return new LocalNameInfo(
                    inetAddress.getHostAddress(),
                    inetAddress.getHostName(),
                    inetAddress.getCanonicalHostName()
            );
        } else {
            // If the local host cannot be resolved, all three names are empty strings and headers
            // carry no host identity before the space.
            return new LocalNameInfo("", "", "");
        }
    }

    private static InetAddress obtainAddressInfo() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            LOGGER.warn("Unable to determine local host information", e);

            return null;
        }
    }

    @Immutable
    public static final class LocalNameInfo {
        private final String localAddress;
        private final String localHostname;
        private final String localFqdn;

        /**
         * Private, so instances come only from obtainLocalNameInfo.
         */
        private LocalNameInfo(String localAddress, String localHostname, String localFqdn) {
            this.localAddress = localAddress;
            this.localHostname = localHostname;
            this.localFqdn = localFqdn;
        }

        public String getLocalAddress() {
            return localAddress;
        }

        public String getLocalHostname() {
            return localHostname;
        }

        public String getLocalFqdn() {
            return localFqdn;
        }

        @Override
        public String toString() {
            return "LocalNameInfo{" +
                    "localAddress='" + localAddress + '\'' +
                    ", localHostname='" + localHostname + '\'' +
                    ", localFqdn='" + localFqdn + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LocalNameInfo that = (LocalNameInfo) o;
            return Objects.equals(localAddress, that.localAddress) && Objects.equals(localHostname, that.localHostname) && Objects.equals(localFqdn, that.localFqdn);
        }

        @Override
        public int hashCode() {
            return Objects.hash(localAddress, localHostname, localFqdn);
        }
    }
}
