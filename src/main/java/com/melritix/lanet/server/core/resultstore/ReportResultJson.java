/*
 * Wraps a buffered result's metadata and raw payload and serializes them with Jackson into the
 * JSON body sent to the PDF service.
 */
package com.melritix.lanet.server.core.resultstore;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.commons.util.ValidationUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data for generating PDF file result.
 *
 */
public class ReportResultJson {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Only these two annotated fields are written, as "metadata" and "results".
	 */
	@JsonProperty private ResultMetadataJson metadata;
	@JsonProperty private Object results;
	
	public ReportResultJson(BufferedResult bufferedResult) {
		ValidationUtils.checkNull(bufferedResult);
		this.metadata = new ResultMetadataJson(bufferedResult.getMetadata());
		this.results = bufferedResult.getPayload();
	}
	
	public ResultMetadataJson getMetadata() {
		return metadata;
	}
	
	@Override
    public String toString() {
        try {
            // A new ObjectMapper is created per call. On a serialization failure the error is
            // logged and null is returned instead of throwing.
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOGGER.error("Unable to convert Report Result Json as String", e);
        }
        return null;
    }	
}
