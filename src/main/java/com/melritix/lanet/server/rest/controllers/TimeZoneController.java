/*
 * Serves GET /timezones as JSON, listing every zone ID the JVM reports as available. Each zone is
 * wrapped in a TimeZoneResource together with a label looked up in a static table that is built
 * once when the class loads. The table is keyed by zone ID string, so only zones whose ID matches
 * a key exactly get a label from it. getTimeZoneResource is the shared construction step the
 * endpoint uses for every zone. The static getDisplayName turns a single zone ID string into the
 * resource's text form without going through the endpoint.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.resources.TimeZoneResource;
import com.melritix.lanet.server.rest.responses.MultipleTimeZonesResponse;
import com.melritix.lanet.server.rest.responses.TimeZoneResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Api(value = "/timezones", description = "The endpoint for getting the different available time zones")
@Path("/timezones")
public class TimeZoneController {

    /**
     * Keys must equal ZoneId.getId() exactly: "Asia/Tokyo" finds "Osaka, Sapporo, Tokyo", while a
     * different ID for the same region finds nothing.
     */
    private static final Map<String, String> ZONE_ID_AND_DISPLAY_NAME;

    static {
        // The order of the put calls does not affect any result, because lookups go by key and the
        // endpoint sorts its output on its own.
        ImmutableMapBuilder<String, String> builder = new ImmutableMapBuilder<>();

        builder.put("Etc/GMT+12", "International Date Line West");
        builder.put("Pacific/Samoa", "Midway Island, Samoa");
        builder.put("US/Hawaii", "Hawaii");

        builder.put("US/Alaska", "Alaska");

        builder.put("US/Pacific", "Pacific Time (US and Canada); Tijuana");

        builder.put("US/Mountain", "Mountain Time (US and Canada)");
        builder.put("America/Chihuahua", "Chihuahua, La Paz, Mazatlan");

        builder.put("US/Arizona", "Arizona");

        builder.put("US/Central", "Central Time (US and Canada)");
        builder.put("Canada/Saskatchewan", "Saskatchewan");
        builder.put("America/Mexico_City", "Guadalajara, Mexico City, Monterrey");

        builder.put("US/Eastern", "Eastern Time (US and Canada)");

        builder.put("US/East-Indiana", "Indiana (East)");
        builder.put("America/Bogota", "Bogota, Lima, Quito");

        builder.put("Canada/Atlantic", "Atlantic Time (Canada)");
        builder.put("America/Caracas", "Caracas, La Paz");

        builder.put("America/Santiago", "Santiago");

        builder.put("Canada/Newfoundland", "Newfoundland and Labrador");

        builder.put("Brazil/East", "Brasilia");

        builder.put("America/Buenos_Aires", "Buenos Aires, Georgetown");

        builder.put("Atlantic/Azores", "Azores");

        builder.put("Atlantic/Cape_Verde", "Cape Verde Islands");

        builder.put("GMT", "Greenwich Mean Time: Dublin, Edinburgh, Lisbon, London");

        builder.put("Africa/Casablanca", "Casablanca, Monrovia");
        builder.put("Europe/Belgrade", "Belgrade, Bratislava, Budapest, Ljubljana, Prague");
        builder.put("Europe/Sarajevo", "Sarajevo, Skopje, Warsaw, Zagreb");
        builder.put("Europe/Brussels", "Brussels, Copenhagen, Madrid, Paris");
        builder.put("Europe/Amsterdam", "Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna");

        builder.put("Europe/Bucharest", "Bucharest");
        builder.put("Africa/Cairo", "Cairo");
        builder.put("Europe/Helsinki", "Helsinki, Kiev, Riga, Sofia, Tallinn, Vilnius");
        builder.put("Europe/Athens", "Athens, Istanbul, Minsk");
        builder.put("Asia/Jerusalem", "Jerusalem");
        builder.put("Africa/Harare", "Harare, Pretoria");

        builder.put("Europe/Moscow", "Moscow, St. Petersburg, Volgograd");

        builder.put("Asia/Kuwait", "Kuwait, Riyadh");
        builder.put("Africa/Nairobi", "Nairobi");
        builder.put("Asia/Baghdad", "Baghdad");

        builder.put("Asia/Tehran", "Tehran");

        builder.put("Asia/Muscat", "Abu Dhabi, Muscat");
        builder.put("Asia/Baku", "Baku, Tbilisi, Yerevan");

        builder.put("Asia/Kabul", "Kabul");

        builder.put("Asia/Yekaterinburg", "Ekaterinburg");
        builder.put("Asia/Karachi", "Islamabad, Karachi, Tashkent");

        builder.put("Asia/Kolkata", "Chennai, Kolkata, Mumbai, New Delhi");

        builder.put("Asia/Kathmandu", "Kathmandu");

        builder.put("Asia/Dhaka", "Astana, Dhaka");

        builder.put("Asia/Almaty", "Almaty, Novosibirsk");

        builder.put("Asia/Rangoon", "Yangon Rangoon");

        builder.put("Asia/Bangkok", "Bangkok, Hanoi, Jakarta");
        builder.put("Asia/Krasnoyarsk", "Krasnoyarsk");

        builder.put("Asia/Hong_Kong", "Beijing, Chongqing, Hong Kong SAR, Urumqi");
        builder.put("Asia/Kuala_Lumpur", "Kuala Lumpur, Singapore");
        builder.put("Asia/Taipei", "Taipei");
        builder.put("Australia/Perth", "Perth");

        builder.put("Asia/Irkutsk", "Irkutsk, Ulaanbaatar");

        builder.put("Asia/Seoul", "Seoul");

        builder.put("Asia/Tokyo", "Osaka, Sapporo, Tokyo");
        builder.put("Asia/Yakutsk", "Yakutsk");
        builder.put("Australia/Darwin", "Darwin");

        builder.put("Australia/Adelaide", "Adelaide");

        builder.put("Australia/Melbourne", "Canberra, Melbourne, Sydney");
        builder.put("Australia/Brisbane", "Brisbane");
        builder.put("Australia/Hobart", "Hobart");

        builder.put("Asia/Vladivostok", "Vladivostok");

        builder.put("Pacific/Guam", "Guam, Port Moresby");

        builder.put("Asia/Magadan", "Magadan, Solomon Islands, New Caledonia");

        builder.put("Pacific/Fiji", "Fiji Islands, Kamchatka, Marshall Islands");
        builder.put("Pacific/Auckland", "Auckland, Wellington");
        builder.put("Pacific/Apia", "Apia, Samoa; West Samoa Time");

        // freeze() produces the map that is stored in the constant, and the builder is not kept
        // after this static block.
        ZONE_ID_AND_DISPLAY_NAME = builder.freeze();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all of the time zones supported",
                  notes = "Returns the time zones supported by the server",
                  response = MultipleTimeZonesResponse.class)
    public MultipleTimeZonesResponse getTimeZones() {
        List<TimeZoneResource> resources = new ArrayList<>();
        // One Instant is read before the loop and handed to every resource, so all zones are built
        // against the same moment rather than a fresh clock read per zone.
        Instant now = Instant.now();
        // Iterates the JVM's full zone ID set, not the table keys, so the response also includes
        // zones the table has no label for; the table only adds names.
        for (String zoneIdString : ZoneId.getAvailableZoneIds()) {
            ZoneId zoneId = ZoneId.of(zoneIdString);
            // Goes through the same helper that outside callers use, so the argument checks and
            // the label lookup are identical in both paths.
            TimeZoneResource resource = getTimeZoneResource(zoneId, now);
            resources.add(resource);
        }
        // Sort the time zones in order
        Collections.sort(resources);
        // Convert to output
        List<TimeZoneResponse> timeZones = resources.stream().map((resource) -> {
                // Each sorted resource is wrapped one to one, and collecting to a list keeps the
                // stream's encounter order, so the response stays in sorted order.
                return new TimeZoneResponse(resource);
            }).collect(Collectors.toList());
        // Create the response
        MultipleTimeZonesResponse response = new MultipleTimeZonesResponse();
        response.setTimeZones(timeZones);
        return response;
    }

    /**
     * Builds a resource for one zone ID at the current instant and returns its toString(). An ID
     * string that is malformed or unknown makes ZoneId.of throw a DateTimeException before any
     * resource is created. A valid ID that is missing from the table is still passed on, just
     * without a label from it.
     */
    public static String getDisplayName(String zoneIdString) {
        String displayName = ZONE_ID_AND_DISPLAY_NAME.get(zoneIdString);
        ZoneId zoneId = ZoneId.of(zoneIdString);
        TimeZoneResource resource = new TimeZoneResource(zoneId, displayName, Instant.now());
        return resource.toString();
    }

    public static TimeZoneResource getTimeZoneResource(ZoneId zoneId, Instant instant) {
        ValidationUtils.checkNull(zoneId);
        ValidationUtils.checkNull(instant);
        // The lookup uses zoneId.getId(), which is the same string form as the table keys, so a
        // ZoneId built from "Europe/Athens" finds "Athens, Istanbul, Minsk".
        String displayName = ZONE_ID_AND_DISPLAY_NAME.get(zoneId.getId());
        TimeZoneResource resource = new TimeZoneResource(zoneId, displayName, instant);
        return resource;
    }
}
