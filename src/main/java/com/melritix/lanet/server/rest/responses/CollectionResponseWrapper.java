/*
 * Serializes any collection as a JSON object holding the base class's "meta" value and one array
 * whose field name is chosen at runtime. The @JsonSerialize annotation routes every instance
 * through the nested serializer, so only meta, the label and the elements reach the output.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.Collection;

@JsonSerialize(using = CollectionResponseWrapper.CollectionResponseWrapperSerializer.class)
public class CollectionResponseWrapper<T> extends MetadataWrappedResponse {

	private String collectionLabel;
	/**
	 * The collection is stored by reference, not copied. The serializer iterates it, so it must be
	 * non-null when written.
	 */
	private Collection<T> elements;

	/**
	 * The label becomes a JSON field name. For example, the label "devices" with two elements
	 * produces {"meta": ..., "devices": [e1, e2]}.
	 */
	public CollectionResponseWrapper(Collection<T> elements, String label) {
		this.collectionLabel = label;
		this.elements = elements;
	}

	public String getCollectionLabel() {
		return this.collectionLabel;
	}

	public Collection<T> getElements() {
		return this.elements;
	}

	public static class CollectionResponseWrapperSerializer extends JsonSerializer<CollectionResponseWrapper> {

		@Override
		public void serialize(CollectionResponseWrapper value, JsonGenerator jgen, SerializerProvider provider)
				throws IOException, JsonProcessingException {
			jgen.writeStartObject();
			jgen.writeObjectField("meta", value.getMeta());
			jgen.writeArrayFieldStart(value.getCollectionLabel());
			// Each element goes through writeObject, so its own Jackson serializer decides how it
			// appears inside the array.
			for (Object element : value.getElements()) {
				jgen.writeObject(element);
			}
			jgen.writeEndArray();
			jgen.writeEndObject();
		}
	}
}
