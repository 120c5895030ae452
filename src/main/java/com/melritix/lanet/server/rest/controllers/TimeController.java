/*
 * Serves GET /time with the server's current moment in three forms: epoch milliseconds, ISO-8601
 * text, and the JVM default time zone's details, including whether daylight saving applies.
 * TimeInfoResponse fills every field in its constructor from one Instant, so all three describe
 * the same moment.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.resources.TimeZoneResource;
import com.melritix.lanet.server.rest.responses.TimeZoneResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.time.Instant;
import java.time.ZoneId;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/time")
@Api(value = "/time", description = "An endpoint to get the current time of the server")
public class TimeController extends AuthenticatedController {

    @GET
    @Produces("application/json")
    @ApiOperation(value = "Gets the current time of the server", response = TimeInfoResponse.class)
    public TimeInfoResponse getTime() {

        // Captured once and passed in whole, so the milliseconds, text and DST check cannot drift
        // apart between reads of the clock.
        Instant now = Instant.now();

        return new TimeInfoResponse(now);
    }

    public static class TimeInfoResponse {
        private long epochMillis;
        private String timestamp;
        private TimeZoneResponse timeZone;

        public TimeInfoResponse() {
            //no-arg constructor
        }

        public TimeInfoResponse(Instant instant) {
            this();

            ValidationUtils.checkNull(instant);

            // Milliseconds since the Unix epoch, independent of any time zone.
            epochMillis = instant.toEpochMilli();
            // Instant.toString yields ISO-8601 in UTC, ending in Z, whatever the server's zone is.
            timestamp = instant.toString();

            // The JVM's default zone is treated as the server's zone for the rest of the
            // constructor.
            ZoneId systemDefault = ZoneId.systemDefault();

            TimeZoneResource serverResource = TimeZoneController.getTimeZoneResource(systemDefault, instant);

            // DST is evaluated at this exact instant and set on the resource after
            // TimeZoneController builds it, so the flag reflects the current moment.
            boolean daylightSavings = systemDefault.getRules().isDaylightSavings(instant);
            serverResource.setDstEnabled(daylightSavings);

            timeZone = new TimeZoneResponse(serverResource);
        }

        public long getEpochMillis() {
            return epochMillis;
        }

        public void setEpochMillis(long epochMillis) {
            this.epochMillis = epochMillis;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public TimeZoneResponse getTimeZone() {
            return timeZone;
        }

        public void setTimeZone(TimeZoneResponse timeZone) {
            this.timeZone = timeZone;
        }
    }
}
