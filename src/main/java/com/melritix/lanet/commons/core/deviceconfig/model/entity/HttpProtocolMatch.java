package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;

import java.util.Objects;

/**
 * Defines an entity used by a Policy object that allows a user to match an HTTP Packet for the specific HttpTrafficType given the testString.
 */
public final class HttpProtocolMatch extends MatchStatement {

    /**
     * Enumeration identifying what part of HTTP traffic can be matched.
     */
    public enum HttpTrafficType implements Labeled {
        /** HTTP traffic matching the host string specified */
        HOST("Host string"),

        /** HTTP traffic matching the specified MIME */
        MIME("Multipurpose Internet Mail Extension"),

        /** HTTP traffic matching the URL string specified */
        URL("URL string");

        /**
         * Human-readable label returned by getDisplayName.
         */
        private String displayName;

        private HttpTrafficType(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    private final HttpTrafficType trafficType;
    private final String testString;

    /**
     * Null arguments are replaced, so neither getter returns null. For example, (true, null, null)
     * stores URL and "" and equals (true, URL, "").
     */
    public HttpProtocolMatch(boolean match, HttpTrafficType trafficType, String testString) {
        super(MatchStatement.Type.HTTP_PROTOCOL, match);

        this.trafficType = (trafficType == null ? HttpTrafficType.URL : trafficType);
        this.testString = (testString == null ? "" : testString);
    }

    /**
     * @return Tests the signature defined for a protocol.
     */
    public String getTestString() {
        return testString;
    }

    /**
     * @return Returns the kind of HttpTrafficType this Http Match statement will match the test string against.
     */
    public HttpTrafficType getHttpTrafficType() {
        return trafficType;
    }

    @Override
    public String toString() {
        return "HttpProtocolMatch[" +
                "match=" + match + ',' +
                "testString=" + testString + ',' +
                "HttpTrafficType=" + trafficType +
                ']';
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof HttpProtocolMatch)) {
            return false;
        }

        HttpProtocolMatch m = (HttpProtocolMatch) o;

        // Only match, testString and trafficType are compared; no other MatchStatement state is
        // considered.
        return this.match == m.match &&
                Objects.equals(this.testString, m.testString) &&
                Objects.equals(this.trafficType, m.trafficType);
    }

    @Override
    public int hashCode() {
        // The match flag contributes only the lowest bit. Instances that differ only in match
        // therefore have hashes that differ in that bit alone.
        return Objects.hashCode(testString) ^ Objects.hashCode(trafficType) ^ (isMatch() ? 0x01 : 0x00);
    }

}
