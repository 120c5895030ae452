/*
 * Holds the outcome of a bulk request as an immutable list of per-operation results, each with its
 * status, optional body, messages, HTTP method and href. Jackson builds every type here through
 * its annotated creator constructor, and the getters expose the same fields when serializing.
 * OperationError has the same shape as OperationResult but no body or method, and the shown code
 * never places it in the results list. Each constructor runs its ValidationUtils checks before it
 * assigns any field.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

/**
 * Simple remote bean that wraps the list of results from a bulk operation (batch operation).
 * All fields are final, since they are set at instantiation and never evolve.
 */
public class BatchOperationResponse extends MetadataWrappedResponse {


    /**
     * Never null. It is either an empty immutable list or an immutable copy of the caller's list,
     * so later changes to the caller's list do not show through.
     */
    private final List<OperationResult> results;

    @JsonCreator
    public BatchOperationResponse(@JsonProperty("results") List<OperationResult> results) {
        // A missing or null "results" property becomes an empty list rather than null. Guava's
        // copyOf rejects null elements, so a results array containing a JSON null fails here.
        this.results = (results == null ? ImmutableList.of() : ImmutableList.copyOf(results));
    }

    public List<OperationResult> getResults() {
        return this.results;
    }

    /**
     * One entry per operation in the batch. The status is a primitive int, so a JSON result with
     * no "status" property is built with 0.
     */
    public static class OperationResult {

        private final int status;
        /**
         * Typed as Object, so Jackson fills it with whatever generic structure the JSON holds
         * (map, list, string, number or null).
         */
        private final Object body;
        private final String message;
        private final String userMessage;
        private final String httpMethod;
        private final String href;

        @JsonCreator
        public OperationResult(@JsonProperty("status") int status,
                               @JsonProperty("body") Object body,
                               @JsonProperty("message") String message,
                               @JsonProperty("userMessage") String userMessage,
                               @JsonProperty("httpMethod") String httpMethod,
                               @JsonProperty("href") String href) {
            // Only httpMethod and href go through checkEmptyString. The body, message and
            // userMessage are stored as given and may be null.
            ValidationUtils.checkEmptyString(httpMethod);
            ValidationUtils.checkEmptyString(href);
            this.status = status;
            this.body = body;
            this.message = message;
            this.userMessage = userMessage;
            this.httpMethod = httpMethod;
            this.href = href;
        }

        public int getStatus() {
            return this.status;
        }

        public Object getBody() {
            return this.body;
        }

        public String getMessage() {
            return this.message;
        }

        public String getUserMessage() {
            return this.userMessage;
        }

        public String getHttpMethod() {
            return this.httpMethod;
        }

        public String getHref() {
            return this.href;
        }
    }

    /**
     * Unlike OperationResult, the message is passed through checkEmptyString here, and there is no
     * body or HTTP method.
     */
    public static class OperationError {

        private final int status;
        private final String message;
        private final String userMessage;
        private final String href;

        @JsonCreator
        public OperationError(@JsonProperty("status") int status,
                              @JsonProperty("message") String message,
                              @JsonProperty("userMessage") String userMessage,
                              @JsonProperty("href") String href) {
            ValidationUtils.checkEmptyString(message);
            ValidationUtils.checkEmptyString(href);
            this.status = status;
            this.message = message;
            this.userMessage = userMessage;
            this.href = href;
        }

        public int getStatus() {
            return this.status;
        }

        public String getMessage() {
            return this.message;
        }

        public String getUserMessage() {
            return this.userMessage;
        }

        public String getHref() {
            return this.href;
        }
    }
}
