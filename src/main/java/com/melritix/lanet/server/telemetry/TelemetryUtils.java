/*
 * Static helpers for telemetry events: ISO offset timestamps, and the size of an event serialized
 * to JSON with Jackson and then encoded by HttpUtils.
 */
package com.melritix.lanet.server.telemetry;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.lanet.server.telemetry.aws.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class TelemetryUtils {

    /**
     * ZonedDateTime.now() uses the system default zone, so the offset in the output follows the
     * server's zone setting.
     */
    public static String generateTimestamp() {
        return formatDateTime( ZonedDateTime.now() );
    }

    /**
     * Makes sure the timestamp conforms to the ISO 8601 format as defined by
     * {@link DateTimeFormatter#ISO_OFFSET_DATE_TIME}.
     */
    public static String formatDateTime( ZonedDateTime zonedDateTime ) {
        return zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME );
    }

    /**
     * Returns the length of the array HttpUtils.encodedPayload produces for the event's JSON, not
     * the JSON character count; a new ObjectMapper is created on each call.
     */
    public static int getEventSize( TelemetryEvent<?> event ) throws UnsupportedEncodingException, JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();

        return HttpUtils.encodedPayload(mapper.writeValueAsString(event)).length;
    }
}
