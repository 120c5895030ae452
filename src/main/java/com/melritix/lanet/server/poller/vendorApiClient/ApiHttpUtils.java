package com.melritix.lanet.server.poller.vendorApiClient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApiHttpUtils {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String DEVICE_INTERFACE_LIMIT_QUERY_PARAM_KEY = "limit";
    private static final String DEVICE_INTERFACE_OFFSET_QUERY_PARAM_KEY = "offset";
    private static final ObjectMapper objectMapper;

    static {
        objectMapper = new ObjectMapper();
        // Lets objects with no serializable properties be written instead of throwing. The single
        // mapper is shared by all static methods.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    private ApiHttpUtils() {

    }

    private static ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * Parses the response body as a string. Closes the response.
     *
     * @param response The response to parse
     *
     * @return Response body converted to a String
     */
    public static String parseResponse(Response response) {
        // The response is always closed, even when reading fails. A read error is logged and gives
        // null.
        ValidationUtils.checkNull(response);
        String readEntity = null;
        try {
            readEntity = response.body().string();
        } catch (IOException e) {
            LOGGER.error("Error reading body as string. " + e.getMessage());
        } finally {
            response.close();
        }
        return readEntity;
    }

    /**
     * Attempts to use JsonNode to parse a response object out of responseKey.
     *
     * @param readEntity Full response as a string to attempt to parse with objectMapper
     * @param responseKey The root key in the json response we should inspect
     *
     * @return null if there are any issues. Otherwise an object of type <T> generated from reading json
     */
    public static <T> T parseJsonString(String readEntity, String responseKey, Class<? extends T> clazz) {
        ValidationUtils.checkEmptyString(responseKey);
        ValidationUtils.checkNull(readEntity);
        // An empty body gives null without attempting to parse.
        if (readEntity.isEmpty()) {
            return null;
        }

        try {
            JsonNode readTree = getObjectMapper().readTree(readEntity);
            // findValue searches the whole tree and takes the first field with this name at any
            // depth, not only at the root.
            JsonNode responseNode = readTree.findValue(responseKey);
            if (responseNode == null) {
                LOGGER.error("Unable to find the parent key: '" + responseKey + "' so we cannot parse this response into a single object for " + clazz.getSimpleName());
                LOGGER.error("Unparseable Object Response: " + readEntity);
                return null;
            }
            T readValue = getObjectMapper().treeToValue(responseNode, clazz);
            return readValue;
        } catch (IOException e) {
            LOGGER.info("Unable to parse object response for " + clazz.getSimpleName(), e);
            LOGGER.info("Unparseable Object Response: " + readEntity);
        }

        return null;
    }

    /**
     * Attempts to use JsonNode to parse a response object out of responseKey
     *
     * @param response The response object to parse
     * @param responseKey The root key in the json response we should inspect
     *
     * @return null if there are any issues. Otherwise an object of type <T> generated from reading json
     */
    public static <T> T parseResponse(Response response, String responseKey, Class<? extends T> clazz) {
        ValidationUtils.checkEmptyString(responseKey);
        String readEntity = parseResponse(response);
        if (readEntity == null) {
            return null;
        }
        return parseJsonString(readEntity, responseKey, clazz);
    }

    /**
     * Attempts to use JsonNode to parse a list of response objects from a readEntity string
     *
     * @param readEntity Full response as a string to attempt to parse with objectMapper
     * @param responseKey Root json key of which to find the json response under
     * @param clazz The Class of the response objects to parse from the input readEntity
     *
     * @return null if there are any issues. Otherwise a list of clazz generated from reading json
     */
    public static <T> List<T> parseJsonStringToList(String readEntity, String responseKey, Class<? extends T> clazz) {
        ValidationUtils.checkEmptyString(responseKey);
        ValidationUtils.checkNull(readEntity);
        if (readEntity.isEmpty()) {
            return null;
        }

        try {
            JsonNode readTree = getObjectMapper().readTree(readEntity);

            JsonNode responseNode = readTree.findValue(responseKey);
            if (responseNode == null) {
                LOGGER.error("Unable to find the parent key: '" + responseKey + "' so we cannot parse this response into a list for " + clazz.getSimpleName());
                LOGGER.error("Unparseable List Response: " + readEntity);
                return null;
            }

            List<T> values = new ArrayList<>();
            // An array yields one element per entry, and a single object yields a one-element
            // list. A present key always produces a non-null list, while a missing key or a parse
            // error produces null.
            if (responseNode.isArray()) {
                for (JsonNode jsonNode : responseNode) {
                    values.add(getObjectMapper().treeToValue(jsonNode, clazz));
                }
            } else {
                values.add(getObjectMapper().treeToValue(responseNode, clazz));
            }
            return values;
        } catch (IOException e) {
            LOGGER.info("Unable to parse list response for " + clazz.getSimpleName(), e);
            LOGGER.info("Unparseable List Response: " + readEntity);
        }
        return null;
    }

    /**
     * Attempts to use JsonNode to parse a list of response objects
     *
     * @param response The response object to parse
     * @param responseKey Root json key of which to find the json response under
     * @param clazz The Class of the response objects to parse from the input readEntity
     *
     * @return null if there are any issues. Otherwise a list of clazz generated from reading json
     */
    public static <T> List<T> parseResponseList(Response response, String responseKey, Class<? extends T> clazz) {
        ValidationUtils.checkEmptyString(responseKey);
        String readEntity = parseResponse(response);
        if (readEntity == null) {
            return null;
        }
        return parseJsonStringToList(readEntity, responseKey, clazz);
    }

    /**
     * Keeps requesting while each page comes back full. For example, with offset 0 and limit 100,
     * 250 items take requests at offsets 0, 100 and 200. Exactly 200 items need a third request
     * that returns an empty page. A null page adds nothing and ends the loop. limit must be
     * positive: with 0, every empty page matches the limit and the loop never ends.
     */
    public static <T> List<T> handleListEndpointWithPagination(ListEndpointHandler<T> handler, int offset, int limit) {
        List<T> finalValues = new ArrayList<>();

        List<T> values;
        do {
            // Map.of has no defined iteration order, so offset and limit may appear in either
            // order in the query string.
            values = handler.processRequest(Map.of(DEVICE_INTERFACE_OFFSET_QUERY_PARAM_KEY, Integer.toString(offset),
                                                   DEVICE_INTERFACE_LIMIT_QUERY_PARAM_KEY, Integer.toString(limit)),
                                            null);

            finalValues.addAll(values != null ? values : List.of());

            offset += limit;
        } while (values != null && values.size() == limit);

        return finalValues;
    }

    /**
     * Reads in json from a file to create a list of objects
     *
     * @param file File to parse into a list of objects
     * @param responseKey Root key to look under
     * @param clazz Class to output objects of
     *
     * @return A list of objects parsed from json
     */
    public static <T> List<T> loadListFromFile(File file, String responseKey, Class<? extends T> clazz) {
        // The two failure cases return different results. A read failure gives an immutable empty
        // list, but a missing key or a parse failure gives null.
        try {
            String readEntity = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return parseJsonStringToList(readEntity, responseKey, clazz);
        } catch (IOException e) {}

        return Collections.EMPTY_LIST;
    }

    /**
     * Returns null for both read and parse failures.
     */
    public static <T> T loadObjectFromFile(File file, String responseKey, Class<? extends T> clazz) {
        try {
            String readEntity = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return parseJsonString(readEntity, responseKey, clazz);
        } catch (IOException e) {}

        return null;
    }
}
